/*
 * Concatenates several feeds by running one ConcatFeedTask per feed input, with every task writing
 * its items into the same context. Each feed's item limit comes from the maxitems input with the
 * same index. With parallel set, every task but the last runs on a background callback while the
 * last runs on the calling thread. Otherwise all tasks run in order on the calling thread. In
 * parallel mode the method waits for the background tasks and then turns the first recorded error
 * into an RSBException.
 */
package belvomex.feedops;

import GalteDex.ConnectionException;
import GalteDex.PathUtil;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;
import belvomex.RSBUtils;

public class Concat extends FeedRequestHelper implements RSBOperation {
  /**
   * The same lock object is handed to every task created in exec.
   */
  private Object lock = new Object();
  
  @Override
  public String info() {
    return "<rsb:info desc='Concatenates the feeds specified.'>" 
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

        + "<input name=feed# desc='The urls of the feeds to be concatenated.' required=true />" 
        + "<input name=maxitems# desc='The maximum number of items to picked from each feed, use -1 for all.' default='-1'/>"
        + "<input name=parallel desc='If true, fetch feeds in parallel using multiple threads' values='true,false' default='false' req='false'/>"
        + "<output name='feed:source' desc='The feed that the item belongs to.'/>" 
        + "<output name='feed:title' desc='The title of the feed that the item belongs to. Note this is the channel title.'/>"
        + "<output name='feed:description' desc='The description of the feed that the item belongs to. Note this is the channel description.'/>"
        + "<output name='feed:link' desc='The link of the feed that the item belongs to. Note this is the channel link.'/>" 
        + "<output name='*:*' desc='Attributes from the feeds specified.'/>"
        + "</rsb:info>";
  }

  @Override
  public void exec(RSBContext context) {
    if (PathUtil.isRestrictedMode())
      PathUtil.enforceRestrictions(context, null);

    ConcatFeedTask[] states = new ConcatFeedTask[context.getInputCount("feed")];
    String[] feedUrls = new String[context.getInputCount("feed")];
    for (int i = 0; i < states.length; i++) {
      long maxitems;
      
      // maxitems is matched to feeds by index, so the i-th maxitems value limits the i-th feed. A
      // missing value means -1.
      String maxitemsStr = context.getInput("maxitems", i);
      if (maxitemsStr == null)
        maxitems = -1; // by default get all items
      else {
        try {
          maxitems = RSBUtils.getAsLong(maxitemsStr);
        } catch(Exception ex) {
          // A value that getAsLong cannot parse also falls back to -1, which means all items.
          maxitems = -1; // by default get all items
        }
      }

      ConcatFeedTask state = new ConcatFeedTask();
      
      state.maxItems = maxitems;
      state.context = context;
      // context and target are the same object, so items from every feed land in this operation's
      // output.
      state.target = context;
      state.url = context.getInput("feed", i);
      state.lock = lock;
      
      states[i] = state;
      feedUrls[i] = context.getInput("feed", i);
    }
    // Prevent any access to local resources or services if directed so.
    if ("true".equals(context.getInput("nolocal")))
      validateUrls(feedUrls);

    boolean parallel = RSBUtils.getAsBool(context.getInput("parallel"));
    
    // The last task is left out of this loop and runs below on the calling thread in both modes.
    for (int i = 0; i < states.length - 1; i++) {
      ConcatFeedTask state = states[i];
      if (parallel)
        startCallback(state);
      else
        state.execute();
    }
    
    // At least one feed input is required. With none, states.length - 1 is -1 and this line throws
    // ArrayIndexOutOfBoundsException.
    states[states.length - 1].execute();
    
    if (parallel) {
      // Blocks until the background tasks finish, so their error fields are read only afterwards.
      this.waitForCallbacks(states);
      
      // check for errors
      for (int i = 0; i < states.length - 1; i++) {
        ConcatFeedTask state = states[i];
        if (state.error != null)
          throw new RSBException("feed:concat", ConnectionException.describe(state.error));
      }
    }
  }
}
