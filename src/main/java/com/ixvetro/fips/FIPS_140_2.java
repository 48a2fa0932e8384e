/*
 * Runs a fixed set of cryptographic self tests and keeps the result as a shared module state that
 * other code checks before doing work. Loading the class sets the state to NOT_INITIALIZED and
 * starts a SelfTestThread, whose constructor moves the state to TESTING. That thread then calls
 * selfTest, which runs the DES, triple DES, AES, SHA-1, HMAC, DSA random generator, DSA, RSA and
 * ECDSA tests and then the module integrity check, in that order, and sets READY only if all pass.
 * Each test records its own error state and turns any failure into a SelfTestException, and
 * setModuleState ignores every change once an unrecoverable error state is set. Callers use
 * assertReadyState to wait out a running test, clearModuleState to drop back to NOT_INITIALIZED,
 * and the public testKeyPair overloads to check fresh key pairs.
 */
package com.ixvetro.fips;

import com.ixvetro.crypto.AES;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.Cipher;
import com.ixvetro.crypto.DES;
import com.ixvetro.crypto.DES_EDE;
import com.ixvetro.crypto.DHKeyAgreement;
import com.ixvetro.crypto.DHKeyPairGenerator;
import com.ixvetro.crypto.DHParams;
import com.ixvetro.crypto.DHPrivateKey;
import com.ixvetro.crypto.DHPublicKey;
import com.ixvetro.crypto.DSA;
import com.ixvetro.crypto.DSAPrivateKey;
import com.ixvetro.crypto.DSAPublicKey;
import com.ixvetro.crypto.DSARandomBitsSource;
import com.ixvetro.crypto.ECDSA;
import com.ixvetro.crypto.ECPrivateKey;
import com.ixvetro.crypto.ECPublicKey;
import com.ixvetro.crypto.HMAC;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.Padding;
import com.ixvetro.crypto.RSAMDSignature;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.crypto.RSApkcs1;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.SHA;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

public final class FIPS_140_2
{
  /**
   * Background thread for the power-up self test. Constructing it is enough to move the state to
   * TESTING, so the state changes in the creating thread before start() is called.
   */
  static final class SelfTestThread
    extends Thread
  {

    public void run()
    {
      // Taking stateLock here and again inside selfTest works because Java monitors are reentrant.
      // While the lock is held, getModuleState and setModuleState block in every other thread
      // until the test ends.
      synchronized(FIPS_140_2.stateLock)
      {
        // A DSARandomBitsSource made with its no-argument constructor supplies randomness to the
        // DSA, RSA and ECDSA tests. selfTest skips its waiting loop for this thread, which would
        // otherwise wait on the TESTING state that this thread's own constructor set.
        selfTest(new DSARandomBitsSource());
      }
    }

    public SelfTestThread()
    {
      // TESTING is set while powerUpSelfTest still holds powerUpLock. Any later caller's check for
      // NOT_INITIALIZED therefore fails, and only one thread is started.
      setModuleState(ModuleState.TESTING);
    }
  }


  /**
   * Private and empty, because every member is static and no instance is needed.
   */
  private FIPS_140_2()
  {
  }

  /**
   * Checks the module through IntegrityTest.verifyModule, using a fixed DSA public key. On any
   * failure the state becomes ERROR_TEST_SOFTWARE_INTEGRITY and the caller gets a
   * SelfTestException.
   */
  private static void verifyModuleIntegrity()
  {
    try
    {
      IntegrityTest.verifyModule(new DSAPublicKey(Utils.fromHexString("308201b73082012c06072a8648ce3804013082011f02818100fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a038184000281804d58f83e1b66cd05503c33b4e00118733b6af406acbb7efe26b41deef23b7b23d976540abcab57f3c28cd961ae9fca00f5609f743a81c91e7d52a4c406224c11ea524dd8991665707051f3b535976423168b287d9cf24e52dda735af1d0526487bb1ba216435b76be9ae4046e0d8ef2a2761d354c51dbbaf2e57f7602b869b3b")));
    }
    catch(SelfTestException exception)
    {
      // A SelfTestException from the check is rethrown unchanged once the error state is recorded.
      setModuleState(ModuleState.ERROR_TEST_SOFTWARE_INTEGRITY);
      throw exception;
    }
    catch(Throwable throwable)
    {
      // Any other Throwable, errors included, is wrapped with its toString() as the message, so
      // callers of the self test see only SelfTestException. Every test method below follows this
      // same pattern.
      setModuleState(ModuleState.ERROR_TEST_SOFTWARE_INTEGRITY);
      throw new SelfTestException(throwable.toString());
    }
  }

  /**
   * Reads a plain static flag. The static initializer sets it to false, and it changes only
   * through setAllowKeyExport.
   */
  public static boolean getAllowKeyExport()
  {
    return allowKeyExport;
  }

