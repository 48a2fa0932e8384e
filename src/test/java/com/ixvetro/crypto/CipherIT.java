/*
 * Checks the cipher layer against published known answers and expected behaviour. It covers AES,
 * DES, 3DES, RC2 and Blowfish both ways in ECB and CBC, PKCS#5 padding, and refusal of bad sizes,
 * keys and identifiers. It also covers CBC state kept between calls, in-place decryption, random
 * IVs, RC4, key wrapping and the Coder streams. Most ciphers come from the cipher helper, built
 * from an identifier, a hex key and a padding. One test turns key export on in the FIPS module,
 * and stopExport turns it off after each test.
 */
package com.ixvetro.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Block ciphers (AES, DES, 3DES, RC2, Blowfish), RC4, key wrapping and the Coder streams. */
class CipherIT
{
  /**
   * Eight zero bytes, so the first CBC block is XORed with nothing and the single-block RC2
   * answers apply unchanged.
   */
  static final byte[] ZERO_IV = new byte[8];
  /** SP 800-38A F.2.1 (CBC-AES128), first two blocks. */
  static final String SP_KEY = "2b7e151628aed2a6abf7158809cf4f3c";
  /**
   * The AES vector is two 16-byte blocks, 32 bytes in all, so chaining from the first block into
   * the second is exercised.
   */
  static final byte[] SP_IV = hex("000102030405060708090a0b0c0d0e0f");
  static final byte[] SP_PT = hex("6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51");
  static final byte[] SP_CT = hex("7649abac8119b246cee98e9b12e9197d5086cb9b507219ee95db113a917678b2");

  static byte[] hex(String s)
  {
    return Utils.fromHexString(s);
  }

  /**
   * The key is tagged with the identifier the cipher is built for; tests call this once per
   * operation so that each one starts from the identifier's IV rather than from state left by an
   * earlier call.
   */
  static Cipher cipher(AlgorithmIdentifier id, String key, Padding.ID padding) throws Exception
  {
    return Cipher.getInstance(id, new SymmetricKey(hex(key), id), padding);
  }

  /**
   * JUnit runs this after every test, passed or failed.
   */
  @AfterEach
  void stopExport()
  {
    FIPS_140_2.setAllowKeyExport(false);
  }

