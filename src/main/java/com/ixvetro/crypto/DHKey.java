package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *Abstract super class implemented by DH public and private keys.
 */

public abstract class DHKey implements Key, ASN1Object {

	/** Runs the FIPS 140-2 power-up self test.
	 */
	static {
		// Runs the self test when the class is loaded, before any DH key is used.
		FIPS_140_2.powerUpSelfTest();
	}

	/** Diffie-Hellman domain parameters.*/
	protected DHParams params;
	
	
	public void writeExternal(ObjectOutput out)
	throws IOException {
		// Serialized as its encoded bytes; readExternal expects exactly one byte array.
		out.writeObject(getEncoded());
	}

	
	public abstract void setParams(DHParams p);
	
		public int getBitLength() {
		FIPS_140_2.assertReadyState();
		// Returns 0 when the parameters or p are missing.
		if(params != null && params.getP() != null)
			return params.getP().bitLength();
		else
			return 0;
	}

	public abstract Object clone();
	

		public DHParams getParams() {

		FIPS_140_2.assertReadyState();
		return params;
	}
	

	/** Constructs a key without parameters. */
	protected DHKey() {
	    params = null;
	}

	/**
	 * algorithm name.
	 * @return algorithm name.
	 */
		public String getAlgorithm() {
	    return "Diffie-Hellman";
	}

	
	public void readExternal(ObjectInput in)
	throws IOException, ClassNotFoundException {

		FIPS_140_2.assertReadyState();
		byte[] encoded;
		try {
			// Any object other than a byte array fails the cast and is reported as
			// InvalidInputException.
			encoded = (byte [])in.readObject();
		} catch (ClassCastException e) {
			throw new InvalidInputException(e);
		}
		input(new UnsyncByteArrayInputStream(encoded));
	}
	
	
	/**
	 * Constructs the object with parameters.
	 */
	protected DHKey(DHParams params) {
		this.params = params;
	}
	
	/**
	 * Constructs the object with parameters in DER form.
	 */
	protected DHKey(InputStream p) throws IOException {
		// Parameters are set by the subclass decoding in input.
		input(p);
	}

}
