package com.ixvetro.math;

import com.ixvetro.utils.Utils;

import java.math.BigInteger;

/**
 * An immutable signed integer of any size that can be erased. It offers the
 * arithmetic of java.math.BigInteger under the same names, but keeps its
 * magnitude in an array of its own, so that erase() can wipe a secret value
 * once it is no longer needed. Callers convert to and from BigInteger at
 * every public boundary.
 */
public final class BigInt
{
    /** The value 0. */
    public static final BigInt ZERO = new BigInt(0, new byte[0]);

    /** The value 1. */
    public static final BigInt ONE = valueOf(1);

    /** The value 2. */
    public static final BigInt TWO = valueOf(2);

    // -1, 0 or 1.
    private int signum;

    // The absolute value, big-endian, without leading zero bytes (empty for zero).
    private byte[] magnitude;

    /**
     * Creates a BigInt from a sign and a big-endian magnitude, as
     * BigInteger(int, byte[]) does. The array is copied.
     *
     * @param signum -1, 0 or 1
     * @param magnitude the big-endian absolute value
     * @throws NumberFormatException if signum is out of range, or 0 with a
     * non-zero magnitude
     */
    public BigInt(int signum, byte[] magnitude)
    {
        this(new BigInteger(signum, magnitude));
    }

    /**
     * Creates a BigInt from a big-endian two's complement byte array, as
     * BigInteger(byte[]) does.
     */
    public BigInt(byte[] val)
    {
        this(new BigInteger(val));
    }

    /**
     * Creates a BigInt from its decimal text, as BigInteger(String) does.
     *
     * @throws NumberFormatException if the text is not a decimal integer
     */
    public BigInt(String val)
    {
        this(new BigInteger(val));
    }

    // Takes the sign and magnitude of a BigInteger.
    private BigInt(BigInteger val)
    {
        signum = val.signum();
        byte[] b = val.abs().toByteArray();
        int skip = 0;
        while (skip < b.length && b[skip] == 0)
        {
            skip++;
        }
        magnitude = new byte[b.length - skip];
        System.arraycopy(b, skip, magnitude, 0, magnitude.length);
        // Wipe the temporary two's complement copy.
        Utils.setArray(b, (byte)0);
    }

    /**
     * Returns a BigInt with the value of the given long.
     */
    public static BigInt valueOf(long val)
    {
        return new BigInt(BigInteger.valueOf(val));
    }

    /**
     * Returns a BigInt with the value of the given BigInteger, or null if
     * it is null.
     */
    public static BigInt getInstance(BigInteger val)
    {
        return val == null ? null : new BigInt(val);
    }

    /**
     * Returns a copy of the given BigInt, with a magnitude of its own, so
     * that erasing one leaves the other intact; null gives null.
     */
    public static BigInt getInstance(BigInt val)
    {
        return val == null ? null : new BigInt(val.signum, val.magnitude);
    }

    // The value as a BigInteger, for the arithmetic.
    private BigInteger big()
    {
        return new BigInteger(signum, magnitude);
    }

    public BigInt add(BigInt val)
    {
        return new BigInt(big().add(val.big()));
    }

    public BigInt subtract(BigInt val)
    {
        return new BigInt(big().subtract(val.big()));
    }

    public BigInt multiply(BigInt val)
    {
        return new BigInt(big().multiply(val.big()));
    }

    /**
     * Returns this / val, rounded toward zero.
     *
     * @throws ArithmeticException if val is zero
     */
    public BigInt divide(BigInt val)
    {
        return new BigInt(big().divide(val.big()));
    }

    /**
     * Returns this mod m, which is never negative.
     *
     * @throws ArithmeticException if m is not positive
     */
    public BigInt mod(BigInt m)
    {
        return new BigInt(big().mod(m.big()));
    }

    /**
     * Returns the inverse of this mod m, in the range [0, m).
     *
     * @throws ArithmeticException if m is not positive or this has no
     * inverse mod m
     */
    public BigInt modInverse(BigInt m)
    {
        return new BigInt(big().modInverse(m.big()));
    }

