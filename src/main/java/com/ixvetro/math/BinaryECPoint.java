package com.ixvetro.math;

import com.ixvetro.crypto.ECC;
import com.ixvetro.utils.Utils;

/**
 * Points on a curve over GF(2^m) with y^2 + xy = x^3 + ax^2 + b. The private arithmetic works on
 * FieldValue[] pairs {x, y}, and an empty array stands for the point at infinity.
 */
public class BinaryECPoint extends ECPoint {
    // A value that need computing only once
    private static final EllipticCurve standardCurve;
    // The precomputed comb table for the base point of the standard curve
    private static final FieldValue combTable[][];
    // The precomputed table of odd multiples of the base point of the standard curve
    private static final FieldValue baseTable[][];
    static {
        // Compute what are constant for a particular curve
        BinaryField field = new BinaryField(ECC.b_163);
        BinaryFieldValue a = new BinaryFieldValue(Utils.fromHexString("072546B5435234A422E0789675F432C89435DE5242"));
        BinaryFieldValue b = new BinaryFieldValue(Utils.fromHexString("00C9517D06D5240D3CFF38C74B20B6CD4D6F9DD4D9"));
        BinaryFieldValue x = new BinaryFieldValue(Utils.fromHexString("07af69989546103d79329fcc3d74880f33bbe803cb"));
        BinaryFieldValue y = new BinaryFieldValue(Utils.fromHexString("01ec23211b5966adea1d3f87f7ea5848aef0b7ca9f"));

        try {
            standardCurve = EllipticCurve.getInstance(new FieldElement(field, a), new FieldElement(field, b),
                                                      null);
        } catch (ECException ex) {
            // A static initializer cannot throw a checked exception, so a failure here becomes a
            // RuntimeException and the class fails to load.
            throw new RuntimeException(ex.toString());
        }

        // Pre-compute a table for the base point multiplication
        combTable = precomputeTable(field, a, x, y, 5);
        // Pre-compute a table for the simultaneous point multiplication
        baseTable = buildWindowTable(field, a, x, y, 4);
    }

    /**
     * Precompute the comb table for fixed-base multiplication. Entry u is the sum of [2^{j*r}]P for every bit j
     * set in u, where r = ceil(m / t).
     *
     * @param field
     *            The field
     * @param a
     *            A coefficient for the curve
     * @param x
     *            The X-coordinate of the point
     * @param y
     *            The Y-coordinate of the point
     * @param t
     *            The window width
     * @return The table
     */
    private static FieldValue[][] precomputeTable(Field field, FieldValue a, FieldValue x, FieldValue y, int t) {

        // With t = 5 there are s = 32 entries, and r = ceil(m / 5) is 33 for any m from 161 to
        // 165. multiply reads the comb with a fixed stride of 33 bits, so the two must agree.
        int s = 1 << t;
        int m = ((BinaryField) field).getM();
        int r = (m + t - 1) / t;
        FieldValue[][] table = new FieldValue[s][];
        // Entry 0 is the point at infinity, so an all-zero column in multiply adds nothing.
        table[0] = new FieldValue[0];

        // First set the entries with a single bit set
        table[1] = new FieldValue[] { x, y };

        // This builds table[2^i] = [2^(i*r)]P. The first doubling passes null as the target so
        // table[j/2] is not overwritten. The other r - 1 doublings run in place, giving r
        // doublings in all.
        for (int i = 1; i < t; i++) {
            int j = 1 << i;
            table[j] = doublePoint(field, a, table[j / 2], null);

            for (int k = r - 1; k > 0; k--)
                table[j] = doublePoint(field, a, table[j], table[j]);
        }

        // Now set each remaining entry as a sum of the single-bit entries
        for (int i = 3; i < s; i++) {
            // Entries 0 and 1 and the powers of two are already filled. For example, entry 5
            // becomes table[4] + table[1] = [2^(2r)]P + P.
            if (table[i] != null)
                continue;

            boolean first = true;

            for (int j = t - 1; j >= 0; j--) {
                int k = 1 << j;

                if ((i & k) == 0)
                    continue;

                if (first) {
                    // The clone is needed because the addPoints below writes into table[i];
                    // without it the single-bit entry table[k] would be overwritten.
                    table[i] = table[k].clone();
                    first = false;
                } else
                    table[i] = addPoints(field, a, table[i], table[k], table[i]);
            }
        }

        return table;
    }

