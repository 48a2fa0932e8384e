package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.BigInt;
import com.ixvetro.utils.Utils;

/**
 * Diffie-Hellman key agreement.
 */
public class DHKeyAgreement extends KeyAgreement {
	
	private DHPrivateKey privateKey;
	private DHPublicKey publicKey;
	private static final ASN1ObjectID dhOID = AlgID.dh.getOID();
	
	public void setAlgID(AlgorithmIdentifier algID)
	throws AlgorithmIdentifierException {
		FIPS_140_2.assertReadyState();
		if (!algID.getOID().equals(dhOID))
			throw new AlgorithmIdentifierException
			("Not a Diffie-Hellman key agreement algorithm identifier.");
	}
	
	
	public void setPrivateKey(PrivateKey key)
	throws InvalidKeyException {
		FIPS_140_2.assertReadyState();
		if ((key instanceof DHPrivateKey) == false)
			throw new InvalidKeyException("The key is not a DHPrivateKey.");
		// Keys longer than 4096 bits are refused.
		ExportKeyLength.checkKeyLength(key, ExportKeyLength.DH);
		DHParams params = ((DHPrivateKey)key).getParams();
		// All three parameters are required because generateSecret compares them with the other
		// party's.
		if ((params == null) ||
		(params.getModulus() == null) ||
		(params.getSubgroupOrder() == null) ||
		(params.getGenerator() == null))
			throw new InvalidKeyException ("Missing parameters in the private key");
		privateKey = (DHPrivateKey) key;
	}
	
	
	/**
	 * Construct a key agreement object for the DH algorithm.
	 */
	public DHKeyAgreement() {}
	
	/**
	 * Construct a key agreement object for the DH algorithm, with
	 * local party private key and other party public key.
	 */
	public DHKeyAgreement(DHPrivateKey privateKey, DHPublicKey publicKey)
	throws InvalidKeyException {
		setPrivateKey(privateKey);
		setPublicKey(publicKey);
	}
	

	public PublicKey getPublicKey() {
		FIPS_140_2.assertReadyState();
		return publicKey;
	}
	
	
	public void setPublicKey(PublicKey key)
	throws InvalidKeyException {
		FIPS_140_2.assertReadyState();
		if ((key instanceof DHPublicKey) == false)
			throw new InvalidKeyException("The key is not a DHPublicKey.");
		ExportKeyLength.checkKeyLength(key, ExportKeyLength.DH);
		DHParams params = ((DHPublicKey)key).getParams();
		if ((params == null) ||
		(params.getModulus() == null) ||
		(params.getSubgroupOrder() == null) ||
		(params.getGenerator() == null))
			throw new InvalidKeyException ("Missing parameters in the public key");
	    publicKey = (DHPublicKey) key;
	}
	
	
	public AlgorithmIdentifier getAlgID() {
		FIPS_140_2.assertReadyState();
		return new AlgorithmIdentifier (dhOID, false);
	}
	
	
	/**
	 * Construct a key agreement object for the DH algorithm, with
	 * local party private key.
	 */
	public DHKeyAgreement(DHPrivateKey key) throws InvalidKeyException {
		setPrivateKey(key);
	}
	
	
	/**
	 * Construct a key agreement object for the DH algorithm, with
	 * other party public key.
	 */
	public DHKeyAgreement(DHPublicKey key) throws InvalidKeyException {
		setPublicKey(key);
	}

	
	public String algName() {
		return "Diffie-Hellman";
	}
	
	
	public byte[] generateSecret()
	throws KeyAgreementException {
		FIPS_140_2.assertReadyState();
		if (privateKey == null)
			throw new IllegalStateException
			("Local party private key is not set yet.");
		if (publicKey == null)
			throw new IllegalStateException
			("Other party public key is not set yet.");
		
		// Lengths are checked again at agreement time.
		ExportKeyLength.checkKeyLength(privateKey, ExportKeyLength.DH);
		ExportKeyLength.checkKeyLength(publicKey, ExportKeyLength.DH);

		DHParams privateParams = privateKey.getParams();
		DHParams publicParams = publicKey.getParams();
		
		BigInt p = privateParams.getModulus();
		BigInt g = privateParams.getGenerator();
		BigInt q = privateParams.getSubgroupOrder();
		
	    // Both keys must share identical modulus, generator and subgroup order, or no secret is
	    // computed.
	    if ((p.compareTo(publicParams.getModulus()) != 0) ||
	        (g.compareTo(publicParams.getGenerator()) != 0) ||
	        (q.compareTo(publicParams.getSubgroupOrder()) != 0))
	    	throw new KeyAgreementException
	    	("Mismatched parameters for local party private key and other party public key");
	    
	    // The other party's y must lie in 2..p-2 and in the subgroup of order q, so y^q = 1 mod p.
	    BigInt y = publicKey.getYInternal();
	    if ((y.compareTo(BigInt.ONE) <= 0) || (y.compareTo(p.subtract(BigInt.ONE)) >= 0) ||
	        (y.modPow(q, p).compareTo(BigInt.ONE) != 0))
	    	throw new KeyAgreementException("Invalid public value of the other party");
	    // The shared secret is z = y^x mod p, using the other party's y and the local x.
	    BigInt z = y.modPow(privateKey.getXInternal(), p);
	    // A result of 1 is refused as well.
	    if (z.compareTo(BigInt.ONE) == 0)
	    	throw new KeyAgreementException
	    	("A trivial secret value was generated");
	    
	    return Utils.toByteArray(z);
	}
}
