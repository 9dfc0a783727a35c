/*
 * Builds an EDMX metadata document across the formatter calls: feedStart keeps the container and
 * schema names from the meta item and opens the Schema element, formatItem writes one EntityType
 * per item and remembers its table name, and feedEnd lists those names as EntitySets inside the
 * EntityContainer. The schema and table list are shared between the calls, so feedStart must run
 * first and feedEnd last.
 */
package belvomex.feedformatters;

import java.util.Vector;

import belvomex.RSBFeedFormatter;
import belvomex.RSBItem;

/**
 * The $metadata document of rsbDataServices (EDMX): an entity type per item (odata:table with its
 * odata:cname#, odata:cdatatype#, odata:iskey# columns), then the container of the entity sets.
 */
public class dsmetadata implements RSBFeedFormatter {

    private String schema = "";
    private String container = "";
    /**
     * Table names in item order, filled by formatItem and read by feedEnd; one entry per item,
     * duplicates included.
     */
    private Vector tables = new Vector();

    public String info() {
        return "<rsb:info title='dsmetadata' desc='Formats the schema of a data service as an OData metadata document.'>" +
            "<output desc='An EDMX document.'/>" +
            "</rsb:info>";
    }

    public String feedStart(RSBItem meta, String[] args) {
        container = FeedText.first(meta, "odata:container");
        schema = FeedText.first(meta, "odata:schema");
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
            "<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">\r\n" +
            "  <edmx:DataServices m:DataServiceVersion=\"1.0\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">\r\n" +
            "    <Schema Namespace=\"" + FeedText.xml(schema) + "\" xmlns=\"http://schemas.microsoft.com/ado/2006/04/edm\">\r\n";
    }

    public String formatItem(RSBItem item) {
        String table = FeedText.first(item, "odata:table");
        tables.add(table);
        Vector names = FeedText.values(item, "odata:cname");
        Vector types = FeedText.values(item, "odata:cdatatype");
        Vector keys = FeedText.values(item, "odata:iskey");
        StringBuffer sb = new StringBuffer("      <EntityType Name=\"" + FeedText.xml(table) + "\">\r\n        <Key>");
        for (int i = 0; i < names.size(); i++) {
            // The name, type and key lists are matched by position; a column is a key only when
            // its iskey entry exists and equals true ignoring case.
            if (i < keys.size() && "true".equalsIgnoreCase((String)keys.get(i))) {
                sb.append("<PropertyRef Name=\"").append(FeedText.xml((String)names.get(i))).append("\"/>");
            }
        }
        sb.append("</Key>\r\n");
        for (int i = 0; i < names.size(); i++) {
            boolean key = i < keys.size() && "true".equalsIgnoreCase((String)keys.get(i));
            // Key columns are written Nullable=false and all others Nullable=true; a column with
            // no datatype entry passes an empty type and gets Edm.String.
            sb.append("        <Property Name=\"").append(FeedText.xml((String)names.get(i))).append("\" Type=\"")
              .append(edmType(i < types.size() ? (String)types.get(i) : "")).append("\" Nullable=\"").append(!key).append("\"/>\r\n");
        }
        return sb.append("      </EntityType>\r\n").toString();
    }

    public String feedEnd() {
        StringBuffer sb = new StringBuffer("      <EntityContainer Name=\"" + FeedText.xml(container) + "\" m:IsDefaultEntityContainer=\"true\">\r\n");
        for (int i = 0; i < tables.size(); i++) {
            String t = FeedText.xml((String)tables.get(i));
            // Each entity type is qualified with the schema namespace, so schema Db and table
            // Users give EntityType="Db.Users".
            sb.append("        <EntitySet Name=\"").append(t).append("\" EntityType=\"").append(FeedText.xml(schema)).append('.').append(t).append("\"/>\r\n");
        }
        return sb.append("      </EntityContainer>\r\n    </Schema>\r\n  </edmx:DataServices>\r\n</edmx:Edmx>\r\n").toString();
    }

    /** The EDM type of a column's datatype, as the OData Atom writer maps it; Edm.String otherwise. */
    static String edmType(String type) {
        // Matching ignores case, so INT and Integer both give Edm.Int32; any unlisted name, the
        // empty one included, falls through to Edm.String.
        String t = type.toLowerCase();
        if (t.equals("int") || t.equals("integer")) return "Edm.Int32";
        if (t.equals("bool") || t.equals("boolean")) return "Edm.Boolean";
        if (t.equals("double")) return "Edm.Double";
        if (t.equals("date") || t.equals("datetime")) return "Edm.DateTime";
        return "Edm.String";
    }
}
