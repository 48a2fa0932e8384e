/*
 * Integration tests for CryptoUtils. They cover reading and writing keys in their DER forms,
 * signing ASN.1 structures, deriving key identifiers, and the two export switches, module-wide and
 * per key. One RSA and one DSA key pair, both 512 bits, are generated once for the class and
 * shared by every test. Tests that encode private keys turn the static FIPS_140_2 export flag on,
 * and the AfterEach hook resets it to false whatever the test left.
 */
package com.ixvetro.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.fips.KeyExportException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.math.BigInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CryptoUtils key input and output, signed ASN.1, key identifiers and export control. */
class KeyIOIT
{
  /**
   * Created once in generate and shared by all tests. The export test flips each private key's own
   * export flag and leaves it set to true.
   */
  private static KeyPair rsa;
  private static KeyPair dsa;

  @BeforeAll
  static void generate()
  {
    RSAKeyPairGenerator rsaGenerator = new RSAKeyPairGenerator();
    rsaGenerator.initialize(512, RandomBitsSource.getDefault());
    rsa = rsaGenerator.generateKeyPair();
    DSAKeyPairGenerator dsaGenerator = new DSAKeyPairGenerator();
    dsaGenerator.initialize(512, RandomBitsSource.getDefault());
    dsa = dsaGenerator.generateKeyPair();
  }

  @AfterEach
  void restoreExport()
  {
    FIPS_140_2.setAllowKeyExport(false);
  }

  private static UnsyncByteArrayInputStream in(byte[] der)
  {
    return new UnsyncByteArrayInputStream(der);
  }

  @Test
  void privateKeysAndKeyPairsAreRead() throws Exception
  {
    FIPS_140_2.setAllowKeyExport(true);
    // For each key type, the PKCS #8 bytes must parse to a key of the same class. Re-encoding it,
    // whether through getEncoded or privateKeyInfo, must give the same DER.
    for (KeyPair pair : new KeyPair[] { rsa, dsa })
    {
      byte[] pkcs8 = pair.getPrivate().getEncoded();
      PrivateKey read = CryptoUtils.inputPrivateKey(in(pkcs8));
      assertEquals(pair.getPrivate().getClass(), read.getClass());
      assertArrayEquals(pkcs8, read.getEncoded());
      assertArrayEquals(pkcs8, Utils.toBytes(CryptoUtils.privateKeyInfo(read)));
    }

    // A bare PKCS #1 RSA key, on its own and as a key pair.
    byte[] bare = Utils.toBytes(rsa.getPrivate().getContents());
    // inputPrivateKey accepts the bare key as well as PKCS #8, and the result re-encodes to the
    // original PKCS #8 bytes.
    assertArrayEquals(rsa.getPrivate().getEncoded(), CryptoUtils.inputPrivateKey(in(bare)).getEncoded());
    // From the bare private key alone, inputKeyPair must produce the matching public key.
    KeyPair rsaPair = CryptoUtils.inputKeyPair(in(bare));
    assertArrayEquals(rsa.getPublic().getEncoded(), rsaPair.getPublic().getEncoded());

    // A DSA key pair: version, p, q, g, y, x.
    ASN1Sequence pqg = ((DSAPublicKey) dsa.getPublic()).getParams().outputASN1();
    ASN1Sequence dsaSeq = new ASN1Sequence();
    dsaSeq.addElement(new ASN1Integer(0L));
    // Only the first three elements of the parameter encoding are copied into the key-pair
    // sequence.
    for (int i = 0; i < 3; i++)
      dsaSeq.addElement(pqg.elementAt(i));
    dsaSeq.addElement(dsa.getPublic().getContents());
    dsaSeq.addElement(dsa.getPrivate().getContents());
    KeyPair dsaPair = CryptoUtils.inputKeyPair(in(Utils.toBytes(dsaSeq)));
    assertArrayEquals(dsa.getPublic().getEncoded(), dsaPair.getPublic().getEncoded());
    assertArrayEquals(dsa.getPrivate().getEncoded(), dsaPair.getPrivate().getEncoded());

    // The original PKCS #8 is split apart and rebuilt with version 1 but the same algorithm and
    // key elements, and reading it must fail with IOException.
    ASN1Sequence pki = new ASN1Sequence(in(dsa.getPrivate().getEncoded()));
    ASN1Sequence bad = new ASN1Sequence();
    bad.addElement(new ASN1Integer(1L));
    bad.addElement(pki.elementAt(1));
    bad.addElement(pki.elementAt(2));
    assertThrows(IOException.class, () -> CryptoUtils.inputPrivateKey(in(Utils.toBytes(bad))));
  }

  @Test
  void publicKeysAreWrittenAndReadAsSubjectPublicKeyInfo() throws Exception
  {
    // The SubjectPublicKeyInfo from CryptoUtils must equal the key's own getEncoded. Reading it
    // back must give the same key class and the same bytes.
    for (KeyPair pair : new KeyPair[] { rsa, dsa })
    {
      byte[] spki = Utils.toBytes(CryptoUtils.subjectPublicKeyInfo(pair.getPublic()));
      assertArrayEquals(pair.getPublic().getEncoded(), spki);
      PublicKey read = CryptoUtils.inputSPKI(spki);
      assertEquals(pair.getPublic().getClass(), read.getClass());
      assertArrayEquals(spki, read.getEncoded());
    }
  }

