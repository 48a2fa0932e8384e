package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

public class AlgorithmIdentifierException extends Exception {

    static {
         // Loading this class runs the FIPS power-up self test, as other classes here do.
         FIPS_140_2.powerUpSelfTest();
    }
    
    /** Creates new <code>AlgorithmIdentifierException</code> without detail message.
     */
    public AlgorithmIdentifierException() {
    }
    
    
    /** Constructs an <code>AlgorithmIdentifierException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public AlgorithmIdentifierException(String msg) {
        super(msg);
    }
}
