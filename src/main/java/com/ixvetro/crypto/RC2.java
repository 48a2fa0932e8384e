/*
 * Encrypts and decrypts 8-byte blocks with RC2, with the mode fixed at CBC. initialize checks the
 * key, the padding and the identifier. It then takes the IV and the effective key bits from an
 * RC2AlgorithmIdentifier, drawing a random IV when there is none, and expands the key into the 64
 * subkeys in k. encryptBlock and decryptBlock load each block into the four 16-bit words in r, run
 * the RFC 2268 rounds over them with those subkeys, and store the words back. erase zeroes the
 * subkeys, the words and the key bits.
 */
package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.Utils;

import java.io.IOException;

/**
 * The RC2 block cipher (RFC 2268) in CBC mode, with 8-byte blocks and keys of 1 to 128 bytes.
 * The effective key bits and the IV come from the RC2AlgorithmIdentifier; an identifier without
 * parameters gives effective key bits equal to the key length and a random IV.
 */
public final class RC2 extends BlockCipher {

    /** Block size in bytes. */
    private static final int blockSize = 8;

    /** The RFC 2268 permutation of 0..255, based on the digits of pi. */
    private static final int[] PITABLE = {
        0xd9, 0x78, 0xf9, 0xc4, 0x19, 0xdd, 0xb5, 0xed, 0x28, 0xe9, 0xfd, 0x79, 0x4a, 0xa0, 0xd8, 0x9d,
        0xc6, 0x7e, 0x37, 0x83, 0x2b, 0x76, 0x53, 0x8e, 0x62, 0x4c, 0x64, 0x88, 0x44, 0x8b, 0xfb, 0xa2,
        0x17, 0x9a, 0x59, 0xf5, 0x87, 0xb3, 0x4f, 0x13, 0x61, 0x45, 0x6d, 0x8d, 0x09, 0x81, 0x7d, 0x32,
        0xbd, 0x8f, 0x40, 0xeb, 0x86, 0xb7, 0x7b, 0x0b, 0xf0, 0x95, 0x21, 0x22, 0x5c, 0x6b, 0x4e, 0x82,
        0x54, 0xd6, 0x65, 0x93, 0xce, 0x60, 0xb2, 0x1c, 0x73, 0x56, 0xc0, 0x14, 0xa7, 0x8c, 0xf1, 0xdc,
        0x12, 0x75, 0xca, 0x1f, 0x3b, 0xbe, 0xe4, 0xd1, 0x42, 0x3d, 0xd4, 0x30, 0xa3, 0x3c, 0xb6, 0x26,
        0x6f, 0xbf, 0x0e, 0xda, 0x46, 0x69, 0x07, 0x57, 0x27, 0xf2, 0x1d, 0x9b, 0xbc, 0x94, 0x43, 0x03,
        0xf8, 0x11, 0xc7, 0xf6, 0x90, 0xef, 0x3e, 0xe7, 0x06, 0xc3, 0xd5, 0x2f, 0xc8, 0x66, 0x1e, 0xd7,
        0x08, 0xe8, 0xea, 0xde, 0x80, 0x52, 0xee, 0xf7, 0x84, 0xaa, 0x72, 0xac, 0x35, 0x4d, 0x6a, 0x2a,
        0x96, 0x1a, 0xd2, 0x71, 0x5a, 0x15, 0x49, 0x74, 0x4b, 0x9f, 0xd0, 0x5e, 0x04, 0x18, 0xa4, 0xec,
        0xc2, 0xe0, 0x41, 0x6e, 0x0f, 0x51, 0xcb, 0xcc, 0x24, 0x91, 0xaf, 0x50, 0xa1, 0xf4, 0x70, 0x39,
        0x99, 0x7c, 0x3a, 0x85, 0x23, 0xb8, 0xb4, 0x7a, 0xfc, 0x02, 0x36, 0x5b, 0x25, 0x55, 0x97, 0x31,
        0x2d, 0x5d, 0xfa, 0x98, 0xe3, 0x8a, 0x92, 0xae, 0x05, 0xdf, 0x29, 0x10, 0x67, 0x6c, 0xba, 0xc9,
        0xd3, 0x00, 0xe6, 0xcf, 0xe1, 0x9e, 0xa8, 0x2c, 0x63, 0x16, 0x01, 0x3f, 0x58, 0xe2, 0x89, 0xa9,
        0x0d, 0x38, 0x34, 0x1b, 0xab, 0x33, 0xff, 0xb0, 0xbb, 0x48, 0x0c, 0x5f, 0xb9, 0xb1, 0xcd, 0x2e,
        0xc5, 0xf3, 0xdb, 0x47, 0xe5, 0xa5, 0x9c, 0x77, 0x0a, 0xa6, 0x20, 0x68, 0xfe, 0x7f, 0xc1, 0xad
    };

    /** The 64 16-bit subkeys K[0..63]. */
    private int[] k = new int[64];

    /** The four 16-bit words R[0..3] of the block being processed. */
    private int[] r = new int[4];

    /** Effective key bits in use. */
    private int effectiveKeyBits;

