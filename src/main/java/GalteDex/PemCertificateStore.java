package GalteDex;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Vector;

/**
 * Certificate and key store read from file data.
 */
public class PemCertificateStore extends ConnectionBase implements KeyStoreAccess {

    /**
     * Holder for the key read from the store.
     */
    protected KeyHolder keyHolder = null;

    /**
     * The certificate alias.
     */
    protected String alias = "";

    /**
     * The password.
     */
    protected String password = "";

    /**
     * The store certificates.
     */
    @SuppressWarnings("rawtypes")
	protected Vector certificates = new Vector();

    /**
     * Subject of the last certificate info request.
     */
    protected String subjectName = "";

    /**
     * The store type.
     */
    protected int storeType = 0;

    /**
     * Cached certificate information.
     */
    protected byte[] cachedInfo = EMPTY_BYTES;

    protected byte[] backupData = EMPTY_BYTES;
    
    /**
     * Binary data of the public key, if this was loaded.
     */
    protected byte[] publicKeyData = EMPTY_BYTES;

    /**
     * The key format of the last key read ("RSA PRIVATE", "SSH2 PUBLIC"...), or empty.
     */
    protected String keyFormat = "";

    /**
     * Creates a new <code>PemCertificateStore</code>.
     */
    protected PemCertificateStore() {
        super(new Object());
    }

    /**
     * Initializes this object with the specified file store buffer.
     * 
     * @param storeType The type of store.
     * @param fileBuffer The file store buffer.
     * @param password The password. 
     */
    public void load(int storeType, byte[] fileBuffer, String password) {
        // The password is stored before parsing because parseStore reads this field to decide
        // whether a key block without a PEM type is private.
        this.password = password;
        this.storeType = storeType;
        parseStore(storeType, fileBuffer);
    }

    /**
     * Does nothing for this store.
     */
    public void reset() {
    }

    /**
     * Parses the store contents. This
     * may be one or more PEM blocks. 
     * 
     * @param storeType The type of store.
     * @param fileBuffer The file store buffer.
     */
    private void parseStore(int storeType, byte[] fileBuffer) {
        // The text form is built first so that type 10 data can be tested for Base64 before any
        // decoding.
        String fileString = BufferCodec.toText(fileBuffer);
        // Types 6 and 8 are always Base64-decoded once. Type 10 is decoded only when the whole
        // text is Base64. The text is then rebuilt so the PEM search below sees the decoded
        // content.
        if (storeType == 6 || storeType == 8 ||
        		(storeType == 10 && TextFormat.isBase64(fileString))) {
        	fileBuffer = CryptoUtil.decodeBase64(fileString);
            fileString = BufferCodec.toText(fileBuffer);
        }
        
        // Every PEM block is handled in turn. Certificate blocks are appended, but each key block
        // replaces keyHolder, so the last key block in the data wins.
        RegexMatch pem = CryptoUtil.PEM_PATTERN.match(fileString);
        if (pem.found()) {
            do {
                String line = pem.group(0);
                String type = pem.group(3);
                String keyName = pem.group(5);
                String entity = pem.group(7);
                String attributes = pem.group(8);
                String data = pem.group(9);
                // A block without a PEM type is refused for types 6 to 9. For type 10 its key name
                // becomes "SSH2 " plus the entity. For other types the key name stays as found.
                if (type == null || type.length () == 0) {
                    switch (storeType) {
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            throw new ConnectionException(271, 
                                "Cannot open certificate store: public key encoding method is unknown.");
                        case 10:
                            keyName = "SSH2 " + entity;
                            break;
                    }
                    // Without a PEM type, a password means private key data.
                    if (password != null && password.length() > 0) {
                        entity = "PRIVATE";
                    } else {
                        entity = "PUBLIC";
                    }
                }
                // The type test ignores case and needs a non-null type, so untyped blocks always
                // take the key branch.
                if (type != null && type.equalsIgnoreCase("CERTIFICATE")) {
                    CertificateEntry entry = new CertificateEntry();
                    entry.certificate = toCertificate(CryptoUtil.decodeBase64Data(BufferCodec.toBytes(data)));
                    certificates.add (entry);
                } else {
                    // Only public key blocks keep their full matched PEM text. A non-empty
                    // publicKeyData later makes getCertificateInfo report this key instead of a
                    // certificate.
                    if (BufferCodec.sameText(entity, "PUBLIC")) {
                    	// Save the public key data.
                    	publicKeyData = BufferCodec.toBytes(line);
                    }
                    // The alias field is passed as the key's subject name.
                    keyHolder = parseKeyText (data, password, attributes, entity,
                            keyName, alias);
                    keyFormat = keyName;
                }
            } while (pem.findNext());
        } else if (storeType == 8 || storeType == 9) {
            try {
                CertificateEntry entry = new CertificateEntry();
                entry.certificate = toCertificate(CryptoUtil.decodeBase64Data(fileBuffer));
                certificates.add(entry);
            } catch (ConnectionException ge) {
                // The decoding failure is kept as the cause, but the caller always sees code 271.
                throw new ConnectionException(ge,
                    271,
                    "Invalid certificate.");
            } 

        } else if (storeType == 10) {
        	// If the trusted-key pattern matches, only its second group is parsed. Otherwise the
        	// whole buffer is parsed as an SSH2 public key with no password.
        	RegexMatch sshTrustedFile = CryptoUtil.TRUSTED_KEY_PATTERN.match(fileString);
        	if (sshTrustedFile.found()) {
        		fileBuffer = BufferCodec.toBytes (sshTrustedFile.group(2));
        	}
        	publicKeyData = fileBuffer;
            keyHolder = parseKeyData (fileBuffer, "", "", "PUBLIC",
                    "SSH2 PUBLIC", alias);
            keyFormat = "SSH2 PUBLIC";

        } else {
            // Any other store type with no PEM block cannot be read.
            throw new ConnectionException(271, 
                "Cannot open certificate store: could not read store data.");
        }
    }
    
