package com.ixvetro.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An object that can write its encoding to a stream and report the
 * exact number of bytes that encoding takes.
 */
public interface Streamable
{
    /**
     * Returns the number of bytes that output writes.
     */
    int length();

    /**
     * Writes the encoding of this object to the specified stream.
     */
    void output(OutputStream out) throws IOException;
}
