package GalteDex;

/**
 * One output field an operation declares: its name, the alias it is published under, and its type.
 */
public class FieldDef {
    public String name;
    public String alias;
    public String type;

    public FieldDef(String name, String alias, String type) {
        this.name = name;
        this.alias = alias;
        this.type = type;
    }
}
