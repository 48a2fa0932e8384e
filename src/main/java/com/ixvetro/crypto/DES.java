package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

/**
 * The DES block cipher (FIPS 46-3) with 8-byte blocks, in ECB (desECB) or CBC (desCBC) mode.
 * <p>
 * The static helpers makeKeySchedule and processBlock are shared with DES_EDE. They ignore the
 * parity bits and accept weak keys.
 */
public final class DES extends BlockCipher {

    /** Block size in bytes. */
    private static final int blockSize = 8;

    /** Initial permutation, as bit numbers 1..64 of the input (FIPS 46-3). */
    private static final int[] IP = {
        58, 50, 42, 34, 26, 18, 10, 2,
        60, 52, 44, 36, 28, 20, 12, 4,
        62, 54, 46, 38, 30, 22, 14, 6,
        64, 56, 48, 40, 32, 24, 16, 8,
        57, 49, 41, 33, 25, 17,  9, 1,
        59, 51, 43, 35, 27, 19, 11, 3,
        61, 53, 45, 37, 29, 21, 13, 5,
        63, 55, 47, 39, 31, 23, 15, 7
    };

    /** Permutation P applied to the S-box output. */
    private static final int[] P = {
        16,  7, 20, 21, 29, 12, 28, 17,
         1, 15, 23, 26,  5, 18, 31, 10,
         2,  8, 24, 14, 32, 27,  3,  9,
        19, 13, 30,  6, 22, 11,  4, 25
    };

    /** Permuted choice 1: 56 key bits out of 64, dropping the parity bits. */
    private static final int[] PC1 = {
        57, 49, 41, 33, 25, 17,  9,
         1, 58, 50, 42, 34, 26, 18,
        10,  2, 59, 51, 43, 35, 27,
        19, 11,  3, 60, 52, 44, 36,
        63, 55, 47, 39, 31, 23, 15,
         7, 62, 54, 46, 38, 30, 22,
        14,  6, 61, 53, 45, 37, 29,
        21, 13,  5, 28, 20, 12,  4
    };

    /** Permuted choice 2: the 48 subkey bits out of C and D. */
    private static final int[] PC2 = {
        14, 17, 11, 24,  1,  5,
         3, 28, 15,  6, 21, 10,
        23, 19, 12,  4, 26,  8,
        16,  7, 27, 20, 13,  2,
        41, 52, 31, 37, 47, 55,
        30, 40, 51, 45, 33, 48,
        44, 49, 39, 56, 34, 53,
        46, 42, 50, 36, 29, 32
    };

    /** Left rotations of C and D before each round. */
    private static final int[] SHIFTS = {1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1};

    /** The eight S-boxes, each as 4 rows of 16. */
    private static final int[][] S = {
        {14,  4, 13,  1,  2, 15, 11,  8,  3, 10,  6, 12,  5,  9,  0,  7,
          0, 15,  7,  4, 14,  2, 13,  1, 10,  6, 12, 11,  9,  5,  3,  8,
          4,  1, 14,  8, 13,  6,  2, 11, 15, 12,  9,  7,  3, 10,  5,  0,
         15, 12,  8,  2,  4,  9,  1,  7,  5, 11,  3, 14, 10,  0,  6, 13},
        {15,  1,  8, 14,  6, 11,  3,  4,  9,  7,  2, 13, 12,  0,  5, 10,
          3, 13,  4,  7, 15,  2,  8, 14, 12,  0,  1, 10,  6,  9, 11,  5,
          0, 14,  7, 11, 10,  4, 13,  1,  5,  8, 12,  6,  9,  3,  2, 15,
         13,  8, 10,  1,  3, 15,  4,  2, 11,  6,  7, 12,  0,  5, 14,  9},
        {10,  0,  9, 14,  6,  3, 15,  5,  1, 13, 12,  7, 11,  4,  2,  8,
         13,  7,  0,  9,  3,  4,  6, 10,  2,  8,  5, 14, 12, 11, 15,  1,
         13,  6,  4,  9,  8, 15,  3,  0, 11,  1,  2, 12,  5, 10, 14,  7,
          1, 10, 13,  0,  6,  9,  8,  7,  4, 15, 14,  3, 11,  5,  2, 12},
        { 7, 13, 14,  3,  0,  6,  9, 10,  1,  2,  8,  5, 11, 12,  4, 15,
         13,  8, 11,  5,  6, 15,  0,  3,  4,  7,  2, 12,  1, 10, 14,  9,
         10,  6,  9,  0, 12, 11,  7, 13, 15,  1,  3, 14,  5,  2,  8,  4,
          3, 15,  0,  6, 10,  1, 13,  8,  9,  4,  5, 11, 12,  7,  2, 14},
        { 2, 12,  4,  1,  7, 10, 11,  6,  8,  5,  3, 15, 13,  0, 14,  9,
         14, 11,  2, 12,  4,  7, 13,  1,  5,  0, 15, 10,  3,  9,  8,  6,
          4,  2,  1, 11, 10, 13,  7,  8, 15,  9, 12,  5,  6,  3,  0, 14,
         11,  8, 12,  7,  1, 14,  2, 13,  6, 15,  0,  9, 10,  4,  5,  3},
        {12,  1, 10, 15,  9,  2,  6,  8,  0, 13,  3,  4, 14,  7,  5, 11,
         10, 15,  4,  2,  7, 12,  9,  5,  6,  1, 13, 14,  0, 11,  3,  8,
          9, 14, 15,  5,  2,  8, 12,  3,  7,  0,  4, 10,  1, 13, 11,  6,
          4,  3,  2, 12,  9,  5, 15, 10, 11, 14,  1,  7,  6,  0,  8, 13},
        { 4, 11,  2, 14, 15,  0,  8, 13,  3, 12,  9,  7,  5, 10,  6,  1,
         13,  0, 11,  7,  4,  9,  1, 10, 14,  3,  5, 12,  2, 15,  8,  6,
          1,  4, 11, 13, 12,  3,  7, 14, 10, 15,  6,  8,  0,  5,  9,  2,
          6, 11, 13,  8,  1,  4, 10,  7,  9,  5,  0, 15, 14,  2,  3, 12},
        {13,  2,  8,  4,  6, 15, 11,  1, 10,  9,  3, 14,  5,  0, 12,  7,
          1, 15, 13,  8, 10,  3,  7,  4, 12,  5,  6, 11,  0, 14,  9,  2,
          7, 11,  4,  1,  9, 12, 14,  2,  0,  6, 10, 13, 15,  3,  5,  8,
          2,  1, 14,  7,  4, 10,  8, 13, 15, 12,  9,  0,  3,  5,  6, 11}
    };

