package com.ixvetro.math;

import com.ixvetro.crypto.ECC;
import com.ixvetro.utils.Utils;

/**
 * A point on an elliptic curve whose underlying field is
 * <code>PrimeField</code>. It represents {@link ECPoint} with
 * additional support for prime fields and precomputed table for
 * P192 EC domain parameters, which allows optimization of
 * multiply operations.
 *
 * @see PrimeField
 */
public class PrimeECPoint extends ECPoint {

    /**
     * Table of the first 8 odd multiples (1, 3, 5, ...) of the P-192
     * generator in affine coordinates, used by
     * <code>multiplyAndAdd</code>.
     */
    private static final BigInt[][] baseTable;

    /**
     * Cached <code>EllipticCurve</code> object that represents
     * elliptic curve defined over a prime field with 192-bit NIST
     * domain parameter.
     */
    private static final EllipticCurve baseCurve;

    /**
     * 2x32 comb table used in speeding up
     * <code>multiply(BigInt)</code> for the P-192 generator. Each
     * entry is an affine point stored as an <code>{x, y}</code> pair
     * of <code>BigInt</code> values; entry 0 is the point at
     * infinity (a zero-length array).
     */
    private static final BigInt[][][] baseCombTable;

    /*
      Class initialization. Creates baseCurve, baseCombTable and
      baseTable.
     */
    static {
      // parameters of P-192 curve
      BigInt pA = ECC.p_192.subtract(ECC.THREE);
      BigInt pB = new BigInt(1, Utils.fromHexString("64210519E59C80E70FA7E9AB72243049FEB8DEECC146B9B1"));

      // generator coordinates
      BigInt gx = new BigInt(1, Utils.fromHexString("188da80eb03090f67cbf20eb43a18800f4ff0afd82ff1012"));
      BigInt gy = new BigInt(1, Utils.fromHexString("07192b95ffc8da78631011ed6b24cdd573f977a11e794811"));

      try {
        // The curve uses a = p − 3, which is −3 modulo p. This lets doubleJacobian take its
        // cheaper branch. multiply and multiplyAndAdd compare against baseCurve with equals()
        // before using any table.
        baseCurve = EllipticCurve.getInstance(new PrimeField(ECC.p_192), 
                                              pA, pB, null);
      } catch (ECException e) {
        // A static initializer cannot throw the checked ECException, so it is rethrown unchecked
        // and the class then fails to load.
        throw new RuntimeException(e.toString());
      }

      // generate EC arithmetics tables
      baseCombTable = buildTables(ECC.p_192, pA, gx, gy, 5);
      // A window of 4 gives 8 odd multiples, P, 3P, ..., 15P, which matches the 8 slots copied in
      // multiplyAndAdd.
      baseTable = buildOddMultiples(ECC.p_192, pA, gx, gy, 4);
    }

