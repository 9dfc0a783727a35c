/*
 * Caches what a parent script produces, either in a file that stays valid for a set number of
 * minutes or in memory under an evaluated key. The constructor checks the attributes once; run
 * then either replays a cache hit into the current output or arranges to capture fresh results,
 * and replayCached and finishWrite later store what was captured. In record mode (rssMode) the
 * cache holds attribute bags that are run back through the script's operation; otherwise it holds
 * raw output bytes captured by wrapping scope.outStream in a CacheOutput. The written flag, set on
 * a successful replay, stops later storing.
 */
package GalteDex;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import belvomex.RSBFileService;

public class CacheElement implements ScriptElement
{
  private CacheOutput cacheWriter = null;
  private String priority = "default";
  /**
   * Minutes a cached file stays valid; -1 means the attribute was not given, which the constructor
   * rejects only when a file is used.
   */
  long durationMinutes = -1;
  private ValueExpression fileName = null;
  private ValueExpression keyName = null;
  private String cacheFilePath = null;
  private String tableName = null;
  private String cacheKey = null;
  /**
   * True when cached content is kept as records; run clears it for scripts whose path ends in .rst
   * and that have an output stream, switching to raw bytes.
   */
  public boolean rssMode = true;
  private TagElement sourceElement;
  private boolean written = false;
  /**
   * 0 selects the feed-file layout and 1 the Sqlite layout; the constructor throws whenever sqlite
   * is requested, so only 0 survives construction.
   */
  private int format = 0;
  
  public CacheElement(TagElement element)
  {
    this.sourceElement = element;

    ElementValidator.validateParent(this.sourceElement.getParent());
    // Only a script parent is accepted, so the cache always wraps a whole script's results.
    if (!this.sourceElement.getParent().getName().equals("script"))
      throw new ScriptException("rsb:cache", "Only results of a script can be cached, rsb:cache cannot be a child of " + 
        this.sourceElement.getParent().describe() + ".", this.sourceElement);

    // Cache element.
    int count = 0;
    Enumeration attrs = this.sourceElement.attributes.elements();
    while (attrs.hasMoreElements())
    {
      TagAttribute attr = (TagAttribute)attrs.nextElement();
      String k = attr.getName();
      String v = attr.getValue();

      if (k.equals("duration"))
      {
        try
        {
          // Whole minutes only: "90" gives 90, while "1.5" or "abc" fails parsing and is reported
          // as a script error.
          this.durationMinutes = Integer.parseInt(v);
        } 
        catch (Exception ex) 
        {
          throw new ScriptException("rsb:cache", "Duration is specifed as number of minutes a feed may be cached before it is refreshed, '" + v + "' does not represent minutes.", this.sourceElement);
        }
      }
      else if (k.equals("file"))
      {
        this.fileName = new ValueExpression(v, this.sourceElement);
      }
      else if (k.equals("key"))
      {
        this.keyName = new ValueExpression(v, this.sourceElement);
      }
      else if (k.equals("priority"))
      {
        // Priority is matched case-insensitively and kept lowercased; both spellings of
        // not-removable are accepted.
        v = v.toLowerCase();
        if (v.equals("low") || v.equals("belownormal") || v.equals("normal") || v.equals("abovenormal") || v.equals("high") || v.equals("notremoveable") || v.equals("notremovable"))
          this.priority = v;
        else
          throw new ScriptException("rsb:cache", "Cache priority must be one of the following: Low, BelowNormal, Normal, AboveNormal, High, NotRemovable.", this.sourceElement);
      }
      else if (k.equals("format"))
      {
        v = v.toLowerCase();
        if (v.equals("rss"))
          this.format = 0;
        else if (v.equals("sqlite"))
        {
          this.format = 1;
          throw new ScriptException("rsb:cache", "Java version doesn't support Sqlite cache format.", this.sourceElement);
        }
        else
        {
          throw new ScriptException("rsb:cache", "Format must be one of the following: Rss, Sqlite.", this.sourceElement);
        }
      }
      else if (k.equals("table"))
        this.tableName = v;
      else
        throw new ScriptException("rsb:cache", "Unknown attribute " + k + ".", this.sourceElement);

      count++;
    }

    // A file cache needs a duration to compute its refresh time; a key cache may go without one.
    if (this.durationMinutes == -1 && this.fileName != null)
      throw new ScriptException("rsb:cache", "The 'duration' (in minutes) and file must be specified to cache to file.", this.sourceElement);

    // At least one of file or key is required; if both are set, run takes the key path and ignores
    // the file.
    if (this.fileName == null && this.keyName == null)
      throw new ScriptException("rsb:cache", "Either a file or a key must be specified to cache contents.", this.sourceElement);
  }

