package belvomex.feedops;

import belvomex.RSBContext;

/**
 * One feed of feedConcat: pushes at most maxItems items of url into target.
 */
class ConcatFeedTask extends LimitedItemCallback
{
	public long maxItems = -1;
	public RSBContext target;
	public String url;

	@Override
	public void execute()
	{
		sourceContext = target;
		feedUrl = url;
		limit = maxItems;
		super.execute();
	}
}
