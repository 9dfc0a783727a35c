package core;

import java.io.File;

import GalteDex.ScriptContext;

/**
 * Opening tags of a connector's .info file and of each operation in it.
 */
public class InfoMarkup {
  public static String connectorHeader(ScriptContext ctx, String jarPath) {
    return "<rsb:connector name=\"" + escape(new File(jarPath).getName()) + "\" path=\"" + escape(jarPath) + "\">\n";
  }

  public static String operationHeader(String className, String id, String desc) {
    return "<rsb:operation name=\"" + escape(id) + "\" class=\"" + escape(className) + "\" desc=\"" + escape(desc) + "\">\n";
  }

  static String escape(String s) {
    if (s == null) return "";
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