    /**
     * SP[i][v] is the output of S-box i for the 6-bit input v, put in its nibble and sent
     * through P, so one round function is eight lookups.
     */
    private static final int[][] SP = new int[8][64];

    /** Final permutation, the inverse of IP. */
    private static final int[] FP = new int[64];

    static {
        for (int i = 0; i < 8; i++) {
            for (int v = 0; v < 64; v++) {
                // The outer bits pick the row, the middle four the column.
                int row = ((v >> 4) & 2) | (v & 1);
                int col = (v >> 1) & 15;
                int out = S[i][row * 16 + col] << (28 - 4 * i);
                int p = 0;
                for (int j = 0; j < 32; j++) {
                    if (((out >>> (32 - P[j])) & 1) != 0)
                        p |= 1 << (31 - j);
                }
                SP[i][v] = p;
            }
        }
        for (int i = 0; i < 64; i++)
            FP[IP[i] - 1] = i + 1;
    }

    /** Key schedules for this instance: encryption and decryption. */
    private int[] encSchedule = new int[32];
    private int[] decSchedule = new int[32];

    /** Scratch halves for processBlock. */
    private int[] workspace = new int[2];

    /** Constructs an uninitialized DES cipher in ECB mode. */
    public DES() {
        super(blockSize);
        mode = ECB;
    }

    /**
     * Builds the 16 round subkeys of an 8-byte key into schedule, two ints per round, in
     * reverse order when decrypting. The parity bits are ignored and weak keys are accepted.
     * @param key the 8 key bytes
     * @param schedule an array of 32 ints receiving the schedule
     * @param encrypt true for an encryption schedule, false for decryption
     */
    static void makeKeySchedule(byte[] key, int[] schedule, boolean encrypt) {
        long k = 0;
        for (int i = 0; i < 8; i++)
            k = (k << 8) | (key[i] & 0xff);
        long cd = permute(k, 64, PC1);
        int c = (int) (cd >>> 28) & 0x0fffffff;
        int d = (int) cd & 0x0fffffff;
        for (int round = 0; round < 16; round++) {
            for (int s = 0; s < SHIFTS[round]; s++) {
                c = ((c << 1) | (c >>> 27)) & 0x0fffffff;
                d = ((d << 1) | (d >>> 27)) & 0x0fffffff;
            }
            long sub = permute(((long) c << 28) | d, 56, PC2);
            // Eight 6-bit groups, one per S-box: groups 0-3 in the first int, 4-7 in the second.
            int hi = 0, lo = 0;
            for (int g = 0; g < 4; g++) {
                hi = (hi << 8) | (int) ((sub >>> (42 - 6 * g)) & 0x3f);
                lo = (lo << 8) | (int) ((sub >>> (18 - 6 * g)) & 0x3f);
            }
            int slot = encrypt ? round : 15 - round;
            schedule[2 * slot] = hi;
            schedule[2 * slot + 1] = lo;
        }
    }

