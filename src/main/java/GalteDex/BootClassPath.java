package GalteDex;

import java.net.URL;

import sun.misc.Launcher;
import sun.misc.URLClassPath;

class BootClassPath
{
	/**
	 * Relies on internal sun.misc classes, which newer JDKs no longer provide.
	 */
	public static final URL[] getUrls()
	{
		URLClassPath clsPath = Launcher.getBootstrapClassPath();
		URL[] urls = clsPath.getURLs();

		return urls;
	}
}
