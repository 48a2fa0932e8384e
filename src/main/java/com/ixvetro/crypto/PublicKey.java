package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.utils.InvalidInputException;

/**
 * The public key interface. A public key is one half of a asymmetric key 
 * pair. 
 * @see PrivateKey
 */
public interface PublicKey
  extends Key, ASN1Object
{
  /**
   * Initialise a PublicKey from an algorithm identifier and key contents.
   * @param algID Identifier of the algorithm and parameters of a
   * PublicKey type. 
   * @param model the key contents.
   */
  void initialize(AlgorithmIdentifier algID, ASN1Object model)
    throws AlgorithmIdentifierException, InvalidInputException;
  
  /**
   * Get information about the algorithm and parameters used with
   * this public key.
   */
  AlgorithmIdentifier getAlgID(); 


  /**
   * Get cryptographic material specific to the algorithm used.
   */
  ASN1Object getContents();
  
}
