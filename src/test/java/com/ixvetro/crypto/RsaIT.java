/*
 * Runs RSA end to end with one 1024-bit key pair, made once for the class and never changed. It
 * covers PKCS #1 v1.5 and OAEP encryption, signatures under three digests, exact-match checks
 * against fixed keys and ciphertexts, key encodings read back, and the wrapping of symmetric and
 * DSA private keys. Tests that need another key size or a fixed key build their own. Checks that a
 * signature is rejected go through verifies, which treats a thrown AuthenticationException the
 * same as a false result.
 */
package com.ixvetro.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.Utils;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** RSA key generation, PKCS #1 v1.5 and OAEP encryption, signatures and key encodings. */
class RsaIT
{
  /**
   * A short ASCII plaintext shared by the tests, well under the PKCS #1 v1.5 limit of a 1024-bit
   * key.
   */
  private static final byte[] MESSAGE = "The quick brown fox".getBytes();
  private static RSAPublicKey pub;
  private static RSAPrivateKey priv;

  @BeforeAll
  static void generateKeyPair()
  {
    // Key generation is slow, so it runs once here in @BeforeAll. A 1024-bit modulus gives k = 128
    // bytes, the block size behind the lengths checked below.
    RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
    generator.initialize(1024, RandomBitsSource.getDefault());
    KeyPair pair = generator.generateKeyPair();
    pub = (RSAPublicKey) pair.getPublic();
    priv = (RSAPrivateKey) pair.getPrivate();
  }

  /**
   * Builds a private key from the modulus and private exponent only, which is enough to decrypt
   * and sign the fixed values. Both strings are read as unsigned base-16 numbers.
   */
  private static RSAPrivateKey key(String n, String d)
  {
    return new RSAPrivateKey(new BigInteger(n, 16), new BigInteger(d, 16));
  }

  @Test
  void pkcs1v15EncryptionRoundTripsWithRandomPadding() throws Exception
  {
    assertEquals(1024, pub.getBitLength());
    Cipher enc = Cipher.getInstance(pub);
    // Two encryptions of the same message must differ because the v1.5 padding bytes are random,
    // yet both must decrypt to the message.
    byte[] c1 = enc.encrypt(MESSAGE);
    byte[] c2 = enc.encrypt(MESSAGE);
    assertEquals(128, c1.length);
    assertFalse(Arrays.equals(c1, c2));
    Cipher dec = Cipher.getInstance(priv);
    assertArrayEquals(MESSAGE, dec.decrypt(c1));
    assertArrayEquals(MESSAGE, dec.decrypt(c2));
    // At most k - 11 bytes fit, and a decrypting cipher does not encrypt.
    assertEquals(128, enc.encrypt(new byte[117]).length);
    // With k = 128 the limit is 128 - 11 = 117 bytes, so 117 bytes encrypt to one block and 118
    // must throw.
    assertThrows(CipherException.class, () -> enc.encrypt(new byte[118]));
    assertThrows(CipherException.class, () -> dec.encrypt(MESSAGE));
  }

  @Test
  void oaepRoundTripsAndReinitialisingSwitchesDirection() throws Exception
  {
    // One RSApkcs1 object is first set up with the public key to encrypt, then set up again with
    // the private key to decrypt, so initialize must reset its direction.
    RSApkcs1 rsa = new RSApkcs1();
    rsa.initialize(AlgID.rsaWithOAEPEncoding, pub, null);
    // OAEP leaves k - 2hLen - 2 bytes for data. With a 20-byte hash that is 128 - 40 - 2 = 86, so
    // 86 bytes fit and 87 must throw.
    byte[] longest = new byte[128 - 2 * 20 - 2];
    Arrays.fill(longest, (byte) 7);
    byte[] ct = rsa.encrypt(longest);
    assertThrows(CipherException.class, () -> rsa.encrypt(new byte[longest.length + 1]));
    rsa.initialize(AlgID.rsaWithOAEPEncoding, priv, null);
    assertArrayEquals(longest, rsa.decrypt(ct));
    // Flipping one bit of the ciphertext must make the OAEP checks fail with CipherException
    // rather than return altered plaintext.
    ct[5] ^= 1;
    assertThrows(CipherException.class, () -> rsa.decrypt(ct));
  }

