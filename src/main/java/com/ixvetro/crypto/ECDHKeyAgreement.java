package com.ixvetro.crypto;

/**
 * The elliptic curve Diffie-Hellman key agreement.
*/

public class ECDHKeyAgreement extends KeyAgreement {
    private ECPublicKey publicKey;
    private ECPrivateKey privateKey;

    /**
     * @exception AlgorithmIdentifierException does not occur in this implementation.
    */
    public void setAlgID(AlgorithmIdentifier algID)
    throws AlgorithmIdentifierException {
        /* ECDH algorithms have no parameters, so there is nothing to process. */
    }

    /**
     * Set the public key of the other principal.
     * @exception InvalidKeyException if the public key is invalid.
    */
    public void setPublicKey(PublicKey publicKey)
    throws InvalidKeyException {
        // The base point and cofactor are required here because generateSecret uses both.
        com.ixvetro.fips.FIPS_140_2.assertReadyState();
        if (publicKey instanceof ECPublicKey) {
            ECParams params = ((ECPublicKey)publicKey).getParams();
            if (params == null || params.getBasePoint() == null ||
            params.getCofactorBigInt() == null)
                throw new InvalidKeyException("Missing parameters in the public key");
            this.publicKey = (ECPublicKey) publicKey;
        } else
            throw new InvalidKeyException("The key is not a ECPublicKey.");
    }

    /**
     * Get the public key.
    */
    public PublicKey getPublicKey() {
        com.ixvetro.fips.FIPS_140_2.assertReadyState();
        return publicKey;
    }

    /**
     * Return a string describing the algorithm implemented.
     */
    public String algName() {
        return "ECDH";
    }

    /**
     * Construct from the public key of the other party.
     * @exception InvalidKeyException if the public key is invalid.
    */
    public ECDHKeyAgreement(ECPublicKey publicKey)
    throws InvalidKeyException {
        setPublicKey(publicKey);
    }

    /**
     * Construct with associated keys.
     * @exception InvalidKeyException if either key is invalid.
     */
    public ECDHKeyAgreement(ECPrivateKey privateKey, ECPublicKey publicKey)
    throws InvalidKeyException {
        // The private key is set first, so an invalid private key is reported before the public
        // key is checked.
        setPrivateKey(privateKey);
        setPublicKey(publicKey);
    }

    /**
     * Set the private key of the local party.
     * @exception InvalidKeyException if the key is invalid.
     */
    public void setPrivateKey(PrivateKey privateKey)
    throws InvalidKeyException {
        com.ixvetro.fips.FIPS_140_2.assertReadyState();
        if (privateKey instanceof ECPrivateKey) {
            ECParams params = ((ECPrivateKey)privateKey).getParams();
            if (params == null || params.getBasePoint() == null ||
            params.getCofactorBigInt() == null)
                throw new InvalidKeyException("Missing parameters in the private key");
            this.privateKey = (ECPrivateKey) privateKey;
        } else
            throw new InvalidKeyException("The key is not a ECPrivateKey.");
    }

    /**
     * Return the algorithm identifier used by this engine. For ECDH algorithms,
     * it is always <code>null</code>.
    */
    public AlgorithmIdentifier getAlgID() {
        /* The other party is always expected to have a public key of
         * the right type with all parameters */
        return null;
    }

    /**
     * Default constructor. The private and public keys must be set before
     * {@link #generateSecret()} can be called.
     */
    public ECDHKeyAgreement() {
    }

    /**
     * Construct from the private key of the local party.
     * @exception InvalidKeyException if the private key is invalid.
    */
    public ECDHKeyAgreement(ECPrivateKey privateKey)
    throws InvalidKeyException {
        setPrivateKey(privateKey);
    }

    /**
     * Generate the shared secret value. 
     * @exception IllegalStateException if either private key or public key is not set.
    */
    public byte[] generateSecret()
    throws com.ixvetro.crypto.KeyAgreementException {
        com.ixvetro.fips.FIPS_140_2.assertReadyState();
        // Both keys must be set. Otherwise this throws IllegalStateException rather than
        // KeyAgreementException.
        if (privateKey == null)
            throw new IllegalStateException("Local party's private key is not set yet.");
        if (publicKey == null)
            throw new IllegalStateException("Other party's public key is not set yet.");
        ECParams params = privateKey.getParams();
        // The only check that the two keys belong to the same curve is that their base points are
        // equal.
        if (!params.getBasePoint().equals(publicKey.getParams().getBasePoint()))
            throw new com.ixvetro.crypto.KeyAgreementException("Mismatch between local party's private key and other party's public key");
        // Multiplies by cofactor times private value, so any part of the peer point outside the
        // prime-order subgroup is cleared. If that leaves the point at zero, the agreement is
        // rejected.
        com.ixvetro.math.ECPoint h = publicKey.getQ().multiply(
        params.getCofactorBigInt().multiply(privateKey.getPrivateValue()));
        if (h.isPointZero())
            throw new com.ixvetro.crypto.KeyAgreementException("A trivial secret value was generated");
        // Only the x coordinate of the shared point forms the secret.
        return h.getX().toByteArray();
    }
}
