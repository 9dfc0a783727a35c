package GalteDex;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Vector;

/**
 * Contains all information on a certificate or raw key store entry.
 * <p>
 * The certificate can be read directly after creation, or the contents
 * can be set by using the {@link #setCertificate
 * setCertificate} method.
 */
public class KeyStoreEntry extends EntryBase {
	
    /** 
     * <b>KeyUsage</b> bit values.
     */
    protected static final int[] KEY_USAGE_VALUES = {128, 64, 32, 16, 8, 4, 2, 1};

    /** 
     * <b>KeyUsage</b> names.
     */
    protected static final String[] KEY_USAGE_NAMES = {"Digital Signatures", "Key Authentication", "Key Encryption",
            "Data Encryption", "Key Agreement", "Certificate Signing", "Key Signing", "Encryption Only"};

	/**
	 * The current certificate data.
	 * 
	 * @see #getCertificateBytes
	 */
	private byte[] encodedCertificate = EMPTY_DATA;

    /**
     * The store name.
     */
    private byte[] storeNameBytes = BufferCodec.toBytes("MY");
    
    /**
     * Password passed to the private key lookup.
     */
    private String keyPassword = "";

	/**
	 * Stored password.
	 */
	private String password = "";

	/**
	 * The subject selector given at initialization. getPublicKey also passes it as the subject
	 * name.
	 */
	private String subject = "";

	/**
	 * The certificate index in the data store.
	 */
	private int certIndex = -1;

	/** 
	 * The store type.
	 */
	private int storeType = 0;

	/**
	 * Never null after construction: each constructor and setCertificate assigns it.
	 */
	private CertificateInfo keyInfo = null;

	private Vector extraCertificates = null;

	/**
	 * Null only for an entry built without data, until setCertificate is called.
	 */
	private KeyStoreAccess store = null;
 
	/**
	 * True only for the constructor without data.
	 */
	private boolean empty = false;
  
    /**
     * True when the class is initialized.
     */
    private boolean initialized = false;
    
	/**
	 * Creates a <code>KeyStoreEntry</code> containing no 
	 * certificate or key data.
	 */
    public KeyStoreEntry() {
    	empty = true;
        // Set new key info reference.
        keyInfo = new CertificateInfo();
    }

	/**
     * Creates a <code>KeyStoreEntry</code> from the specified certificate
     * or key data.
     * 
     * @param fileStoreType The type of key or certificate data.
     * @param fileBuffer A file store buffer with a certificate or key.
     * @param password A password for data encryption (private keys only).
     * @param subject The subject used to select the entry.
     * @param cert An optional certificate in PEM or DER format.
     * 
	 * @throws ConnectionException if the operation fails.
     */
    public KeyStoreEntry(int fileStoreType, byte[] fileBuffer,
        String password, String subject, byte[] cert) {
    	// this() creates the key info, and empty is then cleared again.
    	this();
    	empty = false;
    	initialize (fileStoreType, fileBuffer, password, subject, cert);
    }

    /**
     * Creates a <code>KeyStoreEntry</code> from the specified certificate
     * or key data.
     * 
     * @param fileStoreType The type of key or certificate data.
     * @param fileBuffer A file store buffer with a certificate or key.
     * @param password A password for data encryption (private keys only).
     * @param subject The subject used to select the entry.
     * 
	 * @throws ConnectionException if the operation fails.
     */
    public KeyStoreEntry(int fileStoreType, byte[] fileBuffer,
        String password, String subject) {
        this(fileStoreType, fileBuffer, password, subject, EMPTY_DATA);
    }

	/**
     * Creates a <code>KeyStoreEntry</code> from the specified certificate
     * data.
     * 
     * @param fileBuffer A file store with DER encoded certificate data.
     * 
	 * @throws ConnectionException if the operation fails.
     */
    public KeyStoreEntry(byte[] fileBuffer) {
        // DER data uses store type 9, with "*" to select any certificate.
        this(9, fileBuffer, "", "*", EMPTY_DATA);
    }

