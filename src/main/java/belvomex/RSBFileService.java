package belvomex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens, writes, moves and deletes files; the file.service every context hands out.
 */
public interface RSBFileService {
  public InputStream open(String path, String options, boolean throwNotFound) throws IOException;
  public OutputStream openWrite(String path, String options, boolean truncate) throws IOException;
  public void move(String source, String target);
  public void delete(String path);
  public void createDir(String path);
  public String getFileName(String path) throws IOException;
  public long getLastModified(String path);
}
