package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.BigInt;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/** A private RSA encryption and signing key.  
Its encoding is a PKCS#8 sequence containing
<list>
<item>an integer version (set to 0),</item>
<item>an algorithm identifier,</item>
<item>an octet string containing the rest of the private key information</item>
</list>

<p>A bare nine-component RSA private key sequence is accepted as input too.</p>

@see java.math.BigInteger
@see RSAPublicKey
@see PrivateKey
*/
public class RSAPrivateKey extends RSAKey implements PrivateKey { 
    /** Cached DER encoding of the key.*/
    private byte[] pkiBytes = null;

    /** The public exponent of the key.*/
    private BigInt publicExponent;

    /** One of the primes used to create the key.*/
    private BigInt prime1;

    /** One of the primes used to create the key.*/
    private BigInt prime2;

    /** Part of the private exponent of the key.*/
    private BigInt exponent1;

    /** Part of the private exponent of the key.*/
    private BigInt exponent2;

    /** The inverse of prime2 modulo prime 1.*/
    private BigInt coefficient;

    /** ASN1 objects related to key contents.*/
    private ASN1Sequence keyContents;

    private ASN1Sequence keyContentsInternal;

    /** The algorithm identifier for this key. */
    private AlgorithmIdentifier algID;

    private boolean allowExport = true;



    /** Reads the key from DER.*/
    public void input(InputStream in) throws IOException {
	FIPS_140_2.assertReadyState(); 
      try {
        ASN1Sequence pki = new ASN1Sequence(in);		
        if ((pki.size() == 3) || (pki.size() == 4)) {
            ASN1Integer Version = (ASN1Integer)pki.elementAt(0);
            if (!Version.equals(0))
                throw new VersionException(Version.getValue(), 0);
            AlgorithmIdentifier algID = new AlgorithmIdentifier((ASN1Sequence)pki.elementAt(1));
            ASN1Object keyObject = ASN1Utils.inputASN1Object(
                ((ASN1OctetString)pki.elementAt(2)).getValue());
            initialize(algID, keyObject);
            ASN1Sequence key = (ASN1Sequence)keyObject;
            ((ASN1Integer)key.elementAt(3)).erase();
            ((ASN1Integer)key.elementAt(4)).erase();
            ((ASN1Integer)key.elementAt(5)).erase();
            ((ASN1Integer)key.elementAt(6)).erase();
            ((ASN1Integer)key.elementAt(7)).erase();
            ((ASN1Integer)key.elementAt(8)).erase();
        } else if (pki.size() == 9) {
            initialize(pki);
            ((ASN1Integer)pki.elementAt(3)).erase();
            ((ASN1Integer)pki.elementAt(4)).erase();
            ((ASN1Integer)pki.elementAt(5)).erase();
            ((ASN1Integer)pki.elementAt(6)).erase();
            ((ASN1Integer)pki.elementAt(7)).erase();
            ((ASN1Integer)pki.elementAt(8)).erase();			
        } else
            throw new ASN1FormatException("Sequence has wrong number of components.");		
      } catch (AlgorithmIdentifierException aie) {
        throw new InvalidInputException(aie.toString());  
      } catch (ClassCastException cce) {
        throw new InvalidInputException(cce.toString());
      } // try
    } // input


    /** Reads the key from a DER-encoded file. */
    public RSAPrivateKey(File in) throws FileNotFoundException, IOException {
        this(new FileInputStream(in));
    } // constructor
	

    /** Reads the key from a DER encoding. */
    public RSAPrivateKey(byte[] der) throws IOException {
        this(new UnsyncByteArrayInputStream(der));
    } // constructor

    /** Reads the key from a DER-encoded stream. */
    public RSAPrivateKey(InputStream in) throws IOException {
        input(in);
    } // constructor
	

    /** Returns "{ modulus = <modulus>, publicExponent = <publicExponent> }".*/
    public String toString() {
	FIPS_140_2.assertReadyState(); 
        return 
            new StringBuffer().append("{ modulus = ").append(getModulusInternal()).append(", ").
                append("publicExponent = ").append(getPublicExponentInternal()).append(" }").toString();		
    } // toString


