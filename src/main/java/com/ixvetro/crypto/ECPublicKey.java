package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.ECPoint;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Elliptic curve public key.
 */
public class ECPublicKey extends ECKey implements com.ixvetro.crypto.PublicKey {
  /**
   * This key's public point Q.
   */
  private ECPoint point;
  /**
   * Cache of encoding.
   */
  private byte[] encodingCache;
  /**
   * Clear cache.
   */
  void onParamsChanged() {
    // Only the encoding depends on the parameters; the point is not cached in any other form.
    encodingCache=null;
  }
  /**
   * Empty constructor will result in an unusable key - this is for internal
   * use.
   */
  public ECPublicKey() {
    super();
  }
  /**
   * Construct from an EC parameters and an ECPoint value.
   * @param v The public point. This is a point on the EC curve, not
   * equal to identity, with coordinates between 0 and p.
   * @param params_ The EC parameters.
   */
  public ECPublicKey(ECPoint v, ECParams params_) {
    super(params_);
    // Q must be on the same curve as the parameters, or the constructor throws
    // IllegalArgumentException.
    if (!v.getCurve().equals(params_.getCurve()))
      throw new IllegalArgumentException("Q and params on different curves");
    point=v;
  }
  /**
   * Construct from an ASN.1 object identifier value for an EC key
   * parameters, and a ECPoint value.
   * @param v The public point. This is a point on the EC curve, not
   * equal to identity, with coordinates between 0 and p.
   * @param algParams An object identifier for the parameters.
   */
  public ECPublicKey(ECPoint v, ASN1ObjectID algParams) {
    super(algParams);
    point=v;
  }  
  /**
   * Get key's algorithm identifier.
   * @return an AlgorithmIdentifier describing this key.
   */
  public AlgorithmIdentifier getAlgID() {
    FIPS_140_2.assertReadyState();
    return new AlgorithmIdentifier(AlgID.ecKey.getOID(),params);
  }
  
  /**
   * Get public key's ECPoint value.
   * @return Taken as a ECPoint value, this key's public value Q.
   */
  public ECPoint getQ() {
    FIPS_140_2.assertReadyState();
    return point;
  }  
  /**
   * Get the ASN.1 contents element for this public key.
   * @return This key's point as an ASN1OctetString.
   */
  public ASN1Object getContents() {
    FIPS_140_2.assertReadyState();
    // The point's bytes become the OCTET STRING placed inside the bit string of the encoding.
    return new ASN1OctetString(point.toByteArray());
  }
  /**
   * Get a string representation of the key.
   * @return a string containing the parameters and the point Q.
   */
  public String toString() {
    FIPS_140_2.assertReadyState();
    StringBuffer buf = new StringBuffer();
    buf.append("params = {").append(params).append("}, ");
    buf.append("Q = ").append(point);
    return buf.toString();    
  }
  
