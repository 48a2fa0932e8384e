/*
 * Checks elliptic-curve arithmetic on named prime and binary curves, taken from ECParams by OID
 * with their base point and order. Scalar multiplication must agree with addition and doubling,
 * values off the curve must be rejected, and every encoding must decode to the same point. Field
 * elements must obey the usual field rules. ECUtils must find square roots, Lucas sequence terms
 * and roots of binary quadratics. One test also matches a fixed published multiple of a base
 * point. The module is asserted READY once before any test runs.
 */
package com.ixvetro.math;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.crypto.ECC;
import com.ixvetro.crypto.ECParams;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.Utils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Elliptic curve maths: the group law on prime and binary curves, on-curve checks, point
 * encodings, field arithmetic and the ECUtils square roots.
 */
class EcMathIT {

    @BeforeAll
    static void ready() {
        FIPS_140_2.assertReadyState();
    }

    /**
     * Sign 1 reads the bytes as an unsigned magnitude, so a leading high bit does not make the
     * value negative.
     */
    static BigInt hex(String h) {
        return new BigInt(1, Utils.fromHexString(h));
    }

    static ECPoint base(com.ixvetro.ASN1.ASN1ObjectID curve) {
        return ECParams.getECParams(curve).getBasePoint();
    }

    /** X9.62 ECDSA example key on prime192v1: Q = dG. */
    @Test
    void primeMultipleMatchesX962Example() {
        // The scalar d is given in decimal; the affine coordinates of dG must equal the example's
        // Q.
        ECPoint q = base(ECC.prime192v1).multiply(
            new BigInt("651056770906015076056810763456358567190100156695615665659"));
        assertEquals(hex("62B12D60690CDCF330BABAB6E69763B471F994DD702D16A5"), q.getX().toBigInt());
        assertEquals(hex("63BF5EC08069705FFFF65E5CA5C0D69716DFCB3474373902"), q.getY().toBigInt());
    }

    /**
     * prime192v1 and c2pnb163v1 base points take the precomputed tables, the other two the
     * general NAF code; both must agree with add and double.
     */
    @Test
    void groupLawOnPrimeAndBinaryCurves() throws ECException {
        for (com.ixvetro.ASN1.ASN1ObjectID oid : new com.ixvetro.ASN1.ASN1ObjectID[] {
                 ECC.prime192v1, ECC.prime256v1, ECC.c2pnb163v1, ECC.c2tnb191v1}) {
            ECParams params = ECParams.getECParams(oid);
            ECPoint g = params.getBasePoint();
            BigInt n = BigInt.getInstance(params.getOrder());
            // k = n/8 + 12345 is below n, and so is 2k, so both scalars are used without
            // reduction.
            BigInt k = n.shiftRight(3).add(BigInt.valueOf(12345));
            ECPoint g2 = g.doubling();
            ECPoint zero = g.getCurve().getPointZero();

            assertEquals(g2, g.add(g), oid.toString());
            assertEquals(g2, g.multiply(2));
            assertEquals(g2.add(g), g.multiply(3));
            // Multiplying G by 2k and 2G by k must reach the same point.
            assertEquals(g.multiply(k.shiftLeft(1)), g2.multiply(k));
            assertEquals(g.multiply(k).negate(), g.multiply(k.negate()));
            assertTrue(g.add(g.negate()).isPointZero());
            assertTrue(g.subtract(g).isPointZero());
            // n is the order of G, so nG is the point at infinity and (n - 1)G is -G.
            assertTrue(g.multiply(n).isPointZero());
            assertEquals(g.multiply(n.subtract(BigInt.ONE)), g.negate());
            // The point at infinity must act as the identity on both sides of add.
            assertEquals(g, g.add(zero));
            assertEquals(g, zero.add(g));
            assertTrue(g.getCurve().isPointOnCurve(g2.getX(), g2.getY()));
            // A scalar wider than the tables takes the general path and still comes out mod n.
            BigInt big = BigInt.ONE.shiftLeft(201).add(k);
            assertEquals(g.multiply(big.mod(n)), g.multiply(big));

            ECPoint q = g.multiply(k);
            BigInt u = BigInt.valueOf(987654321);
            // multiplyAndAdd(u, q, k) must equal uG + kQ built from separate multiplications. The
            // check is repeated with 2G as the first point.
            ECPoint expected = g.multiply(u).add(q.multiply(k));
            assertEquals(expected, g.multiplyAndAdd(u, q, k));
            assertEquals(g2.multiply(u).add(q.multiply(k)), g2.multiplyAndAdd(u, q, k));
        }
    }