    /**
     * Converts the specified certificate buffer into a
     * <code>CertificateStructure</code> object.
     * 
     * @param certificateBuffer The certificate data.
     * @return A <code>CertificateStructure</code> object.
     */
    private CertificateStructure toCertificate(byte[] certificateBuffer) {
        CertificateStructure certificate = new CertificateStructure();
        certificate.decode (certificateBuffer);
        return certificate;
    }

    /**
     * Converts the key text to bytes and parses the key.
     * 
     * @param keyText The key data text.
     * @param password The password used to decrypt the private key data.
     * @param dataAttributes Data output attributes with encryption 
     * algorithm information, or <code>null</code>.
     * @param type The type of key, PUBLIC or PRIVATE.
     * @param keyFormatString The key format.
     * @param subjectName The subject name, if the store contains a certificate.
     * @return A key holder for the key.
     */
    private static KeyHolder parseKeyText(String keyText,
        String password, String dataAttributes, String type, String keyFormatString, 
        String subjectName) {
        byte[] keyBytes = BufferCodec.toBytes(keyText);
        return parseKeyData (keyBytes, password, dataAttributes, type, keyFormatString,
                subjectName);
    }

    /**
     * Parses the key data, decrypting it if needed.
     * 
     * @param keyBytes The key data.
     * @param password The password used to decrypt the private key data.
     * @param dataAttributes Data output attributes with encryption 
     * algorithm information, or <code>null</code>.
     * @param type The type of key, PUBLIC or PRIVATE.
     * @param keyFormatString The key format.
     * @param subjectName The subject name, if the store contains a certificate.
     * @return A key holder for the key.
     */
    private static KeyHolder parseKeyData(byte[] keyBytes,
        String password, String dataAttributes, String type, String keyFormatString, 
        String subjectName) {
        boolean isPrivate = false;
        String info = null;
        byte[] cipherData = null;
        
        // Only "PRIVATE" in any case marks a private key. A null type counts as public.
        if (type != null && type.equalsIgnoreCase("PRIVATE")) {
            isPrivate = true;
        }
        KeyHolder keyHolder = null;
        // Header fields are read only when attributes are present. Fields with an empty value are
        // skipped.
        if (dataAttributes != null && dataAttributes.length() > 0) {
            RegexMatch fields = CryptoUtil.HEADER_PATTERN.match(dataAttributes);
            if (fields.found()) {
                do {
                    String name = fields.group(1);
                    String value = fields.group(2);
                    if (value != null && value.length() > 0) {
                    	value = value.trim();
                        if (name.equalsIgnoreCase ("DEK-Info")) {
                            // Cipher name, then the hex initialization vector.
                        	String[] values = BufferCodec.split (value, ",", true);
                        	info = values[0];
                        	cipherData = CryptoUtil.fromHex(values[1]);
                        }
                    }
                } while (fields.findNext());
            }
        }
        // The key text is Base64-decoded once here for every format branch below.
        byte[] decodedData = CryptoUtil.decodeBase64Data (keyBytes);
        // Format names match in any case. The SSH2 encrypted format is tested before isPrivate, so
        // it never uses the PEM DEK-Info values.
        if (keyFormatString.equalsIgnoreCase ("SSH2 ENCRYPTED PRIVATE")) {
            SshDataReader encryptedKey = new SshDataReader (decodedData);
            // The first int must equal this fixed marker, or the data is rejected.
            int marker = encryptedKey.readInt();
            if (marker != 1064303083) {
                throw new ConnectionException (271,
                    "Cannot open certificate store: invalid header in \"" + keyFormatString + "\" data.");            	
            }
            // The size field is read only to move the reader past it.
            int size = encryptedKey.readInt();
            String algorithmString = encryptedKey.readString();
            String encryption = encryptedKey.readString();
            byte[] data = encryptedKey.readBytes();
            
            keyBytes = CryptoUtil.decryptKey (data, password, encryption, null, true);
           	// The algorithm name is lowercased so the prefix tests match any case. An unmatched
           	// name leaves keyHolder null and fails below.
           	String algorithmTypeString = algorithmString.toLowerCase();
            if (algorithmTypeString.startsWith("if-modn{sign{rsa")) { 
            	keyHolder = new Ssh2RsaPrivateKey (keyBytes, subjectName);
            } else if (algorithmTypeString.startsWith("dl-modp{sign{dsa")) {
            	keyHolder = new Ssh2DsaPrivateKey (keyBytes, subjectName);
            }

        } else if (keyFormatString.equalsIgnoreCase ("SSH2 PUBLIC")) {
            // For SSH2 public keys the algorithm name comes first. The reader is then handed on,
            // positioned after that name.
            SshDataReader keyData = new SshDataReader (decodedData);
            String keyAlgorithm;
            try {
                keyAlgorithm = keyData.readString();
            } catch (ConnectionException be) {
                // A read failure here is rethrown with code 271 and a hint about PEM encoding,
                // keeping the cause.
                throw new ConnectionException(be,
                271,
                	"Cannot open certificate store: unknown key structure. Please verify that the PEM data is correctly encoded.");
            }
            if (keyAlgorithm.equalsIgnoreCase("ssh-rsa")) {
                keyHolder = new SshRsaPublicKey (keyData, subjectName);
            } else if (keyAlgorithm.equalsIgnoreCase("ssh-dss")) {
                keyHolder = new SshDsaPublicKey (keyData, subjectName);
            } else {
                throw new ConnectionException (271,
                    "Cannot open certificate store: unrecognized SSH public key algorithm.");
            }            

        } else if (isPrivate) {
            // PEM private keys are decrypted with the DEK-Info cipher and vector. Both are null
            // when no such header was present.
            keyBytes = CryptoUtil.decryptKey(decodedData, password, info, cipherData, false);
            if (keyFormatString.equalsIgnoreCase ("RSA PRIVATE")) {
                keyHolder = new RsaPrivateKey (keyBytes, subjectName);
    
            } else if (keyFormatString.equalsIgnoreCase ("DSA PRIVATE")) {
                keyHolder = new DsaPrivateKey (keyBytes, subjectName);
            } 
            
        } else {
        	// Public key.
            if (keyFormatString.equalsIgnoreCase ("RSA PUBLIC")) {
            	keyHolder = new RsaPublicKeyData (decodedData, subjectName);
            } else if (keyFormatString.equalsIgnoreCase ("DSA PUBLIC")) {
                keyHolder = new DsaPublicKeyData (decodedData, subjectName);
            }           
        }
        
        // Every branch that recognized no format reaches this check, for public and private keys
        // alike.
        if (keyHolder == null) {
            throw new ConnectionException (271,
                "Cannot open certificate store: the private key format is unknown.");
        }
        return keyHolder;
    }

