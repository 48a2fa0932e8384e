/*
 * Checked exception for elliptic curve operations; loading it calls FIPS_140_2.powerUpSelfTest.
 */
package com.ixvetro.math;

import com.ixvetro.fips.FIPS_140_2;

public class ECException extends Exception {
  public ECException(String s) {
    super(s);
  }
  
  static {
    FIPS_140_2.powerUpSelfTest();
  }
  
  public ECException() {}
}
