package GalteDex;

/**
 * What XmlParser reads: startElement and endElement for each element, its text through writeBytes
 * and an error through parseError. The file and directory operations and writeLines it never calls.
 */
public interface RecordWriter {
  void endElement(String uri, String localName, String qname, boolean empty);
  void moveFile(String oldFile, String newFile);
  void renameFile(String oldFile, String newFile);
  void removeFile(String file);

  void startElement(String uri, String localName, String qname, boolean empty);

  void makeDirectory(String file);

  void parseError(int line, String message);

  void writeBytes(byte[] data);
  void writeLines(String eol, String[] lines);

  void touchFile(String file);

  void closeFile(String file);
  void flushFile(String file);
}
