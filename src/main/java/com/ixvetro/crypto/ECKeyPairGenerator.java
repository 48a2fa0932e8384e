package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.math.BigInt;

/**
 * The elliptic curve key generator
*/
public class ECKeyPairGenerator extends KeyPairGenerator {
    private ECParams params;
    private com.ixvetro.ASN1.ASN1ObjectID paramsOID;
    private boolean initialized;

    public String getAlgorithm() {
        return "ECC";
    }

    /**
     * Default constructor. initialize should be called before
     * {@link #generateKeyPair()}.
    */
    public ECKeyPairGenerator() {
    }

    public KeyPair generateKeyPair() {
        com.ixvetro.fips.FIPS_140_2.assertReadyState();
        // One of the initialize methods must have been called first.
        if (!initialized)
            throw new IllegalStateException("The generator is not initialized.");
        com.ixvetro.math.ECPoint b = params.getBasePoint();
        BigInt order = params.getOrderBigInt();
        ECPrivateKey privateKey = null;
        BigInt d;
        // The private value is drawn with the bit length of the order and redrawn until 2 <= d <=
        // order-1.
        do
            d = rbs.randomBigInt(order.bitLength());
        while (d.compareTo(ECC.ONE) <= 0 ||d.compareTo(order) >= 0);
        com.ixvetro.math.ECPoint e = b.multiply(d);
        // When the curve was chosen by OID, both keys carry that OID. Otherwise they carry the
        // explicit parameters.
        ECPublicKey publicKey = (paramsOID != null) ?
            new ECPublicKey(e, paramsOID) : new ECPublicKey(e, params);
        privateKey = (paramsOID != null) ?
            new ECPrivateKey(d, paramsOID) : new ECPrivateKey(d, params);
        // The pair is passed to FIPS_140_2.testKeyPair before it is returned.
        com.ixvetro.fips.FIPS_140_2.testKeyPair(publicKey, privateKey);
        return new KeyPair(publicKey, privateKey);
    }

    /**
     * Set the curve parameters.
     */
    public void initialize(ECParams p, RandomBitsSource r) {
        com.ixvetro.fips.FIPS_140_2.assertReadyState();
        params = p;
        paramsOID = null;
        setRandomBitsSource(r);
        initialized = true;
    }

    /**
     * init the curve using <code>strength</code> and <code>r</code>
     * as a source of random bits.
     * Same as
     * {@link #initialize(int, RandomBitsSource, ASN1ObjectID) initialize(strength, r, ECC.PRIME_FIELD)}.
     * @param strength The bit length of the field points on the curve.
    */
    public void initialize(int strength, RandomBitsSource r) {
        // Defaults to prime curves. For example, initialize(256, r) selects prime256v1.
        initialize(strength, r, ECC.PRIME_FIELD);
    }

    /**
     * init the curve using <code>strength</code> and <code>r</code>
     * as a source of random bits.
     * @param strength The bit length of the field points on the curve.
    */
    public void initialize(int strength, RandomBitsSource r,
    com.ixvetro.ASN1.ASN1ObjectID fieldID) {
        com.ixvetro.fips.FIPS_140_2.assertReadyState();
        paramsOID = null;
        // Maps the strength to a named curve. Only the listed sizes are supported: 192, 239 and
        // 256 for prime fields, and 163 through 431 for binary fields. Any other size, or any
        // other field OID, leaves paramsOID null and is rejected below.
        if (fieldID.equals(ECC.PRIME_FIELD))
            if (strength == 192)
                paramsOID = ECC.prime192v1;
            else if (strength == 239)
                paramsOID = ECC.prime239v1;
            else if (strength == 256)
                paramsOID = ECC.prime256v1;
            else
                paramsOID = null;
        else if (fieldID.equals(ECC.BINARY_FIELD))
            if (strength == 163)
                paramsOID = ECC.c2pnb163v1;
            else if (strength == 176)
                paramsOID = ECC.c2pnb176w1;
            else if (strength == 191)
                paramsOID = ECC.c2tnb191v1;
            else if (strength == 208)
                paramsOID = ECC.c2pnb208w1;
            else if (strength == 239)
                paramsOID = ECC.c2tnb239v1;
            else if (strength == 272)
                paramsOID = ECC.c2pnb272w1;
            else if (strength == 304)
                paramsOID = ECC.c2pnb304w1;
            else if (strength == 359)
                paramsOID = ECC.c2tnb359v1;
            else if (strength == 368)
                paramsOID = ECC.c2pnb368w1;
            else if (strength == 431)
                paramsOID = ECC.c2tnb431r1;
            else
                paramsOID = null;
        if (paramsOID == null)
            throw new IllegalArgumentException(
	    "Unsupported field type: "+fieldID+" or key length "+strength+" for the given type.");
        initialize(paramsOID, r);
    }

    public void setAlgID(AlgorithmIdentifier algID)
    throws AlgorithmIdentifierException {
        com.ixvetro.fips.FIPS_140_2.assertReadyState();
        if (!AlgID.ecKey.getOID().equals(algID.getOID()) &&
            !AlgID.ecdsaWithSHA1.getOID().equals(algID.getOID()))
            throw new AlgorithmIdentifierException("Unknown ECC key algorithm identifier");
    }

        /**
     * init the curve using <code>params</code> and <code>r</code>
     * as a source of random bits.
     */
    public void initialize(com.ixvetro.ASN1.ASN1ObjectID paramsOID, RandomBitsSource r) {
        // The OID is stored after delegating, which clears it, so generated keys refer to the named
        // curve rather than to explicit parameters.
        this.initialize(ECParams.getECParams(paramsOID), r);
        this.paramsOID = paramsOID;
    }
}
