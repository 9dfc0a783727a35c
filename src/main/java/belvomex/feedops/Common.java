/*
 * Pushes only the items that appear in every requested feed. exec reads the feed inputs into
 * feedUrls, applies the authentication and proxy settings, and calls the feedUnion operation with
 * this object as its callback. fireItem is then called for each union item and pushes it through
 * the stored context only when its feed:source values include each requested URL. The proxy state
 * is restored in a finally block whether the call succeeds or fails. fireItem depends on feedUrls
 * and context, which exec sets before making the call.
 */
package belvomex.feedops;

import GalteDex.PathUtil;

import belvomex.RSBCallback;
import belvomex.RSBContext;
import belvomex.RSBItem;
import belvomex.RSBOperation;

public class Common extends FeedRequestHelper implements RSBCallback, RSBOperation {
  /**
   * Set in exec and read by fireItem; it holds one URL per feed input, in input order.
   */
  private String []feedUrls = null;
  
  @Override
  public String info() {
    return "<rsb:info desc='Gets the items that exist in all the feeds, "
        + "or in other words the intersection of the feeds specified.'>"
        + "<ns prefix='feed' name='http://www.belvomex.com/ns?RsbOps/v2/'/>"
        
        // Authorization
        + "<input name=user# desc='The user requesting authentication.'/>"
        + "<input name=password# desc='The password to use for authentication.'/>"
        + "<input name=auth# desc='The authentication scheme to use.' values='BASIC,DIGEST,NTLM'/>"
        
        + "<input name=http_headers# desc='Other headers to be used with an HTTP request. Separate multiple headers with CRLF.'/>"
        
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

        + "<input name=feed# desc='The urls of the feeds to compare.'" + " required=true/>"
        + "<input name=filter desc='List of attributes used to determine commonality. for e.g. cust:name, cust:email' default='rss:guid' />"
        + "<output name='feed:source#' desc='The source feeds of the item.' />" 
        + "<output name='feed:title' desc='The title of the feed that the item belongs to. Note this is the channel title.'/>" 
        + "<output name='feed:description' desc='The description of the feed that the item belongs to. Note this is the channel description.'/>"
        + "<output name='feed:link' desc='The link of the feed that the item belongs to. Note this is the channel link.'/>"
        + "<output name='feed:count' desc='The number of repetitions of this item.' />" 
        + "<output name='*:*' desc='Attributes from the feeds specified.'/>"
        + "</rsb:info>";
  }
  
  public void exec(RSBContext context) {
    if (PathUtil.isRestrictedMode())
      PathUtil.enforceRestrictions(context, null);
    
    // fireItem pushes through this field, so it must be set before feedUnion is called.
    this.context = context;
    CallState callState = null;
    try {
      applyAuth(context);
      callState = applyProxy(context);
      
      feedUrls = new String[context.getInputCount("feed")];
      for (int i = 0; i < feedUrls.length; i++) {
        feedUrls[i] = context.getInput("feed", i);
      }

      // Prevent any access to local resources or services if directed so.
      if ("true".equals(context.getInput("nolocal")))
        validateUrls(feedUrls);
      
      // The whole input item is passed on to feedUnion, including the auth, proxy and feed inputs.
      context.call("feedUnion", context.getInputItem(), this);
    } finally {
      // callState is still null here if applyAuth or applyProxy threw.
      restoreProxy(context, callState);
    }
  }

  @Override
  public void fireItem(RSBItem item) {
    // For each requested URL, scans the item's feed:source values, and a single miss ends the
    // method without pushing. With feeds A and B, an item sourced from A only is dropped, while
    // one sourced from both A and B is pushed. With no feed inputs the loop never runs, so every
    // item is pushed.
    for (int i = 0; i < feedUrls.length; i++) {
      int j = 0;
      for (; j < item.getAttrCount("feed:source"); j++) {
        if (item.getAttr("feed:source", j).equals(feedUrls[i]))
          break;
      }
      if (j == item.getAttrCount("feed:source"))
        return;
    }
      
    context.pushItem();
  }
}
