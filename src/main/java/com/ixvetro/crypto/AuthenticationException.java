package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**Class AuthenticationException is thrown when authentication fails. */

public class AuthenticationException extends java.lang.Exception {

    static {
         // Loading this class runs the FIPS power-up self test, as other classes here do.
         FIPS_140_2.powerUpSelfTest();
    }
    
    /** Create an AuthenticationException with a message
    * @param msg Exception message
    */
    public AuthenticationException(String msg) {
        super(msg);
    }
    
    /** Create an AuthenticationException */
    
    public AuthenticationException() {
    }
}