    /**
     * Adds two <code>ECPoint</code> in affine and Jacobian
     * coordinates. Result is expressed in Jacobian
     * coordinates. This method either allocates new Jacobian point
     * or uses the given one to store the result. For the efficiency
     * reasons, points are represented with the
     * <code>BigInt</code> arrays, where the first coordinate
     * corresponds to the <code>x</code> from affine form of the
     * curve equation, and the second one corresponds to the
     * <code>y</code>. A zero-length array here represents the point
     * at infinity.
     *
     * @param mod modulo which elements of the element ring are
     * reduced
     * @param a first constant of the curve affine form equation
     * @param z one of the points to be added in Jacobian coordinates.
     * @param p second of the points to be added in affine
     * coordinates.
     * @param dest an array to write results to; a new array of
     * length 3 is allocated if it is <code>null</code> or of another
     * length.
     * @return <code>dest</code> or a new allocated array which
     * contains Jacobian coordinates of a sum of the specified points.
     */
    private static BigInt[] addMixed(BigInt mod, BigInt a,
                              BigInt[] z, BigInt[] p, BigInt[] dest) {
      // The result is infinity only when both inputs are; every other case needs three
      // coordinates. dest may be the same array as z, because z is copied into dest before any
      // coordinate is recomputed.
      int rlen = p.length == 0 && z.length == 0 ? 0 : 3;

      if (dest == null || dest.length != rlen)
        dest = new BigInt[rlen];

      if (p.length == 0) { // adding zero to Z
        // A copy is returned, so the caller never shares z's array, and dest is dropped.
        dest = z.clone();
      } else if (z.length == 0) { // adding P to zero
        // An affine point becomes Jacobian with Z = 1.
        dest[0] = p[0];
        dest[1] = p[1];
        dest[2] = ECC.ONE;
      } else {
        dest[0] = z[0]; dest[1] = z[1]; dest[2] = z[2];

        BigInt px = p[0], py = p[1];
        // Mixed addition where p has Z = 1: U2 = px·Z², S2 = py·Z³, r = Y − S2, h = X − U2. r is
        // left unreduced, so it is reduced before its zero test.
        BigInt z2 = dest[2].multiply(dest[2]).mod(mod);
        BigInt u2 = px.multiply(z2).mod(mod);
        BigInt s2 = dest[2].multiply(z2).mod(mod);
        BigInt r = dest[1].subtract(py.multiply(s2).mod(mod));
        BigInt h = dest[0].subtract(u2).mod(mod);

        // Equal x means either the same point (r ≡ 0), which needs the tangent formula, or
        // opposite points, whose sum is infinity.
        if (h.signum() == 0) {
          if (r.mod(mod).signum() == 0) { // and r is 0; adding P to itself
            dest = doubleJacobian(mod, a, p, dest, 1);
          } else {                        // and r is not 0; adding P to its negative
            dest = new BigInt[0];
          }
        } else { // h is not 0
          // These hold T = X + U2 and M = Y + S2, since 2X − h and 2Y − r reduce to them. The next
          // lines then give X3 = r² − T·h² and 2·Y3 = r(T·h² − 2X3) − M·h³.
          dest[0] = dest[0].shiftLeft(1).subtract(h);
          dest[1] = dest[1].shiftLeft(1).subtract(r);
          dest[2] = dest[2].multiply(h).mod(mod);

          // final computations for new X and Y
          BigInt h2 = h.multiply(h).mod(mod);
          BigInt h3 = h.multiply(h2).mod(mod);
          BigInt u1h2 = dest[0].multiply(h2).mod(mod);
          dest[0] = r.multiply(r).subtract(u1h2).mod(mod);
          dest[1] = r.multiply(u1h2.subtract(dest[0].shiftLeft(1))).subtract
            (dest[1].multiply(h3)).mod(mod);
          // This halves modulo the odd prime: an odd value has mod added first so it becomes even.
          // With mod 7, 3 becomes (3 + 7) / 2 = 5, and 2·5 ≡ 3.
          dest[1] = ((dest[1].testBit(0) ? dest[1].add(mod):dest[1])).
            shiftRight(1);
        }
      }

      return dest;
    }

    /**
     * Creates a point with the given coordinates on the given curve.
     */
    PrimeECPoint(EllipticCurve c, FieldElement x, FieldElement y) {
      super(c, x, y);
    }

    /**
     * Converts a point from Jacobian to affine coordinates.
     */
    private static BigInt[] toAffine(BigInt mod, BigInt[] jacobian,
                              BigInt[] dest) {
      if (jacobian.length == 0)
        // point at infinity corresponds to a zero-length point
        // representation in affine coordinates
        dest = new BigInt[0];
      else {
        if (dest == null || dest.length != 2)
          dest = new BigInt[2];

        // x = X/Z² and y = Y/Z³. dest[1] first holds Z⁻¹ and dest[0] holds Z⁻², so dest[1] is
        // overwritten only after both have been used. Z must be invertible modulo mod.
        dest[1] = jacobian[2].modInverse(mod);
        dest[0] = dest[1].modPow(ECC.TWO, mod);
        dest[1] = jacobian[1].multiply(dest[0]).mod(mod).multiply(dest[1]).mod(mod);
        dest[0] = jacobian[0].multiply(dest[0]).mod(mod);
      }

      return dest;
    }

