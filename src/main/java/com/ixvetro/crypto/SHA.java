/*
 * Computes SHA-1, SHA-256, SHA-384 and SHA-512 digests as a MessageDigest. select records the
 * variant and builds a matching SHAState; the update methods copy bytes into that state's block
 * buffer, and each full block goes through processBuffer to the variant's compression function.
 * computeCurrent pads a copy of the state, so the live message can continue, and writes the
 * chaining words big-endian into digestBits. A SHAState fixes its algorithm from the enclosing
 * variant when it is built, so copies via copyTo, setState and clone work only between states of
 * the same algorithm.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.fips.FIPS_140_2;

/**
 * The Secure Hash Algorithms of FIPS 180-2: SHA-1 (the default, and for AlgID.sha_1, sha1 and
 * sha), SHA-256, SHA-384 and SHA-512 (for AlgID.sha_256, sha_384 and sha_512).
 */
public final class SHA extends MessageDigest
{
  /**
   * The codes are ordered so that a test such as variant >= SHA384 picks out the two 64-bit
   * algorithms; blockSize, SHAState and computeCurrent depend on SHA384 and SHA512 being the two
   * highest.
   */
  private static final int SHA1 = 0;
  private static final int SHA256 = 1;
  private static final int SHA384 = 2;
  private static final int SHA512 = 3;

