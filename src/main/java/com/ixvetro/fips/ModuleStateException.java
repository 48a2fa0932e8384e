/*
 * Unchecked exception reporting a module-state problem; loading it runs the power-up self-test.
 */
package com.ixvetro.fips;

public final class ModuleStateException extends RuntimeException
{
    static
    {
	FIPS_140_2.powerUpSelfTest ();
    }

    public
    ModuleStateException (String msg)
    {
	super (msg);
    }

    public
    ModuleStateException ()
    {
    }
}