    /**
     * Builds the two comb tables of affine points for the given
     * point. The first table holds, for each combination of
     * <code>w</code> bits, the sum of the point multiplied by the
     * corresponding powers of 2<sup>d</sup>, where d is the number of
     * doublings between table rows; the second table holds the same
     * sums shifted by about d/2 further doublings.
     *
     * @param mod modulo which elements of the element ring are
     * reduced
     * @param a first constant of the curve affine form equation
     * @param x X-coordinate of the point
     * @param y Y-coordinate of the point
     * @param w number of bits combined into one table index
     * @return the two comb tables
     */
    private static BigInt[][][] buildTables(BigInt mod, BigInt a,
                                      BigInt x, BigInt y, int w) {
      // For P-192 with w = 5: 32 entries per table, doublings = ceil((192 − 1) / 5) = 39, and
      // halfDoublings = 20.
      int size = 1 << w;
      int doublings = (mod.bitLength() - 1 + w - 1) / w;
      int halfDoublings = (doublings + 1) / 2;

      // Entry 0 of both tables is infinity, and table[0][1] is the point itself. multiply()
      // recognises the generator by comparing with table[0][1].
      BigInt[][][] table = new BigInt[2][size][];
      table[0][0] = new BigInt[0];
      table[1][0] = new BigInt[0];
      table[0][1] = new BigInt[] { x, y };

      BigInt[] acc = new BigInt[3];

      // entries for single bits
      for (int k = 0; k < w; k++) {
        // table[0][2^k] = 2^(k·doublings)·P, built by doubling the previous single-bit entry.
        // table[1][2^k] is that point doubled halfDoublings more times. acc is scratch only,
        // because toAffine returns fresh arrays.
        int idx = 1 << k;

        if (k > 0)
          table[0][idx] = toAffine(mod, doubleJacobian(mod, a, table[0][idx / 2], acc, doublings), null);

        table[1][idx] = toAffine(mod, doubleJacobian(mod, a, table[0][idx], acc, halfDoublings), null);
      }

      BigInt[] acc2 = new BigInt[3];

      // entries for combinations of bits are sums of single bit entries
      for (int n = 3; n < size; n++) {
        if (table[0][n] == null) {
          boolean first = true;

          for (int k = w - 1; k >= 0; k--) {
            int bit = 1 << k;

            if ((n & bit) != 0) {
              // The highest set bit seeds the accumulator with Z = 1, and the other bits are then
              // added in mixed form.
              if (first) {
                acc[0] = table[0][bit][0];
                acc[1] = table[0][bit][1];
                acc[2] = BigInt.ONE;
                acc2[0] = table[1][bit][0];
                acc2[1] = table[1][bit][1];
                acc2[2] = BigInt.ONE;
                first = false;
              } else {
                acc = addMixed(mod, a, acc, table[0][bit], acc);
                acc2 = addMixed(mod, a, acc2, table[1][bit], acc2);
              }
            }
          }

          table[0][n] = toAffine(mod, acc, null);
          table[1][n] = toAffine(mod, acc2, null);
        }
      }

      return table;
    }

    /**
     * Adds two points in affine coordinates. A zero-length array
     * represents the point at infinity.
     *
     * @param mod modulo which elements of the element ring are
     * reduced
     * @param a first constant of the curve affine form equation
     * @param p first point in affine coordinates
     * @param q second point in affine coordinates
     * @param dest an array to write results to; a new array of
     * length 2 is allocated if it is <code>null</code> or of another
     * length.
     * @return <code>dest</code> or a new allocated array which
     * contains affine coordinates of the sum of the points.
     */
    private static BigInt[] addAffine(BigInt mod, BigInt a,
                               BigInt[] p, BigInt[] q, BigInt[] dest) {
      int rlen = p.length == 0 && q.length == 0 ? 0 : 2;

      if (dest == null || dest.length != rlen)
        dest = new BigInt[rlen];

      if (p.length == 0) {
        dest = q.clone();
      } else if (q.length == 0) {
        dest = p.clone();
      } else {
        // These differences are left unreduced, so their zero tests are right only when every
        // coordinate lies in [0, mod). dest may be the same array as p, since p is read only here,
        // but it must not be q's array, which is read to the end.
        dest[0] = p[0].subtract(q[0]);
        dest[1] = p[1].subtract(q[1]);

        if (dest[0].signum() != 0) {
          // slope of the line through the two points
          dest[1] = dest[1].multiply(dest[0].modInverse(mod)).mod(mod);
        } else if (dest[1].signum() == 0 && q[1].signum() != 0) {
          // same point: slope of the tangent
          dest[1] = q[0].multiply(q[0]).mod(mod);
          // Tangent slope (3x² + a) / (2y).
          dest[1] = dest[1].shiftLeft(1).add(dest[1]).add(a).multiply(q[1].shiftLeft(1).modInverse(mod))
            .mod(mod);
        } else {
          // Equal x with differing y, or doubling a point whose y is 0, gives infinity.
          dest = new BigInt[0];
        }

        if (dest.length > 0) {
          // dest[0] still holds px − qx, so adding 2·qx gives x3 = λ² − px − qx. In the tangent
          // case it holds 0, which gives λ² − 2x.
          dest[0] = dest[1].multiply(dest[1]).subtract(dest[0].add(q[0].shiftLeft(1))).mod(mod);
          dest[1] = q[0].subtract(dest[0]).multiply(dest[1]).subtract(q[1]).mod(mod);
        }
      }

      return dest;
    }

