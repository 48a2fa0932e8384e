/*
 * Tests password-based encryption across the PKCS #5 v1, PBES2 and PKCS #12 schemes. Known answers
 * fix the output for given salts and counts, and round trips check that each scheme decrypts what
 * it encrypts. PBES2 output is also decrypted directly with an expected derived key, which shows
 * how that key is made. Private and symmetric keys are wrapped and unwrapped too. Comparing
 * private keys needs the static FIPS_140_2 export flag, which the test turns on only around the
 * comparison and the AfterEach hook resets.
 */
package com.ixvetro.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.Utils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Password-based encryption: PKCS #5 v1, PBES2 with PBKDF2, PKCS #12 and its MAC key. Where no
 * published vector exists, the expected values come from another PKCS #5 / PKCS #12
 * implementation.
 */
class PbeIT
{
  /**
   * An eight-byte salt shared by the PKCS #5 v1 known answer and the PKCS #12 tests.
   */
  static final byte[] SALT = hex("78578e5a5d63cb06");
  static final byte[] MSG = "All n-entities must communicate with other n-entities".getBytes();

  static byte[] hex(String s)
  {
    return Utils.fromHexString(s);
  }

  @AfterEach
  void stopExport()
  {
    FIPS_140_2.setAllowKeyExport(false);
  }

  /** All six PKCS #5 v1 schemes round-trip; pbeWithMD5AndDES-CBC gives the known answer. */
  @Test
  void pkcs5v1Schemes() throws Exception
  {
    PKCS5PBE md5Des = new PKCS5PBE();
    md5Des.initialize(PKCS5PBE.MD5_DES, SALT, 1000);
    byte[] ct = md5Des.encrypt("password", MSG);
    assertArrayEquals(hex("e2ba3fc79d0a4e67379bbaf8171b2de642b02c862f39dfb3fc275e27afee1ac1"
                          + "4d5c7e5132acdd447348c251fde4f5a1659c3700ffdd0684"), ct);
    // A password one letter off must make decryption throw rather than return wrong plaintext.
    assertThrows(CipherException.class, () -> md5Des.decrypt("passwore", ct));

    int[] schemes = {PKCS5PBE.MD2_DES, PKCS5PBE.MD2_RC2, PKCS5PBE.MD5_DES,
                     PKCS5PBE.MD5_RC2, PKCS5PBE.SHA1_DES, PKCS5PBE.SHA1_RC2};
    for (int scheme : schemes)
    {
      // The identifier is the pkcs5 arc plus the scheme number, with a count of 10 to keep the
      // loop fast.
      PBE pbe = PBE.getInstance(new PBEAlgorithmIdentifier(
          new ASN1ObjectID(PBEAlgorithmIdentifier.pkcs5, scheme), SALT, 10));
      assertArrayEquals(MSG, pbe.decrypt("secret", pbe.encrypt("secret", MSG)), "scheme " + scheme);
    }
    // sha_1 is a digest identifier, not a PBE scheme, so no PBE instance exists for it.
    assertThrows(AlgorithmIdentifierException.class, () -> PBE.getInstance(AlgID.sha_1));
  }

  /**
   * PBES2 keys are PBKDF2-HMAC-SHA1: data it encrypts decrypts under the key of RFC 6070 (2 and
   * 4096 iterations, and a key longer than one HMAC block).
   */
  @Test
  void pbes2UsesPbkdf2() throws Exception
  {
    Object[][] cases = {
      {"password", "salt", 2, AlgID.aes128_CBC, 16, "eaf6063066eac373e8e9208159e7c5bf"},
      {"password", "salt", 4096, AlgID.aes128_CBC, 16, "4b2168dee91ae4fd37aa9b734abf93e5"},
      {"passwordPASSWORDpassword", "saltSALTsaltSALTsaltSALTsaltSALTsalt", 4096, AlgID.DES_EDE3_CBC, 8,
       "3d2eec4fe41c849b80c8d83662c0e44a8b291a964cf2f070"},
    };
    for (Object[] c : cases)
    {
      String password = (String) c[0];
      AlgorithmIdentifier alg = (AlgorithmIdentifier) c[3];
      // The CBC identifier carries an IV of c[4] zero bytes: 16 for AES and 8 for triple DES.
      AlgorithmIdentifier scheme = new CBCAlgorithmIdentifier(alg, new byte[(Integer) c[4]]);
      PBE pbe = PBE.getInstance(new PBEAlgorithmIdentifier(((String) c[1]).getBytes(), (Integer) c[2], scheme));
      byte[] ct = pbe.encrypt(password, MSG);
      // An independent cipher built from the expected key, the same CBC identifier and PKCS5
      // padding. It recovers MSG only if the PBE derived exactly that key.
      Cipher check = Cipher.getInstance(scheme, new SymmetricKey(hex((String) c[5]), alg), Padding.PKCS5);
      assertArrayEquals(MSG, check.decrypt(ct, true));
      assertArrayEquals(MSG, pbe.decrypt(password, ct));
    }
  }

