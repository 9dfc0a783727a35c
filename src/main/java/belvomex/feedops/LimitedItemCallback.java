package belvomex.feedops;

import GalteDex.AttributeBag;
import GalteDex.ContextAdapter;

import belvomex.RSBItem;

class LimitedItemCallback extends BaseFeedCallback
{
	/**
	 * -1 means no limit. Otherwise only the first limit items are pushed; later items are still
	 * counted but dropped.
	 */
	public long limit = -1;
	public int  count = 0;

	public Object lock;

	public void fireItem(RSBItem item)
	{
		count++;

		if (limit == -1 ||
		    count <= limit
		   )
		{
			// lock must be non-null before items fire. It serializes writes to the source
			// context's output and pushItem.
			synchronized(lock)
			{
				// A feed read from a URL or file hands over items of its own, so the item is
				// copied even when source and calling context are the same object.
				this.sourceContext.getOutputItem().copyFrom(item);

				AttributeBag bag = ((ContextAdapter)this.context).getContext().peekMeta();
				// Missing feed metadata is output as an empty string.
				String title = bag.firstValue("rss:title", false) == null ? "" :
					bag.firstValue("rss:title", false);
				String description = bag.firstValue("rss:description", false) == null ? "" :
					bag.firstValue("rss:description", false);
				String link = bag.firstValue("rss:link", false) == null ? "" :
					bag.firstValue("rss:link", false);
				this.sourceContext.setOutput("feed:title", title);
				this.sourceContext.setOutput("feed:description", description);
				this.sourceContext.setOutput("feed:link", link);
				this.sourceContext.setOutput("feed:source", feedUrl);
				this.sourceContext.pushItem();
			}
		}
	}
}
