/*
 * Returns a feed's items in random order. It calls the feed with itself as callback and keeps a
 * copy of each item fireItem receives. It then empties that list by drawing random positions and
 * pushing each drawn item. Every item is buffered before any is output, so memory grows with the
 * size of the feed. Proxy state from applyProxy is restored in the finally block.
 */
package belvomex.feedops;

import java.util.ArrayList;

import belvomex.RSBCallback;
import belvomex.RSBContext;
import belvomex.RSBItem;
import belvomex.RSBOperation;

public class Random extends FeedRequestHelper implements RSBCallback, RSBOperation {
  ArrayList items = new ArrayList();
  java.util.Random rng = new java.util.Random();

  public Random() { }

  public String info() {
    return  "<rsb:info desc='Returns the items of a feed in a random order.'>" +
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
      "<output name='*:*' desc='Attributes from the feeds specified.'/>" +
      "</rsb:info>";
  }

  public void exec(RSBContext context) {
    // Stored on the inherited field before context.call, since fireItem uses it to create the
    // copies.
    this.context = context;

    if (GalteDex.PathUtil.isRestricted())
      GalteDex.PathUtil.validatePaths(context, null);

    CallState fcs = null;
    try {
    String [] urls = new String[1];
    FeedRequestHelper.applyAuth(context);
    fcs = FeedRequestHelper.applyProxy(context);
    urls[0] = context.getInput("feed");
    if ("true".equals(context.getInput("nolocal")))
      FeedRequestHelper.validateUrls(urls);

    context.call(context.getInput("feed"), context.createItem(), this);
    // ubound is fixed at the starting count while the bound passed to nextInt shrinks with the
    // list: with three items the draws come from 0 to 2, then 0 to 1, then 0.
    for (int i = 0, ubound = items.size(); i < ubound; ++i) {
      int idx = rng.nextInt(items.size());
      RSBItem item = (RSBItem)items.get(idx);
      context.getOutputItem().copyFrom(item);
      items.remove(item);
      context.pushItem();
    }
    } //try
    finally {
    FeedRequestHelper.restoreProxy(context, fcs);
    } //finally
  }

  /**
   * Keeps a copy created through the context rather than the passed item itself, because items are
   * only pushed after context.call has returned.
   */
  public void fireItem(RSBItem item) {
    RSBItem tmp = context.createItem();
    tmp.copyFrom(item);
    items.add(tmp);
  }

}