    /**
     * Creates a point from the given coordinate representations.
     *
     * @param curve
     *            The curve that contains the point
     */
    BinaryECPoint(BinaryEllipticCurve curve, int[] xv, int[] yv) {
        BinaryField field = (BinaryField) curve.getField();

        this.curve = curve;
        this.field = field;
        this.x = field.createFieldElement(xv);
        this.y = field.createFieldElement(yv);
    }

    /**
     * Performs simultaneous multiplication [m]this + [m1]point using interleaving with width-5 NAFs
     *
     * @param m
     *            A multiple for this point
     * @param point
     *            Another point
     * @param m1
     *            A multiple for the other point
     *
     * @return [m]this + [m1]point
     *
     * @exception ECException
     *                if points are on different curves
     */
    public ECPoint multiplyAndAdd(BigInt m, ECPoint point, BigInt m1) throws ECException {
        if (!curve.equals(point.getCurve()))
            throw new ECException("The points are on different curves");

        FieldValue a = curve.getA().getFieldValue();
        // With NAF width 5, every nonzero digit is odd and below 16 in magnitude, so 8 odd
        // multiples P, 3P, ..., 15P per point cover it. Digit d selects index (|d| - 1) / 2, so 15
        // selects 7.
        FieldValue[][][] table = new FieldValue[2][8][2];
        int t = 4; // window width of the precomputed tables

        table[1] = buildWindowTable(field, a, point.x.getFieldValue(), point.y.getFieldValue(), t);

        // For the standard base point the static baseTable is reused. Its rows are shared, so they
        // may only be passed as the second operand of addPoints, never as the result array.
        if (curve.equals(standardCurve) && x.getFieldValue().equals(baseTable[0][0]) &&
            y.getFieldValue().equals(baseTable[0][1]))
            System.arraycopy(baseTable, 0, table[0], 0, baseTable.length);
        else
            table[0] = buildWindowTable(field, a, x.getFieldValue(), y.getFieldValue(), t);

        // m * this + m1 * (point)
        int[][] naf = new int[2][];
        int w = 5; // width of the NAFs

        naf[0] = ECUtils.computeWindowNAF(w, m);
        naf[1] = ECUtils.computeWindowNAF(w, m1);

        int FST = 0, SND = 1;
        // Point at infinity
        FieldValue[] result = new FieldValue[0];

        // Interleaved double-and-add does one doubling per digit position, then adds each scalar's
        // digit at that position. The shorter NAF is skipped until i falls inside it.
        for (int i = Math.max(naf[FST].length, naf[SND].length) - 1; i >= 0; i--) {
            result = doublePoint(field, a, result, result);

            for (int j = 1; j >= 0; j--) {
                if (i >= naf[j].length)
                    continue;

                // A negative digit d gives result - [|d|]Q as -((-result) + [|d|]Q), so only
                // positive multiples need storing.
                if (naf[j][i] > 0)
                    result = addPoints(field, a, result, table[j][(naf[j][i] - 1) / 2], result);
                else if (naf[j][i] < 0)
                    result = negatePoint(addPoints(field, a, negatePoint(result, result),
                                                   table[j][(-naf[j][i] - 1) / 2], result), result);
            }
        }

        // The point at infinity has no coordinates to wrap, so it maps to the curve's zero point.
        if (result.length == 0)
            return curve.getPointZero();

        return new BinaryECPoint(curve, new FieldElement(field, result[0]), new FieldElement(field, result[1]));
    }

