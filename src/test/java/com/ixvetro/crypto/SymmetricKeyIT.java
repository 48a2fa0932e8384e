/*
 * Checks symmetric key generation and the DER form of the cipher and PBE algorithm identifiers.
 * Keys come either from the default random source or from scripted, which feeds fixed blocks so
 * the DES parity adjustment and weak-key rejection can be traced exactly. Export checks depend on
 * the module-wide key-export switch, which the @AfterEach turns off after every test. Identifier
 * tests compare exact DER bytes where the encoding is fixed; otherwise they parse the encoding
 * back and compare fields.
 */
package com.ixvetro.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.fips.KeyExportException;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Symmetric key generation and export, and the cipher identifiers encoded and read back. */
class SymmetricKeyIT
{
  /**
   * An 8-byte IV, the block size of DES, RC2 and Blowfish, reused by the CBC, RC2 and PBES2
   * identifiers below.
   */
  static final byte[] IV8 = Utils.fromHexString("0102030405060708");
  static final byte[] SALT = Utils.fromHexString("78578e5a5d63cb06");

  /**
   * Turns the shared export switch off, so a test that enabled it cannot make a later getEncoded
   * succeed.
   */
  @AfterEach
  void stopExport()
  {
    FIPS_140_2.setAllowKeyExport(false);
  }

  /** A source that returns the given blocks in turn. */
  static RandomBitsSource scripted(byte[]... blocks)
  {
    // Each randomBytes call copies b.length bytes from the next block. Every block must therefore
    // be at least as long as the request, and a call after the last block fails with an index
    // error. The other methods do nothing or return 0.
    return new RandomBitsSource()
    {
      // Index of the next block to hand out; it is advanced on each randomBytes call.
      int next;
      public byte[] randomBytes(byte[] b)
      {
        System.arraycopy(blocks[next++], 0, b, 0, b.length);
        return b;
      }
      public byte randomByte() { return 0; }
      public void seed(Object o) { }
      public void seed(byte[] seedBits) { }
      public void seed(EntropySource e) { }
      public void seed() { }
      public void clear() { }
    };
  }

  /** DES keys get odd parity and weak draws are thrown away. */
  @Test
  void desKeysHaveOddParityAndAreNeverWeak()
  {
    SymmetricKeyGenerator gen = SymmetricKeyGenerator.getInstance(AlgID.desCBC);
    // 00.. becomes the weak key 0101.., 1e1e1e1e0f0f0f0f the weak 1f1f1f1f0e0e0e0e.
    SymmetricKey key = gen.generateKey(scripted(new byte[8], Utils.fromHexString("1e1e1e1e0f0f0f0f"),
                                                Utils.fromHexString("0023446688aaccee")), 8);
    // The third draw is accepted once each byte with an even number of 1-bits has its low bit
    // flipped. So 0x00 becomes 0x01, 0x23 already has three 1-bits and stays, and 0xee (six
    // 1-bits) becomes 0xef.
    assertEquals(new SymmetricKey(Utils.fromHexString("0123456789abcdef")), key);
    // Each of these gives only 4 distinct round keys.
    for (String possiblyWeak : new String[] {"1f01fee00e01fef1", "1ffee0010efef101"})
      assertTrue(DESKey.isPossiblyWeak(new SymmetricKey(Utils.fromHexString(possiblyWeak))), possiblyWeak);

    SymmetricKeyGenerator ede = SymmetricKeyGenerator.getInstance(AlgID.DES_EDE3_ECB);
    for (int i = 0; i < 20; i++)
    {
      // Alternates single DES and triple DES, both drawing from the default source. Every key must
      // pass the parity check and all three weak-key checks.
      SymmetricKey k = (i % 2 == 0 ? gen : ede).generateKey();
      assertTrue(DESKey.checkParity(k, 1));
      assertFalse(DESKey.isWeak(k) || DESKey.isSemiWeak(k) || DESKey.isPossiblyWeak(k));
    }
  }

  @Test
  void generatedKeyLengths()
  {
    // Each pair gives an identifier and the bit length its generator must produce. The RC2
    // identifier built with 40 effective bits yields a 40-bit key, while the plain RC2 identifier
    // yields 128.
    Object[][] cases = {
      {AlgID.desECB, 64}, {AlgID.DES_EDE3_CBC, 192}, {AlgID.aes128_ECB, 128}, {AlgID.aes192_CBC, 192},
      {AlgID.aes256_ECB, 256}, {AlgID.RC2_CBC, 128}, {new RC2AlgorithmIdentifier(IV8, 40), 40},
      {AlgID.blowfishECB, 448}, {AlgID.blowfishCBC, 448}, {AlgID.RC4, 128},
    };
    for (Object[] c : cases)
    {
      SymmetricKey key = SymmetricKeyGenerator.getInstance((AlgorithmIdentifier) c[0]).generateKey();
      assertEquals(c[1], key.getBitLength(), c[0].toString());
      // The generated key also keeps the identifier it was made for.
      assertEquals(c[0], key.getAlgID());
    }
    // A digest identifier names no cipher, so asking for a key generator for it throws.
    assertThrows(IllegalArgumentException.class, () -> SymmetricKeyGenerator.getInstance(AlgID.sha_1));
  }

  /** getEncoded gives the RAW bytes only when both the module and the key allow export. */
  @Test
  void encodedKeyIsExportChecked()
  {
    byte[] bytes = Utils.fromHexString("000102030405060708090a0b0c0d0e0f");
    SymmetricKey key = new SymmetricKey(bytes, AlgID.aes128_ECB);
    assertEquals("RAW", key.getFormat());
    assertThrows(KeyExportException.class, key::getEncoded);
    FIPS_140_2.setAllowKeyExport(true);
    // Export needs two switches: the module-wide one, turned on here, and the key's own flag,
    // turned off next. Either switch alone blocks getEncoded.
    assertArrayEquals(bytes, key.getEncoded());
    key.setAllowExport(false);
    assertThrows(KeyExportException.class, key::getEncoded);
  }

