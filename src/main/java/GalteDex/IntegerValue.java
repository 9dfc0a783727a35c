/*
 * DER INTEGER (tag 2) held as its raw content bytes, written and read unchanged.
 */
package GalteDex;

class IntegerValue extends Asn1Object
{
  byte[] data = null;

  public IntegerValue()
  {
    tag = 2;
  }

  @Override
  public void encode(DerStream stream)
  {
    stream.writeBytes(data, tag);
  }

  @Override
  public void decode(DerStream stream)
  {
    data = stream.readBytes();
    decodeHeader(stream);
  }
}
