package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
 * The MD2 message digest of RFC 1319, 16-byte blocks and a 16-byte digest.
 */
public final class MD2 extends MessageDigest
{
  /**
   * The RFC 1319 substitution table, a permutation of 0..255 built from the digits of pi.
   */
  private static final int[] S = {
    41, 46, 67, 201, 162, 216, 124, 1, 61, 54, 84, 161, 236, 240, 6, 19,
    98, 167, 5, 243, 192, 199, 115, 140, 152, 147, 43, 217, 188, 76, 130, 202,
    30, 155, 87, 60, 253, 212, 224, 22, 103, 66, 111, 24, 138, 23, 229, 18,
    190, 78, 196, 214, 218, 158, 222, 73, 160, 251, 245, 142, 187, 47, 238, 122,
    169, 104, 121, 145, 21, 178, 7, 63, 148, 194, 16, 137, 11, 34, 95, 33,
    128, 127, 93, 154, 90, 144, 50, 39, 53, 62, 204, 231, 191, 247, 151, 3,
    255, 25, 48, 179, 72, 165, 181, 209, 215, 94, 146, 42, 172, 86, 170, 198,
    79, 184, 56, 210, 150, 164, 125, 182, 118, 252, 107, 226, 156, 116, 4, 241,
    69, 157, 112, 89, 100, 113, 135, 32, 134, 91, 207, 101, 230, 45, 168, 2,
    27, 96, 37, 173, 174, 176, 185, 246, 28, 70, 97, 105, 52, 64, 126, 15,
    85, 71, 163, 35, 221, 81, 175, 58, 195, 92, 249, 206, 186, 197, 234, 38,
    44, 83, 13, 110, 133, 40, 132, 9, 211, 223, 205, 244, 65, 129, 77, 82,
    106, 220, 55, 200, 108, 193, 171, 250, 36, 225, 123, 8, 12, 189, 177, 74,
    120, 136, 149, 139, 227, 99, 232, 109, 233, 203, 213, 254, 59, 0, 29, 57,
    242, 239, 183, 14, 102, 88, 208, 228, 166, 119, 114, 248, 235, 117, 75, 10,
    49, 68, 80, 180, 143, 237, 31, 26, 219, 153, 141, 51, 159, 17, 131, 20
  };

  /**
   * Live hashing state, returned by getState itself.
   */
  private MD2State state = new MD2State();

  public MD2()
  {
    digestBits = new byte[16];
    digestValid = false;
  }

  @Override
  public String algName()
  {
    return "MD2";
  }

  @Override
  public int getDigestLength()
  {
    return 16;
  }

  /**
   * return 16
   */
  @Override
  public int blockSize()
  {
    return 16;
  }

  @Override
  public AlgorithmIdentifier getAlgID()
  {
    return AlgID.md2;
  }

  @Override
  protected void setState(MessageDigest.MDState newState)
  {
    newState.copyTo(state);
    digestValid = false;
  }

  @Override
  protected MessageDigest.MDState getState()
  {
    return state;
  }

  @Override
  public Object clone()
  {
    FIPS_140_2.assertReadyState();
    MD2 result = new MD2();
    state.copyTo(result.state);
    System.arraycopy(digestBits, 0, result.digestBits, 0, 16);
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
    state.buffer[state.bufferPos++] = b;
    if (state.bufferPos == 16)
      state.processBlock(state.buffer);
    digestValid = false;
  }

  @Override
  public void update(byte[] data, int offset, int length)
  {
    FIPS_140_2.assertReadyState();
    for (int i = 0; i < length; i++)
    {
      state.buffer[state.bufferPos++] = data[offset + i];
      if (state.bufferPos == 16)
        state.processBlock(state.buffer);
    }
    digestValid = false;
  }

  /**
   * Pads a copy of the state with n bytes of value n (1 to 16), then hashes the checksum block.
   * The running state is untouched, so more data may follow.
   */
  @Override
  public void computeCurrent()
  {
    FIPS_140_2.assertReadyState();
    MD2State work = new MD2State();
    state.copyTo(work);
    int pad = 16 - work.bufferPos;
    while (work.bufferPos < 16)
      work.buffer[work.bufferPos++] = (byte) pad;
    work.processBlock(work.buffer);
    work.processBlock(work.checksum.clone());
    System.arraycopy(work.x, 0, digestBits, 0, 16);
    digestValid = true;
  }

  /**
   * The running state: the first 16 bytes of the 48-byte X buffer, the checksum with its last
   * byte L, and the pending partial block.
   */
  final class MD2State extends MessageDigest.MDState
  {
    final byte[] x = new byte[48];
    final byte[] checksum = new byte[16];
    int lastChecksumByte;
    final byte[] buffer = new byte[16];
    int bufferPos;

    MD2State()
    {
      init();
    }

    public void init()
    {
      FIPS_140_2.assertReadyState();
      for (int i = 0; i < 16; i++)
      {
        x[i] = 0;
        checksum[i] = 0;
      }
      lastChecksumByte = 0;
      bufferPos = 0;
    }

    public void copyTo(MessageDigest.MDState dst)
    {
      FIPS_140_2.assertReadyState();
      if (this.getClass() != dst.getClass())
        throw new IllegalArgumentException("MD2State required");
      MD2State d = (MD2State) dst;
      System.arraycopy(x, 0, d.x, 0, 16);
      System.arraycopy(checksum, 0, d.checksum, 0, 16);
      d.lastChecksumByte = lastChecksumByte;
      System.arraycopy(buffer, 0, d.buffer, 0, 16);
      d.bufferPos = bufferPos;
    }

    public Object clone()
    {
      FIPS_140_2.assertReadyState();
      MD2State result = new MD2State();
      copyTo(result);
      return result;
    }

    /**
     * Folds one 16-byte block into the checksum and into X, then empties the buffer. When the
     * checksum itself is hashed last it is passed as a copy, so updating it here does no harm.
     */
    void processBlock(byte[] block)
    {
      int l = lastChecksumByte;
      for (int j = 0; j < 16; j++)
      {
        checksum[j] ^= (byte) S[(block[j] ^ l) & 0xff];
        l = checksum[j] & 0xff;
      }
      lastChecksumByte = l;

      for (int j = 0; j < 16; j++)
      {
        x[16 + j] = block[j];
        x[32 + j] = (byte) (block[j] ^ x[j]);
      }
      int t = 0;
      for (int j = 0; j < 18; j++)
      {
        for (int k = 0; k < 48; k++)
        {
          x[k] ^= (byte) S[t];
          t = x[k] & 0xff;
        }
        t = (t + j) & 0xff;
      }
      bufferPos = 0;
    }
  }
}
