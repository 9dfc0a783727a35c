/*
 * Decodes RSA private key integers from DER bytes, accepting the bare key sequence or a wrapped
 * form where an algorithm identifier precedes an octet string holding it, then calls initKeys with
 * the subject.
 */
package GalteDex;

import java.math.BigInteger;

/**
 * Private RSA key.
 *
 */
class RsaPrivateKey extends RsaKey {
  public RsaPrivateKey(byte[] data, String subject) {
    Asn1Stream ds = new Asn1Stream(data);
    try {
      ds.enterSequence();
      // Skips the leading version element, so the next value is either the modulus or an algorithm
      // identifier.
      ds.skipElement();
    } catch(Exception ex) {
      throw new ConnectionException(280, "Error decoding key: password was incorrect.");
    }

    data = ds.readValue();
    // A constructed tag means the wrapped layout; the octet string's contents are parsed again as
    // the bare key sequence, whose version is skipped as well.
    if ((ds.getTag() & 0x10) == 0x10) {
      // an algorithm identifier precedes the key; skip it
      Asn1Stream algorithm = new Asn1Stream(data);
      algorithm.skipHeader();
      algorithm.skipRemaining();
      data = ds.readValue();
      if ((ds.getTag() & 0x4) == 0x4) {
        // got the octet string, re-read
        ds = new Asn1Stream(data);
        ds.enterSequence();
        ds.skipElement();
        data = ds.readValue();
      }
    }
    if ((ds.getTag() & 0x2) != 0x2) throw new ConnectionException(280, "Unknown ASN.1 format for RSA key.");

    try {
      modulus = new BigInteger(1, data);
      publicExponent = new BigInteger(1, ds.readValue());
      privateExponent = new BigInteger(1, ds.readValue());
      prime1 = new BigInteger(1, ds.readValue());
      prime2 = new BigInteger(1, ds.readValue());
      exponent1 = new BigInteger(1, ds.readValue());
      exponent2 = new BigInteger(1, ds.readValue());
      coefficient = new BigInteger(1, ds.readValue());
    } catch(Exception ex) {
      throw new ConnectionException(280, "Error decoding key: password was incorrect.");
    }

    initKeys(subject);
  }
}
