package com.ixvetro.crypto;

import java.io.Externalizable;

/** 
 * Key is a basic interface for all keys.
 */
public interface Key extends Cloneable, Externalizable {
  /**
   * get the current value of allowExport. If allowExport is false, the key
   * should refuse to export some or all of its value.
   * @return the current value of allowExport.
   */
  boolean getAllowExport();
  /**
   * Make a secure deep copy of this key.
   * @return a deep copy of the key. It can be manipulated without
   * affecting the original, but the key should be erased as soon
   * as it is done with.
   */
  Object clone();
  /**
   * Erase the key's sensitive data. It is a good strategy to call this
   * explicitly if a key is being discarded.
   */
  void erase();
  /**
   * return the algorithm of the key
   * @return a string name of the algorithm.
   */
  String getAlgorithm();
  /**
   * return a string describing the encoding format
   * @return the constant string "X.509" or "PKCS#8"
   */
  String getFormat();  
  /**
   * return the length of this key, in bits.
   * @return the length of the key, in bits.
   */
  int getBitLength();
  /**
   * return a DER encoding of this key.
   * @return the DER encoding of the key
   */
  byte[] getEncoded();
}