  /**
   * DER bytes of an identifier, used to compare identifiers by their encoding.
   */
  static byte[] der(AlgorithmIdentifier id)
  {
    return Utils.toBytes(id);
  }

  @Test
  void identifiersEncodeAndReadBack() throws Exception
  {
    // Digest and RSA identifiers carry NULL; DSA does not; the two DH identifiers differ.
    assertArrayEquals(Utils.fromHexString("300906052b0e03021a0500"), der(AlgID.sha_1));
    assertArrayEquals(Utils.fromHexString("300d06092a864886f70d0101010500"), der(AlgID.rsaEncryption));
    assertArrayEquals(Utils.fromHexString("300906072a8648ce380403"), der(AlgID.dsaWithSHA1));
    assertNotEquals(AlgID.dh, AlgID.dhKeyAgreement);
    // Parsing the encoding back from a stream gives an equal identifier.
    assertEquals(AlgID.md5, new AlgorithmIdentifier(Utils.toStream(AlgID.md5)));

    CBCAlgorithmIdentifier cbc = new CBCAlgorithmIdentifier(AlgID.desCBC, IV8);
    assertArrayEquals(Utils.fromHexString("301106052b0e03020704080102030405060708"), der(cbc));
    // Parsing the encoding back restores both the IV and an identifier equal to the one encoded.
    CBCAlgorithmIdentifier cbcBack = new CBCAlgorithmIdentifier(Utils.toStream(cbc));
    assertArrayEquals(IV8, cbcBack.getIV());
    assertEquals(cbc, cbcBack);

    // RFC 8018 B.2.3: 40 effective bits are version 160; an absent version means 32 bits.
    RC2AlgorithmIdentifier rc2 = new RC2AlgorithmIdentifier(IV8, 40);
    assertArrayEquals(Utils.fromHexString("301a06082a864886f70d0302300e020200a004080102030405060708"), der(rc2));
    RC2AlgorithmIdentifier rc2Back = new RC2AlgorithmIdentifier(Utils.toStream(rc2));
    assertEquals(40, rc2Back.getEffectiveKeyLength());
    assertArrayEquals(IV8, rc2Back.getIV());
    // A 1024-bit effective length must also survive the round trip.
    assertEquals(1024, new RC2AlgorithmIdentifier(Utils.toStream(new RC2AlgorithmIdentifier(IV8, 1024)))
                 .getEffectiveKeyLength());
    assertEquals(32, new RC2AlgorithmIdentifier(new ByteArrayInputStream(
        Utils.fromHexString("301606082a864886f70d0302300a04080102030405060708"))).getEffectiveKeyLength());
    // Zero effective bits is rejected at construction.
    assertThrows(IllegalArgumentException.class, () -> new RC2AlgorithmIdentifier(IV8, 0));

    // A PBES1 identifier built from its OID constant, the salt and an iteration count; parsing it
    // back restores both parameters.
    PBEAlgorithmIdentifier v1 = new PBEAlgorithmIdentifier(PBEAlgorithmIdentifier.pbeWithSHA1AndDES_CBC, SALT, 2048);
    PBEAlgorithmIdentifier v1Back = new PBEAlgorithmIdentifier(Utils.toStream(v1));
    assertArrayEquals(SALT, v1Back.getSalt());
    assertEquals(2048, v1Back.getIterationCount());
    // A digest OID is not a password-based scheme, so the PBES1 constructor rejects it with
    // AlgorithmIdentifierException.
    assertThrows(AlgorithmIdentifierException.class, () -> new PBEAlgorithmIdentifier(AlgID.sha_1.getOID(), SALT, 1));

    // PBES2: the constructor, the parsed copy and the clone agree; Blowfish defaults to 56 bytes.
    PBEAlgorithmIdentifier pbes2 = new PBEAlgorithmIdentifier(SALT, 1000, new CBCAlgorithmIdentifier(AlgID.blowfishCBC, IV8));
    for (PBEAlgorithmIdentifier p : new PBEAlgorithmIdentifier[] {
           pbes2, new PBEAlgorithmIdentifier(Utils.toStream(pbes2)), (PBEAlgorithmIdentifier) pbes2.clone()})
    {
      assertEquals(pbes2, p);
      assertArrayEquals(SALT, p.getSalt());
      assertEquals(1000, p.getIterationCount());
      assertEquals(56, p.getKeyLength());
      // No pseudorandom function is given, so the original, the parsed copy and the clone must all
      // report hmacWithSHA1.
      assertEquals(AlgID.hmacWithSHA1, p.getPseudorandomFunc());
      assertArrayEquals(der(new CBCAlgorithmIdentifier(AlgID.blowfishCBC, IV8)), der(p.getEncryptionScheme()));
    }
    // Here the key length 16 and hmacMD5 are given explicitly, and the parsed copy must report
    // both, so they are written into the encoding.
    PBEAlgorithmIdentifier md5Prf = new PBEAlgorithmIdentifier(SALT, 5, 16, AlgID.hmacMD5, AlgID.RC4);
    PBEAlgorithmIdentifier md5Back = new PBEAlgorithmIdentifier(Utils.toStream(md5Prf));
    assertEquals(16, md5Back.getKeyLength());
    assertEquals(AlgID.hmacMD5, md5Back.getPseudorandomFunc());
    // Re-encoding the parsed copy gives exactly the original bytes.
    assertTrue(Arrays.equals(der(md5Prf), der(md5Back)));
  }
}
