package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
 * This class indicates that an exception occurred while computing a signature.
 */
public class SignatureException extends Exception
{
	static
	{
		// Runs the FIPS power-up self test when this exception class is first initialized.
		FIPS_140_2.powerUpSelfTest();
	}
	public SignatureException(String s)
	{
		super(s);
	}
	public SignatureException()
	{
		super();
	}
}
