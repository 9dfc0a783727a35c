package belvomex.feedops;

import java.util.Hashtable;
import java.util.Vector;

import belvomex.RSBContext;
import belvomex.RSBItem;
import belvomex.RSBOperation;
import belvomex.RSBUtils;

/**
 * Joins every master item against every detail item. Matched pairs are output first, then
 * unmatched master items, then unmatched detail items.
 */
public class Join extends FeedRequestHelper implements RSBOperation {

  private Vector conditions = new Vector();

  private String joinType = "cross join";

  public Join() {
  }

  public String info() {
    return "<rsb:info desc='Joins the items of the feeds.'>" +
      "<ns prefix='feed' name='http://www.belvomex.com/ns?RsbOps/v2/'/>" +
      "<input name='master:user' desc='The user requesting authentication to use for get the master feed.'/>" +
      "<input name='master:password' desc='The password to use for authentication.'/>" +
      "<input name='master:auth' desc='The authentication scheme to use.' values='basic,digest'/>" +
      "<input name='master:http_headers' desc='Other headers to be used with an HTTP request. Separate multiple headers with CRLF.'/>" +
      "<input name='detail:user' desc='The user requesting authentication to use for get the detail feed.'/>" +
      "<input name='detail:password' desc='The password to use for authentication.'/>" +
      "<input name='detail:auth' desc='The authentication scheme to use.' values='basic,digest'/>" +
      "<input name='detail:http_headers' desc='Other headers to be used with an HTTP request. Separate multiple headers with CRLF.'/>" +
      "<input name=proxy_user desc='The proxy user requesting authentication.'/>" +
      "<input name=proxy_password desc='The proxy password to use for authentication.'/>" +
      "<input name=proxy_server desc='The proxy server to use.'/>" +
      "<input name=proxy_port desc='The proxy port to use.'/>" +
      "<input name=proxy_auto desc='If the proxy settings should automatically be detected from the system.' values='TRUE,FALSE'/>" +
      "<input name=proxy_authscheme desc='The authscheme to be used to authenticate with the proxy.' values='BASIC,DIGEST,NTLM'/>" +
      "<input name=proxy_ssl desc='If SSL should be used while connecting to the proxy.' values='AUTO,ALWAYS,NEVER,TUNNEL'/>" +
      "<input name=proxy_type desc='The type of firewall or proxy.' values='HTTP,TUNNEL,SOCKS4,SOCKS5' defaul='HTTP'/>" +
      "<input name='nolocal' desc='Prevent access to local feeds, operations, and files.' def='false' values='true, false'/>" +
      "<input name=parallel desc='If true, fetch feeds in parallel using multiple threads' values='true,false' default='false' req='false'/>" +
      "<input name='master' desc='The url of the master feed to use for join.' required='true'/>" +
      "<input name='detail' desc='The url of the detail feed to use for join.' required='true'/>" +
      "<input name='jointype' desc='The join type to use for join.' values='Cross Join, Inner Join, Left Outer Join, Right Outer Join, Full Outer Join' default='Cross Join' required='true' />" +
      "<input name='master:attr#' desc='The attribute name of the master feed used in the join condition.'/>" +
      "<input name='conditionop#' desc='The operator to use for the join condition.' values='=,<>,>,<,>=,<=' default='=' />" +
      "<input name='detail:attr#' desc='The attribute name of the detail feed used in the join condition.' />" +
      "<output name='*:*' desc='Attributes from the feeds specified. If an attribute exists in both the master and the detail feed, the attribue from the detail feed will use appear with _detail suffix appended to the attribute name.'/>" +
      "</rsb:info>";
  }

  public void exec(RSBContext context) {
    boolean needThread = RSBUtils.getAsBool(context.getInput("parallel"));

    if (GalteDex.PathUtil.isRestricted())
      GalteDex.PathUtil.validatePaths(context, null);

    String masterUrl = context.getInput("master");
    String detailUrl = context.getInput("detail");

    PrefixedAuthVectorCallback master = new PrefixedAuthVectorCallback(context, masterUrl, "master:");
    PrefixedAuthVectorCallback detail = new PrefixedAuthVectorCallback(context, detailUrl, "detail:");

    this.joinType = context.getInput("jointype");
    // Lower-cased so the comparisons against "cross join", "left outer join" and the others match
    // any casing, e.g. "Left Outer Join".
    this.joinType = this.joinType.toLowerCase();

    // Conditions are built and checked before any feed is fetched, so bad join inputs fail without
    // network work.
    addConditions(this.joinType, this.conditions, context);

    if (RSBUtils.getAsBool(context.getInput("nolocal")))
      FeedRequestHelper.validateUrls(new String[] {masterUrl, detailUrl});

    // multi-threading
    if (needThread)
      FeedRequestHelper.startCallback(detail);
    else detail.execute();

    // execute the request for master feed
    master.execute();
    if (needThread)
      FeedRequestHelper.waitForCallbacks(new BaseFeedCallback[] {detail});

    // The detail error is checked only in parallel mode, after master has finished.
    if (needThread && detail.error != null)
      throw JoinUtils.wrapError(detail.error);

    // join the items
    Vector joinedItems = joinItems(master.items, detail.items, 
      this.joinType, this.conditions, context);

    // output each item
    for (int i = 0; i < joinedItems.size(); i++) {
      context.getOutputItem().copyFrom((RSBItem)joinedItems.elementAt(i));
      context.pushItem();
    }
  }

