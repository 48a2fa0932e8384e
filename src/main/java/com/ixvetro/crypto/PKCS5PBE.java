/*
 * Encrypts and decrypts bytes and keys under a password using PKCS #5. It supports the version 1
 * schemes and PBES2. The version 1 schemes derive an 8-byte key and an 8-byte IV with PBKDF1 over
 * MD2, MD5 or SHA-1, for DES-CBC or RC2-CBC. PBES2 derives a key with PBKDF2 over HMAC. An
 * initialize overload must run first: it stores the parsed identifier in algID and sets mdAlgID,
 * cipherAlgID and scheme, which later calls read. encrypt and decrypt turn the password into
 * bytes, pick the legacy or derived-key path by scheme, build a per-call key and cipher with PKCS5
 * padding, and wipe the password bytes, key and cipher afterwards.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

//-------------------------------------------------------------------------
/**
 * PKCS #5 password-based encryption scheme.
 * <P>
 * Supports following algorithms:<br>
 * <dl><dd>
 * pbeWithMD2AndDES-CBC <br>
 * pbeWithMD5AndDES-CBC <br>
 * pbeWithMD2AndRC2-CBC <br>
 * pbeWithMD5AndRC2-CBC <br>
 * pbeWithSHA1AndDES-CBC <br> 
 * pbeWithSHA1AndRC2-CBC <br> 
 * PBES2 (key derived with PBKDF2)
 * </dl>
 */

