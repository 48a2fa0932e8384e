package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.math.BigInt;

/**
 * The Elliptic Curve Digital Signature Algorithm (ECDSA).
*/

public final class ECDSA extends com.ixvetro.crypto.Signature {
    private ECPrivateKey privateKey;
    private ECPublicKey publicKey;
    private com.ixvetro.crypto.RandomBitsSource r;
    private byte[] hash;
    private com.ixvetro.crypto.MessageDigest sha;

    /**
     * Default constructor. setPrivateKey or setPublicKey should later be called.
     */
    public ECDSA() {
    }

    /**
     * Construct a signature computation object with a private key.
     * Call {@link #setDocument(byte[])}, then {@link #sign()}.
    */
    public ECDSA(ECPrivateKey key) {
        com.ixvetro.fips.FIPS_140_2.assertReadyState();
        privateKey = key;
    }

    /**
     * Construct a signature verification object with a public key.
    */
    public ECDSA(ECPublicKey key) {
        com.ixvetro.fips.FIPS_140_2.assertReadyState();
        publicKey = key;
    }

    /**
     * Construct a signature verify object with a public key, the signature bytes, and the
     * document that has been signed. 
    */
    public ECDSA(ECPublicKey key, byte[] sigBytes, byte[] doc) {
        this(key);
        setSigBytes(sigBytes);
        setDocument(doc);
    }

    /**
     * Construct a signature computation object with a private key
     * and the document to be signed. 
    */
    public ECDSA(ECPrivateKey key, byte[] doc) {
        this(key);
        setDocument(doc);
    }

    /**
     * Set the private key.
     * @exception InvalidKeyException if the key is invalid.
     */
    public void setPrivateKey(PrivateKey key)
    throws InvalidKeyException {
        com.ixvetro.fips.FIPS_140_2.assertReadyState();
        if (key instanceof ECPrivateKey)
            privateKey = (ECPrivateKey) key;
        else
            throw new InvalidKeyException("Not an ECPrivateKey");
    }

    /**
     * Set the public key.
     * @exception InvalidKeyException if the key is invalid.
    */
    public void setPublicKey(PublicKey key)
    throws InvalidKeyException {
        com.ixvetro.fips.FIPS_140_2.assertReadyState();
        if (key instanceof ECPublicKey)
            publicKey = (ECPublicKey) key;
        else
            throw new InvalidKeyException("Not an ECPublicKey");
    }

    /**
     * Return AlgID.ecdsaWithSHA1.
    */
    public AlgorithmIdentifier getAlgID() {
        // Always reports ecdsaWithSHA1, whatever digest produced the hash given to setHash.
        return AlgID.ecdsaWithSHA1;
    }

    /**
     * Return a string describing the algorithm implemented.
     */
    public String algName() {
        return "ECDSA";
    }

    /**
     * @exception AlgorithmIdentifierException occurs if alg is invalid.
    */
    public void setAlgID(AlgorithmIdentifier alg)
    throws AlgorithmIdentifierException {
        com.ixvetro.fips.FIPS_140_2.assertReadyState();
        // Accepts only the ecdsaWithSHA1 OID. Parameters in alg are not examined.
        if (!alg.getOID().equals(AlgID.ecdsaWithSHA1.getOID()))
            throw new AlgorithmIdentifierException("Unknown ECDSA algorithm identifier"+alg);
    }

    /**
     * Compute the signature value. {@link #sign()} should be called
     * before {@link #getSigBytes()}.
     * @exception com.ixvetro.crypto.SignatureException if anything goes wrong.
    */
    /**
     * The hash as an integer. A hash longer than the order n keeps only its leftmost bits, as
     * many as n has.
    */
    private static BigInt hashToInteger(byte[] h, BigInt n) {
        BigInt e = new BigInt(1, h);
        return (h.length * 8 > n.bitLength()) ? e.shiftRight(h.length * 8 - n.bitLength()) : e;
    }

