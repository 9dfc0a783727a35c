package GalteDex;

import java.io.OutputStream;

import belvomex.RSBException;
import rsbserver.InfoDocument;
import rsbserver.InputParam;

/**
 * The entry-point operation at the bottom of the operation stack. When output starts it picks the
 * writer from state.format, then writes each item pushed to it, the end, or the error.
 */
public class ResponseHandler implements Operation {
	ResponseWriter writer = null;
	boolean started = false;

	public void write(ScriptContext sc, AttributeBag item) {
		start(sc);
		if (writer instanceof ConsoleResponse || writer instanceof BinaryResponse)
			writer.writeItem(sc, item);
		else
			writer.writeEntry(sc, item);
	}

	ResponseWriter writer(ScriptContext sc) {
		if (writer == null) {
			// A data collection (RSBDataCollection's "odata" mode) answers in OData unless asked otherwise.
			if (sc.state.format == null && "odata".equals(sc.state.mode))
				sc.state.format = "odata";
			String format = sc.state.format == null ? "rss" : sc.state.format;
			if ("console".equals(format) || "infocon".equals(format)) {
				// The console flags reach the writer through the settings it reads.
				sc.settings.tableMode = sc.state.ctable;
				sc.settings.columnWidth = sc.state.csize;
				writer = new ConsoleResponse();
			} else if ("json".equals(format) || "jsonp".equals(format) || "odata_json".equals(format))
				writer = new JsonFeedWriter();
			// A plain @atom feed is the atom feed formatter's; this writer writes OData entries.
			else if ("odata".equals(format))
				writer = new AtomFeedWriter();
			else if ("soap".equals(format))
				writer = new SoapResponseWriter();
			// "null": rsbDataServices wrote the response itself ($count).
			else if ("null".equals(format))
				writer = new BinaryResponse();
			else
				writer = new FormattedFeedWriter(sc.formatFeed(format));
		}
		return writer;
	}

	void start(ScriptContext sc) {
		if (!started) {
			started = true;
			writer(sc).configure(sc);
			// Outside a data script no frame declares the OData properties: the called operation's
			// outputs do, registered under _opname where AtomFeedWriter looks.
			if ("odata".equals(sc.state.format) && sc.state.frames.isEmpty() && sc.state.operationName != null) {
				String name = sc.state.operationName;
				try {
					sc.state.operations.put(name, new FeedOperation(name, PathUtil.bindOperation(sc, (String) sc.callNames.peek(), name).info(sc)));
					sc.rootMeta().setSingleValue("_opname", name);
				} catch (RSBException e) {
					// An operation whose info cannot be read (a script that does not parse) has no properties.
				}
			}
			setContentType(sc, (sc.state.format == null) ? "rss" : sc.state.format);
			writer.writeStart(sc);
		}
	}

	public void end(ScriptContext sc) {
		start(sc);
		if (writer instanceof ConsoleResponse)
			((ConsoleResponse) writer).flushOutput(sc);
		else if (writer instanceof BinaryResponse)
			((BinaryResponse) writer).flushOutput(sc);
		else
			writer.writeEnd(sc);
	}

	/**
	 * The JSON, SOAP and Atom writers are started and ended around the error, so the output is a
	 * whole document in the format's error form; the formatted writer rethrows the error.
	 */
	public void error(ScriptContext sc, RSBException e) {
		// The info formats (wsdl, iqy, ...) have no writer: their errors go to the caller.
		if ("info".equals(sc.state.mode) && !"infocon".equals(sc.state.format))
			throw e;
		boolean feed = !(writer(sc) instanceof ConsoleResponse || writer instanceof BinaryResponse || writer instanceof FormattedFeedWriter);
		if (feed)
			start(sc);
		writer.writeError(sc, e);
		if (feed)
			writer.writeEnd(sc);
	}

	/** Content types by format; a format not listed sets none. */
	static String[] contentTypes = { "json", JsonFormat.contentType, "odata_json", JsonFormat.contentType,
		"jsonp", "application/javascript", "atom", "application/atom+xml", "odata", "application/atom+xml",
		"rss", "application/rss+xml", "soap", "text/xml", "html", "text/html", "phone", "text/html",
		"csv", "text/csv", "tsv", "text/tab-separated-values", "info", "text/xml", "infoxml", "text/xml",
		"wsdl", "text/xml", "googlegadgetinfo", "text/xml", "iqy", "text/x-ms-iqy", "phoneinfo", "text/html",
		"infocon", "text/plain", "console", "text/plain", "dsdefault", "application/atomsvc+xml;charset=utf-8",
		"dsdefault_json", JsonFormat.contentType, "dsmetadata", "application/xml;charset=utf-8" };