    /** Erase the cached encodings. */
    private void clearOutputCache() {
        if (pkiBytes != null) {
            Utils.setArray(pkiBytes, (byte)0);
            pkiBytes = null;
        } // if 
        keyContents = null;
        if (keyContentsInternal != null) {
            ((ASN1Integer)keyContentsInternal.elementAt(3)).erase();
            ((ASN1Integer)keyContentsInternal.elementAt(4)).erase();
            ((ASN1Integer)keyContentsInternal.elementAt(5)).erase();
            ((ASN1Integer)keyContentsInternal.elementAt(6)).erase();
            ((ASN1Integer)keyContentsInternal.elementAt(7)).erase();
            ((ASN1Integer)keyContentsInternal.elementAt(8)).erase();
            keyContentsInternal = null;
        } // if keyContentsInternal != null
    } // clearOutputCache

    /** Return the first prime.*/
    public BigInteger getPrimeP() {
	 assertAllowExport(); 
	FIPS_140_2.assertReadyState(); 
        return new BigInteger(prime1.toByteArray());
    } // getPrimeP

    /** Return the second prime.*/
    public BigInteger getPrimeQ() {
	 assertAllowExport(); 
	FIPS_140_2.assertReadyState(); 
        return new BigInteger(prime2.toByteArray());
    } // getPrimeQ

    /** Return the first part of the private exponent.*/
    public BigInteger getPrimeExponentP() {
	 assertAllowExport(); 
	FIPS_140_2.assertReadyState(); 
        return new BigInteger(exponent1.toByteArray());
    } // getPrimeExponentP
    
    /** Return the DER-encoding of the private key.*/
    public byte[] getEncoded() {
	assertAllowExport(); 
        return getEncodedInternal().clone();
    } // getEncoded
    
    /** Return the second part of the private exponent.*/
    public BigInteger getPrimeExponentQ() {
	assertAllowExport();
	FIPS_140_2.assertReadyState(); 
        return new BigInteger(exponent2.toByteArray());
    } // getPrimeExponentQ

    /** Build the RSA private key sequence from the key fields.*/
    ASN1Object getContentsInternal() {
	FIPS_140_2.assertReadyState();   
        if (keyContentsInternal == null) {
            ASN1Sequence contents = new ASN1Sequence();
            try {
                contents.addElement(new ASN1Integer(0L));
                contents.addElement(new ASN1Integer(getModulusInternal()));
                contents.addElement(new ASN1Integer(publicExponent));
                contents.addElement(new ASN1Integer(getExponentInternal()));
                contents.addElement(new ASN1Integer(prime1));
                contents.addElement(new ASN1Integer(prime2));
                contents.addElement(new ASN1Integer(exponent1));
                contents.addElement(new ASN1Integer(exponent2));
                contents.addElement(new ASN1Integer(coefficient));
            } catch (NullPointerException npe) {
                throw new IllegalStateException(
                    "Complete CRT representation required for ASN.1 output");
            } // try
            keyContentsInternal = contents;
        } // if keyContentsInternal == null
        return keyContentsInternal;
    } // getContentsInternal

    /** Return the second prime with no cloning.*/
    BigInt getPrimeQInternal() {
	FIPS_140_2.assertReadyState();
        return prime2;
    } // getPrimeQInternal


    public void erase() {
        super.erase();
	clearOutputCache();
	publicExponent = null;
	if (prime1 != null) {
	    prime1.erase();
	    prime1 = null;
	}
	if (prime2 != null) {
	    prime2.erase();
	    prime2 = null;
	}
	if (exponent1 != null) {
	    exponent1.erase();
	    exponent1 = null;
	}
	if (exponent2 != null) {
	    exponent2.erase();
	    exponent2 = null;
	}
	if (coefficient != null) {
	    coefficient.erase();
	    coefficient = null;
	}
    } // erase

    /** Create a public key from this private key.*/
    public RSAPublicKey getPublicKey() {
        return new RSAPublicKey(getModulusInternal(), getPublicExponentInternal());
    } // getPublicKey

    /** Return the format.*/
    public String getFormat() {
        return "PKCS#8";
    } // getFormat

    /** Return the length of the DER encoding of this key.*/
    public int length() {
        return getEncodedInternal().length;
    } // length


    /** Return the first prime with no cloning.*/
    BigInt getPrimePInternal() {
	FIPS_140_2.assertReadyState(); 
        return prime1;
    } // getPrimePInternal

