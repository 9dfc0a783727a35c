package rsbserver;

/**
 * One input or output of an operation's info: its name, description and whether it is required.
 */
public class InputParam {
  public String name;
  public String description;
  public boolean required;
}
