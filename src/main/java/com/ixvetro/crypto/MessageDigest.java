package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.OIDManager;

import java.io.UnsupportedEncodingException;

/**
 * Base class of the message digests (and of the MACs built on them). A subclass keeps its running
 * state, fills <code>digestBits</code> in computeCurrent and sets <code>digestValid</code>.
 * Use getInstance to obtain the digest mapped to an algorithm identifier.
 */
public abstract class MessageDigest
{
    /**
     * The last computed digest. It stays readable after init; every update clears digestValid.
     */
    protected byte[] digestBits;

    /**
     * True while digestBits holds the digest of the data supplied so far.
     */
    protected boolean digestValid;

    /**
     * The algorithm identifier set through setAlgID, or null.
     */
    protected AlgorithmIdentifier algID;

    /**
     * The running state of a digest, so that it can be saved and restored.
     */
    protected static abstract class MDState
    {
        /**
         * Copies this state into dst, which must be a state of the same class.
         */
        public abstract void copyTo(MDState dst);

        /**
         * Resets this state to the start of a new message.
         */
        public abstract void init();

        /**
         * Returns an independent copy of this state.
         */
        public abstract Object clone();
    }

    /**
     * Does not call init: subclasses set up their own state in their constructors.
     */
    protected MessageDigest()
    {
    }

    /**
     * Returns the name of the algorithm.
     */
    public abstract String algName();

    /**
     * Returns the length of the digest in bytes.
     */
    public abstract int getDigestLength();

    /**
     * Returns the block size of the algorithm in bytes.
     */
    public abstract int blockSize();

    /**
     * Returns the algorithm identifier of this digest.
     */
    public abstract AlgorithmIdentifier getAlgID();

    /**
     * Replaces the running state by a copy of the given one.
     */
    protected abstract void setState(MDState state);

    /**
     * Returns the running state.
     */
    protected abstract MDState getState();

    /**
     * Returns a copy of this digest with the same running state.
     */
    public abstract Object clone();

    /**
     * Starts a new message. The last digest stays readable through getDigestBits.
     */
    public abstract void init();

    /**
     * Computes the digest of the data supplied so far into digestBits. More data may follow.
     */
    public abstract void computeCurrent();

    /**
     * Adds one byte to the message.
     */
    public abstract void update(byte b);

    /**
     * Adds length bytes of data, starting at offset, to the message.
     */
    public abstract void update(byte[] data, int offset, int length);

    /**
     * Adds all bytes of data to the message.
     */
    public void update(byte[] data)
    {
        update(data, 0, data.length);
    }

    /**
     * Adds an int to the message as 4 bytes, most significant first.
     */
    public void update(int value)
    {
        FIPS_140_2.assertReadyState();
        update(new byte[] { (byte) (value >> 24), (byte) (value >> 16),
                            (byte) (value >> 8), (byte) value });
    }

    /**
     * Adds a long to the message as 8 bytes, most significant first.
     */
    public void update(long value)
    {
        FIPS_140_2.assertReadyState();
        update((int) (value >> 32));
        update((int) value);
    }

    /**
     * Adds the UTF-8 bytes of a string to the message.
     */
    public void update(String s)
    {
        FIPS_140_2.assertReadyState();
        try
        {
            update(s.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Starts a new message, digests data and returns a copy of the digest.
     */
    public byte[] computeDigest(byte[] data)
    {
        FIPS_140_2.assertReadyState();
        init();
        update(data);
        computeCurrent();
        return getDigestBits();
    }

    /**
     * Returns a copy of the last computed digest.
     */
    public byte[] getDigestBits()
    {
        return digestBits.clone();
    }

    /**
     * Returns the array holding the last computed digest itself, not a copy. The next
     * computeCurrent overwrites it.
     */
    public byte[] getDigestBitsInternal()
    {
        return digestBits;
    }

    /**
     * Sets the algorithm identifier. This default accepts only the OID of getAlgID().
     * @exception AlgorithmIdentifierException if the OID is not this digest's.
     */
    public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException
    {
        FIPS_140_2.assertReadyState();
        if (!algID.getOID().equals(getAlgID().getOID()))
            throw new AlgorithmIdentifierException("Invalid algorithm identifier for "
                                                   + algName() + ": " + algID);
        this.algID = algID;
    }

    /**
     * Returns a new digest for the algorithm identifier, from the OIDManager "messageDigest"
     * mapping, with setAlgID already called.
     * @exception AlgorithmIdentifierException if no digest is mapped or it refuses the identifier.
     */
    public static MessageDigest getInstance(AlgorithmIdentifier algID)
        throws AlgorithmIdentifierException
    {
        FIPS_140_2.assertReadyState();
        Class digestClass = OIDManager.getOIDManager().getMapping(algID.getOID(), "messageDigest");
        if (digestClass == null)
            throw new AlgorithmIdentifierException("No class found for " + algID.getOID());
        MessageDigest md;
        try
        {
            md = (MessageDigest) digestClass.newInstance();
        }
        catch (IllegalAccessException e)
        {
            throw new AlgorithmIdentifierException("Unable to instantiate " + digestClass + ":" + e.toString());
        }
        catch (InstantiationException e)
        {
            throw new AlgorithmIdentifierException("Unable to instantiate " + digestClass + ":" + e.toString());
        }
        catch (ClassCastException e)
        {
            throw new AlgorithmIdentifierException("Class does not implement MessageDigest.");
        }
        md.setAlgID(algID);
        return md;
    }
}
