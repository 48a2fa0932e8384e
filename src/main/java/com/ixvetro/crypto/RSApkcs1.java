package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.BigInt;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;

/**
<P>RSA encryption with PKCS #1 padding. With the rsaEncryption identifier
the PKCS #1 v1.5 block formats are used: encryption with a public key pads
with random non-zero bytes (block type 2), encryption with a private key,
as in signing, pads with 0xff bytes (block type 1), and decryption removes
either. With an RSAES-OAEP identifier, OAEP padding is used with the hash
function, mask generation function and label its parameters name.
<P>Each call to encrypt or decrypt is one whole RSA operation on at most one
modulus worth of data, whatever <code>last</code> says. Initializing again
lets the cipher be used in another direction. Keys over 4096 bits are refused.
@see RSAPublicKey
@see RSAPrivateKey
@see OAEPAlgorithmIdentifier
*/
public final class RSApkcs1 extends Cipher {

    /** The key, as an RSA key.*/
    private RSAKey rsaKey;

    /** The identifier given at initialization.*/
    private AlgorithmIdentifier algID;

    /** True for OAEP padding, false for PKCS #1 v1.5.*/
    private boolean oaep;

    /** The OAEP mask generation function.*/
    private MaskGenerator maskGenerator;

    /** The hash of the OAEP label.*/
    private byte[] labelHash;

    /** No constructor need take arguments.*/
    public RSApkcs1() {
    } // constructor

    //inherit JavaDoc
    public String algName() {
        return "RSA";
    } // algName

    /** Returns the modulus length in bytes, or 0 before initialization.*/
    public int getBlockSize() {
        if (rsaKey == null)
            return 0;
        return rsaKey.modulusLength();
    } // getBlockSize

    //inherit JavaDoc
    public AlgorithmIdentifier getAlgID() {
        return algID;
    } // getAlgID

    //inherit JavaDoc
    public void initialize(AlgorithmIdentifier id, Key key, RandomBitsSource src)
            throws AlgorithmIdentifierException, InvalidKeyException {
        FIPS_140_2.assertReadyState();
        if (!(key instanceof RSAPublicKey) && !(key instanceof RSAPrivateKey))
            throw new InvalidKeyException("The key is not an RSA key");
        RSAKey k = (RSAKey) key;
        if ((k.getModulusInternal() == null) || (k.getExponentInternal() == null))
            throw new InvalidKeyException("The RSA key has no value");
        ExportKeyLength.checkKeyLength(key, ExportKeyLength.RSA);

        ASN1ObjectID oid = id.getOID();
        if (oid.equals(AlgID.rsaEncryption.getOID())) {
            oaep = false;
            maskGenerator = null;
            labelHash = null;
        } else if (oid.equals(OAEPAlgorithmIdentifier.oaepID)) {
            initializeOAEP(id);
        } else
            throw new AlgorithmIdentifierException("Unknown AlgorithmIdentifier for RSA");

        algID = id;
        this.key = key;
        rsaKey = k;
        rbs = src;
        // A new key or identifier starts a new operation, in either direction.
        releaseOp();
    } // initialize

    /** Sets up the hash, mask generator and label hash named by OAEP parameters.*/
    private void initializeOAEP(AlgorithmIdentifier id) throws AlgorithmIdentifierException {
        OAEPAlgorithmIdentifier oaepID;
        if (id instanceof OAEPAlgorithmIdentifier) {
            oaepID = (OAEPAlgorithmIdentifier) id;
        } else {
            ASN1Object params = id.getParameters();
            try {
                if ((params == null) || (params instanceof ASN1Null))
                    oaepID = new OAEPAlgorithmIdentifier();
                else
                    oaepID = new OAEPAlgorithmIdentifier(params);
            } catch (ClassCastException cce) {
                throw new AlgorithmIdentifierException("Invalid OAEP parameters");
            } // try
        } // if
        AlgorithmIdentifier pSource = oaepID.getPSourceFunc();
        if (!pSource.getOID().equals(OAEPAlgorithmIdentifier.pSpecifiedID))
            throw new AlgorithmIdentifierException("Unknown OAEP label source");
        byte[] label = new byte[0];
        ASN1Object p = pSource.getParameters();
        if (p instanceof ASN1OctetString)
            label = ((ASN1OctetString) p).getValue();
        else if ((p != null) && !(p instanceof ASN1Null))
            throw new AlgorithmIdentifierException("Invalid OAEP label");
        MessageDigest hash = MessageDigest.getInstance(oaepID.getHashFunc());
        maskGenerator = MaskGenerator.getInstance(oaepID.getMaskGenFunc());
        labelHash = hash.computeDigest(label);
        oaep = true;
    } // initializeOAEP

