/*
 * Holds a symmetric cipher key as a private byte array, with an optional algorithm identifier and
 * a per-key export flag. Bytes are copied in by setBytes and copied out by getBytes and
 * getEncoded. Plaintext export through getBytes, getEncoded and writeExternal passes only when
 * both the key's flag and the module-wide FIPS setting allow it. Serialization writes a sequence
 * of an optional AlgorithmIdentifier followed by an OCTET STRING, and readExternal parses that
 * same layout. Most methods first assert the FIPS ready state; the static block runs the power-up
 * self test when the class loads.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.fips.KeyExportException;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A class representing a symmetric cipher key.
 */
public class SymmetricKey implements com.ixvetro.crypto.Key
{
	private AlgorithmIdentifier algID;
	private byte[] keyBytes;
	/**
	 * Defaults to true; clone copies it, and readExternal leaves it as it was.
	 */
	private boolean allowExport = true;
	
	static
	{
		FIPS_140_2.powerUpSelfTest();
	}
	
	/**
	 * Hands back the internal array itself, not a copy, and it is null after erase.
	 */
	byte[] getRawKeyBytes()
	{
		FIPS_140_2.assertReadyState();
		return keyBytes;
	}
	byte[] getKeyBytes()
	{
		return getRawKeyBytes();
	}
	public String getFormat()
	{
		return "RAW";
	}
	/**
	 * Zero-length key with no algorithm, so keySize returns 0 and getAlgorithm returns null.
	 */
	public SymmetricKey()
	{
		this(new byte[0]);
	}
	public SymmetricKey(byte[] bytes, AlgorithmIdentifier alg)
	{
		setBytes(bytes);
		algID = alg;
	}
	public SymmetricKey(byte[] bytes)
	{
		this(bytes,null);
	}
	/**
	 * Both checks must be true, otherwise KeyExportException is thrown.
	 */
	protected void assertAllowExport()
	{
		if (!(getAllowExport() && FIPS_140_2.getAllowKeyExport()))
		{
			throw new KeyExportException("Plaintext key export not allowed");
		}
	}
	/**
	 * Zeroes the old array before dropping the reference; a second call does nothing because of
	 * the null check.
	 */
	public void erase()
	{
		if (keyBytes != null)
		{
			Utils.setArray(keyBytes,(byte) 0);
			keyBytes = null;
		}
	}
	public byte[] getBytes()
	{
		assertAllowExport();
		return getRawKeyBytes().clone();
	}
	/**
	 * Returns the raw key bytes (format "RAW"), with the same export check as getBytes.
	 */
	public byte[] getEncoded()
	{
		return getBytes();
	}
	public void setBytes(byte[] bytes)
	{
		FIPS_140_2.assertReadyState();
		// The previous key is zeroed first; a null argument leaves keyBytes null, and storing a
		// copy means later changes to the caller's array do not alter the key.
		erase();
		if (bytes != null) keyBytes = bytes.clone();
	}
	public void setAlgID(AlgorithmIdentifier id)
	{
		FIPS_140_2.assertReadyState();
		algID = id;
	}
	public void setAllowExport(boolean b)
	{
		allowExport = b;
	}
	public boolean getAllowExport()
	{
		return allowExport;
	}
	public String getAlgorithm()
	{
		FIPS_140_2.assertReadyState();
		// Only the mode-independent family name is given; for example, both aes192_CBC and
		// aes192_ECB yield "AES".
		if (algID == null) return null;
		ASN1ObjectID id = algID.getOID();
		if (id.equals(AlgID.desCBC.getOID()) || id.equals(AlgID.desECB.getOID()))
		{
			return "DES";
		}
		else if (id.equals(AlgID.DES_EDE3_CBC.getOID()) || id.equals(AlgID.DES_EDE3_ECB.getOID()))
		{
			return "DES-EDE";
		}
		else if (id.equals(AlgID.aes128_CBC.getOID()) || id.equals(AlgID.aes128_ECB.getOID()) ||
			id.equals(AlgID.aes192_CBC.getOID()) || id.equals(AlgID.aes192_ECB.getOID()) ||
			id.equals(AlgID.aes256_CBC.getOID()) || id.equals(AlgID.aes256_ECB.getOID()))
		{
			return "AES";
		}
		else if (id.equals(AlgID.RC4.getOID()))
		{
			return "RC4";
		}
		else if (id.equals(AlgID.BLOWFISH.getOID()) || id.equals(AlgID.blowfishCBC.getOID()) 
			|| id.equals(AlgID.blowfishECB.getOID()))
		{
			return "Blowfish";
		}
		else if (id.equals(AlgID.RC2_CBC.getOID()))
		{
			return "RC2";
		}
		else
		{
			// unknown algorithm: describe it by its identifier
			return algID.toString();
		}
	}
	/**
	 * Get the size of this key in bytes.
	 * @return The size of this key in bytes.
	 */
	public int keySize()
	{
		FIPS_140_2.assertReadyState();
		if (keyBytes == null) return 0;
		return keyBytes.length;
	}
	public int getBitLength()
	{
		FIPS_140_2.assertReadyState();
		if (keyBytes == null) return 0;
		// A 24-byte key gives 8 * 24 = 192 bits.
		return 8 * keyBytes.length;
	}
	/**
	 * Does a bytewise comparison of keys.
	 */
	public boolean equals(Object obj)
	{
		FIPS_140_2.assertReadyState();
		if (this == obj) return true;
		// Only the key bytes are compared, so two keys with equal bytes but different algorithm
		// identifiers or export flags are equal.
		if ((obj == null) || !(obj instanceof SymmetricKey)) return false;
		byte[] localBytes = ((SymmetricKey) obj).getRawKeyBytes();
		if (!Utils.areEqual(localBytes, getRawKeyBytes())) return false;
		return true;
	}
	public String toString()
	{
		FIPS_140_2.assertReadyState();
		StringBuffer sb = new StringBuffer();
		sb.append('{');
		sb.append("algID=");
		sb.append(String.valueOf(algID));
		sb.append(", ");
		sb.append("bitLength=");
		sb.append(getBitLength());
		sb.append('}');
		return sb.toString();
	}
	public AlgorithmIdentifier getAlgID()
	{
		FIPS_140_2.assertReadyState();
		return algID;
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		FIPS_140_2.assertReadyState();
		byte[] buffer;
		ASN1SequenceInputStream is;
		//  bytes  => SEQUENCE[, AlgorithmIdentifier] , OCTET STRING
		try
		{
			// A stream object that is not a byte array is reported as InvalidInputException.
			buffer = (byte[]) in.readObject();
		}
		catch (ClassCastException e)
		{
			throw new InvalidInputException(e);
		}
		is = new ASN1SequenceInputStream(new UnsyncByteArrayInputStream(buffer));
		// tag 16 is an ASN.1 SEQUENCE, i.e. an AlgorithmIdentifier is present
		if (is.getCurrentTag() == 16)
		{
			algID = new AlgorithmIdentifier(is);
		}
		else
		{
			algID = null;
		}
		// The OCTET STRING must come next, whether or not an identifier was read, and terminate
		// then closes the sequence.
		keyBytes = ASN1OctetString.inputValue(is);
		is.terminate();
	}
	public void writeExternal(ObjectOutput os) throws IOException
	{
		FIPS_140_2.assertReadyState();
		// output format: SEQUENCE[, AlgorithmIdentifier] , OCTET STRING
		assertAllowExport();
		ASN1Sequence seq = new ASN1Sequence();
		if (algID != null)
		{
			seq.addElement(algID);
		}
		seq.addElement(new ASN1OctetString(keyBytes));
		os.writeObject(Utils.toBytes(seq));
	}
	public Object clone()
	{
		FIPS_140_2.assertReadyState();
		SymmetricKey sk = new SymmetricKey();
		try
		{
			if (algID != null)
			{
				// Encodes the identifier and parses it back, so the clone has its own
				// AlgorithmIdentifier object.
				sk.algID = new AlgorithmIdentifier(Utils.toStream(algID));
			}
		}
		catch (IOException e)
		{
			throw new StreamableOutputException("Error writing algorithm identifier to stream");
		}
		if (keyBytes != null)
		{
			sk.keyBytes = keyBytes.clone();
		}
		sk.allowExport  = allowExport;
		return sk;
	}
	/**
	 * Zeroes the key bytes when the object is finalized.
	 */
	public void finalize()
	{
		erase();
	}
}
