/*
 * Collects elliptic-curve arithmetic helpers: a signed-digit (window NAF) form of a positive
 * scalar, Lucas sequence terms mod an odd modulus, square roots in prime and binary fields, a
 * solver for z^2+z=beta over binary fields, and random curve generation. generateEllipticCurveVR
 * picks randomBinaryCurve or randomPrimeCurve by field type. Each draws 20-byte seeds, expands
 * them with the SHA-1 based computeR, retries until b is acceptable, and builds the curve through
 * EllipticCurve.getInstance. The prime-field sqrt falls back to genLucasSequence with a random P
 * when p is neither 3 mod 4 nor 5 mod 8.
 */
package com.ixvetro.math;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.ECC;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.Utils;

/**
 * Utility functions for elliptic curves.
 */
public class ECUtils
{
    static
    {
        // Runs once, when the class is initialised, so it precedes the first call to any static
        // method here.
        FIPS_140_2.powerUpSelfTest(); // power up self test!
    }

    /**
     * Computes the window-w NAF of k.
     */
    public static int[] computeWindowNAF(int w, BigInt k)
    {
        if (w < 2 || k.signum() <= 0)
        {
            throw new IllegalArgumentException(
                "w must be larger than 1 and k must be positive.");
        }

        // A width-w NAF is at most one digit longer than k, so bitLength+1 slots always suffice;
        // the used prefix is copied out afterwards.
        int[] temp = new int[k.bitLength() + 1];
        int n = 1 << w;

        int counter = 0;
        while (k.signum() != 0)
        {
            if (k.testBit(0)) // odd
            {
                // The digit is k mod 2^w, moved into (-2^(w-1), 2^(w-1)); e.g. w=2, k=7 gives
                // 3-4=-1, then k becomes 8, and the final digits are [-1,0,0,1], i.e. -1+8=7.
                temp[counter] = k.intValue() & (n - 1);
                if ((temp[counter] & (n >> 1)) != 0)
                {
                    temp[counter] -= n;
                }
                // Subtracting the odd digit makes k divisible by 2^w, so the next w-1 digits come
                // out zero.
                k = k.subtract(BigInt.valueOf(temp[counter]));
            }
            k = k.shiftRight(1);
            counter++;
        }

        int[] result = new int[counter];
        System.arraycopy(temp, 0, result, 0, counter);

        return result;
    }

    /**
     * Generates U(k) and V(k) in the Lucas sequences, mod n.
     */
    public static BigInt[] genLucasSequence(BigInt P, BigInt Q, BigInt n,
        BigInt k)
    {
        // D = P^2 - 4Q is the discriminant used by the doubling and increment formulas below.
        BigInt D = P.pow(2).subtract(Q.shiftLeft(2));

        // U_1 = 1 and V_1 = P; with k of 0 or 1 the loop never runs and these are returned
        // unchanged.
        BigInt U = ECC.ONE, V = P;
        // Halving mod the odd n is multiplying by (n + 1) / 2.
        BigInt half = n.add(ECC.ONE).shiftRight(1);
        // (U, V) starts at index 1, the top bit of k. Each lower bit doubles the index, and a set
        // bit then adds one to it.
        for (int i = k.bitLength() - 2; i >= 0; i--)
        {
            BigInt temp = U;
            // Doubling: U_2j = U_j*V_j and V_2j = (V_j^2 + D*U_j^2)/2, with temp keeping the old
            // U_j that V needs.
            U = U.multiply(V).mod(n);
            V = (V.multiply(V).add(D.multiply(temp.multiply(temp))))
                .multiply(half).mod(n);
            if (k.testBit(i))
            {
                temp = U;
                // Increment: U_(j+1) = (P*U + V)/2 and V_(j+1) = (P*V + D*U)/2, again using temp
                // because U is overwritten first.
                U = (P.multiply(U).add(V)).multiply(half).mod(n);
                V = (P.multiply(V).add(D.multiply(temp))).multiply(half).mod(n);
            }
        }
        return new BigInt[] {U, V};
    }

