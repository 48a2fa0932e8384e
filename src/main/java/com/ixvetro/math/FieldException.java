package com.ixvetro.math;

import com.ixvetro.fips.FIPS_140_2;

/**
 * Exception class raised by the Field class and its subclasses.
 */
public class FieldException extends Exception
{
    /**
     * Runs the self test when this exception class is first initialized, even if nothing else has
     * loaded.
     */
    static
    {
        FIPS_140_2.powerUpSelfTest(); // power up self test!
    }

    /**
     * Creates a FieldException with a detailed message.
     */
    public FieldException(String s)
    {
        super(s);
    }

    /**
     * Creates a default FieldException.
     */
    public FieldException()
    {
        super();
    }
}
