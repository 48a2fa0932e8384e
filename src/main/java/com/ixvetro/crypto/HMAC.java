package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.Utils;

/**
 * HMAC message fingerprinting code.
 */
public final class HMAC extends MAC {

  /**
   * Algorithm ID of the underlying digest.
   */
  private AlgorithmIdentifier hashAlgorithm;
  
  /**
   * Symmetric key on which to base the integrity check.
   */
  private SymmetricKey symmetricKey;
  
  /**
   * Copy of the key bytes.
   */
  private byte[] keyBytes;
  /**
   * Offset into the key bytes.
   */
  private int keyOffset;
  /**
   * Inner digest.
   */
  private MessageDigest innerDigest;

  /**
   * Outer digest.
   */
  private MessageDigest outerDigest;


  /**
   * Inner pad (key XOR 0x36).
   */  
  private byte[] innerPad;

  
  /**
   * Outer pad (key XOR 0x5c).
   */
  private byte[] outerPad;


  /**
   * Number of key bytes used.
   */
  private int keyLength;

  /**
   * State of the inner digest.
   */ 
  private MessageDigest.MDState innerState;
  /**
   * State of the outer digest.
   */  
  private MessageDigest.MDState outerState;

  /**
   * Get back the algorithm identifier for this MAC.
   * @return the AlgID.
   */
  public AlgorithmIdentifier getAlgID()  {
    FIPS_140_2.assertReadyState();
    return algID;
  }

  /**
   * Erase sensitive state data of this MAC. After a call to this
   * method, the MAC must be re-initialized to be used again.
   */
  public void erase() {
    symmetricKey = null;
    if (keyBytes != null) {
      Utils.setArray(keyBytes, (byte)0);
      keyBytes = null;
    }
  }

  /**
   * Set the state of the internal MessageDigest. It is not possible to
   * set the state of an HMAC in this way.
   * @param position state object to which to set the underlying digest
   */
  protected void setState(MessageDigest.MDState position) {
    // An HMAC state is two digest states, so a single digest state cannot describe it. This always
    // throws.
    throw new RuntimeException("setState not valid for HMAC class");
  }

  /**
   * Update the digest with one byte of hashable data.
   * @param val single data value to be added to the data stream.
   */
  public void update(byte val) {
    // Data goes only to the inner digest. The outer digest is applied in computeCurrent.
    innerDigest.update(val);
    digestValid = false;
  }

  /**
   * Update the digest with multiple bytes of hashable data.
   * @param data Points to the start of the bytes of data. The array
   * should not be empty, and start should be an intger between 0 and
   * data.length, and length should be no more than data.length -
   * start.
   * @param start Start index in data.
   * @param length Number of bytes to use.
   */
  public void update(byte[] data, int start, int length) {
    innerDigest.update(data, start, length);
    digestValid = false;
  }


  /**
   * Private version of constructor takes key_, start_, and end_
   * as vars. This is for use in clone.
   * @param key_ Points to the start of the bytes of key.
   * @param start_ Start index in <code>key</code>.
   * @param end_ Number of key bytes.
   */
  private HMAC(byte[] key_, int start_, int end_) {
    FIPS_140_2.assertReadyState();
    // Used only by clone, which fills in the digests, states and pads afterwards.
    keyBytes = key_.clone();
    keyOffset = start_;
    keyLength = end_;
  }

  /**
   * Construct an HMAC specified by a digest algorithm ID.
   * @param hash_ Digest algorithm ID.
   * @param key_ The key; its raw bytes are copied.
   */
  public HMAC(AlgorithmIdentifier hash_, SymmetricKey key_)
    throws AlgorithmIdentifierException {
    symmetricKey = key_;
    // The raw bytes are copied here, so later changes to the key's array do not change this MAC.
    keyBytes = key_.getRawKeyBytes().clone();
    keyOffset = 0;
    keyLength = keyBytes.length;
    innerDigest = MessageDigest.getInstance(hash_);
    outerDigest = MessageDigest.getInstance(hash_);
    // initPads needs the key bytes, offset, length and both digests to be set first.
    initPads();
  }

  /**
   * Set the state of the key. It is possible to change the key at
   * any time, without reinitializing the HMAC.
   * @param key_ New key to set.
   */
  public void setKey(byte[] key_)
  {
    setKey(key_, 0, key_.length);
  }

  /**
   * Empty constructor; the HMAC must be initialized before use.
   */
  public HMAC() {
    super();
  }
  /**
   * Returns a string that identifies the algorithm.
   * @return the algorithm name.
   */
  public String algName() {
    return "HMAC-"+outerDigest.algName();
  }

