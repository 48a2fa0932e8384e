package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.fips.KeyExportException;
import com.ixvetro.math.BigInt;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/**
    DSAPrivateKey is the class describing a DSA private key.

    @see    DSAParams
    @see    DSAPublicKey
    @see    DSA
*/

public class DSAPrivateKey implements PrivateKey, ASN1Object {

    private BigInt      x;
    private DSAParams   params;
    private ASN1ObjectID   algOID = DSA.dsaKeyOID;
    private boolean allowExport = true;

/** static initializer to call powerUpSelfTest() on first class use.*/
     static
     {
// Runs the module self-test once, when the class is first initialized, before any instance can be
// created or used.
FIPS_140_2.powerUpSelfTest();
     }

/**
     * clone() method to clone any previous execution state
     * @return new DSAPrivateKey containing clone of data
     */

    public Object   clone() {
 FIPS_140_2.assertReadyState();

      // Copies algOID and params by encoding them and parsing the bytes back, so the clone holds
      // its own parsed objects. The cached pkiBytes and keyContents stay null in the clone and are
      // rebuilt on demand.
      DSAPrivateKey     out = new DSAPrivateKey();

      try {
        if (algOID != null) {
          out.algOID = new ASN1ObjectID(Utils.toStream(algOID));
        }
      } catch (IOException e) {
        throw new StreamableOutputException(
          "Error writing algorithm identifier to stream");
      }

      try {
        if (params != null)
          out.params = new DSAParams(Utils.toStream(params));
      } catch (IOException e) {
        throw new StreamableOutputException(
          "Error writing key DSA parameters to stream");
      }

      if (x != null)
        out.x = BigInt.getInstance(x);

      // The export flag is carried over, so getEncoded, getContents and getX on the clone follow
      // the same setting as this key.
      out.allowExport = allowExport;

      return out;
    }

    /**
     * returns private key info fields in a human readable format
     */

    public String   toString() {
	FIPS_140_2.assertReadyState();


      // Only the parameters and the bit length of p are printed. The private value x never appears
      // in the string.
      return "params = {" + params + "}, bitLength = " + getBitLength();
    }

    /**
     * Stores the given x and params references as they are, with no checks. The public BigInteger
     * constructor routes here.
     */
    DSAPrivateKey(
        BigInt x,
        DSAParams params) {

	FIPS_140_2.assertReadyState();

      this.x = x;
      this.params = params;
      this.allowExport = true;
    }

	/**
     * Reads a DER-encoded PKCS#8 private key info into this instance.
	 */

   public void input(InputStream inputStream) throws IOException {
 // Expects a PrivateKeyInfo SEQUENCE in this order: version, AlgorithmIdentifier, key contents,
 // and optional attributes.
 FIPS_140_2.assertReadyState();

     ASN1SequenceInputStream pkiStream =
      new ASN1SequenceInputStream(inputStream);

    ASN1Integer  version = new ASN1Integer(pkiStream);
    // Only version 0 is accepted. Any other value raises VersionException.
    if (!version.equals(0))
      throw new VersionException(version.getValue(), 0);

    AlgorithmIdentifier algID = new AlgorithmIdentifier(pkiStream);
    ASN1Object  contents = null;

    ASN1Object privateKey = ASN1Utils.inputASN1Object(pkiStream);
    // The contents are either an OCTET STRING that wraps an encoded INTEGER x, or a bare SEQUENCE
    // in the old CDSA layout of p, q, g and x. Any other type is rejected.
    if (privateKey instanceof ASN1OctetString) {
      UnsyncByteArrayInputStream bais =
        new UnsyncByteArrayInputStream(((ASN1OctetString)privateKey).getValue());
      contents = ASN1Utils.inputASN1Object(bais);
    } else if (privateKey instanceof ASN1Sequence) {
      contents = privateKey;
    } else {
      throw new IOException("Invalid private key contents");
    }

    // skip optional attributes
    if (pkiStream.hasMoreData())
      new ASN1GenericConstructed(pkiStream);

    pkiStream.terminate();


    try {
      initialize(algID, contents);
      // initialize must run first, because it takes x from these objects. Afterwards the parsed
      // INTEGER that held the private value is erased. In the sequence form that is element 3, the
      // x position.
      if (contents instanceof ASN1Sequence) {
        ((ASN1Integer)((ASN1Sequence)contents).elementAt(3)).erase();
      } else
        ((ASN1Integer)contents).erase();
    } catch (AlgorithmIdentifierException e) {
      // Rewrapped as IOException so that input keeps its declared exception type.
      throw new IOException(e.toString());
    }
  }

