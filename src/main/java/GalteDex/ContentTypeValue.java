/*
 * DER SEQUENCE (tag 48) of an object identifier followed by a context-tagged [0] value (tag 160).
 * Encoding writes both into a sub-stream and then prefixes the tag; decoding accepts one
 * identifier only, reading its content as an X.509 certificate value.
 */
package GalteDex;

class ContentTypeValue extends Asn1Object
{
  ObjectIdentifier identifier = new ObjectIdentifier();
  TaggedValue taggedContent = new TaggedValue(160);

  public ContentTypeValue()
  {
    tag = 48;
  }

  @Override
  public void encode(DerStream stream)
  {
    DerStream inner = new DerStream();

    identifier.encode(inner);
    taggedContent.encode(inner);

    inner.writeTag(tag);
    stream.writeRaw(inner.getBytes(), inner.getStart(), inner.getEnd(), inner.getCount());
  }

  @Override
  public void decode(DerStream stream)
  {
    DerStream inner = stream.openSub();
    decodeTag(inner);

    identifier.decode(inner);
    ConnectionException error = null;

    if (identifier.oid.equals("1.2.840.113549.1.9.22.1"))
      taggedContent.decodeWith(inner, new X509CertificateValue());
    else
      error = new ConnectionException(224, "Unrecognized Content-Type object identifier " + identifier.oid);

    // The sub-stream is closed before an unknown identifier's error is thrown.
    inner.close();
    if (error != null)
      throw error;
  }
}
