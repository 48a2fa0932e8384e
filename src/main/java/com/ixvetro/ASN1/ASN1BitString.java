package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The ASN.1 BIT STRING type, in its primitive DER form. Values built here
 * are whole octets (no unused bits); a decoded value keeps its count of
 * unused bits so that it is written back unchanged.
 */
public class ASN1BitString implements ASN1Object
{
    private static final int TAG = 3;

    private byte[] value;
    private int unusedBits;

    /**
     * Wraps the given array, which is not copied, as a bit string with no
     * unused bits.
     */
    public ASN1BitString(byte[] value)
    {
        this.value = value;
    }

    public ASN1BitString(InputStream in) throws IOException
    {
        input(in);
    }

    /**
     * Reads a BIT STRING from the stream and returns its octets, without the
     * leading count of unused bits.
     */
    public static byte[] inputValue(InputStream in) throws IOException
    {
        return new ASN1BitString(in).value;
    }

    public void input(InputStream in) throws IOException
    {
        byte[] body = ASN1Header.input(in, TAG, 0).readBody(in);
        // The first octet counts the unused bits of the last octet: 0 to 7, and 0 when there are
        // no octets.
        if (body.length == 0 || body[0] < 0 || body[0] > 7 || (body.length == 1 && body[0] != 0))
        {
            throw new ASN1FormatException("Malformed BIT STRING.");
        }
        unusedBits = body[0];
        value = new byte[body.length - 1];
        System.arraycopy(body, 1, value, 0, value.length);
    }

    public byte[] getValue()
    {
        return value;
    }

    public int length()
    {
        return ASN1Header.encodingLength(TAG, value.length + 1);
    }

    public void output(OutputStream out) throws IOException
    {
        new ASN1Header(TAG, 0, 0, value.length + 1).output(out);
        out.write(unusedBits);
        out.write(value);
    }
}