    /**
       	This contructor initializes a DSAPrivateKey from a
       	DER-encoded PKI value
	
	@param inputStream The stream containing the DER-encoded private key
    */

    public DSAPrivateKey(InputStream inputStream) throws IOException {
      allowExport = true;
      input(inputStream);
    }

/**
	This constructor creates a DSAPrivateKey initialized with DER-encoded key
	information.

	@param in the file containing the DER-encoded private key
*/

      public DSAPrivateKey(File in) throws IOException {
      this(new FileInputStream(in));
  }

     public DSAPrivateKey() {
      allowExport = true;
  }

     /**
  Returns encoded key contents.
  @return    the encoded contents of the key
   */

    public  ASN1Object      getContents() {
        // Blocked unless export is allowed. Internal callers use getContentsInternal, which skips
        // this check and caches the integer.
        assertAllowExport();
        FIPS_140_2.assertReadyState();
        return new ASN1Integer(x);
    }

    /**
       Creates a private key from a BigInteger exponent.
       @param x  a BigInteger containing the private exponent
       @param params  the DSA parameters used to generate that exponent.
    **/

    public DSAPrivateKey(BigInteger x,
        DSAParams params) {
      this(BigInt.getInstance(x), params);
    }

    private byte[]      pkiBytes;
    /**
     * Builds the PKCS#8 encoding once and caches it: version 0, the AlgorithmIdentifier, and the x
     * INTEGER wrapped in an OCTET STRING. The cached array itself is returned, so callers in this
     * package must not modify it.
     */
    byte[]      getEncodedInternal() {
 FIPS_140_2.assertReadyState();

      if (pkiBytes == null) {
        ASN1Sequence      pki = new ASN1Sequence();

        // The version is always written as 0, the only value input accepts.
        pki.addElement(new ASN1Integer(0L));

        pki.addElement(getAlgID());

        ASN1OctetString   privateKey = new ASN1OctetString(
		Utils.toBytes(getContentsInternal()));

        pki.addElement(privateKey);

        pkiBytes = Utils.toBytes(pki);
      }

      return pkiBytes;
    }


    /** Erases current objects values from memory. Unlike finalize() this does
     * not rely on the garbage collector to recover memory. Instead it
     * immediately removes values from memory. It will also clear any cached
     * derivative values.
	 */

    public void   erase() {
      // Parameters are public, so only the reference is dropped. x is zeroed through its own
      // erase.
      if (params != null) {
//
//  the params values will be finalised later by the garbage collector
//
        params = null;
      }
      if (x != null) {
        x.erase();
        x = null;
      }

      // The cached encodings also contain x, so they are wiped together with it.
      eraseCache();

    }

/**
	This method returns the DSA Parameters of this private key.

	@return the DSA parameters for this private key.
    */

    public DSAParams    getParams() {
	FIPS_140_2.assertReadyState();
        return params;
    }

    /**
     * This method returns the private exponent of this DSA private key.
     * @return the private exponent
     */

    public BigInteger	getX() {
	assertAllowExport();
	FIPS_140_2.assertReadyState();
        // Fails with KeyExportException when export is disabled on this key or module-wide.
        return new BigInteger(x.toByteArray());
    }

/**
     Writes the instance of the private key to the specified OutputStream.
 @param out the OutputStream to write to.
 */

    public void     output(OutputStream out) throws IOException {
        // Goes through getEncoded, so output is subject to the same export check.
        out.write(getEncoded());
    }

  /**
     This method returns the AlgorithmIdentifier of this private key
     instance.
     @return the Algorithm Identifier of this private key
  */

