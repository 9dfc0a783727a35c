/*
 * Pushes the items of one feed whose key is not found in a second, base feed. Both feeds are
 * fetched through ArrayListAuthCallback objects that collect their items, and the base can be
 * fetched on a background callback. While collecting is true, the feed items are added to the
 * results table, keyed by the filter attributes. Collecting is then cleared, and each base item
 * whose key is already in the table removes that entry. The remaining entries are pushed, one
 * output item per entry.
 */
package belvomex.feedops;

import GalteDex.ConnectionException;
import GalteDex.PathUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;
import belvomex.RSBUtils;

public class Diff extends FeedRequestHelper implements RSBOperation {

  /**
   * Maps each computed key to a DiffEntry. Base items remove entries from it in the second phase.
   */
  private Hashtable results = new Hashtable();
  /**
   * The attribute names from the filter input, in order; together they make up each key.
   */
  private Vector keyAttrs = new Vector();
  private String feedUrl = "";
  private String baseUrl = "";

  /**
   * Counts addItem calls across both phases. Its value stands in for a missing key attribute.
   */
  private int itemCounter = 0;

  @Override
  public String info() {
    return "<rsb:info desc='Gets the difference between two feeds, "
    		+ "returning items that are present in feed but not in base.'>"
        + "<ns prefix='feed' name='http://www.belvomex.com/ns?RsbOps/v2/'/>"
               
        // Proxy
        + "<input name=proxy_user desc='The proxy user requesting authentication.'/>"
        + "<input name=proxy_password desc='The proxy password to use for authentication.'/>"
        + "<input name=proxy_server desc='The proxy server to use.'/>"
        + "<input name=proxy_port desc='The proxy port to use.'/>"
        + "<input name=proxy_auto desc='If the proxy settings should automatically be detected from the system.' values='TRUE,FALSE'/>"
        + "<input name=proxy_authscheme desc='The authscheme to be used to authenticate with the proxy.' values='BASIC,DIGEST,NTLM'/>"
        + "<input name=proxy_ssl desc='If SSL should be used while connecting to the proxy.' values='AUTO,ALWAYS,NEVER,TUNNEL'/>"
        + "<input name=proxy_type desc='The type of firewall or proxy.' values='HTTP,TUNNEL,SOCKS4,SOCKS5' defaul='HTTP'/>"
        
        // Connection
        + "<input name='nolocal' desc='Prevent access to local feeds, operations, and files.' def='false' values='true, false'/>"
        
        + "<input name=feed desc='The url of the feed that is the superset.'"      + " required=true/>"
        + "<input name=base desc='The url of the feed that is the subset.'" + " required=true/>"
        + "<input name=feed:user desc='The user requesting authentication.'/>"
        + "<input name=feed:password desc='The password to use for authentication.'/>"
        + "<input name=feed:auth desc='The authentication scheme to use.' values='BASIC,DIGEST,NTLM'/>"
        + "<input name=base:user desc='The user requesting authentication.'/>"
        + "<input name=base:password desc='The password to use for authentication.'/>"
        + "<input name=base:auth desc='The authentication scheme to use.' values='BASIC,DIGEST,NTLM'/>"
        + "<input name=filter desc='A comma separated list of attributes used to determine commonality. for e.g. cust:name, cust:email' default='rss:guid' />" 
        + "<input name=parallel desc='If true, fetch feeds in parallel using multiple threads' values='true,false' default='false' req='false'/>"
        + "<output name='feed:source' desc='The source feed of the item.' />" 
        + "<output name='*:*' desc='Attributes from the feeds specified.'/>"
        + "</rsb:info>";
  }
  
