package GalteDex;

import java.util.Vector;

/**
 * One relative distinguished name: its NameAttribute pairs.
 */
class RelativeName {
    Vector attributes = new Vector();
}