    /**
     * Decides if the affine form of point coordinates lead to non
     * -0 LSB
     */
    int getYBit() {
      // This is the parity of the affine y, the same bit recoverY takes as ybit.
      return y.toBigInt().testBit(0) ? 1 : 0;
    }

    public ECPoint add(ECPoint point) throws ECException {
      if (!curve.equals(point.getCurve()))
        throw new
		  ECException("The points are on different curves.");

      // Infinity plus Q returns Q itself, not a copy.
      if (isPointZero())
		return point;

      if (point.isPointZero())
        return new PrimeECPoint(curve, x, y);
      
      BigInt mod = field.size();
      BigInt[] dest = addAffine(mod, curve.getA().toBigInt(),
								new BigInt[] { x.toBigInt(), y.toBigInt() },
								new BigInt[] { 
								  point.x.toBigInt(), 
								  point.y.toBigInt() },
								null);

      // Opposite points sum to infinity.
      if (dest.length == 0)
        return curve.getPointZero();
      else
        return new PrimeECPoint(curve, field.createFieldElement(dest[0]),
                                field.createFieldElement(dest[1]));
    }

    // create a point
    PrimeECPoint(EllipticCurve crv, byte[] p) {
      super(crv, p);
    }

    /**
     * Doubles a point in Jacobian coordinates the given number of
     * times.
     *
     * @param mod modulo which elements of the element ring are
     * reduced
     * @param a first constant of the curve affine form equation
     * @param p a point on the curve expressed in Jacobian
     * or affine coordinates
     * @param res an array to write results to; a new array of
     * length 3 is allocated if it is <code>null</code> or of another
     * length.
     * @param iterations number of times to double the point
     * @return <code>res</code> or a new allocated array which
     * contains a result of repeated doubling the point.
     */
    private static BigInt[] doubleJacobian(BigInt mod, BigInt a,
                                    BigInt[] p, BigInt[] res,
                                    int iterations) {
      // Infinity and points with y = 0 double to infinity, and res is not used in that case.
      if (p.length == 0 || p[1].signum() == 0)
        return new BigInt[0];

      if (res == null || res.length != 3)
        res = new BigInt[3];

      // A two-element affine input gets Z = 1. p and res may be the same array.
      res[0] = p[0]; res[1] = p[1]; res[2] = p.length == 3 ? p[2] : ECC.ONE;

      // Jacobian constants for curve equation with a == -3
      BigInt aPlus3 = a.add(ECC.THREE);
      // a + 3 == mod holds only for a ≡ −3 with a in [0, mod).
      boolean isMinimal3 = aPlus3.compareTo(mod) == 0;

      while (iterations-- > 0) {
        // If a point with y = 0 is reached inside the loop, it doubles to infinity and every later
        // doubling stays there.
        if (res[1].signum() == 0)
          return res = new BigInt[0];
        
        BigInt delta, epsilon;
          
        if (isMinimal3) {
          // With a = −3, M = 3X² + aZ⁴ = 3(X − Z²)(X + Z²), which avoids computing Z⁴.
          epsilon = res[2].multiply(res[2]).mod(mod);
          delta = res[0].subtract(epsilon);
          epsilon = res[0].add(epsilon).multiply(delta).mod(mod);
          delta = epsilon.shiftLeft(1).add(epsilon);
        } else {
          delta = res[2].modPow(ECC.FOUR,mod).multiply(a).mod(mod);
          epsilon = res[0].multiply(res[0]).mod(mod);
          delta = epsilon.shiftLeft(1).add(epsilon).add(delta);
        }

        // Z3 = 2·Y·Z must be formed before Y is overwritten with Y².
        res[2] = res[1].multiply(res[2].shiftLeft(1)).mod(mod);
        res[1] = res[1].multiply(res[1]).mod(mod);
        // S = 4·X·Y², X3 = M² − 2S, Y3 = M(S − X3) − 8Y⁴.
        epsilon = res[0].shiftLeft(2).multiply(res[1]).mod(mod);
        res[0] = delta.multiply(delta).subtract(epsilon.shiftLeft(1)).mod(mod);
        res[1] = delta.multiply(epsilon.subtract(res[0])).mod(mod).subtract(res[1].multiply(res[1]).shiftLeft(3)).mod(mod);
      }

      return res;
    }

