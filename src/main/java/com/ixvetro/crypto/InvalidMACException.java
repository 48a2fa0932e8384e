package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
 * Thrown if a MAC doesn't match.
 */
public class InvalidMACException extends Exception {

  static {
    // Loading this class runs the FIPS power-up self-test. It is a checked exception, unlike
    // InvalidKeyLengthException.
    FIPS_140_2.powerUpSelfTest();
  }
  
  
  /**
   * Construct an invalid MAC exception with information about the problem.
   * @param msg The message to be passed to the throwable.
   */
  public InvalidMACException(String msg) {
    super(msg);
  }
  /**
   * Construct an invalid MAC exception with no message.
   */
  public InvalidMACException() {
    super();
  }
}