    // Returns square root of element, or null if none was found
    public static FieldElement sqrt(FieldElement e)
    {
        Field fld = e.getField();
        if (fld.getFieldType().equals(ECC.BINARY_FIELD))
        {
            // The result is computed as a^(2^(m-1))
            return e.pow(fld.size().shiftRight(1));
        }
        else if (fld.getFieldType().equals(ECC.PRIME_FIELD))
        {
            BigInt p = ((PrimeField)fld).getP();
            BigInt a = e.toBigInt();

            // For p = 3 mod 4 the candidate is a^((p+1)/4), since (p-3)/4 + 1 = (p+1)/4; squaring
            // it back rejects non-residues, which then fall through to null.
            if (p.mod(ECC.FOUR).compareTo(ECC.THREE) == 0)
            {
                BigInt u = a.modPow(p.subtract(ECC.THREE).shiftRight(2).add(
                    ECC.ONE), p);
                if (u.modPow(ECC.TWO, p).compareTo(a) == 0)
                {
                    return fld.createFieldElement(u);
                }
            }
            else if (p.mod(ECC.EIGHT).compareTo(ECC.FIVE) == 0)
            {
                // For p = 5 mod 8, v = (2a)^((p-5)/8) and the candidate is a*v*(2a*v^2 - 1); the
                // squaring check again decides between a root and null.
                BigInt u = p.subtract(ECC.FIVE).shiftRight(3);
                BigInt v = (a.add(a)).modPow(u, p);

                u = (a.multiply(((a.add(a)).multiply(v.multiply(v))).subtract(
                    ECC.ONE))).multiply(v).mod(p);
                if (u.modPow(ECC.TWO, p).compareTo(a) == 0)
                {
                    return fld.createFieldElement(u);
                }
            }
            else // Lucas Sequences techniques
            {
                // The Lucas index passed below is 2u+1 = (p+1)/2, with Q set to the element y.
                BigInt u = p.subtract(ECC.ONE).shiftRight(2);
                BigInt temp = null;

                BigInt y = e.toBigInt();

                do
                {
                    BigInt[] uv = genLucasSequence(
                        RandomBitsSource.getDefault().randomBigInt(
                            p.bitLength()).mod(p), y, p, u.shiftLeft(1).add(
                            ECC.ONE));
                    temp = uv[0].mod(p);

                    // When V^2 = 4y, V/2 is a root; multiplying by (p+1)/2 halves mod p.
                    if (uv[1].modPow(ECC.TWO, p).compareTo(y.shiftLeft(2).mod(p)) == 0)
                    {
                        return fld.createFieldElement(uv[1].multiply(
                            p.add(ECC.ONE).shiftRight(1)).mod(p));
                    }
                }
                // A U other than 1 or p-1 ends the loop and null is returned; otherwise another
                // random P is tried.
                while (temp.compareTo(ECC.ONE) == 0
                    || temp.compareTo(p.subtract(ECC.ONE)) == 0);
            }
        }
        return null;
    }

    /**
     * Solves the equation z^2+z=beta over a binary field. Returns null if no
     * solution was found.
     */
    public static FieldElement solveBinaryQuadraticEqt(FieldElement beta)
    {
        Field fld = beta.getField();
        if (!fld.getFieldType().equals(ECC.BINARY_FIELD))
        {
            throw new IllegalArgumentException("Not an element over a binary field.");
        }
        int m = ((BinaryField)fld).getM();
        // For odd m, iterating u -> u^4 + beta (m-1)/2 times builds the half-trace, and squaring
        // plus adding confirms it solves the equation.
        if (m % 2 != 0)
        {
            FieldElement u = beta;
            for (int i = ((m - 1) / 2); i > 0; --i)
            {
                u = (u.pow(4)).add(beta);
            }
            if ((u.pow(2).add(u)).equals(beta))
            {
                return u;
            }
            return null;
        }

        do
        {
            // For even m a random theta is drawn; after the loop w holds beta + beta^2 + ... +
            // beta^(2^(m-1)).
            FieldElement theta = fld.createFieldElement(RandomBitsSource.getDefault().randomBigInt(m));
            FieldElement u = fld.getElementZero(), w = fld.createFieldElement(beta
                .toBigInt());

            for (int i = m - 1; i > 0; i--)
            {
                u = (u.pow(2)).add((w.pow(2)).multiply(theta));
                w = (w.pow(2)).add(beta);
            }

            // A nonzero w means beta has trace 1, so the equation has no solution.
            if (!w.isElementZero())
            {
                return null;
            }
            // u^2+u = 0 means u is 0 or 1, so this theta gives nothing and another is drawn.
            if ((u.pow(2).add(u)).isElementZero())
            {
                continue;
            }
            return u;
        }
        while (true);
    }