  /** Each case is {identifier, key, plaintext, ciphertext}, run both ways without padding. */
  @Test
  void publishedVectorsInEcbAndCbc() throws Exception
  {
    // The RC2 cases vary the effective bits around byte limits: 63 leaves a 7-bit mask on the
    // reduced key byte, 64 uses a full byte with a one-byte key, and 129 uses a 33-byte key,
    // giving t8 = 17 and a 1-bit mask.
    Object[][] cases = {
      // FIPS 197, C.1 to C.3
      {AlgID.aes128_ECB, "000102030405060708090a0b0c0d0e0f",
       "00112233445566778899aabbccddeeff", "69c4e0d86a7b0430d8cdb78070b4c55a"},
      {AlgID.aes192_ECB, "000102030405060708090a0b0c0d0e0f1011121314151617",
       "00112233445566778899aabbccddeeff", "dda97ca4864cdfe06eaf70a0ec0d7191"},
      {AlgID.aes256_ECB, "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f",
       "00112233445566778899aabbccddeeff", "8ea2b7ca516745bfeafc49904b496089"},
      {new CBCAlgorithmIdentifier(AlgID.aes128_CBC, SP_IV), SP_KEY, Utils.toHexString(SP_PT), Utils.toHexString(SP_CT)},
      // FIPS 81, ECB and CBC examples ("Now is the time for all ")
      {AlgID.desECB, "0123456789abcdef", "4e6f772069732074", "3fa40e8a984d4815"},
      {new CBCAlgorithmIdentifier(AlgID.desCBC, hex("1234567890abcdef")), "0123456789abcdef",
       "4e6f77206973207468652074696d6520666f7220616c6c20",
       "e5c7cdde872bf27c43e934008c389c0f683788499a7c05f6"},
      // SP 800-67 example, three keys
      {AlgID.DES_EDE3_ECB, "0123456789abcdef23456789abcdef01456789abcdef0123",
       "54686520717566636b2062726f776e20666f78206a756d70",
       "a826fd8ce53b855fcce21c8112256fe668d5c05dd9b6b900"},
      // RFC 2268 section 5: one block with a zero IV, so CBC gives the ECB answer
      {new RC2AlgorithmIdentifier(ZERO_IV, 63), "0000000000000000", "0000000000000000", "ebb773f993278eff"},
      {new RC2AlgorithmIdentifier(ZERO_IV, 64), "88", "0000000000000000", "61a8a244adacccf0"},
      {new RC2AlgorithmIdentifier(ZERO_IV, 128), "88bca90e90875a7f0f79c384627bafb2",
       "0000000000000000", "2269552ab0f85ca6"},
      {new RC2AlgorithmIdentifier(ZERO_IV, 129),
       "88bca90e90875a7f0f79c384627bafb216f80a6f85920584c42fceb0be255daf1e",
       "0000000000000000", "5b78d3a43dfff1f1"},
      // Blowfish (Eric Young's vectors)
      {AlgID.blowfishECB, "0000000000000000", "0000000000000000", "4ef997456198dd78"},
      {AlgID.blowfishECB, "0123456789abcdef", "1111111111111111", "61f9c3802281b096"},
      {new CBCAlgorithmIdentifier(AlgID.blowfishCBC, hex("fedcba9876543210")), "0123456789abcdeff0e1d2c3b4a59687",
       "37363534333231204e6f77206973207468652074696d6520666f722000000000",
       "6b77b4d63006dee605b156e27403979358deb9e7154616d959f1652bd5ff92cc"},
    };
    // Every input is whole blocks, so Padding.NONE accepts it; each direction gets its own cipher,
    // and the identifier's text names the case that fails.
    for (Object[] c : cases)
    {
      AlgorithmIdentifier id = (AlgorithmIdentifier) c[0];
      String key = (String) c[1];
      byte[] pt = hex((String) c[2]);
      byte[] ct = hex((String) c[3]);
      assertArrayEquals(ct, cipher(id, key, Padding.NONE).encrypt(pt, false), id.toString());
      assertArrayEquals(pt, cipher(id, key, Padding.NONE).decrypt(ct, false), id.toString());
    }
  }

  /** A 2-key 3DES key acts as K1 K2 K1; PKCS#5 padding is added and checked; bad input is refused. */
  @Test
  void paddingTwoKeyTripleDesAndRefusals() throws Exception
  {
    AlgorithmIdentifier id = new CBCAlgorithmIdentifier(AlgID.DES_EDE3_CBC, hex("1234567890abcdef"));
    String k1k2 = "0123456789abcdef23456789abcdef01";
    // 13 bytes need 3 PKCS#5 pad bytes of value 3 to fill two 8-byte blocks, hence the 16-byte
    // ciphertext.
    byte[] msg = "thirteen byte".getBytes();
    byte[] ct = cipher(id, k1k2, Padding.PKCS5).encrypt(msg, true);
    assertEquals(16, ct.length);
    // Decrypting with the three-key form K1 K2 K1, with the first 8 key bytes appended, returns
    // the message, which shows that the two-key form expands that way.
    assertArrayEquals(msg, cipher(id, k1k2 + "0123456789abcdef", Padding.PKCS5).decrypt(ct, true));
    // Without padding the pad bytes stay in the output, at offsets 13 to 15.
    byte[] raw = cipher(id, k1k2, Padding.NONE).decrypt(ct, false);
    assertArrayEquals(hex("030303"), java.util.Arrays.copyOfRange(raw, 13, 16));

    // Flipping a bit of the first block flips the last pad byte (3 becomes 2).
    ct[7] ^= 1;
    // The decrypted padding now ends 03 03 02, which PKCS#5 must reject.
    assertThrows(CipherException.class, () -> cipher(id, k1k2, Padding.PKCS5).decrypt(ct, true));
    // 13 bytes without padding is not a multiple of the 8-byte block.
    assertThrows(CipherException.class, () -> cipher(id, k1k2, Padding.NONE).encrypt(msg, false));
    // 12 bytes of ciphertext cannot form whole 8-byte blocks.
    assertThrows(CipherException.class, () -> cipher(id, k1k2, Padding.PKCS5).decrypt(new byte[12], true));
    // 14 hex digits give a 7-byte key, one byte short for DES, and it is refused when the cipher
    // is built.
    assertThrows(InvalidKeyException.class, () -> cipher(AlgID.desECB, "0123456789abcd", Padding.NONE));
    // A DES cipher refuses an identifier for another algorithm.
    assertThrows(AlgorithmIdentifierException.class,
                 () -> new DES().initialize(AlgID.aes128_ECB, new SymmetricKey(hex("0123456789abcdef")), Padding.NONE));
  }