    /**
     * Returns the certificate specified by the subject name,
     * or the certificate whose encoded bytes are given.
     * 
     * @param subjectName Name of the subject (certificate owner).
     * @param match Encoded certificate bytes to match, if any.
     * @return Certificate information.
     */
    @SuppressWarnings("unchecked")
	public CertificateInfo getCertificateInfo (String subjectName, byte[] match) {
        CertificateEntry entry = null;
        // Later certificates can override earlier choices. "*" ends on the last certificate. An
        // exact subject match, ignoring case, always replaces the choice. A substring match counts
        // only while nothing is chosen. For example, with [CN=test2, CN=test] and "CN=test",
        // CN=test2 is taken first, then replaced by the exact CN=test.
        for (int i = 0; i < certificates.size(); i++) {
            CertificateEntry e = (CertificateEntry)certificates.get(i);
            // subjectName must not be null; it is dereferenced for every certificate.
            String certSubjectName = getSubject(e.certificate);
            // Use "*" to ignore the subject.
            if (subjectName.equals ("*")) {
                entry = e;
            } else if (BufferCodec.sameText(certSubjectName, subjectName)) {
                entry = e;
            // Exact match not found? - check if the subject matches.
            } else if (entry == null && certSubjectName.toLowerCase().indexOf(subjectName.toLowerCase()) > -1) {
                entry = e;             
            }
            // Get encoded part of certificate and compare it with the given bytes.
            if (BufferCodec.sameBytes(match, getEncoded(e.certificate))) {
                entry = e;
            }
        }
        CertificateInfo info = new CertificateInfo();
        info.setKeyFormat(keyFormat);
        // A loaded public key takes precedence: the chosen certificate entry is then ignored.
        if (publicKeyData != null && publicKeyData.length > 0) {
            info.setEncoded(publicKeyData);
            
            // Now set the key algorithm.
            if (keyHolder.getKeyType() == 1) {
                info.setKeyAlgorithm ("RSA");
            } else if (keyHolder.getKeyType() == 2) {
                info.setKeyAlgorithm ("DSA");
            }
            // Check if the public key is in PEM text or not. 
            byte[] keyData = EMPTY_BYTES;
            // publicKeyData holds PEM text when it came from a PEM block, or raw key text from the
            // type 10 path, so each form is decoded differently.
            if (!CryptoUtil.PEM_PATTERN.match(BufferCodec.toPlainText(publicKeyData)).found()) {
            	keyData = CryptoUtil.decodeBase64Data(publicKeyData);
            } else {
            	keyData = CryptoUtil.decodePem(publicKeyData);
            }
            // Set fingerprint values.
            info.setMd5Fingerprint (CryptoUtil.fingerprint ("MD5", keyData));
            info.setSha1Fingerprint (CryptoUtil.fingerprint ("SHA1", keyData));

        } else if (entry != null) {
	        // The chosen subject is also kept in the subjectName field.
	        this.subjectName = getSubject(entry.certificate);
	        byte[] certBytes = getEncoded(entry.certificate);
	        info.setEncoded(certBytes);
	        
	        info.setNotBefore(getNotBefore(entry.certificate));
	        info.setNotAfter(getNotAfter(entry.certificate));
	        info.setExtensions(getExtensions(entry.certificate));
	        info.setIssuer(getIssuer(entry.certificate));
	        info.setAlias(entry.alias);
	        info.setKeyAlgorithm(getKeyAlgorithm(entry.certificate));
	        info.setKeySize(getKeySize(entry.certificate));
	        info.setSerialNumber(getSerialNumber(entry.certificate));
	        info.setSignatureAlgorithm(getSignatureAlgorithm(entry.certificate));
	        info.setSubject(this.subjectName);
	        // Set fingerprint values.
	        info.setMd5Fingerprint (CryptoUtil.fingerprint ("MD5", certBytes));
	        info.setSha1Fingerprint (CryptoUtil.fingerprint ("SHA1", certBytes));
	        info.setVersion(getVersion(entry.certificate));

        // Nothing was set?
        } else if (keyHolder == null) {
        	throw new ConnectionException(272,
            "Cannot find specified certificate.");        	
        }
        // Update our certificate data reference.
        cachedInfo = info.getEncoded();
        return info;
    }
    
