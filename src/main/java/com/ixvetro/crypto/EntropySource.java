package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
 * EntropySource objects generate bytes of entropy.
 */
abstract public class EntropySource
{

  static {
    // Runs the FIPS power-up self-test when the class loads, before any entropy is produced.
    FIPS_140_2.powerUpSelfTest();
  }
  
  /**
   * Generate a byte of entropy.
   */
  abstract public byte generateByte();

  /**
   * Default entropy source.
   */
  private static volatile EntropySource defaultSource;
  
  /**
   * Lock needed for synch.
   */
  private static final Object lock=new Object();

  /**
   * Default constructor.
   */
  protected EntropySource() {
    super();
  }

  /**
   * Clear the current state of this entropy source.
   */
  abstract public void clear();

  /**
   * Generate bytes of entropy. This is a useful convenience method.
   * @param bytes byte vector to fill with entropy
   * @return the filled byte vector
   */
  synchronized public byte[] generateBytes(byte[] bytes)
  {
    // Synchronized on the instance so that concurrent fills do not interleave generateByte calls.
    // Fills in place; an empty array is returned unchanged.
    FIPS_140_2.assertReadyState();
    for (int i=0; i<bytes.length; i++) {
      bytes[i] = generateByte();
    }
    return bytes;
  }
  
  /**
   * Set the default entropy source.
   * @param src An EntropySource.
   */
  public static void setDefault(EntropySource src)
  {

    FIPS_140_2.assertReadyState();
    
    // synch on object, (static methods are kind of ugleee....)
    synchronized (lock)
    {
      // Passing null makes the next getDefault create a fresh SREntropySource.
      defaultSource = src;
    }
  }
    
  /**
   * Get the default instance of the EntropySource. If none has been set,
   * an SREntropySource is created.
   * @return A default entropy source.
   */
  public static EntropySource getDefault()
  {

    FIPS_140_2.assertReadyState();
    
    // synch on object, (static methods are kind of ugleee....)
    
    if (defaultSource == null) {
    
      synchronized (lock)
      {

        // Checked again under the lock, so two threads arriving together create only one default.
        if (defaultSource == null) {
        
          defaultSource = new SREntropySource();
        }
      }
    }

    return defaultSource;
  }
}
