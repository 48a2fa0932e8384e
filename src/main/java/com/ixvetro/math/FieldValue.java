package com.ixvetro.math;

import com.ixvetro.crypto.ECC;
import com.ixvetro.fips.FIPS_140_2;

/**
 * Abstract class whose subclasses represent the values of field elements.
 */
public abstract class FieldValue
{

    /**
     * Runs the self test when the class is first initialized.
     */
    static
    {
        FIPS_140_2.powerUpSelfTest(); // power up self test!
    }

    /**
     * Generates a subclass-specific FieldValue containing the result of
     * (this^(-1)) mod b.
     */
    public abstract FieldValue modInverse(FieldValue b);

    /**
     * Generates a subclass-specific FieldValue containing the inverse
     * modulo the modulus of m.  Delegates work to modInverse(FieldValue).
     */
    public FieldValue modInverse(Field m) { return(modInverse(m.getModulus())); }

    /**
     * Generate a FieldValue containing what this value mod m is.
     */
    public abstract FieldValue mod(FieldValue m);

    /**
     * Generate a FieldValue containing this value modulo the modulus of m.
     */
    public FieldValue mod(Field m) { return(mod(m.getModulus())); }

    /** Negation, subclass-specific FieldValue */
    public abstract FieldValue negate();

    /** Subtraction, subclass-specific FieldValue */
    public abstract FieldValue subtract(FieldValue v);

    /** Multiplication, subclass-specific FieldValue */
    public abstract FieldValue multiply(FieldValue v);

    /** Addition, subclass-specific FieldValue */
    public abstract FieldValue add(FieldValue v);

    /** Whether this value is irreducible. */
    public abstract boolean isIrreducible();

    /**
     * True if this FieldValue contains the value zero (0).
     */
    public boolean isZero() { return(toBigInt().signum() == 0); }

    /**
     * True if this FieldValue contains the value one (1).
     */
    public boolean isOne() { return(toBigInt().compareTo(ECC.ONE)==0); }

    /** Greatest common divisor of this value and m. */
    public abstract FieldValue gcd(FieldValue m);

    /**
     * isZero, isOne, bitLength, equals and hashCode all go through this integer form.
     */
    public abstract BigInt toBigInt();

    public abstract FieldValue square();

    public int bitLength() {
        return toBigInt().bitLength();
    }

    /**
     * Equality is by integer value only, so values of different subclasses holding the same
     * integer are equal.
     */
    public boolean equals(Object o){
        return (o != null && (o instanceof FieldValue) &&
                toBigInt().compareTo(((FieldValue) o).toBigInt()) == 0);
    }

    /**
     * Uses the same integer as equals, keeping the two consistent.
     */
    public int hashCode() {
        return toBigInt().hashCode();
    }
}
