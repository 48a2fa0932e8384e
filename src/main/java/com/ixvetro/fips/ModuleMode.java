/*
 * Holds a constant approved-mode flag; loading it runs the power-up self-test.
 */
package com.ixvetro.fips;

final class ModuleMode
{
    public static final boolean APPROVED_MODE = true;

    static
    {
	FIPS_140_2.powerUpSelfTest ();
    }

    private ModuleMode ()
    {
    }
}