    /**
     * Return a point on curve obtained by doubling <tt>p</tt>.
     *
     * @param field
     *            The field
     * @param a
     *            A coefficient
     * @param p
     *            The point
     * @param res
     *            The point to store a result
     *
     * @return <tt>2 * p</tt>.
     */
    private static FieldValue[] doublePoint(Field field, FieldValue a, FieldValue[] p, FieldValue[] res) {
        // A point with x = 0 equals its own negative (x, x + y) = (0, y), so doubling it gives
        // infinity.
        if ((p.length == 0) || p[0].isZero()) {
            // Degenerate case - Double a point on curve representing
            // infinity or a point with x == 0
            res = new FieldValue[0];
        } else {
            if ((res == null) || (res.length != 2))
                res = new FieldValue[2];

            // x and y are read before res is written, so res may be the same array as p.
            FieldValue x = p[0];
            FieldValue y = p[1];

            // 1) First calculate lambda = x + (y/x).
            res[1] = x.add((y.multiply(x.modInverse(field))).mod(field));

            // 2) Calculate x3 = lambda^2 + lambda + a.
            res[0] = res[1].square().mod(field).add(res[1]).add(a);

            // 3) Calculate y3 = (x + x3)lambda + x3 + y.
            res[1] = (res[0].add(x).multiply(res[1])).mod(field).add(res[0]).add(y);
        }

        return res;
    }

    /**
     * Return a point -<tt>p</tt>.
     *
     * @param p
     *            The point
     * @param res
     *            The point to store a result
     *
     * @return <tt>-p</tt>.
     */
    private static FieldValue[] negatePoint(FieldValue[] p, FieldValue[] res) {
        if (p.length == 0) {
            res = new FieldValue[0];
        } else {
            // res may be p, because p[1] is read before res[1] is written.
            if (res == null || res.length != 2)
                res = new FieldValue[2];

            res[0] = p[0];
            res[1] = p[0].add(p[1]); // Negate the point
        }

        return res;
    }

    /*
     * Calculate y for a given x.
     *
     * @param x The x coordinate
     *
     * @param ylsb the pre-calculated least significant bit of x^(-1)y.
     */
    FieldElement recoverY(FieldElement x, int ylsb) {
        FieldElement y;
        // x = 0 reduces the equation to y^2 = b. ylsb is ignored here, matching getYBit returning
        // 0 for this case.
        if (x.isElementZero()) {
            // For a zero x, y = sqrt(b).
            y = ECUtils.sqrt(curve.getB());
        } else {
            // Dividing the curve equation by x^2 and setting z = y/x gives z^2 + z = x + a +
            // b/x^2, which is beta.
            FieldElement beta = x.add(curve.getA()).add(curve.getB().multiply(x.pow(2).inverse()));
            // z^2 + z = beta, with y = xz.
            y = ECUtils.solveBinaryQuadraticEqt(beta);
            // If there is no root, x is not the x-coordinate of any point on this curve.
            if (y == null)
                throw new IllegalArgumentException("Invalid input for ECPoint!");

            // Check that the least significant bits match up.
            boolean lsbIsOdd = (y.toBigInt().testBit(0));
            // If z is a root, so is z + 1. Adding one flips bit 0, so this keeps the root whose
            // bit 0 equals ylsb.
            if ((lsbIsOdd ? 1 : 0) != ylsb)
                y = y.add(field.getElementOne());
            y = x.multiply(y);
        }
        return y;
    }

    /**
     * A constructor for creation an uncompressed ECPoint.
     *
     * @param curve
     *            Elliptic curve
     * @param x
     *            x-coordinate of the point
     * @param y
     *            y-coordinate of the point
     */
    BinaryECPoint(EllipticCurve curve, FieldElement x, FieldElement y) {
        super(curve, x, y);
    }

    /**
     * Creates a point from its encoded form.
     *
     * @param curve
     *            Elliptic curve
     * @param xBytes
     *            the encoded point
     */
    BinaryECPoint(EllipticCurve curve, byte[] xBytes) {
        super(curve, xBytes);
    }

    /**
     * Returns bit 0 of y/x, which recoverY takes as ylsb to choose between the two roots.
     */
    int getYBit() {
        // For the case when x = 0, y = sqrt(b). Let's return 0 for it.
        if (x.isElementZero())
            return 0;

        return (y.divide(x)).toBigInt().testBit(0) ? 1 : 0;
    }

