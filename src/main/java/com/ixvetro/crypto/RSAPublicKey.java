package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.BigInt;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A public RSA encryption and verification key.
Its encoding is an X.509 SubjectPublicKeyInfo sequence containing
<list>
<item>an algorithm identifier,</item>
<item>a bit string containing the PKCS#1 RSA public key sequence of modulus and public exponent</item>
</list>

<p>A bare two-component RSA public key sequence is accepted as input too.</p>

@see RSAPrivateKey
@see PublicKey
*/
public class RSAPublicKey extends RSAKey implements PublicKey {
    /** Cached DER encoding of the key.*/
    private byte[] spkiBytes;

    /** The algorithm identifier for this key. */
    private AlgorithmIdentifier algID;

    /** Blank constructor.*/
    public RSAPublicKey() {
    } // blank constructor

    /** Reads the key from a DER encoding. */
    public RSAPublicKey(byte[] der) throws IOException {
        this(new UnsyncByteArrayInputStream(der));
    } // constructor

    /** Reads the key from a DER-encoded stream. */
    public RSAPublicKey(InputStream in) throws IOException {
        input(in);
    } // constructor

    /** Creates a key from the modulus and public exponent.*/
    RSAPublicKey(BigInt modulus, BigInt publicExponent) {
        super(modulus, publicExponent);
    } // constructor

    /** Reads the key from DER.*/
    public void input(InputStream in) throws IOException {
        FIPS_140_2.assertReadyState();
        ASN1Sequence seq = new ASN1Sequence(in);
        try {
            if ((seq.size() == 2) && (seq.elementAt(0) instanceof ASN1Integer)) {
                initialize(AlgID.rsaEncryption, seq);
            } else if (seq.size() == 2) {
                AlgorithmIdentifier id = new AlgorithmIdentifier((ASN1Sequence)seq.elementAt(0));
                ASN1Object contents = ASN1Utils.inputASN1Object(
                    ((ASN1BitString)seq.elementAt(1)).getValue());
                initialize(id, contents);
            } else
                throw new InvalidInputException("Sequence has wrong number of components.");
        } catch (AlgorithmIdentifierException aie) {
            throw new InvalidInputException(aie.toString());
        } catch (ClassCastException cce) {
            throw new InvalidInputException(cce.toString());
        } // try
    } // input

    /** Initialize the key from an algorithm identifier and an RSA public key sequence.*/
    public void initialize(AlgorithmIdentifier algID, ASN1Object key)
            throws AlgorithmIdentifierException, InvalidInputException {
        FIPS_140_2.assertReadyState();
        ASN1Object parameters = algID.getParameters();
        if ((parameters != null) && !(parameters instanceof ASN1Null))
            throw new AlgorithmIdentifierException();
        try {
            ASN1Sequence seq = (ASN1Sequence)key;
            if (seq.size() != 2)
                throw new InvalidInputException("Sequence has wrong number of components.");
            BigInt n = ((ASN1Integer)seq.elementAt(0)).getBigIntValue();
            BigInt e = ((ASN1Integer)seq.elementAt(1)).getBigIntValue();
            erase();
            setModulusAndExponent(n, e);
        } catch (ClassCastException cce) {
            throw new InvalidInputException(cce.toString());
        } // try
        this.algID = algID;
    } // initialize

    /** Get the algorithm identifier, defaulting to rsaEncryption.*/
    public AlgorithmIdentifier getAlgID() {
        FIPS_140_2.assertReadyState();
        if (algID == null)
            algID = AlgID.rsaEncryption;
        return algID;
    } // getAlgID

    /** Return the PKCS#1 RSA public key sequence of modulus and public exponent.*/
    public ASN1Object getContents() {
        FIPS_140_2.assertReadyState();
        ASN1Sequence contents = new ASN1Sequence();
        contents.addElement(new ASN1Integer(getModulusInternal()));
        contents.addElement(new ASN1Integer(getExponentInternal()));
        return contents;
    } // getContents

    /** Return the cached SubjectPublicKeyInfo encoding, building it if needed.*/
    byte[] getEncodedInternal() {
        FIPS_140_2.assertReadyState();
        if (spkiBytes == null) {
            ASN1Sequence spki = new ASN1Sequence();
            spki.addElement(getAlgID());
            spki.addElement(new ASN1BitString(Utils.toBytes(getContents())));
            spkiBytes = Utils.toBytes(spki);
        } // if
        return spkiBytes;
    } // getEncodedInternal

    /** Return the DER encoding of the public key.*/
    public byte[] getEncoded() {
        return getEncodedInternal().clone();
    } // getEncoded

    /** Return the format.*/
    public String getFormat() {
        return "X.509";
    } // getFormat

    /** Return the length of the DER encoding of this key.*/
    public int length() {
        return getEncodedInternal().length;
    } // length

    public void output(OutputStream out) throws IOException {
        out.write(getEncodedInternal());
    } // output

    /** Public keys may always be exported.*/
    public boolean getAllowExport() {
        return true;
    } // getAllowExport

    /** Return whether the key is public.*/
    public boolean isPublic() {
        return true;
    } // isPublic

    /** Drop the key values and the cached encoding.*/
    public void erase() {
        super.erase();
        spkiBytes = null;
    } // erase

    /** Erase fields.*/
    public void finalize() {
        erase();
    } // finalize

    /** Returns "{ modulus = <modulus>, publicExponent = <publicExponent> }".*/
    public String toString() {
        FIPS_140_2.assertReadyState();
        return
            new StringBuffer().append("{ modulus = ").append(getModulusInternal()).append(", ").
                append("publicExponent = ").append(getExponentInternal()).append(" }").toString();
    } // toString

    /** Clone a public key.*/
    public Object clone() {
        FIPS_140_2.assertReadyState();
        RSAPublicKey rpk = new RSAPublicKey();
        try {
            if (algID != null)
                rpk.algID = new AlgorithmIdentifier(Utils.toStream(algID));
        } catch (IOException ioe) {
            throw new StreamableOutputException("Error writing algorithm identifier to stream");
        } // try
        BigInt n = getModulusInternal();
        if (n != null)
            n = BigInt.getInstance(n);
        BigInt e = getExponentInternal();
        if (e != null)
            e = BigInt.getInstance(e);
        rpk.setModulusAndExponent(n, e);
        return rpk;
    } // clone

} // com.ixvetro.crypto.RSAPublicKey
