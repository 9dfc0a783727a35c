package belvomex.feedops;

import GalteDex.AttributeBag;
import GalteDex.ContextAdapter;
import GalteDex.PathUtil;
import GalteDex.ScriptContext;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.RSBContext;
import belvomex.RSBItem;
import belvomex.RSBOperation;
import belvomex.RSBUtils;

/**
 * Builds a union of the feeds specified.
 *
 * @rsb::group name="Union" desc="Gets the items from all the feeds avoiding repetitions, i.e. the union of the feeds specified."
 *
 * @rsb::input name="feed#" desc="The urls of the feeds to compare." required="true"
 * @rsb::input name="filter" desc="List of attributes used to determine uniqueness. for e.g. cust:name, cust:email" default="rss:guid"
 * @rsb::input name="parallel" desc="If true, fetch feeds in parallel using multiple threads" values="true,false" default="false" req="false"
 * @rsb::output name="feed:source#" desc="The source feeds of the item."
 * @rsb::output name="feed:title" desc="The title of the feed that the item belongs to. Note this is the channel title."
 * @rsb::output name="feed:description" desc="The description of the feed that the item belongs to. Note this is the channel description."
 * @rsb::output name="feed:link" desc="The link of the feed that the item belongs to. Note this is the channel link."
 * @rsb::output name="feed:count" desc="The number of repetitions of this item."
 * @rsb::output name="*:*" desc="Attributes from the feeds specified."
 *
 */
public class Union extends FeedRequestHelper implements RSBOperation {

  private Hashtable groups = new Hashtable();
  private Vector filterAttrs = new Vector();
  private String currentFeed = "";
  private int itemSeq = 0;

  /**
  * Returns the info block of this operation.
  * @return The info block of this operation.
  */
  public String info() {
    String info = "<rsb:info desc='Gets the items from all the feeds avoiding repetitions, i.e. the union of the feeds specified.'>";
    info += "<ns prefix='feed' name='http://www.belvomex.com/ns?RsbOps/v2/'/>";
    info += "<input name=user# desc='The user requesting authentication.'/>";
    info += "<input name=password# desc='The password to use for authentication.'/>";
    info += "<input name=auth# desc='The authentication scheme to use.' values='BASIC,DIGEST,NTLM'/>";
    info += "<input name=http_headers# desc='Other headers to be used with an HTTP request. Separate multiple headers with CRLF.'/>";
    info += "<input name=proxy_user desc='The proxy user requesting authentication.'/>";
    info += "<input name=proxy_password desc='The proxy password to use for authentication.'/>";
    info += "<input name=proxy_server desc='The proxy server to use.'/>";
    info += "<input name=proxy_port desc='The proxy port to use.'/>";
    info += "<input name=proxy_auto desc='If the proxy settings should automatically be detected from the system.' values='TRUE,FALSE'/>";
    info += "<input name=proxy_authscheme desc='The authscheme to be used to authenticate with the proxy.' values='BASIC,DIGEST,NTLM'/>";
    info += "<input name=proxy_ssl desc='If SSL should be used while connecting to the proxy.' values='AUTO,ALWAYS,NEVER,TUNNEL'/>";
    info += "<input name=proxy_type desc='The type of firewall or proxy.' values='HTTP,TUNNEL,SOCKS4,SOCKS5' defaul='HTTP'/>";
    info += "<input name='nolocal' desc='Prevent access to local feeds, operations, and files.' def='false' values='true, false'/>";
    info += "<input name=feed# desc='The urls of the feeds to compare.' required=true/>";
    info += "<input name=filter desc='List of attributes used to determine uniqueness. for e.g. cust:name, cust:email' default='rss:guid' />";
    info += "<input name=parallel desc='If true, fetch feeds in parallel using multiple threads' values='true,false' default='false' req='false'/>";
    info += "<output name='feed:source#' desc='The source feeds of the item.' />";
    info += "<output name='feed:title' desc='The title of the feed that the item belongs to. Note this is the channel title.'/>";
    info += "<output name='feed:description' desc='The description of the feed that the item belongs to. Note this is the channel description.'/>";
    info += "<output name='feed:link' desc='The link of the feed that the item belongs to. Note this is the channel link.'/>";
    info += "<output name='feed:count' desc='The number of repetitions of this item.' />";
    info += "<output name='*:*' desc='Attributes from the feeds specified.'/>";
    info += "</rsb:info>";

    return info;
  }