	/**
	 * Sets the format's Content-Type on the response; only a request has _httpheaders.
	 */
	static void setContentType(ScriptContext sc, String format) {
		for (int i = 0; i < contentTypes.length; i += 2) {
			// Without a response stream (a template's) the page keeps its own type.
			if (contentTypes[i].equals(format) && (sc.getItem("_httpheaders") != null) && (sc.getOutput() != null))
				sc.getItem("_httpheaders").assign("Content-Type", contentTypes[i + 1]);
		}
	}

	/**
	 * Info mode: writes the operation's info; as text on the console (infocon), else as given.
	 */
	public void info(ScriptContext sc, String name) {
		String text = PathUtil.bindOperation(sc, (String) sc.callNames.peek(), name).info(sc);
		InfoDocument doc = new InfoDocument(name);
		doc.parse(text);
		String kind = sc.state.format;
		if ("infocon".equals(kind) || "console".equals(kind))
			text = doc.toText();
		else if ("wsdl".equals(kind))
			text = wsdl(name, doc, url(name));
		else if ("iqy".equals(kind))
			text = iqy(doc, url(name), PathUtil.hasOption("ex_non_rss", sc.state) ? "@html-x" : "@html");
		else if ("googlegadgetinfo".equals(kind))
			text = gadget(name, doc, url(name));
		else if ("phoneinfo".equals(kind))
			text = phoneForm(name, doc, url(name));
		else {
			kind = "infoxml";
			text = infoXml(name, doc);
		}
		setContentType(sc, kind);
		try {
			OutputStream out = sc.getOutput();
			if (out != null) {
				out.write(BufferCodec.toTextBytes(text));
				out.flush();
			}
		} catch (java.io.IOException e) {
			throw new RSBException("rsb:write_response", "Unable to write the info. " + ConnectionException.getErrorMessage(e));
		}
	}

	/** The address of the operation: the request URL in the web app, else its name. */
	static String url(String name) {
		String s = PathUtil.currentPath();
		return PathUtil.isEmpty(s) ? name : s;
	}

	static String attr(String name, String value) {
		return " " + name + "=\"" + PathUtil.xmlEncode(value) + "\"";
	}

	/** An input or operation name as an XML element name: ':', '#' and the like become '_'. */
	static String xmlName(String s) {
		return TextUtil.toSafeName(s).replace(':', '_');
	}

	/** The info as well-formed XML: rsb:info with its inputs and outputs. */
	static String infoXml(String name, InfoDocument doc) {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		sb.append("<rsb:info xmlns:rsb=\"http://www.belvomex.com/ns?RsbOps/v2/\"").append(attr("name", name)).append(attr("title", doc.usage)).append(attr("desc", doc.getDescription())).append(">\r\n");
		for (int i = 0; i < doc.inputs().size(); i++) {
			InputParam p = (InputParam) doc.inputs().get(i);
			sb.append("  <input").append(attr("name", p.name)).append(attr("desc", p.description)).append(attr("required", "" + p.required)).append("/>\r\n");
		}
		for (int i = 0; i < doc.outputs().size(); i++) {
			InputParam p = (InputParam) doc.outputs().get(i);
			sb.append("  <output").append(attr("name", p.name)).append(attr("desc", p.description)).append("/>\r\n");
		}
		return sb.append("</rsb:info>\r\n").toString();
	}

