/*
 * Unchecked exception thrown when a self-test fails; loading it runs the power-up self-test.
 */
package com.ixvetro.fips;

public final class SelfTestException extends RuntimeException
{
    static
    {
	FIPS_140_2.powerUpSelfTest ();
    }

    public
    SelfTestException (String msg)
    {
	super (msg);
    }
    public
    SelfTestException ()
    {
    }
}