public final class PKCS5PBE
extends PBE
{
    /**    
     * Type identifier for pbeWithMD2AndDES-CBC. */
    public static final int MD2_DES  = 1;
    /**    
     * Type identifier for pbeWithMD5AndDES-CBC. */
    public static final int MD5_DES  = 3;
    /**    
     * Type identifier for pbeWithMD2AndRC2-CBC. */
    public static final int MD2_RC2  = 4;
    /**    
     * Type identifier for pbeWithMD5AndRC2-CBC. */
    public static final int MD5_RC2  = 6;
    /**    
     * Type identifier for pbeWithSHA1AndDES-CBC. */
    public static final int SHA1_DES = 10;
    /**    
     * Type identifier for pbeWithSHA1AndRC2-CBC. */
    public static final int SHA1_RC2 = 11;    


    /**
     * Selects the derivation path: 1 for the PKCS #5 v1 identifiers, 2 for PBES2. encrypt, decrypt
     * and decryptPrivateKey test only for 1, so any other value, including the 0 held before
     * initialize, takes the PBKDF2 path.
     */
    private   int                               scheme;


    /**
     * Builds an object identifier under the pkcs5 arc from id, for example MD5_DES (3) or SHA1_RC2
     * (11), and hands it with the salt and iteration count to the identifier-based initialize.
     */
    public void initialize(int id, byte[] salt, int iter)
    throws AlgorithmIdentifierException
    {
        initialize(new PBEAlgorithmIdentifier(
                       new ASN1ObjectID(PBEAlgorithmIdentifier.pkcs5, id),
		       salt,
		       iter));
    }


    /**
     * Like the overload above but with no explicit salt or iteration count; the values the
     * PBEAlgorithmIdentifier constructor gives them are used.
     */
    public void initialize(int algType)
    throws AlgorithmIdentifierException
    {
        initialize(new PBEAlgorithmIdentifier(
	               new ASN1ObjectID(PBEAlgorithmIdentifier.pkcs5, algType)));
    }
    
    
    public void initialize(AlgorithmIdentifier algID)
    throws AlgorithmIdentifierException
    {
        FIPS_140_2.assertReadyState();
        
        // A plain AlgorithmIdentifier is re-encoded and parsed back as a PBEAlgorithmIdentifier so
        // that salt, iteration count, key length and the PBES2 sub-identifiers can be read; an
        // encoding failure surfaces as AlgorithmIdentifierException.
        if (algID instanceof PBEAlgorithmIdentifier)
            this.algID  = (PBEAlgorithmIdentifier)algID;
        else {
            try {
                this.algID = new PBEAlgorithmIdentifier(Utils.toStream(algID));
            } catch (IOException e) {
                throw new AlgorithmIdentifierException(e.toString());
            }
        }

        ASN1ObjectID oid = this.algID.getOID();

	// Each of the six version 1 identifiers fixes both the PBKDF1 digest and the cipher, and sets
	// scheme to 1.
	if (oid.equals(PBEAlgorithmIdentifier.pbeWithMD2AndDES_CBC)) {
	    mdAlgID     = AlgID.md2;
	    cipherAlgID = AlgID.desCBC;
            scheme      = 1;
        }
	else if( oid.equals(PBEAlgorithmIdentifier.pbeWithMD2AndRC2_CBC)) {
	    mdAlgID     = AlgID.md2;
	    cipherAlgID = AlgID.RC2_CBC;
            scheme      = 1;
        }
        else if( oid.equals(PBEAlgorithmIdentifier.pbeWithMD5AndDES_CBC)) {
	    mdAlgID     = AlgID.md5;
	    cipherAlgID = AlgID.desCBC;
            scheme      = 1;
        }
        else if( oid.equals(PBEAlgorithmIdentifier.pbeWithMD5AndRC2_CBC)) {
	    mdAlgID     = AlgID.md5;
	    cipherAlgID = AlgID.RC2_CBC;
            scheme      = 1;
        }
        else if( oid.equals(PBEAlgorithmIdentifier.pbeWithSHA1AndDES_CBC)) {
	    mdAlgID     = AlgID.sha_1;
	    cipherAlgID = AlgID.desCBC;
            scheme      = 1;
        }
        else if( oid.equals(PBEAlgorithmIdentifier.pbeWithSHA1AndRC2_CBC)) {
	    mdAlgID     = AlgID.sha_1;
	    cipherAlgID = AlgID.RC2_CBC;
            scheme      = 1;
        }
        else if( oid.equals(PBEAlgorithmIdentifier.id_PBES2)) {

            AlgorithmIdentifier pseudoRandomFunc = 
                                      this.algID.getPseudorandomFunc();

	    // Under PBES2 the pseudorandom function picks the HMAC digest: hmacWithSHA1 or hmacSHA map
	    // to SHA-1, hmacMD5 maps to MD5, and anything else is rejected. deriveKeyBytes maps
	    // mdAlgID back to hmacMD5 or hmacSHA.
	    if( pseudoRandomFunc.getOID().equals(AlgID.hmacWithSHA1.getOID()) || 
	        pseudoRandomFunc.getOID().equals((AlgID.hmacSHA.getOID()))

              ) {
	        mdAlgID     = AlgID.sha_1;
            }
            else if( pseudoRandomFunc.getOID().equals(AlgID.hmacMD5.getOID())) {
	        mdAlgID     = AlgID.md5;
	    }
            else
                throw 
                  new AlgorithmIdentifierException(
                          "Unknown key derivation algorithm identifier");
            
            // The encryption scheme identifier, with its parameters, is later passed unchanged to
            // Cipher.getInstance in cryptWithDerivedKey.
            cipherAlgID = this.algID.getEncryptionScheme();
            scheme      = 2;
        }
        else
            throw new 
                    AlgorithmIdentifierException(
		            "Unknown algorithm identifier: " + algID);	
    }
    
    
    public byte[] encrypt(String password, byte[] data)
    throws CipherException
    {
        FIPS_140_2.assertReadyState();
                
        byte[] pwBits;
        
        try {
            // US-ASCII turns each non-ASCII character into a replacement byte, so a password such
            // as "café" gives different bytes here than under a UTF-8 default encoding; decrypt
            // retries with the default bytes for this reason.
            pwBits = password.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            pwBits = password.getBytes();
        }
        
        byte[] result;

	if (scheme == 1) // PKCS5 v1
            result = cryptWithLegacyKey(pwBits, data, true);
	else
            result = cryptWithDerivedKey(pwBits, data, true);

        // The password bytes are zeroed once the result is computed; the caller's String cannot be
        // wiped.
        Utils.setArray(pwBits, (byte)0);
        
        return result;
    }
    
    
    /** Decrypts with the US-ASCII bytes of the password; if that fails,
     *  retries with the bytes of the password in the default encoding.
     */
    public byte[] decrypt(String password, byte[] data)
    throws CipherException
    {
        FIPS_140_2.assertReadyState();
                        
        // Records whether the first attempt already used the default encoding; if it did, a
        // failure is final, since a retry would use the same bytes.
        boolean fallback = false;
        byte[] pwBits;

        try {
            pwBits   = password.getBytes("US-ASCII");
        } catch ( UnsupportedEncodingException e ) {
            pwBits   = password.getBytes();
            fallback = true;
        }
        
        byte[] result;
        
        try {
	    if (scheme == 1) // PKCS5 v1
	        result = cryptWithLegacyKey(pwBits, data, false);
	    else
                result = cryptWithDerivedKey(pwBits, data, false);

        } catch (Exception e) {
	    // Any exception from the first attempt, such as padding that cannot be removed, leads to
	    // one retry with the default-encoding bytes. An exception from that retry propagates as
	    // is. If the default encoding was already used, the error is rethrown, and one of another
	    // type is wrapped in CipherException.
	    if (!fallback) {
                Utils.setArray(pwBits, (byte)0);

                pwBits = password.getBytes();

	        if (scheme == 1) // PKCS5 v1
		    result = cryptWithLegacyKey(pwBits, data, false);
		else
		    result = cryptWithDerivedKey(pwBits, data, false);
            } else {
                if (e instanceof CipherException)
                    throw (CipherException)e;
                else
                    throw new CipherException(e.toString());

            }
        }
                
        Utils.setArray(pwBits, (byte)0);
        
        return result;
    }
        
    
    public byte[] encryptPrivateKey(String password, PrivateKey key)
    throws CipherException
    {
	// A PrivateKeyPKCS8 instance is refused as already encrypted; any other key is encoded by
	// KeyUtils and encrypted like plain data.
	if (key instanceof PrivateKeyPKCS8)
	    throw new CipherException("Cannot encrypt encrypted key");
	return encrypt(password, KeyUtils.getEncodedInternal(key));
    }
    
    
    public SymmetricKey decryptSymmetricKey(String pwd, byte[] encKey)
    throws CipherException
    {
        byte[] keyBytes = decrypt(pwd, encKey);
	SymmetricKey result = new SymmetricKey(keyBytes);

	// The decrypted bytes are wiped once the SymmetricKey has been built from them.
	Utils.setArray(keyBytes, (byte)0);
	return result;
    }
    
	
    public byte[] encryptSymmetricKey(String pwd, SymmetricKey key)
    throws CipherException
    {
        return encrypt(pwd, key.getKeyBytes());
    }


    /**
     * decrypt already retries when the cipher fails. The password's US-ASCII bytes may still
     * decrypt without error yet fail to parse as a key. In that case this method retries once with
     * the default-encoding password, and errors from that retry propagate.
     */
    public PrivateKey decryptPrivateKey(String password, byte[] encKey) 
        throws CipherException, java.io.IOException
    {    
        byte[] privateKeyBits = null;
	PrivateKey result;

        try {
	    privateKeyBits = decrypt(password, encKey);
	    result = 
	           CryptoUtils.inputPrivateKey( 
                    new UnsyncByteArrayInputStream(privateKeyBits)
	           );
        } catch (Exception e) {
            // Couldn't get key bits from decrypted token,
	    // retry with the password bytes in the default encoding.
            if (privateKeyBits != null)
                Utils.setArray(privateKeyBits, (byte)0);

            byte[] pwBits = password.getBytes();

	    if (scheme == 1) // PKCS5 v1
                privateKeyBits = cryptWithLegacyKey(pwBits, encKey, false);
            else
                privateKeyBits = cryptWithDerivedKey(pwBits, encKey, false);
            
            Utils.setArray(pwBits, (byte)0);

	    result = 
	           CryptoUtils.inputPrivateKey( 
                    new UnsyncByteArrayInputStream(privateKeyBits)
	           );
	}
                
        // Reached only after a successful parse, so privateKeyBits holds the output of the
        // decryption that parsed.
        Utils.setArray(privateKeyBits, (byte)0);

	return result;
    }


    /**
     * Bound used in deriveKeyBytes: the requested key length may not exceed this many blocks times
     * the HMAC output length.
     */
    private static final long blockCountLimit = 0xFFFFFFFFL + 2;


    /**
     * PBKDF2 path: the key length comes from the identifier, the key is tagged with cipherAlgID,
     * and the raw derived bytes are wiped once the key object exists.
     */
    private SymmetricKey deriveSymmetricKey(byte[] pwBits)
    throws CipherException
    {
        try {
          byte[] derivedBits = deriveKeyBytes(mdAlgID, 
                                       pwBits,
                                       algID.getSalt(),
                                       algID.getIterationCount(),
                                       algID.getKeyLength());

          SymmetricKey derivedKey = new SymmetricKey(derivedBits, cipherAlgID);	 

          Utils.setArray(derivedBits, (byte)0);        
          return derivedKey;
        } catch (InvalidKeyException e) {
            throw new CipherException(e.toString());
        }
    }



    /** Derive key based on message digest. */
    private SymmetricKey deriveCipherKey(byte[] pwdBits)
    throws CipherException
    {
            // Asks PBKDF1 for exactly 16 bytes. pbkdf1Derive allows this for MD2 and MD5, whose
            // digests are 16 bytes, and for SHA-1, whose 20-byte digest is cut to 16.
            try {
              // 8 key bytes followed by 8 IV bytes
              byte[] derivedBits = pbkdf1Derive(mdAlgID, pwdBits,
                                            algID.getSalt(),
                                            algID.getIterationCount(),
                                            16);
	      byte[] desKEY = new byte[8];

	      System.arraycopy(derivedBits, 0, desKEY, 0, 8);

              AlgorithmIdentifier desParams;

              byte[] desIV = new byte[8];

	      System.arraycopy(derivedBits, 8, 
                                      desIV, 0, 8);

              Utils.setArray(derivedBits, (byte)0);

	      // The IV travels inside the key's identifier. RC2 gets an RC2AlgorithmIdentifier with
	      // the IV and the value 64. RC4 takes no IV. Any other cipher, which from initialize is
	      // DES-CBC, gets a CBCAlgorithmIdentifier with its own OID and the IV.
	      if (cipherAlgID.getOID().equals(AlgID.RC2_CBC.getOID()))
		  desParams = new RC2AlgorithmIdentifier(
                                 desIV, 64);

              else if (cipherAlgID.getOID().equals(AlgID.RC4.getOID()))
		  desParams = AlgID.RC4;
              else
                  desParams = new CBCAlgorithmIdentifier(cipherAlgID.getOID(),
					                  desIV);
                      
              SymmetricKey desKey = new SymmetricKey(desKEY, desParams);
                    
              Utils.setArray(desKEY, (byte)0);
 
              return desKey;
            } catch (InvalidKeyException e) {
	        throw new CipherException(e.toString());
            }
    }


    /**
     * PKCS #5 version 2 encrypt/decrypt data with a key derived
     * by PBKDF2.
     */
    private byte[] cryptWithDerivedKey(byte[] pwdBits, 
                                       byte[] data, 
                                       boolean encrypt)
    throws CipherException
    {
        // Key and cipher are created per call and erased in the finally block even when the
        // operation throws. The whole input goes through one encrypt or decrypt call on the
        // BlockCipher.
        SymmetricKey derivedKey = deriveSymmetricKey(pwdBits);

	Cipher     cipher = null;
	byte[] cipherBits;

	try {
	    cipher = Cipher.getInstance(cipherAlgID, derivedKey, Padding.PKCS5);
            if (encrypt)
                cipherBits = ((BlockCipher)cipher).encrypt(data, 0, data.length, true);
            else
                cipherBits = ((BlockCipher)cipher).decrypt(data, 0, data.length, true);

	} catch (AlgorithmIdentifierException e) {
	
	        throw new CipherException(e.toString());
	    
	} catch (InvalidKeyException e) {
	
	        throw new CipherException(e.toString());
	    
	} finally {
	    if (cipher != null)
                cipher.erase();

	    if (derivedKey != null)
                 derivedKey.erase();
		 
        }

        return cipherBits;
    }



    /** PKCS #5 version 1 encrypt/decrypt data. Derive key based on
     * underlying message digest.
     */
    private byte[] cryptWithLegacyKey(byte[] pwdBits, 
                                      byte[] data, 
				      boolean encrypt)
    throws CipherException
    {
        SymmetricKey derivedKey = deriveCipherKey(pwdBits);

	Cipher     cipher = null;
	byte[] cipherBits;

	try {
	    // Unlike the PBES2 path, the cipher identifier comes from the derived key, because
	    // deriveCipherKey placed the IV there.
	    cipher = Cipher.getInstance(derivedKey.getAlgID(), derivedKey, Padding.PKCS5);
            if (encrypt)
                cipherBits = ((BlockCipher)cipher).encrypt(data, 0, data.length, true);
            else
                cipherBits = ((BlockCipher)cipher).decrypt(data, 0, data.length, true);

	} catch (AlgorithmIdentifierException e) {
	
	        throw new CipherException(e.toString());
	    
	} catch (InvalidKeyException e) {
	
	        throw new CipherException(e.toString());
	    
	} finally {
	    if (cipher != null)
                cipher.erase();

	    if (derivedKey != null)
                 derivedKey.erase();
		 
        }

        return cipherBits;
    }



    /** Compute pbkdfBlock_i:
     * t_1 = PRF( P, S || INT (i)) 
     * t_2 = PRF( P, t_1) 
     * ... 
     * t_c = PRF( P, t_c-1) 
     * pbkdfBlock_i = t_1 \XOR ... \XOR t_c 
     */
    private static byte[]  pbkdfBlock(MAC mac, 
                                      byte[] salt,
				      int iterationCount,
				      int i)
    {
        // Computes t_1 = HMAC(P, S || INT(i)); the password is already the MAC key, so only the
        // salt and the block index, as bytes from Utils.wordToBytes, are fed in.
        mac.init();
        mac.update(salt);
	mac.update(Utils.wordToBytes(i));
	mac.computeCurrent();
	
	// result is the same array as t_1 and then accumulates the XOR in place, which is why block is
	// wiped only when it is a different array.
	byte[] block = mac.getDigestBits();
        byte[] result   = block;

	// With iterationCount 1 the loop is skipped and result is t_1 alone; a count below 1 gives the
	// same.
	for(int j = 1; j < iterationCount; j++) {
	    mac.init();
	    mac.update(block);
	    mac.computeCurrent();
	    // The previous t is erased only once the next one is computed from it.
	    if (block != result)
	        Utils.setArray(block, (byte)0);
	    block   = mac.getDigestBits(); 
	   
            // XORs the new t_j into the running result byte by byte; with SHA-1 both arrays are 20
            // bytes.
            for(int k = 0; k < result.length; k++)
                result[k] =  
		   (byte) (((result[k] & 0xFF) ^ (block[k] & 0xFF)) & 0xFF);

            Utils.setArray(mac.getDigestBitsInternal(), (byte)0);
	}

	if (block != result)
	    Utils.setArray(block, (byte)0);

	return result;
    }



    /**
     * PBKDF1
     */
    private static byte[] pbkdf1Derive(AlgorithmIdentifier algID, 
                              byte[] password, 
		              byte[] salt,
		              int iterationCount,
                              int derivedLength) 
    throws InvalidKeyException
    {
        MessageDigest md;
	
	try {
            md = MessageDigest.getInstance(algID);
	} catch (AlgorithmIdentifierException e) {
	    throw new InvalidKeyException(e.toString());
	}
	
	// PBKDF1 yields at most one digest: 16 bytes pass for MD5 (16) and SHA-1 (20), while a request
	// for 24 bytes fails.
	if (derivedLength > md.getDigestLength())
	    throw new InvalidKeyException("Derived key too long");

        md.init();

	md.update(password);
	md.update(salt);
	
	md.computeCurrent();

	byte[] block        = md.getDigestBitsInternal();
	
	// Re-digests the previous digest iterationCount - 1 times; with a count of 1000 the digest
	// runs 1000 times in all.
	for(int count = 1; count < iterationCount; count++) {
	    md.init();
	    md.update(block);
	    md.computeCurrent();
	    block   = md.getDigestBitsInternal(); 
	}

	// With MD5 and 16 bytes the block is returned directly; with SHA-1 the first 16 of 20 bytes
	// are copied and the full block is zeroed.
	if (block.length == derivedLength)
	    return block;
	else {
	    byte[] result = new byte[derivedLength];
	    
	    System.arraycopy(block, 0, result, 0, derivedLength);
	    Utils.setArray(block, (byte)0);
	    
	    return result;
	}
    }


    /**
     * PBKDF2
     * @param algID the message digest algorithm used for the HMAC function.
     * @param password the password (in bits).
     * @param salt the salt to use.
     * @param iterationCount the number of times to iterate.
     * @param keyLength the length of derived key.
     * @throws InvalidKeyException if the MAC cannot be created or
     *      the derived key has too long a length.
     * @return A byte array of the derived key.
     */
    private static byte[] deriveKeyBytes(AlgorithmIdentifier algID, 
                              byte[] password, 
		              byte[] salt,
		              int iterationCount,
                              int keyLength) 
            throws InvalidKeyException
    {
	MAC mac;
	
        // The password bytes serve as the HMAC key; this temporary key is erased in the finally
        // block whether or not the MAC is created.
        SymmetricKey secretKey = new SymmetricKey(password);

	try {
            // The MAC is the HMAC over the given digest: hmacMD5 for MD5, hmacSHA for SHA-1.
            mac = MAC.getInstance(algID.getOID().equals(AlgID.md5.getOID())
                                  ? AlgID.hmacMD5 : AlgID.hmacSHA, secretKey);
	} catch (AlgorithmIdentifierException e) {
	    throw new InvalidKeyException(e.toString());
        } finally {
            if (secretKey != null)
                secretKey.erase();
        }
	
        int hashLength = mac.getDigestLength();
	
	if ((keyLength & 0xFFFF) > (blockCountLimit * hashLength))
	    throw new InvalidKeyException("Derived key too long");

        // Example with SHA-1 (20-byte HMAC) and keyLength 24: blocks is 1 and the loop copies T_1
        // into bytes 0 to 19. i ends at 2, so the step below copies the first 4 bytes of T_2 into
        // bytes 20 to 23.
        int blocks     = keyLength / hashLength;
	
        byte[] derivedKey = new byte[keyLength];
        
	int i = 1;	
	for(; i < blocks + 1; i++) {
	    byte[] block = pbkdfBlock(mac, salt, iterationCount, i);
	    System.arraycopy(block, 0, 
                             derivedKey, (i - 1) * hashLength, 
			     hashLength);
								
            Utils.setArray(block, (byte)0);
	}

	// Runs only when keyLength is not a multiple of hashLength; i carries over from the loop as
	// the next block index.
	if (keyLength > (blocks * hashLength)) {
	    byte[] block = pbkdfBlock(mac, salt, iterationCount, i);
	    System.arraycopy(block, 0, 
                             derivedKey, (blocks * hashLength), 
			     keyLength - (blocks * hashLength));

            Utils.setArray(block, (byte)0);
	}

        // Erases the MAC, whose key is the password.
        mac.erase();

	return derivedKey;
    }
} // PKCS5PBE