  /** CBC feedback carries over between calls; in-place decryption; a missing IV is drawn at random. */
  @Test
  void cbcChainingInPlaceDecryptionAndRandomIv() throws Exception
  {
    AlgorithmIdentifier id = new CBCAlgorithmIdentifier(AlgID.aes128_CBC, SP_IV);
    Cipher enc = cipher(id, SP_KEY, Padding.NONE);
    // Two 16-byte calls on one cipher must match the two-block vector, so the second call has to
    // chain from the first call's last ciphertext block.
    byte[] first = enc.encrypt(SP_PT, 0, 16);
    byte[] second = enc.encrypt(SP_PT, 16, 16);
    assertArrayEquals(SP_CT, concat(first, second));

    byte[] buf = SP_CT.clone();
    // Input and output are the same array at the same offset.
    cipher(id, SP_KEY, Padding.NONE).decrypt(buf, 0, buf.length, buf, 0);
    assertArrayEquals(SP_PT, buf);

    // These bare identifiers carry no IV, so initialization has to draw one; for RC2 the effective
    // bits also default from the key length.
    for (AlgorithmIdentifier noIv : new AlgorithmIdentifier[] {AlgID.desCBC, AlgID.blowfishCBC, AlgID.RC2_CBC})
    {
      SymmetricKey key = SymmetricKeyGenerator.getInstance(noIv).generateKey();
      Cipher c = Cipher.getInstance(noIv, key, Padding.PKCS5);
      assertEquals(8, c.getIV().length);
      // The 32 bytes gain a whole pad block with PKCS#5 on 8-byte blocks; c.getAlgID() is read
      // after encrypting and must still carry the IV that decryption needs.
      byte[] ct = c.encrypt(SP_PT, true);
      assertArrayEquals(SP_PT, Cipher.getInstance(c.getAlgID(), key, Padding.PKCS5).decrypt(ct, true));
    }
  }