    @Test
    void onCurveChecksAndBinaryPointsFromExponents() throws ECException {
        for (com.ixvetro.ASN1.ASN1ObjectID oid : new com.ixvetro.ASN1.ASN1ObjectID[] {
                 ECC.prime192v1, ECC.c2pnb163v1}) {
            ECPoint g = base(oid);
            EllipticCurve curve = g.getCurve();
            // Adding one to y gives a coordinate that fails the curve equation, so isPointOnCurve
            // is false and createECPoint throws.
            FieldElement y1 = g.getY().add(curve.getField().getElementOne());
            assertTrue(curve.isPointOnCurve(g.getX(), g.getY()));
            assertFalse(curve.isPointOnCurve(g.getX(), y1));
            assertThrows(IllegalArgumentException.class, () -> curve.createECPoint(g.getX(), y1));
            // An element of an unrelated prime field must not be accepted as an x coordinate on
            // this curve.
            Field other = new PrimeField(BigInt.valueOf(1000003));
            assertFalse(curve.isPointOnCurve(other.getElementOne(), g.getY()));
        }

        ECPoint g = base(ECC.c2pnb163v1);
        // createBinaryECPoint takes each coordinate as the exponents of its set bits. Rebuilding G
        // this way must give an equal point that adds, multiplies and encodes the same.
        ECPoint p = ((BinaryEllipticCurve) g.getCurve())
            .createBinaryECPoint(exponents(g.getX().toBigInt()), exponents(g.getY().toBigInt()));
        assertEquals(g, p);
        assertEquals(g.doubling(), p.add(g));
        assertEquals(g.multiply(5), p.multiply(5));
        assertArrayEquals(g.toByteArray(), p.toByteArray());
    }

    /**
     * Lists the positions of the set bits of v in ascending order; for example 11 = 1011 in binary
     * gives [0, 1, 3]. The array is sized by bitLength and trimmed to the count found.
     */
    static int[] exponents(BigInt v) {
        int[] e = new int[v.bitLength()];
        int count = 0;
        for (int i = 0; i < v.bitLength(); i++) {
            if (v.testBit(i)) {
                e[count++] = i;
            }
        }
        return java.util.Arrays.copyOf(e, count);
    }

    @Test
    void pointEncodingsReadBack() {
        for (com.ixvetro.ASN1.ASN1ObjectID oid : new com.ixvetro.ASN1.ASN1ObjectID[] {
                 ECC.prime256v1, ECC.c2tnb191v1}) {
            ECPoint g = base(oid);
            EllipticCurve curve = g.getCurve();
            // A point and its negative share x and differ in the y bit carried by the compressed
            // and hybrid forms, so both y-bit values get decoded.
            for (ECPoint p : new ECPoint[] {g.multiply(7), g.multiply(7).negate()}) {
                byte[] compressed = p.encode(ECPoint.COMPRESSED_FORM);
                byte[] hybrid = p.encode(ECPoint.HYBRID_FORM);
                // The prefix byte is 2 or 3 for compressed, 6 or 7 for hybrid and 4 for
                // uncompressed, with the low bit set to the y bit.
                assertEquals(2 + p.getYBit(), compressed[0]);
                assertEquals(6 + p.getYBit(), hybrid[0]);
                assertEquals(4, p.toByteArray()[0]);
                assertEquals(p, curve.createECPoint(compressed));
                assertEquals(p, curve.createECPoint(hybrid));
                assertEquals(p, curve.createECPoint(p.toByteArray()));
            }
            // The point at infinity encodes as a single zero byte and decodes back to itself.
            assertArrayEquals(new byte[1], curve.getPointZero().toByteArray());
            assertTrue(curve.createECPoint(new byte[1]).isPointZero());

            // Three malformed inputs must each throw IllegalArgumentException: the unknown prefix
            // 5, an encoding cut to 10 bytes, and an uncompressed point whose last y byte is
            // changed so it leaves the curve.
            byte[] bad = g.toByteArray();
            bad[0] = 5;
            assertThrows(IllegalArgumentException.class, () -> curve.createECPoint(bad));
            assertThrows(IllegalArgumentException.class,
                         () -> curve.createECPoint(java.util.Arrays.copyOf(g.toByteArray(), 10)));
            byte[] offCurve = g.toByteArray();
            offCurve[offCurve.length - 1] ^= 1;
            assertThrows(IllegalArgumentException.class, () -> curve.createECPoint(offCurve));
        }
    }