    /**
     * Returns the certificate data.
     * 
     * @param cert The Certificate object to examine.
     * @return The certificate data.
     */
    protected byte[] getEncoded(CertificateStructure cert) {
        return BufferCodec.copy(cert.getEncoded());
    }
    
    /**
     * Returns the not before setting of the certificate.
     * 
     * @param cert The Certificate object to examine.
     * @return The not before setting.
     */
    protected String getNotBefore(CertificateStructure cert) {
    	return DateUtil.format (
                DateUtil.toDate (cert.structure.tbsCertificate.validity.notBefore.value),
                "dd-MMM-yyyy HH:mm:ss");        
    }

    /**
     * Returns the not after setting of the certificate.
     * 
     * @param cert The Certificate object to examine.
     * @return The not after setting.
     */
    protected String getNotAfter(CertificateStructure cert) {
    	return DateUtil.format (
                DateUtil.toDate (cert.structure.tbsCertificate.validity.notAfter.value),
                "dd-MMM-yyyy HH:mm:ss");        
    }

    /**
     * Returns a vector of extensions.
     * 
     * @param cert The certificate object to use. 
     * @return A vector of extensions.
     */
    @SuppressWarnings("unchecked")
    protected Vector getExtensions(CertificateStructure cert) {
        Vector extensions = new Vector();
        // When no extensions are present, an empty vector is returned, never null.
        if (cert.structure.tbsCertificate.extensions.present) {
	        ExtensionList extensionList = new ExtensionList();
	        extensionList.decode (cert.structure.tbsCertificate.extensions.content);
	        for (int i = 0; i < extensionList.items.size(); i++) {
	            CertificateExtension nextExtension = (CertificateExtension)extensionList.items.get(i);
	            extensions.add (new ExtensionEntry (
	                nextExtension.extensionId.value, nextExtension.extensionValue.getEncoded()));
	        }
        }
        return extensions;
    }

