package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.math.BigInt;

/**
 * Constants of elliptic curve cryptography from ANSI X9.62: the field type and basis OIDs, the
 * OIDs of the named curves, the field sizes of those curves and a few small integers. The math
 * classes read these while they initialise, so this class builds nothing but BigInt and
 * ASN1ObjectID values and never starts the self test.
 */
public final class ECC
{
    // Small integers. They come first, since the field sizes below are built from them.
    public static final BigInt ZERO = BigInt.valueOf(0);
    public static final BigInt ONE = BigInt.valueOf(1);
    public static final BigInt TWO = BigInt.valueOf(2);
    public static final BigInt THREE = BigInt.valueOf(3);
    public static final BigInt FOUR = BigInt.valueOf(4);
    public static final BigInt FIVE = BigInt.valueOf(5);
    public static final BigInt EIGHT = BigInt.valueOf(8);
    public static final BigInt TWENTY_SEVEN = BigInt.valueOf(27);

    /** The prime 2^192 - 2^64 - 1 of the prime192 curves. */
    public static final BigInt p_192 =
        ONE.shiftLeft(192).subtract(ONE.shiftLeft(64)).subtract(ONE);
    /** The prime 2^239 - 2^143 - 2^95 + 2^47 - 1 of the prime239 curves. */
    public static final BigInt p_239 = ONE.shiftLeft(239).subtract(ONE.shiftLeft(143))
        .subtract(ONE.shiftLeft(95)).add(ONE.shiftLeft(47)).subtract(ONE);
    /** The prime 2^256 - 2^224 + 2^192 + 2^96 - 1 of prime256v1. */
    public static final BigInt p_256 = ONE.shiftLeft(256).subtract(ONE.shiftLeft(224))
        .add(ONE.shiftLeft(192)).add(ONE.shiftLeft(96)).subtract(ONE);

    // The reduction polynomials of the binary curves, each as the integer whose set bits are its
    // terms; BinaryField(BigInt) reads the middle terms back from those bits.
    /** t^163 + t^8 + t^2 + t + 1. */
    public static final BigInt b_163 = polynomial(new int[]{163, 8, 2, 1, 0});
    /** t^176 + t^43 + t^2 + t + 1. */
    public static final BigInt b_176 = polynomial(new int[]{176, 43, 2, 1, 0});
    /** t^191 + t^9 + 1. */
    public static final BigInt b_191 = polynomial(new int[]{191, 9, 0});
    /** t^208 + t^83 + t^2 + t + 1. */
    public static final BigInt b_208 = polynomial(new int[]{208, 83, 2, 1, 0});
    /** t^239 + t^36 + 1. */
    public static final BigInt b_239 = polynomial(new int[]{239, 36, 0});
    /** t^272 + t^56 + t^3 + t + 1. */
    public static final BigInt b_272 = polynomial(new int[]{272, 56, 3, 1, 0});
    /** t^304 + t^11 + t^2 + t + 1. */
    public static final BigInt b_304 = polynomial(new int[]{304, 11, 2, 1, 0});
    /** t^359 + t^68 + 1. */
    public static final BigInt b_359 = polynomial(new int[]{359, 68, 0});
    /** t^368 + t^85 + t^2 + t + 1. */
    public static final BigInt b_368 = polynomial(new int[]{368, 85, 2, 1, 0});
    /** t^431 + t^120 + 1. */
    public static final BigInt b_431 = polynomial(new int[]{431, 120, 0});

    // ansi-X9-62 fieldType arcs.
    /** prime-field, 1.2.840.10045.1.1. */
    public static final ASN1ObjectID PRIME_FIELD =
        new ASN1ObjectID(new int[]{1, 2, 840, 10045, 1, 1});
    /** characteristic-two-field, 1.2.840.10045.1.2. */
    public static final ASN1ObjectID BINARY_FIELD =
        new ASN1ObjectID(new int[]{1, 2, 840, 10045, 1, 2});
    /** Trinomial basis, 1.2.840.10045.1.2.3.2. */
    public static final ASN1ObjectID TPB =
        new ASN1ObjectID(new int[]{1, 2, 840, 10045, 1, 2, 3, 2});
    /** Pentanomial basis, 1.2.840.10045.1.2.3.3. */
    public static final ASN1ObjectID PPB =
        new ASN1ObjectID(new int[]{1, 2, 840, 10045, 1, 2, 3, 3});

