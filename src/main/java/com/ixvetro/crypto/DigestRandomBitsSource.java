/*
 * Produces pseudo-random bytes by hashing a private state together with a 64-bit counter, one
 * digest-sized block at a time. A subclass must call initialize to choose the digest before any
 * seed call. Each seed call hashes the old state with the new seed material and empties the output
 * buffer. Requests are filled first from leftover buffer bytes, then from fresh blocks. Every
 * output method requires a prior seed and runs the RNG test on what it returns.
 */
package com.ixvetro.crypto;

/**
 * A random number generator that produces its output by hashing an
 * internal state together with a counter.
 */
public abstract class DigestRandomBitsSource extends RandomBitsSource {
    private byte[] buffer = new byte[0];
    private int bufferOffset;
    /**
     * Counter mixed into each block and incremented once per block; seeding leaves it alone, and
     * only clear resets it to zero.
     */
    private long counter;
    private static final int seedLength = 20;
    private byte[] state;

    private MessageDigest digest;
    private boolean seeded;

    /**
     * Must run before any seed or output call, because those use digest. Until the first seed,
     * state is a block-sized array.
     */
    protected synchronized void initialize(AlgorithmIdentifier alg) {
        try {
            digest = MessageDigest.getInstance(alg);
        } catch (AlgorithmIdentifierException e) {
            throw new java.lang.RuntimeException(e.toString());
        }
        state = new byte[digest.blockSize()];
        seeded = false;
    }

    /**
     * New state is the hash of old state, hashCode and string form, so seeds build on each other.
     * Dropping the buffer keeps bytes made from the old state from being returned.
     */
    public synchronized void seed(java.lang.Object o) {
        digest.init();
        digest.update(state);
        digest.update(o.hashCode());
        digest.update(o.toString());

        digest.computeCurrent();
        state = digest.getDigestBits();
        bufferOffset = 0;
        buffer = new byte[0];
        seeded = true;
        getRNGTest().initialize();
    }

    public synchronized void seed(byte[] seedBits) {
        digest.init();
        digest.update(state);
        digest.update(seedBits);
        digest.computeCurrent();
        state = digest.getDigestBits();
        bufferOffset = 0;
        buffer = new byte[0];
        seeded = true;
        getRNGTest().initialize();
    }

    public synchronized void seed(com.ixvetro.crypto.EntropySource e) {
        seed(e.generateBytes(new byte[seedLength]));
    }

    public synchronized void seed() {
        com.ixvetro.crypto.EntropySource ess = com.ixvetro.crypto.EntropySource
                .getDefault();

        seed(ess);
    }

    protected DigestRandomBitsSource() {
        seeded = false;
    }

    /**
     * Example with a 20-byte digest, empty buffer and 30 bytes requested: first block copies 20,
     * second copies 10, and 10 bytes stay buffered for the next call.
     */
    public synchronized byte[] randomBytes(byte[] b) {
        if (!seeded)
            throw new java.lang.IllegalStateException(
                    "PRNG has not been seeded");

        com.ixvetro.fips.FIPS_140_2.assertReadyState();

        int totalLength = b.length;
        int available = buffer.length - bufferOffset;
        int requested = totalLength;

        // Copy whatever bits are lying about in our buffer
        int gotBytes = Math.min(available, requested);
        System.arraycopy(buffer, bufferOffset, b, 0, gotBytes);
        bufferOffset += gotBytes;

        // Get the next block and copy however many bytes we need
        // to eventually fill up our buffer
        while (gotBytes < totalLength) {
            buffer = nextBlock();
            // Marks how much of the new block was consumed. gotBytes may then exceed totalLength,
            // which only ends the loop.
            bufferOffset = Math.min(buffer.length, requested - gotBytes);
            System.arraycopy(buffer, 0, b, gotBytes, bufferOffset);
            gotBytes += buffer.length;
        }
        getRNGTest().testRandomBytes(b, 0, totalLength);
        return b;
    }

    public synchronized byte randomByte() {
        if (!seeded)
            throw new java.lang.IllegalStateException(
                    "PRNG has not been seeded");

        com.ixvetro.fips.FIPS_140_2.assertReadyState();

        // Make sure we have at least one more random byte/bit in our buffer
        if (bufferOffset == buffer.length) {
            buffer = nextBlock();
            bufferOffset = 0;
        }
        byte bb = buffer[bufferOffset++];
        getRNGTest().testRandomByte(bb);
        return bb;
    }

    /**
     * Leaves state unchanged, so successive blocks differ only through the counter.
     */
    private byte[] nextBlock() {
        digest.init();
        digest.update(state);
        digest.update(counter++);
        digest.computeCurrent();
        return digest.getDigestBits();
    }

    /**
     * Zeroes state in place and marks the source unseeded, so it must be seeded again before use.
     */
    public synchronized void clear() {
        int i;
        if (state != null)
            for (i = 0; i < state.length; i++)
                state[i] = (byte) 0;
        if (digest != null)
            digest.init();
        buffer = null;
        bufferOffset = 0;
        counter = 0;
        seeded = false;
    }
}
