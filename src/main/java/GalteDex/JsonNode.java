package GalteDex;

import java.util.Vector;

/**
 * A node of the tree a JsonReader builds: a member name, its raw value token (quotes included)
 * and, for an object, its members as children.
 */
public class JsonNode {
    String name;
    String value = null;
    JsonNode parent;
    Vector children = new Vector();

    JsonNode(String name, JsonNode parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public Vector getChildren() {
        return children;
    }

    public int getChildCount() {
        return children.size();
    }
}
