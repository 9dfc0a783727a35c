/*
 * Formatter that builds an absolute URL from the attribute value and the current request URL.
 * Scheme, user info, host and port come from the request URL; the second argument can replace the
 * host, and the port is shown unless it is 80 or 443. A value starting with "~" is appended to the
 * context path, and any other value to the directory of the request URI. The part before "?" is
 * URL-encoded, either whole or character by character keeping slashes, and the query is kept as
 * given.
 */
package belvomex.formatters;

import GalteDex.RequestScope;
import GalteDex.SystemInfo;
import GalteDex.TextUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import belvomex.RSBException;
import belvomex.RSBFormatter;

public class tourl implements RSBFormatter
{
	public tourl()
	{
	}

	public String info()
	{
		return "<rsb:info title='[rss:attr | tourl([encodeslashes][,host])]' desc='Converts the path represented by the attribute value into a valid url.'>" +
		"<ns prefix='Path'           name=http://www.belvomex.com/formatters/path />" +
		"<input name='encodeslashes' desc='Whether to encode slashes' default='true'/>" +
		"<input name='host' desc='The host of url.'/>" +
		"<output desc='A valid url for the current excecution.'/>" +
		"</rsb:info>";
	}

	public String format(String[] value, String[] args)
	{
		boolean encodeSlashes = true;
		String scheme = "";
		String host = "", portStr = "", hostArg = "";
		String HTTP_DEFAULT_PORT = "80";
		String HTTPS_DEFAULT_PORT = "443";

		if (args != null && args.length > 0 && !TextUtil.isEmpty(args[0])) {
			// Only a case-insensitive "true" keeps slash encoding; any other non-empty first
			// argument turns it off, and a missing or empty one leaves the default of true.
			encodeSlashes = ("true".equals(args[0].toLowerCase()));
		}

		try
		{
			SystemInfo info = RequestScope.current().getSystemInfo();

			if (info != null)
			{
				URL url = new URL(info.getRequestURL()); //Base URL

				scheme = url.getProtocol();

				portStr = Integer.toString(url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
				host = url.getHost();
				String userBeforeDecoding = url.getUserInfo();

				String requestUri = info.getRequestURI();
				if ((args != null) && (args.length > 1)) {
					if (!TextUtil.isEmpty(args[1]))
					{
						hostArg = args[1];
						if (hostArg != null) {
							host = hostArg;
						}
					}
				}

				String requestDir = "";
				// Example: request URI "/app/pages/list.rsb" gives "/app/pages/"; a URI with no
				// "/" gives "".
				requestDir = requestDir + requestUri.substring(0, requestUri.lastIndexOf("/") + 1);

				// http://host[:port]
				String hoststr = scheme + "://";

				if (!TextUtil.isEmpty(userBeforeDecoding)) {
					hoststr = hoststr + userBeforeDecoding + "@";
				}

				hoststr = hoststr + host;

				if (!portStr.equals(HTTP_DEFAULT_PORT) && !portStr.equals(HTTPS_DEFAULT_PORT))
				{
					hoststr = hoststr + ":" + portStr;
				}
				String resultUrl = hoststr;

				if ( value != null && value.length != 0) {
					String urltoformat = value[0];
					if (urltoformat != null) {
						boolean startsWithTilda = urltoformat.startsWith("~");
						if (startsWithTilda) {
							resultUrl = resultUrl + info.getContextPath();
							if(!resultUrl.endsWith("/"))
								resultUrl += "/";
							urltoformat = TextUtil.replaceAll(urltoformat,"~/",""); 
						} else {
							if( urltoformat.startsWith("/")) {
								// The leading slash is dropped because requestDir already ends
								// with one; this branch always resolves under the request
								// directory, never at the host root.
								urltoformat=urltoformat.substring(1);
							}
							resultUrl = resultUrl + requestDir;
						}
						String [] parts = TextUtil.split(urltoformat, false, "?");
						if( !encodeSlashes ) {
							for( int idx = 0; idx < parts[0].length(); idx++) {
								if( parts[0].charAt(idx) != '/') {
									resultUrl += URLEncoder.encode(Character.toString(parts[0].charAt(idx)));
								} else {
									resultUrl += parts[0].charAt(idx);
								}

							}
						} else {
							// URLEncoder.encode uses the platform default charset and turns "/"
							// into "%2F" and a space into "+", so "img/a b.png" becomes
							// "img%2Fa+b.png".
							resultUrl += URLEncoder.encode(parts[0]);
						}
						if( parts.length > 1 ) {
							// Only parts[1] is appended, without encoding.
							resultUrl += "?"+parts[1];
						}
					} else {
						resultUrl = resultUrl + requestDir;
					}
				}
				else {
					resultUrl = resultUrl + requestDir;
				}


				return resultUrl;
			}
			// Reached only when the current request has no system info.
			throw new RSBException( TextUtil.classNameOf(this), "Could not convert the path to a valid url."); 
		}
		catch (MalformedURLException ex)
		{
			throw new RSBException( TextUtil.classNameOf(this), "Invalid request url."); 
		}
		catch(Throwable ex)
		{
			// The Throwable clause also catches the RSBException thrown inside the try, so every
			// failure other than a bad request URL is reported as a missing HTTP context.
			throw new RSBException( TextUtil.classNameOf(this), "The formatter " + TextUtil.classNameOf(this) + " can only be called from a web server containing a valid HTTP Context."); 
		}
	}
}
