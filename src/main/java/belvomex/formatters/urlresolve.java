/*
 * Formatter that resolves a relative path against the current request. Non-empty values that do
 * not start with "/" are joined to the directory of the request URI, or to the context path when
 * they start with "~". Empty and slash-rooted values only get a "~" prefix. Values containing
 * "://" or ":\", and every value when there is no current request, come back unchanged.
 */
package belvomex.formatters;

import GalteDex.RequestScope;
import GalteDex.TextUtil;

import belvomex.RSBFormatter;

/**
 * Resolves a relative path against the path of the current request.
 * Paths starting with "~" are resolved against the application root.
 */
public class urlresolve extends SingleValueNotNullFormatter implements RSBFormatter
{

	public urlresolve() {
	}

	public String info() {
		return "<rsb:info title='[rss:attr | urlresolve()]' desc='Makes a relative path relative to the application root.'>" +
		"<ns prefix=HTML             name=http://www.belvomex.com/formatters/html />" +
		"<output desc='Relative file path.'/>" +
		"</rsb:info>";
	}

	@Override
	public String evaluate(String value, String[] args) {
		if (!TextUtil.isEmpty(value) && !value.startsWith("/"))
		{
			value = resolvePath(value);
		}
		else {
			// Example: "/img/a.png" becomes "~/img/a.png" and "" becomes "~".
			value = "~" + value;
		}
		return value;
	}

	private String resolvePath(String path) {
		// URLs with a scheme and drive-letter paths skip resolution entirely.
		if ((path.indexOf("://") >= 0) || (path.indexOf(":\\") >= 0)) {
			return path;
		}

		String base = "", currentPath = "";

		try {
			base = RequestScope.current().getSystemInfo().getContextPath();
			currentPath = RequestScope.current().getSystemInfo().getRequestURI();
		}
		catch (Throwable ex) {
			// Without a request context, the path is returned as given rather than failing.
			return path;
		}
		return computePath(base, currentPath, path);
	}

	/**
	 * Example: "/app/pages/list.rsb" gives "/app/pages/"; "list.rsb" or "/list.rsb" gives "/"
	 * because the last slash must come after position 0.
	 */
	private String parentDirectory(String path) {
		if (path.endsWith("/")) {
			return path;
		}
		else if (path.lastIndexOf('/') > 0) {
			return path.substring(0, path.lastIndexOf('/') + 1);
		}
		else {
			return "/";
		}
	}

	private String joinPaths(String path1, String path2) {
		// Avoids a doubled slash, as "/app/" + "/x" gives "/app/x", but adds no missing one, so
		// "/app" + "x" gives "/appx".
		if (path1.endsWith("/") && path2.startsWith("/"))
			return path1 + path2.substring(1);
		else
			return path1 + path2;
	}

	/**
	 * Example: base "/app" and current "/app/pages/list.rsb" turn "edit.rsb?id=3" into
	 * "/app/pages/edit.rsb?id=3" and "~/img/a.png" into "/app/img/a.png".
	 */
	private String computePath(String base, String currentPage, String relUri) {
		if (relUri.startsWith("~")) // relative to the root
			return joinPaths(base, relUri.substring(1));
		String query = "", path = relUri;

		int p = relUri.indexOf("?");
		// p > 0 leaves a leading "?" in the path; otherwise the query is split off and appended
		// after joining, so its text is never treated as path.
		if (p > 0) {
			path = relUri.substring(0, p);
			query = relUri.substring(p);
		}

		String currentDir = parentDirectory(currentPage);
		return joinPaths(currentDir, path) + query;
	}
}