  private static Vector joinItems(Vector master, Vector detail, String joinType, 
    Vector conditions, RSBContext context) {
    Vector items = new Vector();
    Vector joinedMaster = new Vector();
    Vector joinedDetail = new Vector();

    // attribute renames handed to the join conditions
    Hashtable renames = new Hashtable();

    // detail attribute name -> attribute name used in the merged item
    Hashtable renamesDetail = new Hashtable();

    // join the items from master and detail based on the join type
    for (int i = 0; i < master.size(); i++) {
      RSBItem m = (RSBItem)master.elementAt(i);
      for (int j = 0; j < detail.size(); j++) {
        RSBItem d = (RSBItem)detail.elementAt(j);

        if (matchesConditions(m, d, joinType, conditions, renames)) {
          items.add(mergeItems(m, d, context, renamesDetail));

          // A master or detail item is recorded once however many items it matched. This lets the
          // counts below be compared with master.size() and detail.size().
          if (!joinedMaster.contains(m))
            joinedMaster.add(m);
          if (!joinedDetail.contains(d))
            joinedDetail.add(d);
        }
      }
    }

    // if it's left outer join, output master items which have no matching detail items
    boolean needMasterNoMatchingDetail = 
      joinedMaster.size() < master.size() &&
      ("left outer join".equals(joinType) || "full outer join".equals(joinType));

    // if it's right outer join, output detail items which have no matching master items
    boolean needDetailNoMatchingMaster = 
      joinedDetail.size() < detail.size() &&
      ("right outer join".equals(joinType) || "full outer join".equals(joinType));

    // Unmatched master items are merged with no detail, so they carry master attributes only.
    if (needMasterNoMatchingDetail)
      for (int i = 0; i < master.size(); i++) {
        RSBItem m = (RSBItem)master.elementAt(i);
        if (!joinedMaster.contains(m))
          items.add(mergeItems(m, null, context, renamesDetail));
      }

    // add detail items which have no matching master items.
    if (needDetailNoMatchingMaster)
      for (int i = 0; i < detail.size(); i++) {
        RSBItem d = (RSBItem)detail.elementAt(i);
        if (!joinedDetail.contains(d))
          items.add(mergeItems(null, d, context, renamesDetail));
      }

    return items;
  }

  /**
   * Copies master attributes first, then detail attributes under names chosen not to overwrite
   * them. Either item may be null, but not both in the calls above.
   */
  private static RSBItem mergeItems(RSBItem m, RSBItem d, RSBContext context, Hashtable renames) {
    // create a new rsb item.
    RSBItem output = context.createItem();

    // copy from master to the new rsb item.
    if (m != null) output.copyFrom(m);

    // copy from detail to the new rsb item.
    if (d == null) return output;
    String[] names = d.listAttrs();
    for (int i = 0; i < names.length; i++) {
      String renamedName = null;
      // The first merged name chosen for a detail attribute is reused for every later item. This
      // keeps output names consistent even when a later master item lacks that attribute; a later
      // master item that has the reused name gets a suffix again, so its value is not overwritten.
      if (renames.containsKey(names[i])) {
        renamedName = (String)renames.get(names[i]);
        while (output.getAttrCount(renamedName) > 0)
          renamedName = renamedName + "_detail";
      }
      else {
        renamedName = names[i];
        // Suffixes repeat until the name is free. If master has "title" and "title_detail", the
        // detail "title" becomes "title_detail_detail".
        while (output.getAttrCount(renamedName) > 0)
          renamedName = renamedName + "_detail";

        renames.put(names[i], renamedName);
      }

      // Every value index is copied, so multi-valued detail attributes keep all their values.
      for (int j = 0; j < d.getAttrCount(names[i]); j++)
        output.setAttr(renamedName, d.getAttr(names[i], j), j);
    }
    return output;
  }

  // check if the master item and detail item are match per the join type and conditions.
  private static boolean matchesConditions(RSBItem m, RSBItem d, String joinType, 
      Vector conditions, Hashtable renames) {
    // it always matches for cross join
    if ("cross join".equals(joinType)) return true;

    // all conditions must be true for inner join, left outer join, 
    // right outer join, and full outer join
    for (int i = 0; i < conditions.size(); i++) {
      // Conditions are combined with AND, so one failing condition rejects the pair.
      if (!((JoinCondition)conditions.elementAt(i)).matches(m, d, renames))
        return false;
    }
    return true;
  }

  private static void addConditions(String joinType, Vector conditions, RSBContext context) {
    int num = context.getInputCount("master:attr");

    // The master:attr# and detail:attr# inputs pair up by index, so their counts must be equal.
    if (num != context.getInputCount("detail:attr"))
      throw JoinUtils.newError("The numbers of master:attr and detail:attr are not match.");

    // check the numbers of conditions for inner join, left outer join, 
    // right outer join, and full outer join
    if (!"cross join".equals(joinType) && num <= 0)
      throw JoinUtils.newError("The " + joinType + " needs one valid join condition at least.");
    
    int nums = context.getInputCount("conditionop");
    for (int i = 0; i < num; i++) {
      String op = null;
      // conditionop may have fewer entries than the attribute pairs. With 2 pairs and one "<>",
      // the operators are "<>" then "=".
      if (nums > i)
        op = context.getInput("conditionop", i);
      conditions.add(new JoinCondition(context.getInput("master:attr", i), 
        context.getInput("detail:attr", i), JoinUtils.isEmpty(op) ? "=" : op));
    }
  }

}
