package GalteDex;

/**
 * A property of the Atom writer's entries: the element name (original case) and its type.
 */
public class FieldInfo {
    public String name;
    public String type;

    public FieldInfo(AtomFeedWriter owner, String name, String type) {
        this.name = name;
        this.type = type;
    }
}