    // Named curves over prime fields, under 1.2.840.10045.3.1.
    private static final ASN1ObjectID primeCurve =
        new ASN1ObjectID(new int[]{1, 2, 840, 10045, 3, 1});
    public static final ASN1ObjectID prime192v1 = new ASN1ObjectID(primeCurve, 1);
    public static final ASN1ObjectID prime192v2 = new ASN1ObjectID(primeCurve, 2);
    public static final ASN1ObjectID prime192v3 = new ASN1ObjectID(primeCurve, 3);
    public static final ASN1ObjectID prime239v1 = new ASN1ObjectID(primeCurve, 4);
    public static final ASN1ObjectID prime239v2 = new ASN1ObjectID(primeCurve, 5);
    public static final ASN1ObjectID prime239v3 = new ASN1ObjectID(primeCurve, 6);
    public static final ASN1ObjectID prime256v1 = new ASN1ObjectID(primeCurve, 7);

    // Named curves over binary fields, under 1.2.840.10045.3.0. Arcs 8, 9, 14 and 15 are the
    // optimal normal basis curves, which are not supported.
    private static final ASN1ObjectID c_TwoCurve =
        new ASN1ObjectID(new int[]{1, 2, 840, 10045, 3, 0});
    public static final ASN1ObjectID c2pnb163v1 = new ASN1ObjectID(c_TwoCurve, 1);
    public static final ASN1ObjectID c2pnb163v2 = new ASN1ObjectID(c_TwoCurve, 2);
    public static final ASN1ObjectID c2pnb163v3 = new ASN1ObjectID(c_TwoCurve, 3);
    public static final ASN1ObjectID c2pnb176w1 = new ASN1ObjectID(c_TwoCurve, 4);
    public static final ASN1ObjectID c2tnb191v1 = new ASN1ObjectID(c_TwoCurve, 5);
    public static final ASN1ObjectID c2tnb191v2 = new ASN1ObjectID(c_TwoCurve, 6);
    public static final ASN1ObjectID c2tnb191v3 = new ASN1ObjectID(c_TwoCurve, 7);
    public static final ASN1ObjectID c2pnb208w1 = new ASN1ObjectID(c_TwoCurve, 10);
    public static final ASN1ObjectID c2tnb239v1 = new ASN1ObjectID(c_TwoCurve, 11);
    public static final ASN1ObjectID c2tnb239v2 = new ASN1ObjectID(c_TwoCurve, 12);
    public static final ASN1ObjectID c2tnb239v3 = new ASN1ObjectID(c_TwoCurve, 13);
    public static final ASN1ObjectID c2pnb272w1 = new ASN1ObjectID(c_TwoCurve, 16);
    public static final ASN1ObjectID c2pnb304w1 = new ASN1ObjectID(c_TwoCurve, 17);
    public static final ASN1ObjectID c2tnb359v1 = new ASN1ObjectID(c_TwoCurve, 18);
    public static final ASN1ObjectID c2pnb368w1 = new ASN1ObjectID(c_TwoCurve, 19);
    public static final ASN1ObjectID c2tnb431r1 = new ASN1ObjectID(c_TwoCurve, 20);

    private ECC()
    {
    }

    // The sum of 2^e over the given exponents.
    private static BigInt polynomial(int[] exponents)
    {
        BigInt value = ZERO;
        for (int i = 0; i < exponents.length; i++)
        {
            value = value.add(ONE.shiftLeft(exponents[i]));
        }
        return value;
    }
}