    /**
     * Returns the issuer.
     * @return The identifier of the issuer (name) of the certificate.
     * The format of the string is "attr1=val1, attr2=val2, ...".
     */
    protected String getIssuer(CertificateStructure cert) {
    	// The issuer.
        Vector issuer = cert.structure.tbsCertificate.issuer.rdnSequence.elements;
		String issuerString = "";
		// Process issuer DN
		for (int j=0; j<issuer.size(); j++) {
		    Vector pairs = ((RelativeName)issuer.get(j)).attributes;
		    for (int y=0; y<pairs.size(); y++) {
		        NameAttribute nextPair = (NameAttribute)pairs.get(y);
		        String attrName = nextPair.type.value;
		        String attrValue = "";
		        // Tag 30 is a BMPString.
		        if (nextPair.value.tag == 30) {
		            attrValue = BufferCodec.decodeWithCharset(nextPair.value.content, "UTF-16BE");
		        } else {
		            attrValue = BufferCodec.toText(nextPair.value.content);
		        }
		        // Surround string in quotes if it contains a comma.
		        if (attrValue.indexOf(",") >= 0) {
		            attrValue = "\"" + attrValue + "\"";
		        }
		        // Attribute OIDs with a known name are replaced by that name. Others stay in
		        // dotted form.
		        if (CryptoUtil.oidName(attrName) != null) {
		        	attrName = CryptoUtil.oidName(attrName);
		        }
	            // Attributes are joined with ", " in encoded order, e.g. CN=Test, O="Dept, Unit".
	            issuerString = issuerString +
	                (issuerString.length() > 0 ? ", " : "") + 
	                attrName + "=" + attrValue;
		    }
		}
		return issuerString;
    }

