package com.ixvetro.utils;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.CBCAlgorithmIdentifier;
import com.ixvetro.crypto.DESKey;
import com.ixvetro.crypto.DSA;
import com.ixvetro.crypto.DSAParams;
import com.ixvetro.crypto.DSAPrivateKey;
import com.ixvetro.crypto.DSAPublicKey;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.SHA;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.fips.FIPS_140_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * CryptoUtils is a high level class that includes other methods that
 * did not really fit anywhere else.  If you can not find the
 * functionality you are looking for somewhere else, this class is a
 * good place to look.
 * @see Utils 
 */
public class CryptoUtils 
{
    /**
     * Input an ASN.1 private key.  Once the key has been input, you
     * will normally wish to set key's
     * {@link Streamable#setEncoded}.  
     * Otherwise, if
     * the key needs to be written later on, the encoding is likely to
     * differ from the original reference form.  See the PKCS #1 and
     * X9.57 standards for the ASN.1 private key encoding formats.
     * 
     * @param inputStream stream containing ASN.1 encoded private key
     * @return the input private key.
     */
    public static PrivateKey inputPrivateKey(InputStream inputStream) throws IOException
    {
        FIPS_140_2.assertReadyState();

        ASN1Sequence contents = new ASN1Sequence(inputStream);
        ASN1Object privKey = null;
        try
        {
            // The leading version must be 0 in every accepted layout; this is checked before the
            // layout is chosen.
            ASN1Integer version = (ASN1Integer) contents.elementAt(0);
            if (!version.equals(0)) throw new VersionException(version.getValue(), 0);

            AlgorithmIdentifier algID; 

            // The layout is chosen by element count. 9 elements are taken as a bare PKCS #1 RSA
            // private key and 5 as a bare DSA private key. Anything else is read as version,
            // AlgorithmIdentifier and key contents.
            if (contents.size() == 9)
            {
                algID = AlgID.rsaEncryption;
                privKey = contents;
            }
            else if (contents.size() == 5)
            {
                algID = AlgID.dsaWithSHA1;
                privKey = contents;
            }
            else 
            {
                ASN1Sequence sq = (ASN1Sequence) contents.elementAt(1);
                algID = new AlgorithmIdentifier(sq);
                ASN1Object value = contents.elementAt(2);
                // The key contents may come wrapped in an OCTET STRING, whose bytes are decoded
                // again, or directly as a sequence.
                if (value instanceof ASN1OctetString)
                {
                    UnsyncByteArrayInputStream bais = new UnsyncByteArrayInputStream(((ASN1OctetString)value).getValue());
                    privKey = ASN1Utils.inputASN1Object(bais); 
                } 
                else if (value instanceof ASN1Sequence)
                {
                    privKey = value; 
                }
                else 
                {
                    throw new IOException("Invalid private key contents");
                }
            } 

            // The key class is looked up by OID under the "privateKey" mapping and built with its
            // no-argument constructor. A class that does not implement PrivateKey shows up as a
            // ClassCastException and is reported as an IOException.
            OIDManager manager = OIDManager.getOIDManager();
            Class keyClass = manager.getMapping(algID.getOID(), "privateKey");
            if (keyClass == null)
            {
                throw new IOException("Unrecognized algorithm identifier");
            }
            PrivateKey key = null;
            try
            {
                key = (PrivateKey) keyClass.newInstance();
                key.initialize(algID, privKey);
            }
            catch(IllegalAccessException exc)
            {
                throw new IOException("Unable to instantiate "+keyClass+":"+exc.toString());
            }
            catch(InstantiationException exc)
            {
                throw new IOException("Unable to instantiate "+keyClass+":"+exc.toString());
            }
            catch(ClassCastException exc)
            {
                throw new IOException("Class does not implement PrivateKey");
            }
            catch(AlgorithmIdentifierException exc)
            {
                throw new IOException(exc.toString());
            }

            return key;
        }
        finally 
        {
            // This runs whether initialization succeeded or threw, so the secret integers are
            // erased on both paths. In the 9-element RSA layout these are elements 3 to 8; in the
            // 5-element layout only element 3 is erased.
            if (contents.size() == 9)
            {
                ((ASN1Integer)contents.elementAt(3)).erase();
                ((ASN1Integer)contents.elementAt(4)).erase();
                ((ASN1Integer)contents.elementAt(5)).erase();
                ((ASN1Integer)contents.elementAt(6)).erase();
                ((ASN1Integer)contents.elementAt(7)).erase();
                ((ASN1Integer)contents.elementAt(8)).erase();
            }
            else if (contents.size() == 5)
            {
                ((ASN1Integer)contents.elementAt(3)).erase();
            }
            else
            {
                Object value = contents.elementAt(2);
                if (value instanceof ASN1OctetString)
                {
                    // Zeroes the raw octet string bytes once they have been decoded into privKey.
                    Utils.setArray(((ASN1OctetString)value).getValue(), (byte)0);
                }

                // privKey is still null if an exception came before it was assigned; the nested
                // sequence is erased by the same 9/5 element rules as the outer one.
                if (privKey != null) 
                {
                    if (privKey instanceof ASN1Sequence)
                    {
                        ASN1Sequence set = (ASN1Sequence) privKey;
                        if (set.size() == 9)
                        {
                            ((ASN1Integer)set.elementAt(3)).erase();
                            ((ASN1Integer)set.elementAt(4)).erase();
                            ((ASN1Integer)set.elementAt(5)).erase();
                            ((ASN1Integer)set.elementAt(6)).erase();
                            ((ASN1Integer)set.elementAt(7)).erase();
                            ((ASN1Integer)set.elementAt(8)).erase();
                        }
                        else if (set.size() == 5)
                        {
                            ((ASN1Integer)set.elementAt(3)).erase();
                        }
                    }
                    else if (privKey instanceof ASN1Integer) 
                    {
                        ((ASN1Integer)privKey).erase();
                    }
                }
            }
        }

    }