  @Test
  void oaepDecryptsPublishedVector() throws Exception
  {
    // PKCS #1 v2.1 test vectors, RSAES-OAEP example 1.1 (SHA-1, MGF1 with SHA-1).
    RSAPrivateKey key = key(
        "a8b3b284af8eb50b387034a860f146c4919f318763cd6c5598c8ae4811a1e0abc4c7e0b082d693a5e7fced675cf4668512772c0cbc64a742c6c630f533c8cc72f62ae833c40bf25842e984bb78bdbf97c0107d55bdb662f5c4e0fab9845cb5148ef7392dd3aaff93ae1e6b667bb3d4247616d4f5ba10d4cfd226de88d39f16fb",
        "53339cfdb79fc8466a655c7316aca85c55fd8f6dd898fdaf119517ef4f52e8fd8e258df93fee180fa0e4ab29693cd83b152a553d4ac4d1812b8b9fa5af0e7f55fe7304df41570926f3311f15c4d65a732c483116ee3d3d2d0af3549ad9bf7cbfb78ad884f84d5beb04724dc7369b31def37d0cf539e9cfcdd3de653729ead5d1");
    // The no-argument OAEPAlgorithmIdentifier supplies default parameters. These must match the
    // vector's SHA-1 and MGF1 choice for the decryption to give the expected message.
    Cipher c = Cipher.getInstance(new OAEPAlgorithmIdentifier(), key);
    byte[] ct = Utils.fromHexString(
        "354fe67b4a126d5d35fe36c777791a3f7ba13def484e2d3908aff722fad468fb21696de95d0be911c2d3174f8afcc201035f7b6d8e69402de5451618c21a535fa9d7bfc5b8dd9fc243f8cf927db31322d6e881eaa91a996170e657a05a266426d98c88003f8477c1227094a0d9fa1e8c4024309ce1ecccb5210035d47ac72e8a");
    byte[] m = Utils.fromHexString("6628194e12073db03ba94cda9ef9532397d50dba79b987004afefe34");
    assertArrayEquals(m, c.decrypt(ct));
    // The same parameters read from DER whose SHA-1 identifier leaves out its optional NULL.
    OAEPAlgorithmIdentifier noNull = new OAEPAlgorithmIdentifier(new java.io.ByteArrayInputStream(
        Utils.fromHexString("301806092a864886f70d010107300ba009300706052b0e03021a")));
    // The same key and ciphertext are decrypted under parameters parsed from DER. Equal output
    // shows that the parser treats the missing NULL like the default identifier.
    assertArrayEquals(m, Cipher.getInstance(noNull, key).decrypt(ct));
  }

  @Test
  void signaturesVerifyOnlyForTheSignedMessage() throws Exception
  {
    // Each digest is signed once and checked three ways: the signed message verifies, a one-letter
    // change does not, and a one-bit change in the signature does not.
    AlgorithmIdentifier[] ids = {
        AlgID.md2WithRSAEncryption, AlgID.md5WithRSAEncryption, AlgID.sha_1WithRSAEncryption };
    for (AlgorithmIdentifier id : ids)
    {
      // A fresh Signature is made on each pass, so no algorithm or document state carries over
      // from the previous digest.
      Signature signer = Signature.getInstance(priv);
      signer.setAlgID(id);
      signer.setDocument(MESSAGE);
      byte[] sig = signer.sign();
      assertTrue(verifies(id, MESSAGE, sig), id.toString());
      assertFalse(verifies(id, "The quick brown fax".getBytes(), sig), id.toString());
      // Byte 10 lies inside the 128-byte signature, so this flip changes the value the public key
      // recovers.
      sig[10] ^= 1;
      assertFalse(verifies(id, MESSAGE, sig), id.toString());
    }
  }

