package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

import java.security.SecureRandom;

/**
 * The default entropy source: draws its bytes from the platform's java.security.SecureRandom.
 * @see EntropySource
 */
public class SREntropySource extends EntropySource
{
	private final SecureRandom random = new SecureRandom();
	private final byte[] one = new byte[1];

	public SREntropySource()
	{
	}

	/**
	 * Returns one byte from SecureRandom.
	 */
	public synchronized byte generateByte()
	{
		FIPS_140_2.assertReadyState();
		random.nextBytes(one);
		return one[0];
	}

	/**
	 * Does nothing: SecureRandom keeps no state that could be cleared.
	 */
	public void clear()
	{
	}
}
