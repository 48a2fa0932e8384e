package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.BigInt;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;

/**<p>
 * This class implements the DSA signature algorithm.
 * Input is hashed internally with the SHA-1 hash function.  The signature
 * is output as a DER encoding of the pair (r, s), as a DER encoded
 * sequence with the two integers as elements.
 *</p>
 *@see Signature
 */
public final class DSA extends Signature {

    private DSAPrivateKey privateKey;
    private DSAPublicKey publicKey;

    /**
     * The signature OID defaults to dsaWithSHA1. setAlgID changes only the OID that getAlgID
     * reports; it does not change how signing works.
     */
    private ASN1ObjectID sigAlgOID = dsaSigOID;

    private byte[] hash;

    private RandomBitsSource randomSource;

    /** this is lazy loaded and not used if a hash is set via setHash */
    private MessageDigest digest;

    public static final ASN1ObjectID dsaKeyOID = AlgID.dsa.getOID();

    public static final ASN1ObjectID dsaKeyOldOID = AlgID.dsaOld.getOID();
    public static final ASN1ObjectID dsaSigOldOID = AlgID.dsaWithSHA.getOID();
    public static final ASN1ObjectID dsaSigOldOID2 = AlgID.dsaWithSHA1Old.getOID();
    public static final ASN1ObjectID dsaSigOID = AlgID.dsaWithSHA1.getOID();


    /**
     * This always returns dsaWithSHA1, whatever OID setAlgID stored.
     */
    public AlgorithmIdentifier getDigestEncryptionAlgID() {
        return AlgID.dsaWithSHA1;
    }

    public String algName() {
        return "DSA";
    }


    /**
     * Sets the algorithm identifier to be used in the ASN.1 structure when
     * signing and verifying.
     */
    public void setAlgID(AlgorithmIdentifier algID)
        throws AlgorithmIdentifierException {
        FIPS_140_2.assertReadyState();
        // Any OID is accepted here without a DSA check. It affects only the AlgorithmIdentifier
        // built by getAlgID.
        sigAlgOID = algID.getOID();
    }


    /**
     *@param verificationKey a public DSA key
     *@param signingKey a key with which bytes may be signed
     *@param random A source of randomness
     */
    public DSA(DSAPublicKey verificationKey, DSAPrivateKey signingKey,
              RandomBitsSource random) {
        // The 4096-bit limit is checked for both keys here, so a signer built from this
        // constructor never holds an over-long key.
        this();

        FIPS_140_2.assertReadyState();
        ExportKeyLength.checkKeyLength(verificationKey, ExportKeyLength.DSA);
        ExportKeyLength.checkKeyLength(signingKey, ExportKeyLength.DSA);

        publicKey = verificationKey;
        privateKey = signingKey;
        randomSource = random;
    }


    /**
     *@param verificationKey a public DSA key
     *@param signingKey a private key
     */
    public DSA(DSAPublicKey verificationKey, DSAPrivateKey signingKey) {
        this(verificationKey, signingKey, RandomBitsSource.getDefault());
    }


    /**
     *@param signingKey a key with which bytes may be signed
     *@param random A random source
     *@param document the document to be signed
     *@exception SignatureException if signing fails
     */
    public DSA(DSAPrivateKey signingKey, RandomBitsSource random,
              byte[] document)
        throws SignatureException {
        // A null public key is allowed, because sign() reads only the private key and its
        // parameters.
        this(null, signingKey, random, document);
    }


    /**
     *@param verificationKey a public DSA key
     *@param signingKey a private key
     *@param random A random source
     *@param document the document to be signed
     *@exception SignatureException if signing fails
     */
    public DSA(DSAPublicKey verificationKey,
              DSAPrivateKey signingKey,
              RandomBitsSource random,
              byte[] document)
        throws SignatureException {
        // The key and randomness fields must be set before sign() runs. Once the constructor
        // returns, getSigBytes() already holds the signature.
        this(verificationKey, signingKey, random);
        setDocument(document);
        sign();
    }


    /**
     *<p>
     * The document to be signed will be hashed internally.  To sign a
     * pre-computed hash, use setHash.
     *</p>
     *@param signingKey a private key
     *@param document document, to be hashed
     *@exception SignatureException if signing fails
     *@see #setHash(byte[])
     */
    public DSA(DSAPrivateKey signingKey, byte[] document)
       throws SignatureException {
        this(signingKey, RandomBitsSource.getDefault(), document);
    }