    /**
     * Generates an elliptic curve over a given field with seed verifiably
     * random (VR).
     */
    public static EllipticCurve generateEllipticCurveVR(Field field)
        throws ECException
    {
        if (field.getFieldType().equals(ECC.BINARY_FIELD))
        {
            return randomBinaryCurve((BinaryField)field);
        }
        if (field.getFieldType().equals(ECC.PRIME_FIELD))
        {
            return randomPrimeCurve((PrimeField)field);
        }

        throw new IllegalArgumentException("Unsupported field type.");
    }

    // T is the number of 160-bit blocks in t.
    public static byte[] computeR(byte[] seed, int T, int t)
    {
        byte[] g = seed;
        // Lmt is the bit count of the first block; e.g. t=163 with T=1 gives Lmt=3, so r0 keeps 3
        // low bits of the first hash and one full 20-byte block follows.
        int Lmt = t - 160 * T;
        MessageDigest md = null;

        try
        {
            md = MessageDigest.getInstance(AlgID.sha_1);
        }
        catch (AlgorithmIdentifierException e)
        {
            throw new RuntimeException("SHA1 class not found. "+e.toString());
        }

        // Step 1. Compute r[0].
        BigInt seedValue = new BigInt(1, g);
        // Later blocks hash (seed + j) mod 2^outlen, with outlen taken from the seed read as an
        // unsigned integer.
        int outlen = seedValue.bitLength();

        md.init();
        md.update(g);
        md.computeCurrent();

        BigInt temp = new BigInt(1, md.getDigestBits());

        for (int j = Lmt; j < 160; j++)
        {
            temp = temp.clearBit(j);
        }
        byte[] r0 = Utils.toByteArray(temp);

        // Step 2. Compute r[1] through r[T].
        byte[] r = new byte[20 * T + r0.length];

        System.arraycopy(r0, 0, r, 0, r0.length);
        // Block j's 20-byte digest is placed after r0 and the j-1 earlier blocks, so r grows in
        // seed order.
        for (int j = 1; j <= T; j++)
        {
            md.init();
            md.update(Utils.toByteArray((seedValue.add(BigInt.valueOf(j))).mod(
                ECC.ONE.shiftLeft(outlen))));
            md.computeCurrent();
            System.arraycopy(md.getDigestBits(), 0, r, r0.length + 20 * (j - 1),
                20);
        }
        return r;
    }

    private static EllipticCurve randomBinaryCurve(BinaryField field)
        throws ECException
    {
        RandomBitsSource rbs = RandomBitsSource.getDefault();
        byte[] g = new byte[20];
        FieldElement b = null;
        int m = field.getM();
        int T = (m - 1) / 160;

        // Seeds are redrawn while b is zero, since b = 0 makes a curve of this binary form
        // singular.
        do
        {
            g = rbs.randomBytes(g);
            b = field.createFieldElement(computeR(g, T, m));
        }
        while (b.isElementZero());

        // a is an independent random m-bit value, while the seed recorded on the curve is the one
        // that produced b.
        return EllipticCurve.getInstance(field.createFieldElement((rbs
            .randomBigInt(m))), b, g);

    }

    private static EllipticCurve randomPrimeCurve(PrimeField field)
        throws ECException
    {
        RandomBitsSource rbs = RandomBitsSource.getDefault();
        byte[] g = new byte[20];
        BigInt b = null;
        BigInt p = field.getP();
        // m is one less than p's bit length, so clearing bit m below keeps b under 2^m, which is
        // at most p.
        int m = p.bitLength() - 1;
        int T = (m - 1) / 160;

        do
        {
            g = rbs.randomBytes(g);
            b = new BigInt(1, computeR(g, T, m)).clearBit(m);
        }
        // With a = b the discriminant 4a^3 + 27b^2 equals b^2(4b + 27), so it vanishes mod p
        // exactly when b = 0 or 4b + 27 = 0 mod p.
        while (b.signum() == 0
            || (b.shiftLeft(2).add(ECC.TWENTY_SEVEN)).mod(p).signum() == 0);

        // Get the elliptic curve. Note that we are using the same b for
        // a in the curve.
        return EllipticCurve.getInstance(field, b, b, g);
    }
}