  /**
   * Get the length of this public key's encoding.
   * @return the length, in bytes, of the encoded key.
   */
  public int length() {
    return getEncoded().length;
  }
  /**
   * Get this key encoded.
   * @return a byte array containing the DER encoding of this key.
   */
  public byte[] getEncoded() {
    return encode(paramsEncoding);
  }
  /**
   * Get this key encoded, using the parameters encoding specified.
   * @param encoding 0 for explicit EC parameters, 1 for the parameters
   * OID, 2 for no parameters.
   * @return a byte array containing the DER encoding of this key.
   */
  private byte[] encode(int encoding) {
    FIPS_140_2.assertReadyState();
    // Same cache rule as the private key. Building a different form changes the default that
    // getEncoded uses.
    if (encodingCache == null || paramsEncoding != encoding) {
      // Layout: SEQUENCE { AlgorithmIdentifier, BIT STRING }, with no version field.
      ASN1Sequence seq = new ASN1Sequence();
      ASN1Object algParams = null;
      if (encoding==USE_PARAMS) {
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
        algParams = null;
      }
      else {
        throw new IllegalArgumentException(
          "Unknown parameters encoding: "+encoding);
      }
      seq.addElement(new AlgorithmIdentifier(AlgID.ecKey.getOID(),
                                             algParams));
      // The bit string carries the full encoding of the OCTET STRING, matching what input()
      // unwraps.
      seq.addElement(new ASN1BitString(Utils.toBytes(getContents())));
      paramsEncoding = encoding;
      encodingCache = Utils.toBytes(seq);
    }
    return encodingCache;
  }
  /**
   * Get the raw format specifier of this encoding.
   * @return The string "X.509" all the time.
   */
  public String getFormat() {
    return "X.509";
  }
  /**
   * Write this key's BER encoding to a stream.
   * @param s the stream to write to.
   * @exception IOException if the stream throws one.
   */
  public void output(OutputStream s) throws IOException {
    // Defaults to form 0, explicit parameters.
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
    // No export check: public keys are always exportable.
    s.write(encode(form));
  }
  /**
   * Return deep copy of this key.
   */
  public Object clone() {
    FIPS_140_2.assertReadyState();
    ECPublicKey k = new ECPublicKey();
    try {
      if (paramsOID!=null) {
        k.paramsOID =
          new ASN1ObjectID(Utils.toStream(paramsOID));
      }
      if (params!=null) {
        k.params =
          new ECParams(Utils.toStream(params));
      }
    } catch (IOException e) {
      throw new StreamableOutputException(
		"Error writing key EC parameters to stream");
    }
    if (point != null)
      k.point=params.getCurve().createECPoint(point.toByteArray());
    return(k);
  }
  
  /**
   * Erase the state of the key. After this method is called,
   * the object will be in an uninitialized state.
   */
  public void erase() {
    // paramsOID is kept. params and point must both be set again before use.
    params=null;
    point=null;
    onParamsChanged();
  }
  /**
   * Public keys are always exportable.
   * @return true.
   */
  public boolean getAllowExport() {
    // We can always export public keys.
    return true;
  }
  /**
   * Initialize this object from a stream representing a BER encoded key.
   * @param s The stream to parse.
   * @exception IOException if an error occurs while reading the stream.
   */
  public void input(InputStream s) throws IOException {
    FIPS_140_2.assertReadyState();
    ASN1Sequence seq = new ASN1Sequence(s);
    try {
      AlgorithmIdentifier algID = new AlgorithmIdentifier(
                                        (ASN1Sequence)seq.elementAt(0));
      // The bit string value is itself an encoded OCTET STRING holding the point.
      ASN1Object obj =
        ASN1Utils.inputASN1Object(
          ((ASN1BitString)seq.elementAt(1)).getValue());
      initialize(algID,obj);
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
    if (!AlgID.ecKey.getOID().equals(algID.getOID()))
      throw new AlgorithmIdentifierException("Wrong algorithm identifier"
	+ " for EC key.");
    try {
      ASN1Object algParams = algID.getParameters();
      if ((algParams != null)
	&& !(algParams instanceof ASN1Null)) {
	// Explicit parameters name no curve, so an OID from an earlier key is dropped.
	paramsOID = null;
	if (algParams instanceof ASN1ObjectID) {
	  paramsOID = (ASN1ObjectID)algParams;
	  // A named-curve OID is looked up and kept so that form 1 can write it back.
	  params = ECParams.getECParams(paramsOID);
	}
	else if (algParams instanceof ECParams) {
	  params = (ECParams)algParams;
	}
	else {
          // Any other object must be an explicit parameters sequence. Another type becomes
          // AlgorithmIdentifierException.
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
    // Absent or NULL parameters leave the current params in place, and the point is decoded on
    // that curve.
    try {
      ASN1OctetString t1 = (ASN1OctetString)obj;
      point = params.getCurve().createECPoint(t1.getValue());
    }
    catch (ClassCastException e) {
      throw new InvalidInputException("Contents invalid.");
    }
    // Clears the cached encoding built for the previous key.
    onParamsChanged();
  }
  /**
   * Initialize this object from a stream representing a BER encoded key.
   * @param s The stream to parse.
   * @exception IOException if an error occurs while reading the stream.
   */
  public ECPublicKey(InputStream s) throws IOException {
    super(s);
  }
}
