/*
 * Parses DER key bytes into the DSA prime, subprime, base, optional public value and private
 * value, then calls initKeys with the subject. The outer sequence's version integer is skipped.
 * The domain parameters are then read either inline from that sequence or from a nested
 * constructed element. The key value comes next, possibly wrapped in an octet string.
 */
package GalteDex;

import java.math.BigInteger;

/**
 * A DSA private key read from DER data.
 */
class DsaPrivateKey extends DsaKeyHolder {
    
    DsaPrivateKey (byte[] data, String subject) {
        try {
            DerCodec derObject = new DerCodec (data);
            DerCodec dSequence = derObject;
            try {
                derObject.enterSequence();
                derObject.readInteger();
            } catch (Exception e) {
	        	throw new ConnectionException(
	        			280,
	        			"Error decoding key: password was incorrect.");
			}
            // If this element has the constructed bit (0x10), it holds its own sequence. The prime
            // and the next two values are then read from that inner codec; otherwise all three
            // come from the outer sequence.
            byte[] dInteger = derObject.readNext();
            // Constructed element: the parameters are nested.
            if ((derObject.getLastTag() & 0x10) == 16) {
                DerCodec param = new DerCodec (dInteger);
                param.enterConstructed();
                dSequence = new DerCodec (param.readNext());
                dInteger = dSequence.readNext();
            }
            if ((dSequence.getLastTag() & 2) != 2) {
                throw new ConnectionException (280,
                    "Unknown ASN.1 format for DSA key.");
            }
            prime = new BigInteger (1, dInteger);
            subPrime = new BigInteger (1, dSequence.readNext());
            base = new BigInteger (1, dSequence.readNext());
			byte[] keyValue = derObject.readNext();
			// Tag bit 4 marks an octet string: its content is parsed as DER again, and the integer
			// inside becomes the key value.
			if ((derObject.getLastTag() & 4) == 4) {
				// Octet string encoding.
				derObject = new DerCodec (keyValue);
				keyValue = derObject.readNext();
			}
            if ((derObject.getLastTag() & 2) != 2) {
                throw new ConnectionException (280,
                    "Unknown ASN.1 format for DSA key.");
            }
            // With a further element, the value just read is the public value and the next integer
            // is the private value.
            if (derObject.hasMore()) {
                // The public value comes before the private value.
                publicValue = new BigInteger (1, keyValue);
				keyValue = derObject.readNext();
                if ((derObject.getLastTag() & 2) != 2) {
                    throw new ConnectionException (280,
                        "Unknown ASN.1 format for DSA key.");
                }
            }
            privateValue = new BigInteger (1, keyValue);
        } catch (Exception e) {
        	throw new ConnectionException(
        			280,
        			"Error decoding key: password was incorrect.");
		}

        initKeys (subject);
    }    
}
