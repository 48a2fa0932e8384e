package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.utils.InvalidInputException;

/**
 * The private key interface. A private key is the secret half of an
 * asymmetric key pair. Its encoding is a PKCS#8 PrivateKeyInfo.
 * @see PublicKey
 */
public interface PrivateKey
  extends Key, ASN1Object
{
  /**
   * Initialise a PrivateKey from an algorithm identifier and key contents.
   * @param algID Identifier of the algorithm and parameters of a
   * PrivateKey type.
   * @param model the key contents.
   */
  void initialize(AlgorithmIdentifier algID, ASN1Object model)
    throws AlgorithmIdentifierException, InvalidInputException;

  /**
   * Get information about the algorithm and parameters used with
   * this private key.
   */
  AlgorithmIdentifier getAlgID();

  /**
   * Get cryptographic material specific to the algorithm used. This is
   * refused when the key may not be exported.
   */
  ASN1Object getContents();

  /**
   * Set whether the key may be exported in plaintext. Export also needs
   * the module-wide setting to allow it.
   * @param allowExport true to allow plaintext export of this key.
   */
  void setAllowExport(boolean allowExport);
}
