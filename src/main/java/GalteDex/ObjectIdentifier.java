/*
 * Converts between dotted OID text and BER content octets: toText reads base-128 groups, toBytes
 * writes them, and writeTo and readFrom use the two with the stream.
 */
package GalteDex;

import java.io.ByteArrayOutputStream;

/**
 * An ASN.1 OBJECT IDENTIFIER, kept in dotted form.
 */
class ObjectIdentifier extends Asn1Object {

    String oid = "";

    ObjectIdentifier() {
        tag = 6;
    }

    @Override
    public void writeTo(AsnStream s) {
        s.writeBytes(toBytes(oid), tag);
    }

    @Override
    public void readFrom(AsnStream s) {
        oid = toText(s.readValue());
        readHeader(s);
    }

    /** Dotted text of an OID's content octets. */
    static String toText(byte[] b) {
        StringBuilder sb = new StringBuilder();
        long v = 0;
        for (int i = 0; i < b.length; i++) {
            // A set high bit means more groups follow; for example 86 48 builds 6, then 6*128+72 =
            // 840.
            v = (v << 7) | (b[i] & 0x7F);
            if ((b[i] & 0x80) == 0) {
                if (sb.length() == 0) {
                    // The first subidentifier holds two arcs: 42 gives 1.2, and values from 80 up
                    // give arc 2.
                    int first = (int)Math.min(v / 40, 2);
                    sb.append(first).append('.').append(v - first * 40);
                } else {
                    sb.append('.').append(v);
                }
                v = 0;
            }
        }
        return sb.toString();
    }

    /** Content octets of a dotted OID. */
    static byte[] toBytes(String oid) {
        String[] p = oid.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < p.length; i++) {
            // Arcs 0 and 1 fold into one value, first*40+second, so the loop starts at index 1.
            long v = Long.parseLong(p[i]) + (i == 1 ? Long.parseLong(p[0]) * 40 : 0);
            int n = 0;
            // n counts the extra 7-bit groups; 840 needs one and is written 0x86 0x48.
            while ((v >>> (7 * (n + 1))) != 0) {
                n++;
            }
            for (; n > 0; n--) {
                out.write((int)(0x80 | ((v >>> (7 * n)) & 0x7F)));
            }
            out.write((int)(v & 0x7F));
        }
        return out.toByteArray();
    }
}