  @Test
  void signedAsn1VerifiesOnlyUnchangedWithTheSignersKey() throws Exception
  {
    ASN1Sequence doc = new ASN1Sequence();
    doc.addElement(new ASN1OctetString("a document".getBytes()));
    for (KeyPair pair : new KeyPair[] { rsa, dsa })
    {
      // The signed result keeps the document at element 0; the tampering below swaps only that
      // element and reuses elements 1 and 2.
      ASN1Sequence signed = CryptoUtils.signASN1(doc, pair.getPrivate());
      assertTrue(CryptoUtils.verifySignedASN1(signed, pair.getPublic()));
      // Verifying with a key of the other algorithm returns false rather than throwing.
      KeyPair other = (pair == rsa) ? dsa : rsa;
      assertFalse(CryptoUtils.verifySignedASN1(signed, other.getPublic()));

      ASN1Sequence changedDoc = new ASN1Sequence();
      changedDoc.addElement(new ASN1OctetString("another document".getBytes()));
      ASN1Sequence changed = new ASN1Sequence();
      changed.addElement(changedDoc);
      changed.addElement(signed.elementAt(1));
      changed.addElement(signed.elementAt(2));
      assertFalse(CryptoUtils.verifySignedASN1(changed, pair.getPublic()));
    }
  }

  @Test
  void keyIdentifierIsTheSha1OfTheKeyContents() throws Exception
  {
    // The identifier is the SHA-1 of the DER of getContents, not of the whole
    // SubjectPublicKeyInfo.
    byte[] id = CryptoUtils.generateKeyID(rsa.getPublic());
    MessageDigest sha1 = MessageDigest.getInstance(AlgID.sha_1);
    assertArrayEquals(sha1.computeDigest(Utils.toBytes(rsa.getPublic().getContents())), id);
    // A key re-read from its encoding gives the same identifier, so the identifier depends only on
    // the key, not on the object.
    assertArrayEquals(id, CryptoUtils.generateKeyID(CryptoUtils.inputSPKI(rsa.getPublic().getEncoded())));
    assertFalse(java.util.Arrays.equals(id, CryptoUtils.generateKeyID(dsa.getPublic())));
  }

  @Test
  void privateKeysAreExportedOnlyWhenModuleAndKeyAllowIt() throws Exception
  {
    // A small Diffie-Hellman key: p = 23, g = 4, q = 11.
    ASN1Sequence dhSeq = new ASN1Sequence();
    // The three integers are taken in the order p, g, q. Here 4 has order 11 modulo 23, since 4^11
    // = 2^22 = (2^11)^2 and 2^11 = 2048 = 89·23 + 1.
    for (long v : new long[] { 23, 4, 11 })
      dhSeq.addElement(new ASN1Integer(v));
    DHKeyPairGenerator dhGenerator = new DHKeyPairGenerator();
    dhGenerator.initialize(new DHParams(dhSeq), RandomBitsSource.getDefault());
    PrivateKey[] keys = { rsa.getPrivate(), dsa.getPrivate(), dhGenerator.generateKeyPair().getPrivate() };

    for (PrivateKey key : keys)
    {
      // Reset on each pass because the previous pass ends with export enabled. With the module
      // switch off, all three encoding paths must throw.
      FIPS_140_2.setAllowKeyExport(false);
      assertThrows(KeyExportException.class, key::getEncoded);
      assertThrows(KeyExportException.class, key::getContents);
      assertThrows(KeyExportException.class, () -> CryptoUtils.privateKeyInfo(key));
      // With the module switch on but the key's own flag off, export is still refused, so both
      // switches must allow it.
      FIPS_140_2.setAllowKeyExport(true);
      key.setAllowExport(false);
      assertThrows(KeyExportException.class, key::getEncoded);
      key.setAllowExport(true);
      // With both switches on, the encoding parses back and re-encodes identically for RSA, DSA
      // and DH keys alike.
      PrivateKey read = CryptoUtils.inputPrivateKey(in(key.getEncoded()));
      assertArrayEquals(key.getEncoded(), read.getEncoded());
    }
  }

  @Test
  void keysPastTheExportLengthLimitsAreRefused()
  {
    RandomBitsSource rbs = RandomBitsSource.getDefault();
    // Generation is refused for a 4097-bit modulus.
    assertThrows(InvalidKeyLengthException.class, () -> new RSAKeyPairGenerator().initialize(4097, rbs));
    // 2^4100 + 1 has a bit length of 4101. The key is constructed directly, so the length check is
    // reached at Cipher.getInstance rather than at generation.
    RSAPrivateKey tooLong = new RSAPrivateKey(BigInteger.ONE.shiftLeft(4100).add(BigInteger.ONE), BigInteger.valueOf(3));
    assertThrows(InvalidKeyLengthException.class, () -> Cipher.getInstance(tooLong));
    assertThrows(InvalidKeyLengthException.class, () -> DSAKeyPairGenerator.generateParameters(4160, rbs));
    BigInteger p = BigInteger.ONE.shiftLeft(4100).add(BigInteger.ONE);
    // A Diffie-Hellman modulus of the same 4101 bits is refused in the constructor.
    assertThrows(InvalidKeyLengthException.class, () -> new DiffieHellman(p, BigInteger.TWO, rbs));
  }
}