    /** Fills in the RSA private key.*/
    RSAPrivateKey(BigInt modulus, BigInt privateExponent, BigInt publicExponent, 
            BigInt prime1, BigInt prime2, BigInt exponent1, BigInt exponent2,
            BigInt coefficient) {
        super(modulus, privateExponent);
        this.publicExponent = publicExponent;
        // checkPandQ makes p the bigger of the two primes
        this.prime1 = prime1;
        this.prime2 = prime2;
        this.exponent1 = exponent1;
        this.exponent2 = exponent2;
        this.coefficient = coefficient;
        getContentsInternal();
        checkPandQ();
    } // constructor

    public boolean getAllowExport() {
        return allowExport;
    } // getAllowExport

    /** Get the algorithm identifier, defaulting to rsaEncryption.*/
    public AlgorithmIdentifier getAlgID() {
	FIPS_140_2.assertReadyState(); 
	if (algID == null)
            algID = AlgID.rsaEncryption;
        return algID;
    } // getAlgID

    public void output(OutputStream out) throws IOException {
	out.write(getEncoded());
    }
 
    /** Return the public exponent with no cloning.*/
    BigInt getPublicExponentInternal() {
	FIPS_140_2.assertReadyState();
        return publicExponent;
    } // getPublicExponentInternal

    /** Return the second part of the private exponent with no cloning.*/
    BigInt getPrimeExponentQInternal() {
	FIPS_140_2.assertReadyState();
        return exponent2;
    } // getPrimeExponentQInternal

    /** Creates a key from the modulus and private exponent.*/
    public RSAPrivateKey(BigInteger modulus, BigInteger privateExponent) {
	super(modulus, privateExponent);
    } // constructor

    /** Return the CRT coefficient with no cloning.*/
    BigInt getCrtCoefficientInternal() {
	FIPS_140_2.assertReadyState();
        return coefficient;
    } // getCrtCoefficientInternal

    /** Check to ensure that p is bigger than q.*/
    private void checkPandQ() {
        // p is bigger than q.  if not, switch them
        if (prime1.compareTo(prime2)<0) {
            BigInt temp = prime1;
            prime1 = prime2;
            prime2 = temp;
            temp = exponent1;
            exponent1 = exponent2;
            exponent2 = temp;
            coefficient = prime2.modInverse(prime1);
        } // if	
    } // checkPandQ


    /** Return the first part of the private exponent.*/
    BigInt getPrimeExponentPInternal() {
	FIPS_140_2.assertReadyState();
        return exponent1;
    } // getPrimeExponentPInternal

    /** Reads the key from a DER encoding.*/
    private void initialize(ASN1Object keyObject) throws InvalidInputException {
        erase();
        try {
            ASN1Sequence key = (ASN1Sequence)keyObject;
            ASN1Integer Version = (ASN1Integer)key.elementAt(0);
            if (!Version.equals(0))
                throw new VersionException(Version.getValue(), 0);
            setModulusAndExponent(
                ((ASN1Integer)key.elementAt(1)).getBigIntValue(),
                ((ASN1Integer)key.elementAt(3)).getBigIntValue()
                );
            publicExponent =
		    ((ASN1Integer)key.elementAt(2)).getBigIntValue();
            prime1 =
		    ((ASN1Integer)key.elementAt(4)).getBigIntValue();
            prime2 =
		    ((ASN1Integer)key.elementAt(5)).getBigIntValue();
            exponent1 =
		    ((ASN1Integer)key.elementAt(6)).getBigIntValue();
            exponent2 =
		    ((ASN1Integer)key.elementAt(7)).getBigIntValue();
            coefficient =
		    ((ASN1Integer)key.elementAt(8)).getBigIntValue();
        } catch (VersionException ve) {
            throw new InvalidInputException(ve.toString());
        } catch (ClassCastException cce) {
            throw new InvalidInputException(cce.toString());
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            throw new InvalidInputException(aioobe.toString());
        } // try
	algID = null;
	getContentsInternal();
        checkPandQ();
    } // initialize

    /** Return objects related to the contents of this key.*/
    public ASN1Object getContents() {
	assertAllowExport();  
	FIPS_140_2.assertReadyState(); 
        if (keyContents == null) {
            ASN1Sequence contents = new ASN1Sequence();
            ASN1Sequence internalContents = (ASN1Sequence)getContentsInternal();
            int cs = internalContents.size();
            for (int i = 0; i < cs; i++) {
                ASN1Integer element = (ASN1Integer)internalContents.elementAt(i);
                contents.addElement(
                    new ASN1Integer(BigInt.getInstance(element.getBigIntValue())));
            } // for i
            keyContents = contents;

        } // if
	return keyContents;
    } // getContents

