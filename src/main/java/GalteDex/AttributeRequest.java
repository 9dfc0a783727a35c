/*
 * Answers the accessor names ProxySocket calls by passing each to AttributeAccess; only intValue
 * adds logic of its own.
 */
package GalteDex;

/**
 * AttributeAccess under the names ProxySocket uses.
 */
public class AttributeRequest extends AttributeAccess {
  AttributeRequest(String name, String value) {
    super(name, value);
  }

  boolean named(String n) { return hasName(n); }
  boolean isQuery() { return isGet(); }
  String rawValue() { return value; }
  String stringValue() { return value.trim(); }
  boolean booleanValue() { return getBoolean(); }

  /**
   * Parses the trimmed value, so " 8080 " gives 8080; "80a" fails with ConnectionException code 0
   * naming the setting and its value.
   */
  int intValue() {
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      throw new ConnectionException(0, "Invalid number for " + name + ": " + value + ".");
    }
  }
}
