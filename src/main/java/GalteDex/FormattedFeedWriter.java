package GalteDex;

import belvomex.RSBException;
import belvomex.RSBFeedFormatter;

/**
 * Hands all text to the formatter and writes each piece at once. A null or empty piece writes
 * nothing.
 */
public class FormattedFeedWriter
implements ResponseWriter
{
   private RSBFeedFormatter formatter = null;
   private StringBuffer buffer = new StringBuffer();
   
   public FormattedFeedWriter(RSBFeedFormatter rsbfeedformatter)
   {
      formatter = rsbfeedformatter;
   }
   
   public void writeEntry(ScriptContext scriptcontext, AttributeBag attributebag)
   {
      ItemWrapper itemwrapper = new ItemWrapper(attributebag);
      // Values reach the formatter unescaped.
      itemwrapper.setEscaped(false);
      String s = formatter.formatItem(itemwrapper);
      if ((s != null) && (!s.equals("")))
      {
         buffer.append(s);
         flush(scriptcontext);
      }
   }
   
   public void writeEnd(ScriptContext scriptcontext)
   {
      String s = formatter.feedEnd();
      if ((s != null) && (!s.equals("")))
      {
         buffer.append(s);
         flush(scriptcontext);
      }
   }
   
   private void flush(ScriptContext scriptcontext)
   {
      try
      {
         byte[] bytes = BufferCodec.toBytes(buffer.toString());
         if (scriptcontext.output != null)
         {
            scriptcontext.output.write(bytes);
            scriptcontext.output.flush();
         }
         // Replaced only after a successful write.
         buffer = new StringBuffer();
      }
      catch (Exception exception)
      {
         throw new RSBException("rsb:repsonse", "Unable to write to the response." + "The write failed because of the following error." + ConnectionException.describe(exception));
      }
   }
   
   /**
    * Errors are not written into the output. They are rethrown to the caller.
    */
   public void writeError(ScriptContext scriptcontext, RSBException rsbexception)
   {
      throw rsbexception;
   }
   
   public void writeStart(ScriptContext scriptcontext)
   {
      // The start is built from peekMeta rather than the root meta. The args carry the
      // "ex_non_rss" option of the "-x" forms.
      String s = formatter.feedStart(new ItemWrapper(scriptcontext.peekMeta()), PathUtil.hasOption("ex_non_rss", scriptcontext.state) ? new String[] {"ex_non_rss"} : null);
      if ((s != null) && (!s.equals("")))
      {
         buffer.append(s);
         flush(scriptcontext);
      }
   }
}