    /**
     *@param verificationKey a public DSA key
     *@param signingKey a private key
     *@param document document, to be hashed
     *@exception SignatureException if signing fails
     *@see #setHash(byte[])
     */
    public DSA(DSAPublicKey verificationKey, DSAPrivateKey signingKey,
           byte[] document)
        throws SignatureException {
        this(verificationKey, signingKey,
             RandomBitsSource.getDefault(), document );
    }


    /**
     *@param verificationKey a public DSA key
     *@param sig A DER encoded signature
     *@param document The document to verify
     */
    public DSA(DSAPublicKey verificationKey, byte[] sig, byte[] document) {
        // The signature is parsed only when verify() is called, so a malformed DER blob does not
        // fail here.
        this(verificationKey);
        setSigBytes(sig);
        setDocument(document);
    }


    /**
     *@param verificationKey A public DSA key
     */
    public DSA(DSAPublicKey verificationKey) {
        this();
        // do this, it sanity checks
        ExportKeyLength.checkKeyLength(verificationKey, ExportKeyLength.DSA);
        FIPS_140_2.assertReadyState();
        publicKey = verificationKey;
    }


    public DSA() {
    }


    /**
     *@param signingKey a private key
     *@exception InvalidKeyException if parameter is not a DSA private key
     */
    public void setPrivateKey(PrivateKey signingKey)
        throws InvalidKeyException {
        FIPS_140_2.assertReadyState();
        if ( ! (signingKey instanceof DSAPrivateKey) ) {
            throw new InvalidKeyException();
        }

        ExportKeyLength.checkKeyLength(signingKey, ExportKeyLength.DSA);

        this.privateKey = (DSAPrivateKey) signingKey;
    }


    /**
     *@param verificationKey a public DSA key
     *@exception InvalidKeyException if parameter is not a DSA public key
     */
    public void setPublicKey(PublicKey verificationKey)
        throws InvalidKeyException {
        FIPS_140_2.assertReadyState();
        if ( ! (verificationKey instanceof DSAPublicKey) ) {
            throw new InvalidKeyException();
        }
        ExportKeyLength.checkKeyLength(verificationKey, ExportKeyLength.DSA);
        this.publicKey = (DSAPublicKey) verificationKey;
    }


    /**
     * Sets the source of randomness used internally in signing.
     */
    public void setRandomBitsSource(RandomBitsSource rbs) {
        FIPS_140_2.assertReadyState();
        randomSource = rbs;
    }


    /**
     *<p>
     * Generates the signature over the document or the hash set
     * beforehand, stores it and returns it.
     *</p>
     *
     *@exception SignatureException if signing fails
     */
    public byte[] sign() throws SignatureException {
        FIPS_140_2.assertReadyState();

        // With no source given, the default source is used and kept for later calls.
        if (randomSource == null) {
            randomSource = RandomBitsSource.getDefault();
        }

        BigInt x = privateKey.getXInternal();
        DSAParams params = privateKey.getParams();
        BigInt p = params.getPrimeInternal();
        BigInt q = params.getSubgroupOrderInternal();
        BigInt g = params.getGeneratorInternal();
        // Every signing path rejects a prime p longer than 4096 bits, even when the key was set
        // elsewhere.
        ExportKeyLength.checkLength(p.bitLength(), ExportKeyLength.DSA);

        byte[] hashBytes;
        // A hash set through setHash takes priority over any document.
        if (hash != null) {
            hashBytes = hash;
        }else {
            // The SHA-1 digest is created on first use and reused by later sign and verify calls
            // on this instance.
            if (digest == null) {
                try {
                digest = MessageDigest.getInstance(AlgID.sha_1);
                } catch (AlgorithmIdentifierException e) {
                    throw new RuntimeException("SHA1 class not found. "+e.toString());
                }
            }
            if (getDocument() != null) {
                // init() clears any state left from an earlier document before this one is hashed.
                digest.init();
                digest.update(getDocument());
            }
            digest.computeCurrent();
            hashBytes = digest.getDigestBitsInternal();
        }
        // The whole hash is read as a non-negative big-endian integer, so 20 SHA-1 bytes give an m
        // below 2^160. It is reduced only by the mod q steps that follow.
        BigInt m = new BigInt(1, hashBytes);

        int nBits = q.bitLength();
        BigInt k;
        // This is rejection sampling. Candidates of q's bit length are drawn until one lies in
        // 2..q-1, so k is never 0 or 1 and is always invertible mod q.
        do {
            k = randomSource.randomBigInt(nBits);
        } while ((k.compareTo(BigInt.ONE) <= 0) || (k.compareTo(q) >= 0));

        // The inverse is taken mod q, not mod p, because s is defined in the order-q subgroup.
        BigInt kInverse = k.modInverse(q);

        // r = g^k mod p mod q
        BigInt r = g.modPow(k, p).mod(q);
        // s = k^–1 ( h + xr) mod q
        BigInt s = ((x.multiply(r)).add(m)).mod(q);
        s = kInverse.multiply(s).mod(q);

        // The DER layout is SEQUENCE { INTEGER r, INTEGER s }, and verify() expects exactly this
        // layout.
        ASN1Sequence sb = new ASN1Sequence();
        sb.addElement(new ASN1Integer(r));
        sb.addElement(new ASN1Integer(s));
        setSigBytes(Utils.toBytes(sb));

        return getSigBytes();
    }


