package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The ASN.1 OCTET STRING type, in its primitive DER form.
 */
public class ASN1OctetString implements ASN1Object
{
    private static final int TAG = 4;

    private byte[] value;

    /**
     * Wraps the given array, which is not copied.
     */
    public ASN1OctetString(byte[] value)
    {
        this.value = value;
    }

    public ASN1OctetString(InputStream in) throws IOException
    {
        input(in);
    }

    /**
     * Reads an OCTET STRING from the stream and returns its contents.
     */
    public static byte[] inputValue(InputStream in) throws IOException
    {
        return ASN1Header.input(in, TAG, 0).readBody(in);
    }

    public void input(InputStream in) throws IOException
    {
        value = inputValue(in);
    }

    public byte[] getValue()
    {
        return value;
    }

    public int length()
    {
        return ASN1Header.encodingLength(TAG, value.length);
    }

    public void output(OutputStream out) throws IOException
    {
        new ASN1Header(TAG, 0, 0, value.length).output(out);
        out.write(value);
    }
}
