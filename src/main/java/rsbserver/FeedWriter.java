package rsbserver;

import java.io.IOException;
import java.io.OutputStream;

import GalteDex.AttributeBag;
import GalteDex.ItemWrapper;
import GalteDex.ScriptContext;

import belvomex.RSBException;
import belvomex.RSBFeedFormatter;
import belvomex.feedformatters.rss;

/**
 * Writes items to a stream as an RSS 2.0 feed (feedSave), through the rss feed formatter. The
 * channel is written with the first item or at the end, once the fetched feed has filled the meta.
 */
public class FeedWriter {
  public OutputStream output;
  private RSBFeedFormatter format = new rss();
  private boolean started = false;

  public void writeStart(ScriptContext ctx) {
  }

  public void writeItem(ScriptContext ctx, AttributeBag item) {
    start(ctx);
    write(format.formatItem(new ItemWrapper(item)));
  }

  public void writeEnd(ScriptContext ctx) {
    start(ctx);
    write(format.feedEnd());
  }

  private void start(ScriptContext ctx) {
    if (started) return;
    started = true;
    write(format.feedStart(new ItemWrapper(ctx.peekMeta()), null));
  }

  private void write(String text) {
    try {
      output.write(text.getBytes("UTF-8"));
    } catch (IOException ex) {
      throw new RSBException("rsb:savefeed", ex.getMessage());
    }
  }
}