  /** Bytes after the DigestInfo in the recovered block fail, with a document or with a hash. */
  @Test
  void digestInfoMustFillTheBlock() throws Exception
  {
    // The DER bytes of a SHA-1 DigestInfo over MESSAGE, which is the structure a SHA-1 signature
    // over MESSAGE embeds.
    byte[] digestInfo = Utils.toBytes(new DigestInfo(AlgID.sha_1,
        MessageDigest.getInstance(AlgID.sha_1).computeDigest(MESSAGE)));
    Signature signer = Signature.getInstance(priv);
    // Arrays.copyOf pads with four zero bytes, and setHash signs the bytes as given. The signed
    // block therefore holds a valid DigestInfo followed by extra bytes.
    signer.setHash(Arrays.copyOf(digestInfo, digestInfo.length + 4));
    byte[] sig = signer.sign();
    assertFalse(verifies(AlgID.sha_1WithRSAEncryption, MESSAGE, sig));

    // Second path: the verifier gets the exact DigestInfo as a precomputed hash instead of a
    // document, and must still reject the trailing bytes.
    Signature verifier = Signature.getInstance(pub);
    verifier.setHash(digestInfo);
    verifier.setSigBytes(sig);
    assertFalse(verifier.verify());
  }

  /**
   * Verifies sig over doc under id with the shared public key. An AuthenticationException becomes
   * false, so a negative check passes whether a bad signature is reported by the return value or
   * by an exception.
   */
  private static boolean verifies(AlgorithmIdentifier id, byte[] doc, byte[] sig) throws Exception
  {
    Signature verifier = Signature.getInstance(pub);
    verifier.setAlgID(id);
    verifier.setDocument(doc);
    verifier.setSigBytes(sig);
    try
    {
      return verifier.verify();
    }
    catch (AuthenticationException e)
    {
      return false;
    }
  }

  @Test
  void sha1SignatureMatchesPublishedVector() throws Exception
  {
    // PKCS #1 v1.5 signature test vectors, example 1.1.
    RSAPrivateKey key = key(
        "a56e4a0e701017589a5187dc7ea841d156f2ec0e36ad52a44dfeb1e61f7ad991d8c51056ffedb162b4c0f283a12a88a394dff526ab7291cbb307ceabfce0b1dfd5cd9508096d5b2b8b6df5d671ef6377c0921cb23c270a70e2598e6ff89d19f105acc2d3f0cb35f29280e1386b6f64c4ef22e1e1f20d0ce8cffb2249bd9a2137",
        "33a5042a90b27d4f5451ca9bbbd0b44771a101af884340aef9885f2a4bbe92e894a724ac3c568c8f97853ad07c0266c8c6a3ca0929f1e8f11231884429fc4d9ae55fee896a10ce707c3ed7e734e44727a39574501a532683109c2abacaba283c31b4bd2f53c3ee37e352cee34f9e503bd80c0622ad79c6dcee883547c6a3b325");
    byte[] message = Utils.fromHexString(
        "cdc87da223d786df3b45e0bbbc721326d1ee2af806cc315475cc6f0d9c66e1b62371d45ce2392e1ac92844c310102f156a0d8d52c1f4c40ba3aa65095786cb769757a6563ba958fed0bcc984e8b517a3d5f515b23b8a41e74aa867693f90dfb061a6e86dfaaee64472c00e5f20945729cbebe77f06ce78e08f4098fba41f9d6193c0317e8b60d4b6084acb42d29e3808a3bc372d85e331170fcbf7cc72d0b71c296648b3a4d10f416295d0807aa625cab2744fd9ea8fd223c42537029828bd16be02546f130fd2e33b936d2676e08aed1b73318b750a0167d0");
    // PKCS #1 v1.5 signing uses no randomness, so the signature can be compared byte for byte with
    // the expected value.
    byte[] sig = new RSAMDSignature(key, AlgID.sha_1, message).getSigBytes();
    assertArrayEquals(Utils.fromHexString(
        "6bc3a06656842930a247e30d5864b4d819236ba7c68965862ad7dbc4e24af28e86bb531f03358be5fb74777c6086f850caef893f0d6fcc2d0c91ec013693b4ea00b80cd49aac4ecb5f8911afe539ada4a8f3823d1d13e472d1490547c659c7617f3d24087ddb6f2b72096167fc097cab18e9a458fcb634cdce8ee35894c484d7"), sig);
  }