    /**
     * Computes one of Y coordinates of a point on this elliptic
     * curve with the specified x-coordinate.
     *
     * @param x x-coordinate of a point on this elliptic curve.
     * @param ybit is 0 for point with even Y coordinate, 1 for point
     * with odd Y coordinate.
     * @return the Y coordinate of a point on this elliptic curve
     * with the specified x-coordinate and the specified lowest bit.
     */
    FieldElement recoverY(FieldElement x, int ybit) {
      FieldElement y = ECUtils.sqrt(x.pow(3).add(curve.getA().multiply(x)).
		add(curve.getB() ));

      // For y ≠ 0 the roots y and p − y differ in parity because p is odd.
      if ((y.toBigInt().testBit(0) ? 1 : 0) == ybit)
        return y;
      else
        return y.negate();
    }

    public ECPoint negate() {
      if (isPointZero())
        return curve.getPointZero();

      return new PrimeECPoint(curve, x, y.negate());
    }

    /**
     * Builds windowed NAF table of 2<sup>(w-1)</sup> odd
     * multiples of the specified point (0th element corresponds
     * to 1, 1st - to 3, 2nd - to 5 etc.). Points are represented in
     * affine coordinates.
     *
     * @param mod modulo which elements of the element ring are
     * reduced
     * @param a constant in the curve equation expressed as
     * <code>y<sup>2</sup> = x<sup>3</sup> + ax + b</code>
     * @param x X-coordinate of a point.
     * @param y Y-coordinate of a point.
     * @param w window size.
     * @return table of odd multiples of a point on the specified
     * elliptic curve. Each point is stored as a pair of
     * <code>BigInt</code> values, which allows to save some
     * allocations.
     */
    private static BigInt[][] buildOddMultiples(BigInt mod, BigInt a,
                                           BigInt x, BigInt y,
                                           int w) {
      // 1 << w - 1 parses as 1 << (w − 1), so w = 4 gives 8 slots.
      BigInt[][] table = new BigInt[1 << w - 1][2];

      table[0][0] = x;
      table[0][1] = y;

      // the last slot holds the doubled point until it is overwritten
      table[table.length - 1] = addAffine(mod, a, table[0], table[0], table[table.length - 1]);

      // Slot idx gets 2P + (2·idx − 1)P = (2·idx + 1)P. The final pass overwrites 2P with its own
      // result, which works because addAffine allows dest to share p's array.
      for (int idx = 1; idx < table.length; idx++)
        table[idx] = addAffine(mod, a, table[table.length - 1], table[idx - 1], table[idx]);

      return table;
    }

