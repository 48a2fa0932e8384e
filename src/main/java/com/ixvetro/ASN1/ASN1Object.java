package com.ixvetro.ASN1;

import com.ixvetro.utils.Streamable;

import java.io.IOException;
import java.io.InputStream;

/**
 * An object with an ASN.1 DER encoding: it writes its encoding with
 * output, reports the exact size of that encoding with length, and reads
 * it back with input.
 */
public interface ASN1Object extends Streamable
{
    /**
     * Reads the encoding of this object from the stream, consuming exactly
     * its own encoding and nothing after it.
     */
    void input(InputStream in) throws IOException;
}