  @Test
  void keysReadBackFromPkcs8X509AndBarePkcs1() throws Exception
  {
    // Key export is module-wide static state. The finally block turns it off again even when an
    // assertion fails, so later tests, such as the export check in SymmetricKeyIT, start from the
    // refused state.
    FIPS_140_2.setAllowKeyExport(true);
    try
    {
      byte[] pkcs8 = priv.getEncoded();
      RSAPrivateKey fromPkcs8 = new RSAPrivateKey(pkcs8);
      assertArrayEquals(pkcs8, fromPkcs8.getEncoded());
      // getContents gives the key structure without the PKCS #8 wrapper. The constructor accepts
      // that form too and re-encodes it to the same PKCS #8 bytes.
      assertArrayEquals(pkcs8, new RSAPrivateKey(Utils.toBytes(priv.getContents())).getEncoded());

      byte[] spki = pub.getEncoded();
      assertArrayEquals(spki, new RSAPublicKey(spki).getEncoded());
      // Likewise for the public key: both the SubjectPublicKeyInfo and the bare contents parse
      // back to identical encodings.
      assertArrayEquals(spki, new RSAPublicKey(Utils.toBytes(pub.getContents())).getEncoded());
      // The public key taken from the parsed private key must encode exactly like the original
      // public key.
      assertArrayEquals(spki, fromPkcs8.getPublicKey().getEncoded());

      // A round trip across the parsed keys shows they still work, not only that they encode
      // alike.
      byte[] ct = Cipher.getInstance(new RSAPublicKey(spki)).encrypt(MESSAGE);
      assertArrayEquals(MESSAGE, Cipher.getInstance(fromPkcs8).decrypt(ct));
    }
    finally
    {
      FIPS_140_2.setAllowKeyExport(false);
    }
  }

  @Test
  void wrapsAndUnwrapsKeys() throws Exception
  {
    SymmetricKey aesKey = new SymmetricKey(Utils.fromHexString("009e604a6e419cd6a010ed980eea3d8a"), AlgID.aes128_CBC);
    RSApkcs1 wrapper = new RSApkcs1();
    wrapper.initialize(AlgID.rsaEncryption, pub, null);
    byte[] wrapped = wrapper.wrapKey(aesKey);
    assertThrows(CipherException.class, () -> wrapper.encrypt(MESSAGE));
    RSApkcs1 unwrapper = new RSApkcs1();
    unwrapper.initialize(AlgID.rsaEncryption, priv, null);
    // The algorithm is passed in again when unwrapping, and the result must equal the original AES
    // key.
    assertEquals(aesKey, unwrapper.unwrapSymmetricKey(wrapped, AlgID.aes128_CBC));

    // A 2048-bit key has room for a 512-bit DSA private key.
    RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
    generator.initialize(2048, RandomBitsSource.getDefault());
    KeyPair big = generator.generateKeyPair();
    DSAKeyPairGenerator dsa = new DSAKeyPairGenerator();
    dsa.initialize(512, RandomBitsSource.getDefault());
    KeyPair dsaPair = dsa.generateKeyPair();
    // The 1024-bit wrapper from the top of the test has too little room for the encoded DSA
    // private key, so wrapping it must throw CipherException.
    assertThrows(CipherException.class, () -> wrapper.wrapKey(dsaPair.getPrivate()));
    byte[] wrappedDsa = Cipher.getInstance(big.getPublic()).wrapKey(dsaPair.getPrivate());
    PrivateKey unwrapped = Cipher.getInstance(big.getPrivate()).unwrapPrivateKey(wrappedDsa);
    // Signing with the unwrapped key and verifying with the original DSA public key shows it is
    // the same key, not merely one that parses.
    DSA signer = new DSA((DSAPrivateKey) unwrapped, MESSAGE);
    assertTrue(new DSA((DSAPublicKey) dsaPair.getPublic(), signer.getSigBytes(), MESSAGE).verify());
  }
}