  /**
   * Sends READY or a recoverable error back to NOT_INITIALIZED, which lets powerUpSelfTest start a
   * new test. NOT_INITIALIZED is left as it is, and an unrecoverable error or TESTING raises
   * ModuleStateException.
   */
  public static void clearModuleState()
  {
    // This first check runs outside the synchronized block, so the common cases return or fail
    // early; getModuleState takes the lock only briefly.
    ModuleState moduleState = getModuleState();
    if(moduleState == ModuleState.NOT_INITIALIZED)
      return;
    if(moduleState.isUnrecoverableErrorState() || moduleState == ModuleState.TESTING)
      throw new ModuleStateException("Cannot clear unrecoverable error state " + moduleState);
    synchronized(stateLock)
    {
      // The state is read again under the lock because another thread may have changed it since
      // the first read, for example a test ending in READY or an error.
      ModuleState current = getModuleState();
      if(current == ModuleState.NOT_INITIALIZED)
        return;
      // A state that matches neither branch passes through unchanged.
      if(current.isRecoverableErrorState() || current == ModuleState.READY)
        setModuleState(ModuleState.NOT_INITIALIZED);
      else
      if(current.isUnrecoverableErrorState() || current == ModuleState.TESTING)
        throw new ModuleStateException("Cannot clear unrecoverable error state " + current);
    }
  }

  /**
   * Known-answer test. The HMAC over the ASCII bytes of "Sample #1", keyed with a fixed 64-byte
   * key, must equal the fixed expected MAC. A failure records ERROR_TEST_HMAC_KNOWN_ANSWER.
   */
  private static void testHmacSha1()
  {
    try
    {
      HMAC hmac = new HMAC();
      byte message[] = "Sample #1".getBytes("ASCII");
      byte expected[] = Utils.fromHexString("4f4ca3d5d68ba7cc0a1208c9c61e9c5da0403c0a");
      SymmetricKey key = new SymmetricKey(Utils.fromHexString("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f202122232425262728292a2b2c2d2e2f303132333435363738393a3b3c3d3e3f"), AlgID.hmacSHA);
      hmac.initialize(AlgID.hmacSHA, key);
      hmac.update(message);
      if(!Utils.areEqual(hmac.computeMAC(), expected))
        throw new SelfTestException("HMAC-SHA1 known answer test failed");
    }
    catch(SelfTestException exception)
    {
      setModuleState(ModuleState.ERROR_TEST_HMAC_KNOWN_ANSWER);
      throw exception;
    }
    catch(Throwable throwable)
    {
      setModuleState(ModuleState.ERROR_TEST_HMAC_KNOWN_ANSWER);
      throw new SelfTestException(throwable.toString());
    }
  }

  /**
   * Only stores the flag. Nothing in this class reads it except getAllowKeyExport.
   */
  public static void setAllowKeyExport(boolean flag)
  {
    allowKeyExport = flag;
  }

  /**
   * Known-answer test. The SHA-1 digest of the three ASCII bytes "abc" must equal the fixed
   * 20-byte expected value.
   */
  private static void testSha1()
  {
    try
    {
      SHA sha = new SHA();
      byte message[] = "abc".getBytes("ASCII");
      byte expected[] = Utils.fromHexString("A9993E364706816ABA3E25717850C26C9CD0D89D");
      sha.setAlgID(AlgID.sha_1);
      sha.update(message);
      sha.computeCurrent();
      if(!Utils.areEqual(sha.getDigestBits(), expected))
        throw new SelfTestException("SHA-1 known-answer test failed");
    }
    catch(SelfTestException exception)
    {
      setModuleState(ModuleState.ERROR_TEST_SHA1_KNOWN_ANSWER);
      throw exception;
    }
    catch(Throwable throwable)
    {
      setModuleState(ModuleState.ERROR_TEST_SHA1_KNOWN_ANSWER);
      throw new SelfTestException(throwable.toString());
    }
  }

  /**
   * Reads the state under stateLock. A call made while selfTest holds that lock waits until the
   * run ends instead of returning at once.
   */
  public static ModuleState getModuleState()
  {
    synchronized(stateLock)
    {
      return state;
    }
  }

  /**
   * Known-answer test for triple DES in ECB mode with no padding. Encrypting one fixed 8-byte
   * block must give the expected block, and decrypting that block must give back the plaintext.
   */
  private static void testTripleDes()
  {
    try
    {
      DES_EDE tripleDes = new DES_EDE();
      byte plaintext[] = Utils.fromHexString("8000000000000000");
      byte expected[] = Utils.fromHexString("95F8A5E5DD31D900");
      SymmetricKey key = new SymmetricKey(Utils.fromHexString("010101010101010101010101010101010101010101010101"), AlgID.DES_EDE3_ECB);
      tripleDes.initialize(AlgID.DES_EDE3_ECB, key, Padding.NONE);
      byte ciphertext[] = tripleDes.encrypt(plaintext, false);
      // Ciphertext equal to the plaintext counts as a failure, just as a mismatch with the
      // expected block does.
      if(Utils.areEqual(ciphertext, plaintext) || !Utils.areEqual(ciphertext, expected))
        throw new SelfTestException("Triple DES known-answer test failed encryption");
      // The cipher is initialized again with the same key before decrypting, so each direction
      // starts from its own initialize call.
      tripleDes.initialize(AlgID.DES_EDE3_ECB, key, Padding.NONE);
      byte decrypted[] = tripleDes.decrypt(ciphertext, false);
      if(!Utils.areEqual(decrypted, plaintext))
        throw new SelfTestException("Triple DES known-answer test failed decryption");
    }
    catch(SelfTestException exception)
    {
      setModuleState(ModuleState.ERROR_TEST_3DES_KNOWN_ANSWER);
      throw exception;
    }
    catch(Throwable throwable)
    {
      setModuleState(ModuleState.ERROR_TEST_3DES_KNOWN_ANSWER);
      throw new SelfTestException(throwable.toString());
    }
  }

