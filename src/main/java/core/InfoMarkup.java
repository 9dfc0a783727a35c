package core;

import java.io.File;

import GalteDex.PathUtil;
import GalteDex.ScriptContext;

/**
 * Opening tags of a connector's .info file and of each operation in it.
 */
public class InfoMarkup {
  public static String connectorHeader(ScriptContext ctx, String jarPath) {
    return "<rsb:connector name=\"" + PathUtil.xmlEncode(new File(jarPath).getName()) + "\" path=\"" + PathUtil.xmlEncode(jarPath) + "\">\n";
  }

  public static String operationHeader(String className, String id, String desc) {
    return "<rsb:operation name=\"" + PathUtil.xmlEncode(id) + "\" class=\"" + PathUtil.xmlEncode(className) + "\" desc=\"" + PathUtil.xmlEncode(desc) + "\">\n";
  }
}
