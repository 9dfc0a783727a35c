package belvomex.feedops;

import GalteDex.PathUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import belvomex.RSBCallback;
import belvomex.RSBContext;
import belvomex.RSBItem;
import belvomex.RSBOperation;

/**
 * Sorts the input feed by a particular item element.
 *
 * @rsb::group name="Sort" desc="Sort the items of a feed based on a particular item element."
 *
 * @rsb::input name="feed" desc="The url of a feed to call and sort." required="true" default=""
 * @rsb::input name="sort" desc="List of attributes to sort by, use the prefix + for ascending sort and - for descending. for e.g (+rss:pubdate, -rss:title) would sort by pudate ascending and title descending." required="true" default="rss:title"
 * @rsb::input name="type" desc="The type of the sort:  text, date, textnocase, or numeric for e.g. date, text." values="date, text, numeric" default="text"
 * @rsb::output name="*:*" desc="Attributes from the feeds specified."
 *
 */
public class Sort extends FeedRequestHelper implements RSBCallback,
    RSBOperation {

  private ArrayList items = new ArrayList();

  /**
   * Returns the info block of this operation.
   *
   * @return The info block of this operation.
   */
  public String info() {
    String info = "<rsb:info desc='Sort the items of a feed based on a particular item element.'>";
    info += "<ns prefix='feed' name='http://www.belvomex.com/ns?RsbOps/v2/'/>";
    info += "<input name=user desc='The user requesting authentication.'/>";
    info += "<input name=password desc='The password to use for authentication.'/>";
    info += "<input name=auth desc='The authentication scheme to use.' values='BASIC,DIGEST,NTLM'/>";
    info += "<input name=authtoken desc='The authentication token to use for authentication.'/>";
    info += "<input name=http_headers desc='Other headers to be used with an HTTP request. Separate multiple headers with CRLF.'/>";
    info += "<input name=proxy_user desc='The proxy user requesting authentication.'/>";
    info += "<input name=proxy_password desc='The proxy password to use for authentication.'/>";
    info += "<input name=proxy_server desc='The proxy server to use.'/>";
    info += "<input name=proxy_port desc='The proxy port to use.'/>";
    info += "<input name=proxy_auto desc='If the proxy settings should automatically be detected from the system.' values='TRUE,FALSE'/>";
    info += "<input name=proxy_authscheme desc='The authscheme to be used to authenticate with the proxy.' values='BASIC,DIGEST,NTLM'/>";
    info += "<input name=proxy_ssl desc='If SSL should be used while connecting to the proxy.' values='AUTO,ALWAYS,NEVER,TUNNEL'/>";
    info += "<input name=proxy_type desc='The type of firewall or proxy.' values='HTTP,TUNNEL,SOCKS4,SOCKS5' defaul='HTTP'/>";
    info += "<input name='nolocal' desc='Prevent access to local feeds, operations, and files.' def='false' values='true, false'/>";
    info += "<input name=feed desc='The url of a feed to call and sort.' required='true' default=''/>";
    info += "<input name=sort desc='List of attributes to sort by, use the prefix + for ascending sort and - for descending. for e.g (+rss:pubdate, -rss:title) would sort by pudate ascending and title descending.' required='true' default='rss:title'/>";
    info += "<input name=type desc='The type of the sort:  text, date, textnocase, or numeric for e.g. date, text.' values='date, text, numeric' default='text'/>";
    info += "<output name='*:*' desc='Attributes from the feeds specified.'/>";
    info += "</rsb:info>";

    return info;
  }

  public void exec(RSBContext context) {

    CallState origCallState = null;

    this.context = context;
    if (PathUtil.runningOnGae()) {
      PathUtil.restrictAccess(context, null);
    }

    try {

      String[] urlList = new String[] {context.getInput("feed")};
      if ("true".equals(context.getInput("nolocal"))) {
        FeedRequestHelper.validateUrls(urlList);
      }

      FeedRequestHelper.applyAuth(context);
      origCallState = FeedRequestHelper.applyProxy(context);

      // call the feed, collecting its items
      context.call(context.getInput("feed"), context.createItem(), this);

      // set up the symbols based on the sort attribute
      Vector symbols = PathUtil.split(context.getInput("sort"), " ,");
      Vector types = PathUtil.split(context.getInput("type"), " ,");

      String[] symbolArray = new String[symbols.size()];
      boolean[] orderArray = new boolean[symbols.size()];
      int[] typeArray = new int[symbols.size()];

      for (int i = 0; i < symbols.size(); i++) {
        boolean ascending = true;
        // sort types: 1 = date, 2 = text, 3 = text ignoring case, 4 = numeric
        int type = 2;

        String symbol = (String)symbols.elementAt(i);
        if (symbol.charAt(0) == '-') {
          ascending = false;
          symbol = symbol.substring(1);
        }
        else if (symbol.charAt(0) == '+') {
          ascending = true;
          symbol = symbol.substring(1);
        }

        if (types.size() > i) {
          String typeStr = (String)types.elementAt(i);
          if (typeStr.toLowerCase().equals("date")) {
            type = 1;
          }
          else if (typeStr.toLowerCase().equals("numeric")) {
            type = 4;
          }
          else if (typeStr.toLowerCase().equals("textnocase")) {
            type = 3;
          }
        }

        symbolArray[i] = symbol;
        orderArray[i] = ascending;
        typeArray[i] = type;
      }

      // sort the matches
      ItemComparator comparator = new ItemComparator(symbolArray, orderArray, typeArray);
      Collections.sort(items, comparator);

      // output sorted items
      for (int i = 0; i < items.size(); i++) {
        RSBItem matchingItem = (RSBItem)items.get(i);
        context.getOutputItem().copyFrom(matchingItem);
        context.pushItem();
      }

    }
    finally {
      FeedRequestHelper.restoreProxy(context, origCallState);
    }

  }

  // RSBCallback implementation
  public void fireItem(RSBItem item) {
    RSBItem newitem = context.createItem();
    newitem.copyFrom(item);
    items.add(newitem);
  }

}
