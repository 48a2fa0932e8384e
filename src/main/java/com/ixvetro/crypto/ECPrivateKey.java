package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.fips.KeyExportException;
import com.ixvetro.math.BigInt;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Elliptic curve private key.
 */
public class ECPrivateKey extends ECKey implements PrivateKey {
  /**
   * Get private value.
   * @return this private key's private value d.
   */
  BigInt getPrivateValue() {
    // Package-private access to d skips the export check that getD makes. Only the self-test state
    // is checked, so code in this package can still use d when export is off.
    FIPS_140_2.assertReadyState();
    return privateValue;
  }
  /**
   * Cache of the ASN.1 contents.
   */
  private ASN1Integer contentsCache;
  /**
   * Cache of encoding.
   */
  private byte[] encodingCache;
  
  /**
   * EC private key value d.
   */
  private BigInt privateValue;
  /**
   * Is this key exportable? If not, export attempts throw a
   * KeyExportException.
   */
  private boolean allowExport=true;
  /**
   * Set this key's export state.
   * @param allowExport If true, and FIPS 140-2 allows, key export should be
   * allowed.
   */
  public void setAllowExport(boolean allowExport) {
    this.allowExport=allowExport;
  }
  /**
   * Is this key exportable?
   * @return If true, current allows key export.
   */
  public boolean getAllowExport() {
    return allowExport;
  }

