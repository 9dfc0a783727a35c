package GalteDex;

import java.net.URL;

class BootClassPath
{
	/**
	 * JDK 9 and later keep the boot classes in modules, not jars, so there are no URLs to give.
	 */
	public static final URL[] getUrls()
	{
		return new URL[0];
	}
}
