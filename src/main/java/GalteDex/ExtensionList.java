/*
 * Reads a certificate's extensions sequence into a list of CertificateExtension items, one per
 * inner sequence, in encoded order.
 */
package GalteDex;

import java.util.Vector;

/**
 * A certificate's extensions: CertificateExtension items.
 */
class ExtensionList extends Asn1Object {
    Vector items = new Vector();

    @Override
    public void readFrom(AsnStream s) {
        AsnStream q = s.openNested();
        while (!q.atEnd()) {
            AsnStream e = q.openNested();
            CertificateExtension x = new CertificateExtension();
            x.extensionId.value = ObjectIdentifier.toText(e.readValue());
            // A BOOLEAN (tag 1) here is the optional critical flag; it is skipped and not kept.
            if (e.peekTag() == 1) {
                e.skipElement();
            }
            x.extensionValue.readFrom(e);
            items.add(x);
        }
    }
}
