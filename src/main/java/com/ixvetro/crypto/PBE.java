package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.OIDManager;

import java.io.IOException;

/**
 * class for doing password based encryption.
 * the classes implementing this abstract class PBE must be registered in the OIDManager "pbe" registry
 * @see com.ixvetro.utils.OIDManager
 */
public abstract class PBE
{
  static
  {
    // The self-test runs once, when the class is first loaded.
    FIPS_140_2.powerUpSelfTest();
  }
  protected  PBE()
  {
  }

  /**
   * decrypt a SymmetricKey with a password
   * @param passwd the password
   */
  abstract public SymmetricKey decryptSymmetricKey(String passwd, byte[] encrSymmetricKey)throws CipherException;
   
  /**
   * decrypt a PrivateKey with a password
   */
  abstract public PrivateKey decryptPrivateKey(String passwd, byte[] bytes)throws CipherException, IOException;

  /**
   * encrypts a symmetric key with the password.
   * @param passwd the password
   * @param s symmetric key to encrypt
   * @return byte array of the encrypted key
   */
  abstract public byte[] encryptSymmetricKey(String passwd, SymmetricKey s)throws CipherException;
  /**
   * encrypt private key with password and privatekey
   * @param passwd the password
   * @param p privatekey to encrypt
   * @return byte array of encrypted privatekey bytes
   */
  abstract public byte[] encryptPrivateKey(String passwd, PrivateKey p)throws CipherException;

  /**
   *
   * @return AlgorithmIdentifier fully constructed
   */
  public AlgorithmIdentifier getAlgID()
  {
    FIPS_140_2.assertReadyState();
    // Returns the field itself, not a copy. It stays null until a subclass assigns it.
    return algID;
  }

  protected PBEAlgorithmIdentifier algID;
  protected AlgorithmIdentifier cipherAlgID;
  protected AlgorithmIdentifier mdAlgID;


  /**
   *
   * @param algID the PBE algorithm identifier
   */
  abstract public void initialize(AlgorithmIdentifier algID) throws AlgorithmIdentifierException; 

  /**
   * @return the data decrypted with the password
   */
  abstract public byte[] decrypt(String password, byte bytes[]) throws CipherException;
  /**
   * initial key parameter setting
   * @param salt byte array used to gen the key
   * @param iterationCount times to iterate
   */
  abstract public void initialize(int keyLength, byte[] salt, int iterationCount) throws AlgorithmIdentifierException;

  /**
   * @param password the password
   * @param D data to encrypt
   * @return encrypted byte array
   */
  abstract public byte[] encrypt(String password, byte[] D) throws CipherException;

  /**
   * initialize PBE object with a key length
   */
  abstract public void initialize(int keyLength) throws AlgorithmIdentifierException;
  /**
   * returns the PBE class registered for the identifier's OID, initialized with the identifier
   */
  public static PBE getInstance(AlgorithmIdentifier algID) throws AlgorithmIdentifierException
  {
    FIPS_140_2.assertReadyState();
    OIDManager manager = OIDManager.getOIDManager();
    // Looks up the implementation by OID in the "pbe" registry. An unregistered OID gives
    // AlgorithmIdentifierException instead of a null result.
    Class pbeClass = manager.getMapping(algID.getOID(), "pbe"); 
    if (pbeClass == null) throw new AlgorithmIdentifierException("No class found for " + algID.getOID());
    PBE p;
    try
    {
      // The registered class needs an accessible no-argument constructor. A class that is not a
      // PBE fails the cast and is reported as such.
      p = (PBE) pbeClass.newInstance();
    }
    catch (IllegalAccessException ex)
    {
      throw new AlgorithmIdentifierException("Unable to instantiate " + pbeClass + ":" + ex.toString());
    }
    catch (InstantiationException ex)
    {
      throw new AlgorithmIdentifierException("Unable to instantiate " + pbeClass + ":" + ex.toString());
    }
    catch (ClassCastException ex)
    {
     throw new AlgorithmIdentifierException("Class does not implement PBE.");
    }
    // The instance is initialized from the identifier before it is returned, so initialization
    // failures reach the caller.
    p.initialize(algID);
    return p;
  }

}
