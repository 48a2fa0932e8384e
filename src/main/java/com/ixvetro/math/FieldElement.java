package com.ixvetro.math;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.Utils;

/**
 * This class represents an element of a finite field.
 */
public class FieldElement
{
    static
    {
        // Runs the self test when the class is first initialized.
        FIPS_140_2.powerUpSelfTest(); // power up self test!
    }

    private FieldValue value;

    private Field field;

    /**
     * Raises this field element to the power times.
     */
    public FieldElement pow(int times)
    {
        return this.pow(BigInt.valueOf(times));
    }

    /**
     * Returns the additive inverse of this element.
     */
    public FieldElement negate()
    {
        // Reducing modulo the field brings the negated value back into the range the constructor
        // accepts.
        return new FieldElement(field, value.negate().mod(field));
    }

    /**
     * An overloading of the public FieldElement pow(int p) method.
     */
    public FieldElement pow(BigInt p)
    {
        // Special cases.
        if (p.signum() == 0)
        {
            // Any element, zero included, raised to 0 gives one.
            return field.getElementOne();
        }

        // Negative exponents invert, so zero to a negative power throws ArithmeticException.
        if (p.signum() < 0)
            return pow(p.negate()).inverse();

        // Left-to-right square-and-multiply starting below the top bit. Example p = 5 (binary
        // 101): x, then x^2, then x^4 times x = x^5.
        FieldElement z = new FieldElement(field, value);
        for (int i = p.bitLength() - 2; i >= 0; i--)
        {
            z = z.square();
            if (p.testBit(i))
            {
                z = multiply(z);
            }
        }
        return z;
    }

    /**
     * Creates an element whose value is value on Field dst.
     */
    FieldElement(Field dst, FieldValue value)
    {
        // Values must lie in [0, modulus); every operation here reduces before constructing.
        if (value.toBigInt().signum() < 0
            || value.toBigInt().compareTo(dst.getModulus().toBigInt()) >= 0)
        {
            throw new IllegalArgumentException(
                "Invalid value for an element in the field!");
        }
        this.field = dst;
        this.value = value;
    }

    /**
     * Returns the addition of this element with e.
     */
    public FieldElement add(FieldElement e)
    {
        // Fields compare by encoding, so distinct Field objects with equal parameters still
        // combine.
        if (!field.equals(e.getField()))
        {
            throw new ArithmeticException(
                "Illegal to add elements on different fields");
        }
        return new FieldElement(field, value.add(e.getFieldValue()).mod(field));
    }

    /**
     * Returns the square of this member.
     */
    public FieldElement square()
    {
        return new FieldElement(field, value.square().mod(field));
    }

    /**
     * Returns the multiplicative inverse.
     */
    public FieldElement inverse()
    {
        // Checked first because zero has no modular inverse.
        if (isElementZero())
        {
            throw new ArithmeticException("zero elmement has no inverse.");
        }
        return new FieldElement(field, value.modInverse(field.getModulus()));
    }

    /**
     * Checks if this fieldElement is the unity of the field.
     */
    public boolean isElementOne()
    {
        return value.isOne();
    }

    /**
     * Convert to bigint.
     */
    public BigInt toBigInt()
    {
        return value.toBigInt();
    }

    /**
     * Field element as byte array
     */
    public byte[] toByteArray()
    {

        // Fixed width in bytes, e.g. 163 bits gives 21 bytes; shorter values are left-padded with
        // zeros.
        int fieldSize = (field.getBitLength() + 7) / 8;

        byte[] resultBytes = Utils.toByteArray(toBigInt());

        byte[] finalBytes = new byte[fieldSize];

        System.arraycopy(resultBytes, 0, finalBytes,
            finalBytes.length - resultBytes.length, resultBytes.length);

        return finalBytes;

    }

    /**
     * Current field element
     */
    public FieldValue getFieldValue()
    {
        return value;
    }

    /**
     * Returns the quotient of this element by e.
     */
    public FieldElement divide(FieldElement e)
    {
        if (!field.equals(e.getField()))
        {
            throw new ArithmeticException(
                "Illegal to divide by element of different fields");
        }

        // Zero is rejected before modInverse is attempted.
        if (e.isElementZero())
        {
            throw new ArithmeticException("Cannot be divided by zero element.");
        }

        return new FieldElement(field, value.multiply(
            e.getFieldValue().modInverse(field)).mod(field));
    }

    /**
     * Finds the difference.
     */
    public FieldElement subtract(FieldElement e)
    {
        if (!field.equals(e.getField()))
        {
            throw new ArithmeticException(
                "Illegal to sutract elements of different fields");
        }
        return new FieldElement(field, value.subtract(e.getFieldValue()).mod(
            field));
    }

    /**
     * Two elements are equal when their fields and values are equal.
     */
    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof FieldElement))
        {
            return false;
        }
        return field.equals(((FieldElement)obj).getField())
            && value.equals(((FieldElement)obj).value);

    }

    /**
     * Return the hashcode of the string.
     */
    public int hashCode()
    {

        byte[] fieldBytes = Utils.toBytes(this.field);
        String fieldString = new String(fieldBytes);

        byte[] valueBytes = this.toByteArray();
        String valueString = new String(valueBytes);
        fieldString = fieldString.concat(valueString);
        return fieldString.hashCode();
    }

    /**
     * Returns the product of a field element with an integer.
     */
    public FieldElement multiply(int c)
    {
        if (c == 0)
        {
            return field.getElementZero();
        }
        if (c < 0)
        {
            return multiply(-c).negate();
        }

        FieldElement t = new FieldElement(field, value);
        for (int i = 1; i < c; i++)
        {
            t = t.add(this);
        }

        return t;
    }

    /**
     * Multiply two elements together and return the product.
     */
    public FieldElement multiply(FieldElement e)
    {
        if (!field.equals(e.getField()))
        {
            throw new ArithmeticException(
                "Illegal to multiply elements of different fields");
        }
        return new FieldElement(field, value.multiply(e.getFieldValue()).mod(
            field));
    }

    /**
     * Check if the element is zero.
     */
    public boolean isElementZero()
    {
        return value.isZero();
    }

    /**
     * Returns the field of this element.
     */
    public Field getField()
    {
        return field;
    }

}