  /**
   * Check if export is allowed.
   */
  private void checkExportAllowed() {
    // Export needs both this key's flag and the global FIPS setting. If either is false, the
    // method throws.
    if (getAllowExport() && FIPS_140_2.getAllowKeyExport())
      return;
    throw new KeyExportException("Plaintext key export not allowed");
  }
  /**
   * Empty constructor will result in an unusable key - this is for internal
   * use.
   */
  public ECPrivateKey() {
    super();
  }
  /**
   * Construct from an EC parameters and a BigInteger value.
   * @param v The private key. The value should be between one and the order
   * of the base point, and the order should be set in the ECParams.
   * @param params_ The EC parameters.
   */
  public ECPrivateKey(BigInteger v, ECParams params_) {
    this(BigInt.getInstance(v),params_);
  }
  /**
   * Construct from an EC parameters and a BigInt value.
   * @param v The private key. The value should be between one and the order
   * of the base point, and the order should be set in the ECParams.
   * @param params_ The EC parameters.
   */
  ECPrivateKey(BigInt v, ECParams params_) {
    super(params_);
    BigInt ord=params_.getOrderBigInt();
    // d must lie in [1, order-1], so params_ must carry the base point order. With order 7, for
    // example, values 1 to 6 pass, while 0 and 7 throw.
    if((v.compareTo(ECC.ONE)<0) || (v.compareTo(ord)>=0))
      throw new IllegalArgumentException("Invalid private key value");
    privateValue=v;
  }
  /**
   * Construct from an ASN.1 object identifier value for an EC key
   * parameters, and a BigInteger value.
   * @param v The private key. The value should be between one and the order
   * of the base point, and the order should be set in the ECParams.
   * @param algParams An object identifier for the parameters.
   */
  public ECPrivateKey(BigInteger v, ASN1ObjectID algParams) {
    this(BigInt.getInstance(v),algParams);
  }
  /**
   * Construct from an ASN.1 object identifier value for an EC key
   * parameters, and a BigInt value.
   * @param v The private key. The value should be between one and the order
   * of the base point, and the order should be set in the ECParams.
   * @param algParams An object identifier for the parameters.
   */
  ECPrivateKey(BigInt v, ASN1ObjectID algParams) {
    super(algParams);
    privateValue=v;
  }
  /**
   * Initialize this object from a stream representing a BER encoded key.
   * @param s The stream to parse.
   * @exception IOException if an error occurs while reading the stream.
   */
  public ECPrivateKey(InputStream s) throws IOException {
    super(s);
  }
  /**
   * Initialize this object from a stream representing a BER encoded key.
   * @param s The stream to parse.
   * @exception IOException if an error occurs while reading the stream.
   */
  public void input(InputStream s) throws IOException {
    FIPS_140_2.assertReadyState();
    // Elements of the wrong ASN.1 type raise ClassCastException. That, and a bad algorithm
    // identifier, are both rethrown as InvalidInputException.
    try {
      // Expected layout: SEQUENCE { INTEGER version, AlgorithmIdentifier, OCTET STRING }.
      ASN1Sequence seq = new ASN1Sequence(s);
      ASN1Integer tmp1 = (ASN1Integer)seq.elementAt(0);
      // Only version 0 is accepted. Any other value throws with the found and the expected
      // version.
      if (!tmp1.equals(0)) { // version
        throw new VersionException(tmp1.getValue(),0);
      }
      AlgorithmIdentifier algID = new AlgorithmIdentifier(
				      (ASN1Sequence)seq.elementAt(1));
      // The octet string holds a second, nested encoding: the INTEGER d. It is parsed as its own
      // object.
      ASN1Object obj = ASN1Utils.inputASN1Object(
			   ((ASN1OctetString)seq.elementAt(2)).getValue());
      // initialize reads d from the parsed integer before that temporary object is erased on the
      // next line.
      initialize(algID,obj);
      ((ASN1Integer)obj).erase();
    }
    catch (AlgorithmIdentifierException e) {
      throw new InvalidInputException(e.toString());
    }
    catch (ClassCastException e) {
      throw new InvalidInputException(e.toString());
    }
  }
  /**
   * Sets up the state of this key based on the specified algorithm
   * identifier and contents.
   * @param algID The algorithm identifier.
   * @param obj The ASN.1 representation of the contents.
   * @exception AlgorithmIdentifierException if <i>algID</i> is invalid.
   * @exception InvalidInputException if <i>obj</i> is invalid.
   */
  public void initialize(AlgorithmIdentifier algID, ASN1Object obj)
	throws AlgorithmIdentifierException, InvalidInputException {
    FIPS_140_2.assertReadyState();
    // Only the ecKey identifier is accepted, whatever its parameters.
    if (!AlgID.ecKey.getOID().equals(algID.getOID()))
      throw new AlgorithmIdentifierException("Wrong algorithm identifier"
	+ " for EC key");
    try {
      ASN1Object algParams = algID.getParameters();
      // When parameters are absent or NULL, the current params and paramsOID stay as they are.
      // This is the case written by encoding form 2.
      if ((algParams != null)
	&& !(algParams instanceof ASN1Null)) {
	// Explicit parameters name no curve, so an OID from an earlier key is dropped.
	paramsOID = null;
	// A named-curve OID is looked up and also kept in paramsOID, so form 1 can write it back.
	if (algParams instanceof ASN1ObjectID) {
	  paramsOID = (ASN1ObjectID)algParams;
	  params = ECParams.getECParams(paramsOID);
	}
	else if (algParams instanceof ECParams) {
	  params = (ECParams)algParams;
	}
	else {
          // Any other object must be an explicit parameters sequence, which is re-parsed through a
          // stream. Another type becomes AlgorithmIdentifierException through the catch below.
          params = new ECParams(
                    Utils.toStream((ASN1Sequence)algParams));
	}
      }
    }
    catch (IOException e) {
      throw new AlgorithmIdentifierException("Invalid EC parameters.");
    }
    catch (ClassCastException e) {
      throw new AlgorithmIdentifierException("Invalid EC parameters.");
    }
    // Now set key.
    try {
      // Contents that are not an INTEGER are reported as InvalidInputException.
      ASN1Integer t1 = (ASN1Integer)obj;
      privateValue=t1.getBigIntValue();
    }
    catch (ClassCastException e) {
      throw new InvalidInputException("Contents invalid.");
    }
    // Drops the cached contents and encoding so nothing built from the previous key is reused.
    onParamsChanged();
  }
  /**
   * Erase private data.
   */
  public void erase() {
    // After erase the key is unusable until re-initialized. paramsOID and the export flag are not
    // touched.
    params = null;
    if (privateValue != null) {
      privateValue.erase();
      privateValue = null;
    }
    clearCache();
  }
  /**
   * This clears any cached data we may have.
   */
  private void clearCache() {
    if (encodingCache != null) {
      // The cached encoding contains d, so it is zeroed before the reference is dropped.
      Utils.setArray(encodingCache, (byte)0);
      encodingCache = null;
    }
    if (contentsCache != null) {
      contentsCache.erase();
      contentsCache = null;
    }
  }
  /**
   * Return deep copy of this key.
   */
  public Object clone() {
    FIPS_140_2.assertReadyState();
    // The copy starts empty. Caches are not copied; they are rebuilt on demand from the copied
    // fields.
    ECPrivateKey k = new ECPrivateKey();
    try {
      if (paramsOID!=null) {
        // The OID and parameters are copied by writing them out and parsing them back, so the copy
        // shares no parameter objects with this key.
        k.paramsOID =
          new ASN1ObjectID(Utils.toStream(paramsOID));
      }
      if (params!=null) {
        k.params =
          new ECParams(Utils.toStream(params));
      }
    } catch (IOException e) {
      // The round trip is in memory, so an IOException here is turned into an unchecked exception.
      throw new StreamableOutputException(
		"Error writing key EC parameters to stream");
    }
    if (privateValue != null)
      k.privateValue=BigInt.getInstance(privateValue);
    // The export restriction carries over, so cloning cannot lift it.
    k.allowExport=allowExport;
    return(k);
  }
  /**
   * Get key's algorithm identifier.
   * @return an AlgorithmIdentifier describing this key.
   */
  public AlgorithmIdentifier getAlgID() {
    FIPS_140_2.assertReadyState();
    // Always built from the params object, whatever form paramsEncoding selects.
    return new AlgorithmIdentifier(AlgID.ecKey.getOID(),params);
  }
  /**
   * Get private key's BigInteger value.
   * @return Taken as a BigInteger value, this key's private value d.
   */
  public BigInteger getD() {
    // Checked before d is read. Throws KeyExportException when export is refused.
    checkExportAllowed();
    return new BigInteger(getPrivateValue().toByteArray());
  }
  /**
   * Called when the parameters are updated. This method will clear the
   * cache of calculated values.
   */
  void onParamsChanged() {
    clearCache();
  }