  static byte[] concat(byte[] a, byte[] b)
  {
    // Returns a new array holding the bytes of a followed by those of b.
    byte[] r = new byte[a.length + b.length];
    System.arraycopy(a, 0, r, 0, a.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  @Test
  void rc4KnownAnswers() throws Exception
  {
    String[][] cases = {
      {"Key", "Plaintext", "bbf316e8d940af0ad3"},
      {"Wiki", "pedia", "1021bf0420"},
      {"Secret", "Attack at dawn", "4543cb48deea40ac797757fb1333"},
    };
    // Keys and plaintexts are ASCII; a new cipher for each direction starts both at the front of
    // the keystream.
    for (String[] c : cases)
    {
      SymmetricKey key = new SymmetricKey(c[0].getBytes(), AlgID.RC4);
      assertArrayEquals(hex(c[2]), Cipher.getInstance(AlgID.RC4, key).encrypt(c[1].getBytes()));
      assertArrayEquals(c[1].getBytes(), Cipher.getInstance(AlgID.RC4, key).decrypt(hex(c[2])));
    }
  }

  /** Keys are wrapped without the export check; an encrypted key is refused. */
  @Test
  void wrapAndUnwrapSymmetricAndPrivateKeys() throws Exception
  {
    // A 192-bit EC private key supplies a key that is not symmetric to wrap.
    ECKeyPairGenerator gen = new ECKeyPairGenerator();
    gen.initialize(192, RandomBitsSource.getDefault());
    PrivateKey priv = gen.generateKeyPair().getPrivate();
    SymmetricKey secret = SymmetricKeyGenerator.getInstance(AlgID.aes128_CBC).generateKey();
    AlgorithmIdentifier id = new CBCAlgorithmIdentifier(AlgID.aes256_CBC, SP_IV);
    SymmetricKey kek = SymmetricKeyGenerator.getInstance(id).generateKey();
    SymmetricKey rc4 = SymmetricKeyGenerator.getInstance(AlgID.RC4).generateKey();

    // Both wraps run while key export is still off, as stopExport leaves it.
    Cipher wrap = Cipher.getInstance(id, kek, Padding.PKCS5);
    byte[] wrappedSecret = wrap.wrapKey(secret);
    byte[] wrappedPriv = wrap.wrapKey(priv);
    byte[] rc4Priv = Cipher.getInstance(AlgID.RC4, rc4).wrapKey(priv);

    Cipher unwrap = Cipher.getInstance(id, kek, Padding.PKCS5);
    SymmetricKey secret2 = unwrap.unwrapSymmetricKey(wrappedSecret, AlgID.aes128_CBC);
    assertEquals(secret, secret2);
    // The unwrapped key takes the identifier passed to unwrapSymmetricKey.
    assertEquals(AlgID.aes128_CBC, secret2.getAlgID());
    // Export is turned on only after the wraps and before the private key encodings are compared.
    FIPS_140_2.setAllowKeyExport(true);
    assertArrayEquals(priv.getEncoded(), unwrap.unwrapPrivateKey(wrappedPriv).getEncoded());
    assertArrayEquals(priv.getEncoded(), Cipher.getInstance(AlgID.RC4, rc4).unwrapPrivateKey(rc4Priv).getEncoded());

    // The wrapped bytes are reused as the body of a PKCS#8 key marked as password-encrypted;
    // neither the block cipher nor RC4 may wrap such a key.
    PrivateKeyPKCS8 encrypted = new PrivateKeyPKCS8(
        new PBEAlgorithmIdentifier(PBEAlgorithmIdentifier.pbeWithSHA1AndDES_CBC), wrappedPriv);
    assertThrows(CipherException.class, () -> Cipher.getInstance(id, kek, Padding.PKCS5).wrapKey(encrypted));
    assertThrows(CipherException.class, () -> Cipher.getInstance(AlgID.RC4, rc4).wrapKey(encrypted));
  }

  /** One RC4 cipher wrapping twice goes on along its keystream; another unwraps both in turn. */
  @Test
  void rc4WrapsInTurnNeverReuseTheKeystream() throws Exception
  {
    SymmetricKey kek = new SymmetricKey(hex("0102030405"), AlgID.RC4);
    SymmetricKey key = new SymmetricKey(hex(SP_KEY), AlgID.aes128_CBC);
    Cipher wrap = Cipher.getInstance(AlgID.RC4, kek);
    byte[] first = wrap.wrapKey(key), second = wrap.wrapKey(key);
    // The outputs differ because the second wrap continues the keystream where the first stopped.
    assertFalse(java.util.Arrays.equals(first, second));
    // A single new cipher unwraps in the same order as the wraps, so its keystream lines up with
    // each one in turn.
    Cipher unwrap = Cipher.getInstance(AlgID.RC4, kek);
    assertEquals(key, unwrap.unwrapSymmetricKey(first, AlgID.aes128_CBC));
    assertEquals(key, unwrap.unwrapSymmetricKey(second, AlgID.aes128_CBC));
  }

  /** The streams give the one-shot CBC result; a partial block is refused on flush. */
  @Test
  void coderStreams() throws Exception
  {
    AlgorithmIdentifier id = new CBCAlgorithmIdentifier(AlgID.aes128_CBC, SP_IV);
    ByteArrayOutputStream sink = new ByteArrayOutputStream();
    CoderOutputStream out = new CoderOutputStream(sink, cipher(id, SP_KEY, Padding.NONE));
    // Splitting at 5 bytes makes neither write block-aligned, yet after flush the sink must hold
    // the one-shot ciphertext.
    out.write(SP_PT, 0, 5);
    out.write(SP_PT, 5, SP_PT.length - 5);
    out.flush();
    assertArrayEquals(SP_CT, sink.toByteArray());

    CoderInputStream in = new CoderInputStream(new ByteArrayInputStream(SP_CT), cipher(id, SP_KEY, Padding.NONE));
    // The buffer is larger than the data, and one read must return all 32 decrypted bytes.
    byte[] back = new byte[40];
    assertEquals(32, in.read(back, 0, back.length));
    assertArrayEquals(SP_PT, java.util.Arrays.copyOf(back, 32));

    // A single byte after the flush is a partial block that Padding.NONE cannot complete, so the
    // next flush throws.
    out.write(1);
    assertThrows(IOException.class, out::flush);
  }
}
