package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
 * The base class of the generators of asymmetric key pairs. A generator is
 * initialized with parameters or a key size and a source of random bits,
 * then each call to generateKeyPair returns a new pair.
 * @see KeyPair
 */
public abstract class KeyPairGenerator
{
  static
  {
    // Runs the power-up self test when the class is first initialized.
    FIPS_140_2.powerUpSelfTest();
  }

  /**
   * The source of random bits used to generate keys.
   */
  protected RandomBitsSource rbs;

  protected KeyPairGenerator()
  {
  }

  /**
   * Set the source of random bits used to generate keys.
   * @param randomSource the source; null selects the default source.
   */
  public void setRandomBitsSource(RandomBitsSource randomSource)
  {
    FIPS_140_2.assertReadyState();
    rbs = (randomSource != null) ? randomSource : RandomBitsSource.getDefault();
  }

  /**
   * @return the name of the algorithm whose keys this generator makes.
   */
  public abstract String getAlgorithm();

  /**
   * Set the algorithm identifier of the keys, and any parameters it carries.
   * @exception AlgorithmIdentifierException if the identifier is not one of
   * this generator's algorithm.
   */
  public abstract void setAlgID(AlgorithmIdentifier algID)
    throws AlgorithmIdentifierException;

  /**
   * Initialize the generator for keys of the given strength.
   * @param strength the key or prime size in bits.
   * @param randomSource the source of random bits.
   */
  public abstract void initialize(int strength, RandomBitsSource randomSource);

  /**
   * Generate a new key pair.
   * @exception IllegalStateException if the generator is not initialized.
   */
  public abstract KeyPair generateKeyPair();
}
