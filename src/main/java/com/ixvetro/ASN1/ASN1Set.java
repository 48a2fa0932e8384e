package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;

/**
 * The ASN.1 SET type. The elements are kept, and written back, in the
 * order they were read.
 */
public class ASN1Set extends ASN1Constructed
{
    private static final int TAG = 17;

    public ASN1Set(InputStream in) throws IOException
    {
        super(0, TAG);
        input(in);
    }

    public void input(InputStream in) throws IOException
    {
        inputBody(ASN1Header.input(in, TAG, ASN1Header.CONSTRUCTED), in);
    }
}
