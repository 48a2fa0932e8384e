package com.ixvetro.math;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.OIDManager;

/**
 * Objects of this class represent elliptic curves of the form
 * 
 * <pre>
 *   E: y^2 = x^3+ax+b (over F_{p}) or
 *   E: y^2+xy = x^3+ax^2+b (over F_{2^m})
 * </pre>
 * 
 * along with the abelian group associated with it.
 */
public abstract class EllipticCurve
{
    /**
     * Runs the self test when the class is first initialized, before any curve is built.
     */
    static
    {
        FIPS_140_2.powerUpSelfTest(); // power up self test!
    }

    /**
     * Stays null when a curve is built without a seed.
     */
    protected byte[] seed;

    protected FieldElement a, b;

    protected Field field;

    protected EllipticCurve()
    {
        ;
    }

    public static EllipticCurve getInstance(Field field, byte[] a, byte[] b,
        byte[] seed) throws ECException
    {

        return getInstance(field.createFieldElement(a), field
            .createFieldElement(b), seed);
    }

    public static EllipticCurve getInstance(Field field, BigInt a, BigInt b,
        byte[] seed) throws ECException
    {

        return getInstance(field.createFieldElement(a), field
            .createFieldElement(b), seed);
    }

    /**
     * The concrete class is found by mapping the field type under "ec" and must have an accessible
     * no-argument constructor.
     */
    public static EllipticCurve getInstance(FieldElement a, FieldElement b,
        byte[] seed) throws ECException
    {

        OIDManager oidManager = OIDManager.getOIDManager();
        ASN1ObjectID type = a.getField().getFieldType();
        Class g = oidManager.getMapping(type, "ec");

        if (g == null)
        {
            throw new ECException(
                "No class found for elliptic curve over the field of type "
                    + type);
        }

        EllipticCurve c = null;
        try
        {
            c = (EllipticCurve)g.newInstance();
        }
        catch (IllegalAccessException error1)
        {
            throw new ECException("Unable to instantiate " + g + ":"
                + error1.toString());
        }
        catch (InstantiationException error1)
        {
            throw new ECException("Unable to instantiate " + g + ":"
                + error1.toString());
        }
        catch (ClassCastException ex)
        {
            throw new ECException("Class does not implement Message Digest.");
        }

        // The field of a becomes the curve's field; b must lie on an equal field or ECException is
        // thrown.
        c.field = a.getField();
        if (!c.field.equals(b.getField()))
        {
            throw new ECException("These two elements are on different fields.");
        }
        c.a = a;
        c.b = b;

        if (seed != null)
        {
            // The array is kept by reference, and getSeed returns this same array.
            c.seed = seed;
        }

        return c;
    }

    /**
     * Returns the 'a' element of the elliptic curve.
     */
    public FieldElement getA()
    {
        return a;
    }

    /**
     * Returns the 'b' element of the elliptic curve.
     */
    public FieldElement getB()
    {
        return b;
    }

    /**
     * Creates a random point on the elliptic curve.
     */
    public abstract ECPoint createRandomPoint();

    /**
     * Returns a hash code built from the hash codes of a and b.
     */
    public int hashCode()
    {
        String code = String.valueOf(a.hashCode());
        code = code.concat(String.valueOf(b.hashCode()));
        return code.hashCode();
    }

    /**
     * Returns whether this elliptic curve has a verifiably random (VR) seed.
     */
    public abstract boolean isEllipticCurveVR();

    /**
     * Returns a point given the x- and y-coordinates.
     */
    public abstract ECPoint createECPoint(FieldElement xP, FieldElement yP);

    /**
     * Returns a point decoded from the given bytes.
     */
    public abstract ECPoint createECPoint(byte[] p);

    /**
     * Returns a point given the x- and y-coordinates.
     */
    public ECPoint createECPoint(byte[] xP, byte[] yP)
    {
        FieldElement x = field.createFieldElement(xP);
        FieldElement y = field.createFieldElement(yP);
        return createECPoint(x, y);
    }

    /**
     * Returns a point given the x- and y-coordinates.
     */
    public ECPoint createECPoint(BigInt xP, BigInt yP)
    {
        FieldElement x = field.createFieldElement(xP);
        FieldElement y = field.createFieldElement(yP);
        return createECPoint(x, y);
    }

    /**
     * Returns the field over which this elliptic curve is defined.
     */
    public Field getField()
    {
        return field;
    }

    /**
     * Checks the validity of the discriminant delta.
     */
    public abstract boolean isNonsingular();

    /**
     * Returns the seed of the elliptic curve.
     */
    public byte[] getSeed()
    {
        return seed;
    }

    /**
     * Returns the point at zero.
     */
    public ECPoint getPointZero()
    {
        // Relies on the concrete createECPoint(byte[]) decoding an empty encoding as the point at
        // zero.
        return createECPoint(new byte[0]);
    }

    /**
     * Returns whether or not the point (x, y) lies on the elliptic curve.
     */
    public abstract boolean isPointOnCurve(FieldElement x, FieldElement y);

    /**
     * Two curves are equal when their a and b elements are equal.
     */
    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof EllipticCurve))
        {
            return false;
        }

        // Only a and b are compared; FieldElement equality already includes the field, and the
        // seed is ignored.
        return a.equals(((EllipticCurve)obj).getA())
            && b.equals(((EllipticCurve)obj).getB());

    }

}
