/*
 * Receives each parsed property, and output values tied to the current one.
 */
package belvomex.rsbops;

interface PropertyHandler {
  void handleProperty(String key, String property);
  void setOutputProperty(String key, String property);
}
