/*
 * Parses a DER X.509 certificate through AsnStream into nested holder classes: the issuer and
 * subject as attribute lists, validity times as text, the public key as RSA or DSA parameters, the
 * extensions and both algorithm identifiers. readFrom must consume the TBSCertificate fields in
 * DER order, because each step reads from where the previous one stopped. The whole encoding read
 * is kept in content, which getEncoded returns.
 */
package GalteDex;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

/**
 * An X.509 certificate read from DER into the fields the stores read; getEncoded gives back the
 * DER it was read from.
 */
class CertificateStructure extends Asn1Object {

    Body structure = new Body();

    static class Body {
        Tbs tbsCertificate = new Tbs();
        AlgorithmId signatureAlgorithm = new AlgorithmId();
    }

    static class Tbs {
        TaggedValue version = new TaggedValue(0xA0);
        Int serialNumber = new Int();
        Name issuer = new Name();
        Validity validity = new Validity();
        Name subject = new Name();
        KeyInfo subjectPublicKeyInfo = new KeyInfo();
        Asn1Object extensions = new Asn1Object();
    }

    static class AlgorithmId {
        Text oid = new Text();
        Asn1Object parameters = new Asn1Object();
    }

    static class KeyInfo {
        AlgorithmId algorithm = new AlgorithmId();
        AsnObject publicKey = new AsnObject();
    }

    static class Name {
        Rdns rdnSequence = new Rdns();
    }

    static class Rdns {
        Vector elements = new Vector();
    }

    static class Validity {
        Text notBefore = new Text();
        Text notAfter = new Text();
    }

    /** An OID or a time, as text. */
    static class Text {
        String value = "";
    }

    /** An INTEGER's content octets. */
    static class Int {
        byte[] value = new byte[0];
    }

    @Override
    public void readFrom(AsnStream s) {
        // Taken before the outer SEQUENCE is opened, so the copy below includes its tag and
        // length.
        int start = s.pos;
        AsnStream c = s.openNested();
        readHeader(c);
        // The copy runs from the start to the stream's position after the outer element, i.e. the
        // certificate's full DER.
        content = Arrays.copyOfRange(s.buf, start, s.pos);
        Tbs tbs = structure.tbsCertificate;
        AsnStream t = c.openNested();
        // A VersionNumber is set even when the optional [0] version is absent.
        tbs.version.value = new VersionNumber();
        if (t.peekTag() == 0xA0) {
            // The version is wrapped in an explicit [0] tag, which is opened before reading it.
            tbs.version.value.readFrom(t.openNested());
        }
        tbs.serialNumber.value = t.readValue();
        // Skips the TBS copy of the signature algorithm; the outer one is read at the end.
        t.skipElement();
        readName(t, tbs.issuer);
        AsnStream v = t.openNested();
        // The times keep their UTCTime or GeneralizedTime text undecoded.
        tbs.validity.notBefore.value = new String(v.readValue(), StandardCharsets.ISO_8859_1);
        tbs.validity.notAfter.value = new String(v.readValue(), StandardCharsets.ISO_8859_1);
        readName(t, tbs.subject);
        AsnStream k = t.openNested();
        KeyInfo key = tbs.subjectPublicKeyInfo;
        readAlgorithm(k, key.algorithm);
        byte[] bits = k.readValue();
        // The first BIT STRING byte is the unused-bit count, not key data.
        byte[] keyData = Arrays.copyOfRange(bits, 1, bits.length);
        // RSA and DSA keys are decoded into their parameter classes; any other algorithm leaves
        // publicKey as a plain AsnObject.
        if (key.algorithm.oid.value.equals("1.2.840.113549.1.1.1")) {
            key.publicKey = new RsaKeyParams();
            key.publicKey.decode(keyData);
        } else if (key.algorithm.oid.value.equals("1.2.840.10040.4.1")) {
            key.publicKey = new DsaKeyParams();
            key.publicKey.decode(keyData);
        }
        // The optional [1] and [2] unique identifiers (implicit tags 0x81 and 0x82) are skipped.
        while (t.peekTag() == 0x81 || t.peekTag() == 0x82) {
            t.skipElement();
        }
        // Extensions are present only under the explicit [3] tag, 0xA3.
        tbs.extensions.present = t.peekTag() == 0xA3;
        if (tbs.extensions.present) {
            tbs.extensions.readFrom(t);
        }
        // Read from the outer sequence, after the whole TBSCertificate.
        readAlgorithm(c, structure.signatureAlgorithm);
    }

    private static void readAlgorithm(AsnStream s, AlgorithmId id) {
        AsnStream a = s.openNested();
        id.oid.value = ObjectIdentifier.toText(a.readValue());
        // Algorithm parameters are optional, so nothing is read when the sequence ends after the
        // OID.
        if (!a.atEnd()) {
            id.parameters.readFrom(a);
        }
    }

    private static void readName(AsnStream s, Name name) {
        AsnStream n = s.openNested();
        // A Name is a SEQUENCE of SETs; each SET becomes one RelativeName holding all its type and
        // value pairs, so multi-valued RDNs keep every attribute.
        while (!n.atEnd()) {
            AsnStream set = n.openNested();
            RelativeName rdn = new RelativeName();
            while (!set.atEnd()) {
                AsnStream pair = set.openNested();
                NameAttribute attr = new NameAttribute();
                attr.type.value = ObjectIdentifier.toText(pair.readValue());
                attr.value.readFrom(pair);
                rdn.attributes.add(attr);
            }
            name.rdnSequence.elements.add(rdn);
        }
    }

    @Override
    byte[] getEncoded() {
        // Returns the full certificate DER saved by readFrom, not just content octets.
        return content;
    }
}