    /**
     * Returns the key algorithm.
     * @return The algorithm of the public key in the certificate.
     */
    protected String getKeyAlgorithm(CertificateStructure cert) {
       	String oid = cert.structure.tbsCertificate.subjectPublicKeyInfo.algorithm.oid.value; 
       	if (oid.equals ("1.2.840.113549.1.1.1")) {
       		return "RSA";
       	} else if (oid.equals ("1.2.840.10040.4.1")) {
       		return "DSA";
       	}
       	// Any other key algorithm OID gives an empty string.
       	return "";
	}

    /**
     * Returns the key size in bits, rounded up to whole bytes.
     * @return The size in bits of the public key in the certificate.
     */
    protected int getKeySize(CertificateStructure cert) {
    	AsnObject keyParams = cert.structure.tbsCertificate.subjectPublicKeyInfo.publicKey;
    	if (keyParams instanceof RsaKeyParams) {
    		return keySizeInBits(((RsaKeyParams)keyParams).modulus.value);
    	} else if (keyParams instanceof DsaKeyParams) {
    		return keySizeInBits(((DsaKeyParams)keyParams).publicValue);    		
    	}
    	return 0;
    }
    
    private int keySizeInBits(byte[] data) {
        // The bit length is rounded up to a multiple of 8. For example, 1023 bits gives (1023 + 7)
        // / 8 * 8 = 1024.
        return ((new BigInteger (data).bitLength() + 7) / 8) * 8;
    }

    /**
     * Returns the serial number of the certificate.
     * @return The serial number of the certificate.
     */
    protected String getSerialNumber(CertificateStructure cert) {
        // Return it as an uppercase hex value.
    	byte[] serialNumber = cert.structure.tbsCertificate.serialNumber.value;
        // The serial is read as unsigned and left-padded to two hex digits per byte. For example,
        // bytes 00 0A give "A", padded to "000A".
        String serial = new BigInteger(1, serialNumber).toString (16).toUpperCase();
        for (int i = serial.length(); i < serialNumber.length * 2; i++) {
            serial = "0" + serial;
        }
    	return serial;
	}

    /**
     * Returns the signature algorithm of the certificate.
     * @return The algorithm of the certificate.
     */
    protected String getSignatureAlgorithm(CertificateStructure cert) {
       	// OIDs not listed are returned unchanged in dotted form.
       	String typeAlgorithm = cert.structure.signatureAlgorithm.oid.value;
       	if (typeAlgorithm.equals ("1.3.14.3.2.29")) {
       		typeAlgorithm = "sha1RSA"; 
       	} else if (typeAlgorithm.equals ("1.2.840.113549.1.1.5")) {
       		typeAlgorithm = "RSA_SHA1RSA"; 
       	} else if (typeAlgorithm.equals ("1.2.840.10040.4.3")) {
       		typeAlgorithm = "DATA_STRUCTURE";
       	}
    	return typeAlgorithm;
	}

	/**
     * Returns the subject name of the certificate.
     * @return The name of the entity associated with the
     * public key stored in this certificate.
     */
    protected String getSubject(CertificateStructure cert) {
	    Vector subject = cert.structure.tbsCertificate.subject.rdnSequence.elements;
		String subjectString = "";
		// Process subject DN
		for (int j=0; j<subject.size(); j++) {
		    Vector pairs = ((RelativeName)subject.get(j)).attributes;
		    for (int y=0; y<pairs.size(); y++) {
		        NameAttribute nextPair = (NameAttribute)pairs.get(y);
		        String attrName = nextPair.type.value;
		        String attrValue = "";
		        // Tag 30 is a BMPString.
		        if (nextPair.value.tag == 30) {
		            attrValue = BufferCodec.decodeWithCharset(nextPair.value.content, "UTF-16BE");
		        } else {
		            attrValue = BufferCodec.toText(nextPair.value.content);
		        }
		        // Surround string in quotes if it contains a comma.
		        if (attrValue.indexOf(",") >= 0) {
		            attrValue = "\"" + attrValue + "\"";
		        }
		        if (CryptoUtil.oidName(attrName) != null) {
		        	attrName = CryptoUtil.oidName(attrName);
		        }
	            subjectString = subjectString +
	                (subjectString.length() > 0 ? ", " : "") +  
	                attrName + "=" + attrValue;
		    }
		}
		return subjectString;
    }

