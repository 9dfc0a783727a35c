/*
 * Reads a CMS SignedData only far enough to collect its certificates into certificates.items.
 */
package GalteDex;

import java.util.Vector;

/**
 * CMS signed data, read for its certificates.
 */
class SignedData extends Asn1Object {

    Certificates certificates = new Certificates();

    static class Certificates {
        Vector items = new Vector();

        int count() {
            return items.size();
        }
    }

    @Override
    public void readFrom(AsnStream s) {
        AsnStream q = s.openNested();
        readHeader(q);
        q.skipElement();
        q.skipElement();
        q.skipElement();
        // In CMS, the context tag [0], 0xA0, marks the optional certificates. When it is absent,
        // the list stays empty.
        if (q.peekTag() == 0xA0) {
            AsnStream c = q.openNested();
            while (!c.atEnd()) {
                CertificateStructure cert = new CertificateStructure();
                // Each certificate advances c, so the loop ends when c is exhausted.
                cert.readFrom(c);
                certificates.items.add(cert);
            }
        }
    }
}