    /**
     *@return An algorithm identifier object containing the signature
     *        algorithm OID
     */
    public AlgorithmIdentifier getAlgID() {
        FIPS_140_2.assertReadyState();
        return new AlgorithmIdentifier(sigAlgOID, false);
    }


    /**
     *<p>
     * Precompute the hash.  Setting the hash clears the document.
     *</p>
     *@param h Must be an SHA1 hash.
     */
    public void setHash(byte[] h) {
        FIPS_140_2.assertReadyState();
        hash = h;
        // The hash and the document are exclusive. Clearing the document makes later calls use
        // this hash only.
        document = null;
    }


    /**
     *<p>
     * Verifies the signature on the hash of the document passed using
     * setDocument, or on the hash set using setHash.
     *</p>
     *@return true if the signature is valid
     *@exception AuthenticationException if the signature format is
     *           garbled
     */
    public boolean verify() throws AuthenticationException {
        FIPS_140_2.assertReadyState();
        try {

            BigInt y = publicKey.getYInternal();
            DSAParams params = publicKey.getParams();
            BigInt p = params.getPrimeInternal();
            BigInt q = params.getSubgroupOrderInternal();
            BigInt g = params.getGeneratorInternal();
            ExportKeyLength.checkLength(p.bitLength(), ExportKeyLength.DSA);

            // The stored signature bytes must be a DER SEQUENCE. An IOException from parsing
            // becomes an AuthenticationException at the end of this method.
            ASN1Sequence sb = new ASN1Sequence(
                              new UnsyncByteArrayInputStream(getSigBytes()));

            // Exactly two elements, r and s, are accepted. Extra or missing elements are a format
            // error, not a failed check.
            if (sb.size() != 2) {
                throw new AuthenticationException("Invalid signature format");
            }
            BigInt r, s;
            try {
                // A non-INTEGER element shows up as a ClassCastException and is reported as a
                // format error.
                r = ((ASN1Integer) sb.elementAt(0)).getBigIntValue();
                s = ((ASN1Integer) sb.elementAt(1)).getBigIntValue();
            } catch (ClassCastException cce) {
                throw new AuthenticationException("Invalid signature format");
            }
            // r and s must lie within 0 < r, s < q
            if ((r.signum() <= 0) || (r.compareTo(q) >= 0)
                || (s.signum() <= 0) || (s.compareTo(q) >= 0)) {
                throw new AuthenticationException("Invalid signature format");
            }

            byte[] hashBytes;
            // The hash source is chosen the same way as in sign(), so a signature made with
            // setHash must also be verified with setHash.
            if (hash != null) {
                hashBytes = hash;
            } else {
                if (digest == null) {
                    try {
                    digest = MessageDigest.getInstance(AlgID.sha_1);
                    } catch (AlgorithmIdentifierException e) {
                        throw new RuntimeException("SHA1 class not found. "+e.toString());
                    }
                }
                if (getDocument() != null) {
                    digest.init();
                    digest.update(getDocument());
                }
                digest.computeCurrent();
                hashBytes = digest.getDigestBits();
            }
            // The same hash-to-integer conversion as in sign() must be used here, or v can never
            // equal r.
            BigInt m = new BigInt(1, hashBytes);

            // w = s*-1 (mod q)
            BigInt w = s.modInverse(q);
            // u1 = w*m mod q
            BigInt u1 = (w.multiply(m)).mod(q);
            // u2 = r*w mod q
            BigInt u2 = (w.multiply(r)).mod(q);
            // v = g^u1 * y^u2 (mod p) (mod q)
            BigInt v = g.modPow(u1, p);
            v = v.multiply(y.modPow(u2, p)).mod(p).mod(q);
            // verify: v = r
            return v.equals(r);

        } catch (IOException ioe) {
            throw new AuthenticationException(ioe.toString());
        }
    }
}