  /**
   * The SHA-256 round constants.
   */
  private static final int[] K256 = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
  };

  /**
   * The SHA-384/512 round constants.
   */
  private static final long[] K512 = {
    0x428a2f98d728ae22L, 0x7137449123ef65cdL, 0xb5c0fbcfec4d3b2fL, 0xe9b5dba58189dbbcL,
    0x3956c25bf348b538L, 0x59f111f1b605d019L, 0x923f82a4af194f9bL, 0xab1c5ed5da6d8118L,
    0xd807aa98a3030242L, 0x12835b0145706fbeL, 0x243185be4ee4b28cL, 0x550c7dc3d5ffb4e2L,
    0x72be5d74f27b896fL, 0x80deb1fe3b1696b1L, 0x9bdc06a725c71235L, 0xc19bf174cf692694L,
    0xe49b69c19ef14ad2L, 0xefbe4786384f25e3L, 0x0fc19dc68b8cd5b5L, 0x240ca1cc77ac9c65L,
    0x2de92c6f592b0275L, 0x4a7484aa6ea6e483L, 0x5cb0a9dcbd41fbd4L, 0x76f988da831153b5L,
    0x983e5152ee66dfabL, 0xa831c66d2db43210L, 0xb00327c898fb213fL, 0xbf597fc7beef0ee4L,
    0xc6e00bf33da88fc2L, 0xd5a79147930aa725L, 0x06ca6351e003826fL, 0x142929670a0e6e70L,
    0x27b70a8546d22ffcL, 0x2e1b21385c26c926L, 0x4d2c6dfc5ac42aedL, 0x53380d139d95b3dfL,
    0x650a73548baf63deL, 0x766a0abb3c77b2a8L, 0x81c2c92e47edaee6L, 0x92722c851482353bL,
    0xa2bfe8a14cf10364L, 0xa81a664bbc423001L, 0xc24b8b70d0f89791L, 0xc76c51a30654be30L,
    0xd192e819d6ef5218L, 0xd69906245565a910L, 0xf40e35855771202aL, 0x106aa07032bbd1b8L,
    0x19a4c116b8d2d0c8L, 0x1e376c085141ab53L, 0x2748774cdf8eeb99L, 0x34b0bcb5e19b48a8L,
    0x391c0cb3c5c95a63L, 0x4ed8aa4ae3418acbL, 0x5b9cca4f7763e373L, 0x682e6ff3d6b2b8a3L,
    0x748f82ee5defb2fcL, 0x78a5636f43172f60L, 0x84c87814a1f0ab72L, 0x8cc702081a6439ecL,
    0x90befffa23631e28L, 0xa4506cebde82bde9L, 0xbef9a3f7b2c67915L, 0xc67178f2e372532bL,
    0xca273eceea26619cL, 0xd186b8c721c0c207L, 0xeada7dd6cde0eb1eL, 0xf57d4f7fee6ed178L,
    0x06f067aa72176fbaL, 0x0a637dc5a2c898a6L, 0x113f9804bef90daeL, 0x1b710b35131c471bL,
    0x28db77f523047d84L, 0x32caab7b40c72493L, 0x3c9ebe0a15c9bebcL, 0x431d67c49c100d4cL,
    0x4cc5d4becb3e42b6L, 0x597f299cfc657e2aL, 0x5fcb6fab3ad6faecL, 0x6c44198c4a475817L
  };

  /**
   * Which of the four algorithms is in use.
   */
  private int variant;

  /**
   * Live hashing state. getState returns it itself, not a copy.
   */
  private SHAState state;

  /**
   * Creates a SHA-1 digest.
   */
  public SHA()
  {
    select(SHA1);
  }

  /**
   * Chooses the algorithm, starts a fresh state and sizes digestBits for it.
   */
  private void select(int newVariant)
  {
    // variant must be set before new SHAState() because SHAState reads it in its field
    // initializers, and before sizing digestBits because getDigestLength switches on it.
    variant = newVariant;
    state = new SHAState();
    digestBits = new byte[getDigestLength()];
    digestValid = false;
  }

  /**
   * Selects the algorithm by identifier: SHA-1 for sha_1, sha1 and sha, or SHA-256, SHA-384 or
   * SHA-512. Any running message is discarded.
   * @exception AlgorithmIdentifierException if the OID is none of these.
   */
  @Override
  public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException
  {
    FIPS_140_2.assertReadyState();
    ASN1ObjectID oid = algID.getOID();
    // Three identifiers map to SHA-1; algID is stored only after a match, so a thrown exception
    // leaves the previous identifier and state in place.
    if (oid.equals(AlgID.sha_1.getOID()) || oid.equals(AlgID.sha1.getOID())
        || oid.equals(AlgID.sha.getOID()))
      select(SHA1);
    else if (oid.equals(AlgID.sha_256.getOID()))
      select(SHA256);
    else if (oid.equals(AlgID.sha_384.getOID()))
      select(SHA384);
    else if (oid.equals(AlgID.sha_512.getOID()))
      select(SHA512);
    else
      throw new AlgorithmIdentifierException("Invalid algorithm identifier for SHA: " + algID);
    this.algID = algID;
  }

  /**
   * Returns the identifier set through setAlgID, or AlgID.sha_1 if none was set.
   */
  @Override
  public AlgorithmIdentifier getAlgID()
  {
    return algID != null ? algID : AlgID.sha_1;
  }

  @Override
  public String algName()
  {
    switch (variant)
    {
      case SHA256: return "SHA-256";
      case SHA384: return "SHA-384";
      case SHA512: return "SHA-512";
      default: return "SHA-1";
    }
  }

  @Override
  public int getDigestLength()
  {
    switch (variant)
    {
      case SHA256: return 32;
      case SHA384: return 48;
      case SHA512: return 64;
      default: return 20;
    }
  }

  /**
   * 64 bytes for SHA-1 and SHA-256, 128 for SHA-384 and SHA-512.
   */
  @Override
  public int blockSize()
  {
    // Relies on the code order: SHA384 and SHA512 are the only codes at or above SHA384.
    return variant >= SHA384 ? 128 : 64;
  }

  @Override
  protected void setState(MessageDigest.MDState newState)
  {
    // The given state is copied into the existing one, not put in its place; copyTo throws
    // IllegalArgumentException if it belongs to another algorithm.
    newState.copyTo(state);
    digestValid = false;
  }

  @Override
  protected MessageDigest.MDState getState()
  {
    return state;
  }

  /**
   * Returns a copy of this digest with the same algorithm, running state and last digest.
   */
  @Override
  public Object clone()
  {
    FIPS_140_2.assertReadyState();
    SHA result = new SHA();
    // new SHA() builds a SHA-1 state, so select must replace it with one of the right algorithm
    // before copyTo, which rejects a mismatched kind.
    result.select(variant);
    result.algID = algID;
    state.copyTo(result.state);
    System.arraycopy(digestBits, 0, result.digestBits, 0, digestBits.length);
    result.digestValid = digestValid;
    return result;
  }

  @Override
  public void init()
  {
    FIPS_140_2.assertReadyState();
    state.init();
    digestValid = false;
  }

  @Override
  public void update(byte b)
  {
    FIPS_140_2.assertReadyState();
    // Compressing as soon as the buffer fills keeps bufferPos below the buffer length between
    // calls, which the padding in computeCurrent needs so the 0x80 byte always fits.
    state.buffer[state.bufferPos++] = b;
    state.byteCount++;
    if (state.bufferPos == state.buffer.length)
      state.processBuffer();
    digestValid = false;
  }

  @Override
  public void update(byte[] data, int offset, int length)
  {
    FIPS_140_2.assertReadyState();
    digestValid = false;
    // The whole length is counted up front, before the loop consumes it.
    state.byteCount += length;
    while (length > 0)
    {
      // Fills the buffer as far as possible; for example, with bufferPos 60 in a 64-byte buffer
      // and length 10, it copies 4, compresses, then copies the remaining 6.
      int n = Math.min(length, state.buffer.length - state.bufferPos);
      System.arraycopy(data, offset, state.buffer, state.bufferPos, n);
      state.bufferPos += n;
      offset += n;
      length -= n;
      if (state.bufferPos == state.buffer.length)
        state.processBuffer();
    }
  }

  /**
   * Pads a copy of the running state and writes its chaining value to digestBits, so the message
   * can go on afterwards.
   */
  @Override
  public void computeCurrent()
  {
    FIPS_140_2.assertReadyState();
    SHAState work = new SHAState();
    state.copyTo(work);
    int blockLength = work.buffer.length;
    // The length field is 8 bytes for 64-byte blocks and 16 bytes for 128-byte blocks, the
    // message length in bits, most significant byte first.
    int lengthBytes = blockLength / 8;
    // bitCount is the low 64 bits of the bit length; bitCountHigh holds the three byte-count bits
    // that the shift drops. For example, byteCount = 2^61 gives bitCount 0 and bitCountHigh 1.
    long bitCount = work.byteCount << 3;
    long bitCountHigh = work.byteCount >>> 61;
    work.buffer[work.bufferPos++] = (byte) 0x80;
    // If the 0x80 byte leaves too little room for the length field, the block is zero-filled and
    // compressed, and the length goes into an extra block. For SHA-256, 55 buffered bytes leave
    // bufferPos at 56 and fit; 56 bytes give 57 and need the extra block.
    if (work.bufferPos > blockLength - lengthBytes)
    {
      while (work.bufferPos < blockLength)
        work.buffer[work.bufferPos++] = 0;
      work.processBuffer();
    }
    // Zeroes up to the last 8 bytes; for 128-byte blocks this also clears the high length slot,
    // which putLong then overwrites.
    while (work.bufferPos < blockLength - 8)
      work.buffer[work.bufferPos++] = 0;
    if (lengthBytes == 16)
      putLong(bitCountHigh, work.buffer, blockLength - 16);
    putLong(bitCount, work.buffer, blockLength - 8);
    work.processBuffer();

    int len = getDigestLength();
    for (int i = 0; i < len; i++)
    {
      // Reads the chaining words big-endian: byte i is in word i / 8 (or i / 4) at shift 56 - 8 *
      // (i mod 8). For example, i = 9 gives h64[1] >>> 48. SHA-384 keeps only the first six of the
      // eight words.
      if (variant >= SHA384)
        digestBits[i] = (byte) (work.h64[i >> 3] >>> (56 - 8 * (i & 7)));
      else
        digestBits[i] = (byte) (work.h32[i >> 2] >>> (24 - 8 * (i & 3)));
    }
    digestValid = true;
  }

  /**
   * Writes v as eight bytes, most significant first.
   */
  private static void putLong(long v, byte[] b, int off)
  {
    for (int i = 0; i < 8; i++)
      b[off + i] = (byte) (v >>> (56 - 8 * i));
  }

  /**
   * The running state: the chaining value, the partial block and the message length in bytes.
   */
  final class SHAState extends MessageDigest.MDState
  {
    /**
     * kind is fixed when the state is built, so a later select on the outer digest does not change
     * states that already exist.
     */
    final int kind = variant;
    final byte[] buffer = new byte[kind >= SHA384 ? 128 : 64];
    int bufferPos;
    long byteCount;
    int[] h32;
    long[] h64;
    /**
     * The schedule has 80 words for SHA-1 and 64 for SHA-256; only the array matching kind is
     * allocated.
     */
    private final int[] w32 = kind == SHA1 ? new int[80] : kind == SHA256 ? new int[64] : null;
    private final long[] w64 = kind >= SHA384 ? new long[80] : null;

    SHAState()
    {
      if (kind >= SHA384)
        h64 = new long[8];
      else
        h32 = new int[kind == SHA1 ? 5 : 8];
      // Leaves each new state holding the initial hash value with an empty buffer.
      init();
    }

    /**
     * Sets the initial hash value of the algorithm and empties the buffer.
     */
    public void init()
    {
      FIPS_140_2.assertReadyState();
      switch (kind)
      {
        case SHA1:
          h32[0] = 0x67452301; h32[1] = 0xefcdab89; h32[2] = 0x98badcfe;
          h32[3] = 0x10325476; h32[4] = 0xc3d2e1f0;
          break;
        case SHA256:
          h32[0] = 0x6a09e667; h32[1] = 0xbb67ae85; h32[2] = 0x3c6ef372; h32[3] = 0xa54ff53a;
          h32[4] = 0x510e527f; h32[5] = 0x9b05688c; h32[6] = 0x1f83d9ab; h32[7] = 0x5be0cd19;
          break;
        case SHA384:
          h64[0] = 0xcbbb9d5dc1059ed8L; h64[1] = 0x629a292a367cd507L;
          h64[2] = 0x9159015a3070dd17L; h64[3] = 0x152fecd8f70e5939L;
          h64[4] = 0x67332667ffc00b31L; h64[5] = 0x8eb44a8768581511L;
          h64[6] = 0xdb0c2e0d64f98fa7L; h64[7] = 0x47b5481dbefa4fa4L;
          break;
        default:
          h64[0] = 0x6a09e667f3bcc908L; h64[1] = 0xbb67ae8584caa73bL;
          h64[2] = 0x3c6ef372fe94f82bL; h64[3] = 0xa54ff53a5f1d36f1L;
          h64[4] = 0x510e527fade682d1L; h64[5] = 0x9b05688c2b3e6c1fL;
          h64[6] = 0x1f83d9abfb41bd6bL; h64[7] = 0x5be0cd19137e2179L;
      }
      // Old buffer bytes are not cleared; bufferPos 0 means they are never read before being
      // overwritten.
      bufferPos = 0;
      byteCount = 0;
    }

    /**
     * Copies into dst, which must be a SHAState of the same algorithm.
     */
    public void copyTo(MessageDigest.MDState dst)
    {
      FIPS_140_2.assertReadyState();
      // The class check makes the cast safe; the kind check is needed because buffer and chaining
      // array lengths differ between algorithms.
      if (this.getClass() != dst.getClass() || ((SHAState) dst).kind != kind)
        throw new IllegalArgumentException("SHAState of the same algorithm required");
      SHAState d = (SHAState) dst;
      System.arraycopy(buffer, 0, d.buffer, 0, buffer.length);
      d.bufferPos = bufferPos;
      d.byteCount = byteCount;
      // h32 is non-null for SHA-1 and SHA-256, h64 for the other two.
      if (h32 != null)
        System.arraycopy(h32, 0, d.h32, 0, h32.length);
      else
        System.arraycopy(h64, 0, d.h64, 0, h64.length);
    }

    public Object clone()
    {
      FIPS_140_2.assertReadyState();
      // The new state takes its kind from the enclosing digest's current variant, so copyTo
      // succeeds only while that matches this state's kind.
      SHAState result = new SHAState();
      copyTo(result);
      return result;
    }

    /**
     * Compresses the full buffer into the chaining value and empties the buffer.
     */
    void processBuffer()
    {
      if (kind == SHA1)
        compress1();
      else if (kind == SHA256)
        compress256();
      else
        compress512();
      // Resetting bufferPos empties the buffer for the next block.
      bufferPos = 0;
    }

    private void compress1()
    {
      sha1Compress(h32, buffer, w32);
    }

    private void compress256()
    {
      int[] w = w32;
      // The first 16 schedule words are the block read as big-endian 32-bit words.
      for (int i = 0; i < 16; i++)
        w[i] = getInt(buffer, 4 * i);
      for (int i = 16; i < 64; i++)
      {
        // s0 and s1 are the two small sigma functions; each schedule word mixes four earlier
        // words.
        int s0 = Integer.rotateRight(w[i - 15], 7) ^ Integer.rotateRight(w[i - 15], 18) ^ (w[i - 15] >>> 3);
        int s1 = Integer.rotateRight(w[i - 2], 17) ^ Integer.rotateRight(w[i - 2], 19) ^ (w[i - 2] >>> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
      }
      int a = h32[0], b = h32[1], c = h32[2], d = h32[3];
      int e = h32[4], f = h32[5], g = h32[6], h = h32[7];
      for (int i = 0; i < 64; i++)
      {
        int t1 = h + (Integer.rotateRight(e, 6) ^ Integer.rotateRight(e, 11) ^ Integer.rotateRight(e, 25))
                 + ((e & f) ^ (~e & g)) + K256[i] + w[i];
        int t2 = (Integer.rotateRight(a, 2) ^ Integer.rotateRight(a, 13) ^ Integer.rotateRight(a, 22))
                 + ((a & b) ^ (a & c) ^ (b & c));
        // Shifts the eight working variables down one place per round, with new values entering at
        // e and a.
        h = g; g = f; f = e; e = d + t1;
        d = c; c = b; b = a; a = t1 + t2;
      }
      // Additions wrap modulo 2^32 through int overflow, as the algorithm requires.
      h32[0] += a; h32[1] += b; h32[2] += c; h32[3] += d;
      h32[4] += e; h32[5] += f; h32[6] += g; h32[7] += h;
    }

    private void compress512()
    {
      long[] w = w64;
      for (int i = 0; i < 16; i++)
        w[i] = ((long) getInt(buffer, 8 * i) << 32) | (getInt(buffer, 8 * i + 4) & 0xffffffffL);
      for (int i = 16; i < 80; i++)
      {
        long s0 = Long.rotateRight(w[i - 15], 1) ^ Long.rotateRight(w[i - 15], 8) ^ (w[i - 15] >>> 7);
        long s1 = Long.rotateRight(w[i - 2], 19) ^ Long.rotateRight(w[i - 2], 61) ^ (w[i - 2] >>> 6);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
      }
      long a = h64[0], b = h64[1], c = h64[2], d = h64[3];
      long e = h64[4], f = h64[5], g = h64[6], h = h64[7];
      for (int i = 0; i < 80; i++)
      {
        long t1 = h + (Long.rotateRight(e, 14) ^ Long.rotateRight(e, 18) ^ Long.rotateRight(e, 41))
                  + ((e & f) ^ (~e & g)) + K512[i] + w[i];
        long t2 = (Long.rotateRight(a, 28) ^ Long.rotateRight(a, 34) ^ Long.rotateRight(a, 39))
                  + ((a & b) ^ (a & c) ^ (b & c));
        h = g; g = f; f = e; e = d + t1;
        d = c; c = b; b = a; a = t1 + t2;
      }
      h64[0] += a; h64[1] += b; h64[2] += c; h64[3] += d;
      h64[4] += e; h64[5] += f; h64[6] += g; h64[7] += h;
    }
  }

  /**
   * The SHA-1 compression function: mixes the 64-byte block into the five chaining words h.
   * w is scratch space of 80 words. DSARandomBitsSource builds its G function on it.
   */
  static void sha1Compress(int[] h, byte[] block, int[] w)
  {
    for (int i = 0; i < 16; i++)
      w[i] = getInt(block, 4 * i);
    // Each expanded word is the XOR of four earlier words rotated left by one bit.
    for (int i = 16; i < 80; i++)
      w[i] = Integer.rotateLeft(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
    int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
    for (int i = 0; i < 80; i++)
    {
      int f;
      // Four stages of 20 rounds, each with its own bit function and additive constant.
      if (i < 20)
        f = ((b & c) | (~b & d)) + 0x5a827999;
      else if (i < 40)
        f = (b ^ c ^ d) + 0x6ed9eba1;
      else if (i < 60)
        f = ((b & c) | (b & d) | (c & d)) + 0x8f1bbcdc;
      else
        f = (b ^ c ^ d) + 0xca62c1d6;
      int t = Integer.rotateLeft(a, 5) + f + e + w[i];
      e = d;
      d = c;
      // Only b is rotated, by 30 bits, as it moves into c.
      c = Integer.rotateLeft(b, 30);
      b = a;
      a = t;
    }
    h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e;
  }

  private static int getInt(byte[] b, int off)
  {
    // Reads four bytes as a big-endian int; masking with 0xff stops sign extension of negative
    // bytes.
    return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16)
           | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
  }
}
