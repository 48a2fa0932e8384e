package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
 * MaskGenerator takes a AlgorithmIdentifier,
 * this class allows for a conduit into the Mask Generation Functions
 */
abstract class MaskGenerator
{
  static
  {
    // Runs once, when the class is first loaded.
    FIPS_140_2.powerUpSelfTest();
  }
  abstract AlgorithmIdentifier getAlgorithmID();
  abstract void reset();
  static MaskGenerator getInstance(AlgorithmIdentifier mgfID)throws AlgorithmIdentifierException
  {
    FIPS_140_2.assertReadyState();
    // Always MGF1, whatever mgfID names; initialize decides whether the identifier is accepted.
    MaskGenerator mgen = new MGF1();
    mgen.initialize(mgfID);
    return mgen;
  }
  abstract byte[] generateMask(byte[] seed, int t) throws MaskException;
  abstract void initialize(AlgorithmIdentifier mgfID)throws AlgorithmIdentifierException;
  abstract void clearState();
}
