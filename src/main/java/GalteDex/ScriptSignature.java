/*
 * Produces and checks the signature block that ends a signed script. init stores the text that
 * both operations read. sign hashes that text, signs the hash and other with the key file's
 * private key, and appends the block. verify splits the text at the last marker, rehashes the part
 * before it, and checks both the stored hash and the signature against the certificate's public
 * key. Each hash call sets the hash field and hashDescriptor, so getHash reflects the last sign or
 * verify.
 */
package GalteDex;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

/**
 * Signs a script's text with a private key and verifies it with a certificate. The signed script
 * is the text, a newline, and a comment block that ends it:
 * <pre>
 * &lt;!--rsb:signature sigtype="hash-exact" hash="HEX" other="BASE64" value="BASE64"--&gt;
 * </pre>
 * hash is the hex SHA-256 of the text's UTF-8 bytes; value is the SHA256with(RSA|DSA|ECDSA)
 * signature of hash, a newline and other. The key is a PEM file or a PFX file with no password.
 */
public class ScriptSignature {

    /**
     * The leading newline puts the block on its own line. verify splits at the last occurrence, so
     * an earlier copy of this marker inside the script text stays part of the script.
     */
    static final String MARKER = "\n<!--rsb:signature ";

    /** How the hash covers the script. */
    public static class HashDescriptor {
        private String semantic = "";

        public String getSemantic() {
            return semantic;
        }
    }

    public HashDescriptor hashDescriptor = new HashDescriptor();
    private String data = "";
    private String hash = "";

    public ScriptSignature(Object context) {
    }

    /**
     * Only the text is kept, and null becomes "". sign and verify both read it, so this must be
     * called first.
     */
    public void init(Object a, Object b, String data, Object c, Object d) {
        this.data = data == null ? "" : data;
    }

    public String getHash() {
        return hash;
    }

    /** Returns the signed script. */
    public String sign(String sigtype, String key, String other) {
        if (sigtype == null) {
            sigtype = "hash-exact";
        }
        if (other == null) {
            other = "";
        }
        // Must run before signedBytes, which reads the hash field this sets.
        hash(sigtype, data);
        byte[] file = readFile(key);
        String text = new String(file, StandardCharsets.ISO_8859_1);
        // The file's kind is chosen by whether it contains a PEM header, and it is opened with an
        // empty password.
        KeyStoreEntry entry = new KeyStoreEntry(text.contains("-----BEGIN") ? 7 : 5, file, "", "*");
        PrivateKey privateKey = entry.getPrivateKey();
        if (privateKey == null) {
            throw new ConnectionException(280, "No private key found in " + key + ".");
        }
        try {
            Signature s = Signature.getInstance(algorithm(privateKey.getAlgorithm()));
            s.initSign(privateKey);
            s.update(signedBytes(other));
            // For other "x", the block ends the text as: newline, <!--rsb:signature
            // sigtype="hash-exact" hash="<hex>" other="eA==" value="<base64>"-->, newline.
            return data + MARKER + "sigtype=\"" + sigtype + "\" hash=\"" + hash + "\" other=\""
                    + base64(other.getBytes(StandardCharsets.UTF_8)) + "\" value=\"" + base64(s.sign()) + "\"-->\n";
        } catch (Exception e) {
            throw new ConnectionException(e, 280, "Could not sign the script: " + e.getMessage());
        }
    }

    /** Verifies the signed script against the certificate (the file, or cert when given); returns other. */
    public String verify(String certificateFile, byte[] cert) {
        int at = data.lastIndexOf(MARKER);
        if (at < 0) {
            throw new ConnectionException(280, "The script is not signed.");
        }
        String script = data.substring(0, at);
        String block = data.substring(at + MARKER.length());
        String sigtype = field(block, "sigtype");
        String other = new String(Base64.getDecoder().decode(field(block, "other")), StandardCharsets.UTF_8);
        // Hashes only the part before the marker, which is exactly the data that sign hashed
        // before appending the block.
        hash(sigtype, script);
        if (cert == null) {
            cert = readFile(certificateFile);
        }
        boolean pem = new String(cert, StandardCharsets.ISO_8859_1).contains("-----BEGIN");
        PublicKey publicKey = new KeyStoreEntry(pem ? 7 : 9, cert, "", "*").getPublicKey();
        boolean ok;
        try {
            Signature s = Signature.getInstance(algorithm(publicKey.getAlgorithm()));
            s.initVerify(publicKey);
            s.update(signedBytes(other));
            // The hash is compared first, so a mismatch skips the signature check. Both sides sign
            // hash, newline, other, so a changed other also fails verification.
            ok = hash.equals(field(block, "hash")) && s.verify(Base64.getDecoder().decode(field(block, "value")));
        } catch (Exception e) {
            throw new ConnectionException(e, 280, "Could not verify the signature: " + e.getMessage());
        }
        if (!ok) {
            throw new ConnectionException(280, "The signature does not match the script.");
        }
        return other;
    }

    private void hash(String sigtype, String text) {
        // Any sigtype other than hash-exact is rejected before a key or certificate is read.
        if (!sigtype.equals("hash-exact")) {
            throw new ConnectionException(280, "Unsupported signature type: " + sigtype);
        }
        hashDescriptor.semantic = "SHA-256 of the exact script text";
        // Lowercased so that the hex written by sign compares equal in verify.
        hash = CryptoUtil.fingerprint("SHA-256", text.getBytes(StandardCharsets.UTF_8)).toLowerCase();
    }

    private byte[] signedBytes(String other) {
        return (hash + "\n" + other).getBytes(StandardCharsets.UTF_8);
    }

    private static String algorithm(String keyAlgorithm) {
        // Maps the JCA key algorithm to a signature name: RSA gives SHA256withRSA, DSA gives
        // SHA256withDSA, EC gives SHA256withECDSA.
        return "SHA256with" + (keyAlgorithm.equals("EC") ? "ECDSA" : keyAlgorithm);
    }

    private static String base64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /**
     * Returns the text between name=" and the next quote. For example, sigtype="hash-exact" starts
     * at index 0, which skips 9 characters and yields hash-exact.
     */
    private static String field(String block, String name) {
        int i = block.indexOf(name + "=\"");
        if (i < 0) {
            throw new ConnectionException(280, "The signature has no " + name + ".");
        }
        i += name.length() + 2;
        return block.substring(i, block.indexOf('"', i));
    }

    private static byte[] readFile(String name) {
        // A null name fails before any file access. Any read error becomes the same error with the
        // file name.
        if (name == null) {
            throw new ConnectionException(303, "No key or certificate file given.");
        }
        try {
            return Files.readAllBytes(new File(name).toPath());
        } catch (Exception e) {
            throw new ConnectionException(303, "Could not open file (" + name + ").");
        }
    }
}
