package GalteDex;

/**
 * One configuration setting to read (no value) or to write (a value).
 */
public class AttributeAccess {
  final String name;
  final String value;

  AttributeAccess(String name, String value) {
    this.name = name;
    this.value = value;
  }

  boolean hasName(String n) {
    return name.equalsIgnoreCase(n);
  }

  boolean isGet() {
    return value == null;
  }

  String getString() {
    return value;
  }

  boolean getBoolean() {
    return "true".equalsIgnoreCase(value.trim());
  }
}