    /** Creates a key from the modulus and private exponent.*/
    RSAPrivateKey(BigInt modulus, BigInt privateExponent) {
        super(modulus, privateExponent);
    } // RSAPrivateKey
    
    /** Allows the CRT parameters to be directly specified.*/
    public RSAPrivateKey(BigInteger modulus, BigInteger privateExponent, 
        BigInteger publicExponent, BigInteger prime1, BigInteger prime2, 
        BigInteger exponent1, BigInteger exponent2, BigInteger coefficient) {
	this(BigInt.getInstance(modulus), BigInt.getInstance(privateExponent), 
		BigInt.getInstance(publicExponent), 
		BigInt.getInstance(prime1), BigInt.getInstance(prime2), 
		BigInt.getInstance(exponent1), BigInt.getInstance(exponent2), 
		BigInt.getInstance(coefficient));
    } // constructor

    /** Erase fields.*/
    public void finalize() {
        erase();
    } // finalize

    /** Return the coefficient from the CRT attributes.*/
    public BigInteger getCrtCoefficient() {
	assertAllowExport();  
	FIPS_140_2.assertReadyState(); 
        return new BigInteger(coefficient.toByteArray());
    } // getCrtCoefficient

    /** Return the value of publicExponent from the CRT attributes.*/
    public BigInteger getPublicExponent() {
	FIPS_140_2.assertReadyState(); 
        return new BigInteger(publicExponent.toByteArray());
    } // getPublicExponent

    /** Return whether the key is public.*/
    public boolean isPublic() {
        return false;
    } // isPublic

    /** Blank constructor.*/
    public RSAPrivateKey() {
    } // blank constructor

    public void setAllowExport(boolean ae) {
	allowExport = ae;
    }  // setAllowExport

    /** Clone a privateKey.*/
    public Object clone() {
	FIPS_140_2.assertReadyState();
	RSAPrivateKey rpk = new RSAPrivateKey();
        try {
            if (algID != null) 
                rpk.algID = new AlgorithmIdentifier(Utils.toStream(algID));
        } catch (IOException ioe) {
            throw new StreamableOutputException("Error writing algorithm identifier to stream");
        } // try
	BigInt big = getModulusInternal();
	if (big != null)
		big = BigInt.getInstance(big);
	BigInt bie = getExponentInternal();
        if (bie != null)
            bie = BigInt.getInstance(bie);
	rpk.setModulusAndExponent(big, bie);
        if (publicExponent != null)
            rpk.publicExponent = BigInt.getInstance(publicExponent);
        if (prime1 != null)
            rpk.prime1 = BigInt.getInstance(prime1);
        if (prime2 != null)
            rpk.prime2 = BigInt.getInstance(prime2);
        if (exponent1 != null)
            rpk.exponent1 = BigInt.getInstance(exponent1);
        if (exponent2 != null)
            rpk.exponent2 = BigInt.getInstance(exponent2);
	if (coefficient != null)
            rpk.coefficient = BigInt.getInstance(coefficient);
	rpk.allowExport = allowExport;
	return rpk;
    } // clone

    /** Initialize the key from an algorithm identifier and an RSA private key structure.*/
    public void initialize(AlgorithmIdentifier algID, ASN1Object key)
            throws AlgorithmIdentifierException, InvalidInputException {
		FIPS_140_2.assertReadyState(); 
        ASN1Object parameters = algID.getParameters();
        if ((parameters == null) || (parameters instanceof ASN1Null)) {
            initialize(key);
            this.algID = algID;
        } else
            throw new AlgorithmIdentifierException();
    } // initialize

    /** Return the cached PKCS#8 encoding of the key, building it if needed.*/
    byte[] getEncodedInternal() {
	FIPS_140_2.assertReadyState(); 
        if (pkiBytes == null) {
            ASN1Sequence pki = new ASN1Sequence();
            pki.addElement(new ASN1Integer(0L)); // version
            pki.addElement(getAlgID()); // algorithm ID
            pki.addElement(new ASN1OctetString(Utils.toBytes(getContentsInternal()))); // wrap in octet string
            pkiBytes = Utils.toBytes(pki);
        } // if
        return pkiBytes;
    } // getEncodedInternal
    
} // com.ixvetro.crypto.RSAPrivateKey