    /**
     * Input an ASN.1 key pair.  Once the key has been input, you
     * will normally wish to set the keys'
     * {@link Streamable#setEncoded}.  
     * Otherwise, if
     * the key needs to be written later on, the encoding is likely to
     * differ from the original reference form.  See the PKCS #1 and
     * X9.57 standards for the ASN.1 private key encoding formats.
     * 
     * @param stream stream containing ASN.1 encoded key pair
     * @return the input key pair.
     */
    public static KeyPair inputKeyPair(InputStream stream) throws IOException
    {
        FIPS_140_2.assertReadyState();

        ASN1Sequence keyPair = new ASN1Sequence(stream);
        // 9 elements are read as an RSA private key, and the public half is taken from the private
        // key, so no separate public key is stored.
        if (keyPair.size() == 9)
        {
            RSAPrivateKey privKey = new RSAPrivateKey();
            try
            {
                privKey.initialize(AlgID.rsaEncryption, keyPair);
                ((ASN1Integer)keyPair.elementAt(3)).erase();
                ((ASN1Integer)keyPair.elementAt(4)).erase();
                ((ASN1Integer)keyPair.elementAt(5)).erase();
                ((ASN1Integer)keyPair.elementAt(6)).erase();
                ((ASN1Integer)keyPair.elementAt(7)).erase();
                ((ASN1Integer)keyPair.elementAt(8)).erase();
            }
            catch(AlgorithmIdentifierException exc)
            {
                throw new IOException(exc.toString());
            }
            return new KeyPair(privKey.getPublicKey(), privKey);
        }
        else if (keyPair.size() == 6)
        {
            if (((ASN1Integer)keyPair.elementAt(0)).getValue().intValue() != 0)
            {
                throw new ASN1FormatException("Invalid key pair format");
            }

            DSAParams params = new DSAParams(((ASN1Integer)keyPair.elementAt(1)).getValue(), 
                ((ASN1Integer)keyPair.elementAt(2)).getValue(), ((ASN1Integer)keyPair.elementAt(3)).getValue());

            DSAPublicKey x = new DSAPublicKey(((ASN1Integer)keyPair.elementAt(4)).getValue(), params);
            DSAPrivateKey y = new DSAPrivateKey(((ASN1Integer)keyPair.elementAt(5)).getValue(), params);
            ((ASN1Integer)keyPair.elementAt(5)).erase();
            return new KeyPair(x, y);
        }

        // Any other element count is rejected.
        throw new ASN1FormatException("Unknown key pair format");
    }

