package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
 * Thrown by a mask generation function that cannot produce the mask
 * asked for, for example because it is too long.
 * @see MaskGenerator
 */
public class MaskException extends Exception
{
    /**
     * Loading this exception class also runs the power-up self test.
     */
    static
    {
        FIPS_140_2.powerUpSelfTest();
    }

    /**
     * Constructs a MaskException with the specified detail message.
     *
     * @param msg the detail message.
     */
    public MaskException(String msg)
    {
        super(msg);
    }

    /**
     * Constructs a MaskException with no detail message.
     */
    public MaskException()
    {
        super();
    }
}