  public void exec(RSBContext context) {

    ScriptContext srcContext;
    boolean parallel = false;

    this.context = context;
    if (PathUtil.runningOnGae()) {
      PathUtil.restrictAccess(context, null);
    }

    parallel = RSBUtils.getAsBool(context.getInput("parallel"));
    filterAttrs = PathUtil.split (context.getInput("filter"), " ,");

    UnionSource[] sources = new UnionSource[context.getInputCount("feed")];
    String[] urlList = new String[context.getInputCount("feed")];
    for (int i = 0; i < sources.length; i++) {
      sources[i] = new UnionSource();
      sources[i].feedUrl = context.getInput("feed", i);
      sources[i].sourceContext = sources[i].context = context;
      sources[i].user = context.getInput("user", i);
      sources[i].password = context.getInput("password", i);
      sources[i].auth = context.getInput("auth", i);
      urlList[i] = context.getInput("feed", i);
    }

    // Stop attempts to access/search local files.
    if ("true".equals(context.getInput("nolocal"))) {
      FeedRequestHelper.validateUrls(urlList);
    }

    for (int i=1; i<sources.length; i++)
      if (parallel) FeedRequestHelper.startCallback(sources[i]);
      else sources[i].execute();

    sources[0].execute();

    if (parallel) FeedRequestHelper.waitForCallbacks(sources);

    for (int i=0; i<sources.length; i++) {
      UnionSource source = sources[i];

      currentFeed = source.feedUrl;
      srcContext = ((ContextAdapter)context).getContext();

      // load the channel attributes of this source
      AttributeBag chnl_meta = srcContext.peekMeta();
      chnl_meta.mergeFrom(source.feedInfo, false);

      for (int j=0; j<source.items.size(); j++) {
        addItem ((RSBItem) source.items.get(j));
      }
    }

    // output the groups
    Enumeration gkeys = groups.keys();
    while (gkeys.hasMoreElements()) {
      String key = (String)gkeys.nextElement();
      UnionGroup group = (UnionGroup)groups.get(key);

      // clear item
      context.getOutputItem().clearAttrs("*");

      context.setOutput("feed:count", "" + group.sources.size());
      for (int i = 0; i < group.sources.size(); i++) {
        context.setOutput("feed:source", (String)group.sources.get(i), i);
      }

      for (int i = 0; i < group.links.size(); i++) {
        context.setOutput("feed:link", (String)group.links.get(i), i);
      }

      for (int i = 0; i < group.descriptions.size(); i++) {
        context.setOutput("feed:description", (String)group.descriptions.get(i), i);
      }

      for (int i = 0; i < group.titles.size(); i++) {
        context.setOutput("feed:title", (String)group.titles.get(i), i);
      }

      context.getOutputItem().copyFrom(group.item);
      context.pushItem();
    }

  }

  private void addItem (RSBItem item) {

    itemSeq++;

    String signature = "";
    for (int i = 0; i < filterAttrs.size(); i++) {
      String attr = (String) filterAttrs.elementAt(i);
      signature += attr + ":";
      if (item.getAttrCount(attr) == 0) {
        signature += ""+itemSeq;  // add the sequence number of the item as the default value
      } else {
        for (int j=0; j<item.getAttrCount(attr); j++) {
          signature += item.getAttr(attr, j);
        }
      }
    }

    UnionGroup group = (UnionGroup)groups.get (signature);
    if (group == null) {
      group = new UnionGroup(this);
      group.item = item;
    }

    group.sources.add (currentFeed);

    AttributeBag chnl_meta = ((ContextAdapter)context).getContext().peekMeta();
    String rsschannelTitle = (chnl_meta.firstValue("rss:title", false) == null) ? "" : chnl_meta.firstValue("rss:title", false);
    String rsschannelDescription = (chnl_meta.firstValue("rss:description", false) == null) ? "" : chnl_meta.firstValue("rss:description", false);
    String rsschannelLink = (chnl_meta.firstValue("rss:link", false) == null) ? "" : chnl_meta.firstValue("rss:link", false) ;

    group.descriptions.add (rsschannelDescription);
    group.links.add (rsschannelLink);
    group.titles.add (rsschannelTitle);
    groups.put (signature, group);

  }
}
