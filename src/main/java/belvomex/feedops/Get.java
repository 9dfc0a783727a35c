/*
 * Fetches one feed through a FeedRequest, optionally backed by a cache file, and writes the
 * results into the script's output. The first result replaces the attributes of the current meta
 * item, and every further result is copied into the next output item from the script context and
 * run at once. Authentication and proxy settings are applied before the request. The proxy state
 * captured by applyProxy is restored in a finally block whether or not the fetch fails. Errors
 * recorded in the first result surface as an RSBException only after all results have been
 * written.
 */
package belvomex.feedops;

import GalteDex.AttributeBag;
import GalteDex.FeedRequest;
import GalteDex.ItemWrapper;
import GalteDex.ScriptContext;
import GalteDex.ScriptItem;
import GalteDex.ContextAdapter;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;
import belvomex.RSBUtils;

public class Get implements RSBOperation {

  public String info() {
    return "<rsb:info desc='Gets a feed.'>" +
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
      "<input name=feed desc='The url of the feed to fetch. This may also be the name of an operation.' required=true/>" +
      "<input name=cachefile desc='The cache to be used for this feed, if specified the feed is fetched and cached.'/>" +
      "<input name=uselink desc='If new items are requested and GUID is not available link will be used to determine if the item is available in the cached feed.' default='true'/>" +
      "<input name=push desc='The desired output, options being all and new. The options new is applicable only if a cachefile is also specified.' default='all' values='all,new'/>" +
      "<output name='*:*' desc='Attributes from the feeds specified.'/>" +
      "</rsb:info>";        
  }

  /**
   * Works on the underlying ScriptContext because FeedRequest.execute, peekOutput and runOperation
   * all take or belong to it.
   */
  public void exec(RSBContext context) {

    // Hold onto the ScriptContext.
    ScriptContext scontext = ((ContextAdapter)context).getContext();

    if (GalteDex.PathUtil.isRestricted())
      GalteDex.PathUtil.validatePaths(context, new String[] {"cachefile"});

    // Starts as null so the finally block can still pass it to restoreProxy when applyAuth throws
    // before any proxy state is captured.
    CallState fcs = null;
    try {
    // A one-element array because validateUrls takes a list of URLs; it holds the same value as
    // feed.
    String [] urls = new String[1];
    String path = context.getMetaItem().getAttr("_path");
    int timeout = (int)RSBUtils.getAsLong(context.getInput("timeout"));
    String cache = context.getInput("cachefile");
    String feed = urls[0] = context.getInput("feed");
    String push = context.getInput("push");
    FeedRequestHelper.applyAuth(context);
    fcs = FeedRequestHelper.applyProxy(context);

    if ("true".equals(context.getInput("nolocal")))
      FeedRequestHelper.validateUrls(urls);
    
    // The new push mode is tied to the cache file, so without one the request is refused before
    // any fetch is made.
    if ("new".equals(push) && cache == null)
      throw new RSBException("feed:get", "Please specify a cache-file. A feed has to be cached to get 'new' items.");

    boolean uselink = RSBUtils.getAsBool(context.getInput("uselink"));

    FeedRequest req = new FeedRequest(path, feed);
    req.cachePath = context.mapPath(cache);
    req.mode = FeedRequest.DEFAULT_MODE;
    // Any push value other than all or new leaves pushMode as the FeedRequest already had it.
    if ("all".equals(push))
      req.pushMode = FeedRequest.ALL_MODE;
    else if ("new".equals(push))
      req.pushMode = FeedRequest.NEW_MODE;
    req.execute(scontext);

    AttributeBag dest = ((ItemWrapper)context.getMetaItem()).getItem();
    // Clears every attribute first so nothing from the incoming meta item survives next to the
    // fetched data.
    dest.removeAttribute("*");
    AttributeBag src = req.getResult(0);
    dest.copyFrom(src, false);
    // Starts at 1 because result 0 already filled the meta item; each further result gets an
    // output item that is cleared, filled and run before the next peekOutput.
    for (int i = 1; i < req.getResultCount(); ++i) {
      dest = scontext.peekOutput();
      dest.removeAttribute("*");
      dest.copyFrom(req.getResult(i), false);
      scontext.runOperation((ScriptItem)dest);
    } // for
    // Only the first result is checked, and only after the loop, so further results are already
    // emitted when the error is thrown. A missing part is filled in: with only rsb:emessage set to
    // timed out, the exception carries code feed:get and message timed out.
    String ecode = src.getValue("rsb:ecode");
    String emessage = src.getValue("rsb:emessage");
    if (ecode != null || emessage != null) {
      if (ecode == null)
        ecode = "feed:get";
      if (emessage == null)
        emessage = "Error in retrieving feed " + feed;
      throw new RSBException(ecode, emessage);  
    } // if
    } finally {
    FeedRequestHelper.restoreProxy(context, fcs);
    } //finally
  }

}