    /**
     * Input an ASN.1 public key.  Once the key has been input, you
     * will normally wish to set the key's
     * {@link Streamable#setEncoded}.  
     * Otherwise, if
     * the key needs to be written later on, the encoding is likely to
     * differ from the original reference form.  See the PKCS #1 and
     * X9.57 standards for the ASN.1 public key encoding formats.
     * 
     * @param stream stream containing ASN.1 encoded public key
     * @return the public key
     */
    public static PublicKey inputSPKI(InputStream stream) throws IOException 
    {
        FIPS_140_2.assertReadyState();

        // SubjectPublicKeyInfo is read in order: the AlgorithmIdentifier, then a BIT STRING whose
        // bytes are themselves the encoded key contents. The key class is resolved before the bit
        // string is read, so an unknown OID fails without reading the key bytes.
        ASN1SequenceInputStream ais = new ASN1SequenceInputStream(stream);
        AlgorithmIdentifier algID = new AlgorithmIdentifier(ais);

        OIDManager manager = OIDManager.getOIDManager();
        Class keyClass = manager.getMapping(algID.getOID(), "publicKey");
        if (keyClass == null) throw new IOException("Unrecognized algorithm identifier.");

        PublicKey key = null;
        try 
        {
            key = (PublicKey) keyClass.newInstance();
        }
        catch(IllegalAccessException exc)
        {
            throw new IOException("Unable to instantiate "+keyClass+":"+exc.toString());
        }
        catch(InstantiationException exc)
        {
            throw new IOException("Unable to instantiate "+keyClass+":"+exc.toString());
        }
        catch(ClassCastException exc)
        {
            throw new IOException("Class does not implement PublicKey.");
        }

        byte[] buf = ASN1BitString.inputValue(ais);
        UnsyncByteArrayInputStream bais = new UnsyncByteArrayInputStream(buf);
        ASN1Object contents = ASN1Utils.inputASN1Object(bais);
        try 
        {
            key.initialize(algID, contents);
        }
        catch(AlgorithmIdentifierException exc)
        {
            throw new IOException(exc.toString());
        }

        return key;
    }

    /**
     * Input an ASN.1 public key.  Once the key has been input, you
     * will normally wish to set the key's
     * {@link Streamable#setEncoded}.  
     * Otherwise, if
     * the key needs to be written later on, the encoding is likely to
     * differ from the original reference form.  See the PKCS #1 and
     * X9.57 standards for the ASN.1 public key encoding formats.
     * 
     * @param source ASN.1 encoded public key
     * @return the public key
     */
    public static PublicKey inputSPKI(byte[] source) throws IOException 
    {
        return inputSPKI(new UnsyncByteArrayInputStream(source));
    }

    /**
     * Input an ASN.1 public key.  Once the key has been input, you
     * will normally wish to set the key's
     * {@link Streamable#setEncoded}.  
     * Otherwise, if
     * the key needs to be written later on, the encoding is likely to
     * differ from the original reference form.  See the PKCS #1 and
     * X9.57 standards for the ASN.1 public key encoding formats.
     * 
     * @param source ASN.1 encoded public key
     * @return the public key
     */
    public static PublicKey inputSPKI(ASN1Sequence source) throws IOException 
    {

        // The sequence is encoded to bytes and parsed again through the stream form.
        UnsyncByteArrayInputStream ubais = new UnsyncByteArrayInputStream(Utils.toBytes(source));
        return inputSPKI(ubais);
    }

    /**
     * Input a private key that is contained in its own file.  Once
     * the key has been input, you
     * will normally wish to set the key's
     * {@link Streamable#setEncoded}.  
     * Otherwise, if
     * the key needs to be written later on, the encoding is likely to
     * differ from the original reference form.  See the PKCS #1 and
     * X9.57 standards for the ASN.1 private key encoding formats.

     * @param file file containing the ASN.1 encoded private key
     * @return private key object
     */
    public static PrivateKey inputPrivateKey(File file) throws IOException
    {
        FileInputStream fis = new FileInputStream(file);
        try {
            return inputPrivateKey(fis);
        } finally {
            fis.close();
        }
    }

