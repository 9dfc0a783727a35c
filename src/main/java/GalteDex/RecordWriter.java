package GalteDex;

/**
 * File and directory operations plus output writes: codes with text, raw bytes, and lines with a
 * caller-given end-of-line string.
 */
public interface RecordWriter {
  void copyFile(String oldFile, String oldDir, String newFile, boolean ignoreDirs);
  void moveFile(String oldFile, String newFile);
  void renameFile(String oldFile, String newFile);
  void removeFile(String file);

  void copyTree(String oldDir, String newDir, String fileSpec, boolean ignoreFile);

  void makeDirectory(String file);

  void writeCode(int code, String text);

  void writeBytes(byte[] data);
  void writeLines(String eol, String[] lines);

  void touchFile(String file);

  void closeFile(String file);
  void flushFile(String file);
}
