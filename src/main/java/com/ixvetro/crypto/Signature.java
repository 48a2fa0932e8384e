package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.OIDManager;

/**
 * The Signature class is the abstraction used to sign and verify data.
 *
 * <p>A signature can be computed either over a document held entirely in memory,
 * supplied with <code>setDocument</code>, or over a hash of the document supplied
 * with <code>setHash</code>.  The algorithm used is chosen with <code>setAlgID</code>.</p>
 * <pre>
 * <code>
 * PrivateKey pk = ...;
 * Signature sig = Signature.getInstance(pk);
 * sig.setDocument(document);
 * sig.setAlgID(algID);
 * byte[] signature = sig.sign();
 * </code>
 * </pre>
 *
 * @see AlgorithmIdentifier
 * @see PublicKey
 * @see PrivateKey
 */
public abstract class Signature
{
	protected byte[] document;
	protected byte[] signatureBytes;
	
	static
	{
		// Runs FIPS_140_2.powerUpSelfTest once, when this class is initialized, so it happens
		// before any factory or instance method below can run.
		FIPS_140_2.powerUpSelfTest();
	}

	/**
	 * Instances come from getInstance through Class.newInstance, so each plug-in subclass needs an
	 * accessible no-argument constructor or the factory reports an instantiation failure.
	 */
	protected Signature()
	{
	}
	// protocol specific functions....
	/**
	 * Set the private key used to sign.
	 * @param pk The private key, initialized and decoded.
	 */
	public abstract void setPrivateKey(PrivateKey pk) throws InvalidKeyException;
	/**
	 * Set the public key used to verify a signature.
	 * @param pk The public key of the signer, initialized and decoded.
	 */
	public abstract void setPublicKey(PublicKey pk) throws InvalidKeyException;
	// compute sigs
	/**
	 * Get the algorithm ID of the digest encryption algorithm.  The base implementation
	 * throws an IllegalStateException.
	 */
	public AlgorithmIdentifier getDigestEncryptionAlgID()
	{
		// Only subclasses that have a digest encryption algorithm override this.
		throw new IllegalStateException("Method not valid for " + this.getClass().getName());
	}
	/**
	 * Sign the document hash.
	 * @return The signature
	 */
	public abstract byte[] sign() throws SignatureException;
	// verify a signature
	public abstract boolean verify() throws AuthenticationException;
	// get the document and the signature in bytes.
	/**
	 * Get the document hashed or signed by the signature.
	 * @return The document bytes.
	 */
	public byte[] getDocument()
	{
		FIPS_140_2.assertReadyState();
		// Returns the stored array itself, not a copy.
		return document;
	}
	/**
	 * Set the document to be signed.  Any hash set before is cleared.
	 * @param doc The document to be signed
	 */
	public void setDocument(byte[] doc)
	{
		FIPS_140_2.assertReadyState();
		// setHash(null) runs before the document is stored, keeping the rule that setting a
		// document clears any hash set earlier.
		setHash(null);
		document = doc;
	}
	/**
	 * Provide a signature for Signature.verify() call.
	 * @param sig The signature bytes
	 */
	public void setSigBytes(byte[] sig)
	{
		FIPS_140_2.assertReadyState();
		// Stores the caller's array reference, so later changes to that array are seen by verify.
		signatureBytes = sig;
	}
	/**
	 * Get the signature for Signature.sign() call.
	 * @return The signature bytes
	 */
	public byte[] getSigBytes()
	{
		FIPS_140_2.assertReadyState();
		// Returns a copy, so callers cannot alter the stored signature.
		return signatureBytes.clone();
	}
	/**
	 * Does nothing in the base implementation.
	 */
	public void setRandomBitsSource(RandomBitsSource rbs)
	{
	}
	/**
	 * The name of this signature algorithm.
	 * @return The name of this algorithm
	 */
	public abstract String algName();
	/**
	 * Set the algorithm used to sign the document.
	 * @param hash The algorithm identifier
	 * @throws AlgorithmIdentifierException If the algorithm is not supported.
	 */
	public abstract void setAlgID(AlgorithmIdentifier hash) throws AlgorithmIdentifierException;
	/**
	 * Get the algorithm used to sign the document.
	 * @return The algorithm identifier
	 */
	public abstract AlgorithmIdentifier getAlgID();
	/**
	 * Sign a hash of the document.
	 * @param hash The hash of the document
	 */
	public abstract void setHash(byte[] hash);
	// create a signature object from the given entity.	
	/**
	 * Create a Signature instance which can be used to verify a signature with the given public key.
	 * This call will fail if there is no plug-in for the key's algorithm available.
	 * @param s The public key of the signer
	 */
	public static Signature getInstance(PublicKey s) throws AuthenticationException
	{
		FIPS_140_2.assertReadyState();
		OIDManager m = OIDManager.getOIDManager();
		// Looks up the "useSignature" mapping by the key's algorithm OID, not the "signature"
		// mapping used by getInstance(AlgorithmIdentifier).
		Class c = m.getMapping(s.getAlgID().getOID(), "useSignature");
		if (c == null)
		{
			throw new AuthenticationException("Can not find a signature algorithm for this key with " + s.getAlgID().getOID());
		};
		try
		{
			// A mapped class that is not a Signature fails the cast and surfaces as
			// AuthenticationException, like every other failure here.
			Signature ss = (Signature) c.newInstance();
			// The key is set before the instance is returned; a key the plug-in rejects becomes
			// AuthenticationException.
			ss.setPublicKey(s);
			return ss;
		}
		catch (IllegalAccessException e)
		{
			throw new AuthenticationException("Unable to instantiate " + c + ":" + e.toString());
		}
		catch (InstantiationException e)
		{
			throw new AuthenticationException("Unable to instantiate " + c + ":" + e.toString());
		}
		catch (ClassCastException e)
		{
			throw new AuthenticationException(e.toString());
		}
		catch (InvalidKeyException e)
		{
			throw new AuthenticationException(e.toString());
		}
	}
	/**
	 * Create a Signature instance which can be used to sign a document using the given private key.
	 * @param s The private key which will be used to compute the signature
	 */
	public static Signature getInstance(PrivateKey s) throws SignatureException
	{
		FIPS_140_2.assertReadyState();
		OIDManager m = OIDManager.getOIDManager();
		// Same "useSignature" lookup as the public-key factory, but every failure is reported as
		// SignatureException.
		Class c = m.getMapping(s.getAlgID().getOID(), "useSignature");
		if (c == null)
		{
			throw new SignatureException("Cannot find a signature algorithm for this key with " + s.getAlgID().getOID());
		};
		try
		{
			Signature ss = (Signature) c.newInstance();
			ss.setPrivateKey(s);
			return ss;
		}
		catch (IllegalAccessException e)
		{
			throw new SignatureException("Unable to instantiate " + c + ":" + e.toString());
		}
		catch (InstantiationException e)
		{
			throw new SignatureException("Unable to instantiate " + c + ":" + e.toString());
		}
		catch (ClassCastException e)
		{
			throw new SignatureException(e.toString());
		}
		catch (InvalidKeyException e)
		{
			throw new SignatureException(e.toString());
		}
	}
	/**
	 * Create a Signature instance from the given Algorithm Identifier.  This call will fail if there
	 * is no plug-in for this algorithm available.
	 * @param s The AlgorithmIdentifer of the desired signature algorithm.
	 */
	public static Signature getInstance(AlgorithmIdentifier s) throws AlgorithmIdentifierException
	{
		FIPS_140_2.assertReadyState();
		OIDManager m = OIDManager.getOIDManager();
		// Uses the "signature" mapping; no key is set, so the caller must set one before signing
		// or verifying.
		Class c = m.getMapping(s.getOID(), "signature");
		if (c == null)
		{
			throw new AlgorithmIdentifierException("No class found for " + s.getOID());
		}
		Signature ss;
		try
		{
			ss = (Signature) c.newInstance();
		}
		catch (IllegalAccessException e)
		{
			throw new AlgorithmIdentifierException("Unable to instantiate " + c + ":" + e.toString());
		}
		catch (InstantiationException e)
		{
			throw new AlgorithmIdentifierException("Unable to instantiate " + c + ":" + e.toString());
		}
		catch (ClassCastException e)
		{
			throw new AlgorithmIdentifierException("Class does not implement Signature.");
		}
		// Called outside the try, so an AlgorithmIdentifierException from the plug-in propagates
		// unchanged.
		ss.setAlgID(s);
		return ss;
	}
}