    /**
     * Generate a key identifier: the SHA digest of the encoded
     * public key contents.
     * 
     * @return the generated key ID.
     */
    public static byte[] generateKeyID(PublicKey pubKey) 
    {
        // The digest covers only the encoded key contents, not the algorithm identifier, so the
        // same key value gives the same ID under either identifier form.
        FIPS_140_2.assertReadyState(); 

        SHA sha = new SHA();
        byte[] encoded = Utils.toBytes(pubKey.getContents());
        sha.update(encoded);
        sha.computeCurrent();
        return sha.getDigestBits();
    }

    /**
     * Sign an ASN.1 object and create a signed object.  The
     * signature used is the same one used in PKCS 10, certificates,
     * and other signed documents in ASN.1 format.  The document is
     * built as a sequence.  The first element in this sequence is the
     * document to be signed.  The second is the algorithm
     * identifier.  The third element is a bit string containing the
     * signature.
     * @param signMe ASN.1 document to sign
     * @param privateKey private key to sign with
     * @return a signed document
     */
    public static ASN1Sequence signASN1(ASN1Object signMe, 
        PrivateKey privateKey) throws SignatureException
    {
        return signASN1(signMe, privateKey, RandomBitsSource.getDefault());
    }

    /**
     * Sign an ASN.1 object and create a signed object.  The
     * signature used is the same one used in PKCS 10, certificates,
     * and other signed documents in ASN.1 format.  The document is
     * built as a sequence.  The first element in this sequence is the
     * document to be signed.  The second is the algorithm
     * identifier.  The third element is a bit string containing the
     * signature.
     * @param signMe ASN.1 document to sign
     * @param privateKey private key to sign with
     * @param randomSource random source
     * @return a signed document
     */
    public static ASN1Sequence signASN1(ASN1Object signMe,
        PrivateKey privateKey, RandomBitsSource randomSource) throws SignatureException 
    {
        FIPS_140_2.assertReadyState(); 

        // The signature is computed over the encoding of signMe. The result keeps the order
        // document, algorithm identifier, BIT STRING signature, the layout verifySignedASN1 reads
        // back.
        Signature signer = Signature.getInstance(privateKey);
        signer.setDocument(Utils.toBytes(signMe));
        signer.setRandomBitsSource(randomSource);
        ASN1Sequence returnMe = new ASN1Sequence();
        returnMe.addElement(signMe);
        returnMe.addElement(signer.getAlgID());
        returnMe.addElement(new ASN1BitString(signer.sign()));
        return returnMe;
    }

    /**
     * Sign a document with a private key.  The signature used is
     * the same one used in PKCS 10, certificates, and other signed documents
     * in ASN.1 format.  
     * @param toSign document to sign
     * @param privateKey private key to sign with
     * @return an ASN.1 encoded Signature
     */
    public static byte[] sign(byte[] toSign, PrivateKey privateKey) throws SignatureException
    {
        return sign(toSign, privateKey, RandomBitsSource.getDefault());
    }

    /**
     * Sign a document with a private key.  The signature used is
     * the same one used in PKCS 10, certificates, and other signed documents
     * in ASN.1 format.  
     * @param toSign document to sign
     * @param privateKey private key to sign with
     * @param randomSource random source
     * @return an ASN.1 encoded Signature
     */
    public static byte[] sign(byte[] toSign, PrivateKey privateKey, 
        RandomBitsSource randomSource) throws SignatureException 
    {
        FIPS_140_2.assertReadyState(); 

        Signature signer = Signature.getInstance(privateKey);
        signer.setDocument(toSign);

        signer.setRandomBitsSource(randomSource);
        // The return value of sign() is not used here; the bytes are read back through
        // getSigBytes.
        signer.sign();
        return signer.getSigBytes();
    }

