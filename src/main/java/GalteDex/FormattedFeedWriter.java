/*
 * Adapts an RSBFeedFormatter to the writer calls: writeStart, writeEntry and writeEnd each ask the
 * formatter for text and write any non-empty result straight to the response stream, so nothing is
 * held between calls. Errors are not written as output but rethrown to the caller.
 */
package GalteDex;

import belvomex.RSBException;
import belvomex.RSBFeedFormatter;

public class FormattedFeedWriter
implements ResponseWriter
{
   private RSBFeedFormatter formatter = null;
   private StringBuffer buffer = new StringBuffer();
   
   public FormattedFeedWriter(RSBFeedFormatter rsbfeedformatter)
   {
      formatter = rsbfeedformatter;
   }
   
   public void writeEntry(ScriptContext context, AttributeBag item)
   {
      ItemWrapper itemwrapper = new ItemWrapper(item);
      // Escaping is switched off on the wrapper before the formatter renders the item.
      itemwrapper.setEscaped(false);
      String text = formatter.formatItem(itemwrapper);
      if ((text != null) && (!text.equals("")))
      {
         buffer.append(text);
         flush(context);
      }
   }
   
   public void writeEnd(ScriptContext context)
   {
      String text = formatter.feedEnd();
      if ((text != null) && (!text.equals("")))
      {
         buffer.append(text);
         flush(context);
      }
   }
   
   private void flush(ScriptContext context)
   {
      try
      {
         byte[] bytes = BufferCodec.toBytes(buffer.toString());
         if (context.output != null)
         {
            context.output.write(bytes);
            context.output.flush();
         }
         // A fresh buffer replaces the written one; a failed write leaves the buffer in place and
         // throws.
         buffer = new StringBuffer();
      }
      catch (Exception exception)
      {
         throw new RSBException("rsb:repsonse", "Unable to write to the response." + "The write failed because of the following error." + ConnectionException.describe(exception));
      }
   }
   
   public void writeError(ScriptContext context, RSBException error)
   {
      // Rethrowing leaves the rendering of the error to the caller.
      throw error;
   }
   
   public void writeStart(ScriptContext context)
   {
      // The start is built from peekMeta rather than the root meta. The args carry the
      // "ex_non_rss" option of the "-x" forms.
      String text = formatter.feedStart(new ItemWrapper(context.peekMeta()), PathUtil.hasOption("ex_non_rss", context.state) ? new String[] {"ex_non_rss"} : null);
      if ((text != null) && (!text.equals("")))
      {
         buffer.append(text);
         flush(context);
      }
   }
}
