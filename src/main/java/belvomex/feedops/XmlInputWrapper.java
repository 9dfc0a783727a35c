/*
 * Extracts text from an XML fragment. parseXmlInput wraps the input in a root element and parses
 * it with this object as both callbacks. It returns the concatenated text that the parser hands to
 * writeBytes.
 */
package belvomex.feedops;

import GalteDex.BufferCodec;
import GalteDex.RecordWriter;
import rsbserver.XmlParser;

/**
 * RecordWriter that keeps only the text written through writeBytes; the element callbacks and all
 * file operations do nothing.
 */
class XmlInputWrapper implements RecordWriter
{
	private String result = "";

	public String parseXmlInput(String xmlInput)
	{
		// The result is reset so that each call returns only its own text.
		result = "";

		try
		{
			XmlParser parser = new XmlParser(this, this);
			// The wrapping root lets input with several top-level elements, or bare text, parse.
			// If parsing fails, the raw input is returned unchanged.
			parser.parse("<xmlInput>" + xmlInput + "</xmlInput>");
		}
		catch (Exception e)
		{
			result = xmlInput;
		}

		return result;
	}

	public void writeBytes(byte[] record)
	{
		result += BufferCodec.toText(record);
	}

	public void makeDirectory(String path) {}
	public void endElement(String uri, String localName, String qname, boolean empty) {}
	public void removeFile(String path) {}
	public void parseError(int line, String message) {}
	public void writeLines(String path, String[] lines) {}
	public void touchFile(String path) {}
	public void closeFile(String path) {}
	public void flushFile(String path) {}
	public void moveFile(String srcPath, String dstPath) {}
	public void startElement(String uri, String localName, String qname, boolean empty) {}
	public void renameFile(String path, String patternOrNewName) {}
}
