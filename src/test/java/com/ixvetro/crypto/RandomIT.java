package com.ixvetro.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.math.BigInt;
import com.ixvetro.utils.Utils;

import org.junit.jupiter.api.Test;

/** The default random source and the FIPS 186-2 generator. */
class RandomIT
{
  @Test
  void defaultSourceBytesAndBigInts()
  {
    RandomBitsSource rbs = RandomBitsSource.getDefault();
    assertSame(rbs, RandomBitsSource.getDefault());

    byte[] a = new byte[33];
    assertSame(a, rbs.randomBytes(a));
    assertFalse(Utils.areEqual(a, rbs.randomBytes(new byte[33])));

    // randomBigInt(bits) stays below 2^bits and, over many draws, reaches the top bit.
    for (int bits : new int[] {1, 12, 160})
    {
      BigInt top = BigInt.ONE.shiftLeft(bits);
      boolean topBitSeen = false;
      for (int i = 0; i < 64; i++)
      {
        BigInt r = rbs.randomBigInt(bits);
        assertTrue(r.signum() >= 0 && r.compareTo(top) < 0, bits + ": " + r);
        topBitSeen |= r.testBit(bits - 1);
      }
      assertTrue(topBitSeen, "bits=" + bits);
    }
    assertEquals(0, rbs.randomBigInt(0).signum());
  }

  /**
   * FIPS 186-2 Appendix 3.1, b = 160, XSEED = 0, XKEY = "abcdefghij0123456789": the first two
   * output blocks are 62cf6a3f5fc48b5212a8421f31fce47f3cfc983a and
   * c0f1421c14a1b2658ebc340cf88bb6c4891110bf. Seeding starts the continuous RNG test, which
   * takes the first 4 bytes, so a caller sees output from the fifth byte on.
   */
  @Test
  void seededDsaGeneratorKnownAnswer()
  {
    byte[] seed = "abcdefghij0123456789".getBytes();
    String expected = "5fc48b5212a8421f31fce47f3cfc983a" + "c0f1421c14a1b2658ebc340cf88bb6c4891110bf";

    DSARandomBitsSource gen = new DSARandomBitsSource(false);
    gen.seed(seed);
    byte[] out = new byte[36];
    out[0] = gen.randomByte();
    gen.randomBytes(new byte[0]);
    byte[] rest = gen.randomBytes(new byte[35]);
    System.arraycopy(rest, 0, out, 1, 35);
    assertEquals(expected, Utils.toHexString(out).toLowerCase());

    // After clear the generator refuses to run until seeded again, then repeats itself.
    gen.clear();
    assertThrows(IllegalStateException.class, () -> gen.randomBytes(new byte[4]));
    assertThrows(IllegalStateException.class, () -> new DSARandomBitsSource(false).randomByte());
    gen.seed(seed);
    assertEquals(expected.substring(0, 8), Utils.toHexString(gen.randomBytes(new byte[4])).toLowerCase());
  }

  @Test
  void selfSeededGeneratorsDiffer()
  {
    byte[] a = new DSARandomBitsSource().randomBytes(new byte[20]);
    byte[] b = new DSARandomBitsSource().randomBytes(new byte[20]);
    assertFalse(Utils.areEqual(a, b));
    byte[] e = new SREntropySource().generateBytes(new byte[16]);
    assertFalse(Utils.areEqual(new byte[16], e));
  }
}