  /**
   * Unrecoverable error states are final: once one is stored, every later call is ignored,
   * whatever state it asks for. The check runs once without the lock as a fast path and again
   * under stateLock, so a racing call cannot overwrite an unrecoverable error that another thread
   * has just stored. For example, after such an error, the SelfTestThread constructor's request
   * for TESTING leaves the error in place.
   */
  static void setModuleState(ModuleState moduleState)
  {
    if(state.isUnrecoverableErrorState())
      return;
    synchronized(stateLock)
    {
      if(!state.isUnrecoverableErrorState())
        state = moduleState;
    }
  }

  /**
   * Known-answer test. A DSARandomBitsSource built with false and seeded with a fixed 20-byte seed
   * must return exactly the 4 expected bytes.
   */
  private static void testDsaRandomGenerator()
  {
    try
    {
      byte seed[] = Utils.fromHexString("6162636465666768696a30313233343536373839");
      byte expected[] = Utils.fromHexString("62cf6a3f");
      DSARandomBitsSource random = new DSARandomBitsSource(false);
      random.seed(seed);
      // The buffer is sized to the expected output and the returned array is kept, so the
      // comparison sees whatever array randomBytes hands back.
      byte output[] = new byte[expected.length];
      output = random.randomBytes(output);
      if(!Utils.areEqual(output, expected))
        throw new SelfTestException("DSA Random Number Generator failed known-answer test");
    }
    catch(SelfTestException exception)
    {
      setModuleState(ModuleState.ERROR_TEST_RNG_KNOWN_ANSWER);
      throw exception;
    }
    catch(Throwable throwable)
    {
      setModuleState(ModuleState.ERROR_TEST_RNG_KNOWN_ANSWER);
      throw new SelfTestException(throwable.toString());
    }
  }

  /**
   * Pair-wise consistency test. A fixed message is signed with a fixed DSA private key using the
   * caller's random source, and the matching public key must verify it. Only verification is
   * checked, not a fixed signature value.
   */
  private static void testDsaSignature(RandomBitsSource random)
  {
    try
    {
      DSAPublicKey publicKey = new DSAPublicKey(Utils.fromHexString("3081f03081a806072a8648ce38040130819c024100fca682ce8e12caba26efccf7110e526db078b05edecbcd1eb4a208f3ae1617ae01f35b91a47e6df63413c5e12ed0899bcd132acd50d99151bdc43ee737592e17021500962eddcc369cba8ebb260ee6b6a126d9346e38c50240678471b27a9cf44ee91a49c5147db1a9aaf244f05a434d6486931d2d14271b9e35030b71fd73da179069b32e2935630e1c2062354d0da20a6c416e50be794ca40343000240159611f21df3a232af3ee7ddd38ac58f089bb5b226c0f30ad4916743ea9bc648024397cce229ca6c6c925f70f04bb614b2db545657dfd9d677898c0f452eea5c"));
      DSAPrivateKey privateKey = new DSAPrivateKey(Utils.fromHexString("3081c60201003081a80682f3db9b818068c1f44d95e58e70cb78b47a9225e9089bb5a1a451e7ef157dac121ab8812ca0f55faa7a34cf805558e882fe9e4d5272e7d014899672dc19e7224097ddc22d0adb69e169e8f5b8ba18e17993dcf99db8a7e6725ec2589b6099a7dd6aafa69e2d9782d1d37a89325447bd60ffdc7c7a0ad417f358b395ac0f2027e89f321edebe01105fe1b751e26e16a708cbf22e3a640f3b740c6aa09231c800a74d9c4feb5aac1d261f05c612c5541e0c8fb167d73754f8343d5634d65ab2"));
      byte message[] = Utils.fromHexString("54686520717569636b2062726f776e20666f78206a756d706564206f76657220746865206c617a7920646f677321");
      DSA dsa = new DSA(publicKey, privateKey, random, message);
      dsa.sign();
      if(!dsa.verify())
        throw new SelfTestException("DSA Signature pair-wise consistency test failed");
    }
    catch(SelfTestException exception)
    {
      setModuleState(ModuleState.ERROR_TEST_DSA);
      throw exception;
    }
    catch(Throwable throwable)
    {
      setModuleState(ModuleState.ERROR_TEST_DSA);
      throw new SelfTestException(throwable.toString());
    }
  }

