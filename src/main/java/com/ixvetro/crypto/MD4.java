/*
 * Computes the 16-byte MD4 digest by collecting input in a 64-byte buffer, turning each full block
 * into sixteen little-endian words and mixing them into four 32-bit registers over 48 steps. Every
 * update path writes into the MD4State held in state, and processBlock reads its words and adds
 * into its registers. computeCurrent pads a copy of the running state, writes the digest bytes,
 * then swaps the copy back in so hashing can continue afterwards. Each public operation first
 * calls FIPS_140_2.assertReadyState before it touches any state.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.fips.FIPS_140_2;

/** The MD4 message digest algorithm. */
public final class MD4
        extends MessageDigest
{
    /**
     * Live hashing state; every update and processBlock call reads and writes this object.
     */
    private MD4State state;
    /**
     * Holds the pre-padding copy during computeCurrent, then becomes state again through the final
     * swap.
     */
    private MD4State spareState;

    /**
     * Round 1 takes words 0..15 in order with shifts 3,7,11,19; round 2 takes them by column
     * (0,4,8,12,1,…) with shifts 3,5,9,13; round 3 uses the order 0,8,4,12,2,10,… with shifts
     * 3,9,11,15. Each step's result replaces one variable, which rotates through a, d, c, b. The
     * closing additions feed the block's result into the chaining registers.
     */
    private void processBlock()
    {
        int a, b, c, d;
        int[] blockData;

        a = state.registers[0];
        b = state.registers[1];
        c = state.registers[2];
        d = state.registers[3];

        // The caller must fill words from buffer through decodeBlock before calling this method.
        blockData = state.words;

        // ROUND 1
        a = stepF(a, b, c, d, blockData, 0, 3);
        d = stepF(d, a, b, c, blockData, 1, 7);
        c = stepF(c, d, a, b, blockData, 2, 11);
        b = stepF(b, c, d, a, blockData, 3, 19);
        a = stepF(a, b, c, d, blockData, 4, 3);
        d = stepF(d, a, b, c, blockData, 5, 7);
        c = stepF(c, d, a, b, blockData, 6, 11);
        b = stepF(b, c, d, a, blockData, 7, 19);
        a = stepF(a, b, c, d, blockData, 8, 3);
        d = stepF(d, a, b, c, blockData, 9, 7);
        c = stepF(c, d, a, b, blockData, 10, 11);
        b = stepF(b, c, d, a, blockData, 11, 19);
        a = stepF(a, b, c, d, blockData, 12, 3);
        d = stepF(d, a, b, c, blockData, 13, 7);
        c = stepF(c, d, a, b, blockData, 14, 11);
        b = stepF(b, c, d, a, blockData, 15, 19);

        // ROUND 2
        a = stepG(a, b, c, d, blockData, 0, 3);
        d = stepG(d, a, b, c, blockData, 4, 5);
        c = stepG(c, d, a, b, blockData, 8, 9);
        b = stepG(b, c, d, a, blockData, 12, 13);
        a = stepG(a, b, c, d, blockData, 1, 3);
        d = stepG(d, a, b, c, blockData, 5, 5);
        c = stepG(c, d, a, b, blockData, 9, 9);
        b = stepG(b, c, d, a, blockData, 13, 13);
        a = stepG(a, b, c, d, blockData, 2, 3);
        d = stepG(d, a, b, c, blockData, 6, 5);
        c = stepG(c, d, a, b, blockData, 10, 9);
        b = stepG(b, c, d, a, blockData, 14, 13);
        a = stepG(a, b, c, d, blockData, 3, 3);
        d = stepG(d, a, b, c, blockData, 7, 5);
        c = stepG(c, d, a, b, blockData, 11, 9);
        b = stepG(b, c, d, a, blockData, 15, 13);

        // ROUND 3
        a = stepH(a, b, c, d, blockData, 0, 3);
        d = stepH(d, a, b, c, blockData, 8, 9);
        c = stepH(c, d, a, b, blockData, 4, 11);
        b = stepH(b, c, d, a, blockData, 12, 15);
        a = stepH(a, b, c, d, blockData, 2, 3);
        d = stepH(d, a, b, c, blockData, 10, 9);
        c = stepH(c, d, a, b, blockData, 6, 11);
        b = stepH(b, c, d, a, blockData, 14, 15);
        a = stepH(a, b, c, d, blockData, 1, 3);
        d = stepH(d, a, b, c, blockData, 9, 9);
        c = stepH(c, d, a, b, blockData, 5, 11);
        b = stepH(b, c, d, a, blockData, 13, 15);
        a = stepH(a, b, c, d, blockData, 3, 3);
        d = stepH(d, a, b, c, blockData, 11, 9);
        c = stepH(c, d, a, b, blockData, 7, 11);
        b = stepH(b, c, d, a, blockData, 15, 15);

        // update Registers.
        this.state.registers[0] += a;
        this.state.registers[1] += b;
        this.state.registers[2] += c;
        this.state.registers[3] += d;


    }

    public String algName() {
        return ("MD4");
    }

    private static int stepF(int a, int b, int c, int d, int[] blockData, int blockPtr, int shift)
    {
        return (rotateLeft(a + (b & c | ~b & d) + blockData[blockPtr], shift));
    }

    public MD4()
    {
        super();
        state = new MD4State();
        spareState = new MD4State();

        // Four registers of 4 bytes each give the 16 output bytes.
        digestBits = new byte[16];
        digestValid = false;
    }

    private void encodeDigest(int[] registers, byte[] digestBits)
    {
        int i;
        int length;
        int bitPtr;

        length = registers.length;

        bitPtr = 0;

        for (i = 0; i < length; i++)
        {
            // Each register is written low byte first, so 0x67452301 becomes 01 23 45 67.
            digestBits[bitPtr++] = (byte) (registers[i]);
            digestBits[bitPtr++] = (byte) (registers[i] >> 8);
            digestBits[bitPtr++] = (byte) (registers[i] >> 16);
            digestBits[bitPtr++] = (byte) (registers[i] >> 24);

        }
    }

    protected void setState(MessageDigest.MDState targetState)
    {
        // Throws IllegalArgumentException through copyTo if the argument is not an MD4State.
        targetState.copyTo(state);

        digestValid = false;
    }

    public int getDigestLength()
    {
        return (16);
    }

    private static int stepH(int a, int b, int c, int d, int[] blockData, int blockPtr, int shift)
    {
        return (rotateLeft(a + (b ^ c ^ d) + blockData[blockPtr] + 0x6ED9EBA1, shift));
    }


    public void update(byte bits)
    {
        FIPS_140_2.assertReadyState();
        byte[] blockBytes;
        int[] blockData;

        blockBytes = state.buffer;
        blockData = state.words;

        // A full buffer is only compressed when another byte arrives, so a buffer filled by this
        // method can stay at 64 bytes, and computeCurrent depends on that.
        if (state.bufferLength == 64)
        {
            // convert bytes to words.
            decodeBlock(blockBytes, blockData);

            processBlock();
            state.bufferLength = 0;
        }
        blockBytes[state.bufferLength++] = bits;
        state.bitCount += 8;

        digestValid = false;

    }


    public void computeCurrent()
    {
        FIPS_140_2.assertReadyState();
        byte[] blockBytes;
        int[] blockData;

        // Padding and the length bytes pass through update and change state, so the unpadded state
        // is saved first and its bitCount supplies the message length.
        this.state.copyTo(spareState);

        // switch states and buffers as appropriate.
        blockBytes = this.state.buffer;
        blockData = this.state.words;

        padMessage();

        // Writes the 64-bit bit count low byte first. After padMessage the buffer holds 56 bytes,
        // so these eight bytes bring it to exactly 64 without triggering compression.
        update((byte) spareState.bitCount);
        update((byte) (spareState.bitCount >> 8));
        update((byte) (spareState.bitCount >> 16));
        update((byte) (spareState.bitCount >> 24));
        update((byte) (spareState.bitCount >> 32));
        update((byte) (spareState.bitCount >> 40));
        update((byte) (spareState.bitCount >> 48));
        update((byte) (spareState.bitCount >> 56));

        // The last block is still pending because update(byte) never compresses the byte that
        // fills the buffer.
        decodeBlock(blockBytes, blockData);

        processBlock();

        encodeDigest(this.state.registers, digestBits);

        digestValid = true;


        MD4State s;

        // Restores the unpadded state, leaving the padded one in spareState, so later update calls
        // continue the original message.
        s = this.state;
        this.state = spareState;
        spareState = s;


    }


    protected MessageDigest.MDState getState()
    {
        // Returns the live object, not a copy, so changes to it change this digest.
        return state;
    }

    private void padMessage()
    {
        // Appends 0x80, then zeros up to offset 56. With 60 bytes buffered, 0x80 makes 61, and the
        // 59 zeros fill the block (it is compressed) and leave 56. An empty message gets 0x80 plus
        // 55 zeros.
        update((byte) 0x80);
        if (state.bufferLength > 56)
        {
            update(new byte[64 - state.bufferLength + 56]);
        }
        else if (state.bufferLength < 56)
        {
            update(new byte[56 - state.bufferLength]);
        }

    }

    private int bytesToWord(byte b0, byte b1, byte b2, byte b3)
    {
        // Masking with 0xFF stops a negative byte from sign-extending into the upper bits, and the
        // bytes are combined low byte first.
        return ((0xFF & ((int) b0)) |
                ((0xFF & ((int) b1)) << 8) |
                ((0xFF & ((int) b2)) << 16) |
                ((0xFF & ((int) b3)) << 24));
    }

    private void decodeBlock(byte[] blockBytes, int blockData[])
    {

        int i;
        int length;
        int bitPtr;

        length = blockData.length;

        bitPtr = 0;

        for (i = 0; i < length; i++)
        {
            // Same little-endian packing as bytesToWord. Without the mask, byte 0x80 would widen
            // to 0xFFFFFF80 and corrupt the higher bytes.
            blockData[i] = (0xFF & ((int) blockBytes[bitPtr++])) |
                           (0xFF & ((int) blockBytes[bitPtr++])) << 8 |
                           (0xFF & ((int) blockBytes[bitPtr++])) << 16 |
                           (0xFF & ((int) blockBytes[bitPtr++])) << 24;

        }

    }

    public AlgorithmIdentifier getAlgID()
    {
        // Builds a new identifier object on every call.
        return (new AlgorithmIdentifier(new ASN1ObjectID(new int[]{1, 2, 840, 113549, 2, 4})));
    }

    private static int stepG(int a, int b, int c, int d, int[] blockData, int blockPtr, int shift)
    {
        return (rotateLeft(a + (b & c | b & d | c & d) + blockData[blockPtr] + 0x5A827999, shift));
    }


    public void update(byte[] data, int inputPtr, int inputLength)
    {
        FIPS_140_2.assertReadyState();
        int freeBlockSpace;
        byte[] blockBytes;
        int[] blockData;


        digestValid = false;

        blockBytes = state.buffer;
        blockData = state.words;

        // The count is in bits (bytes shifted left by 3) and is kept modulo 2^64 by long
        // arithmetic, which matches the 8-byte length field.
        state.bitCount += ((long) inputLength << 3);

        while (inputLength > 0)
        {
            freeBlockSpace = 64 - state.bufferLength;

            // A strict less-than means input that exactly fills the buffer takes the other branch
            // and is compressed at once. A zero or negative length skips the loop entirely.
            if (inputLength < freeBlockSpace)
            {

                System.arraycopy(data, inputPtr, blockBytes, state.bufferLength, inputLength);

                state.bufferLength += inputLength;
                inputLength = 0;
            }
            else
            {

                // When the buffer is already full from update(byte), freeBlockSpace is 0, so this
                // branch just compresses that pending block.
                System.arraycopy(data, inputPtr, blockBytes, state.bufferLength, freeBlockSpace);

                inputLength -= freeBlockSpace;
                inputPtr += freeBlockSpace;

                decodeBlock(blockBytes, blockData);
                processBlock();
                state.bufferLength = 0;
            }
        }


    }

    public int blockSize()
    {
        return (64);
    }


    public Object clone()
    {
        FIPS_140_2.assertReadyState();
        MD4 clone;

        clone = new MD4();

        // The new instance's own constructor creates separate state objects, and only their
        // contents are copied.
        this.state.copyTo(clone.state);

        System.arraycopy(this.digestBits, 0, clone.digestBits, 0, this.digestBits.length);

        clone.digestValid = this.digestValid;

        return (clone);
    }

    private static int rotateLeft(int n, int rotation)
    {

        // Valid for rotations 1..31. Every shift passed by the step functions lies between 3 and
        // 19.
        n = (n << rotation) | (n >>> (32 - rotation));


        return (n);
    }


    public void init()
    {
        FIPS_140_2.assertReadyState();
        // Covers a call made before the constructor has assigned state.
        if (this.state != null)
            this.state.init();

        digestValid = false;
    }

    final class MD4State extends MessageDigest.MDState
    {
        private final MD4 outer = MD4.this;
        byte[] buffer;
        int[] words;
        int[] registers;
        long bitCount;
        int bufferLength;

        public void copyTo(MessageDigest.MDState target)
        {
            FIPS_140_2.assertReadyState();
            MD4State targetMD4State;



            // Compares exact runtime classes, so a subclass of MD4State is also rejected.
            if (this.getClass() != target.getClass()) throw (new IllegalArgumentException("MD4State required"));

            targetMD4State = (MD4State) target;

            // words is not copied, because decodeBlock rewrites it in full before each
            // processBlock.
            targetMD4State.bitCount = this.bitCount;
            targetMD4State.bufferLength = this.bufferLength;

            // copyBits
            System.arraycopy(this.buffer, 0, targetMD4State.buffer, 0, 64);

            // copyRegisters
            System.arraycopy(this.registers, 0, targetMD4State.registers, 0, 4);

        }

        public void init()
        {
            FIPS_140_2.assertReadyState();
            // Fixed starting values for the chaining registers. Resetting bufferLength discards
            // any buffered bytes.
            registers[0] = 0x67452301;
            registers[1] = 0xEFCDAB89;
            registers[2] = 0x98BADCFE;
            registers[3] = 0x10325476;

            bufferLength = 0;
            bitCount = 0;
        }

        MD4State()
        {
            buffer = new byte[64];
            words = new int[16];
            registers = new int[4];
            init();
        }

        public Object clone()
        {
            FIPS_140_2.assertReadyState();
            MD4State clone;

            // MD4State is an inner class, so it is created through the outer MD4 instance.
            clone = outer.new MD4State();

            this.copyTo(clone);

            return (clone);
        }
    }


}
