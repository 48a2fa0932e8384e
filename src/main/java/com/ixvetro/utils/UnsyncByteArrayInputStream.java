package com.ixvetro.utils;

import java.io.InputStream;

/**
 * An input stream that reads from a byte array, like
 * java.io.ByteArrayInputStream but without synchronization. The array
 * is read in place, not copied.
 */
public class UnsyncByteArrayInputStream extends InputStream
{
    private final byte[] buf;
    private int pos;
    private int mark;

    public UnsyncByteArrayInputStream(byte[] buf)
    {
        this.buf = buf;
    }

    public int read()
    {
        return (pos < buf.length) ? (buf[pos++] & 0xff) : -1;
    }

    public int read(byte[] b, int off, int len)
    {
        if (len == 0)
        {
            return 0;
        }
        if (pos >= buf.length)
        {
            return -1;
        }
        int n = Math.min(len, buf.length - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    public long skip(long n)
    {
        // Never moves backward or past the end.
        long k = Math.max(0, Math.min(n, buf.length - pos));
        pos += (int)k;
        return k;
    }

    public int available()
    {
        return buf.length - pos;
    }

    public boolean markSupported()
    {
        return true;
    }

    public void mark(int readLimit)
    {
        mark = pos;
    }

    public void reset()
    {
        pos = mark;
    }
}