    /**
     * Verify a signed ASN.1 object.  The
     * signature used is the same one used in PKCS 10, certificates,
     * and other signed documents in ASN.1 format.  The document is
     * a sequence.  The first element in this sequence is the
     * signed document.  The second is the algorithm
     * identifier.  The third element is a bit string containing the
     * signature.
     * @param signedDocument signed document to verify
     * @param publicKey public key to verify with
     * @return true if document is verified
     */
    public static boolean verifySignedASN1(ASN1Sequence signedDocument, PublicKey publicKey) 
    {
        FIPS_140_2.assertReadyState(); 

        // The algorithm comes from element 1 of the document, not from the key. Identifier,
        // authentication, key and I/O failures all give false rather than an exception.
        try
        {
            byte[] document = Utils.toBytes(signedDocument.elementAt(0));
            byte[] sigBytes = ((ASN1BitString)signedDocument.elementAt(2)).getValue(); 
            AlgorithmIdentifier sigAlgID = new AlgorithmIdentifier(Utils.toStream(signedDocument.elementAt(1))); 

            Signature verifier = Signature.getInstance(sigAlgID); 
            verifier.setPublicKey(publicKey);
            verifier.setDocument(document);
            verifier.setSigBytes(sigBytes);
            return verifier.verify(); 
        }
        catch (AlgorithmIdentifierException exc)
        {
            return false;
        }
        catch (AuthenticationException exc)
        {
            return false;
        }
        catch (InvalidKeyException exc)
        {
            return false;
        }
        catch (IOException exc)
        {
            return false;
        }
    }

    /**
     * Get the private key info sequence as described in the PKCS #8
     * specification.  This simple method merely converts the return
     * value from PrivateKey.getEncoded to an ASN1Sequence.  
     * @param key the private key
     * @return an ASN.1 sequence
     */
    public static ASN1Sequence privateKeyInfo(PrivateKey key)
    {
        // The encoded form is re-parsed into a sequence, and a parse failure is rethrown as the
        // unchecked StreamableInputException.
        UnsyncByteArrayInputStream ubais = new UnsyncByteArrayInputStream(key.getEncoded());

        try 
        {
            return new ASN1Sequence(ubais);
        }
        catch(IOException exc)
        {
            throw new StreamableInputException(exc.toString()); 
        }
    }

    /**
     * Get the subject public key info sequence: the key's algorithm
     * identifier followed by a bit string holding the encoded key
     * contents.
     * @param key the public key
     * @return an ASN.1 sequence
     */
    public static ASN1Sequence subjectPublicKeyInfo(PublicKey key)
    {
        FIPS_140_2.assertReadyState(); 

        // Layout: algorithm identifier first, then a BIT STRING holding the encoded key contents,
        // the form inputSPKI reads.
        ASN1Sequence spki = new ASN1Sequence();
        spki.addElement(key.getAlgID()); 
        byte[] keyContents = Utils.toBytes(key.getContents()); 
        spki.addElement(new ASN1BitString(keyContents));
        return spki; 
    }

    /**
     * Very quick and simple logic to create an algorithm identifier
     * sequence.
     * @param oid oid to use in algorithm identifier
     * @return an ASN.1 sequence 
     */ 
    public static ASN1Sequence makeAlgID(ASN1ObjectID oid)
    {
        FIPS_140_2.assertReadyState();

        ASN1Sequence returnMe = new ASN1Sequence();
        returnMe.addElement(oid);
        // DSA signature identifiers get no NULL parameters
        if (!oid.equals(DSA.dsaSigOID)) returnMe.addElement(new ASN1Null());
        return returnMe;
    }

    /**
     * Get the initialization vector for block algorithm identifier.
     * @param algID algorithm identifier for a block cipher.
     * @return the initialization vector (IV)
     */
    public static byte[] getIV(AlgorithmIdentifier algID) throws AlgorithmIdentifierException
    {
        FIPS_140_2.assertReadyState(); 

        // A CBC identifier is used as is; any other identifier is rebuilt as a CBC identifier from
        // its OID and parameters to obtain the IV.
        if (algID instanceof CBCAlgorithmIdentifier)
        {
            CBCAlgorithmIdentifier cbc = (CBCAlgorithmIdentifier) algID;
            return cbc.getIV();
        }

        CBCAlgorithmIdentifier cbc = 
            new CBCAlgorithmIdentifier(algID.getOID(), algID.getParameters());
        return cbc.getIV();
    }