  /**
   * Set the state of the key. It is possible to change the key at
   * any time, without reinitializing the HMAC.
   * @param key_ Points to the start of the bytes of key. The array
   * should not be empty, and start should be an intger between 0 and
   * data.length, and length should be no more than data.length -
   * start. The bytes are copied.
   * @param start_ Start index in <code>key</code>.
   * @param end_ Number of key bytes.
   */
  public void setKey(byte[] key_, int start_, int end_)
  {
    FIPS_140_2.assertReadyState();
    // The whole array is copied and keyOffset indexes into the copy. end_ is a count, so setKey(k,
    // 4, 16) uses k[4] to k[19].
    keyBytes = key_.clone();
    keyOffset = start_;
    keyLength = end_;
    initPads();
  }
    
  /**
   * Construct an HMAC specified by a digest algorithm ID.
   * @param hash_ Digest algorithm ID.
   * @param key_ The key bytes. The bytes are copied.
   */
  public HMAC(AlgorithmIdentifier hash_, byte[] key_)
    throws AlgorithmIdentifierException {
    this(hash_, key_, 0, key_.length);
  }

  /**
   * Construct an HMAC specified by a digest algorithm ID.
   * @param hash_ Digest algorithm ID.
   * @param key_ Points to the start of the bytes of key. The array
   * should not be empty, and start should be an intger between 0 and
   * data.length, and length should be no more than data.length -
   * start. The bytes are copied.
   * @param start_ Start index in <code>key</code>.
   * @param end_ Number of key bytes.
   */
  public HMAC(AlgorithmIdentifier hash_, byte[] key_, int start_, int end_)
    throws AlgorithmIdentifierException {
    keyBytes = key_.clone();
    keyOffset = start_;
    keyLength = end_;
    innerDigest = MessageDigest.getInstance(hash_);
    outerDigest = MessageDigest.getInstance(hash_);
    initPads();
  }  

  /**
   * Set the "current" digest bits to be those of the digest at <i>this</i>
   * moment. Can behave oddly if the digest represents a ciphertext,
   * since more data may come along later; hopefully the caller knows what
   * he's doing.
   */
  public void computeCurrent()
  {
    // Keep a copy of the inner state so more data can be added afterwards.
    MessageDigest scratch = (MessageDigest)innerDigest.clone();

    // Inner result is H(K xor ipad || data). The outer digest already holds the outer pad block,
    // so adding this gives H(K xor opad || inner).
    innerDigest.computeCurrent();
    outerDigest.update(innerDigest.getDigestBits());
    outerDigest.computeCurrent();
    
    // digestBits has the digest length L set in initPads.
    System.arraycopy(outerDigest.getDigestBits(), 0, digestBits,
                     0, digestBits.length);

    digestValid = true;

    // now we do the cleanup.
    innerDigest=scratch;
    // The outer digest goes back to its post-pad state, so computeCurrent can be called again.
    // Each call covers all data since init.
    outerDigest.setState(outerState);
  }

  
   /**
    * Initialize this object. This sets up the digests, the pads and
    * <i>innerState</i> and <i>outerState</i>. If no key is given, an
    * empty key is used.
    * @param algID_ Algorithm specifier ID (hmacMD5 or hmacSHA).
    * @param key_ The key; its raw bytes are copied.
   * @exception AlgorithmIdentifierException if algID_ is not a valid
   * hmacMD5 or hmacSHA algorithm identifier.
   */       
   public void initialize(AlgorithmIdentifier algID_, SymmetricKey key_)
     throws AlgorithmIdentifierException
   {
     FIPS_140_2.assertReadyState();
    // A null key passes this check. Non-null keys are limited to 4096 bits.
    ExportKeyLength.checkKeyLength(key_, ExportKeyLength.HMAC);
     
    // Only hmacMD5 (MD5) and hmacSHA (SHA-1) are recognized. Anything else throws before any state
    // changes.
    if (algID_.getOID().equals(AlgID.hmacMD5.getOID()))
      hashAlgorithm = AlgID.md5;
    else if (algID_.getOID().equals(AlgID.hmacSHA.getOID()))
      hashAlgorithm = AlgID.sha1;
    else
      throw new AlgorithmIdentifierException(
        "Unrecognized algorithm identifier for HMAC: "+algID_.toString());
    innerDigest = MessageDigest.getInstance(hashAlgorithm);
    outerDigest = MessageDigest.getInstance(hashAlgorithm);
    // A null key becomes an empty key, so the pads are plain 0x36 and 0x5c bytes.
    if (key_==null) {
      this.keyBytes = new byte[0];
      keyOffset = 0;
      keyLength = 0;
    }
    else {
      keyBytes = key_.getRawKeyBytes().clone();
      keyOffset = 0;
      keyLength = keyBytes.length;
    }
    symmetricKey=key_;
    initPads();
    // algID is set last, so it is only updated once everything above has succeeded.
    this.algID=algID_;
  }
  
