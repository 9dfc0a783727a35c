/*
 * Wraps one inner ASN.1 value under a given tag, 0 by default. Encoding writes the inner value,
 * then prefixes the tag; decodeWith first installs the concrete type to decode into, and closes
 * its sub-stream afterwards.
 */
package GalteDex;

class TaggedValue extends Asn1Object
{
  Asn1Object value = new Asn1Object();

  public TaggedValue()
  {
    tag = 0;
  }

  public TaggedValue(int tag)
  {
    this.tag = tag;
  }

  @Override
  public void encode(DerStream stream)
  {
    DerStream inner = new DerStream();
    value.encode(inner);

    inner.writeTag(tag);
    stream.writeRaw(inner.getBytes(), inner.getStart(), inner.getEnd(), inner.getCount());
  }

  @Override
  public void decode(DerStream stream)
  {
    DerStream inner = stream.readChild();
    decodeTag(inner);

    value.decode(inner);
  }

  public void decodeWith(DerStream stream, Asn1Object v)
  {
    DerStream inner = stream.openSub();
    decodeTag(inner);

    this.value = v;
    this.value.decode(inner);

    inner.close();
  }
}