    public byte[] sign()
    throws com.ixvetro.crypto.SignatureException {
        com.ixvetro.fips.FIPS_140_2.assertReadyState();
        if (r == null)
            r = com.ixvetro.crypto.RandomBitsSource.getDefault();
        ECParams params = privateKey.getParams();
        BigInt n = params.getOrderBigInt();
        byte[] h;
        // A hash given through setHash takes precedence over the document. The SHA-1 instance is
        // created on first use and kept for later calls.
        if (hash != null)
            h = hash;
        else {
            if (sha == null)
                try {
                    sha = com.ixvetro.crypto.MessageDigest.getInstance(AlgID.sha_1);
                } catch (AlgorithmIdentifierException e) {
                    throw new RuntimeException("SHA1 class not found. "+e.toString());
                }
            if (getDocument() != null) {
                sha.init();
                sha.update(getDocument());
            }
            sha.computeCurrent();
            h = sha.getDigestBits();
        }
        BigInt biHash = hashToInteger(h, n);
        BigInt s = ECC.ZERO;
        BigInt rr = ECC.ZERO;
        // k is drawn with the bit length of the order n and redrawn until 2 <= k <= n-1.
        int hLen = n.bitLength();
        // Repeats with a fresh k whenever r or s comes out zero, since neither may be zero in the
        // signature.
        while (s.signum() == 0) {
            BigInt k;
            do
                k = r.randomBigInt(hLen);
            while (k.compareTo(ECC.ONE) <= 0 ||
            k.compareTo(n) >= 0);
            rr = params.getBasePoint().multiply(k).getX().toBigInt().mod(n);
            if (rr.signum() == 0)
                continue;
            BigInt privateValue = privateKey.getPrivateValue();
            s = k.modInverse(n).multiply(biHash.add(privateValue.multiply(rr))).mod(n);
        }
        // The signature is a DER SEQUENCE of two INTEGERs, r then s.
        com.ixvetro.ASN1.ASN1Sequence sigValue = new com.ixvetro.ASN1.ASN1Sequence();
        sigValue.addElement(new com.ixvetro.ASN1.ASN1Integer(rr));
        sigValue.addElement(new com.ixvetro.ASN1.ASN1Integer(s));
        setSigBytes(com.ixvetro.utils.Utils.toBytes(sigValue));
        return getSigBytes();
    }

    /**
     * Set the optional random source used in signing.
     * If none is set, a random source from the system is used.
    */
    public void setRandomBitsSource(com.ixvetro.crypto.RandomBitsSource r) {
        com.ixvetro.fips.FIPS_140_2.assertReadyState();
        this.r = r;
    }

    /**
     * Verify the signature. Document and the public key needs to be set
     * before calling {@link #verify()}.
     * @exception com.ixvetro.crypto.AuthenticationException if anything goes wrong.
    */
    public boolean verify()
    throws AuthenticationException {
        com.ixvetro.fips.FIPS_140_2.assertReadyState();
        try {
            ECParams params = publicKey.getParams();
            BigInt n = params.getOrderBigInt();
            ASN1Sequence sigValue = new ASN1Sequence(new com.ixvetro.utils.UnsyncByteArrayInputStream(getSigBytes()));
            // Anything other than exactly two INTEGER elements is reported as
            // AuthenticationException rather than a cast failure.
            if (sigValue.size() != 2)
                throw new com.ixvetro.crypto.AuthenticationException("Invalid signature value format");
            BigInt r, s;
            try {
                r = ((ASN1Integer)sigValue.elementAt(0)).getBigIntValue();
                s = ((ASN1Integer)sigValue.elementAt(1)).getBigIntValue();
            } catch (ClassCastException e) {
                throw new com.ixvetro.crypto.AuthenticationException("Invalid signature value format");
            }
            // r and s must each lie in 1..n-1. Otherwise the modular inverse and the comparison
            // below would not be meaningful.
            if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 ||
            s.compareTo(n) >= 0)
                throw new com.ixvetro.crypto.AuthenticationException("Invalid signature format");
            byte[] h;
            if (hash != null)
                h = hash;
            else {
                if(sha == null)
                    try {
                        sha = com.ixvetro.crypto.MessageDigest.getInstance(AlgID.sha_1);
                    } catch (AlgorithmIdentifierException e) {
                        throw new RuntimeException("SHA1 class not found. "+e.toString());
                    }
                if (getDocument() != null) {
                    sha.init();
                    sha.update(getDocument());
                }
                sha.computeCurrent();
                h = sha.getDigestBits();
            }
            BigInt sInv = s.modInverse(n);
            BigInt u1 = hashToInteger(h, n).multiply(sInv).mod(n);
            BigInt u2 = r.multiply(sInv).mod(n);
            com.ixvetro.math.ECPoint point = params.getBasePoint().multiplyAndAdd(u1, publicKey.getQ(), u2);
            // A zero point has no x coordinate, so it counts as a failed verification.
            if (point.isPointZero())
                return false;
            return point.getX().toBigInt().mod(n).compareTo(r) == 0;
        } catch (java.io.IOException e) {
            throw new com.ixvetro.crypto.AuthenticationException(e.toString());
        } catch (com.ixvetro.math.ECException e) {
            throw new com.ixvetro.crypto.AuthenticationException(e.toString());
        }
    }

    /**
     * Set the hash value of the document instead of raw document bits.
     * This can be used for some applications such as computing signatures on the
     * hash value of a document in PKCS #7 where the document bits may be
     * arbitrarily large.
    */
    public void setHash(byte[] hash) {
        com.ixvetro.fips.FIPS_140_2.assertReadyState();
        this.hash = hash;
        // Clears the document so later sign and verify calls use only this hash.
        document = null;
    }
}