    //inherit JavaDoc
    public byte[] encrypt(byte[] data, int offset, int length, boolean last)
            throws CipherException {
        FIPS_140_2.assertReadyState();
        assertEncryption();
        return encryptBlock(data, offset, length);
    } // encrypt

    //inherit JavaDoc
    public void encrypt(byte[] data, int offset, int length, byte[] output, int outoffset)
            throws CipherException {
        byte[] result = encrypt(data, offset, length, true);
        System.arraycopy(result, 0, output, outoffset, result.length);
    } // encrypt

    //inherit JavaDoc
    public byte[] decrypt(byte[] data, int offset, int length, boolean last)
            throws CipherException {
        FIPS_140_2.assertReadyState();
        assertDecryption();
        return decryptBlock(data, offset, length);
    } // decrypt

    //inherit JavaDoc
    public void decrypt(byte[] data, int offset, int length, byte[] output, int outoffset)
            throws CipherException {
        byte[] result = decrypt(data, offset, length, true);
        System.arraycopy(result, 0, output, outoffset, result.length);
        Utils.setArray(result, (byte) 0);
    } // decrypt

    //inherit JavaDoc
    public byte[] wrapKey(PrivateKey privateKey) throws CipherException {
        if (privateKey instanceof PrivateKeyPKCS8)
            throw new CipherException("Cannot wrap encrypted key");
        FIPS_140_2.assertReadyState();
        assertKeyWrap();
        byte[] encoded = KeyUtils.getEncodedInternal(privateKey);
        return encryptBlock(encoded, 0, encoded.length);
    } // wrapKey

    //inherit JavaDoc
    public byte[] wrapKey(SymmetricKey key) throws CipherException {
        FIPS_140_2.assertReadyState();
        assertKeyWrap();
        byte[] keyBytes = key.getRawKeyBytes();
        return encryptBlock(keyBytes, 0, keyBytes.length);
    } // wrapKey

    //inherit JavaDoc
    public PrivateKey unwrapPrivateKey(byte[] keyBytes) throws CipherException {
        FIPS_140_2.assertReadyState();
        assertKeyUnwrap();
        byte[] contents = decryptBlock(keyBytes, 0, keyBytes.length);
        PrivateKey result;
        try {
            result = CryptoUtils.inputPrivateKey(new UnsyncByteArrayInputStream(contents));
        } catch (IOException ioe) {
            throw new CipherException(ioe.toString());
        } finally {
            Utils.setArray(contents, (byte) 0);
        } // try
        return result;
    } // unwrapPrivateKey

    //inherit JavaDoc
    public SymmetricKey unwrapSymmetricKey(byte[] keyBytes, AlgorithmIdentifier inID)
            throws CipherException {
        FIPS_140_2.assertReadyState();
        assertKeyUnwrap();
        byte[] contents = decryptBlock(keyBytes, 0, keyBytes.length);
        SymmetricKey result = new SymmetricKey(contents, inID);
        Utils.setArray(contents, (byte) 0);
        return result;
    } // unwrapSymmetricKey

    /** Clears the key, the OAEP state and the current operation.*/
    public void erase() {
        super.erase();
        rsaKey = null;
        if (maskGenerator != null)
            maskGenerator.clearState();
        maskGenerator = null;
        labelHash = null;
    } // erase

