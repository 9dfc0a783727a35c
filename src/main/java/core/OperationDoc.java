package core;

import GalteDex.ScriptContext;

/**
 * The body of an operation in a connector's .info file: its rsb:info markup.
 */
public class OperationDoc {
  private String info = "";

  public OperationDoc(String name) {
  }

  public void setInfo(String info) {
    this.info = info == null ? "" : info;
  }

  public void setConnection(ScriptContext connection) {
  }

  public String render() {
    return info;
  }
}
