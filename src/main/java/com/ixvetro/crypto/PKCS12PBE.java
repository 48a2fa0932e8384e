/*
 * Implements PKCS#12 password-based encryption over SHA-1 with RC4, RC2-CBC or triple-DES-CBC.
 * initialize maps the PBE algorithm identifier to a cipher and key length, so it must run before
 * any encrypt or decrypt call. processCipher turns the password into a key (and an IV for CBC
 * ciphers) through deriveKeyBytes, runs the cipher and erases the key and cipher afterwards. The
 * public wrappers feed it raw messages, symmetric key bytes or encoded private keys and parse or
 * zero the output. deriveKeyBytes is the PKCS#12 derivation shared by encryption keys, IVs and MAC
 * keys; they differ only in the purpose byte.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.BigInt;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;

final public class PKCS12PBE
extends com.ixvetro.crypto.PBE
{
    /**
     * Key length in bytes, chosen by initialize from the OID; for example, the 40-bit variants
     * give 40 / 8 = 5.
     */
    private int keyLength;
    /**
     * These numbers become the last arc of the OID built under pkcs12PBEids by the int forms of
     * initialize.
     */
    public static final int SHA_128RC4 = 1;
    public static final int SHA_40RC4 = 2;
    public static final int SHA_3_3DES_CBC = 3;
    public static final int SHA_2_3DES_CBC = 4;
    public static final int SHA_128RC2_CBC = 5;
    public static final int SHA_40RC2_CBC = 6;


    /**
     * Uses purpose byte 1 for key material of keyLength bytes and, for CBC ciphers, purpose byte 2
     * for an 8-byte IV. RC4 gets no IV.
     */
    private SymmetricKey deriveSymmetricKey(String password)
    throws com.ixvetro.crypto.CipherException
    {
        byte[] kb = deriveKeyBytes(
            mdAlgID,
            password,
            algID.getSalt(),
            algID.getIterationCount(),
            (byte) 1,
            keyLength);

        SymmetricKey retval;
        if (cipherAlgID.getOID().equals(AlgID.RC4.getOID()))
            retval = new SymmetricKey(kb, AlgID.RC4);
        else {
            byte[] iv = deriveKeyBytes(
                mdAlgID,
                password,
                algID.getSalt(),
                algID.getIterationCount(),
                (byte) 2,
                8);

            // Two-key triple DES derives 16 bytes and expands them to 24 by repeating the first 8
            // as the third key, giving K1 K2 K1.
            if (algID.getOID().equals(PBEAlgorithmIdentifier.pbeWithSHAAnd2_KeyTripleDES_CBC)) {
                byte[] tmpkb = new byte[24];
                System.arraycopy(kb, 0, tmpkb, 0, 16);
                System.arraycopy(kb, 0, tmpkb, 16, 8);
                // Zeros the 16-byte buffer before kb is pointed at the expanded copy, so that
                // buffer does not stay in memory.
                Utils.setArray(kb, (byte) 0);
                kb = tmpkb;
            }

            // RC2 keeps its effective key bits in an RC2AlgorithmIdentifier.
            retval = new SymmetricKey(kb, cipherAlgID.getOID().equals(AlgID.RC2_CBC.getOID())
                ? new RC2AlgorithmIdentifier(iv, keyLength * 8)
                : new CBCAlgorithmIdentifier(cipherAlgID.getOID(), iv));
        }
        // Zeros the local derived key bytes once the SymmetricKey has been built from them.
        Utils.setArray(kb, (byte) 0);
        return retval;
    }


    /**
     * Needs a prior initialize, because it reads cipherAlgID, keyLength and the salt and iteration
     * count of algID.
     */
    private byte[] processCipher(String password, byte[] data, boolean encrypt)
    throws CipherException
    {
        try {
            SymmetricKey key = deriveSymmetricKey(password);

            com.ixvetro.crypto.Cipher cipher = null;

            try {
                byte[] retval = null;
                // CBC ciphers are cast to BlockCipher and use PKCS5 padding, so decryption fails
                // on input that is not a whole number of blocks or that has bad padding.
                if (!cipherAlgID.getOID().equals(AlgID.RC4.getOID())) {
                    cipher = com.ixvetro.crypto.Cipher.getInstance(key.getAlgID(), key, Padding.PKCS5);
                    if (encrypt)
                        retval = ((com.ixvetro.crypto.BlockCipher) cipher).encrypt(data, 0, data.length, true);
                    else
                        retval = ((com.ixvetro.crypto.BlockCipher) cipher).decrypt(data, 0, data.length, true);
                } else {
                    // RC4 is a stream cipher, so it is created without padding and the output has
                    // the same length as the input.
                    cipher = com.ixvetro.crypto.Cipher.getInstance(key.getAlgID(), key);
                    if (encrypt)
                        retval = cipher.encrypt(data);
                    else
                        retval = cipher.decrypt(data);
                }

                return retval;
            } finally {
               // Runs on success and on failure, so the cipher state and the derived key are
               // erased whichever way the call ends.
               if (cipher != null)
                   cipher.erase();
               if (key != null)
                   key.erase();
            }
        } catch (AlgorithmIdentifierException e) {
            // Both wrapped exceptions lose their type; callers see only a CipherException carrying
            // the original message text.
            throw new com.ixvetro.crypto.CipherException(e.toString());
        } catch (InvalidKeyException e) {
            throw new com.ixvetro.crypto.CipherException(e.toString());
        }
    }


    public byte[] encryptSymmetricKey(String password, SymmetricKey k)
    throws com.ixvetro.crypto.CipherException
    {
        return processCipher(password, k.getKeyBytes(), true);
    }


    public SymmetricKey decryptSymmetricKey(String password, byte[] k)
    throws com.ixvetro.crypto.CipherException
    {
        // The decrypted plaintext is taken as raw key bytes and zeroed once the key object exists.
        byte[] tmp = processCipher(password, k, false);
        SymmetricKey retval = new SymmetricKey(tmp);

        Utils.setArray(tmp, (byte) 0);
        return retval;
    }


    public byte[] encryptPrivateKey(String password, com.ixvetro.crypto.PrivateKey privk)
    throws com.ixvetro.crypto.CipherException
    {
        // PrivateKeyPKCS8 instances are refused before any derivation takes place.
        if (privk instanceof com.ixvetro.crypto.PrivateKeyPKCS8)
            throw new com.ixvetro.crypto.CipherException("Cannot encrypt encrypted key");

        return processCipher(password, KeyUtils.getEncodedInternal(privk), true);
    }


    public com.ixvetro.crypto.PrivateKey decryptPrivateKey(String password, byte[] pbe)
    throws com.ixvetro.crypto.CipherException, java.io.IOException
    {
        byte[] tmp = processCipher(password, pbe, false);
        UnsyncByteArrayInputStream tmpis = new UnsyncByteArrayInputStream(tmp);
        // The decrypted bytes must be an encoding that CryptoUtils.inputPrivateKey can parse;
        // otherwise an IOException reaches the caller.
        PrivateKey retval = CryptoUtils.inputPrivateKey(tmpis);

        Utils.setArray(tmp, (byte) 0);
        return retval;
    }


    public byte[] encrypt(String password, byte[] message)
    throws CipherException
    {
        // Only encrypt, decrypt, initialize and createPKCS12MacKey call the FIPS ready-state check
        // themselves.
        FIPS_140_2.assertReadyState();
        return processCipher(password, message, true);
    }


    public byte[] decrypt(String password, byte[] pbe)
    throws CipherException
    {
        FIPS_140_2.assertReadyState();
        return processCipher(password, pbe, false);
    }


    public void initialize(AlgorithmIdentifier algID) throws AlgorithmIdentifierException
    {
        FIPS_140_2.assertReadyState();

        if (algID instanceof PBEAlgorithmIdentifier)
            this.algID = (PBEAlgorithmIdentifier) algID;
        else {
            try {
                // Any other identifier is re-parsed from its encoding, so its OID must still be
                // one of the six PKCS#12 ones below.
                this.algID = new PBEAlgorithmIdentifier(Utils.toStream(algID));
            } catch (IOException e) {
                throw new AlgorithmIdentifierException(e.toString());
            }
        }

        ASN1ObjectID id = this.algID.getOID();

        // Every PKCS#12 scheme handled here derives with SHA-1, whatever the cipher.
        mdAlgID = AlgID.sha_1;

        if (id.equals(PBEAlgorithmIdentifier.pbeWithSHAAnd128BitRC4)) {
            cipherAlgID = AlgID.RC4;
            keyLength = 128 / 8;
        } else if (id.equals(PBEAlgorithmIdentifier.pbeWithSHAAnd40BitRC4)) {
            cipherAlgID = AlgID.RC4;
            keyLength = 40 / 8;
        } else if (id.equals(PBEAlgorithmIdentifier.pbeWithSHAAnd3_KeyTripleDES_CBC)) {
            cipherAlgID = AlgID.DES_EDE3_CBC;
            keyLength = 24;
        } else if (id.equals(PBEAlgorithmIdentifier.pbeWithSHAAnd2_KeyTripleDES_CBC)) {
            cipherAlgID = AlgID.DES_EDE3_CBC;
            keyLength = 16;
        } else if (id.equals(PBEAlgorithmIdentifier.pbeWithSHAAnd128BitRC2_CBC)) {
            cipherAlgID = AlgID.RC2_CBC;
            keyLength = 128 / 8;
        } else if (id.equals(PBEAlgorithmIdentifier.pbeWithSHAAnd40BitRC2_CBC)) {
            cipherAlgID = AlgID.RC2_CBC;
            keyLength = 40 / 8;
        } else {
            throw new com.ixvetro.crypto.AlgorithmIdentifierException(
                    "Unknown algorithm identifier: " + algID);
        }
    }


    /**
     * Initializes with one of the <tt>SHA_*</tt> PKCS#12 algorithm numbers.
     *
     * @see com.ixvetro.crypto.PBEAlgorithmIdentifier
     */
    public void initialize(int algorithm)
    throws AlgorithmIdentifierException
    {
        // Builds the OID from the pkcs12PBEids arc and one of the SHA_* numbers; for example,
        // SHA_40RC2_CBC appends 6.
        initialize(new PBEAlgorithmIdentifier(new ASN1ObjectID(PBEAlgorithmIdentifier.pkcs12PBEids, algorithm)));
    }


    /**
     * Initializes with one of the <tt>SHA_*</tt> PKCS#12 algorithm numbers,
     * the given salt and iteration count.
     *
     * @see com.ixvetro.crypto.PBEAlgorithmIdentifier
     */
    public void initialize(int algorithm, byte[] salt, int count)
    throws AlgorithmIdentifierException
    {
        initialize(new PBEAlgorithmIdentifier(
            new ASN1ObjectID(PBEAlgorithmIdentifier.pkcs12PBEids, algorithm),
            salt,
            count));
    }


    /**
     * Purpose 1 gives keys, 2 gives IVs and 3 gives MAC keys. Distinct purposes yield unrelated
     * outputs from the same password and salt. The result has exactly paramToDeriveLength bytes.
     */
    private static byte[] deriveKeyBytes(
        AlgorithmIdentifier mdAlgID,
        String password,
        byte[] salt,
        int iterationCount,
        byte purpose,
        int paramToDeriveLength)
    throws CipherException
    {
        com.ixvetro.crypto.MessageDigest md;

        if (password == null)
            throw new com.ixvetro.crypto.CipherException("Password not set");

        try {
            md = com.ixvetro.crypto.MessageDigest.getInstance(mdAlgID);
        } catch (com.ixvetro.crypto.AlgorithmIdentifierException e) {
            throw new com.ixvetro.crypto.CipherException(e.toString());
        }

        int u = md.getDigestLength();
        int v = md.blockSize();

        byte[] d = new byte[v];
        // D is one digest block of v bytes, every byte set to the purpose value.
        Utils.setArray(d, purpose);

        // Append the NUL byte
        byte[] bp = Utils.unicodeToBytes(password);
        // The password bytes get two zero bytes appended as a terminator. This makes np at least 2
        // bytes long, so pl is never zero.
        byte[] np = new byte[bp.length + 2];

        System.arraycopy(bp, 0, np, 0, bp.length);
        np[np.length - 2] = (byte) 0;
        np[np.length - 1] = (byte) 0;

        // Prepare S and P
        int sl = 0;
        // The salt length is rounded up to a multiple of v; with v = 64, an 8-byte salt gives 64
        // and a 65-byte salt gives 128. An empty salt adds nothing.
        if (salt.length != 0)
            sl = v * ((salt.length - 1) / v + 1);

        int pl = 0;
        if (np.length != 0)
            pl = v * (((np.length) - 1) / v + 1);

        byte[] i = new byte[sl + pl];

        int o = 0;
        // Repeats the salt until S is full, truncating the last copy; the password loop below
        // fills P the same way.
        while (o < sl) {
            System.arraycopy(
                salt,
                0,
                i,
                o,
                Math.min(sl - o, salt.length));
            o += salt.length;
        }

        o = sl;
        while (o < i.length) {
            System.arraycopy(
                np,
                0,
                i,
                o,
                Math.min(i.length - o, np.length));
            o += np.length;
        }

        // Now that "i" has been calculated, the temporary bytes
        // can be erased.
        Utils.setArray(np, (byte) 0);
        Utils.setArray(bp, (byte) 0);

        byte[] a = new byte[paramToDeriveLength];

        o = 0;
        // Each round adds u digest bytes; for SHA-1, u = 20, so a 24-byte key takes two rounds and
        // the second copies only 4 bytes.
        while (o < paramToDeriveLength) {
            // Construct the input for the hash function
            md.init();
            md.update(d);
            md.update(i);
            // Initial value
            md.computeCurrent();

            // Hash the result iterationCount - 1 more times
            for (int j = 0; j < iterationCount - 1; j++) {
                md.init();
                md.update(md.getDigestBitsInternal());
                md.computeCurrent();
            }

            // Prepare enough random bytes to be used as
            // the key.
            byte[] tmpa = new byte[v];
            // Builds B by repeating the digest to fill v bytes; with v = 64 and u = 20 that is
            // three full copies plus 4 bytes.
            int j = 0;
            while (j < v) {
                System.arraycopy(
                    md.getDigestBitsInternal(),
                    0,
                    tmpa,
                    j,
                    Math.min(v - j, u)
                );
                j += u;
            }

            // I_j = (I_j + B + 1) mod 2^(8 * v)
            BigInt u1 = new BigInt(1, tmpa).add(BigInt.ONE);
            // u1 is B + 1 and u2 masks to 8 * v bits, so each block sum wraps modulo 2^(8v).
            BigInt u2 = BigInt.ONE.shiftLeft(8 * v).subtract(BigInt.ONE);

            j = 0;
            while (j < i.length) {
                byte[] tmp = new byte[v];
                System.arraycopy(i, j, tmp, 0, v);
                BigInt u3 = new BigInt(1, tmp);
                u3 = u3.add(u1);
                u3 = u3.and(u2);
                Utils.toByteArray(u3, i, j, v);
                j += v;
            }

            // The final digest of this round goes into the output; the last round copies only as
            // many bytes as remain.
            System.arraycopy(
                md.getDigestBitsInternal(),
                0,
                a,
                o,
                Math.min(paramToDeriveLength - o, u));
            o += u;
        }

        // Erase the temporary digest bytes inside "md".
        Utils.setArray(md.getDigestBitsInternal(), (byte) 0);

        return a;
    }


    /**
     * Derive a PBE (PKCS#12) key, used for example to generate the MAC on
     * the PFX object.
     */
    public static byte[] createPKCS12MacKey(AlgorithmIdentifier mdAlgID, String password, byte[] salt, int iterationCount, int keyLength)
    throws CipherException
    {
        // Uses purpose byte 3, so MAC keys never coincide with encryption keys or IVs derived from
        // the same password and salt.
        FIPS_140_2.assertReadyState();
        return deriveKeyBytes(mdAlgID, password, salt, iterationCount, (byte) 3, keyLength);
    }
}
