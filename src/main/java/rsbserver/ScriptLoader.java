package rsbserver;

import GalteDex.ScriptParser;

/**
 * Loads a script through the script parser to get at its rsb:info (rsbGetInfo of a script).
 */
public class ScriptLoader {
  public LoadedScript operation;

  public ScriptLoader(Object owner) {
  }

  /**
   * Parses the script text already read (data); path names the script.
   */
  public void load(Object context, String path, String data, Object input, Object output) {
    ScriptParser parser = new ScriptParser(path, data);
    parser.strict = false;
    parser.parse();
    operation = new LoadedScript(path, parser.root.info());
  }

  /** The loaded script: its info, parsed on demand; null when it declares none. */
  public static class LoadedScript {
    private String path;
    private String info;

    LoadedScript(String path, String info) {
      this.path = path;
      this.info = info;
    }

    public InfoDocument getInfo() {
      if (info == null || info.length() == 0) return null;
      InfoDocument doc = new InfoDocument(path);
      doc.parse(info);
      return doc;
    }
  }
}
