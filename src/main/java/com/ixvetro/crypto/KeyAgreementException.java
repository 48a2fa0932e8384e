package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
 *  Thrown by a key agreement algorithm when a general key agreement exception
 *  occurs.
 */
public class KeyAgreementException extends Exception
{
    /**
     * Loading this exception class also runs the power-up self test.
     */
    static
    {
        FIPS_140_2.powerUpSelfTest();
    }

    /**
     * Constructs a KeyAgreementException with specified detail message.
     *
     * @param msg the detail message.
     */
    public KeyAgreementException(java.lang.String msg)
    {
        super(msg);
    }

    /**
     * Constructs a KeyAgreementException with no detail.
     * message.
     */

    public KeyAgreementException()
    {
        super();
    }

}