    /**
     * Verify a signature and document using the given public key
     * @param signKey the verification key.  Note this needs to be
     * the signature key NOT the sender's public encryption key.
     * @param document the document to verify 
     * @param signature the signature to verify against the document
     * @return true if the signature verifies
     */
    public static boolean verifySignature(PublicKey signKey, 
        byte[] document, byte[] signature) throws AuthenticationException
    {
        FIPS_140_2.assertReadyState(); 

        Signature verifier = Signature.getInstance(signKey);
        verifier.setDocument(document);
        verifier.setSigBytes(signature);
        return verifier.verify();
    }

    /**
     * Check the parity fo a symmetric key as appropriate for its
     * algorithm identifier.  If the algorithm identifier does not
     * require parity, no checks are performed.
     */
    public static boolean checkKeyParity(SymmetricKey key, int parity)
    {
        // Parity and weak-key checks are all passed to DESKey.
        return DESKey.checkParity(key, parity);
    }

    /**
     * Is a DES key weak.
     */
    public static boolean isDesWeakKey(SymmetricKey key)
    {
        return DESKey.isWeak(key);
    }

    /**
     * Is a DES key semi-weak.
     */
    public static boolean isDesSemiWeakKey(SymmetricKey key)
    {
        return DESKey.isSemiWeak(key);
    }

    /**
     * Is a DES key possibly-weak.
     */
    public static boolean isDesPossiblyWeakKey(SymmetricKey key)
    {
        return DESKey.isPossiblyWeak(key);
    }
    
    /**
     * Set the parity of a symmetric key as appropriate for its
     * algorithm identifier.  If the algorithm identifier does not
     * require parity, no action will be taken.
     */
    public static void setKeyParity(SymmetricKey key, int parity)
    {
        DESKey.setParity(key, parity);
    }

    /**
     * Make a signature from the key. 
     */
    public static Signature makeSignature(PrivateKey key) throws SignatureException
    {
        FIPS_140_2.assertReadyState();

        // The signature class is found through the key's OID under the "useSignature" mapping. The
        // key is set right after construction, and every instantiation or key failure is reported
        // as a SignatureException.
        OIDManager manager = OIDManager.getOIDManager();
        Class sigClass = manager.getMapping(key.getAlgID().getOID(),
          "useSignature");
        if (sigClass == null)
        {
            throw new SignatureException("Can not find a signature algorithm for this key.");
        }

        Signature sigObj = null;
        try
        {
            sigObj = (Signature) sigClass.newInstance();
            sigObj.setPrivateKey(key);
        }
        catch(IllegalAccessException exc)
        {
            throw new SignatureException("Unable to instantiate "+sigClass+":"+exc.toString());
        }
        catch(InstantiationException exc)
        {
            throw new SignatureException("Unable to instantiate "+sigClass+":"+exc.toString());
        }
        catch(ClassCastException exc)
        {
            throw new SignatureException(exc.toString()); 
        }
        catch(InvalidKeyException exc)
        {
            throw new SignatureException(exc.toString());
        }
        return sigObj;
    }


    /**
     * Make a signature from the key. 
     */
    public static Signature makeSignature(PublicKey key) throws AuthenticationException
    {
        // Same lookup as the private key form, but failures are reported as
        // AuthenticationException.
        FIPS_140_2.assertReadyState();

        OIDManager manager = OIDManager.getOIDManager();
        Class sigClass = manager.getMapping(key.getAlgID().getOID(),
          "useSignature");
        if (sigClass == null)
        {
            throw new AuthenticationException("Can not find a signature algorithm for this key.");
        }

        Signature sigObj = null;
        try
        {
            sigObj = (Signature) sigClass.newInstance();
            sigObj.setPublicKey(key);
        }
        catch(IllegalAccessException exc)
        {
            throw new AuthenticationException("Unable to instantiate "+sigClass+":"+exc.toString());
        }
        catch(InstantiationException exc)
        {
            throw new AuthenticationException("Unable to instantiate "+sigClass+":"+exc.toString());
        }
        catch(ClassCastException exc)
        {
            throw new AuthenticationException(exc.toString()); 
        }
        catch(InvalidKeyException exc)
        {
            throw new AuthenticationException(exc.toString());
        }
        return sigObj;
    }


    /**
     * Loading this class runs the FIPS power-up self test first.
     */
    static 
    {
        FIPS_140_2.powerUpSelfTest(); 
    }
}
