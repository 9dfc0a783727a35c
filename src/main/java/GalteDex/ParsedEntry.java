package GalteDex;

/**
 * One attribute of the element XmlParser is at: name and value.
 */
public class ParsedEntry {
  private final String name;
  private final String value;

  ParsedEntry(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
