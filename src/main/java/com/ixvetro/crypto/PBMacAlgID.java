package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.math.BigInt;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.math.BigInteger;

/**
 * The identifier of the password-based MAC (AlgID.PasswordBasedMac) with its PBMParameter of
 * RFC 4211:
 * <pre>
 * PBMParameter ::= SEQUENCE {
 *     salt                OCTET STRING,
 *     owf                 AlgorithmIdentifier,
 *     iterationCount      INTEGER,
 *     mac                 AlgorithmIdentifier }
 * </pre>
 */
public class PBMacAlgID extends AlgorithmIdentifier
{
    private byte[] salt;
    private AlgorithmIdentifier owfAlgID;
    private BigInteger count;
    private AlgorithmIdentifier macAlgID;

    /**
     * Creates the identifier without parameters; its getters return null.
     */
    public PBMacAlgID()
    {
        super(AlgID.PasswordBasedMac.getOID(), (ASN1Object) null);
    }

    /**
     * Creates the identifier from its parameter values.
     * @param salt the salt
     * @param owfAlgID the one-way function applied to password and salt
     * @param count how many times the one-way function is applied, at least 1
     * @param macAlgID the MAC keyed with the result
     * @exception AlgorithmIdentifierException if a value is missing or count is below 1.
     */
    public PBMacAlgID(byte[] salt, AlgorithmIdentifier owfAlgID, BigInteger count,
                      AlgorithmIdentifier macAlgID)
        throws AlgorithmIdentifierException
    {
        super(AlgID.PasswordBasedMac.getOID(), createParameters(salt, owfAlgID, count, macAlgID));
        this.salt = salt;
        this.owfAlgID = owfAlgID;
        this.count = count;
        this.macAlgID = macAlgID;
    }

    /**
     * Creates the identifier from an encoded PBMParameter, such as the parameters of a parsed
     * AlgorithmIdentifier.
     * @exception AlgorithmIdentifierException if params is not a valid PBMParameter.
     */
    public PBMacAlgID(ASN1Object params) throws AlgorithmIdentifierException
    {
        super(AlgID.PasswordBasedMac.getOID(), params);
        try
        {
            ASN1SequenceInputStream p = new ASN1SequenceInputStream(Utils.toStream(params));
            salt = ASN1OctetString.inputValue(p);
            owfAlgID = new AlgorithmIdentifier(p);
            count = new BigInteger(ASN1Integer.inputValue(p).toByteArray());
            macAlgID = new AlgorithmIdentifier(p);
            p.terminate();
        }
        catch (IOException e)
        {
            throw new AlgorithmIdentifierException("Invalid PBMParameter: " + e.toString());
        }
        if (count.signum() <= 0)
            throw new AlgorithmIdentifierException("Invalid iteration count: " + count);
    }

    private static ASN1Object createParameters(byte[] salt, AlgorithmIdentifier owfAlgID,
                                               BigInteger count, AlgorithmIdentifier macAlgID)
        throws AlgorithmIdentifierException
    {
        if (salt == null || owfAlgID == null || count == null || macAlgID == null)
            throw new AlgorithmIdentifierException("Missing PBMParameter value");
        if (count.signum() <= 0)
            throw new AlgorithmIdentifierException("Invalid iteration count: " + count);
        ASN1Sequence seq = new ASN1Sequence();
        seq.addElement(new ASN1OctetString(salt));
        seq.addElement(owfAlgID);
        seq.addElement(new ASN1Integer(BigInt.getInstance(count)));
        seq.addElement(macAlgID);
        return seq;
    }

    public byte[] getSalt()
    {
        return salt;
    }

    public AlgorithmIdentifier getOwfAlgID()
    {
        return owfAlgID;
    }

    public BigInteger getCount()
    {
        return count;
    }

    public AlgorithmIdentifier getMacAlgID()
    {
        return macAlgID;
    }
}
