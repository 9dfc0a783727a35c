/*
 * Passes on a contiguous slice of a feed's items, counted from zero. exec reads the bounds, resets
 * the position counter and calls the feed with itself as callback. fireItem then pushes each item
 * whose position lies between first and last inclusive, counting every item it sees. Nothing is
 * buffered, so items are output as the feed delivers them. Proxy state from applyProxy is restored
 * in the finally block.
 */
package belvomex.feedops;

import belvomex.RSBCallback;
import belvomex.RSBContext;
import belvomex.RSBItem;
import belvomex.RSBOperation;
import belvomex.RSBUtils;

public class Range extends FeedRequestHelper implements RSBCallback, RSBOperation { 
  /**
   * Bounds and counter hold state for one call: exec sets all three before context.call, and
   * fireItem reads them.
   */
  protected long first;
  protected long last;
  protected long pos;

  public Range() { }

  public String info() {
    return "<rsb:info desc='Gets a range of items from a feed.'>" +
      "<ns prefix='feed' name='http://www.belvomex.com/ns?RsbOps/v2/'/>" +
      "<input name=user desc='The user requesting authentication.'/>" +
      "<input name=password desc='The password to use for authentication.'/>" +
      "<input name=auth desc='The authentication scheme to use.' values='BASIC,DIGEST,NTLM'/>" +
      "<input name=authtoken desc='The authentication token to use for authentication.'/>" +
      "<input name=http_headers desc='Other headers to be used with an HTTP request. Separate multiple headers with CRLF.'/>" +
      "<input name=proxy_user desc='The proxy user requesting authentication.'/>" +
      "<input name=proxy_password desc='The proxy password to use for authentication.'/>" +
      "<input name=proxy_server desc='The proxy server to use.'/>" +
      "<input name=proxy_port desc='The proxy port to use.'/>" +
      "<input name=proxy_auto desc='If the proxy settings should automatically be detected from the system.' values='TRUE,FALSE'/>" +
      "<input name=proxy_authscheme desc='The authscheme to be used to authenticate with the proxy.' values='BASIC,DIGEST,NTLM'/>" +
      "<input name=proxy_ssl desc='If SSL should be used while connecting to the proxy.' values='AUTO,ALWAYS,NEVER,TUNNEL'/>" +
      "<input name=proxy_type desc='The type of firewall or proxy.' values='HTTP,TUNNEL,SOCKS4,SOCKS5' defaul='HTTP'/>" +
      "<input name='nolocal' desc='Prevent access to local feeds, operations, and files.' def='false' values='true, false'/>" +
      "<input name=feed desc='The url of the input feed.' required='true'/>" +
      "<input name=first desc='The index of the first item returned (starting from 0).' required=true default='0'/>" +
      "<input name=last desc='The index of the last item returned (starting from 0).' required=true default='end'/>" +
      "<output name='*:*' desc='Attributes from the feeds specified.'/>" +
      "</rsb:info>";
  }

  public void exec(RSBContext serverContext) {

    CallState fcs = null;
    if (GalteDex.PathUtil.isRestricted())
      GalteDex.PathUtil.validatePaths(serverContext, null);

    // fireItem reads this inherited field, so it must be set before context.call.
    context = serverContext;
    try {
    String [] urls = new String[1];
    urls[0] = context.getInput("feed");
    if ("true".equals(context.getInput("nolocal")))
      FeedRequestHelper.validateUrls(urls);

    FeedRequestHelper.applyAuth(context);
    fcs = FeedRequestHelper.applyProxy(context);

    first = RSBUtils.getAsLong(context.getInput("first"));
    String last =  context.getInput("last");
    // The word end lifts the upper bound by using Long.MAX_VALUE, which no position reaches.
    if (last.equals("end"))
      this.last = Long.MAX_VALUE;
    else
      this.last = RSBUtils.getAsLong(last);
    // Reset so positions start at 0 for this call's feed.
    pos = 0;
    context.call(context.getInput("feed"), context.createItem(), this);
    } //try
    finally {
    FeedRequestHelper.restoreProxy(context, fcs);
    } //finally
  }

  public void fireItem(RSBItem item) {
    // A last of -1 also means no upper bound. With first 2 and last 4, the items at positions 2, 3
    // and 4 are pushed, which are the third to fifth items.
    if (pos >= first && (last == -1 || pos <= last)) {
      context.getOutputItem().copyFrom(item); // a feed read from a URL or file hands over items of its own
      context.pushItem();
    }
    // Advanced for every item, pushed or skipped, so positions follow the feed's own order.
    pos++;
  }

}
