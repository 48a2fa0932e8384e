package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.BigInt;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * DSAPublicKey is the class containing a DSA public key.
 * It provides methods to manipulate and create DSA public keys.
 *
 * @see DSAParams
 * @see DSAPrivateKey
 * @see DSA
 */


public class DSAPublicKey implements PublicKey, ASN1Object {

    private DSAParams   params;
    private BigInt y;
    private ASN1ObjectID algOID = DSA.dsaKeyOID;

	public DSAPublicKey() {
    }

/** static initializer to call powerUpSelfTest() on first class use.
*/
     static
     {
// Runs the module self-test once, when the class is first initialized.
FIPS_140_2.powerUpSelfTest();
     }

/**
 * clone() method to clone any previous execution state
 * @return new DSAPublicKey containing clone of data
 */

    public Object clone() {
 FIPS_140_2.assertReadyState();


      // Copies algOID and params by encoding and re-parsing them. spkiBytes is not copied and is
      // rebuilt on demand.
      DSAPublicKey     out = new DSAPublicKey();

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

      if (y != null)
        out.y = BigInt.getInstance(y);

      return out;
    }

  /**
   * @return String containing human viewable contents of y and params
   */
    public String   toString() {
	FIPS_140_2.assertReadyState();


      // y and the parameters are public data, so both are printed.
      return "y = " + y + ", params = {" + params + "}";
    }

/**
	This contructor initializes a DSAPublicKey from a
    DER-encoded SubjectPublicKeyInfo value

    @param keyData The stream containing the DER-encoded public key
*/

    public DSAPublicKey(InputStream keyData) throws IOException {
      // Parses a SubjectPublicKeyInfo: an AlgorithmIdentifier followed by a BIT STRING whose
      // payload is a DER INTEGER y.
      input(keyData);
    }


/**
 This contructor initializes a DSAPublicKey from a
 DER-encoded ASN1Sequence

 @param bcs  The ASN1Sequence value containing the DER-encoded public key
 */

    public DSAPublicKey(ASN1Sequence bcs) throws IOException {
      this(Utils.toStream(bcs));
    }

    /**
       This constructor creates a DSAPublicKey from a BigInt public value.

       @param  y  BigInt materialization of unsigned y.
       @param  params the DSA parameters used with this key

    **/

    DSAPublicKey(BigInt y, DSAParams params) {
	// Stores the given references as they are, with no checks.
	FIPS_140_2.assertReadyState();

      this.y = y;
      this.params = params;
    }

    public DSAPublicKey(BigInteger y,
        DSAParams params) {
      this(BigInt.getInstance(y), params);
    }

/**
 * Provides access to the instance's format, this is "X.509" for public keys.
 * @return "X.509"
 */

    public String   getFormat() {
        return "X.509";
    }

   private byte[] spkiBytes;

   /**
    * Builds the SubjectPublicKeyInfo once and caches it: SEQUENCE { SEQUENCE { algOID, params },
    * BIT STRING(INTEGER y) }. The cached array itself is returned, not a copy.
    */
   public byte[]  getEncoded() {
 FIPS_140_2.assertReadyState();

    if (spkiBytes == null) {
      ASN1Sequence  out = new ASN1Sequence();
      ASN1Sequence  keyAlgID = new ASN1Sequence();

      keyAlgID.addElement(algOID);
      // The parameters go directly into the AlgorithmIdentifier. initialize reads them back as a
      // SEQUENCE.
      keyAlgID.addElement(params);

      out.addElement(keyAlgID);
      out.addElement(new ASN1BitString(Utils.toBytes(getContents())));

      spkiBytes =  Utils.toBytes(out);
    }

    return spkiBytes;
  }

    /**
       Parses the DER-encoded SubjectPublicKeyInfo
    */

    public void     input(ASN1Sequence pki) throws IOException {
        input(Utils.toStream(pki));
    }

/**
 * Access to the bit length of the underlying P BigInteger
 * @return integer representing number of bits
 */

     public int getBitLength() {
 FIPS_140_2.assertReadyState();

       // Returns 0 when no parameters or no p are set.
       if (params == null || params.getP() == null)
         return 0;

       return params.getP().bitLength();
     }

   /**
    *Erases current objects values from memory. Unlike finalize() this is
    * not left to the garbage collector, but ensures immediate removal. Also
    * clears any cached derivative values.

    */

    public void     erase() {
      // The public values are only dereferenced.
      if (params != null) {
      //
      //  the params values will be finalised later by the garbage collector
      //
        params = null;
      }

      if (y != null) {
        y = null;
      }

      // The cached encoding depends on algOID, params and y.
      spkiBytes = null; //  clear any cached values

    }

     public DSAPublicKey(byte[] in) throws IOException {
      this(new UnsyncByteArrayInputStream(in));
    }

    /**
       Reads the public key from the encoded bytes read from the ObjectInput.
       The bytes are expected to contain an x.509 SubjectPublicKeyInfo
     */

