package com.ixvetro.math;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.crypto.ECC;

import java.io.IOException;
import java.io.InputStream;

/**
 * Elements of this field are elements of a ring of integers modulo
 * prime P. This field is implemented using BigInt arithmetic.
 */
 
public class PrimeField extends Field {

  /**
   * prime and modulus must hold the same value, and every initializer sets both.
   */
  private BigInt prime;
  private ASN1Sequence encodedParams;

  public BigInt size() { return prime; }
  public BigInt getP() { return prime; }
    
  protected void initialize(ASN1ObjectID fieldType,
			    ASN1Object fieldParams) throws IOException {
    // Only the prime-field OID is accepted.
    if(!fieldType.equals(ECC.PRIME_FIELD)) {
      throw new IllegalArgumentException("Wrong prime field type OID" + fieldType);
    }

    try {
      // fieldParams must be an ASN1Integer; any other type is reported as an ASN1FormatException.
      prime=((ASN1Integer)fieldParams).getBigIntValue();
      modulus=new PrimeFieldValue(prime);
    } catch(ClassCastException ex) {
      throw new ASN1FormatException(ex.toString());
    } catch(IndexOutOfBoundsException ix) {
      throw new ASN1FormatException(ix.toString());
    }
  }

  public ASN1ObjectID getFieldType() {
    return ECC.PRIME_FIELD;
  }
  
  public boolean isValidField() {
    // For a prime field this is a probabilistic primality test with 100 rounds.
    return modulus.isIrreducible();
  }
  
  public FieldElement createFieldElement(byte[] data) {
    return new FieldElement(this, new PrimeFieldValue(data));
  }
  
  public int getBitLength() {
    return prime.bitLength();
  }

  public FieldElement createFieldElement(BigInt data) {
    return new FieldElement(this,new PrimeFieldValue(data));
  }

  protected void initialize(ASN1ObjectID fieldType,
		    BigInt primeParam) {
    if(!fieldType.equals(ECC.PRIME_FIELD))
      throw new IllegalArgumentException("Wrong prime field type OID" + fieldType);
    
    prime=primeParam;
    modulus=new PrimeFieldValue(primeParam);
  }
  
  ASN1Sequence encodeSequence() {
    // The sequence is built once and cached, so later calls return the same object and callers
    // must not alter it.
    if(encodedParams==null) {
      ASN1Sequence out=new ASN1Sequence();
      out.addElement(ECC.PRIME_FIELD);
      out.addElement(new ASN1Integer(prime));
      encodedParams=out;
    }

    return encodedParams;
  }
  
  /**
   * Creates a prime field based on the specified prime. This method
   * does not test if field is valid.
   *
   * @param P a prime to define this prime field with
   */
  public PrimeField(BigInt P) {
    // Any BigInt is accepted here; isValidField is the primality check.
    prime=P;
    modulus=new PrimeFieldValue(P);
  }
    
  /**
   * Creates a prime field, initializing it from ASN.1-encoded data.
   *
   * @param is a stream with encoded parameters.
   * @throws IOException if some error occurs while decoding data; or
   * if data is not of the correct format - not a prime field
   * parameters.
   */
  public PrimeField(InputStream is) throws java.io.IOException {
	super(is);
  }

  /**
   * Package-private constructor for use within this package.
   */
  PrimeField() {
    super();
  }
}
