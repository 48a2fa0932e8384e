package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.math.BigInt;

/**
 * Generates Diffie-Hellman key pairs from given or freshly generated parameters.
 */
public class DHKeyPairGenerator extends KeyPairGenerator {
	private DHParams params;
	/**
	 * generateKeyPair refuses to run until an initialize method has set this; setAlgID never sets
	 * it.
	 */
	private boolean initialized = false;
	
	private static final
	ASN1ObjectID dhOID = AlgID.dh.getOID();
	
	
	public KeyPair generateKeyPair() {
		if (!initialized)
			throw new IllegalStateException("The generator is not initialized.");

		BigInt m = params.getModulus();
		BigInt q = params.getSubgroupOrder();
		BigInt n = params.getGenerator();
		DHPrivateKey xA = null;
		DHPublicKey yA = null;
		int length = q.bitLength();
		// Pick a random x with 1 < x < q.
		BigInt x = null;

		// Draws repeat until 1 < x < q.
		do {
			x = rbs.randomBigInt(length);
		} while (x.compareTo(BigInt.ONE) <= 0 || x.compareTo(q) >= 0);
			
		BigInt y = n.modPow(x, m); // y = n^x mod m.
		
		yA = new DHPublicKey(y, params);
		xA = new DHPrivateKey(x, params);
		return new KeyPair(yA, xA);
	}
	
	
	/**
	 * Initializes the generator with given DH parameters and random bits source.
	 * @param p parameters for key generation algorithm
	 * @param rbs random bits source for generating keys
	 */
	public void initialize(DHParams p, RandomBitsSource rbs) {
		// Refuses moduli longer than 4096 bits.
		ExportKeyLength.checkLength(p.getP().bitLength(), ExportKeyLength.DH);
		params = p;
		setRandomBitsSource(rbs);
		initialized = true;
	}
	
	
	public void setAlgID(AlgorithmIdentifier algID)
	throws AlgorithmIdentifierException {
		if (!algID.getOID().equals(dhOID)) {
		    throw new AlgorithmIdentifierException
		    ("Unknown DH key algorithm identifier");
		} else {
		    ASN1Object ob = algID.getParameters();
		    // Parameters are taken only when present and not ASN1Null; otherwise the earlier
		    // parameters stay.
		    if (ob != null &&
		        ob.getClass() != ASN1Null.class) {
		        // An identifier read from DER holds the parameters as a sequence.
		        try {
		            params = (ob instanceof DHParams) ? (DHParams) ob
		                                              : new DHParams((ASN1Sequence) ob);
		        } catch (java.io.IOException e) {
		            throw new AlgorithmIdentifierException("Invalid DH parameters.");
		        } catch (ClassCastException e) {
		            throw new AlgorithmIdentifierException("Invalid DH parameters.");
		        }
		    }
                }
	}
	
	
	public String getAlgorithm() {
		return "Diffie-Hellman";
	}
	
	
	/**
	 * Generates parameters with a 160-bit prime Q and initializes
	 * the generator with them.
	 * @param n size (in bits) of prime P
	 * @param rbs random bits source
	 */
	public void initialize(int n, RandomBitsSource rbs) {
		// Uses a 160-bit subgroup order by default.
		initialize(n, 160, rbs);
	}
	
	
	/**
	 * Generates parameters of the given sizes and initializes
	 * the generator with them.
	 * @param L size (in bits) of prime P
	 * @param N size (in bits) of prime Q
	 * @param rbs random bits source
	 */
	public void initialize(int L, int N, RandomBitsSource rbs) {
	    DHParameterGenerator gen = new DHParameterGenerator();
	    gen.initialize(L, N, rbs);
	    DHParams p = gen.generateParameters();
	    initialize(p, rbs);
	}
	
}
