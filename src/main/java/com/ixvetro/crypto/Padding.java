package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.IntConstant;

/**
 * Padding scheme for data before ciphering and stripping after deciphering.
 */

public abstract class Padding 
{
  
    static {
      FIPS_140_2.powerUpSelfTest();
    }
 
    protected Padding() 
    {
    }


    /**    
     * Pad blocked data to a serialized sequence of bytes.
     * @param data the bytes of data to pad.
     * @param blockSize what is the length of data to pad to.
     * @return data with any required padding appended.
     * @exception CipherException if the data cannot be padded.
     */
    abstract public byte [] pad(byte[] data, int blockSize) 
    throws CipherException;
    
    
    /**
     * Returns the name of this padding scheme.
     */
    abstract public String algName();
      
      
    /**
     * Compute the "unpadding" of a string of bytes.
     * @param data the data for strippping
     * @return the "unpadded" data
     * @exception CipherException if the padding cannot be removed.
     */
    abstract public byte [] unpad(byte[] data) 
    throws CipherException;
    
    
    /*
     * Padding algorithms 
     */
    
    /** 
     * A class for extending the IntConstant class
     * with a quick 'trap' for unknown IDs.
     */
    public final static class ID extends IntConstant 
    {
        private ID(int id, String description) 
	{
            super(id, description);
        }
	
        public String toString() {
            if (description != null)
                return super.toString();
            else
                return "UNKNOWN PADDING MODE(" + value + ")";
        }
    }

    public final static ID NONE  = new ID(0, "NONE");
    public final static ID PKCS5 = new ID(1, "PKCS5");
}
