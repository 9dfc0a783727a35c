/*
 * Calls a feed and collects copies of its items in a list. Credentials come from its own fields
 * and are registered only when all three are set. The feed's metadata is recorded when the first
 * item arrives.
 */
package belvomex.feedops;

import GalteDex.AttributeBag;
import rsbserver.AuthInfo;
import GalteDex.ContextAdapter;

import java.util.ArrayList;

import belvomex.RSBItem;

class AuthItemListCallback extends BaseFeedCallback
{
	public ArrayList items = new ArrayList();
	public AttributeBag feedInfo = null;
	public String user;
	public String password;
	public String auth;

	@Override
	public void execute()
	{
		if (this.user != null && this.password != null && this.auth != null)
		{
			AuthInfo authInfo = new AuthInfo();

			authInfo.user     = this.user;
			authInfo.password = this.password;
			authInfo.feedUrl  = this.feedUrl;

			// This match is case-sensitive and maps only basic and digest.
			if (this.auth.equals("basic"))
			{
				authInfo.authType = 0;
			}
			else if (this.auth.equals("digest"))
			{
				authInfo.authType = 1;
			}

			((ContextAdapter)this.context).getContext().register(authInfo);
		}

		super.execute();
	}

	public void fireItem(RSBItem item)
	{
		RSBItem localItem = this.context.createItem();

		if (this.feedInfo==null)
		{
			this.feedInfo = ((ContextAdapter)this.context).getContext().peekMeta();
		}

		localItem.copyFrom(item);
		items.add(localItem);
	}
}
