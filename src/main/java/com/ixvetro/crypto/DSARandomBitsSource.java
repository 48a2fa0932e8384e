package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
 * The random number generator of FIPS 186-2 Appendix 3.1 with b = 160 and no optional user
 * input (XSEED = 0): each 20-byte output block is x = G(t, XKEY), after which
 * XKEY = (1 + XKEY + x) mod 2^160. G is the SHA-1 compression function started from
 * t = 67452301 EFCDAB89 98BADCFE 10325476 C3D2E1F0 on XKEY followed by 44 zero bytes. The output
 * is used as random bits, so it is not reduced mod q.
 */
public final class DSARandomBitsSource extends RandomBitsSource
{
  /**
   * The secret seed-key, 160 bits, most significant byte first.
   */
  private final byte[] xkey = new byte[20];
  private boolean seeded;
  /**
   * The last output block; bytes from bufferOffset on have not been handed out.
   */
  private byte[] buffer = new byte[20];
  private int bufferOffset = 20;
  /**
   * Scratch for G: the message block and the SHA-1 word schedule.
   */
  private final byte[] block = new byte[64];
  private final int[] schedule = new int[80];

  /**
   * Creates a generator seeded from EntropySource.getDefault().
   */
  public DSARandomBitsSource()
  {
    this(true);
  }

  /**
   * Creates a generator; if seedNow is false it must be given a seed before use.
   */
  public DSARandomBitsSource(boolean seedNow)
  {
    if (seedNow)
      seed();
  }

  /**
   * Adds the seed to XKEY mod 2^160, so a fresh or cleared generator takes the seed itself as
   * XKEY. A seed longer than 20 bytes is added in 20-byte pieces, last bytes first.
   */
  public synchronized void seed(byte[] seedBits)
  {
    FIPS_140_2.assertReadyState();
    for (int end = seedBits.length; end > 0; end -= 20)
    {
      int start = Math.max(0, end - 20);
      add(seedBits, start, end - start, 0);
    }
    bufferOffset = buffer.length;
    seeded = true;
    getRNGTest().initialize();
  }

  /**
   * Seeds with the hash code of o followed by the UTF-8 bytes of its string form.
   */
  public synchronized void seed(Object o)
  {
    FIPS_140_2.assertReadyState();
    int h = o.hashCode();
    byte[] text;
    try
    {
      text = o.toString().getBytes("UTF-8");
    }
    catch (java.io.UnsupportedEncodingException e)
    {
      throw new RuntimeException(e.toString());
    }
    byte[] bits = new byte[4 + text.length];
    bits[0] = (byte) (h >> 24);
    bits[1] = (byte) (h >> 16);
    bits[2] = (byte) (h >> 8);
    bits[3] = (byte) h;
    System.arraycopy(text, 0, bits, 4, text.length);
    seed(bits);
  }

  /**
   * Seeds with 20 bytes drawn from e.
   */
  public synchronized void seed(EntropySource e)
  {
    FIPS_140_2.assertReadyState();
    seed(e.generateBytes(new byte[20]));
  }

  /**
   * Seeds with 20 bytes from EntropySource.getDefault().
   */
  public synchronized void seed()
  {
    FIPS_140_2.assertReadyState();
    seed(EntropySource.getDefault());
  }

  /**
   * Serves the rest of the last block first, then new blocks.
   * @exception IllegalStateException if the generator has not been seeded.
   */
  public synchronized byte[] randomBytes(byte[] b)
  {
    FIPS_140_2.assertReadyState();
    if (!seeded)
      throw new IllegalStateException("PRNG has not been seeded");
    int done = 0;
    while (done < b.length)
    {
      if (bufferOffset == buffer.length)
        nextBlock();
      int n = Math.min(b.length - done, buffer.length - bufferOffset);
      System.arraycopy(buffer, bufferOffset, b, done, n);
      bufferOffset += n;
      done += n;
    }
    getRNGTest().testRandomBytes(b, 0, b.length);
    return b;
  }

  /**
   * @exception IllegalStateException if the generator has not been seeded.
   */
  public synchronized byte randomByte()
  {
    FIPS_140_2.assertReadyState();
    if (!seeded)
      throw new IllegalStateException("PRNG has not been seeded");
    if (bufferOffset == buffer.length)
      nextBlock();
    byte b = buffer[bufferOffset++];
    getRNGTest().testRandomByte(b);
    return b;
  }

  /**
   * Zeroes XKEY and the buffered output. The generator must be seeded again before use.
   */
  public synchronized void clear()
  {
    for (int i = 0; i < xkey.length; i++)
      xkey[i] = 0;
    for (int i = 0; i < buffer.length; i++)
      buffer[i] = 0;
    for (int i = 0; i < block.length; i++)
      block[i] = 0;
    bufferOffset = buffer.length;
    seeded = false;
  }

  /**
   * One step of the generator: buffer = G(t, XKEY), then XKEY = (1 + XKEY + buffer) mod 2^160.
   */
  private void nextBlock()
  {
    int[] h = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476, 0xc3d2e1f0 };
    System.arraycopy(xkey, 0, block, 0, 20);
    for (int i = 20; i < 64; i++)
      block[i] = 0;
    SHA.sha1Compress(h, block, schedule);
    for (int i = 0; i < 20; i++)
      buffer[i] = (byte) (h[i >> 2] >>> (24 - 8 * (i & 3)));
    add(buffer, 0, 20, 1);
    bufferOffset = 0;
  }

  /**
   * XKEY = (XKEY + value + carry) mod 2^160, where value is len (at most 20) big-endian bytes of
   * src starting at off.
   */
  private void add(byte[] src, int off, int len, int carry)
  {
    for (int i = 19, j = off + len - 1; i >= 0; i--, j--)
    {
      int sum = (xkey[i] & 0xff) + carry + (j >= off ? src[j] & 0xff : 0);
      xkey[i] = (byte) sum;
      carry = sum >> 8;
    }
  }
}
