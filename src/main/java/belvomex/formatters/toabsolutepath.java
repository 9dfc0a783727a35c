/*
 * Formatter that turns a path into an absolute one through the current request's URL resolution.
 * Empty or slash-rooted paths are first made relative to the application root by adding a "~"
 * prefix.
 */
package belvomex.formatters;

import GalteDex.RequestScope;

import belvomex.RSBException;
import belvomex.RSBFormatter;

public class toabsolutepath extends SingleValueNotNullFormatter implements RSBFormatter
{
	private String formatterName = "toabsolutepath";

	public toabsolutepath() {
	}

	public String info() {
		return "<rsb:info title='[rss:attr | " + formatterName + "()]' desc='Makes a relative web application file path absolute.'>" +
		"<ns prefix='Path'           name=http://www.belvomex.com/formatters/path />" +
		"<output desc='Absolute file path.'/>" +
		"</rsb:info>";
	}

	@Override
	public String evaluate(String value, String[] args) {
		// Example: "/img/a.png" becomes "~/img/a.png" and "" becomes "~", while "img/a.png" is
		// passed on unchanged.
		if (value == null || value.length() == 0 || value.startsWith("/")) value = "~" + value;

		try {
			return RequestScope.current().resolveUrl(value);
		} catch (Throwable e ) {
			throw new RSBException( formatterName, "The formatter " + formatterName + " can only be called from a web server containing a valid HTTP Context."); 
		}
	}
}
