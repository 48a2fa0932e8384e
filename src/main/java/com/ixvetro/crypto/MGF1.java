package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.Utils;

/**
 * The PKCS #1 mask generation function MGF1. The mask is the
 * concatenation of Hash(seed || C) for the 4-byte big-endian counters
 * C = 0, 1, 2, ..., cut to the length asked for. The hash function is
 * the one named in the parameters of the MGF1 algorithm identifier.
 */
final class MGF1 extends MaskGenerator
{
  private AlgorithmIdentifier mgfID;
  private MessageDigest digest;

  MGF1()
  {
  }

  AlgorithmIdentifier getAlgorithmID()
  {
    return mgfID;
  }

  /**
   * Accepts only the MGF1 OID. Its parameters must name the hash function,
   * either as an AlgorithmIdentifier or as the sequence read from DER.
   */
  void initialize(AlgorithmIdentifier mgfID) throws AlgorithmIdentifierException
  {
    FIPS_140_2.assertReadyState();
    if (!mgfID.getOID().equals(AlgID.mgf1WithSHA1.getOID()))
      throw new AlgorithmIdentifierException("Not an MGF1 algorithm identifier");
    ASN1Object params = mgfID.getParameters();
    if ((params == null) || (params instanceof ASN1Null))
      throw new AlgorithmIdentifierException("MGF1 hash function missing");
    AlgorithmIdentifier hashID;
    try
    {
      if (params instanceof AlgorithmIdentifier)
        hashID = (AlgorithmIdentifier) params;
      else
        hashID = new AlgorithmIdentifier((ASN1Sequence) params);
    }
    catch (ClassCastException cce)
    {
      throw new AlgorithmIdentifierException("Invalid MGF1 hash function");
    }
    catch (ASN1FormatException afe)
    {
      throw new AlgorithmIdentifierException("Invalid MGF1 hash function");
    }
    digest = MessageDigest.getInstance(hashID);
    this.mgfID = mgfID;
  }

  /**
   * Returns a mask of t bytes derived from the seed.
   * @exception MaskException if t is negative. An int length never reaches the
   * MGF1 limit of 2^32 hash lengths.
   */
  byte[] generateMask(byte[] seed, int t) throws MaskException
  {
    FIPS_140_2.assertReadyState();
    if (digest == null)
      throw new IllegalStateException("MGF1 is not initialized.");
    int hLen = digest.getDigestLength();
    if (t < 0)
      throw new MaskException("Negative mask length");
    byte[] mask = new byte[t];
    byte[] counter = new byte[4];
    for (int offset = 0, c = 0; offset < t; offset += hLen, c++)
    {
      counter[0] = (byte) (c >>> 24);
      counter[1] = (byte) (c >>> 16);
      counter[2] = (byte) (c >>> 8);
      counter[3] = (byte) c;
      digest.init();
      digest.update(seed);
      digest.update(counter);
      digest.computeCurrent();
      System.arraycopy(digest.getDigestBitsInternal(), 0, mask, offset, Math.min(hLen, t - offset));
    }
    clearState();
    return mask;
  }

  /**
   * Starts the hash function afresh.
   */
  void reset()
  {
    if (digest != null)
      digest.init();
  }

  /**
   * Wipes the last hash block, which is part of a mask, and resets the hash.
   */
  void clearState()
  {
    if (digest != null)
    {
      byte[] last = digest.getDigestBitsInternal();
      if (last != null)
        Utils.setArray(last, (byte) 0);
      digest.init();
    }
  }
}
