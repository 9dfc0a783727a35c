package belvomex.feedops;

import rsbserver.AuthInfo;
import GalteDex.ContextAdapter;
import rsbserver.ProxySettings;
import GalteDex.ScriptContext;
import GalteDex.ScriptItem;

import belvomex.RSBContext;
import belvomex.RSBException;

public class FeedRequestHelper
{
	public RSBContext   context = null;

	/**
	 * Waits for the callbacks that startCallback started; those run inline have no thread.
	 */
	static void waitForCallbacks(BaseFeedCallback []callbacks)
	{
		for (int i=0; i<callbacks.length; i++)
		{
			try
			{
				if (callbacks[i].thread != null) callbacks[i].thread.join();
			}
			catch (InterruptedException ex)
			{
				callbacks[i].error = ex;
			}
		}
	}

	/**
	 * Starts the callback on a thread of its own, with a context on a child of the caller's script
	 * context (it shares the registry, so the credentials, and the state). Its inputs, read through
	 * context and sourceContext, are a copy of the caller's: an item's lookups are not thread-safe.
	 * A failure is kept in error.
	 */
	static void startCallback(final BaseFeedCallback callback)
	{
		ScriptContext sc = ((ContextAdapter)callback.context).getContext();
		ScriptContext child = sc.createChild(sc.peekOperation(), sc.outStream, sc.getOutput());
		child.state = sc.state;
		child.items().put("_profile", sc.lookupItem("_profile")); // a script operation shares it
		ScriptItem in = new ScriptItem();
		in.mergeFrom(sc.peekInput().subset(null, true), false);
		child.pushInput(in); // the caller's inputs: credentials and proxy
		callback.context = new ContextAdapter(child);
		callback.sourceContext = callback.context; // ConcatFeedTask sets its target in execute
		callback.thread = new Thread()
		{
			public void run()
			{
				try
				{
					callback.execute();
				}
				catch (Exception ex)
				{
					callback.error = ex;
				}
			}
		};
		callback.thread.start();
	}

	public static void validateUrls(String []urls)
	{
		for (int i=0; i<urls.length; i++)
		{
			String url = urls[i];

			if (!url.startsWith("http://") &&
			    !url.startsWith("https://")
			   )
			{
				throw new RSBException("feed:access_to_local_feed_denied",
"Access to operations is restricted. Only remote feeds over HTTP/S may be accessed.");
			}
		}
	}

	/**
	 * Registers one AuthInfo for each "feed" input index, even when user, password and auth are
	 * all null at that index.
	 */
	public static void applyAuth(RSBContext context)
	{
		ScriptContext sc = ((ContextAdapter)context).getContext();

		for (int i=0; i<context.getInputCount("feed"); i++)
		{
			String name = context.getInput("user", i);
			String pw   = context.getInput("password", i);
			String type = context.getInput("auth", i);
			String at   = context.getInput("authtoken", i);
			String hh   = context.getInput("http_headers", i);

			AuthInfo authInfo = new AuthInfo();

			authInfo.user    = name;
			authInfo.password = pw;
			authInfo.feedUrl = context.getInput("feed", i);
			authInfo.authToken = at;
			authInfo.httpHeaders = hh;

			// Matching ignores case: basic is 0, digest is 1 and ntlm is 4. A missing or unknown
			// type leaves authType unset.
			if (type != null)
			{
				if (type.toLowerCase().equals("basic"))
				{
					authInfo.authType = 0;
				}
				else if (type.toLowerCase().equals("digest"))
				{
					authInfo.authType = 1;
				}
				else if (type.toLowerCase().equals("ntlm"))
				{
					authInfo.authType = 4;
				}
			}

			sc.register(authInfo);
		}
	}

	// Applies the proxy inputs and returns the previous settings, or null when no proxy server is given.
	public static CallState applyProxy(RSBContext context)
	{
		ScriptContext sc = ((ContextAdapter)context).getContext();
		CallState save_state = new CallState();

		// Only proxy_server decides whether to override. Once it is present, the other proxy
		// inputs replace the current values even when they are null.
		if (context.getInput("proxy_server") != null)
		{
			ProxySettings ps = sc.getState();

			// Snapshot taken before any field is overwritten, so restoreProxy can put back exactly
			// this state.
			save_state.server   = ps.server;
			save_state.user     = ps.user;
			save_state.password = ps.password;
			save_state.port     = ps.port;
			save_state.type     = ps.type;
			save_state.auto     = ps.auto;
			save_state.authScheme = ps.authScheme;
			save_state.ssl      = ps.ssl;

			ps.server           = context.getInput("proxy_server");
			ps.user             = context.getInput("proxy_user");
			ps.password         = context.getInput("proxy_password");
			ps.port             = context.getInput("proxy_port");
			ps.type             = context.getInput("proxy_type");
			ps.auto             = context.getInput("proxy_auto");
			ps.authScheme       = context.getInput("proxy_authscheme");
			ps.ssl              = context.getInput("proxy_ssl");

			return save_state;
		}

		return null;
	}

	/**
	 * Pass the value applyProxy returned for the same context. A null value means nothing was
	 * overridden, so the settings are left as they are.
	 */
	public static void restoreProxy(RSBContext context, CallState restore)
	{
		if (restore == null)
		{
			return;
		}

		ProxySettings ps = ((ContextAdapter)context).getContext().getState();

		ps.server           = restore.server;
		ps.user             = restore.user;
		ps.password         = restore.password;
		ps.port             = restore.port;
		ps.auto             = restore.auto;
		ps.authScheme       = restore.authScheme;
		ps.ssl              = restore.ssl;
		ps.type             = restore.type;
	}
}
