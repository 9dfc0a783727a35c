package GalteDex;

import core.ContentParser;
import core.ParserHandler;

import java.io.UnsupportedEncodingException;

/**
 * The streaming JSON reader (core.ContentParser) that can also build a tree of JsonNodes, whose
 * root is named "json". A syntax error while building throws.
 */
public class JsonReader extends ContentParser {
    private JsonNode root = null;
    private JsonNode current = null;

    public JsonReader(ParserHandler handler, Object userData) {
        super(handler, userData);
    }

    public void setBuildDom(boolean value) {
        handler = value ? new TreeBuilder() : null;
    }

    /**
     * "/" is the root; "/a/b" walks the first child of each name. A missing node gives null.
     */
    public JsonNode select(String path) {
        JsonNode node = root;
        String[] names = path.split("/");
        for (int i = 0; i < names.length && node != null; i++) {
            if (names[i].length() == 0) {
                continue;
            }
            JsonNode next = null;
            for (int j = 0; j < node.children.size() && next == null; j++) {
                if (((JsonNode)node.children.get(j)).name.equals(names[i])) {
                    next = (JsonNode)node.children.get(j);
                }
            }
            node = next;
        }
        return node;
    }

    private class TreeBuilder implements ParserHandler {
        public void startTag(String name) {
            JsonNode node = new JsonNode(name, current);
            if (current == null) {
                root = node;
            } else {
                current.children.add(node);
            }
            current = node;
        }

        public void appendBytes(byte[] data) {
            try {
                current.value = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                current.value = new String(data);
            }
        }

        public void setOutput(String name) {}

        public void endTag(String name) {
            current = current.parent;
        }

        public void setError(int code, String message) {
            throw new IllegalStateException(message);
        }
    }
}
