package GalteDex;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PEM and Base64 reading, key decryption, fingerprints and OID names for the certificate stores.
 */
class CryptoUtil {

    /**
     * A PEM or SSH2 block. Groups: 0 the block, 3 the PEM type (none for SSH2 blocks), 5 the key
     * format ("RSA PRIVATE"), 7 the entity (PRIVATE, PUBLIC, ENCRYPTED PRIVATE), 8 the header
     * lines, 9 the Base64 body.
     */
    static final RegexMatch PEM_PATTERN = new RegexMatch(
            "(-----|---- )BEGIN (SSH2 )?(?:(?<=-----BEGIN )(?=([A-Z0-9 ]+?)-----))?"
            + "((((?:[A-Z0-9]+ )*?)((?:ENCRYPTED )?PRIVATE|PUBLIC)) KEY|[A-Z0-9 ]+?) ?-{4,5}\\r?\\n"
            + "((?:[A-Za-z][\\w-]*:[^\\r\\n]*\\r?\\n)*)\\s*([A-Za-z0-9+/=\\s]*?)\\s*-{4,5} ?END [^\\r\\n]*?-{4,5}");

    /** A header line: group 1 the name, group 2 the value. */
    static final RegexMatch HEADER_PATTERN = new RegexMatch("([A-Za-z][\\w-]*):[ \\t]*([^\\r\\n]*)");

    /** An OpenSSH public key line: group 2 the Base64 key. */
    static final RegexMatch TRUSTED_KEY_PATTERN = new RegexMatch("(ssh-rsa|ssh-dss)\\s+([A-Za-z0-9+/=]+)");

    /** Decodes Base64 text; other text (PEM) comes back as its bytes. */
    static byte[] decodeBase64(String text) {
        if (TextFormat.isBase64(text)) {
            return Base64.getMimeDecoder().decode(text);
        }
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Decodes Base64 bytes; binary data (DER) comes back unchanged. */
    static byte[] decodeBase64Data(byte[] data) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        return TextFormat.isBase64(text) ? Base64.getMimeDecoder().decode(text) : data;
    }

    /** The body of the first PEM block. */
    static byte[] decodePem(byte[] data) {
        RegexMatch m = PEM_PATTERN.match(new String(data, StandardCharsets.ISO_8859_1));
        return m.found() ? Base64.getMimeDecoder().decode(m.group(9)) : data;
    }

    static byte[] fromHex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * Decrypts key data. PEM: the DEK-Info cipher (DES-CBC, DES-EDE3-CBC, AES-*-CBC) with the
     * OpenSSL key from MD5 over the password and the first 8 IV bytes. SSH2: "3des-cbc" with the
     * key from MD5 over the password, zero IV; "none" is plain. No cipher: the data as it is.
     */
    static byte[] decryptKey(byte[] data, String password, String cipherName, byte[] iv, boolean ssh2) {
        if (cipherName == null || cipherName.equalsIgnoreCase("none")) {
            return data;
        }
        String name = cipherName.toUpperCase();
        String alg = name.startsWith("AES") ? "AES" : name.startsWith("DES-EDE3") || ssh2 ? "DESede" : "DES";
        int keyLength = alg.equals("AES") ? Integer.parseInt(name.substring(4, 7)) / 8 : alg.equals("DES") ? 8 : 24;
        if (ssh2) {
            iv = new byte[8];
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] pwd = password.getBytes(StandardCharsets.UTF_8);
            byte[] key = new byte[0];
            byte[] d = new byte[0];
            while (key.length < keyLength) {
                if (ssh2) {
                    md5.update(pwd);
                    md5.update(key);
                } else {
                    md5.update(d);
                    md5.update(pwd);
                    md5.update(iv, 0, 8);
                }
                d = md5.digest();
                byte[] k = Arrays.copyOf(key, key.length + d.length);
                System.arraycopy(d, 0, k, key.length, d.length);
                key = k;
            }
            Cipher c = Cipher.getInstance(alg + "/CBC/" + (ssh2 ? "NoPadding" : "PKCS5Padding"));
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, keyLength), alg), new IvParameterSpec(iv));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new ConnectionException(280, "Error decoding key: password was incorrect.");
        }
    }

    /** Hex digest of the data, upper case. */
    static String fingerprint(String algorithm, byte[] data) {
        try {
            return ByteStrings.describe(MessageDigest.getInstance(algorithm).digest(data));
        } catch (Exception e) {
            throw new ConnectionException(e, 0, e.getMessage());
        }
    }

    private static final String[] OID_NAMES = {
        "2.5.4.3", "CN", "2.5.4.6", "C", "2.5.4.7", "L", "2.5.4.8", "S", "2.5.4.9", "STREET",
        "2.5.4.10", "O", "2.5.4.11", "OU", "2.5.4.5", "SERIALNUMBER", "1.2.840.113549.1.9.1", "E",
        "0.9.2342.19200300.100.1.25", "DC"
    };

    /** The short name of a name attribute OID, or null. */
    static String oidName(String oid) {
        for (int i = 0; i < OID_NAMES.length; i += 2) {
            if (OID_NAMES[i].equals(oid)) {
                return OID_NAMES[i + 1];
            }
        }
        return null;
    }

    static Certificate toCertificate(byte[] der) {
        try {
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            throw new ConnectionException(e, 271, "Invalid certificate.");
        }
    }
}