  /**
   * Fetches the feed and the base and pushes the items of the feed that are not in the base.
   */
  public void exec(RSBContext context) {
    if (PathUtil.isRestrictedMode())
      PathUtil.enforceRestrictions(context, null);

    String []feedUrls = new String[2];
    boolean parallel = RSBUtils.getAsBool(context.getInput("parallel"));
    // The filter is split on spaces and commas; for example, "cust:name, cust:email" gives
    // cust:name and cust:email.
    keyAttrs = PathUtil.tokenize(context.getInput("filter"), " ,"); 
    
    ArrayListAuthCallback feedAuth = new ArrayListAuthCallback();
    feedAuth.context = context;
    feedAuth.sourceContext = context;
    feedAuth.feedUrl = feedUrl = context.getInput("feed");
    // Each callback reads its own credentials through its prefix, for example feed:user versus
    // base:user.
    feedAuth.inputPrefix = "feed:";
    
    ArrayListAuthCallback baseAuth = new ArrayListAuthCallback();
    baseAuth.context = context;
    baseAuth.sourceContext = context;
    baseAuth.feedUrl = baseUrl = context.getInput("base");
    baseAuth.inputPrefix = "base:";
    
    feedUrls[0] = feedUrl;
    feedUrls[1] = baseUrl;
    
    // Prevent any access to local resources or services if directed so.
    if ("true".equals(context.getInput("nolocal")))
      validateUrls(feedUrls);
    
    // Call the base operation. This should cause the callback to be called for
    // each item in base feed
    if (parallel)
      startCallback(baseAuth);
    else
      baseAuth.execute();

    // Call the feed operation. This should cause the callback to be called for
    // each item in the feed
    feedAuth.execute();
    if (parallel)
      waitForCallbacks(new BaseFeedCallback[] {baseAuth});
    
    // The base error is checked only in parallel mode and only after waiting, so the callback has
    // already finished.
    if (parallel && baseAuth.error != null)
      throw new RSBException("feed:diff", ConnectionException.describe(baseAuth.error));
    
    // Feed items are added first so the table holds them all before any base item is compared.
    for (int i = 0; i < feedAuth.items.size(); i++)
      this.addItem((RSBItem) feedAuth.items.get(i));

    // From here on, addItem removes matching entries instead of adding them.
    collecting = false;
   
    for (int i = 0; i < baseAuth.items.size(); i++)
      this.addItem((RSBItem) baseAuth.items.get(i));
    
    // now push the items
    Enumeration e = results.keys();
    while (e.hasMoreElements()) {
      
      // Clears the previous entry's attributes so that nothing carries over between pushed items.
      context.getOutputItem().clearAttrs("*");
      
      String key = (String) e.nextElement();
      DiffEntry de = (DiffEntry) results.get(key);

      context.setOutput("feed:count", ""+ de.sources.size());
      
      for (int i = 0; i < de.sources.size(); i++)
        context.setOutput("feed:source", (String) de.sources.get(i), i);
      
      context.getOutputItem().copyFrom(de.item);
      context.pushItem();
    }
  }
  
  
  /**
   * Adds items to the results set
   * 
   * @param item The RSBItem to be added
   */
  public void addItem(RSBItem item) {
        
    // The key is built by appending, for each filter attribute, its name, a colon and all its
    // values. For example, filter rss:guid and guid abc give rss:guid:abc.
    String key = "";
    int i = 0;
    
    itemCounter++;

    String keyA = "";
    for (i = 0; i < keyAttrs.size(); i++) {
      String keyAttr = (String) keyAttrs.elementAt(i);
      keyA += keyAttr + ":";
      
      // If there is no attribute specified in the item, we cant figure out what
      // the key is and since every key is unique, its should not get matched
      if (item.getAttrCount(keyAttr) == 0) 
        keyA += ""+ itemCounter;
      
      for (int j = 0; j < item.getAttrCount(keyAttr); j++)
        keyA += item.getAttr(keyAttr, j);
    }
    
    key = keyA;
    
    // While collecting, only the first item with a given key is stored and later duplicates are
    // ignored. After collecting ends, a key that is not in the table is ignored, so base-only
    // items never appear in the output.
    DiffEntry de = (DiffEntry) results.get(key);
    if (de == null) {
      if(collecting) {
        de = new DiffEntry(this);
        de.item = item; 
        de.sources.add(feedUrl);
        results.put(key, de);
      }
    } else { // item already exists in the table
      // A base item with a matching key drops the feed entry. A second base item with the same key
      // then finds nothing and is ignored.
      if (!collecting)
        results.remove(key);
    }
  }

  /**
   * True during the feed phase and set to false by exec before the base items are added. Because
   * it is declared true, a new Diff starts in the collecting phase.
   */
  boolean collecting = true;
}
