/*
 * Gives a read-only file service over HTTP. Only open and getFileName do any work, and every other
 * file operation throws an IOException through sneakyThrow, so it escapes without a throws clause.
 * open creates an HttpTransfer that uses this object as both of its listeners, runs a get, and
 * collects the body from onData callbacks into an in-memory buffer, which it returns as a
 * ByteArrayInputStream. The other callbacks ignore their events, except dispatchData, which sets
 * accept[0] to true for every certificate it receives.
 */
package GalteDex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

class HttpFileSystem
   implements TransferListener, FileServiceExt, DataEmitter
{
   private HttpTransfer client;
   private ByteArrayOutputStream buffer;

   public void createDir(String path) { throw sneakyThrow(new IOException("createDir() not supported for HTTP access")); }
   public void delete(String path){throw sneakyThrow(new IOException("delete() not supported for HTTP access"));}
   /**
    * Returns only the path component of the URI, without scheme, host or query; URI.create throws
    * IllegalArgumentException on malformed syntax.
    */
   public String getFileName(String filePath){return URI.create(filePath).getPath();}
   public long getLastModified(String path){throw sneakyThrow(new IOException("getLastModified() not supported for HTTP access"));}
   public void move(String source, String target)  { throw sneakyThrow(new IOException("move() not supported for HTTP access")); }

   public void copy(String source, String target, String extra){throw sneakyThrow(new IOException("copy() not supported for HTTP access"));}
   /**
    * Downloads the whole body into memory during client.get, which delivers it through onData into
    * buffer. extra and throwNotFound are ignored. client and buffer are fields, so another open on
    * this instance replaces them.
    */
   public InputStream open(String filepath, String extra, boolean throwNotFound)
   {
      ByteArrayInputStream result;

      try
      {
         try
         {
            client = new HttpTransfer(this, this);

            client.setConfig("useragent=Example Agent");
            client.setMode(1);

            buffer = new ByteArrayOutputStream();

            client.get(filepath);

            result = new ByteArrayInputStream(buffer.toByteArray());
            buffer.close();
            // Clearing the buffer means that any onData call after the download has finished is
            // dropped by the null check in onData.
            buffer = null;
            return result;
         }
         catch(ConnectionException e)
         {
            // Only the message is kept; the ConnectionException itself is not attached as the
            // cause.
            throw new IOException(e.getMessage());
         }
      }
      catch(Throwable e)
      {
         // Every throwable, checked or not, leaves with its own type instead of being wrapped.
         throw sneakyThrow(e);
      }
   }

   public OutputStream openWrite(String path, String extra, boolean truncate) { throw sneakyThrow(new IOException("openWrite() not supported for HTTP access")); }

   public void fireMessage(String s)
   {
   }

   public void dispatchData(byte[] certificate, String subject, String issuer, String status, boolean[] accept)
   {
      accept[0] = true;
   }

   public void onBegin(int i, String s)
   {
   }

   public void onResponse(String s, int i, String response)
   {
   }

   public void onListReceived(int i, String s)
   {
   }

   public void onTransferred(int i)
   {
   }

   public void onEnd(int i, String s)
   {
   }

   public void onCompletionStart(String s1, String s2)
   {
   }

   public void onCompletion(String location, boolean[] accept)
   {
   }

   public void onFailure(String status, String percentCompleted, String user, String password, String s3, boolean error)
   {
   }

   public void onProgress(int s)
   {
   }

   public void onReplyReceived(String version, int status, String description)
   {
   }

   /**
    * Appends each chunk while a download is in progress, whatever its direction; write errors are
    * ignored.
    */
   public void onData(int direction, long bytesSoFar, int percentDone, byte[] data)
   {
      if ( buffer != null )
      {
         try
         {
            buffer.write(data);
         }
         catch(IOException e) {}
      }
   }

   /**
    * This overload and the two after it ignore extra and delegate to versions that always throw.
    */
   public void move(String source, String target, String extra){move(source,target);}
   public void delete(String path, String extra) { delete(path); }
   public void makeDir(String path, String extra) { createDir(path); }
   public FileInfo[] listFiles(String path, String pattern, String extra) { throw sneakyThrow(new IOException("listDir() not supported for HTTP access")); }
   public boolean exists(String path, String extra)  { throw sneakyThrow(new IOException("exists() not supported for HTTP access")); }
   public String getEntryType(String path, String extra)  { throw sneakyThrow(new IOException("fileordir() not supported for HTTP access")); }
   public String getParentDirName(String path) { throw sneakyThrow(new IOException("getParentDirName() not supported for HTTP access")); }

   // rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
   {
      // The cast to T is erased, so any checked exception gets past the compiler. The
      // RuntimeException return type lets callers write "throw sneakyThrow(...)", which marks the
      // code after it as unreachable.
      throw (T) thrown;
   }
}