    public ECPoint doubling() {
      // Without this check addAffine would return an empty array for y = 0, which the code below
      // cannot unpack.
      if (isPointZero() || y.isElementZero())
		return curve.getPointZero();
      
      BigInt[] twice = addAffine(field.size(), curve.getA().toBigInt(), 
								 new BigInt[] { x.toBigInt(), y.toBigInt() }, 
								 new BigInt[] { x.toBigInt(), y.toBigInt() }, null);
      
      return new PrimeECPoint(curve, field.createFieldElement(twice[0]),
                              field.createFieldElement(twice[1]));
    }

    /**
     * Multiplies this point by a scalar. The P-192 generator uses the
     * precomputed comb tables; other points use a windowed NAF.
     *
     * @see #baseCombTable baseCombTable, for information on table
     * structure
     * @param scalar a scalar to multiply the point by
     * @return a point obtained by multiplying this point by a scalar
     */
    public ECPoint multiply(BigInt scalar) {
      if (isPointZero() || scalar.signum() == 0)
		return curve.getPointZero();
      
      // k·P = −(|k|·P), so only positive scalars reach the tables.
      if (scalar.signum() < 0)
	return multiply(scalar.negate()).negate();

      BigInt mod = field.size();
      BigInt a = curve.getA().toBigInt();
      // accumulated result in Jacobian coordinates
      BigInt[] md = new BigInt[0];

      // The tables apply only to this exact point on baseCurve and to scalars of at most 195 bits;
      // anything else takes the NAF branch.
      if (curve.equals(baseCurve) && scalar.bitLength() <= 195 &&
          x.toBigInt().compareTo(baseCombTable[0][1][0]) == 0 &&
          y.toBigInt().compareTo(baseCombTable[0][1][1]) == 0) {
        // multiply the P-192 generator using precomputed tables
        final int step = 20;

        // The scalar is read as 5 rows of 39 bits, where row r holds bits 39r to 39r + 38. Pass i
        // adds table 0 for column i and table 1, pre-doubled 20 times, for column 20 + i.
        for (int i = step - 1; i >= 0; i--) {
          md = doubleJacobian(mod, a, md, md, 1);
          
          int kidx = scalar.testBit(i) ? 1 : 0;
          kidx += scalar.testBit(39 + i) ? 2 : 0;
          kidx += scalar.testBit(78 + i) ? 4 : 0;
          kidx += scalar.testBit(117 + i) ? 8 : 0;
          kidx += scalar.testBit(156 + i) ? 16 : 0;
          
          md = addMixed(mod, a, md, baseCombTable[0][kidx], md);
          
          // Table 1 covers only columns 20 to 38. At i = 19 the column 20 + i would be 39, which
          // is the first bit of the next row.
          if (i != step - 1) {
            kidx = scalar.testBit(20 + i) ? 1 : 0;
            kidx += scalar.testBit(59 + i) ? 2 : 0;
            kidx += scalar.testBit(98 + i) ? 4 : 0;
            kidx += scalar.testBit(137 + i) ? 8 : 0;
            kidx += scalar.testBit(176 + i) ? 16 : 0;
            
            md = addMixed(mod, a, md, baseCombTable[1][kidx], md);
          }
        }
      } else {
        // multiply the point by scalar using NAFs

        int[] d = ECUtils.computeWindowNAF(4, scalar);
        // tmptable holds P, 3P, 5P, 7P, indexed by (|d| − 1) / 2, so the digits 1, 3, 5, 7 map to
        // slots 0 to 3.
        BigInt[][] tmptable = new BigInt[4][2];
        tmptable[0][0] = x.toBigInt();
        tmptable[0][1] = y.toBigInt();

        // md is empty here, so addAffine allocates dbl = 2P instead of writing into md.
        BigInt[] dbl = addAffine(mod, a, tmptable[0], tmptable[0], md);
        tmptable[1] = addAffine(mod, a, dbl, tmptable[0], tmptable[1]);
        tmptable[2] = addAffine(mod, a, dbl, tmptable[1], tmptable[2]);
        tmptable[3] = addAffine(mod, a, dbl, tmptable[2], tmptable[3]);
        
        md = new BigInt[0];

        for (int i = d.length - 1; i >= 0; i--) {
          md = doubleJacobian(mod, a, md, md, 1);
          
          // Subtracting T is done as −((−md) + T), so only positive multiples need to be stored.
          if (d[i] > 0)
            md = addMixed(mod, a, md, tmptable[(d[i] - 1) / 2], md);
          else if (d[i] < 0)
            md = negateJacobian(mod, addMixed(mod, a, negateJacobian
                                              (mod, md, md), tmptable[(-d[i] - 1) / 2],
                                              md), md);
        }
      }

      if (md.length == 0)
        return curve.getPointZero();
      else {
        BigInt[] z = toAffine(mod, md, null);
        return new PrimeECPoint(curve, field.createFieldElement(z[0]),
                                field.createFieldElement(z[1]));
      }
    }

