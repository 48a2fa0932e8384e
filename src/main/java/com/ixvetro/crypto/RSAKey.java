package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.fips.KeyExportException;
import com.ixvetro.math.BigInt;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigInteger;

/** The common part of RSA public and private keys: the modulus and an
exponent, which is the public exponent in a public key and the private
exponent in a private key.

@see RSAPublicKey
@see RSAPrivateKey
*/
public abstract class RSAKey implements Key {

    static {
        // Runs the module self test once, when the first RSA key class is initialized.
        FIPS_140_2.powerUpSelfTest();
    }

    /** The modulus n.*/
    private BigInt modulus;

    /** The exponent: e in a public key, d in a private key.*/
    private BigInt exponent;

    /** Blank constructor.*/
    protected RSAKey() {
    } // blank constructor

    /** Creates a key from the modulus and exponent, keeping the given objects.*/
    RSAKey(BigInt modulus, BigInt exponent) {
        this.modulus = modulus;
        this.exponent = exponent;
    } // constructor

    /** Creates a key from the modulus and exponent.*/
    protected RSAKey(BigInteger modulus, BigInteger exponent) {
        this(BigInt.getInstance(modulus), BigInt.getInstance(exponent));
    } // constructor

    /** Return whether the key is public.*/
    public abstract boolean isPublic();

    /** Make a deep copy of the key.*/
    public abstract Object clone();

    /** Reads the key from DER.*/
    public abstract void input(InputStream in) throws IOException;

    /** Return the modulus with no cloning.*/
    BigInt getModulusInternal() {
        FIPS_140_2.assertReadyState();
        return modulus;
    } // getModulusInternal

    /** Return the exponent with no cloning.*/
    BigInt getExponentInternal() {
        FIPS_140_2.assertReadyState();
        return exponent;
    } // getExponentInternal

    /** Replace the modulus and exponent, keeping the given objects.*/
    void setModulusAndExponent(BigInt modulus, BigInt exponent) {
        this.modulus = modulus;
        this.exponent = exponent;
    } // setModulusAndExponent

    /** Throws KeyExportException unless both this key and the module allow export.*/
    void assertAllowExport() {
        if (!getAllowExport() || !FIPS_140_2.getAllowKeyExport())
            throw new KeyExportException("Plaintext key export not allowed");
    } // assertAllowExport

    /** Return "RSA".*/
    public String getAlgorithm() {
        return "RSA";
    } // getAlgorithm

    /** Return the length of the modulus in bits, or 0 if there is none.*/
    public int getBitLength() {
        FIPS_140_2.assertReadyState();
        if (modulus == null)
            return 0;
        return modulus.bitLength();
    } // getBitLength

    /** Return the length of the modulus in bytes.*/
    public int modulusLength() {
        return (getBitLength() + 7) / 8;
    } // modulusLength

    /** Drop the modulus and erase a private exponent. Public values are
    only dereferenced, since they may be shared with other keys.*/
    public void erase() {
        if (exponent != null && !isPublic())
            exponent.erase();
        exponent = null;
        modulus = null;
    } // erase

    /** Writes the DER encoding of the key as a byte array.*/
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(getEncoded());
    } // writeExternal

    /** Reads the DER encoding written by writeExternal.*/
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        FIPS_140_2.assertReadyState();
        byte[] data;
        try {
            data = (byte[])in.readObject();
        } catch (ClassCastException cce) {
            throw new InvalidInputException(cce);
        } // try
        input(new UnsyncByteArrayInputStream(data));
    } // readExternal

} // com.ixvetro.crypto.RSAKey
