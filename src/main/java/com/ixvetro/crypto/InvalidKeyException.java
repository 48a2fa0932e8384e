package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
 * Thrown if a key is invalid, usually because it doesn't have
 * the right length or form.
 */
public class InvalidKeyException extends Exception {



  static {
    // Loading this class runs the FIPS power-up self-test, even when it is only loaded to be
    // thrown.
    FIPS_140_2.powerUpSelfTest();
  }
  
  
    /**
     * Constructor with msg.
     * @param msg this will become the msg string that is returned by
     * Throwable.getMessage().
     * @see Throwable#getMessage
     */
    public InvalidKeyException (String msg)
    {
	super (msg);
    }
   
    /**
     * Constructor with no exception msg.
     * @see Throwable#getMessage
     */
    public InvalidKeyException ()
    {
	super ();
    }
}