    /**
     * Multiply this point by m.
     *
     * @param m
     *            A multiple for this point
     *
     * @return this point multiplied by m
     */
    public ECPoint multiply(BigInt m) {
        if (this.isPointZero() || (m.signum() == 0))
            return curve.getPointZero();

        // [-m]P = -[m]P.
        if (m.signum() < 0)
            return multiply(m.negate()).negate();

        FieldValue a = curve.getA().getFieldValue();

        // Point at infinity
        FieldValue[] result = new FieldValue[0];

        // The comb path is used only for the standard curve's base point. Each of the 33 columns i
        // takes bit i of five 33-bit blocks of m as a 5-bit index, so only bits 0 to 164 of m are
        // read, and a longer m takes the general path. For example, m = 2^33 + 1 gives ix = 3 at
        // i = 0, which selects P + [2^33]P.
        if (curve.equals(standardCurve) && x.getFieldValue().equals(combTable[1][0]) &&
            y.getFieldValue().equals(combTable[1][1]) && m.bitLength() <= 165) {
            for (int i = 32; i >= 0; i--) {
                result = doublePoint(field, a, result, result);

                int ix = (m.testBit(i) ? 1 : 0) + (m.testBit(33 + i) ? 2 : 0) + (m.testBit(66 + i) ? 4 : 0) +
                         (m.testBit(99 + i) ? 8 : 0) + (m.testBit(132 + i) ? 16 : 0);

                result = addPoints(field, a, result, combTable[ix], result);
            }
        } else {
            int w = 4;
            // Width-4 NAF digits are odd and below 8 in magnitude, so the table holds P, 3P, 5P,
            // 7P and digit d maps to index (|d| - 1) >> 1.
            int[] naf = ECUtils.computeWindowNAF(w, m);
            FieldValue[][] table = new FieldValue[4][];

            // This point
            table[0] = new FieldValue[] { x.getFieldValue(), y.getFieldValue() };

            // 2 * this point
            FieldValue[] doubledPoint = doublePoint(field, a, table[0], result);

            // result still had length 0, so doubledPoint went to a new array and table[0] is
            // intact. Entries 1 to 3 are each the previous entry plus 2P.
            table[1] = addPoints(field, a, table[0], doubledPoint, null);

            table[2] = addPoints(field, a, table[1], doubledPoint, null);

            table[3] = addPoints(field, a, table[2], doubledPoint, null);

            // Point at infinity
            result = new FieldValue[0];

            for (int i = naf.length - 1; i >= 0; i--) {
                result = doublePoint(field, a, result, result);

                if (naf[i] > 0)
                    result = addPoints(field, a, result, table[(naf[i] - 1) >> 1], result);
                else if (naf[i] < 0)
                    result = negatePoint(addPoints(field, a, negatePoint(result, result),
                                                   table[(-naf[i] - 1) >> 1], result), result);
            }
        }

        if (result.length == 0)
            return curve.getPointZero();

        return new BinaryECPoint(curve, new FieldElement(field, result[0]), new FieldElement(field, result[1]));
    }

    /**
     * Return a point -<tt>p</tt>.
     *
     * @return <tt>-p</tt>.
     */
    public ECPoint negate() {
        if (this.isPointZero())
            return curve.getPointZero();

        return new BinaryECPoint(curve, x, x.add(y)); // Negate the point
    }

