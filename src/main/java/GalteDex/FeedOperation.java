package GalteDex;

import java.util.Vector;

import rsbserver.InfoDocument;
import rsbserver.InputParam;

/**
 * The operation a feed is served from, as its info declares it: a description and the output
 * fields (FieldDef) with their types.
 */
public class FeedOperation {
    public String desc = "";
    public Vector fields = new Vector();

    /**
     * From an operation's rsb:info: its description, and its outputs as fields with their datatype.
     * Names with ':', '#' or '*' are left out, as they cannot be OData property names.
     */
    public FeedOperation(String name, String info) {
        InfoDocument doc = new InfoDocument(name);
        doc.parse(info);
        desc = doc.getDescription();
        for (int i = 0; i < doc.outputs().size(); i++) {
            String outputName = ((InputParam)doc.outputs().get(i)).name;
            if ((outputName.length() > 0) && (outputName.indexOf(':') < 0) && (outputName.indexOf('#') < 0) && (outputName.indexOf('*') < 0)) {
                fields.add(new FieldDef(outputName, null, doc.datatype(outputName)));
            }
        }
    }

    /**
     * The Atom feed header lines that describe the operation; "" when it has no description.
     */
    public String headerXml() {
        if (PathUtil.isEmpty(desc)) {
            return "";
        }
        return "  <subtitle type=\"text\">" + PathUtil.xmlEncode(desc) + "</subtitle>\r\n";
    }
}
