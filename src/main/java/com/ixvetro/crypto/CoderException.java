package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
This class specifies that a Coder has undergone an error
*/
public class CoderException extends Exception
{

/**
 * Runs the power-up self test when this exception class is initialized.
 */
static
  {
  FIPS_140_2.powerUpSelfTest();
  }

public CoderException(String s)
  {
  super(s);
  }

public CoderException()
  {
  super();
  }

}
