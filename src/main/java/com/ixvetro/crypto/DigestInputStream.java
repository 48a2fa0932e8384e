package com.ixvetro.crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A <code>FilterInputStream</code> which pass all data through a message
 * digest.  This class makes it easy to compute the message digest value of
 * data as it is being read.
 *
 * @see MessageDigest
**/
public class DigestInputStream extends FilterInputStream {

    static {
        // Runs the power-up self test once, when the class is first initialized and before any
        // stream can be built.
        com.ixvetro.fips.FIPS_140_2.powerUpSelfTest();
    }

    protected MessageDigest messageDigest;

    /**
     * Set the <code>MessageDigest</code> object used by this class.
    **/
    public void setMessageDigest(MessageDigest d) {
        messageDigest = d;
    }

    /**
     * Create a <code>DigestInputStream</code> object.
     *
     * @param in The underlying input stream to pass data to.
     * @param md The message digester used by this stream.
    **/
    public DigestInputStream(InputStream in, MessageDigest md) {
        super(in);	// assign to super's protected 'in' variable
        messageDigest = md;
    }

    /**
     * Get the bytes of the current digest value.
    **/
    public byte[] computeCurrent() {
        messageDigest.computeCurrent();
        return messageDigest.getDigestBits();
    }

    public int read() throws IOException {
        int n; // neg value indicates end-of-stream.
        /* Must make sure this is thread safe */
        synchronized (this) {
            if ((n = in.read()) != -1)
                messageDigest.update((byte) n);
        }
        return n;
    }

    /**
     * Reads one byte at a time through read(), so every byte returned also passes through the
     * digest. FilterInputStream.read(byte[]) delegates here, so that form is digested too. Returns
     * -1 only when bytes were asked for and none could be read.
     */
    public int read(byte b[], int off, int len) throws IOException {
        int i = 0;

        while (i < len) {
            int n = read();
            if (n == -1)
                break;
            b[off + i++] = (byte) n;
        }
        return (i != 0 || len == 0) ? i : -1;
    }

    public MessageDigest getMessageDigest() {
        return messageDigest;
    }

}