    /** Constructs an uninitialized RC2 cipher; RC2 runs in CBC mode only. */
    public RC2() {
        super(blockSize);
        // The mode is set here and never changed, and initialize accepts only the RC2_CBC OID, so
        // this class has no ECB form.
        mode = CBC;
    }

    /**
     * Initializes the cipher for RC2_CBC. The identifier may be an RC2AlgorithmIdentifier or any
     * AlgorithmIdentifier with RC2 parameters.
     */
    public void initialize(AlgorithmIdentifier id, SymmetricKey key,
                           Padding.ID padding, RandomBitsSource rbs)
        throws AlgorithmIdentifierException, InvalidKeyException, CipherException {
        FIPS_140_2.assertReadyState();

        // The null check comes before ExportKeyLength reads the key.
        if (key == null)
            throw new InvalidKeyException("Key cannot be null");
        ExportKeyLength.checkKeyLength(key, ExportKeyLength.RC2);
        if (padding == null)
            throw new CipherException("The paddingID parameter cannot be null");

        // The raw key bytes, not the identifier, set the length used for expansion and for the
        // default effective bits.
        byte[] keyBytes = key.getRawKeyBytes();
        if (keyBytes == null || keyBytes.length == 0)
            throw new InvalidKeyException("RC2 key cannot be empty");

        // id must be non-null because its OID is read directly; any OID other than RC2_CBC is
        // refused before the parameters are looked at.
        if (!id.getOID().equals(AlgID.RC2_CBC.getOID()))
            throw new AlgorithmIdentifierException("Unknown AlgorithmIdentifier " + id + " for RC2");

        RC2AlgorithmIdentifier rc2Id;
        if (id instanceof RC2AlgorithmIdentifier) {
            rc2Id = (RC2AlgorithmIdentifier) id;
        } else {
            // A plain AlgorithmIdentifier is written out and read back as an
            // RC2AlgorithmIdentifier so that its parameters are parsed into effective bits and an
            // IV; a parse failure is reported as an AlgorithmIdentifierException.
            try {
                rc2Id = new RC2AlgorithmIdentifier(Utils.toStream(id));
            } catch (IOException e) {
                throw new AlgorithmIdentifierException(e.toString());
            }
        }

        int bits = rc2Id.getEffectiveKeyLength();
        // 0 means the identifier had no parameters; the key length in bits is used instead, capped
        // at 1024, so a 5-byte key gives 40 and a 16-byte key gives 128.
        if (bits == 0)
            bits = Math.min(8 * keyBytes.length, 1024);

        this.rbs = rbs;
        // Clears the IV from any earlier initialize before the new one is set.
        iv = null;
        try {
            // An IV from the identifier is used as given; otherwise 8 random bytes are drawn
            // through getRandomSource, after rbs has been stored just above. A setIV failure is
            // reported as an identifier error.
            if (rc2Id.getIV() != null)
                setIV(rc2Id.getIV());
            else
                setIV(getRandomSource().randomBytes(new byte[blockSize]));
        } catch (CipherException e) {
            throw new AlgorithmIdentifierException(e.toString());
        }

        this.key = key;
        effectiveKeyBits = bits;
        // The key is expanded only after every check and the IV have succeeded, so an initialize
        // that throws earlier leaves k as it was.
        expandKey(keyBytes, bits);
        releaseOp();
        this.paddingID = padding;
    }

    /** RFC 2268 key expansion into the 64 subkeys. */
    private void expandKey(byte[] keyBytes, int bits) {
        // l is the 128-byte expanded-key buffer; bits must lie from 1 to 1024 so that the index
        // 128 - t8 below stays inside it.
        int[] l = new int[128];
        int t = keyBytes.length;
        for (int i = 0; i < t; i++)
            l[i] = keyBytes[i] & 0xff;
        // Each later byte is PITABLE of the previous byte plus the byte t places back, taken mod
        // 256.
        for (int i = t; i < 128; i++)
            l[i] = PITABLE[(l[i - 1] + l[i - t]) & 0xff];
        // t8 is the effective bits rounded up to whole bytes, and tm keeps only the leftover bits
        // of the last byte: 63 bits gives t8 = 8 and tm = 0xff >> 1 = 0x7f, 129 bits gives t8 = 17
        // and tm = 0x01, and 64 bits leaves tm = 0xff.
        int t8 = (bits + 7) / 8;
        int tm = 0xff >> (8 * t8 - bits);
        l[128 - t8] = PITABLE[l[128 - t8] & tm];
        // Working backwards, each earlier byte is rebuilt from the byte after it and the byte t8
        // places after it, so the reduced byte spreads through the whole buffer.
        for (int i = 127 - t8; i >= 0; i--)
            l[i] = PITABLE[l[i + 1] ^ l[i + t8]];
        // Byte pairs become little-endian 16-bit subkeys: 0x34 followed by 0x12 gives 0x1234.
        for (int i = 0; i < 64; i++)
            k[i] = l[2 * i] + (l[2 * i + 1] << 8);
        // The buffer holds key material, so it is zeroed before the method returns.
        Utils.setArray(l, 0);
    }

