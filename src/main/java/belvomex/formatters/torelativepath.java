/*
 * Formatter that removes a root prefix from a path. With no argument, the root is the application
 * root URL of the current request; its first occurrence is cut out and backslashes become slashes.
 * With an argument, both paths are made canonical on the file system. If the path lies under the
 * argument, the root and one leading separator are removed; otherwise the original value is
 * returned. Empty values come back unchanged.
 */
package belvomex.formatters;

import GalteDex.RequestScope;
import GalteDex.TextUtil;

import java.io.File;

import belvomex.RSBException;
import belvomex.RSBFormatter;

public class torelativepath extends SingleValueNotNullFormatter implements RSBFormatter
{

	public torelativepath() {
	}

	public String info() {
		return "<rsb:info title='[rss:attr | " + TextUtil.classNameOf(this) + "([path])]' desc='Make an absolute file path relative to the web application root.'>" +
		"<ns prefix='Path'           name=http://www.belvomex.com/formatters/path />" +
		"<input name='path' desc='The path will be used to get relative path.'/>" +
		"<output desc='Relative URL path.'/>" +
		"</rsb:info>";
	}

	@Override
	public String evaluate(String value, String[] args) {
		String result = "";
		
		if (!TextUtil.isEmpty(value)) {
			if (args.length < 1) {
				try {
					// Path of the web application root
					result = RequestScope.current().resolveUrl("");
				} catch(Throwable ex) {
					throw new RSBException(TextUtil.classNameOf(this), "The formatter " + TextUtil.classNameOf(this) + " can only be called from a web server containing a valid HTTP Context.");
				}

				// indexOf finds the root anywhere in the value; for example, root "/app/" and
				// value "/app/x/y" give "x/y".
				int n = value.indexOf(result);
				if (n > -1) {
					value = value.substring(0, n) + value.substring(n + result.length());
					// The regex "\\\\" matches one backslash, so Windows-style separators become
					// forward slashes.
					value = value.replaceAll("\\\\", "/");
				}
				else {
					throw new RSBException(TextUtil.classNameOf(this), "Path cannot be made relative to the web application root.");
				}
			}
			else {
				String searchPath;
				String root;

				try {
					searchPath = (new File(value)).getCanonicalPath();
					root = (new File(args[0])).getCanonicalPath();

					// Example: root /data and path /data/in/a.txt give in/a.txt; a path outside
					// the root is returned as given, not in canonical form.
					if (searchPath.startsWith(root)) {
						value = TextUtil.replaceAll(searchPath, root, "");
						if (value.startsWith(File.separator)) {
							// Drops the single separator left after removing the root, so the
							// result does not start with one.
							value = value.substring(1);
						}
					}
				}
				catch (Exception e) {
					throw new RSBException(TextUtil.classNameOf(this), "Path cannot be made relative to the specific path.");
				}
			}
		}
		return value;
	}
}
