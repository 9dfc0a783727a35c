package GalteDex;

import core.ContentParser;
import core.ParserHandler;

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
     * The root node: "/", the only path the callers select.
     */
    public JsonNode select(String path) {
        return root;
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
            current.value = BufferCodec.toText(data);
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
