/*
 * Reads and writes the ASN.1 NULL value, whose DER encoding this class always writes as the two
 * octets 05 00.
 */
package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The ASN.1 NULL type.
 */
public class ASN1Null implements ASN1Object
{
    private static final int TAG = 5;

    public ASN1Null()
    {
    }

    public ASN1Null(InputStream in) throws IOException
    {
        input(in);
    }

    public void input(InputStream in) throws IOException
    {
        // Any body octets make the encoding malformed, so a header with a non-zero length is
        // rejected.
        if (ASN1Header.input(in, TAG, 0).getBodyLength() != 0)
        {
            throw new ASN1FormatException("NULL with a non-empty body.");
        }
    }

    public int length()
    {
        // One tag octet plus one length octet of zero.
        return 2;
    }

    public void output(OutputStream out) throws IOException
    {
        out.write(TAG);
        out.write(0);
    }
}