  /**
   * Checks a Diffie-Hellman pair by generating a second pair from privateKey's parameters with the
   * default random source, then agreeing in both directions; the two secrets must match. publicKey
   * is used only in the second agreement, so a publicKey that does not belong with privateKey
   * makes the secrets differ.
   */
  public static void testKeyPair(DHPublicKey publicKey, DHPrivateKey privateKey)
  {
    try
    {
      DHParams params = privateKey.getParams();
      DHKeyPairGenerator generator = new DHKeyPairGenerator();
      generator.initialize(params, RandomBitsSource.getDefault());
      KeyPair keyPair = generator.generateKeyPair();
      DHPublicKey otherPublicKey = (DHPublicKey)keyPair.getPublic();
      DHPrivateKey otherPrivateKey = (DHPrivateKey)keyPair.getPrivate();
      DHKeyAgreement agreement = new DHKeyAgreement(privateKey, otherPublicKey);
      DHKeyAgreement otherAgreement = new DHKeyAgreement(otherPrivateKey, publicKey);
      byte secret[] = agreement.generateSecret();
      byte otherSecret[] = otherAgreement.generateSecret();
      if(!Utils.areEqual(secret, otherSecret))
        throw new SelfTestException("Diffie-Hellman Key-Pair Generation pair-wise consistency test failed");
    }
    catch(SelfTestException exception)
    {
      setModuleState(ModuleState.ERROR_TEST_DH_KEY_GENERATION);
      throw exception;
    }
    catch(Throwable throwable)
    {
      setModuleState(ModuleState.ERROR_TEST_DH_KEY_GENERATION);
      throw new SelfTestException(throwable.toString());
    }
  }

  /**
   * Signs a fixed message with privateKey, using a new DSARandomBitsSource, and verifies it with
   * publicKey. This method is public, and it records any failure in the shared module state. A bad
   * key pair therefore also makes later assertReadyState calls throw.
   */
  public static void testKeyPair(DSAPublicKey publicKey, DSAPrivateKey privateKey)
  {
    try
    {
      byte message[] = Utils.fromHexString("54686520717569636b2062726f776e20666f78206a756d706564206f76657220746865206c617a7920646f677321");
      DSA dsa = new DSA(publicKey, privateKey, message);
      dsa.setRandomBitsSource(new DSARandomBitsSource());
      dsa.sign();
      if(!dsa.verify())
        throw new SelfTestException("DSA Key-Pair Generation pair-wise consistency test failed");
    }
    catch(SelfTestException exception)
    {
      setModuleState(ModuleState.ERROR_TEST_DSA_KEY_GENERATION);
      throw exception;
    }
    catch(Throwable throwable)
    {
      setModuleState(ModuleState.ERROR_TEST_DSA_KEY_GENERATION);
      throw new SelfTestException(throwable.toString());
    }
  }

  /**
   * Signs a fixed message with privateKey and verifies the signature with publicKey. A failure
   * records ERROR_TEST_ECDSA_KEY_GENERATION in the shared module state.
   */
  public static void testKeyPair(ECPublicKey publicKey, ECPrivateKey privateKey)
  {
    try
    {
      byte message[] = Utils.fromHexString("54686520717569636b2062726f776e20666f78206a756d706564206f76657220746865206c617a7920646f677321");
      ECDSA ecdsa = new ECDSA();
      ecdsa.setPrivateKey(privateKey);
      ecdsa.setDocument(message);
      ecdsa.sign();
      // The public key is set only after signing, so the signature comes from the private key
      // alone and verify checks it against publicKey.
      ecdsa.setPublicKey(publicKey);
      if(!ecdsa.verify())
        throw new SelfTestException("ECDSA Key-Pair Generation pair-wise consistency test failed");
    }
    catch(SelfTestException exception)
    {
      setModuleState(ModuleState.ERROR_TEST_ECDSA_KEY_GENERATION);
      throw exception;
    }
    catch(Throwable throwable)
    {
      setModuleState(ModuleState.ERROR_TEST_ECDSA_KEY_GENERATION);
      throw new SelfTestException(throwable.toString());
    }
  }