	/**
     * Creates a <code>KeyStoreEntry</code> from the specified certificate
     * data.
     * 
     * @param fileBuffer A file store with PEM encoded certificate data.
     * 
	 * @throws ConnectionException if the operation fails.
     */
    public KeyStoreEntry(String fileBuffer) {
        // PEM text uses store type 8, with "*" to select any certificate.
        this(8, BufferCodec.toBytes(fileBuffer), "", "*", EMPTY_DATA);
    }

	/**
	 * Initializes this object with the specified certificate, file, 
	 * or key data.
	 * 
	 * @param fileStoreType The type of key or certificate data.
     * @param fileBuffer A file store buffer with a certificate or key.
     * @param password A password for data encryption (private keys only).
     * @param subject The subject used to select the entry.
     * @param cert An optional certificate in PEM or DER format.
     * 
	 * @throws ConnectionException if the operation fails.
	 */
	private void initialize (int fileStoreType, byte[] fileBuffer,
	    String password, String subject, byte[] cert) {
		storeType = fileStoreType;
	    storeNameBytes = BufferCodec.copy(fileBuffer);
	    this.password = password;
	    this.subject = subject;
	    this.encodedCertificate = BufferCodec.copy(cert);
	    this.keyPassword = password;

		// Order matters. Types 11 and 12 are checked before forceDefaultStore, and types 4 and 5
		// before the ">= 6" branch. Types 0, 1 and negatives are refused.
		if (storeType == 11 || storeType == 12) {
			store = new Pkcs7Certificates();
		} else if (ConnectionBase.forceDefaultStore || storeType == 5 || storeType == 4) {
			store = new CertificateStore();
		} else if (storeType >= 6) {
			store = new PemCertificateStore();
			// For types other than 6 and 8, a non-empty buffer replaces the cert argument as the
			// certificate bytes.
			if (fileBuffer.length > 0 && storeType != 6 && storeType != 8) {
				this.encodedCertificate = BufferCodec.copy(fileBuffer);
			}
		} else if (storeType == 3 || storeType == 2) {
			store = new BasicCertificateStore();
		} else {
			throw new ConnectionException (
					271,
					"Store type not supported.");			
		}
    	// The store must be loaded before the info request, which may throw when nothing matches.
    	store.load (fileStoreType, fileBuffer, password);    	
    	keyInfo = store.getCertificateInfo (subject, cert);
    	// Set only after both loading and the info request have succeeded.
    	initialized = true;
	}
		
	/**
	 * Returns the certificate chain, or <code>null</code> if there is
	 * no store.
	 *
	 * @return The certificate chain.
	 */
	public Certificate[] getCertificates() {
		if (store == null) {
			return null;
		}
		return store.getX509Chain (keyInfo.getEntryName());
	}

	/**
	 * Returns the certificate data, PEM encoded unless the store
	 * type is 10.
	 *
	 * @return Certificate data, or a zero length array if none is set.
	 */
	public byte[] getCertificateBytes() {
		// Built on first use and then cached. Type 10 keeps the raw key bytes; other types are
		// wrapped as PEM.
		if (encodedCertificate == null || encodedCertificate.length == 0) {
			byte[] keyBytes = getEncodedKey();
			if (storeType == 10) {
				encodedCertificate = keyBytes;
			} else if (keyBytes.length > 0) {
				encodedCertificate = BufferCodec.toPem(keyBytes, "CERTIFICATE");
			}
		}
		return encodedCertificate;
	}

	/**
	 * Returns the encoded key data.
	 * 
	 * @return The encoded key format data (binary).
	 */
	public byte[] getEncodedKey() {
		if (keyInfo == null) {
			return EMPTY_DATA;
		}
		return keyInfo.getEncoded();
	}

	/**
	 * Returns the algorithm from the certificate.
	 * 
	 * @return Algorithm string.
	 */
	public String getAlgorithm() {
		if (keyInfo == null) {
			return subject;
		}
		return keyInfo.getAlgorithm();
	}

