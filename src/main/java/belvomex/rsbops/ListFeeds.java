/*
 * Lists the .rsb and .rsd script feeds in a directory. exec stores the inputs and the request
 * context in fields, resolves the path through mapPath, and starts scanDirectory. scanDirectory
 * passes each matching file to PathUtil.describeFeed with the stored context and listInfo flag.
 * Subdirectories are visited only when recurse is true.
 */
package belvomex.rsbops;

import GalteDex.ContextAdapter;
import GalteDex.PathUtil;

import java.io.File;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;
import belvomex.RSBUtils;

public class ListFeeds implements RSBOperation
{
	String baseUrl = null;
	String rootPath = null;

	boolean recurse = false;
	boolean listInfo = false;
	/**
	 * Kept in a field so the recursive scan can reach the request context without passing it down.
	 */
	RSBContext context = null;

	public String info()
	{
		return ("<rsb:info desc='Lists the feeds currently installed in BelvoMex.' treatas='list'>" +
					"<ns prefix='rsb' name='http://www.belvomex.com/ns?RsbOps/v2/'/>" +
					"<input name=recurse desc='To selectively recurse through sub-directories.' default='false' values='true, false'/>" +
					"<input name=listinfo desc='To optionally list the info of the script.' def='true' values='false, true'/>" +
					"<input name=path desc='List the feeds at the path specified. Ideally you should leave the default unchanged so that the path changes as you drop the .rsb in different directories.' def='.'/>" +
					"<input name=siteurl desc='The operation will use the siteURL to form the complete URL to be advertized for the scripts.'/>" +
					"<output name=title desc='The title of the script.'/>" +
					"<output name=description desc='The description of the script.'/>" +
					"<output name=url desc='The URL of the script.'/>" +
					"<output name=infourl desc='The URL of the info (meta-data) of the script.'/>" +
					"<output name=cdate desc='The date on which this feed was created.'/>" +
					"<output name=mdate desc='The date on which this feed was modified.'/>" +
					"<output name=filename desc='The filename of the script.'/>" +
					"<output name=infoxml desc='The metadata for the feed.'/>" +
				"</rsb:info>");
	}

	@Override
	public void exec(RSBContext rsbContext)
	{
		context = rsbContext;
		String path = rsbContext.mapPath(rsbContext.getInput("path"));
		recurse = RSBUtils.getAsBool(rsbContext.getInput("recurse"));
		listInfo = RSBUtils.getAsBool(rsbContext.getInput("listinfo"));
		baseUrl = rsbContext.getInput("siteurl");

		rootPath = ((ContextAdapter)rsbContext).getContext().state.baseDir;
		scanDirectory(new File(path));
	}



	private void scanDirectory(File file)
	{
		File[] files = file.listFiles();
		// listFiles returns null for a path that is not a readable directory. During recursion
		// this also applies to subfolders, so one unreadable subfolder ends the whole listing with
		// this error.
		if(files == null)
			throw new RSBException("rsbListFeeds", "The path \"" + file.getPath() + "\" is not a readable directory.");

		//find the feeds in the current directory
		for(int i = 0; i < files.length; i++)
		{
			File current = files[i];
			// The suffix test is case-sensitive and has no dot, so "feed.RSB" is skipped while
			// "notes.xrsb" is described.
			if(current.isFile() && (current.getName().endsWith("rsb") || current.getName().endsWith("rsd")))
				PathUtil.describeFeed(files[i].getAbsolutePath(), context, listInfo);
		}

		//look through the sub-folders
		if(recurse)
		{
			for(int i = 0; i < files.length; i++)
			{
				File current = files[i];
				if(current.isDirectory())
					scanDirectory(current);
			}
		}
	}
}
