package GalteDex;

/**
 * Declares a script output target: label, open state and status queries, naming, enabling, text
 * and line output, tag-value pairs, timeout and flushing.
 */
public interface ScriptSink {
  String getLabel();
  boolean isOpen();

  void flush();

  void setEnabled(boolean enable);
  void setName(String scriptName);

  void appendText(String text);
  void sendText(String text);

  void sendLine(int flags, String text);

  void addPair(String tag, String text);
  void setPair(String tag, String text);

  void setTimeout(int newTimeout);

  int getStatus();
}
