package com.ixvetro.crypto;

/**
 * The abstract class of all elliptic curve keys
 */

public abstract class ECKey implements Key, com.ixvetro.ASN1.ASN1Object {

    static {
        // Runs the power-up self test once, when the key class is first initialized.
        com.ixvetro.fips.FIPS_140_2.powerUpSelfTest();
    }

    protected ECParams params;
    protected com.ixvetro.ASN1.ASN1ObjectID paramsOID;
    /**
     * Selects how the parameters are written when the key is encoded: as full parameters, as their
     * OID, or as NULL. The default is full parameters.
     */
    protected int paramsEncoding = USE_PARAMS;
    public final static int USE_PARAMS = 0;
    public final static int USE_PARAMS_OID = 1;
    public final static int USE_NULL = 2;

    /**
     * Subclasses recompute any values that depend on the curve each time setParams replaces it.
     */
    abstract void onParamsChanged();

    /**
     * Return "ECC".
     */
    public String getAlgorithm() {
        return "ECC";
    }

    protected ECKey() {
    }

    protected ECKey(com.ixvetro.ASN1.ASN1ObjectID paramsOID) {
        this.paramsOID = paramsOID;
        // The OID is kept alongside the resolved parameters so the key can later be encoded by
        // OID.
        params = ECParams.getECParams(paramsOID);
    }

    protected ECKey(ECParams params) {
        this.params = params;
    }

    protected ECKey(java.io.InputStream s) throws java.io.IOException {
        input(s);
    }

    /**
     * Set the parameters of the key.
     */
    public void setParams(com.ixvetro.ASN1.ASN1ObjectID paramsOID) {
        com.ixvetro.fips.FIPS_140_2.assertReadyState();
        this.paramsOID = paramsOID;
        this.params = ECParams.getECParams(paramsOID);
        onParamsChanged();
    }

    /**
     * Set the parameters of the key.
     */
    public void setParams(com.ixvetro.crypto.ECParams params) {
        com.ixvetro.fips.FIPS_140_2.assertReadyState();
        this.params = params;
        this.paramsOID = null;
        onParamsChanged();
    }

    /**
     * Get the parameters of the key.
     */
    public ECParams getParams() {
        com.ixvetro.fips.FIPS_140_2.assertReadyState();
        return params;
    }

    /**
     * Get the object identifier of the parameters.
     */
    public com.ixvetro.ASN1.ASN1ObjectID getParamsOID() {
        com.ixvetro.fips.FIPS_140_2.assertReadyState();
        return paramsOID;
    }

    /**
     * Read the encoded key from an java.io.ObjectInput stream.
     */
    public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
        com.ixvetro.fips.FIPS_140_2.assertReadyState();
        byte[] encodedKey;
        try {
            encodedKey = (byte[]) in.readObject();
        } catch (ClassCastException e) {
            throw new com.ixvetro.utils.InvalidInputException(e);
        }
        // The object read must be a byte array holding the key encoding. Any other type raises
        // InvalidInputException instead of ClassCastException.
        input(new com.ixvetro.utils.UnsyncByteArrayInputStream(encodedKey));
    }

    /**
     * Write the encoded key to an java.io.ObjectOutput stream.
     */
    public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
        out.writeObject(getEncoded());
    }

    /**
     * Copy the key.
     */
    public abstract Object clone();

    public int getBitLength() {
        com.ixvetro.fips.FIPS_140_2.assertReadyState();
        // A key without parameters reports a bit length of 0 rather than failing.
        if (params == null)
            return 0;
        return params.getField().getBitLength();
    }
}
