package GalteDex;

/**
 * An ASN.1 element: its tag, its raw content and whether it is present. As it stands it reads and
 * writes any one element (an ANY); the types override writeTo/readFrom or the encode/decode of
 * their stream. Each encode/decode passes on to the one of the more general stream, so an
 * override is reached whichever stream the caller holds.
 */
class Asn1Object implements BaseType {

    int tag;
    byte[] content = new byte[0];
    boolean present = true;
    boolean optional = false;

    public void writeTo(AsnStream s) {
        s.writeBytes(content, tag);
    }

    public void readFrom(AsnStream s) {
        content = s.readValue();
        readHeader(s);
    }

    public void writeTo(Asn1Stream s) { writeTo((AsnStream)s); }
    public void readFrom(Asn1Stream s) { readFrom((AsnStream)s); }
    public void encode(DerCodec s) { writeTo((AsnStream)s); }
    public void decode(DerCodec s) { readFrom((AsnStream)s); }
    public void encode(DerStream s) { writeTo((AsnStream)s); }
    public void decode(DerStream s) { readFrom((AsnStream)s); }
    public void encode(BerBuffer s) { encode((DerStream)s); }
    public void decode(BerBuffer s) { decode((DerStream)s); }
    public void encode(DerBuffer s) { encode((DerStream)s); }
    public void decode(DerBuffer s) { decode((DerStream)s); }

    /** Takes the tag of the element the stream has just read or opened. */
    void readHeader(AsnStream s) { tag = s.tag; }
    void readTag(AsnStream s) { readHeader(s); }
    void decodeTag(AsnStream s) { readHeader(s); }
    void decodeHeader(AsnStream s) { readHeader(s); }
    void endDecoding(AsnStream s) { readHeader(s); }
    void readValue(AsnStream s) { readHeader(s); }

    void setTag(int tag) { this.tag = tag; }
    void setOptional(boolean optional) { this.optional = optional; }
    void setPresent(boolean present) { this.present = present; }
    boolean isPresent() { return present; }

    void decode(byte[] data) {
        decode(new DerBuffer(data));
    }

    byte[] getEncoded() {
        DerBuffer b = new DerBuffer();
        encode(b);
        return b.toByteArray();
    }
}