    @Test
    void fieldArithmetic() {
        PrimeField fp = new PrimeField(ECC.p_192);
        FieldElement x = fp.createFieldElement(hex("0123456789ABCDEF0123456789ABCDEF"));
        FieldElement sum = fp.getElementZero();
        // 27 additions of x must equal x.multiply(27), so an int multiplier is integer scaling;
        // -27 gives the negation and 0 gives zero.
        for (int i = 0; i < 27; i++) {
            sum = sum.add(x);
        }
        assertEquals(sum, x.multiply(27));
        assertEquals(sum.negate(), x.multiply(-27));
        assertTrue(x.multiply(0).isElementZero());
        assertTrue(x.multiply(x.inverse()).isElementOne());
        assertEquals(x, x.multiply(x).divide(x));
        // By Fermat's little theorem, x^(p - 1) = 1 for every nonzero x in a prime field.
        assertTrue(x.pow(ECC.p_192.subtract(BigInt.ONE)).isElementOne());
        assertTrue(x.subtract(x).isElementZero());

        BinaryField f2 = new BinaryField(ECC.b_163);
        FieldElement z = f2.createFieldElement(hex("0123456789ABCDEF0123456789ABCDEF"));
        // The binary field has characteristic 2, so 2z = 0 and 3z = z. Squaring 163 times returns
        // z, which z^(2^163) = z checks.
        assertTrue(z.multiply(2).isElementZero());
        assertEquals(z, z.multiply(3));
        assertEquals(z, z.pow(BigInt.ONE.shiftLeft(163)));
        assertTrue(z.multiply(z.inverse()).isElementOne());

        // A singular curve, y^2 = x^3 - 3x + 2 = (x - 1)^2 (x + 2), next to prime192v1's.
        assertFalse(curve(fp, ECC.p_192.subtract(ECC.THREE), ECC.TWO).isNonsingular());
        assertTrue(base(ECC.prime192v1).getCurve().isNonsingular());
        // A binary curve with b = 0 is singular whatever a is.
        assertFalse(curve(f2, ECC.ONE, ECC.ZERO).isNonsingular());
    }

    /**
     * Wraps the checked ECException in an AssertionError so the helper can be called inside
     * assertions.
     */
    static EllipticCurve curve(Field f, BigInt a, BigInt b) {
        try {
            return EllipticCurve.getInstance(f, a, b, null);
        } catch (ECException e) {
            throw new AssertionError(e);
        }
    }

    /** Square roots mod primes of the three cases: 3 mod 4, 5 mod 8 and 1 mod 8 (Lucas sequences). */
    @Test
    void squareRootsAndLucasSequences() {
        // 2^255 - 19 is 5 mod 8, since -19 leaves 5, and 2^224 - 2^96 + 1 is 1 mod 8. Together
        // with p_192 they give the three cases named in the method comment.
        BigInt p25519 = BigInt.ONE.shiftLeft(255).subtract(BigInt.valueOf(19));
        BigInt p224 = BigInt.ONE.shiftLeft(224).subtract(BigInt.ONE.shiftLeft(96)).add(BigInt.ONE);
        for (BigInt p : new BigInt[] {ECC.p_192, p25519, p224}) {
            PrimeField f = new PrimeField(p);
            for (int i = 1; i <= 5; i++) {
                // x = 0xC0FFEE^(7i) mod p gives five different elements. The root of x^2 may be x
                // or -x, since both square to the same value.
                FieldElement x = f.createFieldElement(hex("C0FFEE").pow(i * 7).mod(p));
                FieldElement r = ECUtils.sqrt(x.square());
                assertTrue(r.equals(x) || r.equals(x.negate()), p + " " + i);
            }
            BigInt a = ECC.TWO;
            // For odd p, p >> 1 is (p - 1)/2, so this is Euler's criterion: the result is 1
            // exactly for nonzero squares. The loop stops at the first non-square from 2 upward,
            // for which sqrt must return null.
            while (a.modPow(p.shiftRight(1), p).compareTo(BigInt.ONE) == 0) {
                a = a.add(BigInt.ONE);
            }
            assertNull(ECUtils.sqrt(f.createFieldElement(a)), p.toString());
        }

        // P = 1, Q = -1 gives the Fibonacci (U) and Lucas (V) numbers.
        BigInt n = BigInt.valueOf(1000003);
        BigInt[] uv = ECUtils.genLucasSequence(BigInt.ONE, BigInt.ONE.negate(), n, BigInt.valueOf(10));
        assertEquals(BigInt.valueOf(55), uv[0]);
        assertEquals(BigInt.valueOf(123), uv[1]);
        uv = ECUtils.genLucasSequence(BigInt.ONE, BigInt.ONE.negate(), n, BigInt.valueOf(11));
        assertEquals(BigInt.valueOf(89), uv[0]);
        assertEquals(BigInt.valueOf(199), uv[1]);

        BinaryField f2 = new BinaryField(ECC.b_163);
        FieldElement z = f2.createFieldElement(hex("0123456789ABCDEF0123456789ABCDEF"));
        // In a binary field every element has exactly one square root, so squaring the root must
        // give z back.
        assertEquals(z, ECUtils.sqrt(z).square());
        // beta = z^2 + z has the roots z and z + 1, so whichever root the solver returns must
        // satisfy u^2 + u = beta.
        FieldElement beta = z.square().add(z);
        FieldElement u = ECUtils.solveBinaryQuadraticEqt(beta);
        assertEquals(beta, u.square().add(u));
        // For odd m the trace of 1 is 1, so z^2 + z = 1 has no root.
        assertNull(ECUtils.solveBinaryQuadraticEqt(f2.getElementOne()));
    }
}
