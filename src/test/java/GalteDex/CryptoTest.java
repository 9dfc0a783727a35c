/*
 * Checks GalteDex's cipher, digest and DER code. Symmetric ciphers and SHA-1 and MD5 digests are
 * compared with the JDK's own Cipher and MessageDigest on seeded random data, so no expected bytes
 * are stored for them. MD4 and the DER encoder and decoder are checked against fixed hex vectors.
 * Error cases assert the thrown exception type and, for DER, its code.
 */
package GalteDex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** Ciphers and digests against the JDK; DER rules on short hex vectors. */
class CryptoTest {

  static final DefaultCryptoProvider PROVIDER = new DefaultCryptoProvider();

  /**
   * A seeded Random gives the same bytes on every run, and callers pass distinct seeds so that
   * key, IV and data differ from each other.
   */
  static byte[] bytes(int n, int seed) {
    byte[] b = new byte[n];
    new Random(seed).nextBytes(b);
    return b;
  }

  static byte[] hex(String s) {
    // Spaces are removed so vectors can be written in readable groups.
    return CryptoUtil.fromHex(s.replace(" ", ""));
  }

  static byte[] jdk(String transformation, int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
    // The JCE key spec takes the algorithm name alone, the text before the first slash:
    // AES/CBC/PKCS5Padding gives AES.
    String alg = transformation.substring(0, transformation.indexOf('/'));
    Cipher c = Cipher.getInstance(transformation);
    c.init(mode, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
    return c.doFinal(data);
  }

  @Test
  void aesAndTripleDesEncryptLikeTheJdk() throws Exception {
    // Lengths around the 16-byte AES block: with PKCS5 padding, 15 and 17 bytes pad to one and two
    // blocks, while 0 and 16 each gain a full padding block.
    for (int len : new int[] {0, 1, 15, 16, 17, 100}) {
      byte[] data = bytes(len, len);
      // Each AES key size, 128, 192 and 256 bits, must match the JDK and decrypt back to the
      // input.
      for (int keyBytes : new int[] {16, 24, 32}) {
        byte[] key = bytes(keyBytes, 7), iv = bytes(16, 8);
        SymmetricAlgorithm aes = PROVIDER.createSymmetric("AES");
        byte[] enc = aes.createEncryptor(key, iv).transformFinalBlock(data, 0, len);
        assertArrayEquals(jdk("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, iv, data), enc);
        assertArrayEquals(data, aes.createDecryptor(key, iv).transformFinalBlock(enc, 0, enc.length));
      }
      // Triple DES takes a 24-byte key and DES an 8-byte one, both with an 8-byte IV matching
      // their 8-byte block.
      byte[] key = bytes(24, 9), iv = bytes(8, 10);
      SymmetricAlgorithm des3 = PROVIDER.createSymmetric("3des");
      byte[] enc = des3.createEncryptor(key, iv).transformFinalBlock(data, 0, len);
      assertArrayEquals(jdk("DESede/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, iv, data), enc);
      assertArrayEquals(data, des3.createDecryptor(key, iv).transformFinalBlock(enc, 0, enc.length));
      byte[] desKey = bytes(8, 11);
      byte[] desEnc = PROVIDER.createSymmetric("des").createEncryptor(desKey, iv).transformFinalBlock(data, 0, len);
      assertArrayEquals(jdk("DES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, desKey, iv, data), desEnc);
      // 40-bit RC2, as in PKCS #12 files
      byte[] rc2Key = bytes(5, 12);
      SymmetricAlgorithm rc2 = PROVIDER.createSymmetric("rc2");
      enc = rc2.createEncryptor(rc2Key, iv).transformFinalBlock(data, 0, len);
      assertArrayEquals(jdk("RC2/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, rc2Key, iv, data), enc);
      assertArrayEquals(data, rc2.createDecryptor(rc2Key, iv).transformFinalBlock(enc, 0, enc.length));
    }
  }

  @Test
  void createCipherGeneratesKeyAndIv() throws Exception {
    byte[] data = bytes(40, 3);
    SymmetricAlgorithm aes = new AesAlgorithm();
    CryptoTransform t = aes.createCipher();
    // createCipher must generate a key and IV first; matching the JDK result under those same
    // values shows they are the ones it used, and the default key is 256 bits.
    assertEquals(32, aes.key.length);
    assertEquals(16, aes.iv.length);
    assertArrayEquals(jdk("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, aes.key, aes.iv, data),
        t.transformFinalBlock(data, 0, data.length));
    // a smaller feedback size leaves the IV one block long
    SymmetricAlgorithm aes8 = new AesAlgorithm(), des8 = PROVIDER.createSymmetric("3des");
    aes8.setFeedbackSize(8);
    des8.setFeedbackSize(8);
    aes8.generateIv();
    des8.generateIv();
    // The IV length follows the block size, 16 for AES and 8 for triple DES, not the feedback size
    // of 8.
    assertEquals(16, aes8.iv.length);
    assertEquals(8, des8.iv.length);
  }

  @Test
  void cipherErrors() {
    byte[] key = bytes(16, 1), iv = bytes(16, 2);
    CryptoTransform dec = new AesAlgorithm().createDecryptor(key, iv);
    // Fifteen bytes is not a whole 16-byte block, so decryption must fail; 100 is not a valid AES
    // key size, and rc4 and sha512 are names the provider rejects.
    assertThrows(CryptoException.class, () -> dec.transformFinalBlock(new byte[15], 0, 15));
    assertThrows(CryptoException.class, () -> new AesAlgorithm().setKeySize(100));
    assertThrows(CryptoException.class, () -> PROVIDER.createSymmetric("rc4"));
    assertThrows(CryptoException.class, () -> PROVIDER.createHash("sha512"));
  }

  @Test
  void digestsMatchTheJdk() throws Exception {
    // Lengths around the 64-byte digest block: 55 bytes still fit the padding and the 8-byte
    // length in one block, while 56 need a second.
    for (int len : new int[] {0, 3, 55, 56, 64, 1000}) {
      byte[] data = bytes(len, len);
      assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), PROVIDER.createHash("sha1").computeHash(data));
      byte[] both = PROVIDER.createHash("md5sha1").computeHash(data);
      // Only the first 16 bytes of the combined digest are compared, the size of an MD5 digest.
      assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), java.util.Arrays.copyOf(both, 16));
    }
    // RFC 1320 test suite
    HashAlgorithm md4 = PROVIDER.createHash("MD4");
    assertArrayEquals(hex("31d6cfe0d16ae931b73c59d7e0c089c0"), md4.computeHash(new byte[0]));
    assertArrayEquals(hex("a448017aaf21d8525fc10ae87aa6729d"), md4.computeHash("abc".getBytes()));
    assertArrayEquals(hex("e33b4ddc9c38f2199c3e7b164fcc0536"), md4.computeHash(
        "12345678901234567890123456789012345678901234567890123456789012345678901234567890".getBytes()));
  }

  @Test
  void derAlgorithmIdentifierWithAndWithoutParameters() {
    // SEQUENCE { OID rsaEncryption, NULL }
    AlgorithmIdentifier withNull = new AlgorithmIdentifier();
    withNull.decode(new BerBuffer(hex("300d06092a864886f70d0101010500")));
    assertEquals("1.2.840.113549.1.1.1", withNull.header.oid);
    assertTrue(withNull.body.isPresent());
    // Tag 5 is the ASN.1 NULL that the parameters hold, and re-encoding must give back the exact
    // input bytes.
    assertEquals(5, withNull.body.tag);
    BerBuffer out = new BerBuffer();
    withNull.encode(out);
    assertArrayEquals(hex("300d06092a864886f70d0101010500"), out.toByteArray());
    // SEQUENCE { OID sha256 } without parameters
    AlgorithmIdentifier bare = new AlgorithmIdentifier();
    bare.decode(new BerBuffer(hex("300b0609608648016503040201")));
    assertEquals("2.16.840.1.101.3.4.2.1", bare.header.oid);
    // Without parameters, the optional body must report itself absent.
    assertFalse(bare.body.isPresent());
  }

  @Test
  void derLongLengthsAndOptionalTaggedPart() {
    DualFieldRecord r = new DualFieldRecord();
    r.keyPart.data = bytes(200, 1);
    r.valuePart.data = new byte[] {1, 0, 1};
    BerBuffer out = new BerBuffer();
    r.encode(out);
    byte[] der = out.toByteArray();
    // 200 content bytes take the long form: 0x81 and one length byte (0xC8 inside, 0xD0 outside)
    assertArrayEquals(hex("3081d0 0281c8"), java.util.Arrays.copyOf(der, 6));
    // 211 bytes is the three-byte outer header plus the 208 content bytes that 0xD0 stands for.
    assertEquals(211, der.length);
    DualFieldRecord back = new DualFieldRecord();
    back.decode(new BerBuffer(der));
    assertArrayEquals(r.keyPart.data, back.keyPart.data);
    assertArrayEquals(r.valuePart.data, back.valuePart.data);

    // SEQUENCE { INTEGER 0, SEQUENCE {}, OCTET STRING 'A' } then the same with [0] { NULL }
    TaggedSequence plain = new TaggedSequence();
    plain.decode(new DerBuffer(hex("3008020100 3000 040141")));
    // Without the trailing [0] element the optional tagged part is absent; with it, its content is
    // the bytes inside the tag.
    assertFalse(plain.taggedPart.isPresent());
    TaggedSequence tagged = new TaggedSequence();
    tagged.decode(new DerBuffer(hex("300c020100 3000 040141 a0020500")));
    assertTrue(tagged.taggedPart.isPresent());
    assertArrayEquals(hex("0500"), tagged.taggedPart.content);

    // a new ContentInfo { data, [0] { NULL } } writes its content under tag A0
    ContentInfoType info = new ContentInfoType();
    info.contentType.oid = "1.2.840.113549.1.7.1";
    // Tag 5 makes the content a NULL value, so the expected encoding ends in the same [0] NULL as
    // the tagged sequence above.
    info.content.value.tag = 5;
    assertArrayEquals(hex("300f 06092a864886f70d010701 a0020500"), info.getEncoded());
  }

  @Test
  void derErrors() {
    // the length runs past the data
    assertEquals(224, assertThrows(ConnectionException.class,
        () -> new AlgorithmIdentifier().decode(new BerBuffer(hex("300f06092a864886f70d010101")))).getCode());
    // ContentInfo with an unknown content type
    ConnectionException e = assertThrows(ConnectionException.class,
        () -> new ContentInfoType().decode(hex("300a06022a03a0040402abcd")));
    // Both DER failures carry code 224, and the message ends with the unknown content type's OID
    // text, 1.2.3.
    assertEquals(224, e.getCode());
    assertTrue(e.getMessage().endsWith("1.2.3"));
    // a packet whose last string has no zero byte
    assertThrows(ConnectionException.class, () -> new PacketBuffer("ab".getBytes()).readString());
  }
}
