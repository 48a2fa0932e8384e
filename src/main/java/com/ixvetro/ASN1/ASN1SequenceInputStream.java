package com.ixvetro.ASN1;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the body of a SEQUENCE field by field from an underlying stream.
 * The header is read on construction; afterwards the stream yields the
 * body octets and then ends, never reading past the sequence.
 */
public class ASN1SequenceInputStream extends InputStream
{
    private final InputStream in;
    // Body octets not yet taken from the underlying stream.
    private int remaining;
    // An octet taken by getCurrentTag and not yet returned, or -1.
    private int next = -1;

    /**
     * Reads the SEQUENCE header from the stream.
     */
    public ASN1SequenceInputStream(InputStream in) throws IOException
    {
        this.in = in;
        remaining = ASN1Header.input(in, 16, ASN1Header.CONSTRUCTED).getBodyLength();
    }

    public int read() throws IOException
    {
        if (next != -1)
        {
            int b = next;
            next = -1;
            return b;
        }
        if (remaining == 0)
        {
            return -1;
        }
        int b = in.read();
        if (b != -1)
        {
            remaining--;
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
        {
            return 0;
        }
        if (next != -1)
        {
            b[off] = (byte)read();
            return 1;
        }
        if (remaining == 0)
        {
            return -1;
        }
        int n = in.read(b, off, Math.min(len, remaining));
        if (n > 0)
        {
            remaining -= n;
        }
        return n;
    }

    /**
     * Returns true while fields remain in the sequence.
     */
    public boolean hasMoreData()
    {
        return next != -1 || remaining > 0;
    }

    /**
     * Returns the tag number of the next field without consuming it.
     * @exception EOFException if no fields remain
     */
    public int getCurrentTag() throws IOException
    {
        if (next == -1)
        {
            next = read();
            if (next == -1)
            {
                throw new EOFException("No more fields in the sequence.");
            }
        }
        return ASN1Utils.getTag(next);
    }

    /**
     * Ends the reading of the sequence.
     * @exception ASN1FormatException if fields remain unread
     */
    public void terminate() throws IOException
    {
        if (hasMoreData())
        {
            throw new ASN1FormatException("Unexpected data at the end of the sequence.");
        }
    }
}