    public void readExternal(ObjectInput in) throws IOException,
                                                    ClassNotFoundException {
 FIPS_140_2.assertReadyState();

        byte[] data;
        try {
          // Expects the byte[] that writeExternal wrote. Any other object becomes
          // InvalidInputException.
          data = (byte[])in.readObject();
        } catch (ClassCastException cce) {
          throw new InvalidInputException(cce);
        }

        InputStream is = new UnsyncByteArrayInputStream(data);

       input(is);
    }

    /**
       @return This method returns the public value as an ASN1Integer
    */

    public ASN1Object   getContents() {
 FIPS_140_2.assertReadyState();

        // No export check applies, since y is public. A new integer is created on each call.
        return new ASN1Integer(y);
      }

  /**
       Writes the instance of the public key to the specified
       object output stream by simply outputting the bytes
       returned by  getEncoded() to the stream.
       @param out is the ObjectOutput stream to write keyinfo to.
    */

    public void writeExternal(ObjectOutput out) throws IOException {
      out.writeObject(getEncoded());
    }

  public void finalize() {
      erase();
    }

    /**
 @return This method returns the BigInt public value of the public key
    */

    BigInt getYInternal() {
	FIPS_140_2.assertReadyState();

        return y;
    }


    public void input(InputStream in) throws IOException {
	FIPS_140_2.assertReadyState();

        ASN1SequenceInputStream pki = new ASN1SequenceInputStream(in);

        AlgorithmIdentifier key = new AlgorithmIdentifier(pki);


        // The BIT STRING payload is parsed as a standalone DER INTEGER holding y.
        ASN1Integer bs = new ASN1Integer(new UnsyncByteArrayInputStream(ASN1BitString.inputValue(pki)));
        pki.terminate();

        try {
          initialize(key, bs);
        } catch (AlgorithmIdentifierException e) {
          // Rewrapped as IOException so that input keeps its declared exception type.
          throw new IOException(e.toString());
        }
    }



    /**
     * This method returns the public value of this public key
     *
     * @return The public value
     */


    public BigInteger   getY() {
        // Public value, so there is no export check.
        return new BigInteger(getYInternal().toByteArray());
    }

    /**
       @return This method returns the initialized AlgorithmIdentifier
       of the public key.
      */


    public AlgorithmIdentifier	getAlgID() {
	FIPS_140_2.assertReadyState();
        return new AlgorithmIdentifier(algOID, params);
    }

    /**
       The number of bytes required to represent the key in its encoded form.
       @return the length of the DER encoded key
    **/

    public int     length() {
       // Encodes and caches on first use.
       return getEncoded().length;
    }

    /**
       Writes the instance of the public key to the specified
       output stream by simply outputting the bytes
       returned by  getEncoded() to the stream.
    */

    public void     output(OutputStream out) throws IOException {
      out.write(getEncoded());
    }

    /**
       	This method returns the algorithm for this public key.

	@return the algorithm name of this public key.
      */

    public String   getAlgorithm() {
        return "DSA";
    }

 /**
       This method sets the algorithm OID of the public key.

      @param  algOID the OID of the public key
    **/

    public void setKeyAlgOID(ASN1ObjectID algOID) {
	FIPS_140_2.assertReadyState();
        this.algOID = algOID;
    spkiBytes = null; //  clear any cached information
    }

/**
	@return This method returns the algorithm OID of the public key.
*/

    public ASN1ObjectID getKeyAlgOID() {
	FIPS_140_2.assertReadyState();
        return algOID;
    }


    /** Handle a characteristic of the Subject Public Key Info (SPKI) encoding, in which the DSA parameters
     *  must be encoded in the algorithm identifier, in addition to the public value.

      @param    key the algorithm identifier
      @param    val the public value
     */

    public void initialize(AlgorithmIdentifier key, ASN1Object val)
                            throws AlgorithmIdentifierException,
                                   InvalidInputException
        {
	FIPS_140_2.assertReadyState();

          // Unlike the private key, the parameters are mandatory here and there is no CDSA
          // fallback. A non-SEQUENCE or unparsable parameter field raises
          // AlgorithmIdentifierException.
          algOID = key.getOID();

          try {
            params = new DSAParams((ASN1Sequence)key.getParameters());
          } catch (java.io.IOException e) {
            throw new AlgorithmIdentifierException("Invalid DSA parameters.");
          } catch (ClassCastException e) {
            throw new AlgorithmIdentifierException("Invalid DSA parameters.");
          }

          if (params == null)
            throw new AlgorithmIdentifierException("DSA parameters missing.");

          try {
	    y = ((ASN1Integer)val).getBigIntValue();
          } catch (ClassCastException e) {
            throw new InvalidInputException("Contents invalid.");
          }

          // algOID, params and y have all been replaced, so the old encoding no longer applies.
          spkiBytes = null; //  clear any cached information
    }





    public void setParams(DSAParams params) {
	FIPS_140_2.assertReadyState();

      this.params = params;
      spkiBytes = null; //  clear any cached information
    }


    /**
       @return This method returns the DSA parameters associated
       with this DSA public key instance.
      */

    public DSAParams getParams() {
	FIPS_140_2.assertReadyState();
        return params;
    }

    /**
	Returns True if plaintext export of this key is allowed.
     */
    public boolean getAllowExport() {
      // Always true for public keys. There is no export flag to set.
      return true;
    }
}
