package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;

/** An algorithm that uses RSA encryption to sign a message digest
associated with a document.  It computes the signature by hashing
a document with MD2, MD5 or SHA-1, wrapping the result in a DigestInfo and
encrypting it with RSA; it verifies by decrypting the signature and
comparing the contained digest with the digest of the document.

@see Signature
*/
public final class RSAMDSignature extends Signature { 
    /** The default digest algorithm used when one is not explicitly specified */
    private static AlgorithmIdentifier defaultDigestAlgID = AlgID.md5;

    /** The object identifier corresponding to MD5 and RSA as defined by PKCS.*/
    public static final ASN1ObjectID rsaMD5SigOID = new ASN1ObjectID(ASN1Utils.pkcsID, 1, 4);

    /** The object identifier corresponding to MD2 and RSA as defined by PKCS.*/
    public static final ASN1ObjectID rsaMD2SigOID = new ASN1ObjectID(ASN1Utils.pkcsID, 1, 2);

    /** The object identifier corresponding to RSA as defined by PKCS.*/
    public static final ASN1ObjectID rsaKeyOID = new ASN1ObjectID(ASN1Utils.pkcsID, 1, 1);

    /** The object identifier corresponding to SHA and RSA as defined by PKCS.*/
    public static final ASN1ObjectID rsaSHASigOID = new ASN1ObjectID(ASN1Utils.pkcsID, 1, 5);

    /** The object identifier corresponding to SHA and RSA under the OIW algorithm arc.*/
    public static final ASN1ObjectID rsaSHASigOldOID = new ASN1ObjectID(ASN1Utils.oiwAlgID, 29);

    /** The digest algorithm used to compute the signature.*/
    private AlgorithmIdentifier digestAlgID;

    /** The private key associated with this signature object.*/
	private RSAPrivateKey privateKey;

    /** The public key associated with this signature object.*/
    private RSAPublicKey publicKey;

    /** The source of random bits used when signing.*/
    private RandomBitsSource randomBitsSource;
    
    /** The message digest for which a signature will be generated.*/
    private byte[] hash = null;

    public byte[] sign() throws SignatureException {
		FIPS_140_2.assertReadyState(); 
	try {  
            byte[] input;
            if (hash != null) 
                input = hash;
            else {
		MessageDigest md = MessageDigest.getInstance(digestAlgID);
		md.computeDigest(getDocument());
                DigestInfo di = new DigestInfo(md.getAlgID(), md.getDigestBitsInternal());
                input = Utils.toBytes(di);
            } // if hash != null 
            Cipher cipher = Cipher.getInstance(AlgID.rsaEncryption, privateKey, randomBitsSource);
            byte[] output = cipher.encrypt(input);
            setSigBytes(output);
        } catch (AlgorithmIdentifierException aie) {
            throw new SignatureException(aie.toString());
        } catch (CipherException ce) {
            throw new SignatureException(ce.toString());
        } catch (InvalidKeyException ike) {
            throw new SignatureException(ike.toString());
        } 
        return getSigBytes();
    } // sign

    /** Set the public key to use for verification. */
    public void setPublicKey(PublicKey key) throws InvalidKeyException {
	FIPS_140_2.assertReadyState(); 
        if (key instanceof RSAPublicKey) {
            publicKey = (RSAPublicKey)key;
        } else 
            throw new InvalidKeyException();
    } // setPublicKey

    /** The name of the algorithm used.*/
    public String algName() {
	if (digestAlgID.equals(AlgID.md2))
	    return "RSA/MD2";
	else if (digestAlgID.equals(AlgID.md5))
	    return "RSA/MD5";
	else if (digestAlgID.equals(AlgID.sha_1))
	    return "RSA/SHA";
	throw new IllegalStateException("No appropriate algorithm identifier.");
    } // algName

    public RSAMDSignature(RSAPublicKey publicKey) {
        this(publicKey, defaultDigestAlgID);
    } // RSAMDSignature