    public AlgorithmIdentifier	getAlgID() {
       FIPS_140_2.assertReadyState();

        // Built on every call from the current algOID and params. Nothing is cached here.
        return new AlgorithmIdentifier(algOID, params);
    }

    /**
     * This method returns the algorithm for this private key instance.
     * @return the algorithm name of this private key
     */

    public String   getAlgorithm() {
        return "DSA";
    }

    /**
     * Erases as a fallback when erase was not called explicitly.
     */
    public void finalize() {
      erase();
    }

    /**
   This method sets the algorithm OID of the private key.

   @param algOID the OID for the key
    */

    public void setKeyAlgOID(ASN1ObjectID  algOID) {
	FIPS_140_2.assertReadyState();
   this.algOID = algOID;
   // The cached encoding embeds the OID, so it must be discarded.
   eraseCache();
    }

    /**
       	This constructor initializes a DSAPrivateKey from a
       	DER-encoded ASN1Sequence
	
	@param bcd The ASN1Sequence value containing the DER-encoded private key
    */

    public DSAPrivateKey(ASN1Sequence bcd) throws IOException {
      this(Utils.toStream(bcd));
    }

    public void setParams(DSAParams params) {
	FIPS_140_2.assertReadyState();

      this.params = params;
      // The cached encoding embeds the parameters, so it must be discarded.
      eraseCache();
    }

/**
 Read the DSAPrivateKey from the given input stream
 */

    public void readExternal(ObjectInput in) throws IOException,
                                                    ClassNotFoundException {
        FIPS_140_2.assertReadyState();
        byte[] data;
        try {
            // Expects a single byte[] object holding the DER encoding written by writeExternal.
            // Any other object type becomes InvalidInputException.
            data = (byte[])in.readObject();
        } catch (ClassCastException cce) {
            throw new InvalidInputException(cce);
        }

        InputStream is = new UnsyncByteArrayInputStream(data);

        input(is);
    }

    private void assertAllowExport() {
        // Export needs both the per-key flag and the module-wide FIPS setting.
        if (!getAllowExport() || !FIPS_140_2.getAllowKeyExport())
          throw new KeyExportException("Plaintext key export not allowed");
      }

    private ASN1Integer	keyContents;
    /**
     * Caches x as an ASN1Integer for encoding. eraseCache erases and drops it.
     */
    ASN1Object	getContentsInternal() {
 FIPS_140_2.assertReadyState();

      if (keyContents == null) {
        keyContents = new ASN1Integer(x);
      }
      return keyContents;
    }

    private void eraseCache() {
      if (pkiBytes != null) {
        // The bytes are zeroed before the reference is dropped, since they contain x.
        Utils.setArray(pkiBytes, (byte)0);
        pkiBytes = null;
      }
      if (keyContents != null) {
        keyContents.erase();
        keyContents = null;
      }
    }

    /**
		The number of bytes required to represent the key in
		its encoded form. @return the length of the encoded key
    */

    public int length() {
        // Uses the internal encoding, so length works even when export is disabled.
        return getEncodedInternal().length;
    }

  /**Provides access to the instance's format, PKCS#8 for private keys.
   * @return "PKCS#8"
   */
    public String getFormat() {
      return "PKCS#8";
    }

   /**
       Writes the instance of the private key to the specified
       object output stream by simply writing the encoded bytes
       to the stream.
    */

    public void writeExternal(ObjectOutput out) throws IOException {
       // Goes through getEncoded, so serialization throws KeyExportException when export is
       // disallowed.
       out.writeObject(getEncoded());
    }

   /**
       Returns this instance of the private key in its encoded form,
       using the format listed by getFormat(). This method returns a copy
       of the byte array representation of the key.
     */

    public byte[] getEncoded() {
     assertAllowExport();
        // Returns a copy, so callers cannot alter the cached encoding.
        return getEncodedInternal().clone();
    }

    /**
       @return This method returns the BigInt private exponent of this
       DSA private key.
     */

    BigInt getXInternal() {
	FIPS_140_2.assertReadyState();

        return x;
    }