  /**
   * Set the algorithm identifier for this MAC.
   * @param algID_ hmacMD5 or hmacSHA algorithm identifier.
   * @exception AlgorithmIdentifierException if algID_ is not a valid
   * hmacMD5 or hmacSHA algorithm identifier.
   */
   public void setAlgID(AlgorithmIdentifier algID_)
    throws AlgorithmIdentifierException {
    FIPS_140_2.assertReadyState();
    if (algID_.getOID().equals(AlgID.hmacMD5.getOID()))
      hashAlgorithm = AlgID.md5;
    else if (algID_.getOID().equals(AlgID.hmacSHA.getOID()))
      hashAlgorithm = AlgID.sha1;
    else
      throw new AlgorithmIdentifierException(
        "Unrecognized algorithm identifier for HMAC: "+algID_.toString());

    innerDigest = MessageDigest.getInstance(hashAlgorithm);
    outerDigest = MessageDigest.getInstance(hashAlgorithm);
    // The pads and saved states are built only when key bytes already exist.
    if (keyBytes==null) {
      this.keyBytes = new byte[0];
      keyOffset = 0;
      keyLength = 0;
    }
    else {
      initPads();
    }
    algID=algID_;
  }

  /**
   * Initialize the pads and <i>innerState</i> and <i>outerState</i>,
   * given that the key bytes have been set up already.
   */
  private void initPads()
  {

    // B is the digest block size in bytes and L the digest output length. For SHA-1, B is 64 and L
    // is 20.
    int B = innerDigest.blockSize();
    int L = outerDigest.getDigestLength();
    int i,j;

    byte[] k;
    
    // A key longer than one block is replaced by its hash: with SHA-1, a 100-byte key becomes 20
    // bytes. A shorter key is used as is.
    if (keyLength > B) {
        
      // we've got to make a key, of max length B
        
      innerDigest.init();
      innerDigest.update(this.keyBytes,keyOffset,keyLength);

      // this will fill in digestBits itself.
      innerDigest.computeCurrent();
      k = innerDigest.getDigestBits();
    }
    else {
      k = new byte[this.keyLength];
      System.arraycopy(this.keyBytes,this.keyOffset,k,0,this.keyLength);
    }

    
    digestBits = new byte[L];      
    innerPad = new byte[B];
    outerPad = new byte[B];
    // '6' is 0x36 and '\\' is 0x5c, the HMAC inner and outer pad bytes.
    Utils.setArray(innerPad, (byte)'6');
    Utils.setArray(outerPad, (byte)'\\');
      
    // pad keys, in place.
    j=0;
    // k is at most B bytes long. Bytes past the key keep the plain pad value, the same as
    // zero-padding the key to B.
    for (i=0; i<k.length;i++) {
      innerPad[i] ^= k[j];
      outerPad[i] ^= k[j];
      j++;
    }

    // Resets both digests so the pads are hashed from a fresh start, even after the HMAC was used.
    innerDigest.init();
    outerDigest.init();
    innerDigest.update(this.innerPad);
    innerDigest.computeCurrent();

    outerDigest.update(this.outerPad);
    outerDigest.computeCurrent();

    // The states after absorbing each pad are saved, so init() can return to them without using
    // the key again.
    innerState = (MessageDigest.MDState)innerDigest.getState().clone();
    outerState = (MessageDigest.MDState)outerDigest.getState().clone();

    digestValid = false;

    // wipe out local copy of the key.
    Utils.setArray(k, (byte)0);
  }

    
  /**
   * Returns size of message digest in bytes.
   * @return 16 bytes for MD5, 20 for SHA.
   */
  public int getDigestLength() {
    return outerDigest.getDigestLength();
  }

  /**
   * Return the block size for this MAC, in bytes. HMAC has the blocking
   * strategy of the underlying digest algorithm.
   * @return the block size in bytes.
   */
  public int blockSize()
  {
    return innerDigest.blockSize();
  }


  /**
   * Generate an identical copy of this object.
   * @return a new object of the same type as this one,
   * with identical state and parameters.
   */
  public Object clone()
  {
    // Every array and digest state is copied, so the clone and the original run independently.
    HMAC n = new HMAC(keyBytes, keyOffset, keyLength);
    n.innerDigest = (MessageDigest)innerDigest.clone();
    n.outerDigest = (MessageDigest)outerDigest.clone();
    n.innerState = (MessageDigest.MDState)innerState.clone();
    n.outerState = (MessageDigest.MDState)outerState.clone();

    n.innerPad = innerPad.clone();
    n.outerPad = outerPad.clone();
    n.digestBits = digestBits.clone();
    n.digestValid = digestValid;
    return(n);    
  }

  /**
   * Return to the same state this object had immediately after
  * it was initialized with a key.
   */
  public void init()
  {
    // Restores the post-pad states. Any data added since the last init is discarded.
    innerDigest.setState(innerState);
    outerDigest.setState(outerState);
    digestValid = false;
  }

  /**
   * Make sure we destroy our private data if
   * erase() wasn't explicitly called.
   */
  public void finalize()  {
    // Wipes the key copy if the owner never called erase.
    erase();
  }
  /**
   * Return the current state of this object. For HMAC,
   * this is <code>null</code>, since the state of the HMAC cannot be
   * set.
   * @return null
   */
  protected MessageDigest.MDState getState()
  {
    return null;
  }
  
}