	/**
	 * A WSDL 1.1 document/literal service for the operation: the request element holds the inputs,
	 * the response the Item/Attr/Name/Value list SoapResponseWriter writes; the address is URL?@soap.
	 */
	static String wsdl(String name, InfoDocument doc, String url) {
		String op = xmlName(name);
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		sb.append("<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"");
		sb.append(" xmlns:tns=\"http://www.belvomex.com/ns?RsbOps/v2/anonymous/\" targetNamespace=\"http://www.belvomex.com/ns?RsbOps/v2/anonymous/\"").append(attr("name", op)).append(">\r\n");
		sb.append("<documentation>").append(PathUtil.xmlEncode(doc.getDescription())).append("</documentation>\r\n");
		sb.append("<types><xs:schema targetNamespace=\"http://www.belvomex.com/ns?RsbOps/v2/anonymous/\" elementFormDefault=\"qualified\">\r\n");
		sb.append("<xs:element").append(attr("name", op)).append("><xs:complexType><xs:sequence>\r\n");
		for (int i = 0; i < doc.inputs().size(); i++) {
			InputParam p = (InputParam) doc.inputs().get(i);
			sb.append("  <xs:element").append(attr("name", xmlName(p.name))).append(" type=\"xs:string\" minOccurs=\"").append(p.required ? "1" : "0").append("\"/>\r\n");
		}
		sb.append("</xs:sequence></xs:complexType></xs:element>\r\n");
		sb.append("<xs:element").append(attr("name", op + "Response")).append("><xs:complexType><xs:sequence>");
		sb.append("<xs:element name=\"Item\" minOccurs=\"0\" maxOccurs=\"unbounded\"><xs:complexType><xs:sequence>");
		sb.append("<xs:element name=\"Attr\" minOccurs=\"0\" maxOccurs=\"unbounded\"><xs:complexType><xs:sequence>");
		sb.append("<xs:element name=\"Name\" type=\"xs:string\"/><xs:element name=\"Value\" type=\"xs:string\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>");
		sb.append("</xs:sequence></xs:complexType></xs:element></xs:sequence></xs:complexType></xs:element>");
		sb.append("</xs:sequence></xs:complexType></xs:element>\r\n</xs:schema></types>\r\n");
		sb.append("<message").append(attr("name", op + "Request")).append("><part name=\"parameters\"").append(attr("element", "tns:" + op)).append("/></message>\r\n");
		sb.append("<message").append(attr("name", op + "Response")).append("><part name=\"parameters\"").append(attr("element", "tns:" + op + "Response")).append("/></message>\r\n");
		sb.append("<portType").append(attr("name", op + "PortType")).append("><operation").append(attr("name", op)).append(">");
		sb.append("<input").append(attr("message", "tns:" + op + "Request")).append("/><output").append(attr("message", "tns:" + op + "Response")).append("/></operation></portType>\r\n");
		sb.append("<binding").append(attr("name", op + "Binding")).append(attr("type", "tns:" + op + "PortType")).append(">");
		sb.append("<soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>");
		sb.append("<operation").append(attr("name", op)).append("><soap:operation").append(attr("soapAction", op)).append("/>");
		sb.append("<input><soap:body use=\"literal\"/></input><output><soap:body use=\"literal\"/></output></operation></binding>\r\n");
		sb.append("<service").append(attr("name", op + "Service")).append("><port").append(attr("name", op + "Port")).append(attr("binding", "tns:" + op + "Binding")).append(">");
		sb.append("<soap:address").append(attr("location", url + "?@soap")).append("/></port></service>\r\n");
		return sb.append("</definitions>\r\n").toString();
	}

	/**
	 * An Excel web query: the operation's HTML table, each input asked for by a prompt.
	 */
	static String iqy(InfoDocument doc, String url, String flag) {
		StringBuffer sb = new StringBuffer("WEB\r\n1\r\n").append(url).append("?").append(flag);
		for (int i = 0; i < doc.inputs().size(); i++) {
			InputParam p = (InputParam) doc.inputs().get(i);
			sb.append("&").append(TextUtil.urlEncode(p.name)).append("=[\"").append(p.name).append("\",\"").append(p.description.replace('"', '\'')).append("\"]");
		}
		return sb.append("\r\n\r\nSelection=AllTables\r\nFormatting=None\r\n").toString();
	}

	/**
	 * A Google gadget: a user preference per input, the content the operation's HTML output.
	 */
	static String gadget(String name, InfoDocument doc, String url) {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<Module>\r\n");
		sb.append("  <ModulePrefs").append(attr("title", name)).append(attr("description", doc.getDescription())).append("/>\r\n");
		for (int i = 0; i < doc.inputs().size(); i++) {
			InputParam p = (InputParam) doc.inputs().get(i);
			sb.append("  <UserPref").append(attr("name", p.name)).append(attr("display_name", p.description)).append(" datatype=\"string\"").append(attr("required", "" + p.required)).append("/>\r\n");
		}
		sb.append("  <Content type=\"url\"").append(attr("href", url + "?@igoogle&@html")).append("/>\r\n");
		return sb.append("</Module>\r\n").toString();
	}

	/**
	 * A small HTML form for phones that calls the operation with @phone and the inputs.
	 */
	static String phoneForm(String name, InfoDocument doc, String url) {
		StringBuffer sb = new StringBuffer("<!DOCTYPE html>\r\n<html>\r\n<head><meta charset=\"UTF-8\"/><meta name=\"viewport\" content=\"width=device-width\"/><title>");
		sb.append(PathUtil.xmlEncode(name)).append("</title></head>\r\n<body>\r\n<p><b>").append(PathUtil.xmlEncode(name)).append("</b><br/>").append(PathUtil.xmlEncode(doc.getDescription())).append("</p>\r\n");
		sb.append("<form").append(attr("action", url)).append(" method=\"get\"><input type=\"hidden\" name=\"@phone\" value=\"\"/>\r\n");
		for (int i = 0; i < doc.inputs().size(); i++) {
			InputParam p = (InputParam) doc.inputs().get(i);
			sb.append("<p>").append(PathUtil.xmlEncode(p.name)).append(p.required ? " *" : "").append("<br/><input type=\"text\"").append(attr("name", p.name)).append(attr("title", p.description)).append("/></p>\r\n");
		}
		return sb.append("<p><input type=\"submit\" value=\"Go\"/></p></form>\r\n</body>\r\n</html>\r\n").toString();
	}

	public void reset() {
		writer = null;
		started = false;
	}
}