  /**
   * Known-answer tests for AES in ECB mode with no padding, using 16-, 24- and 32-byte keys. One
   * AES object and one 16-byte plaintext serve all three sizes; each size encrypts, compares with
   * its expected block and decrypts back. A failure at any size records the single state
   * ERROR_TEST_AES_KNOWN_ANSWER, and the sizes after it are not tried.
   */
  private static void testAes()
  {
    try
    {
      AES aes = new AES();
      byte plaintext[] = Utils.fromHexString("00112233445566778899aabbccddeeff");
      byte expected[] = Utils.fromHexString("69c4e0d86a7b0430d8cdb78070b4c55a");
      SymmetricKey key128 = new SymmetricKey(Utils.fromHexString("000102030405060708090a0b0c0d0e0f"), AlgID.aes128_ECB);
      aes.initialize(AlgID.aes128_ECB, key128, Padding.NONE);
      byte ciphertext[] = aes.encrypt(plaintext, false);
      if(Utils.areEqual(ciphertext, plaintext) || !Utils.areEqual(ciphertext, expected))
        throw new SelfTestException("AES-128 known-answer test failed encryption");
      aes.initialize(AlgID.aes128_ECB, key128, Padding.NONE);
      byte decrypted[] = aes.decrypt(ciphertext, false);
      if(!Utils.areEqual(decrypted, plaintext))
        throw new SelfTestException("AES-128 known-answer test failed decryption");
      byte expected192[] = Utils.fromHexString("dda97ca4864cdfe06eaf70a0ec0d7191");
      SymmetricKey key192 = new SymmetricKey(Utils.fromHexString("000102030405060708090a0b0c0d0e0f1011121314151617"), AlgID.aes192_ECB);
      // Each key size calls initialize with its own AlgID and key, so no setting from the previous
      // size is carried over.
      aes.initialize(AlgID.aes192_ECB, key192, Padding.NONE);
      byte ciphertext192[] = aes.encrypt(plaintext, false);
      if(Utils.areEqual(ciphertext192, plaintext) || !Utils.areEqual(ciphertext192, expected192))
        throw new SelfTestException("AES-192 known-answer test failed encryption");
      aes.initialize(AlgID.aes192_ECB, key192, Padding.NONE);
      byte decrypted192[] = aes.decrypt(ciphertext192, false);
      if(!Utils.areEqual(decrypted192, plaintext))
        throw new SelfTestException("AES-192 known-answer test failed decryption");
      byte expected256[] = Utils.fromHexString("8ea2b7ca516745bfeafc49904b496089");
      SymmetricKey key256 = new SymmetricKey(Utils.fromHexString("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f"), AlgID.aes256_ECB);
      aes.initialize(AlgID.aes256_ECB, key256, Padding.NONE);
      byte ciphertext256[] = aes.encrypt(plaintext, false);
      if(Utils.areEqual(ciphertext256, plaintext) || !Utils.areEqual(ciphertext256, expected256))
        throw new SelfTestException("AES-256 known-answer test failed encryption");
      aes.initialize(AlgID.aes256_ECB, key256, Padding.NONE);
      byte decrypted256[] = aes.decrypt(ciphertext256, false);
      if(!Utils.areEqual(decrypted256, plaintext))
        throw new SelfTestException("AES-256 known-answer test failed decryption");
    }
    catch(SelfTestException exception)
    {
      setModuleState(ModuleState.ERROR_TEST_AES_KNOWN_ANSWER);
      throw exception;
    }
    catch(Throwable throwable)
    {
      setModuleState(ModuleState.ERROR_TEST_AES_KNOWN_ANSWER);
      throw new SelfTestException(throwable.toString());
    }
  }

  /**
   * Checks an RSA pair in both directions. Random data encrypted with the public key must differ
   * from the input and must decrypt with the private key to the same bytes. Then a SHA-1 signature
   * made with the private key over a fixed message must verify with the public key.
   */
  public static void testKeyPair(RSAPublicKey publicKey, RSAPrivateKey privateKey)
  {
    try
    {
      Cipher cipher = Cipher.getInstance(publicKey);
      // The test data is half as long as modulusLength() reports; for example, a value of 128
      // gives 64 random bytes.
      byte plaintext[] = new byte[publicKey.modulusLength() / 2];
      plaintext = RandomBitsSource.getDefault().randomBytes(plaintext);
      byte ciphertext[] = cipher.encrypt(plaintext);
      if(Utils.areEqual(ciphertext, plaintext))
        throw new SelfTestException("RSA Key-Pair Generation pair-wise consistency test failed");
      // Cipher.getInstance is called again with the private key to get a cipher for the decryption
      // step.
      cipher = Cipher.getInstance(privateKey);
      byte decrypted[] = cipher.decrypt(ciphertext);
      if(!Utils.areEqual(decrypted, plaintext))
        throw new SelfTestException("RSA Key-Pair Generation pair-wise consistency test failed");
      byte message[] = Utils.fromHexString("54686520717569636b2062726f776e20666f78206a756d706564206f76657220746865206c617a7920646f677321");
      RSAMDSignature signer = new RSAMDSignature(privateKey, AlgID.sha_1, message);
      signer.sign();
      signer.setPublicKey(publicKey);
      if(!signer.verify())
        throw new SelfTestException("RSA Key-Pair Generation pair-wise consistency test failed");
    }
    catch(SelfTestException exception)
    {
      setModuleState(ModuleState.ERROR_TEST_RSA_KEY_GENERATION);
      throw exception;
    }
    catch(Throwable throwable)
    {
      setModuleState(ModuleState.ERROR_TEST_RSA_KEY_GENERATION);
      throw new SelfTestException(throwable.toString());
    }
  }