  /**
   * Stores the records a run passed on: in the file, or under the key. Nothing happens once content
   * was written or before run set a path or key, and replay errors are swallowed.
   */
  public void replayCached(ScriptContext scope, Vector writtenRecords)
  {
    if (this.written || (this.cacheFilePath == null && this.cacheKey == null))
      return;

    try
    {
      if (this.cacheFilePath != null)
      {
        if (this.format == 1)
          SqliteCache.replay(scope, writtenRecords, cacheFilePath, tableName);
        else
          RssCache.replay(scope, writtenRecords, cacheFilePath);
      }
      else if (this.rssMode)
        new CacheFile(cacheKey, (int)this.durationMinutes, priority).store(writtenRecords);
    }
    catch (Exception ex)
    {
      // Failures while replaying are ignored.
    }
  }

  /**
   * Looks up the in-memory entry for cacheKey. A hit in record mode is a Vector whose first item
   * is the metadata bag and whose later items are records; a hit in byte mode is the byte array of
   * earlier output. A miss in byte mode redirects output into a CacheOutput so it can be saved; a
   * miss in record mode does nothing here, and replayCached stores the records later.
   */
  private void restoreFromMemory(ScriptContext scope)
  {
    Object obj = CacheFile.lookup(cacheKey);

    if (obj != null)
    {
      // Dump all the current writes into the current output.
      if (this.rssMode)
      {
        try
        {
          Vector records = (Vector)obj;
          if (records.size() > 0)
          {
            // The first entry holds the metadata.
            AttributeBag tempBag = (AttributeBag)records.elementAt(0);
            scope.peekMeta().mergeFrom(tempBag, false);

            // Add all the records to the output.
            for (int i = 1; i < records.size(); i++)
            {
              // Make sure the output is clean.

              scope.peekOutput().removeAttribute("*");  
              scope.peekOutput().mergeFrom((AttributeBag)records.elementAt(i), false);
              // Each record is run through the current operation one at a time, so the consumer
              // receives them as if the script had produced them again.
              scope.runOperation(scope.peekOutput());
            }

            // written is set only after every record is replayed, so a failure partway leaves it
            // false and replayCached may still store the records.
            this.written = true;
          }
        }
        catch (Exception ex)
        {
          // Cannot write the records properly.
        }
      }
      else
      {
        try
        {
          scope.outStream.write((byte[])obj);
          written = true;
        }
        catch (Exception ex)
        {
          // Cannot write the records properly.
        }
      }
    }
    else if (!rssMode)
    {
      // Need to catch the output in a file.
      try
      {
        CacheFile cacheFile = new CacheFile(cacheKey, (int)this.durationMinutes, priority);
        CacheOutput cacheOutput = new CacheOutput(scope.outStream, cacheFile, scope);

        this.cacheWriter = cacheOutput;
        // Later writes by the script go through the capturing stream, and finishWrite saves them.
        scope.outStream = cacheOutput;
      }
      catch (Exception ex)
      {
        scope.environment.logError("Could not open the cache file " + cacheFilePath + ".", ex);
      }
    }
  }

