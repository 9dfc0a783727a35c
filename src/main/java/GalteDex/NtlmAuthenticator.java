/*
 * Builds NTLM messages byte by byte: the challenge is parsed for its server nonce and target info,
 * NTLMv2 responses are computed with HMAC-MD5 keyed from an MD4 password hash, and everything is
 * packed into a Type 3 message. The step field lets one instance answer a single challenge.
 */
package GalteDex;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * NTLM (NTLMv2 responses) for a server or a proxy: the Type 1 message for an empty challenge, the
 * Type 3 message for the server's Type 2 challenge, then null. Negotiate sends the same tokens.
 */
class NtlmAuthenticator {
  private static final int FLAGS = 0x1 | 0x4 | 0x200 | 0x8000 | 0x80000 | 0x800000 | 0x20000000 | 0x80000000;
  /**
   * 0 when fresh, 1 after Type 1, 2 after Type 3; any later challenge returns null.
   */
  private int step = 0;

  NtlmAuthenticator(boolean server, boolean useSystemSspi) {
  }

  byte[] authenticate(String scheme, String user, String domain, String password, String host, byte[] challenge)
      throws Exception {
    if (challenge == null || challenge.length == 0) {
      step = 1;
      byte[] m = header(1, 32);
      le(m, 12, FLAGS, 4);
      return m;
    }
    if (step != 1) return null;
    step = 2;
    if (domain == null || domain.length() == 0) {
      int slash = user.indexOf('\\');
      // A user like DOMAIN\name is split; with no backslash, slash is -1, so the domain is empty
      // and substring(0) keeps the whole user.
      domain = slash < 0 ? "" : user.substring(0, slash);
      user = user.substring(slash + 1);
    }
    // Type 2 layout: server challenge at bytes 24-31, target info length at 40 and its offset at
    // 44.
    byte[] serverChallenge = java.util.Arrays.copyOfRange(challenge, 24, 32);
    int infoLen = (int) readLe(challenge, 40, 2);
    int infoOff = (int) readLe(challenge, 44, 4);
    byte[] clientChallenge = RandomBytes.next(8);
    byte[] ntHash = new Md4Digest().computeHash(utf16(password));
    byte[] v2Hash = hmac(ntHash, utf16(user.toUpperCase() + domain));
    // 28 header bytes (version bytes, timestamp at 8, client challenge at 16), then the target
    // info, then 4 zero bytes.
    byte[] blob = new byte[28 + infoLen + 4];
    blob[0] = 1;
    blob[1] = 1;
    // Milliseconds are shifted by the constant, then scaled by 10000 into 100-nanosecond units.
    long time = (System.currentTimeMillis() + 11644473600000L) * 10000L;
    le(blob, 8, time, 8);
    System.arraycopy(clientChallenge, 0, blob, 16, 8);
    System.arraycopy(challenge, infoOff, blob, 28, infoLen);
    byte[] nt = concat(hmac(v2Hash, concat(serverChallenge, blob)), blob);
    byte[] lm = concat(hmac(v2Hash, concat(serverChallenge, clientChallenge)), clientChallenge);
    // Type 3 payload order: LM, NT, domain, user, workstation, empty session key.
    byte[][] fields = { lm, nt, utf16(domain), utf16(user), utf16(host == null ? "" : host), new byte[0] };
    int size = 64;
    for (int i = 0; i < fields.length; i++) size += fields[i].length;
    byte[] m = header(3, size);
    int off = 64;
    for (int i = 0; i < fields.length; i++) {
      // Each field gets an 8-byte descriptor from offset 12: its length twice, then its payload
      // offset; for example the 24-byte LM response sits at 64.
      le(m, 12 + i * 8, fields[i].length, 2);
      le(m, 14 + i * 8, fields[i].length, 2);
      le(m, 16 + i * 8, off, 4);
      System.arraycopy(fields[i], 0, m, off, fields[i].length);
      off += fields[i].length;
    }
    le(m, 60, FLAGS, 4);
    return m;
  }

  private static byte[] header(int type, int size) {
    byte[] m = new byte[size];
    System.arraycopy("NTLMSSP".getBytes(StandardCharsets.US_ASCII), 0, m, 0, 7);
    m[8] = (byte) type;
    return m;
  }

  private static void le(byte[] b, int off, long v, int size) {
    for (int i = 0; i < size; i++, v >>= 8) b[off + i] = (byte) v;
  }

  private static long readLe(byte[] b, int off, int size) {
    long v = 0;
    for (int i = size - 1; i >= 0; i--) v = (v << 8) | (b[off + i] & 0xFF);
    return v;
  }

  private static byte[] utf16(String s) {
    return s.getBytes(StandardCharsets.UTF_16LE);
  }

  private static byte[] concat(byte[] a, byte[] b) {
    byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  private static byte[] hmac(byte[] key, byte[] data) throws Exception {
    Mac mac = Mac.getInstance("HmacMD5");
    mac.init(new SecretKeySpec(key, "HmacMD5"));
    return mac.doFinal(data);
  }
}