    /**
     * Returns this to the power exponent, mod m. A negative exponent uses
     * the inverse of this.
     *
     * @throws ArithmeticException if m is not positive
     */
    public BigInt modPow(BigInt exponent, BigInt m)
    {
        return new BigInt(big().modPow(exponent.big(), m.big()));
    }

    /**
     * Returns this to the power exponent.
     *
     * @throws ArithmeticException if exponent is negative
     */
    public BigInt pow(int exponent)
    {
        return new BigInt(big().pow(exponent));
    }

    /**
     * Returns the greatest common divisor of the absolute values.
     */
    public BigInt gcd(BigInt val)
    {
        return new BigInt(big().gcd(val.big()));
    }

    public BigInt negate()
    {
        return new BigInt(-signum, magnitude);
    }

    /**
     * Returns this * 2^n (a negative n shifts right).
     */
    public BigInt shiftLeft(int n)
    {
        return new BigInt(big().shiftLeft(n));
    }

    /**
     * Returns floor(this / 2^n) (a negative n shifts left).
     */
    public BigInt shiftRight(int n)
    {
        return new BigInt(big().shiftRight(n));
    }

    /**
     * Returns the bitwise and, in two's complement as BigInteger does.
     */
    public BigInt and(BigInt val)
    {
        return new BigInt(big().and(val.big()));
    }

    /**
     * Tells whether bit n (in two's complement) is set.
     *
     * @throws ArithmeticException if n is negative
     */
    public boolean testBit(int n)
    {
        return big().testBit(n);
    }

    /**
     * Returns this with bit n cleared.
     *
     * @throws ArithmeticException if n is negative
     */
    public BigInt clearBit(int n)
    {
        return new BigInt(big().clearBit(n));
    }

    /**
     * Returns this with bit n flipped.
     *
     * @throws ArithmeticException if n is negative
     */
    public BigInt flipBit(int n)
    {
        return new BigInt(big().flipBit(n));
    }

    /**
     * Returns the number of bits in the minimal two's complement form,
     * without the sign bit; 0 for zero.
     */
    public int bitLength()
    {
        return big().bitLength();
    }

    /**
     * Returns -1, 0 or 1 as this is negative, zero or positive.
     */
    public int signum()
    {
        return signum;
    }

    /**
     * Returns the low 32 bits of the two's complement value.
     */
    public int intValue()
    {
        return big().intValue();
    }

    public int compareTo(BigInt val)
    {
        if (signum != val.signum)
        {
            return signum < val.signum ? -1 : 1;
        }
        int c;
        if (magnitude.length != val.magnitude.length)
        {
            c = magnitude.length < val.magnitude.length ? -1 : 1;
        }
        else
        {
            c = 0;
            for (int i = 0; i < magnitude.length && c == 0; i++)
            {
                c = Integer.compare(magnitude[i] & 0xff, val.magnitude[i] & 0xff);
            }
        }
        return signum < 0 ? -c : c;
    }

    /**
     * Returns the minimal big-endian two's complement form, as
     * BigInteger.toByteArray() does (a positive value whose top bit is set
     * gets a leading zero byte).
     */
    public byte[] toByteArray()
    {
        return big().toByteArray();
    }

    /**
     * Tells whether this is probably prime, with an error chance of at most
     * 2^-certainty; certainty of 0 or less gives true.
     */
    public boolean isProbablePrime(int certainty)
    {
        return big().isProbablePrime(certainty);
    }

    /**
     * Overwrites the magnitude with zeros, leaving the value zero. Shared
     * constants must not be erased.
     */
    public void erase()
    {
        Utils.setArray(magnitude, (byte)0);
        magnitude = new byte[0];
        signum = 0;
    }

    public boolean equals(Object o)
    {
        return o instanceof BigInt && compareTo((BigInt)o) == 0;
    }

    public int hashCode()
    {
        return big().hashCode();
    }

    /**
     * Returns the decimal text of the value.
     */
    public String toString()
    {
        return big().toString();
    }
}