    /**
     * Runs one 8-byte block through the 16 DES rounds with the given schedule.
     * @param in input array
     * @param inOff offset of the block in in
     * @param out output array, which may be the input array
     * @param outOff offset of the block in out
     * @param schedule the schedule from makeKeySchedule
     * @param work two ints of scratch space
     */
    static void processBlock(byte[] in, int inOff, byte[] out, int outOff,
                             int[] schedule, int[] work) {
        long block = 0;
        for (int i = 0; i < 8; i++)
            block = (block << 8) | (in[inOff + i] & 0xff);
        block = permute(block, 64, IP);
        work[0] = (int) (block >>> 32);
        work[1] = (int) block;
        for (int round = 0; round < 16; round++) {
            int r = work[1];
            int k0 = schedule[2 * round];
            int k1 = schedule[2 * round + 1];
            // The expansion E: group i is bits 4i-1 .. 4i+4 of R, wrapping around.
            int f = SP[0][(Integer.rotateLeft(r, -1) >>> 26) ^ ((k0 >>> 24) & 0x3f)]
                  ^ SP[1][(Integer.rotateLeft(r, 3) >>> 26) ^ ((k0 >>> 16) & 0x3f)]
                  ^ SP[2][(Integer.rotateLeft(r, 7) >>> 26) ^ ((k0 >>> 8) & 0x3f)]
                  ^ SP[3][(Integer.rotateLeft(r, 11) >>> 26) ^ (k0 & 0x3f)]
                  ^ SP[4][(Integer.rotateLeft(r, 15) >>> 26) ^ ((k1 >>> 24) & 0x3f)]
                  ^ SP[5][(Integer.rotateLeft(r, 19) >>> 26) ^ ((k1 >>> 16) & 0x3f)]
                  ^ SP[6][(Integer.rotateLeft(r, 23) >>> 26) ^ ((k1 >>> 8) & 0x3f)]
                  ^ SP[7][(Integer.rotateLeft(r, 27) >>> 26) ^ (k1 & 0x3f)];
            work[1] = work[0] ^ f;
            work[0] = r;
        }
        // The halves are swapped after the last round (R16 L16) before the final permutation.
        block = ((long) work[1] << 32) | (work[0] & 0xffffffffL);
        block = permute(block, 64, FP);
        for (int i = 7; i >= 0; i--) {
            out[outOff + i] = (byte) block;
            block >>>= 8;
        }
    }

    /** Bit permutation: output bit j is input bit table[j], counting from 1 at the top. */
    private static long permute(long in, int inBits, int[] table) {
        long out = 0;
        for (int j = 0; j < table.length; j++)
            out = (out << 1) | ((in >>> (inBits - table[j])) & 1);
        return out;
    }

    /**
     * Initializes the cipher for desECB or desCBC. A CBC identifier without an IV gets a random
     * one.
     */
    public void initialize(AlgorithmIdentifier id, SymmetricKey key,
                           Padding.ID padding, RandomBitsSource rbs)
        throws AlgorithmIdentifierException, InvalidKeyException, CipherException {
        FIPS_140_2.assertReadyState();

        if (key == null)
            throw new InvalidKeyException("Key cannot be null");
        // The 8 parity bits do not count towards the key length.
        ExportKeyLength.checkLength(key.getBitLength() - 8, ExportKeyLength.DES);
        if (padding == null)
            throw new CipherException("The paddingID parameter cannot be null");

        byte[] keyBytes = key.getRawKeyBytes();
        if (keyBytes == null || keyBytes.length != 8)
            throw new InvalidKeyException("DES key must be 8 bytes long");

        this.rbs = rbs;
        iv = null;
        if (id.getOID().equals(AlgID.desECB.getOID())) {
            mode = ECB;
        } else if (id.getOID().equals(AlgID.desCBC.getOID())) {
            mode = CBC;
            initIV(CryptoUtils.getIV(id));
        } else
            throw new AlgorithmIdentifierException("Unknown AlgorithmIdentifier " + id + " for DES");

        this.key = key;
        makeKeySchedule(keyBytes, encSchedule, true);
        makeKeySchedule(keyBytes, decSchedule, false);
        releaseOp();
        this.paddingID = padding;
    }

    /** Sets the given IV, or a random one if none is given. */
    private void initIV(byte[] ivBytes) throws AlgorithmIdentifierException {
        try {
            if (ivBytes != null)
                setIV(ivBytes);
            else
                setIV(getRandomSource().randomBytes(new byte[blockSize]));
        } catch (CipherException e) {
            throw new AlgorithmIdentifierException(e.toString());
        }
    }

    protected void encryptBlock(byte[] input, int inOffset, byte[] output, int outOffset)
        throws CipherException {
        processBlock(input, inOffset, output, outOffset, encSchedule, workspace);
    }

    protected void decryptBlock(byte[] input, int inOffset, byte[] output, int outOffset)
        throws CipherException {
        processBlock(input, inOffset, output, outOffset, decSchedule, workspace);
    }

    public AlgorithmIdentifier getAlgID() {
        FIPS_140_2.assertReadyState();
        if (mode == CBC)
            return new CBCAlgorithmIdentifier(AlgID.desCBC.getOID(), getIV());
        return AlgID.desECB;
    }

    public String algName() {
        return "DES" + ((mode == CBC) ? "-CBC" : "");
    }

    public String toString() {
        return algName();
    }

    /** Erases the key schedules. */
    public void erase() {
        super.erase();
        Utils.setArray(encSchedule, 0);
        Utils.setArray(decSchedule, 0);
        Utils.setArray(workspace, 0);
    }
}