    /**
     * Return a point on curve equals to <tt>p + q</tt>.
     *
     * @param field
     *            The field
     * @param a
     *            A coefficient
     * @param p
     *            The point
     * @param q
     *            The point
     * @param res
     *            The point to store a result
     *
     * @return <tt>p + q</tt>.
     */
    private static FieldValue[] addPoints(Field field, FieldValue a, FieldValue[] p, FieldValue[] q, FieldValue[] res) {
        // res may be the same array as p but not q, since q[0] and q[1] are read after res is
        // written. If either input is infinity, the result is a clone of the other.
        int size = ((p.length == 0) && (q.length == 0)) ? 0 : 2;

        if ((res == null) || (res.length != size))
            res = new FieldValue[size];

        if (p.length == 0)
            res = q.clone();
        else if (q.length == 0)
            res = p.clone();
        else {
            res[0] = p[0].add(q[0]); // X + x
            res[1] = p[1].add(q[1]); // Y + y

            // Equal x with equal y means P = Q, so the tangent formula applies. Equal x with
            // different y means Q = -P, so the sum is infinity.
            if (res[0].isZero()) {
                // Let's process a degenerate case
                if (res[1].isZero()) {
                    // Y + y = 0 so doubling a point
                    // we get the same as doublePoint(param)
                    res = doublePoint(field, a, q, res);
                } else // Y + y != 0
                    // Degenerate, return the point on curve representing infinity
                    res = new FieldValue[0];
            } else {
                // X + x != 0

                // 1. lambda = (Y + y)/(X + x)
                res[1] = res[1].multiply(res[0].modInverse(field)).mod(field);

                // 2. X3 = lambda^2 + lambda + (X + x) + a
                res[0] = res[1].square().mod(field).add(res[1]).add(res[0]).add(a);

                // 3. Y3 = lambda * (x + X3) + X3 + y
                res[1] = (res[1].multiply(q[0].add(res[0]))).mod(field).add(q[1]).add(res[0]);
            }
        }

        return res;
    }

    /**
     * Returns 2^(w-1) odd multiples, table[j] = (2j + 1)P. table[l-1] first holds 2P, which is
     * added to each previous entry. On the last step it is overwritten in place with (2l - 1)P,
     * which is allowed because the result may alias the first operand. For w = 4 there are 8
     * entries, and table[7] goes from 2P to 15P.
     */
    private static FieldValue[][] buildWindowTable(Field field, FieldValue a, FieldValue x, FieldValue y, int w) {
        // Table of the odd multiples P, 3P, ..., (2^w - 1)P

        int l = 1 << (w - 1);
        FieldValue[][] table = new FieldValue[l][];

        table[0] = new FieldValue[] { x, y };

        // Start to precompute the table
        // 2 * this point
        table[l - 1] = addPoints(field, a, table[0], table[0], table[l - 1]);

        for (int j = 1; j < l; j++)
            table[j] = addPoints(field, a, table[l - 1], table[j - 1], table[j]);

        return table;
    }

    /**
     * Return a point on curve equals to <tt>this + p</tt>.
     *
     * @param p
     *            The point on this curve
     *
     * @return <tt>this + p</tt>.
     *
     * @exception ECException
     *                if points are on different curves
     */
    public ECPoint add(ECPoint p) throws ECException {
        if (!curve.equals(p.getCurve()))
            throw new ECException("The points are on different curves.");

        // The chord formula divides by x1 + x2, so equal points go to doubling and opposite points
        // go straight to the zero point.
        if (this.isPointZero())
            return p;
        else if (p.isPointZero())
            return new BinaryECPoint(curve, x, y); // Informally return this
        else if (equals(p))
            return doubling();
        else if (p.equals(negate()))
            return curve.getPointZero();

        FieldValue[] res = addPoints(field, curve.getA().getFieldValue(), new FieldValue[] {
                                     x.getFieldValue(), y.getFieldValue() }, new FieldValue[] {
                                             p.x.getFieldValue(),
                                             p.y.getFieldValue() }, null);

        return new BinaryECPoint(curve, new FieldElement(field, res[0]), new FieldElement(field, res[1]));
    }

    /**
     * Uses this point to create a doubling point.
     *
     * @return <tt>2 * this</tt>
     */
    public ECPoint doubling() {
        // Only a point with x = 0 equals its negative. doublePoint returns an empty array for it,
        // which has no coordinates to wrap.
        if (equals(negate()))
            // Degenerate case
            return curve.getPointZero();

        FieldValue[] res = doublePoint(field, curve.getA().getFieldValue(), new FieldValue[] {
                                       x.getFieldValue(), y.getFieldValue() }, null);

        return new BinaryECPoint(curve, new FieldElement(field, res[0]), new FieldElement(field, res[1]));
    }
}