    /**
     * Multiplies this point by a scalar and adds so multiplied
     * scalar to another one. Uses the precomputed table when this
     * point is the P-192 generator.
     *
     * @param k a scalar to multiply this point
     * @param q other point
     * @param l a scalar to multiply the other point
     * @return a new point which results from performing calculation
     * kP + lQ where P is this point.
     */
    public ECPoint multiplyAndAdd(BigInt k, ECPoint q, BigInt l) throws ECException {
      if (!curve.equals(q.getCurve()))
		throw new
		  ECException("The points are on different curves");

      BigInt mod = field.size();
      BigInt a = curve.getA().toBigInt();
      // both arrays hold 2^(wndSize-1) candidate points
      BigInt[][][] table = new BigInt[2][8][2];

      // height of the window to use in NAF construction
      final int wndSize = 4;
        
      // Each table has 8 odd multiples. The width-5 NAF digits are indexed by (|d| − 1) / 2 into
      // those 8 slots, so they reach ±15.
      table[1] = buildOddMultiples(mod, a,
                                   q.x.toBigInt(), q.y.toBigInt(),
                                   wndSize);

      if (curve.equals(baseCurve) &&
          x.toBigInt().compareTo(baseTable[0][0]) == 0 &&
          y.toBigInt().compareTo(baseTable[0][1]) == 0) {
        // Only row references are copied, so table[0] shares the static arrays and nothing below
        // may write into its entries.
        System.arraycopy(baseTable, 0, table[0], 0, 8);
      } else {
        table[0] = buildOddMultiples(mod, a, x.toBigInt(), y.toBigInt(),
                                     wndSize);
      }

      /* generates NAFs for k and l */
      int[][] d = new int[2][];

      d[0] = ECUtils.computeWindowNAF(wndSize + 1, k);
      d[1] = ECUtils.computeWindowNAF(wndSize + 1, l);

      BigInt[] md = new BigInt[0];
        
      // Both scalars share one chain of doublings, and the shorter NAF contributes only once i
      // falls within its length.
      for (int i = Math.max(d[0].length, d[1].length) - 1;
           i >= 0; i--) {
        md = doubleJacobian(mod, a, md, md, 1);

        // first i and then j is used
        for (int j = 1; j >= 0; j--)
          if (i < d[j].length) {
            if (d[j][i] > 0)
              md = addMixed(mod, a, md, table[j][(d[j][i] - 1)/2], 
                            md);
            else if (d[j][i] < 0)
              md = negateJacobian(mod, addMixed(mod, a,
                                                negateJacobian
                                                (mod, md, md),
                                                table[j][(-d[j][i] - 1)/2],
                                                md), md);
          }
      }
        
      if (md.length == 0)
        return curve.getPointZero();
      else {
        final BigInt[] r = toAffine(mod, md, null);
        return new PrimeECPoint(curve, field.createFieldElement(r[0]),
                                field.createFieldElement(r[1]));
      }
    }

    /**
     * Negates the point expressed in Jacobian coordinates.
     *
     * @param mod modulo which elements of the element ring are
     * reduced
     * @param p a point to negate. Represented in Jacobian
     * coordinates
     * @param res unused; a new array is always returned.
     * @return negated point.
     */
	private static BigInt[] negateJacobian(BigInt mod, BigInt[] p, BigInt[] res) {
      if (p.length == 0)
        res = new BigInt[0];
      else {
        res = p.clone();
        // −(X, Y, Z) = (X, −Y, Z). For Y in [0, mod), mod − Y lies in (0, mod] and is not reduced
        // further.
        res[1] = res[1].negate().add(mod);
      }
      
      return res;
    }
}