    /**
     * Reads the 8 bytes from off as four little-endian 16-bit words into r, so in must hold at
     * least off + 8 bytes.
     */
    private void load(byte[] in, int off) {
        for (int i = 0; i < 4; i++)
            r[i] = (in[off + 2 * i] & 0xff) | ((in[off + 2 * i + 1] & 0xff) << 8);
    }

    /**
     * Writes r back little-endian; each byte cast keeps only the low 8 bits of its part.
     */
    private void store(byte[] out, int off) {
        for (int i = 0; i < 4; i++) {
            out[off + 2 * i] = (byte) r[i];
            out[off + 2 * i + 1] = (byte) (r[i] >>> 8);
        }
    }

    /**
     * x must already fit in 16 bits and s must be 1 to 15, or higher bits get shifted down into
     * the result; for example, rol16(0x8001, 1) is 0x0003.
     */
    private static int rol16(int x, int s) {
        return ((x << s) | (x >>> (16 - s))) & 0xffff;
    }

    /**
     * Undoes rol16 for the same s: ror16(0x0003, 1) is 0x8001.
     */
    private static int ror16(int x, int s) {
        return ((x >>> s) | (x << (16 - s))) & 0xffff;
    }

    /** Five mixing rounds, a mashing round, six mixing, a mashing round, five mixing. */
    protected void encryptBlock(byte[] input, int inOffset, byte[] output, int outOffset)
        throws CipherException {
        load(input, inOffset);
        // j walks subkeys 0 to 63, four per round over 16 rounds.
        int j = 0;
        for (int round = 0; round < 16; round++) {
            // Each sum is masked to 16 bits before the rotate because rol16 requires it; ~r[3]
            // sets bits above bit 15, but the & with a 16-bit word clears them.
            r[0] = rol16((r[0] + k[j++] + (r[3] & r[2]) + (~r[3] & r[1])) & 0xffff, 1);
            r[1] = rol16((r[1] + k[j++] + (r[0] & r[3]) + (~r[0] & r[2])) & 0xffff, 2);
            r[2] = rol16((r[2] + k[j++] + (r[1] & r[0]) + (~r[1] & r[3])) & 0xffff, 3);
            r[3] = rol16((r[3] + k[j++] + (r[2] & r[1]) + (~r[2] & r[0])) & 0xffff, 5);
            // Mashing follows round indices 4 and 10, which is after the 5th and 11th mixing
            // rounds; each word adds the subkey picked by the low six bits of the word before it.
            if (round == 4 || round == 10) {
                r[0] = (r[0] + k[r[3] & 63]) & 0xffff;
                r[1] = (r[1] + k[r[0] & 63]) & 0xffff;
                r[2] = (r[2] + k[r[1] & 63]) & 0xffff;
                r[3] = (r[3] + k[r[2] & 63]) & 0xffff;
            }
        }
        store(output, outOffset);
    }

    /** The encryption steps undone in reverse order. */
    protected void decryptBlock(byte[] input, int inOffset, byte[] output, int outOffset)
        throws CipherException {
        load(input, inOffset);
        // Runs from subkey 63 downwards and undoes the words in the order 3, 2, 1, 0, so each step
        // reads the same neighbour values that encryption used.
        int j = 63;
        for (int round = 15; round >= 0; round--) {
            // The word is rotated right first and then reduced; & 0xffff folds negative
            // differences back into 0..65535.
            r[3] = (ror16(r[3], 5) - k[j--] - (r[2] & r[1]) - (~r[2] & r[0])) & 0xffff;
            r[2] = (ror16(r[2], 3) - k[j--] - (r[1] & r[0]) - (~r[1] & r[3])) & 0xffff;
            r[1] = (ror16(r[1], 2) - k[j--] - (r[0] & r[3]) - (~r[0] & r[2])) & 0xffff;
            r[0] = (ror16(r[0], 1) - k[j--] - (r[3] & r[2]) - (~r[3] & r[1])) & 0xffff;
            // Unmashing after undoing rounds 11 and 5 reverses the mashing that encryption did
            // after rounds 10 and 4.
            if (round == 5 || round == 11) {
                r[3] = (r[3] - k[r[2] & 63]) & 0xffff;
                r[2] = (r[2] - k[r[1] & 63]) & 0xffff;
                r[1] = (r[1] - k[r[0] & 63]) & 0xffff;
                r[0] = (r[0] - k[r[3] & 63]) & 0xffff;
            }
        }
        store(output, outOffset);
    }

    public AlgorithmIdentifier getAlgID() {
        FIPS_140_2.assertReadyState();
        // A new identifier is built on each call from getIV() and the effective bits, so an IV
        // drawn at random in initialize shows up in the encoding.
        return new RC2AlgorithmIdentifier(getIV(), effectiveKeyBits);
    }

    public String algName() {
        return "RC2-CBC";
    }

    public String toString() {
        return algName();
    }

    /** Erases the subkeys. */
    public void erase() {
        // The superclass state is erased first, then the subkeys, the block words and the bit
        // count are zeroed.
        super.erase();
        Utils.setArray(k, 0);
        Utils.setArray(r, 0);
        effectiveKeyBits = 0;
    }
}
