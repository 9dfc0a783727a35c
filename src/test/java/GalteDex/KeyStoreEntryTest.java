/*
 * Builds certificates and keys once per class in a shared temp folder by running openssl, keytool
 * and ssh-keygen, so those tools must be on the PATH. Each test loads these files through a
 * KeyStoreEntry constructor whose first int picks the input type, and checks subject, chain and
 * keys against the same certificates parsed separately through CryptoUtil. Wrong passwords, an
 * unsupported type and an unknown subject are expected to throw ConnectionException with fixed
 * codes.
 */
package GalteDex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stores and keys made with openssl, ssh-keygen and keytool in a temp folder. */
class KeyStoreEntryTest {

  @TempDir
  static Path dir;

  static void run(String... cmd) throws Exception {
    // stderr is merged and read before waitFor, so the tool cannot block on a full pipe, and a
    // nonzero exit fails with the command and its output.
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), String.join(" ", cmd) + "\n" + out);
  }

  static byte[] read(String name) throws Exception {
    return Files.readAllBytes(dir.resolve(name));
  }

  static String path(String name) {
    return dir.resolve(name).toString();
  }

  @BeforeAll
  static void makeFiles() throws Exception {
    // A self-signed root for 30 days with an unencrypted key; it signs the leaf below.
    run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem",
        "-days", "30", "-subj", "/C=US/O=Test CA/CN=Root");
    // -traditional writes the key in the PKCS#1 "RSA PRIVATE KEY" form rather than PKCS#8.
    run("openssl", "genrsa", "-traditional", "-out", "leaf.key", "2048");
    // The organization contains a comma, so the subject name must quote it.
    run("openssl", "req", "-new", "-key", "leaf.key", "-out", "leaf.csr", "-subj", "/O=Dept, Unit/CN=leaf");
    // 9000 days is about 24 years, so the end date falls past 2049.
    run("openssl", "x509", "-req", "-in", "leaf.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-CAcreateserial",
        "-days", "9000", "-out", "leaf.pem");
    run("openssl", "x509", "-in", "leaf.pem", "-outform", "DER", "-out", "leaf.der");
    // An AES-128 encrypted copy of the leaf key in traditional PEM form, with password secret.
    run("openssl", "rsa", "-in", "leaf.key", "-aes128", "-traditional", "-passout", "pass:secret", "-out", "leaf.enc");
    // The PFX holds the leaf key and certificate plus the CA certificate, under password pw.
    run("openssl", "pkcs12", "-export", "-inkey", "leaf.key", "-in", "leaf.pem", "-certfile", "ca.pem",
        "-passout", "pass:pw", "-out", "leaf.pfx");
    // keytool needs store passwords of at least six characters, so the JKS uses pwpwpw for both
    // store and key.
    run("keytool", "-importkeystore", "-srckeystore", "leaf.pfx", "-srcstoretype", "PKCS12", "-srcstorepass", "pw",
        "-destkeystore", "leaf.jks", "-deststoretype", "JKS", "-deststorepass", "pwpwpw", "-destkeypass", "pwpwpw");
    // A DER PKCS#7 file with both certificates and no CRLs.
    run("openssl", "crl2pkcs7", "-nocrl", "-certfile", "leaf.pem", "-certfile", "ca.pem", "-outform", "DER",
        "-out", "chain.p7b");
    run("openssl", "dsaparam", "-out", "dsa.param", "1024");
    run("openssl", "gendsa", "-out", "dsa.p8", "dsa.param");
    // A DSA key converted to traditional PEM form for the private-key test.
    run("openssl", "pkey", "-in", "dsa.p8", "-traditional", "-out", "dsa.key");
    // An RSA key in PEM form with an empty passphrase, written as id_rsa and id_rsa.pub.
    run("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "", "-f", "id_rsa");
    // ssh-keygen -e exports the public key in RFC 4716 form.
    Files.write(dir.resolve("id_rsa.rfc"), new ProcessBuilder("ssh-keygen", "-e", "-f", path("id_rsa.pub"))
        .start().getInputStream().readAllBytes());
    // both.pem joins the leaf certificate, the CA certificate and the leaf key in that order.
    Files.write(dir.resolve("both.pem"), (new String(read("leaf.pem")) + new String(read("ca.pem"))
        + new String(read("leaf.key"))).getBytes());
  }

  static X509Certificate x509(String name) throws Exception {
    return (X509Certificate)CryptoUtil.toCertificate(CryptoUtil.decodePem(read(name)));
  }

  @Test
  void pemCertificateGivesSubjectIssuerThumbprintChainAndKey() throws Exception {
    KeyStoreEntry e = new KeyStoreEntry(7, read("both.pem"), "", "leaf");
    // The comma in O makes its value quoted in the subject name.
    assertEquals("O=\"Dept, Unit\", CN=leaf", e.getSubjectName());
    assertTrue(e.getInfo().contains("Issuer: C=US, O=Test CA, CN=Root"), e.getInfo());
    String sha1 = CryptoUtil.fingerprint("SHA1", x509("leaf.pem").getEncoded());
    assertTrue(e.getInfo().contains("SHA1 Thumbprint: " + sha1), e.getInfo());
    // valid past 2049: GeneralizedTime
    assertTrue(e.getInfo().contains("Valid To: " + DateUtil.format(x509("leaf.pem").getNotAfter(), "dd-MMM-yyyy HH:mm:ss")), e.getInfo());
    Certificate[] chain = e.getCertificates();
    assertEquals(2, chain.length);
    // The chain runs from the selected leaf to the CA.
    assertEquals(x509("leaf.pem"), chain[0]);
    assertEquals(x509("ca.pem"), chain[1]);
    assertEquals("RSA", e.getPrivateKey().getAlgorithm());
    assertEquals(x509("leaf.pem").getPublicKey(), e.getPublicKey());
    assertEquals("RSA", e.getAlgorithm());
  }

  @Test
  void derAndPemTextCertificates() throws Exception {
    KeyStoreEntry der = new KeyStoreEntry(read("leaf.der"));
    KeyStoreEntry pem = new KeyStoreEntry(new String(read("leaf.pem")));
    assertEquals(der.getSerialName(), pem.getSerialName());
    // The entry's serial may carry leading zeros, so they are stripped before comparing with the
    // upper-case hex of the BigInteger.
    assertEquals(x509("leaf.pem").getSerialNumber().toString(16).toUpperCase(),
        der.getSerialName().replaceFirst("^0+", ""));
    // For a certificate entry getEncodedKey gives the certificate's DER bytes.
    assertArrayEquals(x509("leaf.pem").getEncoded(), der.getEncodedKey());
    assertTrue(new String(pem.getCertificateBytes()).startsWith("-----BEGIN CERTIFICATE-----"));
  }

  @Test
  void setCertificateReplacesTheCertificateData() throws Exception {
    KeyStoreEntry e = new KeyStoreEntry();
    e.setCertificate(x509("leaf.pem"));
    // The bytes are read before the second setCertificate, which must then replace them with the
    // CA's.
    e.getCertificateBytes();
    e.setCertificate(x509("ca.pem"));
    assertArrayEquals(x509("ca.pem").getEncoded(), CryptoUtil.decodePem(e.getCertificateBytes()));
  }

  @Test
  void chainStartsAtTheChosenCertificate() throws Exception {
    // Selecting Root makes the chain start at the CA; from PEM and PFX that chain holds only the
    // CA.
    Certificate[] pem = new KeyStoreEntry(7, read("both.pem"), "", "Root").getCertificates();
    Certificate[] p7 = new KeyStoreEntry(12, read("chain.p7b"), "", "Root").getCertificates();
    Certificate[] pfx = new KeyStoreEntry(5, read("leaf.pfx"), "pw", "Root").getCertificates();
    assertEquals(1, pem.length);
    assertEquals(1, pfx.length);
    assertEquals(x509("ca.pem"), pem[0]);
    assertEquals(x509("ca.pem"), p7[0]);
    assertEquals(x509("ca.pem"), pfx[0]);
  }

  @Test
  void privateKeyFormats() throws Exception {
    PublicKey expected = x509("leaf.pem").getPublicKey();
    // "*" selects whatever entry is present; the password opens the encrypted PEM.
    KeyStoreEntry enc = new KeyStoreEntry(6, read("leaf.enc"), "secret", "*");
    assertEquals(expected, enc.getPublicKey());
    KeyStoreEntry dsa = new KeyStoreEntry(6, read("dsa.key"), "", "*");
    assertEquals("DSA", dsa.getPrivateKey().getAlgorithm());
  }

  @Test
  void wrongPasswordGivesItsError() throws Exception {
    ConnectionException pem = assertThrows(ConnectionException.class,
        () -> new KeyStoreEntry(6, read("leaf.enc"), "wrong", "*"));
    // A wrong password gives code 280 for both an encrypted PEM and a PFX.
    assertEquals(280, pem.getCode());
    assertTrue(pem.getMessage().contains("password was incorrect"));
    ConnectionException pfx = assertThrows(ConnectionException.class,
        () -> new KeyStoreEntry(5, read("leaf.pfx"), "wrong", "*"));
    assertEquals(280, pfx.getCode());
  }

  @Test
  void keyStoresPfxAndJks() throws Exception {
    // As used here, 5 takes PFX bytes and 4 a PFX path, while 3 takes JKS bytes and 2 a JKS path;
    // all four must give the same entry.
    for (KeyStoreEntry e : new KeyStoreEntry[] {
        new KeyStoreEntry(5, read("leaf.pfx"), "pw", "*"),
        new KeyStoreEntry(4, path("leaf.pfx").getBytes(), "pw", "*"),
        new KeyStoreEntry(3, read("leaf.jks"), "pwpwpw", "*"),
        new KeyStoreEntry(2, path("leaf.jks").getBytes(), "pwpwpw", "*")}) {
      assertTrue(e.getSubjectName().contains("CN=leaf"), e.getSubjectName());
      assertEquals(2, e.getCertificates().length);
      assertEquals(x509("leaf.pem").getPublicKey(), e.getPublicKey());
      assertEquals("RSA", e.getPrivateKey().getAlgorithm());
    }
  }

  @Test
  void pkcs7Chains() throws Exception {
    KeyStoreEntry blob = new KeyStoreEntry(12, read("chain.p7b"), "", "leaf");
    // Type 11 reads the PKCS#7 from a path, and Root picks the CA as subject.
    KeyStoreEntry file = new KeyStoreEntry(11, path("chain.p7b").getBytes(), "", "Root");
    assertEquals("O=\"Dept, Unit\", CN=leaf", blob.getSubjectName());
    assertEquals("C=US, O=Test CA, CN=Root", file.getSubjectName());
    assertEquals(2, blob.getCertificates().length);
  }

  @Test
  void sshPublicKeys() throws Exception {
    PublicKey fromPem = new KeyStoreEntry(6, read("id_rsa"), "", "*").getPublicKey();
    // Type 10 reads both the OpenSSH and the RFC 4716 public key, each matching the key from the
    // private PEM.
    assertEquals(fromPem, new KeyStoreEntry(10, read("id_rsa.pub"), "", "*").getPublicKey());
    assertEquals(fromPem, new KeyStoreEntry(10, read("id_rsa.rfc"), "", "*").getPublicKey());
  }

  @Test
  void unsupportedTypeAndMissingCertificate() throws Exception {
    // Type 1 is refused with 271 for a PEM, and a subject matching no certificate gives 272.
    assertEquals(271, assertThrows(ConnectionException.class,
        () -> new KeyStoreEntry(1, read("leaf.pem"), "", "*")).getCode());
    assertEquals(272, assertThrows(ConnectionException.class,
        () -> new KeyStoreEntry(7, read("leaf.pem"), "", "nobody")).getCode());
  }
}
