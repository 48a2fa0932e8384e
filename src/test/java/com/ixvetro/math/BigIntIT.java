/*
 * Checks BigInt against java.math.BigInteger as the reference for each value in VALUES and each
 * ordered pair of them, then the edge cases of mod, modInverse, divide and the constructors,
 * erase, and Prime's primality test and generation. Results go back to BigInteger through big,
 * which reads BigInt.toByteArray as a two's-complement array, so every comparison also depends on
 * that byte format matching BigInteger's.
 */
package com.ixvetro.math;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.crypto.RandomBitsSource;
import java.math.BigInteger;
import org.junit.jupiter.api.Test;

/**
 * BigInt arithmetic against java.math.BigInteger, erasing, and Prime's test
 * and generation.
 */
class BigIntIT {

    /**
     * Covers zero, plus and minus one, values at a byte edge, 2^32 and a large negative value; the
     * pair loop runs 8 * 8 = 64 times.
     */
    private static final String[] VALUES = {
        "0", "1", "-1", "255", "-256", "4294967296",
        "-123456789012345678901234567890",
        "6277101735386680763835789423207666416083908700390324961279", // P-192 prime
    };

    private static final BigInteger MOD = new BigInteger("340282366920938463463374607431768211297"); // 2^128 + 51, prime

    @Test
    void arithmeticMatchesBigInteger() {
        for (String sa : VALUES) {
            BigInteger a = new BigInteger(sa);
            BigInt x = new BigInt(sa);
            BigInt m = BigInt.getInstance(MOD);
            // Checks each way between the two types: signed bytes both ways, and sign with
            // magnitude.
            assertEquals(a, new BigInteger(x.toByteArray()), sa);
            assertEquals(x, new BigInt(a.toByteArray()));
            assertEquals(x, new BigInt(a.signum(), a.abs().toByteArray()));
            assertEquals(sa, x.toString());
            assertEquals(a.signum(), x.signum());
            assertEquals(a.bitLength(), x.bitLength());
            assertEquals(a.intValue(), x.intValue());
            assertEquals(a.negate(), big(x.negate()));
            assertEquals(a.pow(3), big(x.pow(3)));
            assertEquals(a.shiftLeft(70), big(x.shiftLeft(70)));
            assertEquals(a.shiftRight(5), big(x.shiftRight(5)));
            assertEquals(a.testBit(8), x.testBit(8));
            assertEquals(a.clearBit(0), big(x.clearBit(0)));
            assertEquals(a.flipBit(65), big(x.flipBit(65)));
            assertEquals(a.mod(MOD), big(x.mod(m)));
            // With exponent MOD - 2, Fermat's little theorem makes this the modular inverse for a
            // nonzero residue, and 0 for a = 0.
            assertEquals(a.modPow(MOD.subtract(BigInteger.TWO), MOD), big(x.modPow(BigInt.getInstance(MOD.subtract(BigInteger.TWO)), m)));
            // Only 0 among VALUES is a multiple of MOD, and it has no inverse.
            if (a.mod(MOD).signum() != 0) {
                assertEquals(a.modInverse(MOD), big(x.modInverse(m)));
            }
            for (String sb : VALUES) {
                BigInteger b = new BigInteger(sb);
                BigInt y = new BigInt(sb);
                assertEquals(a.add(b), big(x.add(y)));
                assertEquals(a.subtract(b), big(x.subtract(y)));
                assertEquals(a.multiply(b), big(x.multiply(y)));
                assertEquals(a.and(b), big(x.and(y)));
                assertEquals(a.gcd(b), big(x.gcd(y)));
                // Only the sign of compareTo is compared, since the two types need not return the
                // same magnitude.
                assertEquals(Integer.signum(a.compareTo(b)), Integer.signum(x.compareTo(y)), sa + " vs " + sb);
                assertEquals(a.equals(b), x.equals(y));
                // Division by zero is left out here and checked in the next test.
                if (b.signum() != 0) {
                    assertEquals(a.divide(b), big(x.divide(y)));
                }
            }
        }
        assertEquals(BigInt.valueOf(2), BigInt.TWO);
        assertEquals(BigInt.valueOf(-7).hashCode(), new BigInt("-7").hashCode());
        assertEquals(BigInt.ONE, BigInt.ZERO.add(BigInt.ONE));
        // A null BigInteger gives null rather than an exception.
        assertNull(BigInt.getInstance((BigInteger) null));
    }

