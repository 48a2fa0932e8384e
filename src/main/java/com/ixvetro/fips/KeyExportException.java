/*
 * Unchecked exception carrying a key-export message; loading it runs the power-up self-test.
 */
package com.ixvetro.fips;

public final class KeyExportException extends RuntimeException
{
    static
    {
	FIPS_140_2.powerUpSelfTest ();
    }

    public
    KeyExportException (String msg)
    {
	super (msg);
    }
    public
    KeyExportException ()
    {
    }
}