	/**
     * Returns the version of the certificate.
     * @return The certificate version identifier.
     */
    protected String getVersion(CertificateStructure cert) {
    	VersionNumber version = (VersionNumber)cert.structure.tbsCertificate.version.value;
    	// Encoded versions 0, 1 and 2 map to V1, V2 and V3. Any other value gives an empty string.
    	switch (version.value) {
    		case 0:
    			return "V1";
    		case 1:
    			return "V2";
    		case 2:
    			return "V3";
    	}
    	return "";
    }

	/**
     * Returns the private key.
     * @return Private key data, or <code>null</code> if there is no key.
     */
    public PrivateKey getPrivateKey (String subjectName, String password) {
    	// Both arguments are ignored. Only the single key parsed from the store can be returned.
    	if (keyHolder != null) {
    		return keyHolder.getPrivateKey();
    	}
        return null;
    }    

    /**
     * Returns the public key.
     * 
     * @param subjectName Name of the subject (certificate owner).
     * @param certificate The certificate to match.
     * @return A PublicKey object.
     */
    public PublicKey getPublicKey (String subjectName, byte[] certificate) {
    	// A parsed key always wins over certificate lookup.
    	if (keyHolder != null) {
    		return keyHolder.getPublicKey();
    	}
        // Same selection rules as getCertificateInfo, except that subject comparisons here are
        // case-sensitive.
        CertificateEntry entry = null;
        for (int i = 0; i < certificates.size(); i++) {
            CertificateEntry e = (CertificateEntry)certificates.get(i);
            // Use "*" to ignore the subject.
            if (subjectName.equals ("*")) {
                entry = e;
            } else if (getSubject(e.certificate).equals (subjectName)) {
                entry = e;
            // Exact match not found? - check if the subject matches.
            } else if (entry == null && getSubject(e.certificate).indexOf (subjectName) > -1) {
                entry = e;             
            }
            // Get encoded part of certificate and compare it with the given bytes.
            if (BufferCodec.sameBytes(certificate, getEncoded(e.certificate))) {
                entry = e;
            }         
        }
        // With no certificates or no match, null is returned.
        return buildPublicKey(entry != null ? entry.certificate : null);
    }
    
    /**
     * Returns the public key from the certificate.
     * 
     * @param cert The Certificate object to examine.
     * @return A PublicKey object.
     */
    protected PublicKey buildPublicKey(CertificateStructure cert) {
    	if (cert == null) {
    		return null;
    	}
        PublicKey publicKey = null;
    	AsnObject keyParams = cert.structure.tbsCertificate.subjectPublicKeyInfo.publicKey;
    	try {
	    	if (keyParams instanceof RsaKeyParams) {
                KeyFactory fact = KeyFactory.getInstance ("RSA");
                // The magnitudes are read as unsigned, so a set high bit is not taken as a sign.
                BigInteger modulus = new BigInteger (1, ((RsaKeyParams)keyParams).modulus.value);
                BigInteger publicExponent = new BigInteger (1, ((RsaKeyParams)keyParams).publicExponent.value);
                RSAPublicKeySpec spec = new RSAPublicKeySpec (modulus, publicExponent);
                publicKey = fact.generatePublic (spec);
	        
	    	} else if (keyParams instanceof DsaKeyParams) {
	    		DsaDomainParams parameters = new DsaDomainParams();
	    		// For DSA, p, q and g come from the algorithm parameters, while y comes from the
	    		// key field.
	    		parameters.decode (cert.structure.tbsCertificate.subjectPublicKeyInfo.algorithm.parameters.getEncoded());
                BigInteger y = new BigInteger (1, ((DsaKeyParams)keyParams).publicValue);
                BigInteger p = new BigInteger (1, parameters.prime.value);
                BigInteger q = new BigInteger (1, parameters.subPrime.value);
                BigInteger g = new BigInteger (1, parameters.base.value);
                DSAPublicKeySpec spec = new DSAPublicKeySpec (y, p, q, g);               	
           		publicKey = KeyFactory.getInstance("DSA").generatePublic(spec);
	    	}
    	} catch (Exception nsae) {
        	throw new ConnectionException(280,
                "Could not validate key data.");            		
    	}
        return publicKey;
    }

