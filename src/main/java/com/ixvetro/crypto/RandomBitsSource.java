package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.fips.RNGTest;
import com.ixvetro.math.BigInt;

/**
 * A source of random bits. getDefault returns one shared generator that seeds itself; each
 * source carries its own continuous RNG test.
 */
public abstract class RandomBitsSource
{
  /**
   * The shared default source, created on first use.
   */
  private static RandomBitsSource defaultSource;

  private static final Object lock = new Object();

  /**
   * The continuous test of this source's output, created on first use.
   */
  private RNGTest rngTest;

  protected RandomBitsSource()
  {
  }

  /**
   * Returns the shared default source, a self-seeded DSARandomBitsSource.
   */
  public static RandomBitsSource getDefault()
  {
    FIPS_140_2.assertReadyState();
    synchronized (lock)
    {
      if (defaultSource == null)
        defaultSource = new DSARandomBitsSource();
      return defaultSource;
    }
  }

  /**
   * Fills b with random bytes.
   * @return b, filled.
   */
  public abstract byte[] randomBytes(byte[] b);

  /**
   * Returns one random byte.
   */
  public abstract byte randomByte();

  /**
   * Mixes the hash code and string form of o into the state.
   */
  public abstract void seed(Object o);

  /**
   * Mixes seed bits into the state.
   */
  public abstract void seed(byte[] seedBits);

  /**
   * Mixes bytes drawn from an entropy source into the state.
   */
  public abstract void seed(EntropySource e);

  /**
   * Mixes bytes from EntropySource.getDefault() into the state.
   */
  public abstract void seed();

  /**
   * Wipes the state; the source must be seeded again before use.
   */
  public abstract void clear();

  /**
   * Returns a random non-negative integer below 2^bits, every value equally likely.
   */
  public BigInt randomBigInt(int bits)
  {
    FIPS_140_2.assertReadyState();
    if (bits < 0)
      throw new IllegalArgumentException("bits=" + bits);
    byte[] b = randomBytes(new byte[(bits + 7) / 8]);
    // Clears the surplus high bits of the first byte. For example, 12 bits keep the low 4 bits of
    // b[0] and all of b[1].
    if (b.length > 0)
      b[0] &= (byte) (0xff >>> (8 * b.length - bits));
    return new BigInt(1, b);
  }

  /**
   * Returns the continuous RNG test of this source.
   */
  public synchronized RNGTest getRNGTest()
  {
    if (rngTest == null)
      rngTest = new RNGTest(this);
    return rngTest;
  }
}
