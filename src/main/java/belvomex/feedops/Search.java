package belvomex.feedops;

import GalteDex.ItemWrapper;
import GalteDex.PathUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import belvomex.RSBCallback;
import belvomex.RSBContext;
import belvomex.RSBItem;
import belvomex.RSBOperation;
import belvomex.RSBUtils;

/**
 * Searches a feed for a specific string.
 *
 * @rsb::group name="Search" desc="Searches the items in a feed for the specified search string. You can add directives (inclusion criteria) to a search a keyword by adding a special character as the first character of the keyword. The character (-) excludes the items that match the keyword and the character (+) requires the items to match the keyword (in this case it is not sufficient to have some other matching keyword)."
 *
 * @rsb::input name="feed" desc="The url of the feed to be searched." required="true"
 * @rsb::input name="attrs" desc="A space separated list of attributes to search, use * to search all attributes." default="*"
 * @rsb::input name="query" desc="A space separated list of keywords. Use quotes to search for a multi-word phrase. Repeat a quote to escape it." req="true"
 * @rsb::input name="scheme" desc="The scheme used to match the keyword to the text." default="CASE-INSENSITIVE" values="CASE-INSENSITIVE, CASE-SENSITIVE, GLOB, REGEX" req="true"
 * @rsb::input name="removexml" desc="Strip the XML/HTML markup from attributes before searching." default="false" values="false, true"
 * @rsb::output name="feed:match#" desc="The attributes that matched the search criteria."
 * @rsb::output name="feed:matchcount" desc="The number of matches found in the item."
 * @rsb::output name="*:*" desc="The attributes from the feeds specified."
 *
 */
public class Search extends FeedRequestHelper implements RSBCallback, RSBOperation {

  private ArrayList matches = new ArrayList();
  private Vector attributes;
  private boolean searchAll = false;
  private boolean stripMarkup = false;
  protected boolean defaultExclude = false;
  private ArrayList keywords = new ArrayList();
  private int matchScheme = 0;

  /**
  * Returns the info block of this operation.
  * @return The info block of this operation.
  */
  public String info() {
    String info = "<rsb:info desc='Searches the items in a feed for the specified search string. You can add directives (inclusion criteria) to a search a keyword by adding a special character as the first character of the keyword. The character (-) excludes the items that match the keyword and the character (+) requires the items to match the keyword (in this case it is not sufficient to have some other matching keyword).'>";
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
    info += "<input name=feed desc='The url of the feed to be searched.' required='true'/>";
    info += "<input name=attrs desc='A space separated list of attributes to search, use * to search all attributes.' default='*'/>";
    info += "<input name=query desc='A space separated list of keywords. Use quotes to search for a multi-word phrase. Repeat a quote to escape it.' req='true'/>";
    info += "<input name=scheme desc='The scheme used to match the keyword to the text.' default='CASE-INSENSITIVE' values='CASE-INSENSITIVE, CASE-SENSITIVE, GLOB, REGEX' req='true'/>";
    info += "<input name=removexml desc='Strip the XML/HTML markup from attributes before searching.' default='false' values='false, true'/>";
    info += "<output name=feed:match# desc='The attributes that matched the search criteria.'/>";
    info += "<output name=feed:matchcount desc='The number of matches found in the item.'/>";
    info += "<output name='*:*' desc='The attributes from the feeds specified.'/>";
    info += "</rsb:info>";

    return info;
  }

  public void exec(RSBContext context) {

    this.context = context;
    if (PathUtil.runningOnGae()) {
      PathUtil.restrictAccess(context, null);
    }

    CallState origCallState = null;

    try {

      // Stop attempts to access/search local files.
      String[] urlList = new String[] {context.getInput("feed")};
      String scheme = context.getInput("scheme");

      stripMarkup = RSBUtils.getAsBool(context.getInput("removexml"));

      // 0 = case-insensitive, 1 = case-sensitive, 2 = regex, 3 = glob
      if (scheme.equals("CASE-INSENSITIVE"))
        matchScheme = 0;
      else if (scheme.equals("CASE-SENSITIVE"))
        matchScheme = 1;
      else if (scheme.equals("GLOB"))
        matchScheme = 3;
      else if (scheme.equals("REGEX"))
        matchScheme = 2;

      if ("true".equals(context.getInput("nolocal"))) {
        FeedRequestHelper.validateUrls(urlList);
      }

      FeedRequestHelper.applyAuth(context);
      origCallState = FeedRequestHelper.applyProxy(context);

      attributes = PathUtil.split(context.getInput("attrs"), " ,");

      for (int i = 0; i < attributes.size(); i++) {
        if (attributes.elementAt(i).equals("*")) {
          searchAll = true;
          break;
        }
      }

      parseQuery(context.getInput("query"));

      context.call(context.getInput("feed"), context.createItem(), this, context.createItem());

      // sort the matches by relevance
      ItemComparator comparator = new ItemComparator(new String[] {"feed:matchcount"}, new boolean[] {false}, new int[] {4});
      Collections.sort(matches, comparator);

      for (int i = 0; i < matches.size(); i++) {
        RSBItem matchingItem = (RSBItem)matches.get(i);
        context.getOutputItem().copyFrom(matchingItem);
        context.pushItem();
      }

    }
    finally {
      FeedRequestHelper.restoreProxy(context, origCallState);
    }

  }

