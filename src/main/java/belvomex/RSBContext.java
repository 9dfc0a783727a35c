package belvomex;

/**
 * What an operation sees of the engine: its input, its output item, calls and services.
 */
public interface RSBContext {
  public void call(String op);
  public void call(String op, RSBItem input);
  public void call(String op, RSBItem input, RSBCallback callback);
  public void call(String op, RSBItem input, RSBCallback callback, RSBItem output);
  public void call(String op, RSBItem input, RSBCallback callback, RSBItem output, RSBItem meta);
  public void clear(String expr);
  public RSBItem createItem();
  public RSBItem[] getFeed(String feed, RSBItem input);
  public String getInput(String name);
  public String getInput(String name, int index);
  public int getInputCount(String name);
  public RSBItem getInputItem();
  public RSBItem getMetaItem();
  public RSBItem getOutputItem();
  public String mapPath(String path);
  public void pushItem();
  public void pushItem(String title, String desc);
  public void setOutput(String name, String value);
  public void setOutput(String name, String value, int index);
  public Object getService(String name);
}
