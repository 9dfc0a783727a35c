/*
 * Calls a feed and collects a copy of every item it fires into a list, first registering
 * credentials read from prefixed inputs of the source context. execute registers the credentials
 * before the inherited execute makes the call, and the call then invokes fireItem once per item.
 */
package belvomex.feedops;

import rsbserver.AuthInfo;
import GalteDex.ContextAdapter;

import java.util.ArrayList;

import belvomex.RSBItem;

class ArrayListAuthCallback extends BaseFeedCallback
{
	public ArrayList items = new ArrayList();
	public String inputPrefix;

	@Override
	public void execute()
	{
		// Locks the source context while its inputs are read, because item lookups are not
		// thread-safe and callbacks may run on threads of their own.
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

				// Matching ignores case, so "Basic" maps to 0, "DIGEST" to 1 and "ntlm" to 4; any
				// other value leaves authType as AuthInfo sets it.
				if (authType.toLowerCase().equals("basic"))
				{
					authInfo.authType = 0;
				}
				else if (authType.toLowerCase().equals("digest"))
				{
					authInfo.authType = 1;
				}
				else if (authType.toLowerCase().equals("ntlm"))
				{
					authInfo.authType = 4;
				}

				((ContextAdapter)this.context).getContext().register(authInfo);
			}
		}

		super.execute();
	}

	public void fireItem(RSBItem item)
	{
		RSBItem localItem = this.context.createItem();
		localItem.copyFrom(item);
		items.add(localItem);
	}
}
