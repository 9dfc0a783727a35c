/*
 * Encodes and decodes an ASN.1 sequence of OtherPrimeInfo entries. writeTo encodes the entries
 * into a scratch stream, wraps that in the sequence tag and appends it to the caller's stream;
 * readFrom replaces the list with entries read until the nested sequence ends.
 */
package GalteDex;

import java.util.Vector;

/**
 * RSA prime information object.
 *
 */
class RsaOtherPrimeInfos extends Asn1Object {
  Vector   otherPrimeInfos = new Vector();

  public RsaOtherPrimeInfos() {
    tag = 0x30; // sequence
  }

  @Override
  public void writeTo(Asn1Stream ds) {
    Asn1Stream inner = new Asn1Stream();
    for (int i = 0; i < otherPrimeInfos.size(); i++) {
      // A wrong element type aborts with error 222, and nothing reaches ds.
      if (!(otherPrimeInfos.get(i) instanceof OtherPrimeInfo)) {
        throw new ConnectionException(222, "Type validation error in OtherPrimeInfos.");
      }
      ((Asn1Encodable)otherPrimeInfos.get(i)).writeTo(inner);
    }
    inner.wrap(tag);
    ds.append(inner.getBuffer(), inner.getStart(), inner.getLength(), inner.getState());
  }

  @Override
  public void readFrom(Asn1Stream ds) {
    Asn1Stream inner = ds.openNested();
    readHeader(inner);
    otherPrimeInfos = new Vector();
    while (!inner.atEnd()) {
      OtherPrimeInfo p = new OtherPrimeInfo();
      p.setOptional(false);
      p.readFrom(inner);
      otherPrimeInfos.add(p);
    }
    inner.closeNested();
  }
}
