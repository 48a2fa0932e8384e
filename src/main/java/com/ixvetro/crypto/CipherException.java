package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
 * Thrown when a Cipher cannot perform an operation: bad padding, data that is not a whole number
 * of blocks, a wrong IV, a key that cannot be wrapped and the like.
 */
public class CipherException extends CoderException
{

  static {
    // Loading this class runs the FIPS power-up self test, as other classes here do.
    FIPS_140_2.powerUpSelfTest();
  }

    /**
     * Constructs a <code>CipherException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public CipherException(String msg)
    {
	super(msg);
    }

    /**
     * Constructs a <code>CipherException</code> without detail message.
     */
    public CipherException()
    {
	super();
    }
}
