/*
 * Wraps a JDK KeyStore that starts empty and is filled by load from a file or from bytes, or by
 * addCertificate. Lookups go through find, which walks every alias's chain, picks an entry and
 * records each CA certificate's chain tail in tails. getX509Chain checks tails before the
 * KeyStore, so an entry name such as "alias/1" resolves only after find has run.
 * getCertificateInfo, getPublicKey and getPrivateKey use these names, and JDK failures surface as
 * ConnectionException with code 271, 272 or 280.
 */
package GalteDex;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A store over a JDK KeyStore: PKCS #12 (PFX) here, JKS in BasicCertificateStore. Store types 2
 * and 4 give a file name, 3 and 5 the store data. It is also the store that setCertificate fills.
 */
public class CertificateStore implements KeyStoreAccess {

    protected KeyStore keyStore;

    /** The file name for store types 2 and 4, else empty. */
    private String name = "";

    /** The chains that start at a CA certificate of an alias's chain, by entry name (see find). */
    private Hashtable tails = new Hashtable();

    CertificateStore() {
        // With no type given the store is PKCS #12.
        this("PKCS12");
    }

    protected CertificateStore(String type) {
        try {
            keyStore = KeyStore.getInstance(type);
            // A KeyStore must be loaded before any other call works; loading null gives an empty
            // store of that type.
            keyStore.load(null, null);
        } catch (Exception e) {
            throw new ConnectionException(e, 271, "Cannot open certificate store: " + e.getMessage());
        }
    }

