package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
 * Thrown if a key is invalid, usually because it doesn't have
 * the right length.
 */
public class InvalidKeyLengthException extends RuntimeException {

  static {
    // Loading this class runs the FIPS power-up self-test. It is unchecked, so callers of
    // checkKeyLength need no throws clause.
    FIPS_140_2.powerUpSelfTest();
  }
  
  
  /**
   * Construct a key length exception with information about the length.
   * @param msg The message to be passed to the throwable.
   */
  public InvalidKeyLengthException(String msg) {
    super(msg);
  }
  /**
   * Construct a key length exception with no message.
   */
  public InvalidKeyLengthException() {
    super();
  }
}