    /** Reset algID field using an algID consisting of a digest algorithm
    identifier and RSA encryption algorithm identifier.*/
    public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
	FIPS_140_2.assertReadyState(); 
	if (algID.equals(AlgID.md2WithRSAEncryption)) 
	    digestAlgID = AlgID.md2;
	else if (algID.equals(AlgID.md5WithRSAEncryption)) 
	    digestAlgID = AlgID.md5;
	else if (algID.equals(AlgID.sha_1WithRSAEncryption)) 
	    digestAlgID = AlgID.sha_1;
	else 
	    throw new AlgorithmIdentifierException("Invalid AlgorithmIdentifier for RSAMDSignature");
    } // setAlgID

    public RSAMDSignature() {
        digestAlgID = defaultDigestAlgID;
    } // constructor

    /** Get the digest algorithm identifier. */
    public AlgorithmIdentifier getMessageDigestAlgID() {
	FIPS_140_2.assertReadyState(); 
        return digestAlgID;
    } // getMessageDigestAlgID

    public RSAMDSignature(RSAPrivateKey privateKey, AlgorithmIdentifier digestAlgID) {
        this.privateKey = privateKey;
        setMessageDigestAlgID((digestAlgID));
    } // RSAMDSignature

    /** Create a signature algorithm that can verify with existing key data and signatures.*/
    public RSAMDSignature(RSAPublicKey publicKey, AlgorithmIdentifier digestAlgID) {
        this.publicKey = publicKey;
        setMessageDigestAlgID(digestAlgID);
    } // RSAMDSignature

    /** Set the private signing key for use by the algorithm. */
    public void setPrivateKey(PrivateKey privateKey) throws InvalidKeyException {
	FIPS_140_2.assertReadyState(); 
        if (privateKey instanceof RSAPrivateKey) {
            this.privateKey = (RSAPrivateKey)privateKey;
        } else
            throw new InvalidKeyException();
    } // setPrivateKey

    /** Create a signature algorithm and sign the given document.*/
    public RSAMDSignature(RSAPrivateKey privateKey, AlgorithmIdentifier digestAlgID, byte[] document) throws SignatureException {
        this(privateKey, digestAlgID);
        setDocument(document);
        sign();
    } // RSAMDSignature

    /** Create a signature algorithm that can verify with existing key data and signatures.*/
    public RSAMDSignature(RSAPublicKey publicKey, byte[] sigBytes, byte[] document) {
        this(publicKey);
        setSigBytes(sigBytes);
        setDocument(document);
    } // RSAMDSignature

    /** Sets the source of random bits used when signing. */
    public void setRandomBitsSource(RandomBitsSource crs) {
	FIPS_140_2.assertReadyState(); 
	randomBitsSource = crs;
    }

    /** Get the algorithm identifier used by this object. */
    public AlgorithmIdentifier getAlgID() {
	FIPS_140_2.assertReadyState(); 
	if (digestAlgID.equals(AlgID.md2))
	    return AlgID.md2WithRSAEncryption;
	else if (digestAlgID.equals(AlgID.md5))
	    return AlgID.md5WithRSAEncryption;
	else if (digestAlgID.equals(AlgID.sha_1))
	    return AlgID.sha_1WithRSAEncryption;
	else
	    throw new IllegalStateException("No appropriate algorithm identifier.");
    } // getAlgID

    /** Set the digest algorithm identifier. */
    public void setMessageDigestAlgID(AlgorithmIdentifier id) {
	FIPS_140_2.assertReadyState(); 
        this.digestAlgID = id;
    } // setMessageDigestAlgID

    /** Use the digest found in the signature and compare with digest of document.*/
    public boolean verify() throws AuthenticationException {
	FIPS_140_2.assertReadyState(); 
        try {
            Cipher cipher = Cipher.getInstance(AlgID.rsaEncryption, 
                publicKey);
            UnsyncByteArrayInputStream is = null;
            byte[] currentHash = null, oldHash = null;
            if (hash != null) {
                currentHash = hash;
                oldHash = cipher.decrypt(getSigBytes());
            } else {
                MessageDigest md = MessageDigest.getInstance(digestAlgID);
                md.update(getDocument());
                md.computeCurrent();
                currentHash = md.getDigestBitsInternal();
                byte[] digestInfo = cipher.decrypt(getSigBytes());

                is = new UnsyncByteArrayInputStream(digestInfo);
                DigestInfo di = new DigestInfo(is);
                // The DigestInfo must be the whole block: bytes after it fail the check.
                if (di.getDigestAlgID().equals(digestAlgID)) 
                    oldHash = (is.available() == 0) ? di.getDigest() : null;
                else
                    throw new AuthenticationException("Signature has unexpected MD type");
            } // if hash != null 
            cipher.erase();
            boolean result = Utils.areEqual(currentHash, oldHash);
            // consider weak digest info comparison only if hashes don't match
            // and we don't know the digest algorithm by fiat
            if (!result && hash != null) {
                try {
                    is = new UnsyncByteArrayInputStream(hash);
                    DigestInfo di1 = new DigestInfo(is);
                    is = new UnsyncByteArrayInputStream(oldHash);
                    DigestInfo di2 = new DigestInfo(is);
                    if (is.available() == 0
                        && di1.getDigestAlgID().equals(di2.getDigestAlgID())) {
                        byte[] h1 = di1.getDigest();
                        byte[] h2 = di2.getDigest();
                        result = Utils.areEqual(h1, h2);
                    } else 
                        result = false;
                } catch (IOException e2) {
                    result = false;
                } // try
            } //if
            return result;
        } catch (AlgorithmIdentifierException aie) {
            throw new AuthenticationException(aie.toString());
        } catch (ClassCastException cce) {
            throw new AuthenticationException(cce.toString());
        } catch (CipherException ce) {
            throw new AuthenticationException(ce.toString());
        } catch (InvalidKeyException ike) {
            throw new AuthenticationException(ike.toString());
        } catch (IOException ioe) {
            throw new AuthenticationException(ioe.toString());
        } // try
    } // verify


    /** Get the algorithmID for the encryption of the digest (i.e. the digest-
    encryption algorithm).*/
    public AlgorithmIdentifier getDigestEncryptionAlgID() {
	FIPS_140_2.assertReadyState(); 
        return AlgID.rsaEncryption;
    } // getDigestEncryptionAlgID

    /** Create a signature algorithm for signing with the default digest algorithm.*/
    public RSAMDSignature(RSAPrivateKey privateKey) {
        this(privateKey, defaultDigestAlgID);
    } // RSAMDSignature

    /** Create a signature algorithm and sign the given document with the default digest algorithm.*/
    public RSAMDSignature(RSAPrivateKey privateKey, byte[] document) throws SignatureException {
        this(privateKey, defaultDigestAlgID, document);
    } // RSAMDSignature

    /** set the hash */
    public void setHash(byte[] hash) {
	FIPS_140_2.assertReadyState(); 
        this.hash = hash;
	document = null;
    } // setHash

} // com.ixvetro.crypto.RSAMDSignature
