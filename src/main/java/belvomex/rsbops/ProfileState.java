/*
 * Mutable holder tied to a GetProfile, with empty connector and operation lists and name and value
 * set to "".
 */
package belvomex.rsbops;

import java.util.ArrayList;

class ProfileState {
  public ArrayList connectors;
  public ArrayList operations;
  public String value;
  public String name;
  final GetProfile profile;

  ProfileState(GetProfile profile) {
    this.profile = profile;
    connectors = new ArrayList();
    operations = new ArrayList();
    value = "";
    name = "";
  }
}
