package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

/**
 * A private key that is already encrypted: a PKCS#8 EncryptedPrivateKeyInfo.
 * <pre>
 * EncryptedPrivateKeyInfo ::= SEQUENCE {
 *   encryptionAlgorithm AlgorithmIdentifier,
 *   encryptedData OCTET STRING }
 * </pre>
 * getAlgID returns the encryption algorithm and getContents the encrypted data. Since the key is
 * never in plaintext, its encoding is not export-checked; ciphers and PBE refuse to wrap or
 * encrypt it again.
 */
public class PrivateKeyPKCS8 implements PrivateKey
{
    static {
        FIPS_140_2.powerUpSelfTest();
    }

    private AlgorithmIdentifier algID;
    private byte[] encryptedData;
    private boolean allowExport = true;

    /** Constructs an empty key, to be filled by input or initialize. */
    public PrivateKeyPKCS8()
    {
    }

    /**
     * Constructs the key from its encryption algorithm and encrypted data.
     * @param algID the algorithm the key was encrypted with
     * @param encryptedData the encrypted PrivateKeyInfo
     */
    public PrivateKeyPKCS8(AlgorithmIdentifier algID, byte[] encryptedData)
    {
        this.algID = algID;
        this.encryptedData = encryptedData.clone();
    }

    /**
     * Reads an EncryptedPrivateKeyInfo from a stream.
     * @param in the stream
     * @exception IOException if the encoding is not an EncryptedPrivateKeyInfo
     */
    public PrivateKeyPKCS8(InputStream in) throws IOException
    {
        input(in);
    }

    /**
     * Sets the encryption algorithm and the encrypted data, which must be an OCTET STRING.
     */
    public void initialize(AlgorithmIdentifier algID, ASN1Object model)
        throws AlgorithmIdentifierException, InvalidInputException
    {
        FIPS_140_2.assertReadyState();
        if (!(model instanceof ASN1OctetString))
            throw new InvalidInputException("Encrypted private key data must be an OCTET STRING");
        this.algID = algID;
        this.encryptedData = ((ASN1OctetString) model).getValue().clone();
    }

    public void input(InputStream in) throws IOException
    {
        FIPS_140_2.assertReadyState();
        ASN1Sequence seq = new ASN1Sequence(in);
        try {
            if (seq.size() != 2)
                throw new InvalidInputException("Invalid EncryptedPrivateKeyInfo");
            algID = new AlgorithmIdentifier((ASN1Sequence) seq.elementAt(0));
            encryptedData = ((ASN1OctetString) seq.elementAt(1)).getValue();
        } catch (ClassCastException e) {
            throw new InvalidInputException(e);
        }
    }

    private ASN1Sequence toSequence()
    {
        ASN1Sequence seq = new ASN1Sequence();
        seq.addElement(algID);
        seq.addElement(new ASN1OctetString(encryptedData));
        return seq;
    }

    public void output(OutputStream out) throws IOException
    {
        toSequence().output(out);
    }

    public int length()
    {
        return toSequence().length();
    }

    /** Returns the DER encoding of the EncryptedPrivateKeyInfo. */
    public byte[] getEncoded()
    {
        return Utils.toBytes(this);
    }

    /** Returns the algorithm the key was encrypted with. */
    public AlgorithmIdentifier getAlgID()
    {
        return algID;
    }

    /** Returns the encrypted data as an OCTET STRING. */
    public ASN1Object getContents()
    {
        return new ASN1OctetString(encryptedData.clone());
    }

    public void setAllowExport(boolean allowExport)
    {
        this.allowExport = allowExport;
    }

    public boolean getAllowExport()
    {
        return allowExport;
    }

    public String getAlgorithm()
    {
        return "Encrypted private key";
    }

    public String getFormat()
    {
        return "PKCS#8";
    }

    /** The length of the encrypted key is not known, so this is 0. */
    public int getBitLength()
    {
        return 0;
    }

    public Object clone()
    {
        PrivateKeyPKCS8 copy = new PrivateKeyPKCS8();
        if (algID != null)
            copy.algID = (AlgorithmIdentifier) algID.clone();
        if (encryptedData != null)
            copy.encryptedData = encryptedData.clone();
        copy.allowExport = allowExport;
        return copy;
    }

    public void erase()
    {
        if (encryptedData != null)
            Utils.setArray(encryptedData, (byte) 0);
        encryptedData = null;
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeObject(getEncoded());
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        byte[] encoded;
        try {
            encoded = (byte[]) in.readObject();
        } catch (ClassCastException e) {
            throw new InvalidInputException(e);
        }
        input(new UnsyncByteArrayInputStream(encoded));
    }
}
