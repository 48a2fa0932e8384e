package com.ixvetro.math;

import com.ixvetro.crypto.RandomBitsSource;

/**
 * Probable prime testing and generation for BigInt values, with the
 * Miller-Rabin test (FIPS 186 Appendix C.3) on bases drawn from a
 * RandomBitsSource.
 */
public final class Prime
{
    // The odd primes below 256, for trial division before Miller-Rabin.
    private static final int[] SMALL_PRIMES;

    static
    {
        boolean[] composite = new boolean[256];
        int count = 0;
        int[] found = new int[256];
        for (int i = 3; i < 256; i += 2)
        {
            if (!composite[i])
            {
                found[count++] = i;
                for (int j = i * i; j < 256; j += 2 * i)
                {
                    composite[j] = true;
                }
            }
        }
        SMALL_PRIMES = new int[count];
        System.arraycopy(found, 0, SMALL_PRIMES, 0, count);
    }

    private Prime()
    {
    }

    /**
     * Tells whether n is probably prime. A composite passes with a chance of
     * at most 2^-certainty: each Miller-Rabin round on a random base lets a
     * composite through with a chance of at most 1/4. Values below 2 are not
     * prime.
     *
     * @param n the value to test
     * @param certainty the wanted certainty, in bits
     * @param rbs the source of the random bases
     * @return true if n is probably prime, false if it is composite
     */
    public static boolean isProbablePrime(BigInt n, int certainty, RandomBitsSource rbs)
    {
        if (n.compareTo(BigInt.TWO) < 0)
        {
            return false;
        }
        if (!n.testBit(0))
        {
            return n.equals(BigInt.TWO);
        }
        for (int i = 0; i < SMALL_PRIMES.length; i++)
        {
            BigInt p = BigInt.valueOf(SMALL_PRIMES[i]);
            if (n.mod(p).signum() == 0)
            {
                return n.equals(p);
            }
        }

        // n - 1 = d * 2^s with d odd.
        BigInt nMinusOne = n.subtract(BigInt.ONE);
        int s = 0;
        while (!nMinusOne.testBit(s))
        {
            s++;
        }
        BigInt d = nMinusOne.shiftRight(s);
        BigInt nMinusThree = n.subtract(BigInt.valueOf(3));
        int bits = n.bitLength();

        for (int round = 0, rounds = (certainty + 1) / 2; round < rounds; round++)
        {
            // A base uniform in [2, n - 2].
            BigInt a;
            do
            {
                a = rbs.randomBigInt(bits);
            } while (a.compareTo(nMinusThree) > 0);
            a = a.add(BigInt.TWO);

            BigInt z = a.modPow(d, n);
            if (z.equals(BigInt.ONE) || z.equals(nMinusOne))
            {
                continue;
            }
            int j = 1;
            for (; j < s; j++)
            {
                z = z.multiply(z).mod(n);
                if (z.equals(nMinusOne))
                {
                    break;
                }
                if (z.equals(BigInt.ONE))
                {
                    // A non-trivial square root of 1: composite.
                    return false;
                }
            }
            if (j == s)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Generates a random probable prime of exactly the given bit length
     * (its top bit is set), which passes isProbablePrime with certainty 100.
     * Rejected candidates are erased.
     *
     * @param bits the bit length, at least 2
     * @param rbs the source of the random candidates and test bases
     * @return the prime
     */
    public static BigInt generateBigIntPrime(int bits, RandomBitsSource rbs)
    {
        BigInt top = BigInt.ONE.shiftLeft(bits - 1);
        while (true)
        {
            BigInt low = rbs.randomBigInt(bits - 1);
            BigInt candidate = low.add(top);
            low.erase();
            if (!candidate.testBit(0))
            {
                BigInt odd = candidate.flipBit(0);
                candidate.erase();
                candidate = odd;
            }
            if (isProbablePrime(candidate, 100, rbs))
            {
                return candidate;
            }
            candidate.erase();
        }
    }
}