  /**
   * Decides the mode, then takes the key path or the file path; the cacheKey and cacheFilePath set
   * here are what replayCached needs, so run must come first.
   */
  public void run(ScriptContext scope)
  {
    // Byte mode applies only to .rst scripts that have an output stream to capture.
    if (this.sourceElement.source.path != null)
      if (this.sourceElement.source.path.endsWith(".rst") && scope.outStream != null)
        rssMode = false;

    if (keyName != null)
    {
      // In-memory cache.
      cacheKey = PathUtil.uniqueId() + "_" + keyName.evaluate(scope);
      // The key is prefixed with PathUtil.uniqueId() and an underscore, so a key evaluating to
      // "feed" becomes that id followed by "_feed".
      restoreFromMemory(scope);
      return;
    }

    // In file cache.
    String cacheFile = fileName.evaluate(scope);
    cacheFilePath = PathUtil.resolvePath(scope, cacheFile);

    // Calculate what the modify and refresh date will be.
    RSBFileService fs = (RSBFileService)scope.getService("file.service");

    long now = System.currentTimeMillis();
    boolean found = false;
    long lastModified = 0;
    try
    {
      // If the file service cannot report the time, found stays false and lastModified stays 0,
      // which forces regeneration.
      lastModified = fs.getLastModified(cacheFilePath);
      found = true;
    }
    catch (Exception ex)
    {
    }

    // Example: with duration 30 the cache expires 30 × 60 × 1000 = 1,800,000 ms after the file was
    // last modified.
    long refreshDate = lastModified + (durationMinutes * 60L * 1000L);
    java.io.File file = (this.sourceElement.source.path == null) ? null : new java.io.File(this.sourceElement.source.path);
          
    // Regenerate when the cache file is missing, expired, or not older than the script source
    // file, so editing the script invalidates its cache.
    if (!found || now >= refreshDate || (file != null && file.lastModified() >= lastModified))
    {
      // Only byte mode captures here; in record mode the records reach the cache through
      // replayCached.
      if (!rssMode)
      {
        try
        {
          CacheFile cacheFile2 = new CacheFile(cacheFilePath, scope);
          CacheOutput cacheOutput = new CacheOutput(scope.outStream, cacheFile2, scope);
          this.cacheWriter = cacheOutput;
          scope.outStream = cacheOutput;
        }
        catch (Exception ex)
        {
          scope.environment.logError("Could not open the cache file " + cacheFilePath + ".", ex);
        }
      }
    }
    else if (this.isCacheFresh(scope, cacheFile, lastModified, this.durationMinutes * 60L * 1000L, now))
    {
      // A fresh hit replays records from the Sqlite or feed file in record mode, or copies bytes
      // straight to the output in byte mode.
      if (rssMode)
      {
        if (this.format == 1)
          restoreFromSqlite(scope);
        else
          replayFeedFile(scope, fs);
      }
      else
        copyFileToOutput(scope, fs);
    }
    else
    {
      written = true;
    }
  }

  private void restoreFromSqlite(ScriptContext scope)
  {
    try
    {
      SqliteCache.restore(scope, cacheFilePath, tableName);
      written = true;
    }
    catch (Exception ex)
    {
      // Could not read or restore the cache file.
    }
  }

  /**
   * Streams the cache file to scope.outStream in 2048-byte chunks; any failure is swallowed with
   * written left false, though bytes already copied stay in the output.
   */
  private void copyFileToOutput(ScriptContext scope, RSBFileService fs)
  {
    InputStream stream = null;
    try
    {
      byte[] buf = new byte[2048];
      stream = fs.open(cacheFilePath, "r", false);
                    		
      int read = 0;
      while ((read = stream.read(buf)) != -1)
        scope.outStream.write(buf, 0, read);

      written = true;
    }
    catch (Exception ex)
    {
      // Couldn't open or read the file.
    }
    finally
    {
      if (stream != null)
      {
        try 
        {
          stream.close(); 
        }
        catch (Exception ex)
        {
        }
      }
    }
  }

  /**
   * Passes the cache file's bytes in 2048-byte chunks to a CachedFeedReader and then closes it;
   * written is set only if reading and closing both succeed.
   */
  private void replayFeedFile(ScriptContext scope, RSBFileService fs)
  {
    InputStream stream = null;
    CachedFeedReader reader = new CachedFeedReader(scope);

    try
    {
      byte[] buf = new byte[2048];
      stream = fs.open(cacheFilePath, "r", false);
                    		
      int read = 0;
      while ((read = stream.read(buf)) != -1)
        reader.write(BufferCodec.copyRange(buf, 0, read));
      reader.close();

      written = true;
    }
    catch (Exception ex)
    {
      // Cannot read from the cache file.
    }
    finally
    {
      if (stream != null)
      {
        try
        {
          stream.close(); 
        }
        catch (Exception ex)
        {
        }
      }
    }
  }

  /**
   * Saves captured output only when the script ended without an exception, so a failed run leaves
   * the earlier cache untouched; errors while saving are logged, not thrown.
   */
  public void finishWrite(ScriptContext scope, Exception ex)
  {
    try
    {
      if (this.cacheWriter != null && ex == null)
        this.cacheWriter.writeCache();
    }
    catch (Exception ex2)
    {
      scope.environment.logError("Could not write to the cache.", ex2);
    }
  }

  /**
   * When a request scope is active, asks PathUtil to remove stale entries for the given file name;
   * the other parameters are not read and the result is true.
   */
  private boolean isCacheFresh(ScriptContext scope, String cacheFile, long modified, long duration, long now)
  {
    if (RequestScope.current() != null)
      PathUtil.removeStale(scope, cacheFile);

    return true;
  }

  public String getName()
  {
    return "";
  }

  // True once cached content has been written to the output.
  public boolean isWritten()
  {
    return written;
  }
}