  /**
   * Build the ASN.1 contents element for this private key.
   * @return This key's value as an ASN1Integer.
   */
  ASN1Object buildContents() {
    FIPS_140_2.assertReadyState();
    // Built without an export check because encode() needs it internally. clearCache erases it.
    if (contentsCache == null)
      contentsCache = new ASN1Integer(privateValue);
    return contentsCache;
  } 
  /**
   * Get the ASN.1 contents element for this private key.
   * @return This key's value as an ASN1Integer.
   */
  public ASN1Object getContents() {
    checkExportAllowed();
    FIPS_140_2.assertReadyState();
    // A new object is returned each time, so the cached contents are never handed to callers.
    return new ASN1Integer(privateValue);
  }
  /**
   * Get this key encoded in the current parameters encoding.
   * @return a byte array containing the BER encoding of this key.
   */
  byte[] encodeDefault() {
    // No export check, so length() works on non-exportable keys.
    return encode(paramsEncoding);
  }
  
  /**
   * Get this key encoded.
   * @return a byte array containing the BER encoding of this key.
   */
  public byte[] getEncoded() {
    checkExportAllowed();
    // Callers get a copy, so changing it cannot alter the cached encoding.
    return encodeDefault().clone();
  }
  
  /**
   * Get this key encoded, using the parameters encoding specified.
   * @param encoding 0 for explicit EC parameters, 1 for the parameters
   * OID, 2 for no parameters.
   * @return a byte array containing the BER encoding of this key.
   */
  private byte[] encode(int encoding) {
    FIPS_140_2.assertReadyState();
    // The cache is reused only for the form it was built with. Building another form also updates
    // paramsEncoding (below), so after output(s,1) getEncoded returns the OID form.
    if (encodingCache == null || paramsEncoding != encoding) {
      // initialize
      ASN1Sequence seq = new ASN1Sequence();
      seq.addElement(new ASN1Integer(0L)); // version 0
      ASN1Object algParams = null;
      if (encoding==USE_PARAMS) {
        // Form 0 needs params to be set.
        algParams = params.encodeToSequence();
      }
      else if (encoding==USE_PARAMS_OID) {
        if (paramsOID==null) {
          throw new IllegalArgumentException(
            "No parameter OID set for the ECParams.");
        }
        algParams = paramsOID;
      }
      else if (encoding==USE_NULL) {
        // Form 2 writes no parameters. A reader must already hold matching params (see
        // initialize).
        algParams = null;
      }
      else {
        throw new IllegalArgumentException(
          "Unknown parameters encoding: "+encoding);
      }
      seq.addElement(new AlgorithmIdentifier(AlgID.ecKey.getOID(),
                                             algParams));
      // Mirrors input: the INTEGER d is encoded and then wrapped in an OCTET STRING.
      seq.addElement(new ASN1OctetString(Utils.toBytes(buildContents())));
      paramsEncoding = encoding;
      encodingCache = Utils.toBytes(seq);
    }
    return encodingCache;
  }

  /**
   * Get the raw format specifier of this encoding.
   * @return The string "PKCS#8" all the time.
   */
  public String getFormat() {
    return "PKCS#8";
  }
  /**
   * Get the length of this private key's encoding.
   * @return the length, in bytes, of the encoded key.
   */
  public int length() {
    // The length of the default-form encoding, which is built and cached if needed.
    return encodeDefault().length;
  }
  /**
   * Write this key's BER encoding to a stream.
   * @param s the stream to write to.
   * @exception IOException if the stream throws one.
   */
  public void output(OutputStream s) throws IOException {
    // Defaults to form 0, explicit parameters, rather than the current paramsEncoding that
    // getEncoded uses.
    output(s,USE_PARAMS);
  }
  /**
   * Write this key's BER encoding to a stream.
   * @param s the stream to write to.
   * @param form Parameters encoding: 0 for explicit EC parameters, 1 for
   * the parameters OID, 2 for no parameters.
   * @exception IOException if the stream throws one.
   */
  public void output(OutputStream s, int form) throws IOException {
    checkExportAllowed();
    s.write(encode(form));
  }
  
  /**
   * Get a string representation of the key.
   * @return a string containing the parameters and bit length.
   */
  public String toString() {
    FIPS_140_2.assertReadyState();
    StringBuffer buf = new StringBuffer();
    buf.append('{');
    buf.append("params=");
    buf.append(params);
    buf.append(", ");
    buf.append("bitLength=");
    // Prints the bit length only, never d.
    buf.append(getBitLength());
    buf.append('}');
    return buf.toString();    
  }
}
