package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.IntConstant;
import com.ixvetro.utils.OIDManager;

/**
<P>This class is used to perform encryption and decryption.
<P>The class provides static <code>getInstance</code> methods which
return an appropriate Cipher instance.
<P>Application developers are recommended to use the <code>getInstance</code>
method with <code>SymmetricKey</code> and <code>Padding</code> arguments whenever possible.
*/
public abstract class Cipher extends Coder
{
/**
 * Tags the operation a Cipher instance is locked into. The private constructor means only these
 * four constants exist, so the assert methods can compare them by identity.
 */
private static final class Op extends IntConstant
  {
  static final Op ENCRYPTION = new Op(0,"ENCRYPTION");
  static final Op DECRYPTION = new Op(1,"DECRYPTION");
  static final Op KEY_WRAP = new Op(2,"KEY_WRAP");
  static final Op KEY_UNWRAP = new Op(3,"KEY_UNWRAP");

  private Op(int val, String name) { super(val,name); }
  }

/**
 * Runs the power-up self test when this class is initialized, which happens before any static
 * getInstance call can run.
 */
static
  {
  FIPS_140_2.powerUpSelfTest();
  }

/**
 * Values returned by getMode. Subclasses set the mode field.
 */
public final static int ECB = 0;
public final static int CBC = 1;

protected Key key=null;
protected RandomBitsSource rbs=null;
protected int mode;
/**
 * Null means no operation is locked in yet. The first assert call sets it, and only releaseOp
 * (also called by erase) clears it.
 */
private Op op;

protected Cipher() { }

/**
 * Locks the cipher into encryption on first use. Later calls in the same operation pass. A cipher
 * locked into another operation throws until releaseOp or erase sets op back to null. The next
 * three methods follow the same rule for their own operation.
 */
protected final void assertEncryption() throws CipherException
  {
  if (op==Op.ENCRYPTION) { return; }
  if (op==null) { op=Op.ENCRYPTION; return; }
  throw new CipherException("A Cipher may not be used in encryption mode after it has been been used in another mode without being re-initialized");
  }

protected final void assertDecryption() throws CipherException
  {
  if (op==Op.DECRYPTION) { return; }
  if (op==null) { op=Op.DECRYPTION; return; }
  throw new CipherException("A Cipher may not be used in decryption mode after it has been been used in another mode without being re-initialized");
  }

protected final void assertKeyWrap() throws CipherException
  {
  if (op==Op.KEY_WRAP) { return; }
  if (op==null) { op=Op.KEY_WRAP; return; }
  throw new CipherException("A Cipher may not be used for key-wrap after it has been been used in another mode without being re-initialized");
  }

protected final void assertKeyUnwrap() throws CipherException
  {
  if (op==Op.KEY_UNWRAP) { return; }
  if (op==null) { op=Op.KEY_UNWRAP; return; }
  throw new CipherException("A Cipher may not be used for key-unwrap after it has been been used in another mode without being re-initialized");
  }

/**
 * Returns the cipher to the unlocked state, so whichever assert method runs next locks it in.
 */
protected final void releaseOp()
  {
  op=null;
  }


/**
 * Creates the mapped class through its no-argument constructor. An inaccessible or abstract class,
 * or one that is not a Cipher, ends up as AlgorithmIdentifierException, so getInstance callers
 * handle a single type.
 */
private static Cipher instantiate(Class cipherClass)
    throws AlgorithmIdentifierException
  {
  Cipher crypter = null;

  try
    {
    // ClassCastException comes from this cast, not from newInstance, when the mapped class does
    // not extend Cipher.
    crypter = (Cipher)cipherClass.newInstance();
    }

  catch (IllegalAccessException iae)
    {
    throw new AlgorithmIdentifierException("Unable to instantiate " + cipherClass + ":" + iae.toString());
    }

  catch (InstantiationException ie)
    {
    throw new AlgorithmIdentifierException("Unable to instantiate " + cipherClass + ":" + ie.toString());
    }

  catch (ClassCastException cce)
    {
    throw new AlgorithmIdentifierException("Class does not implement Cipher.");
    }

  return crypter;
  }

/**
 * A null rbs means no source was supplied at initialization, so the shared default is returned.
 */
RandomBitsSource getRandomSource()
  {
  FIPS_140_2.assertReadyState();
  if (rbs!=null) { return rbs; }
  return RandomBitsSource.getDefault();
  }

/**
<P>Returns the mode of this <code>Cipher</code>
@return an integer indicating the mode. Currently supported values are <code>Cipher.ECB</code> and <code>Cipher.CBC</code>
*/
public int getMode() { FIPS_140_2.assertReadyState(); return mode; }

/**
<P>Returns a new <code>Key</code> which contains the same key which was used to initialize this <code>Cipher</code>
@return the key
*/
public Key cloneKey() { FIPS_140_2.assertReadyState(); if (key!=null) { return (Key)key.clone(); } else { return null; } }

/**
<P>Returns the size of the block on which this <code>Cipher</code> operates.
*/
public abstract int getBlockSize();

/**
<P>Returns the IV of this <code>Cipher</code>, or <code>null</code> if the <code>Cipher</code> does not use an IV
@return the IV of this cipher
*/
public byte[] getIV() { return null; }

/**
<P>Returns the <code>AlgorithmIdentifier</code> for this <code>Cipher</code>.
@return the <code>AlgorithmIdentifier</code> for this <code>Cipher</code>
*/
public abstract AlgorithmIdentifier getAlgID();

/**
<P>Returns the Cipher's Padding.ID. A null return value indicates that no padding will be applied.
@return the Cipher's Padding.ID, or null if no padding will be applied
@see Padding
*/
public Padding.ID getPaddingID()
  {
  // The base cipher applies no padding. Padding subclasses return their own ID.
  return null;
  }

/**
<P>Initializes this Cipher with the specified AlgorithmIdentifier, the specified Key,
and the specified random source.
@param algid the algid which this Cipher will represent
@param key the key to be used by this Cipher
@param src the RandomBitsSource to use, or null if the default is to be used
*/
public abstract void initialize(AlgorithmIdentifier algid, Key key, RandomBitsSource src)
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException;

/**
<P>Initializes this Cipher with the specified AlgorithmIdentifier and
 the specified Key.
@param algid the algid which this Cipher will represent
@param key the key to be used by this Cipher
*/
public void initialize(AlgorithmIdentifier algid, Key key)
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException
  {
  // A null source makes getRandomSource fall back to the default.
  initialize(algid,key,null);
  }

/**
<P>Initializes this Cipher with the specified AlgorithmIdentifier, the specified SymmetricKey,
 the specified <code>Padding.ID</code>, and the specified random source.
 This implementation always fails; block Ciphers override it.
@param algid the algid which this Cipher will represent
@param key the key to be used by this Cipher
@param paddingId the Id of the Padding to be used for this Cipher
@param src the RandomBitsSource to use, or null if the default is to be used
*/
public void initialize(AlgorithmIdentifier algid, SymmetricKey key,
    com.ixvetro.crypto.Padding.ID paddingId, RandomBitsSource src)
    throws AlgorithmIdentifierException, InvalidKeyException,
    CipherException { throw new AlgorithmIdentifierException("This Cipher instance is not a block Cipher"); }

/**
<P>Initializes this Cipher with the specified AlgorithmIdentifier, the specified SymmetricKey,
 and the specified <code>Padding.ID</code>.
@param algid the algid which this Cipher will represent
@param key the symmetric key to be used by this Cipher
@param paddingId the Id of the Padding to be used for this Cipher
*/
public void initialize(AlgorithmIdentifier algid, SymmetricKey key,
    com.ixvetro.crypto.Padding.ID paddingId)
    throws AlgorithmIdentifierException, InvalidKeyException,
    CipherException { initialize(algid,key,paddingId,null); }


/**
<P>Clears the key and the current operation of the Cipher.
*/
public void erase()
  {
  // After this, cloneKey returns null until the cipher is initialized again.
  key=null;
  // Also clears the locked operation, so the instance can be reinitialized for any operation.
  releaseOp();
  }

/**
<P>An alias for erase.
*/
public void finalize() { erase(); }

/**
<P>Unwraps a SymmetricKey from raw bytes. SymmetricKeys are derived from these bytes in a way which is specific
to a given Cipher.
@return the unwrapped SymmetricKey
@see com.ixvetro.crypto.DESKey
*/
public abstract SymmetricKey unwrapSymmetricKey(byte[] keyBytes, AlgorithmIdentifier algid)
    throws CipherException;

/**
<P>Wraps the specified <code>PrivateKey</code> with this <code>Cipher</code>.
Not all Ciphers support this operation.
@return the byte array representation of the wrapped <code>PrivateKey</code>
*/
public abstract byte[] wrapKey(PrivateKey privateKey) throws CipherException;

/**
<P>Wraps the specified <code>SymmetricKey</code> with this <code>Cipher</code>.
Not all <code>Cipher</code>s support this operation.
@return the byte array representation of the wrapped <code>SymmetricKey</code>
*/
public abstract byte[] wrapKey(SymmetricKey key) throws CipherException;

/**
<P>Unwraps a PrivateKey from raw bytes
@param keyBytes the raw bytes containing the private key
@return the stored private key
*/
public abstract PrivateKey unwrapPrivateKey(byte[] keyBytes) throws CipherException;

/**
<P>Returns a Cipher which can be used to <b>encrypt</b> with this AlgorithmIdentifier, this SymmetricKey,
and this Padding.ID.
@param id the AlgorithmIdentifier to be used
@param key the SymmetricKey to be used
@param pid the Padding identifier
@param rbs the RandomBitsSource to use, or null if the default is to be used
@return a suitable Cipher for encryption
@exception AlgorithmIdentifierException if this Cipher does not support this AlgorithmIdentifier
*/
public static Cipher getInstance(AlgorithmIdentifier id, SymmetricKey key, Padding.ID pid, RandomBitsSource rbs)
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException
  {
  // Lookup fails unless the FIPS module is in its ready state.
  FIPS_140_2.assertReadyState();
  OIDManager manager = OIDManager.getOIDManager();
  // The OID selects the implementation class from the "cipher" mappings. An unmapped OID gives
  // null.
  Class mappedclass = manager.getMapping(id.getOID(), "cipher");

  if (mappedclass != null)
    {
    Cipher crypter = Cipher.instantiate(mappedclass);
    // The instance is initialized before it is returned, so callers never get an unkeyed cipher.
    // Initialization exceptions propagate unchanged.
    crypter.initialize(id,key,pid,rbs);
    return crypter;
    }
  else
    {
    throw new com.ixvetro.crypto.AlgorithmIdentifierException("No class found for "+id.getOID());
    }
  }

/**
<P>Returns a Cipher which can be used to <b>encrypt</b> with this AlgorithmIdentifier, this SymmetricKey,
and this Padding.ID.
@param id the AlgorithmIdentifier to be used
@param key the SymmetricKey to be used
@param pid the Padding identifier
@return a suitable Cipher for encryption
@exception AlgorithmIdentifierException if this Cipher does not support this AlgorithmIdentifier
*/
public static Cipher getInstance(AlgorithmIdentifier id, SymmetricKey key, Padding.ID pid)
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException
  {
  return getInstance(id,key,pid,null);
  }


/**
<P>Returns a Cipher which can be used to <b>encrypt</b> with this AlgorithmIdentifier and this Key.
@param id the AlgorithmIdentifier to be used
@param key the key to be used
@return a suitable Cipher for encryption
@exception AlgorithmIdentifierException if this Cipher does not support this AlgorithmIdentifier
*/
public static Cipher getInstance(AlgorithmIdentifier id, Key key, RandomBitsSource src)
      throws AlgorithmIdentifierException, InvalidKeyException, CipherException
  {
  FIPS_140_2.assertReadyState();
  OIDManager manager = OIDManager.getOIDManager();
  Class mappedclass = manager.getMapping(id.getOID(), "cipher");

  if (mappedclass != null)
    {
    Cipher crypter = Cipher.instantiate(mappedclass);
    // With a null src the cipher uses the default random source.
    crypter.initialize(id,key,src);
    return crypter;
    }
  else
    {
    throw new com.ixvetro.crypto.AlgorithmIdentifierException("No class found for "+id.getOID());
    }
  }

/**
<P>Returns a Cipher which can be used to encrypt with this AlgorithmIdentifier and this Key.
@param id the AlgorithmIdentifier to be used
@param key the key to be used
@return a suitable Cipher for encryption
@exception AlgorithmIdentifierException if this Cipher does not support this AlgorithmIdentifier
*/
public static Cipher getInstance(AlgorithmIdentifier id, Key key)
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException
  {
  return getInstance(id,key,null);
  }

/**
<P>Returns a Cipher which can be used to decrypt with this PrivateKey.
@param key the PrivateKey to be used
@return a suitable Cipher for decryption
@exception AlgorithmIdentifierException if this Cipher does not support this AlgorithmIdentifier
*/
public static Cipher getInstance(PrivateKey key)
    throws AlgorithmIdentifierException, InvalidKeyException
  {
  FIPS_140_2.assertReadyState();
  OIDManager manager = OIDManager.getOIDManager();
  // The algorithm identifier is taken from the key itself, so the caller does not pass one.
  AlgorithmIdentifier id = key.getAlgID();
  Class mappedclass = manager.getMapping(id.getOID(), "cipher");

  if (mappedclass != null)
    {
    Cipher crypter = Cipher.instantiate(mappedclass);
    try
    {
    crypter.initialize(id,key);
    }
    catch (CipherException ce)
    {
    // This signature does not declare CipherException, so the failure is rethrown as
    // AlgorithmIdentifierException carrying only the original message text.
    throw new AlgorithmIdentifierException(ce.toString());
    }

    return crypter;
    }
  else
    {
    throw new com.ixvetro.crypto.AlgorithmIdentifierException("No class found for the private key with AlgorithmIdentifier: "+id.getOID());
    }
  }

/**
<P>Returns a Cipher which can be used to <b>encrypt</b> with this PublicKey.
@param key the PublicKey to be used
@return a suitable Cipher for encryption
@exception AlgorithmIdentifierException if this Cipher does not support this AlgorithmIdentifier
*/
public static Cipher getInstance(PublicKey key)
    throws AlgorithmIdentifierException, InvalidKeyException
  {
  FIPS_140_2.assertReadyState();
  OIDManager manager = OIDManager.getOIDManager();
  AlgorithmIdentifier id = key.getAlgID();
  Class mappedclass = manager.getMapping(id.getOID(), "cipher");

  if (mappedclass != null)
    {
    Cipher crypter = Cipher.instantiate(mappedclass);
    try
  {
    crypter.initialize(id,key);
  }
    catch (CipherException ce)
  {
    // Same conversion as in the PrivateKey variant, because this signature does not declare
    // CipherException either.
    throw new AlgorithmIdentifierException(ce.toString());
  }

    return crypter;
    }
  else
    {
    throw new com.ixvetro.crypto.AlgorithmIdentifierException("No class found for the public key with AlgorithmIdentifier: "+id.getOID());
    }
  }

/**
<P>Decrypts the specified region of <code>data</code> without treating it as the last part of the data.
@param data data to be decrypted
@param offset offset from which to start decrypting
@param length length of the region to decrypt
@return decrypted data
*/
public byte[] decrypt(byte[] data, int offset, int length) throws CipherException
  { FIPS_140_2.assertReadyState(); return decrypt(data,offset,length,false); }

/**
<P>Decrypts the specified data without treating it as the last part of the data.
@param data data to be decrypted
@return decrypted data
*/
public byte[] decrypt(byte[] data) throws CipherException
  { return decrypt(data,0,data.length);}

/**
<P>Encrypts the specified data starting at <code>offset</code> and ending at (<code>offset</code> + <code>length </code>-1),
returning the encrypted data.
@param data data to encrypt
@param offset offset from which to start encrypting
@param length length of the region to encrypt
@return encrypted data
*/
public byte[] encrypt(byte[] data, int offset, int length) throws CipherException
  { FIPS_140_2.assertReadyState(); return encrypt(data,offset,length,false); }

/**
<P>Encrypts the specified data, returning the encrypted data.
@param data data to encrypt
@return encrypted data
*/
public byte[] encrypt(byte[] data) throws CipherException
  { return encrypt(data,0,data.length); }

/**
<P>Encrypts the specified data starting at <code>offset</code> and ending at (<code>offset</code> + <code>length </code>-1),
returning the encrypted data. <code>last</code> marks the final part of the data.
@param data data to encrypt
@param offset offset from which to start encrypting
@param length length of the region to encrypt
@return encrypted data
*/
public abstract byte[] encrypt(byte[] data, int offset, int length, boolean last) throws CipherException;

/**
<P>Encrypts the specified data, returning the encrypted data. <code>last</code> marks the final part of the data.
@param data data to encrypt
@return encrypted data
*/
public byte[] encrypt(byte[] data, boolean last) throws CipherException
  { return encrypt(data,0,data.length,last); }

/**
<P>Decrypts the specified data starting at <code>offset</code> and ending at (<code>offset</code> + <code>length </code>-1),
returning the decrypted data. <code>last</code> marks the final part of the data.
@param data data to decrypt
@param offset offset from which to start decrypting
@param length length of the region to decrypt
@return decrypted data
*/
public abstract byte[] decrypt(byte[] data, int offset, int length, boolean last) throws CipherException;

/**
<P>Decrypts the specified data, returning the decrypted data. <code>last</code> marks the final part of the data.
@param data data to decrypt
@return decrypted data
*/
public byte[] decrypt(byte[] data, boolean last) throws CipherException
  { return decrypt(data,0,data.length,last); }

/**
<P> Decrypts the specified region of <code>data</code> into <code>output</code>.
@param data data to decrypt
@param offset offset from which to start decrypting
@param length of the region to decrypt
@param output data decrypted
*/
public abstract void decrypt(byte[] data, int offset, int length, byte[] output, int outoffset) throws CipherException;

/**
<P> Encrypts the specified region of <code>data</code> into <code>output</code>.
@param data data to encrypt
@param offset offset from which to start encrypting
@param length length of the region to encrypt
@param output data encrypted
*/
public abstract void encrypt(byte[] data, int offset, int length, byte[] output, int outoffset) throws CipherException;

/**
<P>Internal use only. Returns <code>encrypt(ip)</code>.
@param ip plaintext data
@return encoded data
*/
public final byte[] encodeOp(byte[] ip) throws CipherException
  {
  // This goes through encrypt(ip), which passes last=false. A Cipher driven by Coder.encode or the
  // Coder streams therefore never sees the final-part flag. The override compiles only because
  // CipherException is a CoderException.
  return encrypt(ip);
  }

/**
<P>Internal use only. Returns <code>decrypt(ip)</code>.
@param ip encoded data
@return previous plaintext data
*/
public final byte[] decodeOp(byte[] ip) throws CipherException
  {
  // Same as encodeOp: decrypt(ip) passes last=false.
  return decrypt(ip);
  }

}
