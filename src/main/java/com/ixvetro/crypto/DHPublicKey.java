package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1Integer;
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

/**
 * A Diffie-Hellman public key: the public value y = g^x mod p with its
 * domain parameters. Its encoding is an X.509 SubjectPublicKeyInfo whose
 * algorithm identifier is dhpublicnumber with the X9.42 domain parameters,
 * and whose bit string holds y as an INTEGER.
 *
 * @see DHParams
 * @see DHPrivateKey
 * @see DHKeyAgreement
 */
public class DHPublicKey extends DHKey implements PublicKey {

    // No initializers: DHKey's stream constructor sets these through input
    // before this class's initializers would run.
    private BigInt y;
    private byte[] spkiBytes;

    public DHPublicKey() {
    }

    /**
     * Reads the key from a DER-encoded SubjectPublicKeyInfo.
     */
    public DHPublicKey(InputStream in) throws IOException {
        super(in);
    }

    public DHPublicKey(byte[] in) throws IOException {
        this(new UnsyncByteArrayInputStream(in));
    }

    /**
     * Stores the given references as they are, with no checks.
     */
    DHPublicKey(BigInt y, DHParams params) {
        super(params);
        this.y = y;
    }

    /**
     * Parses a SubjectPublicKeyInfo: an AlgorithmIdentifier followed by a
     * BIT STRING whose payload is a DER INTEGER y.
     */
    public void input(InputStream in) throws IOException {
        FIPS_140_2.assertReadyState();
        ASN1Sequence spki = new ASN1Sequence(in);
        try {
            if (spki.size() != 2)
                throw new InvalidInputException("Sequence has wrong number of components.");
            AlgorithmIdentifier algID = new AlgorithmIdentifier((ASN1Sequence) spki.elementAt(0));
            ASN1Object value = ASN1Utils.inputASN1Object(
                ((ASN1BitString) spki.elementAt(1)).getValue());
            initialize(algID, value);
        } catch (AlgorithmIdentifierException e) {
            throw new InvalidInputException(e.toString());
        } catch (ClassCastException e) {
            throw new InvalidInputException(e.toString());
        }
    }

    /**
     * Takes the domain parameters from the algorithm identifier and y from
     * the contents.
     */
    public void initialize(AlgorithmIdentifier algID, ASN1Object contents)
        throws AlgorithmIdentifierException, InvalidInputException {
        FIPS_140_2.assertReadyState();
        DHParams p = DHParams.fromAlgID(algID);
        try {
            y = ((ASN1Integer) contents).getBigIntValue();
        } catch (ClassCastException e) {
            throw new InvalidInputException("Contents invalid.");
        }
        params = p;
        spkiBytes = null;
    }

    public void setParams(DHParams p) {
        FIPS_140_2.assertReadyState();
        params = p;
        spkiBytes = null;
    }

    public AlgorithmIdentifier getAlgID() {
        FIPS_140_2.assertReadyState();
        return new AlgorithmIdentifier(AlgID.dh.getOID(), params);
    }

    /**
     * @return the public value y as an ASN1Integer.
     */
    public ASN1Object getContents() {
        FIPS_140_2.assertReadyState();
        return new ASN1Integer(y);
    }

    /**
     * Returns the SubjectPublicKeyInfo encoding, built once and cached.
     */
    public byte[] getEncoded() {
        FIPS_140_2.assertReadyState();
        if (spkiBytes == null) {
            ASN1Sequence spki = new ASN1Sequence();
            spki.addElement(getAlgID());
            spki.addElement(new ASN1BitString(Utils.toBytes(getContents())));
            spkiBytes = Utils.toBytes(spki);
        }
        return spkiBytes.clone();
    }

    public String getFormat() {
        return "X.509";
    }

    public int length() {
        return getEncoded().length;
    }

    public void output(OutputStream out) throws IOException {
        out.write(getEncoded());
    }

    /**
     * @return the public value with no cloning.
     */
    BigInt getYInternal() {
        FIPS_140_2.assertReadyState();
        return y;
    }

    /**
     * Always true for public keys.
     */
    public boolean getAllowExport() {
        return true;
    }

    /**
     * Drops the public values and the cached encoding.
     */
    public void erase() {
        params = null;
        y = null;
        spkiBytes = null;
    }

    public void finalize() {
        erase();
    }

    /**
     * Copies the parameters by encoding and re-parsing them.
     */
    public Object clone() {
        FIPS_140_2.assertReadyState();
        DHPublicKey out = new DHPublicKey();
        try {
            if (params != null)
                out.params = new DHParams(Utils.toStream(params));
        } catch (IOException e) {
            throw new StreamableOutputException("Error writing DH parameters to stream");
        }
        if (y != null)
            out.y = BigInt.getInstance(y);
        return out;
    }
}