    /** Handle a characteristic of the PrivateKeyInfo (PKI) encoding, in which the DSA parameters
   * are carried in the AlgID and the private exponent in the contents, or, for old CDSA
   * encodings, the contents carry both the parameters and the private exponent.
   * @param algID
   * @param contents
   * @throws AlgorithmIdentifierException
   * @throws InvalidInputException
   */
   public void initialize(AlgorithmIdentifier algID, ASN1Object contents)
        throws AlgorithmIdentifierException, InvalidInputException
    {
 FIPS_140_2.assertReadyState();
      // Wipes the previous x and the cached encodings before the new values are read.
      erase();

      algOID = algID.getOID();

      try {
        // The parameters are either already a DSAParams or a SEQUENCE that is parsed into one. A
        // parse failure or any other type leaves params null. That null later selects the CDSA
        // path or an error.
        ASN1Object algIDParams = algID.getParameters();

        if (algIDParams instanceof DSAParams) {
           params = (DSAParams)algIDParams;
        } else {
           params = new DSAParams((ASN1Sequence)algID.getParameters());
        }
      } catch (java.io.IOException e) {
         params = null;
      } catch (ClassCastException e) {
         params = null;
      }

//
//  Old CDSA encoding: old DSA OID, or DSA-with-SHA1 OID with a five element
//  sequence, and no parameters in the AlgID. The contents then carry
//  p, q, g and the private value.
//
      if ((algOID.equals(AlgID.dsaOld.getOID()) ||
                (algOID.equals(AlgID.dsaWithSHA1.getOID()) &&
                 (contents instanceof ASN1Sequence) &&
                 ((ASN1Sequence)contents).size() == 5)) &&
            params == null) {
        // In CDSA the contents are ordered p, q, g, x at indexes 0 to 3. A fifth element is not
        // read.
        ASN1Sequence  s = (ASN1Sequence)contents;
        try {
          params = new DSAParams(
                        ((ASN1Integer)s.elementAt(0)).getValue(),
                        ((ASN1Integer)s.elementAt(1)).getValue(),
                        ((ASN1Integer)s.elementAt(2)).getValue());
          x = ((ASN1Integer)s.elementAt(3)).getBigIntValue();
        } catch (ArrayIndexOutOfBoundsException e) {
          // Too few elements, or non-INTEGER entries, are reported as
          // AlgorithmIdentifierException.
          throw new AlgorithmIdentifierException("CDSA contents invalid.");
        } catch (ClassCastException e) {
          throw new AlgorithmIdentifierException("CDSA contents invalid.");
        }
      } else {
        // In the standard form the parameters can only come from the AlgorithmIdentifier.
        if (params == null)
          throw new AlgorithmIdentifierException("DSA parameters missing.");

        try {
          x = ((ASN1Integer)contents).getBigIntValue();
        } catch (ClassCastException e) {
          throw new InvalidInputException("Contents invalid.");
        }
      }
    }

    /** Access the key algorithm OID directly.
     * @return The key algorithm OID.
     */
    public ASN1ObjectID getKeyAlgOID()
    {
	FIPS_140_2.assertReadyState();

        return algOID;
    }
	/**
	 * Returns True if plaintext export of this private key is allowed.
	 */
	public boolean getAllowExport() {
      return allowExport;
  	}

    public int getBitLength() {
	FIPS_140_2.assertReadyState();

      // Returns 0 when no parameters or no p are set, for example on a key built with the
      // no-argument constructor.
      if (params == null || params.getP() == null)
        return 0;

      return params.getP().bitLength();
    }

        /** Sets the AllowExport property on this instance to the passed in value.
* @param allowExport Boolean value to set AllowExport property to.
*/
	public void setAllowExport(boolean allowExport) {
		this.allowExport = allowExport;
	}
  /**
    This constructor initializes a DSAPrivateKey from a
    DER-encoded byte array

    @param  in the DER encoded private key
  */

  public DSAPrivateKey(byte[] in) throws IOException {
    this(new UnsyncByteArrayInputStream(in));
  }
}
