package GalteDex;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The local profile settings: name=value lines of profile.properties in the app root.
 */
public class ProfileSettings {
  public static final String FILE_NAME = "profile.properties";
  private Hashtable settings = new Hashtable();

  /**
   * A missing or unreadable file gives no settings.
   */
  public ProfileSettings(String appRoot) {
    File file = new File(appRoot == null ? "." : appRoot, FILE_NAME);
    if (!file.isFile()) return;
    Properties props = new Properties();
    InputStream in = null;
    try {
      in = new FileInputStream(file);
      props.load(new InputStreamReader(in, "UTF-8"));
    } catch (Exception ex) {
      return;
    } finally {
      try {
        if (in != null) in.close();
      } catch (Exception ex) {}
    }
    for (Enumeration en = props.propertyNames(); en.hasMoreElements();) {
      String name = (String)en.nextElement();
      settings.put(name, props.getProperty(name));
    }
  }

  public Hashtable getSettings() {
    return settings;
  }

  /**
   * Creates the context's _profile item from the settings of its app root (state.baseDir).
   */
  public static void seed(ScriptContext ctx) {
    ScriptItem profile = ctx.getOrCreateInternal("_profile");
    Hashtable values = new ProfileSettings(ctx.state.baseDir).getSettings();
    for (Enumeration en = values.keys(); en.hasMoreElements();) {
      String name = (String)en.nextElement();
      profile.setSingleValue(name, (String)values.get(name));
    }
  }
}
