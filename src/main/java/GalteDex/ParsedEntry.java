package GalteDex;

/**
 * One attribute of the element XmlParser is at: a ScriptAttribute (name and value).
 */
public class ParsedEntry extends ScriptAttribute {
  ParsedEntry(String name, String value) {
    super(name, value);
  }
}
