/*
 * Calls a feed and keeps copies of its items in a Vector, first registering credentials read from
 * prefixed inputs. The constructor uses one context both as the source of inputs and for the call,
 * so the credentials are registered on the context the call goes through.
 */
package belvomex.feedops;

import rsbserver.AuthInfo;
import GalteDex.ContextAdapter;

import java.util.Vector;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

class PrefixedAuthVectorCallback extends BaseFeedCallback
{
	public Vector   items = new Vector();
	private String  inputPrefix;

	PrefixedAuthVectorCallback(RSBContext items_context, String feedUrl, String inputPrefix)
	{
		this.sourceContext = items_context;
		this.context = items_context;
		this.feedUrl = feedUrl;
		this.inputPrefix = inputPrefix;
	}

	public void fireItem(RSBItem item)
	{
		RSBItem localItem = this.context.createItem();

		// An item whose copy fails is still added, so the Vector holds one entry for each fired
		// item.
		try
		{
			localItem.copyFrom(item);
		}
		catch (RSBException rsbe)
		{
			// copy failures are ignored
		}

		items.add(localItem);
	}

	@Override
	public void execute()
	{
		synchronized (sourceContext)
		{
			String user     = sourceContext.getInput(inputPrefix + "user");
			String password = sourceContext.getInput(inputPrefix + "password");
			String authType = sourceContext.getInput(inputPrefix + "auth");

			if (user != null && password != null && authType != null)
			{
				AuthInfo authInfo = new AuthInfo();

				authInfo.user     = user;
				authInfo.password = password;
				authInfo.feedUrl  = this.feedUrl;

				// This match is case-sensitive and maps only basic and digest.
				if (authType.equals("basic"))
				{
					authInfo.authType = 0;
				}
				else if (authType.equals("digest"))
				{
					authInfo.authType = 1;
				}

				((ContextAdapter)this.context).getContext().register(authInfo);
			}
		}

		super.execute();
	}
}
