/*
 * Adapts the multi-valued item interface to items with at most one value per name, routing every
 * read through getValueOf and every write through assign, both of which throw in this class. Calls
 * that allow absence swallow the exception: findValues returns null, setValues and setSingleValue
 * do nothing, and tryAssign reports false. Prefix calls and namespace removal are no-ops, while
 * putNamespace throws.
 */
package GalteDex;

import java.util.Vector;

import belvomex.RSBException;

/**
 * An item that exposes a single value per attribute.
 *
 */
class SingleValueItem extends ScriptItem {
  /**
   * Used only to name the item in error messages.
   */
  public String itemName = "_dyntemp";

  @Override
  public void pushPrefix(String prefix) {
  }

  @Override
  public void popPrefixes(int count) {
  }

  @Override
  public String getValueAt(String name, boolean prefixedName, int index) {
    // Indexes are one-based: only 1 is accepted, so index 0 throws too.
    if (index == 1) {
      return getValueOf(name, prefixedName);
    } else {
      throw new RSBException("rsb:item", "Invalid index, there is only a single value for the attribute " + name + " in item " + itemName);
    }
  }

  @Override
  public int countValuesOf(String name, boolean prefixedName) {
    // Unlike findValues, exceptions from getValueOf propagate here.
    return getValueOf(name, prefixedName) == null ? 0 : 1;
  }

  @Override
  public String getValueOf(String name, boolean prefixedName) {
    throw new RSBException("rsb:item", "getAttr operation is not supported by " + itemName);
  }

  @Override
  public Vector findValues(String name, boolean prefixedName) {
    Vector result = new Vector();
    String value = null;
    try {
      value = getValueOf(name, prefixedName);
    } catch(Exception ex) {}

    if (value != null) {
      result.add(value);
    } else {
      // No value yields null rather than an empty vector.
      result = null;
    }
    return result;
  }

  @Override
  public void setValues(String name, Vector values) {
    if (values != null && values.size() > 0) {
      try {
        // Only the first element is assigned; the rest are dropped.
        assign(name, (String)values.elementAt(0));
      } catch(Exception ex) {}
    }
  }

  @Override
  public void setSingleValue(String name, String value) {
    try {
      assign(name, value);
    } catch(Exception ex) {}
  }

  @Override
  public Vector matchNames(String name, boolean prefixedName) {
    return new Vector();
  }

  @Override
  public void putNamespace(String prefix, String uri) {
    throw new RSBException("rsb:item", "addNamespace operation is not supported by " + itemName);
  }

  @Override
  public void removeNamespace(String prefix, String uri) {
  }

  @Override
  public boolean tryAssign(String name, String value) {
    try {
      assign(name, value);
      return true;
    } catch(Exception ex) {
      return false;
    }

  }

  @Override
  public void assign(String name, String value) {
    throw new RSBException("rsb:item", "setAttr operation is not supported by " + itemName);
  }
}
