package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
 * Limits on size of keys used for encryption.
 */
final class ExportKeyLength
{

  static {
    // Runs the FIPS power-up self-test when the class loads.
    FIPS_140_2.powerUpSelfTest();
  }
  
  /**
   * Maximum size, in bits, of a DH asymmetric key.
   */
  public static final int DiffieHellman = 4096;

  /**
   * Maximum size, in bits, of a DH asymmetric key.
   */
  public static final int DH = 4096;

  
  /**
   * Maximum size, in bits, of an RSA asymmetric key.
   */
  public static final int RSA = 4096;
  
  
  /**
   * Maximum size, in bits, of a DSA asymmetric key.
   */
  public static final int DSA = 4096;
  
  
  /**
   * Maximum size, in bits, of a DES key.
   */
  public static final int DES = 64-8;


  /**
   * Maximum size, in bits, of a DES-EDE key.
   */  
  public static final int DES_EDE = (64*3)-24;


  /**
   * Maximum size, in bits, of an RC2 key.
   */  
  public static final int RC2 = 128*8;

    
  /**
   * Maximum size, in bits, of a Blowfish key.
   */  
  public static final int Blowfish = 56*8;
 

  /**
   * Maximum size, in bits, of an Arcfour key.
   */ 
  public static final int Arcfour = 256*8;

  /**
   * Maximum size, in bits, of an AES key.
   */  
  public static final int AES = 256;

  /**
   * Maximum size, in bits, of an HMAC key.
   */   
  public static final int HMAC = 512*8;
 

  /***************************************************************************/


  /**
   * Check to see if the key length is legal.
   * @param s the key to check
   * @param maxlen the maximum acceptable key length, in bits
   * @exception InvalidKeyLengthException if length of key <i>s</i> exceeds
   * <i>maxlen</i> bits.
   */
  static void checkKeyLength(Key s, int maxlen)
  {
    // we allow null keys (don't generate weird exceptions).
    if (s == null) return;
    // A length equal to the limit passes. A 4096-bit RSA key passes against RSA (4096), while a
    // 4097-bit key throws.
    if (s.getBitLength() > maxlen) {
      throw new InvalidKeyLengthException("Key size ("
                                          + s.getBitLength()
                                          + " bits) is above the limit ("
                                          + maxlen
                                          +" bits)");
    }
  }
 
  /**
   * Check to see if the key length is legal.
   * @param s the key length in bits.
   * @param maxlen the maximum acceptable key length, in bits
   * @exception InvalidKeyLengthException if length of key <i>s</i> exceeds
   * <i>maxlen</i> bits.
   */
  static void checkLength(int s, int maxlen)
  {
    // s is already in bits. There is no null case, and any value up to maxlen passes.
    if(s > maxlen) {
      throw new InvalidKeyLengthException("Key size ("
                                          + s
                                          + " bits) is above the limit ("
                                          + maxlen
                                          + " bits)");
    }
  }
  
} //ExportKeyLength