    /** Pads the data and applies the key to it.*/
    private byte[] encryptBlock(byte[] data, int offset, int length) throws CipherException {
        assertInitialized();
        byte[] em = oaep ? encodeOAEP(data, offset, length)
                         : encodeV15(data, offset, length, rsaKey.isPublic() ? 2 : 1);
        try {
            return applyKey(em, 0, em.length);
        } finally {
            Utils.setArray(em, (byte) 0);
        } // try
    } // encryptBlock

    /** Applies the key to the data and removes the padding.*/
    private byte[] decryptBlock(byte[] data, int offset, int length) throws CipherException {
        assertInitialized();
        byte[] em = applyKey(data, offset, length);
        try {
            return oaep ? decodeOAEP(em) : decodeV15(em);
        } finally {
            Utils.setArray(em, (byte) 0);
        } // try
    } // decryptBlock

    private void assertInitialized() throws CipherException {
        if (rsaKey == null)
            throw new CipherException("The cipher is not initialized");
    } // assertInitialized

    /** The RSA primitive: data^exponent mod n, as a modulus-length byte array.
    A private key with its CRT values uses them.*/
    private byte[] applyKey(byte[] data, int offset, int length) throws CipherException {
        int k = rsaKey.modulusLength();
        if (length > k)
            throw new CipherException("Data too long for the RSA modulus");
        byte[] bytes = new byte[length];
        System.arraycopy(data, offset, bytes, 0, length);
        BigInt m = new BigInt(1, bytes);
        Utils.setArray(bytes, (byte) 0);
        BigInt n = rsaKey.getModulusInternal();
        if (m.compareTo(n) >= 0)
            throw new CipherException("Data too large for the RSA modulus");

        BigInt result = null;
        if (rsaKey instanceof RSAPrivateKey) {
            RSAPrivateKey pk = (RSAPrivateKey) rsaKey;
            BigInt p = pk.getPrimePInternal();
            BigInt q = pk.getPrimeQInternal();
            BigInt dP = pk.getPrimeExponentPInternal();
            BigInt dQ = pk.getPrimeExponentQInternal();
            BigInt qInv = pk.getCrtCoefficientInternal();
            if ((p != null) && (q != null) && (dP != null) && (dQ != null) && (qInv != null)) {
                // m1 = m^dP mod p, m2 = m^dQ mod q, h = qInv(m1 - m2) mod p, result = m2 + hq
                BigInt m1 = m.modPow(dP, p);
                BigInt m2 = m.modPow(dQ, q);
                BigInt h = qInv.multiply(m1.subtract(m2)).mod(p);
                result = m2.add(h.multiply(q));
                m1.erase();
                m2.erase();
                h.erase();
            } // if
        } // if
        if (result == null)
            result = m.modPow(rsaKey.getExponentInternal(), n);
        m.erase();

        byte[] value = Utils.toByteArray(result);
        result.erase();
        byte[] out = new byte[k];
        System.arraycopy(value, 0, out, k - value.length, value.length);
        Utils.setArray(value, (byte) 0);
        return out;
    } // applyKey

    /** PKCS #1 v1.5 block: 00 || type || padding || 00 || data, the padding
    at least 8 bytes of 0xff for type 1 or of random non-zero bytes for type 2.*/
    private byte[] encodeV15(byte[] data, int offset, int length, int type)
            throws CipherException {
        int k = rsaKey.modulusLength();
        if (length > k - 11)
            throw new CipherException("Data too long for the RSA modulus");
        byte[] em = new byte[k];
        int psLength = k - length - 3;
        em[1] = (byte) type;
        if (type == 1) {
            for (int i = 0; i < psLength; i++)
                em[2 + i] = (byte) 0xff;
        } else {
            RandomBitsSource random = getRandomSource();
            byte[] ps = random.randomBytes(new byte[psLength]);
            for (int i = 0; i < psLength; i++) {
                while (ps[i] == 0)
                    ps[i] = random.randomBytes(new byte[1])[0];
            } // for i
            System.arraycopy(ps, 0, em, 2, psLength);
            Utils.setArray(ps, (byte) 0);
        } // if
        System.arraycopy(data, offset, em, k - length, length);
        return em;
    } // encodeV15

