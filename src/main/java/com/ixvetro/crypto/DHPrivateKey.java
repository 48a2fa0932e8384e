package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.fips.KeyExportException;
import com.ixvetro.math.BigInt;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Diffie-Hellman private key: the private value x with its domain
 * parameters. Its encoding is a PKCS#8 PrivateKeyInfo whose algorithm
 * identifier is dhpublicnumber with the X9.42 domain parameters, and whose
 * octet string holds x as an INTEGER. The encoding and x are only given out
 * when both the key and the module allow plaintext key export.
 *
 * @see DHParams
 * @see DHPublicKey
 * @see DHKeyAgreement
 */
public class DHPrivateKey extends DHKey implements PrivateKey {

    // No initializers: DHKey's stream constructor sets these through input
    // before this class's initializers would run.
    private BigInt x;
    private byte[] pkiBytes;
    private ASN1Integer keyContents;

    private boolean allowExport = true;

    public DHPrivateKey() {
    }

    /**
     * Reads the key from a DER-encoded PrivateKeyInfo.
     */
    public DHPrivateKey(InputStream in) throws IOException {
        super(in);
    }

    public DHPrivateKey(byte[] in) throws IOException {
        this(new UnsyncByteArrayInputStream(in));
    }

    /**
     * Stores the given references as they are, with no checks.
     */
    DHPrivateKey(BigInt x, DHParams params) {
        super(params);
        this.x = x;
    }

    /**
     * Reads a PrivateKeyInfo: version 0, the AlgorithmIdentifier and an
     * OCTET STRING holding the INTEGER x. Optional attributes are skipped.
     */
    public void input(InputStream in) throws IOException {
        FIPS_140_2.assertReadyState();
        ASN1Sequence pki = new ASN1Sequence(in);
        ASN1Object contents = null;
        try {
            ASN1Integer version = (ASN1Integer) pki.elementAt(0);
            if (!version.equals(0))
                throw new VersionException(version.getValue(), 0);
            AlgorithmIdentifier algID = new AlgorithmIdentifier((ASN1Sequence) pki.elementAt(1));
            contents = ASN1Utils.inputASN1Object(((ASN1OctetString) pki.elementAt(2)).getValue());
            initialize(algID, contents);
        } catch (AlgorithmIdentifierException e) {
            throw new InvalidInputException(e.toString());
        } catch (ClassCastException e) {
            throw new InvalidInputException(e.toString());
        } catch (IndexOutOfBoundsException e) {
            throw new InvalidInputException(e.toString());
        } finally {
            // initialize took a copy of x, so the parsed INTEGER is wiped.
            if (contents instanceof ASN1Integer)
                ((ASN1Integer) contents).erase();
        }
    }

    /**
     * Takes the domain parameters from the algorithm identifier and x from
     * the contents, wiping the previous x and cached encodings first.
     */
    public void initialize(AlgorithmIdentifier algID, ASN1Object contents)
        throws AlgorithmIdentifierException, InvalidInputException {
        FIPS_140_2.assertReadyState();
        DHParams p = DHParams.fromAlgID(algID);
        BigInt value;
        try {
            value = ((ASN1Integer) contents).getBigIntValue();
        } catch (ClassCastException e) {
            throw new InvalidInputException("Contents invalid.");
        }
        erase();
        params = p;
        x = value;
    }

    public void setParams(DHParams p) {
        FIPS_140_2.assertReadyState();
        params = p;
        eraseCache();
    }

    public AlgorithmIdentifier getAlgID() {
        FIPS_140_2.assertReadyState();
        return new AlgorithmIdentifier(AlgID.dh.getOID(), params);
    }

    /**
     * @return x as an ASN1Integer.
     * @exception KeyExportException if export is not allowed.
     */
    public ASN1Object getContents() {
        assertAllowExport();
        FIPS_140_2.assertReadyState();
        return new ASN1Integer(x);
    }

    /**
     * Caches x as an ASN1Integer for encoding, with no export check.
     */
    ASN1Object getContentsInternal() {
        FIPS_140_2.assertReadyState();
        if (keyContents == null)
            keyContents = new ASN1Integer(x);
        return keyContents;
    }

    /**
     * Builds the PKCS#8 encoding once and caches it. The cached array itself
     * is returned, with no export check.
     */
    byte[] getEncodedInternal() {
        FIPS_140_2.assertReadyState();
        if (pkiBytes == null) {
            ASN1Sequence pki = new ASN1Sequence();
            pki.addElement(new ASN1Integer(0L));
            pki.addElement(getAlgID());
            pki.addElement(new ASN1OctetString(Utils.toBytes(getContentsInternal())));
            pkiBytes = Utils.toBytes(pki);
        }
        return pkiBytes;
    }

    /**
     * @return a copy of the PKCS#8 encoding.
     * @exception KeyExportException if export is not allowed.
     */
    public byte[] getEncoded() {
        assertAllowExport();
        return getEncodedInternal().clone();
    }

    public String getFormat() {
        return "PKCS#8";
    }

    /**
     * Uses the internal encoding, so it works even when export is disabled.
     */
    public int length() {
        return getEncodedInternal().length;
    }

    /**
     * Goes through getEncoded, so it is subject to the same export check.
     */
    public void output(OutputStream out) throws IOException {
        out.write(getEncoded());
    }

    /**
     * @return the private value with no cloning.
     */
    BigInt getXInternal() {
        FIPS_140_2.assertReadyState();
        return x;
    }

    public boolean getAllowExport() {
        return allowExport;
    }

    public void setAllowExport(boolean allowExport) {
        this.allowExport = allowExport;
    }

    private void assertAllowExport() {
        // Export needs both the per-key flag and the module-wide FIPS setting.
        if (!getAllowExport() || !FIPS_140_2.getAllowKeyExport())
            throw new KeyExportException("Plaintext key export not allowed");
    }

    /**
     * Wipes x and the cached encodings; the public parameters are only
     * dropped.
     */
    public void erase() {
        params = null;
        if (x != null) {
            x.erase();
            x = null;
        }
        eraseCache();
    }

    private void eraseCache() {
        if (pkiBytes != null) {
            Utils.setArray(pkiBytes, (byte) 0);
            pkiBytes = null;
        }
        if (keyContents != null) {
            keyContents.erase();
            keyContents = null;
        }
    }

    public void finalize() {
        erase();
    }

    /**
     * Copies the parameters by encoding and re-parsing them, and carries the
     * export flag over.
     */
    public Object clone() {
        FIPS_140_2.assertReadyState();
        DHPrivateKey out = new DHPrivateKey();
        try {
            if (params != null)
                out.params = new DHParams(Utils.toStream(params));
        } catch (IOException e) {
            throw new StreamableOutputException("Error writing DH parameters to stream");
        }
        if (x != null)
            out.x = BigInt.getInstance(x);
        out.allowExport = allowExport;
        return out;
    }
}
