package com.ixvetro.crypto;

import java.io.FilterOutputStream;

/**
 * A <code>FilterOutputStream</code> which pass all data through a message
 * digest.  This class makes it easy to compute the message digest value of
 * data as it is being written.
 *
 * @see MessageDigest
**/
public class DigestOutputStream extends FilterOutputStream {
    protected MessageDigest messageDigest;

    static {
        // Runs the power-up self test once, when the class is first initialized.
        com.ixvetro.fips.FIPS_140_2.powerUpSelfTest();
    }

    /**
     * Create a <code>DigestOutputStream</code> object.
     *
     * @param os The underlying output stream to pass data to.
     * @param md The message digester used by this stream.
    **/
    public DigestOutputStream(java.io.OutputStream os, MessageDigest md) {
        super(os);
        messageDigest = md;
    }

    /**
     * Set the <code>MessageDigest</code> object used by this class.
    **/
    public void setMessageDigest(MessageDigest d) {
        messageDigest = d;
    }

    public void write(int b) throws java.io.IOException {
        // The digest is updated before the write. If out.write throws, the digest already includes
        // that byte.
        synchronized (this) {
            messageDigest.update((byte) b);
            out.write(b);
        }
    }

    /**
     * Writes byte by byte through write(int) so every byte is digested.
     * FilterOutputStream.write(byte[]) delegates here.
     */
    public void write(byte[] b, int off, int len) throws java.io.IOException {
        for (int i = off; i < off + len; i++)
            write(b[i]);
    }

    /**
     * Get the bytes of the current digest value.
    **/
    public byte[] computeCurrent() {
        messageDigest.computeCurrent();
        return messageDigest.getDigestBits();
    }

    public MessageDigest getMessageDigest() {
        return messageDigest;
    }

}