    public void load(int storeType, byte[] buffer, String password) {
        InputStream in = null;
        try {
            // For file types the buffer holds the file name as UTF-8 text, which getPassphrase
            // later returns.
            name = storeType == 2 || storeType == 4 ? new String(buffer, "UTF-8") : "";
            in = storeType == 2 || storeType == 4 ? new FileInputStream(name) : new ByteArrayInputStream(buffer);
            // Loading replaces every entry the store held before.
            keyStore.load(in, password.toCharArray());
        } catch (IOException e) {
            // The JDK reports a wrong PKCS #12 password as an IOException caused by
            // UnrecoverableKeyException, so that case gets code 280 and other read errors get 271.
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new ConnectionException(e, 280, "Error decoding key: password was incorrect.");
            }
            throw new ConnectionException(e, 271, "Cannot open certificate store: " + e.getMessage());
        } catch (Exception e) {
            throw new ConnectionException(e, 271, "Cannot open certificate store: " + e.getMessage());
        } finally {
            // Closing in finally releases the file even when loading fails; an error from close is
            // dropped.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The entry chosen by the same rules as PemCertificateStore, or null. Each alias's chain is
     * walked: "*" takes aliases only, while a subject or the certificate's bytes may choose a CA
     * certificate of a chain too, named by the alias, "/" and its place in the chain.
     */
    private String find(String subjectName, byte[] match) throws Exception {
        String found = null;
        // Matches override each other in alias order: an exact subject or the "*" rule always
        // replaces the pick, a substring match counts only while nothing is picked, and equal DER
        // bytes replace any pick. With "*" the last alias enumerated wins.
        for (String alias : Collections.list(keyStore.aliases())) {
            Certificate[] chain = getX509Chain(alias);
            for (int i = 0; i < chain.length; i++) {
                X509Certificate cert = (X509Certificate)chain[i];
                // The chain's first certificate is named by the alias alone; a CA certificate at
                // place 2 becomes "alias/2".
                String entry = i == 0 ? alias : alias + "/" + i;
                if (i > 0) {
                    // The tail starts at that CA certificate, so getX509Chain("alias/2")[0] is the
                    // CA certificate itself.
                    tails.put(entry, Arrays.copyOfRange(chain, i, chain.length));
                }
                String subject = cert.getSubjectDN().getName();
                // The && binds first: "*" takes only an alias's own certificate, while an equal
                // subject (any case) takes any place in the chain. For "acme", "CN=Acme Ltd" is
                // only a substring match, but a later "acme" subject is an exact one.
                if (subjectName.equals("*") && i == 0 || subject.equalsIgnoreCase(subjectName)) {
                    found = entry;
                } else if (found == null && subject.toLowerCase().indexOf(subjectName.toLowerCase()) > -1) {
                    found = entry;
                }
                // A null or empty match array never selects anything.
                if (match != null && match.length > 0 && Arrays.equals(match, cert.getEncoded())) {
                    found = entry;
                }
            }
        }
        return found;
    }

    public CertificateInfo getCertificateInfo(String subjectName, byte[] match) {
        try {
            String alias = find(subjectName, match);
            if (alias == null) {
                // Code 272 marks no matching entry, apart from the 271 used for store errors.
                throw new ConnectionException(272, "Cannot find specified certificate.");
            }
            // Place 0 of the chain is the entry's own certificate, or the CA certificate for an
            // "alias/n" name.
            X509Certificate cert = (X509Certificate)getX509Chain(alias)[0];
            CertificateInfo info = new CertificateInfo();
            byte[] der = cert.getEncoded();
            PublicKey key = cert.getPublicKey();
            info.setEncoded(der);
            info.setAlias(alias);
            info.setSubject(cert.getSubjectDN().getName());
            info.setIssuer(cert.getIssuerDN().getName());
            // The serial is upper-case hex without leading zeros: serial 255 gives "FF".
            info.setSerialNumber(cert.getSerialNumber().toString(16).toUpperCase());
            info.setNotBefore(DateUtil.format(cert.getNotBefore(), "dd-MMM-yyyy HH:mm:ss"));
            info.setNotAfter(DateUtil.format(cert.getNotAfter(), "dd-MMM-yyyy HH:mm:ss"));
            info.setKeyAlgorithm(key.getAlgorithm());
            // The size is the RSA modulus's bit length or the DSA prime p's bit length; any other
            // key type reports 0.
            info.setKeySize(key instanceof RSAKey ? ((RSAKey)key).getModulus().bitLength()
                    : key instanceof DSAKey ? ((DSAKey)key).getParams().getP().bitLength() : 0);
            info.setSignatureAlgorithm(cert.getSigAlgName());
            info.setVersion("V" + cert.getVersion());
            info.setMd5Fingerprint(CryptoUtil.fingerprint("MD5", der));
            info.setSha1Fingerprint(CryptoUtil.fingerprint("SHA1", der));
            Vector extensions = new Vector();
            // The JDK gives null here only when the certificate has no extensions, so the
            // non-critical set read below is then non-null as well.
            if (cert.getCriticalExtensionOIDs() != null) {
                for (String oid : cert.getCriticalExtensionOIDs()) {
                    extensions.add(new ExtensionEntry(oid, cert.getExtensionValue(oid)));
                }
                for (String oid : cert.getNonCriticalExtensionOIDs()) {
                    extensions.add(new ExtensionEntry(oid, cert.getExtensionValue(oid)));
                }
            }
            info.setExtensions(extensions);
            return info;
        } catch (ConnectionException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectionException(e, 271, "Cannot open certificate store: " + e.getMessage());
        }
    }

    public Certificate[] getX509Chain(String alias) {
        // Tails recorded by find take precedence over the KeyStore.
        if (tails.containsKey(alias)) {
            return (Certificate[])tails.get(alias);
        }
        try {
            Certificate[] chain = keyStore.getCertificateChain(alias);
            // A trusted-certificate entry has no chain, so its single certificate serves as a
            // chain of one.
            if (chain == null && keyStore.getCertificate(alias) != null) {
                chain = new Certificate[] {keyStore.getCertificate(alias)};
            }
            // An unknown alias gives an empty array instead of null.
            return chain == null ? new Certificate[0] : chain;
        } catch (Exception e) {
            throw new ConnectionException(e, 271, "Cannot open certificate store: " + e.getMessage());
        }
    }

    /** The store's name: its file name (types 2 and 4), else empty. */
    public String getPassphrase(String subjectName) {
        return name;
    }

    public PrivateKey getPrivateKey(String alias, String password) {
        try {
            // An entry with no key gives null; a wrong password gives code 280.
            return keyStore.isKeyEntry(alias) ? (PrivateKey)keyStore.getKey(alias, password.toCharArray()) : null;
        } catch (Exception e) {
            throw new ConnectionException(e, 280, "Error decoding key: password was incorrect.");
        }
    }

    public PublicKey getPublicKey(String subjectName, byte[] certificate) {
        try {
            String alias = find(subjectName, certificate);
            // The given certificate bytes serve as find's DER match.
            return alias == null ? null : getX509Chain(alias)[0].getPublicKey();
        } catch (Exception e) {
            throw new ConnectionException(e, 271, "Cannot open certificate store: " + e.getMessage());
        }
    }

    /** Makes the certificate the store's only entry. */
    public void addCertificate(X509Certificate certificate) {
        try {
            // Reloading with null empties the store first, so "cert" ends up as its only entry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("cert", certificate);
        } catch (Exception e) {
            throw new ConnectionException(e, 271, "Cannot open certificate store: " + e.getMessage());
        }
    }
}
