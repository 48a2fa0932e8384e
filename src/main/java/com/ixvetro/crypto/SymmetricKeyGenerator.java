package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.OIDManager;

/**
 * Generates symmetric keys from a Random Bits Source for the algorithm given
 * by an Algorithm Identifier.  DES and DES-EDE3 keys get odd parity and are
 * regenerated until they are not weak, semi-weak or possibly weak.
 *
 * <p>To use this, the code must access the SymmetricKeyGenerator as follows:</p>
 * <pre>
 * <code>
 * SymmetricKeyGenerator kg = SymmetricKeyGenerator.getInstance(algID);
 * SymmetricKey key = kg.generateKey();
 * </code>
 * </pre>
 */
public class SymmetricKeyGenerator
{
	protected AlgorithmIdentifier algID;
	/**
	 * Key length in bytes, chosen by setAlgID from the algorithm OID.
	 */
	private int keyLength;
	
	static
	{
		FIPS_140_2.powerUpSelfTest();
	}
	public void setAlgID(AlgorithmIdentifier id) throws AlgorithmIdentifierException
	{	

		FIPS_140_2.assertReadyState();
		ASN1ObjectID aid = id.getOID();
		int tempKeyLength;
		if (aid.equals(AlgID.RC2_CBC.getOID()))
		{
			if (id instanceof RC2AlgorithmIdentifier)
			{
				// The effective key length is in bits; for example 40 gives 5 bytes. Anything
				// under 8 bits gives 0, which falls back to the default.
				tempKeyLength = ((RC2AlgorithmIdentifier) id).getEffectiveKeyLength() / 8;
			}
			else
			{   // don't know how to get the parameters
				tempKeyLength = 0; 
		}
			keyLength = (tempKeyLength > 0) ? tempKeyLength : RC2_DEFAULT_LENGTH;
		}
		else if (aid.equals(AlgID.desCBC.getOID()) || aid.equals(AlgID.desECB.getOID()))
		{
			keyLength = DES_DEFAULT_LENGTH;
		}
		else if (aid.equals(AlgID.DES_EDE3_CBC.getOID()) || aid.equals(AlgID.DES_EDE3_ECB.getOID()))
		{
			keyLength = DES_EDE3_DEFAULT_LENGTH;
		}
		else if (aid.equals(AlgID.blowfishECB.getOID()) || aid.equals(AlgID.blowfishCBC.getOID()))
		{
			keyLength = BLOWFISH_DEFAULT_LENGTH;
		}
		else if (aid.equals(AlgID.RC4.getOID()))
		{
			keyLength = ARCFOUR_DEFAULT_LENGTH;
		}
		else if (aid.equals(AlgID.aes128_ECB.getOID()) || aid.equals(AlgID.aes128_CBC.getOID()))
		{
			keyLength = AES128_DEFAULT_LENGTH;
		}
		else if (aid.equals(AlgID.aes192_ECB.getOID()) || aid.equals(AlgID.aes192_CBC.getOID()))
		{
			keyLength = AES192_DEFAULT_LENGTH;
		}
		else if (aid.equals(AlgID.aes256_ECB.getOID()) || aid.equals(AlgID.aes256_CBC.getOID()))
		{
			keyLength = AES256_DEFAULT_LENGTH;
		}
		else
		{
			// An unknown OID throws before any field is assigned, so the previous algID and
			// keyLength stay in effect.
			throw new AlgorithmIdentifierException("unknown symmetric key algorithm");
		}
		// algID is assigned last, only after a key length has been chosen.
		algID = id;
	}
	/**
	 * Return the algorithm identifier which determines what session key will be generated
	 * @return The algorithm identifier 
	 */
	public AlgorithmIdentifier getAlgID()
	{
		FIPS_140_2.assertReadyState();
		return algID;
	}
	
	public SymmetricKey generateKey(RandomBitsSource rbs, int length)
	{
		FIPS_140_2.assertReadyState();
		// One buffer of the requested length is refilled on every retry.
		byte[] bytes = new byte[length];
		SymmetricKey key;
		
		for (;;)
		{
			ASN1ObjectID oid = algID.getOID();
			if (oid.equals(AlgID.desCBC.getOID()) || oid.equals(AlgID.desECB.getOID()) ||
				oid.equals(AlgID.DES_EDE3_CBC.getOID()) || oid.equals(AlgID.DES_EDE3_ECB.getOID()))
			{
				// DES and DES-EDE3 keys get odd parity and are redrawn until none of the weak,
				// semi-weak or possibly weak checks match; there is no retry limit.
				rbs.randomBytes(bytes);
				key = new DESKey(bytes, algID);
				((DESKey) key).applyParity(1);
				if (!((((DESKey) key).checkWeak()) || (((DESKey) key).checkSemiWeak()) || (((DESKey) key).checkPossiblyWeak())))
				{
					// getting here means this is a strong des/des-ede key - finished
					break;
				}
			}
			else 
			{
				// all remaining keys are theoretically suitable
				rbs.randomBytes(bytes);
				// Every other algorithm takes a single draw.
				key = new SymmetricKey(bytes, algID);
				break;
			}
		}
		return key;
	}
	public SymmetricKey generateKey(RandomBitsSource rbs)
	{
		// Uses the length chosen by setAlgID, so setAlgID must have been called first, as
		// getInstance does.
		return generateKey(rbs, keyLength);
	}
	public SymmetricKey generateKey()
	{
		return generateKey(com.ixvetro.crypto.RandomBitsSource.getDefault());
	}
	public SymmetricKey generateKey(int length)
	{
		return generateKey(com.ixvetro.crypto.RandomBitsSource.getDefault(), length);
	}
	public static SymmetricKeyGenerator getInstance(AlgorithmIdentifier aid) throws IllegalArgumentException
	{
		FIPS_140_2.assertReadyState();
		OIDManager om = OIDManager.getOIDManager();
		// Looks up the "symmetricKeyGenerator" mapping; the class needs an accessible no-argument
		// constructor.
		Class kgclass = om.getMapping(aid.getOID(), "symmetricKeyGenerator");
		
		if (kgclass == null) throw new IllegalArgumentException("Can not find a symmetric key generator for this algorithm ID.");
		try
		{
			SymmetricKeyGenerator kgenerator =(SymmetricKeyGenerator) kgclass.newInstance();
			kgenerator.setAlgID(aid);
			return kgenerator;
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalArgumentException("Unable to access " + kgclass + ":" + e.toString());
		}
		catch (InstantiationException e)
		{
			throw new IllegalArgumentException("Unable to instantiate " + kgclass + ":" + e.toString());
		}
		catch (ClassCastException e)
		{
			throw new IllegalArgumentException(e.toString());
		}
		catch (AlgorithmIdentifierException e)
		{
			// An OID that has a mapping but that setAlgID does not support also ends up as
			// IllegalArgumentException.
			throw new IllegalArgumentException(e.toString());
		}
	}
	protected static final int DES_DEFAULT_LENGTH = 8;
	/**
	 * 24 bytes holds three 8-byte DES keys.
	 */
	protected static final int DES_EDE3_DEFAULT_LENGTH = 24;
	protected static final int RC2_DEFAULT_LENGTH = 16;
	/**
	 * 56 bytes is 448 bits.
	 */
	protected static final int BLOWFISH_DEFAULT_LENGTH = 56;
	protected static final int ARCFOUR_DEFAULT_LENGTH = 16;
	protected static final int AES128_DEFAULT_LENGTH = 16;
	protected static final int AES192_DEFAULT_LENGTH = 24;
	protected static final int AES256_DEFAULT_LENGTH = 32;
}