    @Test
    void modIsNeverNegativeAndBadInputIsRefused() {
        // mod returns a value in [0, 7): -5 mod 7 is 2, not the remainder -5; and -3 * 5 = -15
        // leaves 1 mod 8, so the inverse is 5.
        assertEquals(BigInt.valueOf(2), BigInt.valueOf(-5).mod(BigInt.valueOf(7)));
        assertEquals(BigInt.ZERO, BigInt.valueOf(-14).mod(BigInt.valueOf(7)));
        assertEquals(BigInt.valueOf(5), BigInt.valueOf(-3).modInverse(BigInt.valueOf(8)));
        assertThrows(ArithmeticException.class, () -> BigInt.ONE.mod(BigInt.ZERO));
        // A negative modulus is refused, and 2 has no inverse mod 4 because gcd(2, 4) = 2.
        assertThrows(ArithmeticException.class, () -> BigInt.ONE.mod(BigInt.valueOf(-3)));
        assertThrows(ArithmeticException.class, () -> BigInt.TWO.modInverse(BigInt.valueOf(4)));
        assertThrows(ArithmeticException.class, () -> BigInt.ONE.divide(BigInt.ZERO));
        // Sign 2 is out of range, and sign 0 with a nonzero magnitude is contradictory.
        assertThrows(NumberFormatException.class, () -> new BigInt(2, new byte[] {1}));
        assertThrows(NumberFormatException.class, () -> new BigInt(0, new byte[] {1}));
        assertThrows(NumberFormatException.class, () -> new BigInt("12x"));
    }

    @Test
    void eraseWipesOnlyItsOwnCopy() {
        byte[] bytes = {0x12, 0x34, 0x56};
        BigInt x = new BigInt(1, bytes);
        // erase zeroes only the copy: x keeps its value, and the array x was built from is
        // unchanged.
        BigInt copy = BigInt.getInstance(x);
        copy.erase();
        assertEquals(BigInt.ZERO, copy);
        assertEquals(0, copy.signum());
        assertEquals(0, copy.bitLength());
        assertEquals(BigInt.valueOf(0x123456), x);
        assertArrayEquals(new byte[] {0x12, 0x34, 0x56}, bytes);
        x.erase();
        assertEquals(BigInt.ZERO, x);
    }

    @Test
    void primeTestTellsPrimesFromComposites() {
        RandomBitsSource rbs = RandomBitsSource.getDefault();
        String[] primes = {
            "2", "3", "251", "7919", "65537",
            "170141183460469231731687303715884105727", // 2^127 - 1
            "6277101735386680763835789423207666416083908700390324961279", // P-192 prime
        };
        // Includes non-positive values and 1, which are not prime, a Carmichael number, a multiple
        // of 10 and a product of two large primes.
        String[] composites = {
            "-7", "0", "1", "4", "9", "65535",
            "561", // Carmichael number 3 * 11 * 17
            "3215031751", // strong pseudoprime to bases 2, 3, 5 and 7
            "340282366920938463463374607431768211297" + "0", // 10 * prime
            new BigInteger("170141183460469231731687303715884105727")
                .multiply(new BigInteger("340282366920938463463374607431768211297")).toString(),
        };
        for (String p : primes) {
            // Both Prime.isProbablePrime with the given source and the method on BigInt run 100
            // rounds and must accept each prime.
            assertTrue(Prime.isProbablePrime(new BigInt(p), 100, rbs), p);
            assertTrue(new BigInt(p).isProbablePrime(100), p);
        }
        for (String c : composites) {
            assertFalse(Prime.isProbablePrime(new BigInt(c), 100, rbs), c);
        }
    }

    @Test
    void generatedPrimeHasTheExactBitLength() {
        RandomBitsSource rbs = RandomBitsSource.getDefault();
        for (int bits : new int[] {2, 17, 256}) {
            // For 2 bits the only choices are 2 and 3; BigInteger must also accept each result as
            // prime.
            BigInt p = Prime.generateBigIntPrime(bits, rbs);
            assertEquals(bits, p.bitLength());
            assertTrue(big(p).isProbablePrime(100), p.toString());
        }
    }

    /**
     * Converts through two's-complement bytes, so negative results keep their sign.
     */
    private static BigInteger big(BigInt x) {
        return new BigInteger(x.toByteArray());
    }
}