  /**
   * Starts the background self test, but only from NOT_INITIALIZED, and returns without waiting;
   * callers that need the result go through assertReadyState. The unlocked check skips the lock
   * once a test has begun. The check under powerUpLock, together with the thread constructor
   * setting TESTING, lets only one of several racing callers start a thread.
   */
  public static void powerUpSelfTest()
  {
    if(state == ModuleState.NOT_INITIALIZED)
      synchronized(powerUpLock)
      {
        if(state == ModuleState.NOT_INITIALIZED)
          (new SelfTestThread()).start();
      }
  }

  /**
   * Known-answer test for single DES in ECB mode with no padding, using a fixed 8-byte key,
   * plaintext and expected block, checked in both directions.
   */
  private static void testDes()
  {
    try
    {
      DES des = new DES();
      byte plaintext[] = Utils.fromHexString("4e6f772069732074");
      byte expected[] = Utils.fromHexString("3fa40e8a984d4815");
      SymmetricKey key = new SymmetricKey(Utils.fromHexString("0123456789abcdef"), AlgID.desECB);
      des.initialize(AlgID.desECB, key, Padding.NONE);
      byte ciphertext[] = des.encrypt(plaintext, false);
      if(Utils.areEqual(ciphertext, plaintext) || !Utils.areEqual(ciphertext, expected))
        throw new SelfTestException("DES known-answer test failed encryption");
      des.initialize(AlgID.desECB, key, Padding.NONE);
      byte decrypted[] = des.decrypt(ciphertext, false);
      if(!Utils.areEqual(decrypted, plaintext))
        throw new SelfTestException("DES known-answer test failed decryption");
    }
    catch(SelfTestException exception)
    {
      setModuleState(ModuleState.ERROR_TEST_DES_KNOWN_ANSWER);
      throw exception;
    }
    catch(Throwable throwable)
    {
      setModuleState(ModuleState.ERROR_TEST_DES_KNOWN_ANSWER);
      throw new SelfTestException(throwable.toString());
    }
  }

  /**
   * Runs the whole self test synchronously in the calling thread and may be called directly with
   * any random source. It returns normally only after setting READY; otherwise it throws
   * SelfTestException, with the failing test's error state already recorded.
   */
  public static void selfTest(RandomBitsSource random)
  {
    // Threads other than SelfTestThread first wait, polling every 20 ms, while a test is running.
    // getModuleState takes stateLock, so each poll also waits for a running selfTest to release
    // it. An interrupt during the sleep ends the wait with ModuleStateException.
    while(!(Thread.currentThread() instanceof SelfTestThread) && getModuleState() == ModuleState.TESTING) 
      try
      {
        Thread.sleep(20L);
      }
      catch(InterruptedException e)
      {
        throw new ModuleStateException(e.toString());
      }
    synchronized(stateLock)
    {
      // The first failing test throws out of this block. The later tests, the integrity check and
      // READY are then skipped, and the state stays at the error that test recorded.
      setModuleState(ModuleState.TESTING);
      testDes();
      testTripleDes();
      testAes();
      testSha1();
      testHmacSha1();
      testDsaRandomGenerator();
      testDsaSignature(random);
      testRsa(random);
      testEcdsa(random);
      // The integrity check runs only after every algorithm test has passed.
      verifyModuleIntegrity();
      // READY is the last step. setModuleState ignores it if an unrecoverable error has been
      // stored in the meantime.
      setModuleState(ModuleState.READY);
    }
  }

  /**
   * True on the thread that runs the self test: the self-test thread, or a caller of selfTest(),
   * which holds stateLock for the whole test.
   */
  static boolean isSelfTestThread()
  {
    // Thread.holdsLock covers a direct caller of selfTest, which holds stateLock for the whole
    // run. It is also true for any thread that is inside another block synchronized on stateLock.
    return Thread.currentThread() instanceof SelfTestThread || Thread.holdsLock(stateLock);
  }

  /**
   * Gate for crypto operations. It returns at once on READY; otherwise it waits for a running test
   * to finish and throws ModuleStateException for any state other than READY, NOT_INITIALIZED
   * included.
   */
  public static void assertReadyState()
  {
    if(state == ModuleState.READY)
      return;
    // Without this return, the thread running the self test would wait forever on the TESTING
    // state it set itself.
    if(isSelfTestThread())
      return;
    // Polls every 20 ms. getModuleState blocks while a test holds stateLock, so the loop normally
    // ends soon after that test releases it.
    while(getModuleState() == ModuleState.TESTING) 
      try
      {
        Thread.sleep(20L);
      }
      catch(InterruptedException e)
      {
        throw new ModuleStateException(e.toString());
      }
    // The state is read again after the wait because the finished test may have left an error
    // instead of READY.
    ModuleState moduleState = getModuleState();
    if(moduleState != ModuleState.READY)
      throw new ModuleStateException("Crypto module not ready, state=" + moduleState);
  }

