package com.ixvetro.math;

import com.ixvetro.crypto.RandomBitsSource;

public class BinaryEllipticCurve extends EllipticCurve {

    /**
     * Create a ECPoint on this curve from its encoded form.
     */
    public ECPoint createECPoint(byte[] encoded) {
        return new BinaryECPoint(this, encoded);
    }

    /**
     * Checks whether (c0, c1) satisfies y^2 + xy = x^3 + ax^2 + b on this curve's field.
     */
    public boolean  isPointOnCurve(FieldElement c0, FieldElement c1) {
        // Elements from another field give false rather than an exception.
        Field p0 = c0.getField();
        Field p1 = c1.getField();
        if(!this.field.equals(p0) || !this.field.equals(p1))
               return false;
        FieldElement yFieldElement = c1.pow(2).add(c0.multiply(c1));
        FieldElement xFieldElement = c0.pow(3).add(a.multiply(c0.pow(2))).add(b);
        return yFieldElement.equals(xFieldElement);
    }

    public boolean isEllipticCurveVR() {
        if (seed == null)
            throw new IllegalStateException("Seed value must be present for the verification.");
        BinaryField symField = (BinaryField)field;
        int m = symField.getM(); // the field degree.
        // t = (m - 1) / 160 in integer division: m = 163 gives 0, and m = 409 gives 2. The curve
        // passes when the element built from computeR equals b.
        int t = ((m - 1) / 160);
        return field.createFieldElement(ECUtils.computeR(seed, t, m)).equals(b);
    }

    /**
     * Create a BinaryECPoint on this curve with the given x- and y-coordinates.
     */
    public ECPoint createBinaryECPoint(int[] x, int[] y) {
        // Coordinates are not checked against the curve equation here; createECPoint(FieldElement,
        // FieldElement) does that check.
        return new BinaryECPoint(this, x, y);
    }

    /**
     * Create a ECPoint on this curve
     * with the given x- and y-coordinates.
     *
     * @param x x-coordinate of the point
     * @param y y-coordinate of the point
     * @exception IllegalArgumentException if x, y do not define a point
     *                                     on this curve.
     */
    public ECPoint createECPoint(FieldElement x, FieldElement y) {
        if(!isPointOnCurve(x,y))
            throw new IllegalArgumentException(
                                               "x, y not define a point on this curve");
        return new BinaryECPoint(this, x, y);

    }

    /**
     * Create a random ECPoint on this curve.
     */
    public ECPoint createRandomPoint() {
        // First, pick a random x.  Solve the resulting eqt for z = x^(-1)y.
        FieldElement z = null;
        FieldElement x = null;
        FieldElement beta, x2_inverse;
        // Each try draws a new random m-bit x, until the quadratic in z has a root.
        while (z == null) {    // Try again
            x = field.createFieldElement(RandomBitsSource.getDefault().randomBigInt(((BinaryField) field).getM()));
            // x = 0 reduces the equation to y^2 = b.
            if (x.isElementZero())
                return new BinaryECPoint(this, field.getElementZero(), ECUtils.sqrt(b));
            beta = x.pow(3).add(a.multiply(x.pow(2))).add(b);
            // When beta is zero, y = 0 satisfies y^2 + xy = beta.
            if (beta.isElementZero())
                return new BinaryECPoint(this, x, field.getElementZero());
            x2_inverse = x.pow(2).inverse();
            z = ECUtils.solveBinaryQuadraticEqt(x2_inverse.multiply(beta));
        }
        // y=xz ==> z=x^(-1)y ==> y^2 + xy = x^3 + ax^2 + b becomes
        // x^2z^2 + x^2z = x^3 + ax^2 + b and the solution z is:
        // z^2 + z = x^-2.(x^3 +ax^2 + b)
        return new BinaryECPoint(this, x, x.multiply(z));
    }

    /**
     * Test whether this elliptic curve is nonsingular.
     *
     * @return <code>true</code> if <i>b != 0</i>
     */
    public boolean isNonsingular() {
        // For this curve form over GF(2^m), the curve is singular exactly when b = 0.
        return (!b.isElementZero());
    }
}
