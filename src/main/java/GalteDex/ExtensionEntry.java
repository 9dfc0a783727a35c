package GalteDex;

/**
 * An extension as the certificate info lists it: OID and encoded value.
 */
public class ExtensionEntry {
    public final String oid;
    public final byte[] value;

    ExtensionEntry(String oid, byte[] value) {
        this.oid = oid;
        this.value = value;
    }
}
