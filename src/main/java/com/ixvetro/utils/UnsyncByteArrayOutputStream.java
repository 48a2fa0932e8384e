package com.ixvetro.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that collects bytes in a growing array, like
 * java.io.ByteArrayOutputStream but without synchronization.
 */
public class UnsyncByteArrayOutputStream extends OutputStream
{
    private byte[] buf;
    private int count;

    public UnsyncByteArrayOutputStream()
    {
        this(32);
    }

    public UnsyncByteArrayOutputStream(int size)
    {
        buf = new byte[Math.max(size, 1)];
    }

    private void ensureCapacity(int minCapacity)
    {
        if (minCapacity > buf.length)
        {
            byte[] b = new byte[Math.max(buf.length << 1, minCapacity)];
            System.arraycopy(buf, 0, b, 0, count);
            buf = b;
        }
    }

    /**
     * Appends the low eight bits of b. The IOException is declared for the
     * callers' sake and never thrown.
     */
    public void write(int b) throws IOException
    {
        ensureCapacity(count + 1);
        buf[count++] = (byte)b;
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        ensureCapacity(count + len);
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    /**
     * Returns a copy of the bytes written so far.
     */
    public byte[] toByteArray()
    {
        byte[] b = new byte[count];
        System.arraycopy(buf, 0, b, 0, count);
        return b;
    }

    public int size()
    {
        return count;
    }

    /**
     * Returns the bytes written so far as text in the platform's default
     * charset.
     */
    public String toString()
    {
        return new String(buf, 0, count);
    }
}
