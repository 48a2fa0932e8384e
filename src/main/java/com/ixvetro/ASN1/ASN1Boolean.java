package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The ASN.1 BOOLEAN type. TRUE is written as 0xFF, as DER requires; any
 * non-zero octet reads as TRUE.
 */
public class ASN1Boolean implements ASN1Object
{
    private static final int TAG = 1;

    private boolean value;

    public ASN1Boolean(InputStream in) throws IOException
    {
        input(in);
    }

    public void input(InputStream in) throws IOException
    {
        byte[] body = ASN1Header.input(in, TAG, 0).readBody(in);
        if (body.length != 1)
        {
            throw new ASN1FormatException("BOOLEAN must have exactly one octet.");
        }
        value = body[0] != 0;
    }

    public int length()
    {
        return 3;
    }

    public void output(OutputStream out) throws IOException
    {
        out.write(TAG);
        out.write(1);
        out.write(value ? 0xff : 0);
    }
}
