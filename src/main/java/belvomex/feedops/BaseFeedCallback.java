package belvomex.feedops;

import belvomex.RSBCallback;
import belvomex.RSBContext;

public abstract class BaseFeedCallback implements RSBCallback
{
	public RSBContext sourceContext; // context that started the operation and receives the output
	public RSBContext context;       // context used to call the feed

	public Exception  error;
	public String feedUrl;
	public Thread thread; // set when FeedRequestHelper.startCallback runs it in parallel

	public void execute()
	{
		// The proxy is restored in finally, so a failed call does not leave this feed's proxy
		// settings on the context.
		FeedRequestHelper.applyAuth(context);
		CallState restore = FeedRequestHelper.applyProxy(context);

		try
		{
			context.call(feedUrl, context.createItem(), this,
				context.getOutputItem(), context.createItem());
		}
		finally
		{
			FeedRequestHelper.restoreProxy(context, restore);
		}
	}
}
