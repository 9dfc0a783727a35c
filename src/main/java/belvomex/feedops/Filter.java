/*
 * Defines a feed operation that runs the inherited Search logic with a single change: before
 * delegating, it sets the inherited defaultExclude flag to true. Its info markup lists the search
 * inputs (feed, query, attrs, scheme, removexml), the shared authentication and proxy inputs, and
 * the match outputs. When path restriction is on, paths are validated first. Control then passes
 * wholly to Search.exec with the flag already set.
 */
package belvomex.feedops;

import belvomex.RSBContext;

public class Filter extends Search {

  @Override
  public String info() {
    // Returns the operation's self-description as rsb:info markup. It gives the namespace for
    // feed-prefixed outputs, each accepted input with its description, allowed values and default,
    // and the declared outputs.
    return "<rsb:info desc='Filters the items in a feed that contain the specified filter string. This operation is simply the opposite of feedSearch.'>" +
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
      "<input name=feed desc='The url of the feed to be searched.' required='true'/>" +
      "<input name=attrs desc='A space separated list of attributes (rss:title, rss:description etc.) used to compare with the query words.' default='*'/>" +
      "<input name=query desc='A space separated list of keywords used to remove items from the feed. Use quotes to search for a multi-word phrase.' req='true'/>" +
      "<input name=removexml desc='A boolean to decide whether or not to strip the XML/HTML markup from attributes before searching.' default='false' values='false, true'/>" +
      "<input name=scheme desc='The scheme used to match the keyword to the text.' default='CASE-INSENSITIVE' values='CASE-INSENSITIVE, CASE-SENSITIVE, REGEX, GLOB' req='true'/>" +
      "<output name=feed:match# desc='Attributes that matched the search criteria. Only available if you include search words (+ or |).'/>" +
      "<output name=feed:matchcount desc='Number of matches found in the item. Only available if you include search words (+ or |).'/>" +
      "<output name='*:*' desc='Attributes from the feeds specified.'/>" +
      "</rsb:info>";
  }

  @Override
  public void exec(RSBContext context) {
    // Set before super.exec so the flag is already in place when the inherited search runs; this
    // assignment is the only behaviour this class adds to Search.
    defaultExclude = true;
    // With path restriction on, the request's paths are checked; null names no extra input to
    // check, whereas Get passes its cachefile input here.
    if (GalteDex.PathUtil.isRestricted())
      GalteDex.PathUtil.validatePaths(context, null);
    super.exec(context);
  }

}
