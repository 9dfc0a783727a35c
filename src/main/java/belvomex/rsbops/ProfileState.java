package belvomex.rsbops;

import java.util.ArrayList;

/**
 * Fields are made non-null, with empty lists and strings, so users need no null checks.
 */
class ProfileState {
  public ArrayList items;
  public ArrayList subItems;
  public String title;
  public String summary;
  final GetProfile profile;

  ProfileState(GetProfile profile) {
    this.profile = profile;
    items = new ArrayList();
    subItems = new ArrayList();
    title = "";
    summary = "";
  }
}