    /**
     * Returns the passphrase of this certificate entity, or empty if none.
     * @param subjectName Name of the subject (certificate owner).
     * @return The passphrase.
     */
    public String getPassphrase (String subjectName) {
    	return "";
    }
    
    /**
     * Returns a chain of certificates.
     * 
     * @param subjectName The alias of the certificate to start with.
     * @return An array of KeyStoreEntry objects.
     */
    @SuppressWarnings("unchecked")
	public KeyStoreEntry[] getCertificateChain (String subjectName) {
        Vector chain = new Vector();
        CertificateStructure matchedCert = null;
        // Look for the certificate with the same alias, otherwise take the first certificate.
        for (int i = 0; i < certificates.size(); i++) {
            CertificateEntry e = (CertificateEntry)certificates.get(i);
            if (e.alias.equals (subjectName)) {
            	matchedCert = e.certificate;
            	break;
	        }         
        }
        // Without an alias match, the first certificate starts the chain.
        if (matchedCert == null && certificates.size() > 0) {
        	matchedCert = ((CertificateEntry)certificates.get(0)).certificate; 
        }
        if (matchedCert != null) {
	        chain.add(new KeyStoreEntry(BufferCodec.toPem(getEncoded(matchedCert), "CERTIFICATE")));
	        // The chain is ordered from the starting certificate to its issuers.
	        collectChain (getSubject(matchedCert), getIssuer(matchedCert), chain);
        }
        return (KeyStoreEntry[])chain.toArray(new KeyStoreEntry[0]);
    }
    
    @SuppressWarnings("unchecked")
	private void collectChain (String subject, String issuer, Vector chain) {
    	// Stop at a self-signed certificate.
    	if (subject.equals (issuer)) {
    		return;
    	}
        for (int i = 0; i < certificates.size(); i++) {
            CertificateEntry e = (CertificateEntry)certificates.get(i);
            // Only the first certificate whose subject equals the issuer is followed.
            if (issuer.equals (getSubject(e.certificate))) {
            	chain.add(new KeyStoreEntry(BufferCodec.toPem(getEncoded(e.certificate), "CERTIFICATE")));
            	collectChain (getSubject(e.certificate), getIssuer(e.certificate), chain);
            	break;
	        }         
        }
    }
            
    /**
     * Returns a chain of X.509 certificates.
     * 
     * @param subjectName The alias of the certificate to start with.
     * @return An array of certificates.
     */
	public Certificate[] getX509Chain (String subjectName) {
    	KeyStoreEntry[] entries = getCertificateChain (subjectName);
    	Certificate[] certificates = new Certificate[entries.length];
    	for (int i = 0; i < entries.length; i++) {
    		byte[] encodedCertificate = entries[i].getEncodedKey();
    		// Each chain entry is its own KeyStoreEntry built from the PEM text, so each
    		// certificate is parsed again.
    		certificates[i] = CryptoUtil.toCertificate(encodedCertificate);
    	}
        return certificates;
    }
	
    /**
     * Not supported by this store.
     * 
     * @param certificate The certificate to add to the certificate store.
     */
	public void addCertificate(X509Certificate certificate) {
        // This store always refuses added certificates with code 702.
        throw new ConnectionException(702,
            "Functionality not available");
    }
}
