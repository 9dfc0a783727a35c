package belvomex.feedops;

import GalteDex.AttributeBag;
import GalteDex.ConnectionException;
import GalteDex.ContextAdapter;
import rsbserver.FeedWriter;
import GalteDex.ItemWrapper;
import GalteDex.PathUtil;
import GalteDex.ScriptContext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import belvomex.RSBCallback;
import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBFileService;
import belvomex.RSBItem;
import belvomex.RSBOperation;
import belvomex.RSBUtils;

/**
 * Saves the feed to a file.
 *
 * @rsb::group name="Save" desc="Saves a feed to a file."
 *
 * @rsb::input name="file" desc="The file that the feed will be saved to." required="true"
 * @rsb::input name="maxitems" desc="Maximum number of items to save to the file." default="-1"
 * @rsb::output name="file" desc="The name of the file that the feed was saved to."
 * @rsb::output name="items" desc="The number of items saved in the file."
 * @rsb::output name="size" desc="The size of the file."
 *
 */
public class Save implements RSBCallback, RSBOperation {

  private int itemCount = 0;
  private long maxItems = -1;   // save all
  private FeedWriter writer = null;
  private ScriptContext services = null;

  /**
  * Returns the info block of this operation.
  * @return The info block of this operation.
  */
  public String info() {
    String info = "<rsb:info desc='Saves a feed to a file.'>";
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
    info += "<input name=feed desc='The url of the feed to save.' required=true/>";
    info += "<input name=file desc='The file that the feed will be saved to.' required='true'/>";
    info += "<input name=maxitems desc='Maximum number of items to save to the file.' default='-1'/>";
    info += "<output name=file desc='The name of the file that the feed was saved to.'/>";
    info += "<output name=items desc='The number of items saved in the file.'/>";
    info += "<output name=size desc='The size of the file.'/>";
    info += "</rsb:info>";

    return info;
  }

  /**
  * Saves a feed to a file.
  *
  * @param context The instance of RSBContext calling this operation.
  */
  public void exec(RSBContext context) {

    OutputStream out = null;

    if (PathUtil.runningOnGae()) {
      throw new RSBException("", "Oops! This operation doesn't work in GAE platform.");
    }

    String file = context.getInput("file");
    CallState origCallState = null;

    services = ((ContextAdapter)context).getContext();

    try {

      // Stop attempts to access/search local files.
      String[] urlList = new String[] {context.getInput("feed")};
      if ("true".equals(context.getInput("nolocal"))) {
        FeedRequestHelper.validateUrls(urlList);
      }

      maxItems = -1;
      try { maxItems = RSBUtils.getAsLong(context.getInput("maxitems")); } catch (Exception ex) { maxItems = -1; }

      RSBFileService fs = (RSBFileService) services.getService("file.service");
      out = fs.openWrite(file, "wf", true);

      FeedRequestHelper.applyAuth(context);
      origCallState = FeedRequestHelper.applyProxy(context);

      writer = new FeedWriter();
      writer.output = out;
      writer.writeStart(services);

      context.call(context.getInput("feed"), context.createItem(), this);

      // output the file name, the item count and the file size
      context.getOutputItem().clearAttrs("rsb");
      File f = new File(file);
      context.setOutput("file", file);
      context.setOutput("items", "" + (maxItems != -1 && itemCount > maxItems ? maxItems : itemCount));
      context.setOutput("size", "" + f.length());
      context.pushItem("Feed " + context.getInput("feed") + " saved to file " + file, null);
    }
    catch (IOException ex) {
      throw new RSBException("rsb:savefeed", "Could not save the feed to the file '" + file + "' because of the following error." + ConnectionException.describe(ex));
    }
    catch (RSBException ex) {
      throw new RSBException("rsb:savefeed", ConnectionException.describe(ex));
    }
    finally {
      if (writer != null) {
        writer.writeEnd(services);
      }
      if (out != null) {
        try {
          out.close();
        }
        catch (IOException ex) {
          throw new RSBException("rsb:savefeed", "Could not save the feed to the file '" + file + "' because of the following error." + ConnectionException.describe(ex));
        }
      }
      FeedRequestHelper.restoreProxy(context, origCallState);
    }

  }

  // RSBCallback impl
  public void fireItem(RSBItem item) {
    itemCount++;
    if (maxItems == -1 || maxItems >= itemCount) {
      AttributeBag attrs = ((ItemWrapper)item).getBag();
      writer.writeItem(services, attrs);
    }
  }

}
