package com.ixvetro.ASN1;

import com.ixvetro.math.BigInt;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * The ASN.1 INTEGER type. The object keeps its own copy of the value, so
 * erase wipes that copy and nothing the caller holds.
 */
public class ASN1Integer implements ASN1Object
{
    private static final int TAG = 2;

    private BigInt value;

    public ASN1Integer(long value)
    {
        this.value = BigInt.getInstance(BigInteger.valueOf(value));
    }

    public ASN1Integer(BigInt value)
    {
        this.value = BigInt.getInstance(value);
    }

    public ASN1Integer(InputStream in) throws IOException
    {
        input(in);
    }

    /**
     * Reads an INTEGER from the stream and returns its value.
     */
    public static BigInteger inputValue(InputStream in) throws IOException
    {
        return new BigInteger(inputBody(in));
    }

    private static byte[] inputBody(InputStream in) throws IOException
    {
        byte[] body = ASN1Header.input(in, TAG, 0).readBody(in);
        if (body.length == 0)
        {
            throw new ASN1FormatException("Empty INTEGER.");
        }
        return body;
    }

    public void input(InputStream in) throws IOException
    {
        byte[] body = inputBody(in);
        value = new BigInt(body);
        Utils.setArray(body, (byte)0);
    }

    public BigInteger getValue()
    {
        return new BigInteger(value.toByteArray());
    }

    /**
     * Returns a copy of the value.
     */
    public BigInt getBigIntValue()
    {
        return BigInt.getInstance(value);
    }

    public int intValue()
    {
        return value.intValue();
    }

    /**
     * Wipes the value held by this object.
     */
    public void erase()
    {
        value.erase();
    }

    /**
     * Returns true for an ASN1Integer of the same value and for an Integer
     * of the same value, so that version checks such as
     * <code>version.equals(0)</code> work.
     */
    public boolean equals(Object o)
    {
        if (o instanceof Integer)
        {
            // Values of 32 bits or more cannot equal an int.
            return value.bitLength() < 32 && value.intValue() == ((Integer)o).intValue();
        }
        if (o instanceof ASN1Integer)
        {
            return getValue().equals(((ASN1Integer)o).getValue());
        }
        return false;
    }

    /**
     * Agrees with Integer.hashCode for values that fit in an int.
     */
    public int hashCode()
    {
        return value.intValue();
    }

    public int length()
    {
        // The two's complement form takes bitLength / 8 + 1 octets.
        return ASN1Header.encodingLength(TAG, value.bitLength() / 8 + 1);
    }

    public void output(OutputStream out) throws IOException
    {
        byte[] body = value.toByteArray();
        new ASN1Header(TAG, 0, 0, body.length).output(out);
        out.write(body);
        Utils.setArray(body, (byte)0);
    }
}