    /** Removes a PKCS #1 v1.5 block of type 1 or type 2.*/
    private byte[] decodeV15(byte[] em) throws CipherException {
        int k = em.length;
        if ((k < 11) || (em[0] != 0) || ((em[1] != 1) && (em[1] != 2)))
            throw new CipherException("Invalid PKCS #1 padding");
        int i = 2;
        if (em[1] == 1) {
            while ((i < k) && (em[i] == (byte) 0xff))
                i++;
        } else {
            while ((i < k) && (em[i] != 0))
                i++;
        } // if
        if ((i >= k) || (em[i] != 0) || (i - 2 < 8))
            throw new CipherException("Invalid PKCS #1 padding");
        byte[] out = new byte[k - i - 1];
        System.arraycopy(em, i + 1, out, 0, out.length);
        return out;
    } // decodeV15

    /** OAEP block: 00 || maskedSeed || maskedDB, where DB = labelHash || zeros || 01 || data.*/
    private byte[] encodeOAEP(byte[] data, int offset, int length) throws CipherException {
        int k = rsaKey.modulusLength();
        int hLen = labelHash.length;
        if (length > k - 2 * hLen - 2)
            throw new CipherException("Data too long for the RSA modulus");
        byte[] db = new byte[k - hLen - 1];
        System.arraycopy(labelHash, 0, db, 0, hLen);
        db[db.length - length - 1] = 1;
        System.arraycopy(data, offset, db, db.length - length, length);
        byte[] seed = getRandomSource().randomBytes(new byte[hLen]);
        xorMask(db, seed);
        xorMask(seed, db);
        byte[] em = new byte[k];
        System.arraycopy(seed, 0, em, 1, hLen);
        System.arraycopy(db, 0, em, 1 + hLen, db.length);
        Utils.setArray(seed, (byte) 0);
        Utils.setArray(db, (byte) 0);
        return em;
    } // encodeOAEP

    /** Removes an OAEP block. Every kind of fault gives the same exception.*/
    private byte[] decodeOAEP(byte[] em) throws CipherException {
        int k = em.length;
        int hLen = labelHash.length;
        if (k < 2 * hLen + 2)
            throw new CipherException("OAEP decoding error");
        byte[] seed = new byte[hLen];
        byte[] db = new byte[k - hLen - 1];
        System.arraycopy(em, 1, seed, 0, hLen);
        System.arraycopy(em, 1 + hLen, db, 0, db.length);
        try {
            xorMask(seed, db);
            xorMask(db, seed);
            boolean bad = (em[0] != 0) || !Utils.areEqual(db, 0, labelHash, 0, hLen);
            int i = hLen;
            while ((i < db.length) && (db[i] == 0))
                i++;
            if (bad || (i == db.length) || (db[i] != 1))
                throw new CipherException("OAEP decoding error");
            byte[] out = new byte[db.length - i - 1];
            System.arraycopy(db, i + 1, out, 0, out.length);
            return out;
        } finally {
            Utils.setArray(seed, (byte) 0);
            Utils.setArray(db, (byte) 0);
        } // try
    } // decodeOAEP

    /** XORs target with the mask generated from seed.*/
    private void xorMask(byte[] target, byte[] seed) throws CipherException {
        byte[] mask;
        try {
            mask = maskGenerator.generateMask(seed, target.length);
        } catch (MaskException me) {
            throw new CipherException(me.toString());
        } // try
        for (int i = 0; i < target.length; i++)
            target[i] ^= mask[i];
        Utils.setArray(mask, (byte) 0);
    } // xorMask

} // com.ixvetro.crypto.RSApkcs1
