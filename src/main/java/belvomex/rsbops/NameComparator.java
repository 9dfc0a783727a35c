/*
 * Orders TypeEntry objects by name with String.compareTo, so the order is case-sensitive.
 */
package belvomex.rsbops;

import java.util.Comparator;

class NameComparator implements Comparator {
  final ListConnectors connectors;

  NameComparator(ListConnectors connectors) {
    this.connectors = connectors;
  }

  public int compare(Object o1, Object o2) {
    TypeEntry te1 = (TypeEntry) o1;
    TypeEntry te2 = (TypeEntry) o2;

    return te1.getName().compareTo(te2.getName());
  }
}