  /**
   * Pair-wise consistency test on two fixed EC key pairs, one over a prime field and one over a
   * binary field. Each pair signs the same fixed message with the caller's random source and
   * verifies it with the matching public key.
   */
  private static void testEcdsa(RandomBitsSource random)
  {
    try
    {
      byte message[] = Utils.fromHexString("54686520717569636b2062726f776e20666f78206a756d706564206f76657220746865206c617a7920646f677321");
      ECPublicKey publicKey = new ECPublicKey(new UnsyncByteArrayInputStream(Utils.fromHexString("3082010c3081d306072a8648ce3d02013081c7020101302406072a8648ce3d0101021900fffffffffffffffffffffffffffffffeffffffffffffffff304b0418fffffffffffffffffffffffffffffffefffffffffffffffc041864210519e59c80e70fa7e9ab72243049feb8deecc146b9b10315003045ae6fc8422f64ed579528d38120eae12196d5043104188da80eb03090f67cbf20eb43a18800f4ff0afd82ff101207192b95ffc8da78631011ed6b24cdd573f977a11e794811021900ffffffffffffffffffffffff99def836146bc9b1b4d22831020101033400043104a5c782ea8c5750504f13cca4f9dc5471f82828e7f8ee41867fbda7bee195bfc866024cb622608cdfc87e94b43064c3eb")));
      ECPrivateKey privateKey = new ECPrivateKey(new UnsyncByteArrayInputStream(Utils.fromHexString("3081f60201003081d306072ad71388430cf937b91e65d3806a3416a40264d7ba22fab912ebebcf2f365d3dba09566fdfd5f1f11ffa11e3a9f9640d3061e0ed09ee3f6d8a13dabade5208720a693cdba0553bef7814afd3e724ddd8fee793462f7b66ef9a991e0d432ae2b3461f88c4064ebbaf1b6b54bb2e2c4763cd6a52d26ccd0546988c9ec02dc73eae6f05c15538d929f2441fd2752eb845dfac3c71c95da8f7cef8df58b929ef8c8c6b37cc7972d1c73a4a52d0416ee1e733b6e917ed7884a6110a089501f3fe197185dfb75d1f04b6efa4a700ec435c8a9cb9e72f958a7db4aae27e5914d576b3885837ac9a6c4390127773cb77f41d")));
      ECDSA ecdsa = new ECDSA();
      ecdsa.setRandomBitsSource(random);
      ecdsa.setPrivateKey(privateKey);
      ecdsa.setDocument(message);
      ecdsa.sign();
      ecdsa.setPublicKey(publicKey);
      if(!ecdsa.verify())
        throw new SelfTestException("ECDSA Signature prime-field pair-wise consistency test failed");
      publicKey = new ECPublicKey(new UnsyncByteArrayInputStream(Utils.fromHexString("3081f73081c406072a8648ce3d02013081b8020101302506072a8648ce3d0102301a020200a306092a8648ce3d01020303300902010102010202010830450415072546b5435234a422e0789675f432c89435de5242041500c9517d06d5240d3cff38c74b20b6cd4d6f9dd4d9031500d2c0fb15760860def1eef4d696e6768756151754042b0407af69989546103d79329fcc3d74880f33bbe803cb01ec23211b5966adea1d3f87f7ea5848aef0b7ca9f02150400000000000000000001e60fc8821cc74daeafc1020102032e00042b0401ee31cd64b2a61d05d3f1874d029c20cae5450a0001406dedd310aa9f493c9030bb258f2832038b724e")));
      privateKey = new ECPrivateKey(new UnsyncByteArrayInputStream(Utils.fromHexString("3081e30201003081c406072c54a39b89c15e89d0c490ca41d9f7b86bf05dcbf3f1d39511531a5221706da50572f76e229fbed6f91cefbeb954324d8065db9d1950c49a68a8c8ddd1e486f45f7efabc8818b1781074b316c7cea58e8fb2f0c2f9ee152263c710e1cd7dc0fc4818bdc890b9179897b65d039aa38d950f7f1395361bc7ed6e40cf1fc84dd2e49cfdc8a596bb6de23c16e7cfe8e7205257de58ee2dbed542de34d91b7e6bfa90d774c1d4e8cd4fe694a27d77db5740380842df47d6246f09fcf16987b735b4b861854dba2267e2360b26cd33c1794f9325933eb4685717fd6236f9")));
      // A new ECDSA object is made for the second pair, so nothing set for the first pair carries
      // over.
      ecdsa = new ECDSA();
      ecdsa.setRandomBitsSource(random);
      ecdsa.setPrivateKey(privateKey);
      ecdsa.setDocument(message);
      ecdsa.sign();
      ecdsa.setPublicKey(publicKey);
      if(!ecdsa.verify())
        throw new SelfTestException("ECDSA Signature binary-field pair-wise consistency test failed");
    }
    catch(SelfTestException exception)
    {
      setModuleState(ModuleState.ERROR_TEST_ECDSA);
      throw exception;
    }
    catch(Throwable throwable)
    {
      setModuleState(ModuleState.ERROR_TEST_ECDSA);
      throw new SelfTestException(throwable.toString());
    }
  }