  /** Private and symmetric keys through PKCS #5 v1, PBES2 and PKCS #12; an encrypted key is refused. */
  @Test
  void encryptAndDecryptKeys() throws Exception
  {
    ECKeyPairGenerator gen = new ECKeyPairGenerator();
    gen.initialize(192, RandomBitsSource.getDefault());
    PrivateKey priv = gen.generateKeyPair().getPrivate();
    SymmetricKey secret = SymmetricKeyGenerator.getInstance(AlgID.aes128_ECB).generateKey();
    // The first and third instances are built from a scheme OID alone, leaving salt and count to
    // their defaults. The second is PBES2 with AES-256.
    PBE[] pbes = {
      PBE.getInstance(new PBEAlgorithmIdentifier(PBEAlgorithmIdentifier.pbeWithSHA1AndRC2_CBC)),
      PBE.getInstance(new PBEAlgorithmIdentifier(SALT, 100, new CBCAlgorithmIdentifier(AlgID.aes256_CBC, new byte[16]))),
      PBE.getInstance(new PBEAlgorithmIdentifier(PBEAlgorithmIdentifier.pbeWithSHAAnd3_KeyTripleDES_CBC)),
    };
    for (PBE pbe : pbes)
    {
      byte[] encPriv = pbe.encryptPrivateKey("pw", priv);
      PrivateKey back = pbe.decryptPrivateKey("pw", encPriv);
      // The symmetric key round trip needs no export switch and is compared with equals.
      assertEquals(secret, pbe.decryptSymmetricKey("pw", pbe.encryptSymmetricKey("pw", secret)));
      // Export is turned on only for the two getEncoded calls and off again straight after.
      FIPS_140_2.setAllowKeyExport(true);
      assertArrayEquals(priv.getEncoded(), back.getEncoded());
      FIPS_140_2.setAllowKeyExport(false);
      // Bytes that are already encrypted, wrapped as a PrivateKeyPKCS8 under this scheme's
      // identifier, are refused when encrypting again.
      assertThrows(CipherException.class,
                   () -> pbe.encryptPrivateKey("pw", new PrivateKeyPKCS8(pbe.getAlgID(), encPriv)));
    }
  }

  /** PKCS #12 schemes (3DES, RC2, RC4) give known answers; the MAC key (ID 3) gives the known HMAC. */
  @Test
  void pkcs12SchemesAndMacKey() throws Exception
  {
    byte[] msg = "Hello PKCS#12 world".getBytes();
    Object[][] cases = {
      {PKCS12PBE.SHA_3_3DES_CBC, "c9da14416cebe731176b181ee4a7c2e3b2c5565aab5c7d01"},
      {PKCS12PBE.SHA_40RC2_CBC, "0825d89c69813cc6159a61c29b301a8ca2841a69e4b9132f"},
      {PKCS12PBE.SHA_128RC2_CBC, "18c84ac8c205c84398f30b9e80d463c974b22fb557b23a32"},
      {PKCS12PBE.SHA_128RC4, "e33f012d7be8d603b262857459771e6fcfa28f"},
    };
    for (Object[] c : cases)
    {
      PKCS12PBE pbe = new PKCS12PBE();
      // Scheme, salt and a count of 2048 are fixed so the ciphertext is deterministic.
      pbe.initialize((Integer) c[0], SALT, 2048);
      // The 19-byte message gives 24 bytes under the block ciphers, padded to the next multiple of
      // 8, and 19 bytes under RC4, which adds no padding.
      assertArrayEquals(hex((String) c[1]), pbe.encrypt("smeg", msg), "scheme " + c[0]);
      assertArrayEquals(msg, pbe.decrypt("smeg", hex((String) c[1])));
    }
    // These two schemes are only round-tripped, with the defaults that initialize(scheme) picks.
    for (int scheme : new int[] {PKCS12PBE.SHA_2_3DES_CBC, PKCS12PBE.SHA_40RC4})
    {
      PKCS12PBE pbe = new PKCS12PBE();
      pbe.initialize(scheme);
      assertArrayEquals(msg, pbe.decrypt("smeg", pbe.encrypt("smeg", msg)));
    }

    // Derives a 20-byte key from the same password, salt and count, matching the HMAC-SHA1 key
    // size. The HMAC over "data" under that key must equal the expected tag.
    byte[] macKey = PKCS12PBE.createPKCS12MacKey(AlgID.sha_1, "smeg", SALT, 2048, 20);
    MAC mac = MAC.getInstance(AlgID.hmacSHA, new SymmetricKey(macKey, AlgID.hmacSHA));
    assertArrayEquals(hex("a98862edefcf1a8ee53649d208646fdf5fa78f02"), mac.computeMAC("data".getBytes()));
  }
}