	/**
	 * Returns the subject name of the entity to which this certificate 
	 * is associated.
	 *
	 * @return Name of the certificate subject.
	 */
	public String getSubjectName() {
		if (keyInfo == null) {
			return "";
		}
		return keyInfo.getSubjectName();
	}

    /**
     * Returns the value the store reports for this entry, or an empty
     * string if there is no store.
     * 
     * @return The store value.
     */
    public String getStoreName() {
    	if (store == null) {
    		return "";
    	}
        return store.getPassphrase (keyInfo.getEntryName());
    }

	/**
	 * Returns the key format of this entry.
	 *
	 * @return The format used for the key content.
	 */
	public String getKeyFormat() {
		if (keyInfo == null) {
			return "";
		}
		return keyInfo.getKeyFormat();
	}

	/**
	 * Returns the serial number of the certificate.
	 *
	 * @return Certificate serial number.
	 */
	public String getSerialName() {
		if (keyInfo == null) {
			return "";
		}
		return keyInfo.getSerial();
	}

	/**
	 * Returns a basic information string on this object. 
	 * 
	 * @return Basic information.
	 */
	public String getInfo() {
		return keyInfo.getInfo();
	}

	/**
	 * Returns the private key if one exists.
	 *
	 * @return The private key, or <code>null</code> if there is no store.
	 */
	public PrivateKey getPrivateKey () {
    	if (store == null) {
    		return null;
    	}
		// The keyPassword field is passed as the password argument.
		return store.getPrivateKey (keyInfo.getEntryName(), keyPassword);
	}

    /**
     * Returns a <code>PublicKey</code> containing the key data from 
     * this certificate.
     * 
     * @return PublicKey data.
     */
    public PublicKey getPublicKey () {
    	if (store == null) {
    		return null;
    	}
        // The subject field is passed as the subject name, and the certificate bytes as the data
        // to match.
        return store.getPublicKey (subject, encodedCertificate);
    }

    /**
     * Returns the underlying RSA private key.
     */
    private RSAPrivateKey getRsaPrivateKey() {
        PrivateKey key = getPrivateKey();
        // instanceof is also false for null, so a missing key throws as well.
        if (!(key instanceof RSAPrivateKey)) {
            throw new ConnectionException (0,
                "Private key found with algorithm other than RSA.");
        }
        return (RSAPrivateKey)key;
    }
    
    /**
     * Returns the RSA private key exponent.
     * 
     * @return The private exponent bytes.
     */
    public byte[] getPrivateExponent2 () {
        // toByteArray gives two's-complement bytes and may add a leading zero byte. A 2048-bit
        // value with its top bit set gives 257 bytes.
        return getRsaPrivateKey().getPrivateExponent().toByteArray();
    }
   
    /**
     * Returns the RSA private key modulus.
     * 
     * @return The modulus bytes.
     */
    public byte[] getModulus2 () {
        return getRsaPrivateKey().getModulus().toByteArray();
    }
   
    /**
     * Sets the certificate data and initializes this object with
     * the specified Java X.509 certificate object.
     *
     * @param certificate An X.509 certificate
     * 
	 * @throws ConnectionException if an error occurs reading the 
	 * X.509 certificate data.
     */
    public void setCertificate (X509Certificate certificate) {
    	// An existing store is reused, and a PemCertificateStore refuses added certificates.
    	if (store == null) {
    		store = new CertificateStore();
    	}
    	store.addCertificate (certificate);
    	keyInfo = store.getCertificateInfo (certificate.getSubjectDN().getName(), EMPTY_DATA);
    	// getCertificateBytes builds the data again from the new certificate.
    	encodedCertificate = EMPTY_DATA;
    }

	
	/**
	 * Creates a clone of this <code>KeyStoreEntry</code>.
	 * 
	 * @return The cloned object.
	 * 
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