  // keyword kinds: 0 = required (+), 1 = excluded (-), 2 = additive (|)
  protected void addKeyword(String keyword) {

    SearchState keywordState = new SearchState(this);

    // is this an inclusive criteria
    switch (keyword.charAt(0)) {
      case '-':
        keywordState.kind = 1;
        keyword = keyword.substring(1);
        break;
      case '+':
        keywordState.kind = 0;
        keyword = keyword.substring(1);
        break;
      case '|':
        keywordState.kind = 2;
        keyword = keyword.substring(1);
        break;
      default:
        // same as additive
        if (!defaultExclude) {
          keywordState.kind = 2;
        }
        else {
          keywordState.kind = 1;
        }
        break;
    }

    keywordState.scheme = matchScheme;
    keywordState.query = keyword;
    keywords.add(keywordState);
  }

  // ------------------------------------------------------------------------------
  // parseQuery()
  //
  // parse the query, break into individual keywords using space as separators
  // a keyword can also be a multi-word string quoted in single or double quotes.
  // A keyword can be prefixed with a plus or a minus sign.
  //
  // ------------------------------------------------------------------------------
  protected void parseQuery(String query) {

    String keyword = "";
    boolean insideQuotes = false;

    for (int i = 0; i < query.length(); i++) {
      char ch = query.charAt(i);
      switch (ch) {
        case ' ':
          if (!insideQuotes && keyword.length() > 0) {
            addKeyword(keyword);
            keyword = "";
          }
          else if (insideQuotes) {
            keyword += ch;
          }
          break;
        case '"':
        case '\'':
          insideQuotes = (insideQuotes ? false : true);
          break;
        default:
          keyword += ch;
      }
    }

    // leftover
    if (keyword.length() != 0) {
      addKeyword(keyword);
    }

  }

  public void fireItem(RSBItem item) {

    RSBItem newitem = context.createItem();
    XmlInputWrapper xmlinput = new XmlInputWrapper();
    int totalMatches = 0;
    boolean consideredRelevant = true;

    if (searchAll) {
      attributes = ((ItemWrapper)item).getBag().findAllValues("*:*"); // every prefix, as "*" means for attrs
    }

    // copy the attributes
    newitem.copyFrom(item);

    // reset the state of each keyword
    for (int i = 0; i < keywords.size(); i++) {
      SearchState keywordState = (SearchState)keywords.get(i);
      keywordState.satisfied = false;
      keywordState.results = new ArrayList();
    }

    // loop through the attributes of the item and record where each keyword matches
    for (int i = 0; i < attributes.size(); i++) {
      String matchText = "";
      String attribute = (String)attributes.elementAt(i);

      for (int j = 0; j < newitem.getAttrCount(attribute); j++) {
        String attrVal = newitem.getAttr(attribute, j);
        if (stripMarkup) {
          attrVal = xmlinput.parseXmlInput(attrVal);
        }
        matchText += attrVal;
      }

      // go through each keyword
      for (int j = 0; j < keywords.size(); j++) {
        SearchState keywordState = (SearchState)keywords.get(j);

        switch (keywordState.scheme) {
          case 1: // case-sensitive
            if (matchText.indexOf(keywordState.query) != -1) {
              keywordState.results.add(attribute);
            }
            break;
          case 2: // regex
            if (PathUtil.regexMatches (keywordState.query, matchText)) {
              keywordState.results.add(attribute);
            }
            break;
          case 3: // glob
            if (PathUtil.globMatches (matchText, keywordState.query)) {
              keywordState.results.add(attribute);
            }
            break;
          default: // case-insensitive
            if (matchText.toLowerCase().indexOf(keywordState.query.toLowerCase()) != -1) {
              keywordState.results.add(attribute);
            }
            break;
        }

      }
    }

    // count the matches
    for (int j = 0; j < keywords.size(); j++) {
      SearchState keywordState = (SearchState)keywords.get(j);
      if (keywordState.kind != 1) {
        totalMatches += keywordState.results.size();
      }
    }

    // search criteria:
    // - for each excluded term, it cannot exist in the search results
    // - for each included term, it must exist in order to be included
    for (int i = 0; i < keywords.size(); i++) {
      SearchState keywordState = (SearchState)keywords.get(i);
      if (keywordState.kind == 1) {
        if (keywordState.results.size() == 0) {
          keywordState.satisfied = true;
        }
        else {
          consideredRelevant = false;
        }
      }
      if (keywordState.kind == 2) {
        if (totalMatches > 0) {
          keywordState.satisfied = true;
        }
        else {
          consideredRelevant = false;
        }
      }
      if (keywordState.kind == 0) {
        if (keywordState.results.size() > 0) {
          keywordState.satisfied = true;
        }
        else {
          consideredRelevant = false;
        }
      }
    }

    if (consideredRelevant) {

      // set the relevance based on the total number of matches in the item
      newitem.setAttr("feed:matchcount", "" + totalMatches);

      // add each match as a result
      for (int i = 0; i < keywords.size(); i++) {
        SearchState keywordState = (SearchState)keywords.get(i);
        if (keywordState.kind != 1) {
          for (int j = 0; j < keywordState.results.size(); j++) {
            newitem.setAttr("feed:match#", (String)keywordState.results.get(j));
          }
        }
      }

      // add "relevant" match to results
      matches.add(newitem);
    }

  }

}