  /**
   * Tests RSA through RSApkcs1 with rsaWithV15Encoding, using a fixed key pair. Encryption is
   * checked only by inequality and round trip. The SHA-1 signature must equal a fixed expected
   * value and must then verify with the public key.
   */
  private static void testRsa(RandomBitsSource random)
  {
    try
    {
      RSAPublicKey publicKey = new RSAPublicKey(Utils.fromHexString("305c300d06092a864886f70d0101010500034b003048024100b4c67ceca4f0083ad7fb21f1fd8aaa239264c9ade5fff6c3c8b8dc6d34d09e7033da96808ba4de21ce10e765b61ad67833f70ab692a58c4b13707c7fc8a48a990203010001"));
      RSAPrivateKey privateKey = new RSAPrivateKey(Utils.fromHexString("30820154020100300d06092a864886f70de00d18f6b6fe52871fdf15171bb618ad378a8557ca637ed125a1ad35f3967754e7b6d59184b1b5440742950363e7ceec44f66bd0b55375b5d68cc9b92475eadb753b715cd5f321e6f9b4384f46dcf62252de84cca42a54d167a7d980188a8a0ccb15960b454dd13639da58727f75d7f2dc0b22626368248e92d7dbfd9129fe587b81a101e610820ba4befada755b01f6fb88cded5d28ef9802be6491c138d733e639c56fd5a7adaad828cca3457885958818f8442d6f2d7a96098844234c00cef1774793c242011bbb6995201578cb380429122fa7e324acd2e1b20f3246f6e0a01e6c322ed2af7756dbaaf921aadde05a415fd21a780e5b84353997e379948efe54726655dcf15e2555f224400f8e5c73d02b2735a4505f150aabcf61a0497ff762d46491aaacf6c313ab2923589be7ce323514788c0cff13f1349b79566fa87abf3c53095b35"));
      byte message[] = Utils.fromHexString("54686520717569636b2062726f776e20666f78206a756d706564206f76657220746865206c617a7920646f677321");
      byte expectedSignature[] = Utils.fromHexString("a3da6de23f790b583adabb80ad7d15dee7c18190c18649efd7f21edc2acb22a9adc67c37c8957f00e10f7fbc67692f621e3f26b7a6a80025667fad99c51b7f80");
      RSApkcs1 rsa = new RSApkcs1();
      // The same RSApkcs1 object is initialized with the public key to encrypt and again with the
      // private key to decrypt.
      rsa.initialize(AlgID.rsaWithV15Encoding, publicKey, random);
      byte ciphertext[] = rsa.encrypt(message);
      if(Utils.areEqual(ciphertext, message))
        throw new SelfTestException("RSA Encryption test failed encryption");
      rsa.initialize(AlgID.rsaWithV15Encoding, privateKey, random);
      byte decrypted[] = rsa.decrypt(ciphertext);
      if(!Utils.areEqual(decrypted, message))
        throw new SelfTestException("RSA Encryption test failed decryption");
      RSAMDSignature signer = new RSAMDSignature(privateKey, AlgID.sha_1, message);
      signer.setRandomBitsSource(random);
      // Comparing the exact signature bytes makes this a known-answer check, unlike the encryption
      // step above it.
      byte signature[] = signer.sign();
      if(!Utils.areEqual(signature, expectedSignature))
        throw new SelfTestException("RSA Signature known-answer test failed");
      signer.setPublicKey(publicKey);
      if(!signer.verify())
        throw new SelfTestException("RSA Signature pair-wise consistency test failed");
    }
    catch(SelfTestException exception)
    {
      setModuleState(ModuleState.ERROR_TEST_RSA);
      throw exception;
    }
    catch(Throwable throwable)
    {
      setModuleState(ModuleState.ERROR_TEST_RSA);
      throw new SelfTestException(throwable.toString());
    }
  }

  /**
   * Volatile, so the unlocked fast-path reads in setModuleState, powerUpSelfTest and
   * assertReadyState see the latest value written under stateLock.
   */
  private static volatile ModuleState state;
  /**
   * Every change to state through setModuleState happens under this lock, and selfTest holds it
   * for the whole run.
   */
  private static final Object stateLock;
  /**
   * Used only by powerUpSelfTest, so that two callers cannot start two self-test threads.
   */
  private static final Object powerUpLock;
  private static boolean allowKeyExport;

  /**
   * The fields are assigned before powerUpSelfTest runs, because it reads state and locks
   * powerUpLock, and the SelfTestThread constructor reads state through setModuleState. The
   * started thread uses this class's static fields, so by Java's class-initialization rules it
   * waits until this block has finished before any test begins.
   */
  static 
  {
    state = ModuleState.NOT_INITIALIZED;
    stateLock = new Object();
    powerUpLock = new Object();
    allowKeyExport = false;
    powerUpSelfTest();
  }
}
