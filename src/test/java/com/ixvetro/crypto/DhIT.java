/*
 * Exercises Diffie-Hellman key agreement from start to finish. One parameter set and two key pairs
 * are generated before all tests and shared by every test. Each test builds KeyAgreement objects,
 * either through agree or by algorithm identifier. The tests check that both parties reach the
 * same secret, that peer keys on other parameters or outside the subgroup are refused, and that
 * SPKI and PKCS#8 encodings read back to working keys. DiffieHellman gives the same agreement over
 * plain BigInteger values.
 */
package com.ixvetro.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.BigInt;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.math.BigInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Diffie-Hellman parameters, key pairs, key agreement and key encodings. */
class DhIT
{
  /**
   * Set once in generate and read by every test, so no test may reassign them.
   */
  private static DHParams params;
  private static KeyPair alice;
  private static KeyPair bob;

  @BeforeAll
  static void generate()
  {
    // Under @BeforeAll the parameter search runs once for the whole class rather than once per
    // test.
    DHParameterGenerator parameterGenerator = new DHParameterGenerator();
    parameterGenerator.initialize(1024, 160, RandomBitsSource.getDefault());
    params = parameterGenerator.generateParameters();
    DHKeyPairGenerator generator = new DHKeyPairGenerator();
    // Both pairs come from one generator, so they share params, which agreement needs (see
    // keysWithOtherParametersAreRefused).
    generator.initialize(params, RandomBitsSource.getDefault());
    alice = generator.generateKeyPair();
    bob = generator.generateKeyPair();
  }

  /**
   * KeyAgreement.getInstance picks the algorithm from the private key and holds that key, so only
   * the peer's public key is set before generateSecret returns the raw secret bytes.
   */
  private static byte[] agree(PrivateKey mine, PublicKey theirs) throws Exception
  {
    KeyAgreement agreement = KeyAgreement.getInstance(mine);
    agreement.setPublicKey(theirs);
    return agreement.generateSecret();
  }

  @Test
  void bothSidesAgreeOnTheSameSecret() throws Exception
  {
    // Confirms that the generator produced the 1024-bit modulus it was asked for.
    assertEquals(1024, params.getP().bitLength());
    byte[] secret = agree(alice.getPrivate(), bob.getPublic());
    // Agreement must be symmetric: Alice's private key with Bob's public key equals Bob's private
    // key with Alice's public key.
    assertArrayEquals(secret, agree(bob.getPrivate(), alice.getPublic()));

    // An agreement obtained by identifier starts with no private key, so setPrivateKey must come
    // before generateSecret.
    KeyAgreement byAlgID = KeyAgreement.getInstance(AlgID.dh);
    byAlgID.setPrivateKey(bob.getPrivate());
    byAlgID.setPublicKey(alice.getPublic());
    assertArrayEquals(secret, byAlgID.generateSecret());
  }

  /** Parameters p, g, q as read from DER. */
  private static DHParams dhParams(BigInteger p, BigInteger g, BigInteger q) throws Exception
  {
    // Elements are added in the order p, g, q, which is the order the DHParams sequence
    // constructor reads them, so swapping two addElement calls changes the parameters.
    ASN1Sequence seq = new ASN1Sequence();
    seq.addElement(new ASN1Integer(BigInt.getInstance(p)));
    seq.addElement(new ASN1Integer(BigInt.getInstance(g)));
    seq.addElement(new ASN1Integer(BigInt.getInstance(q)));
    return new DHParams(seq);
  }

  @Test
  void keysWithOtherParametersAreRefused() throws Exception
  {
    // Same p and q, generator g^2.
    ASN1Sequence encoded = new ASN1Sequence(new UnsyncByteArrayInputStream(Utils.toBytes(params)));
    // The DER form of params is read back as a sequence whose first three elements are p, g and q.
    BigInteger p = ((ASN1Integer) encoded.elementAt(0)).getValue();
    BigInteger g = ((ASN1Integer) encoded.elementAt(1)).getValue();
    BigInteger q = ((ASN1Integer) encoded.elementAt(2)).getValue();
    DHKeyPairGenerator generator = new DHKeyPairGenerator();
    // The parameters differ from Alice's only in the generator, and that difference alone must
    // make agreement throw rather than yield a secret.
    generator.initialize(dhParams(p, g.modPow(BigInteger.TWO, p), q), RandomBitsSource.getDefault());
    KeyPair carol = generator.generateKeyPair();
    assertThrows(KeyAgreementException.class, () -> agree(alice.getPrivate(), carol.getPublic()));
  }

  /** A peer value of 1, p-1 or one outside the subgroup of order q gives no secret. */
  @Test
  void peerValuesOutsideTheSubgroupAreRefused() throws Exception
  {
    BigInteger p = params.getP();
    for (BigInteger y : new BigInteger[] {BigInteger.ONE, p.subtract(BigInteger.ONE), BigInteger.TWO})
    {
      // Each peer key reuses Bob's algorithm identifier, so only the public value y differs from a
      // valid key.
      DHPublicKey peer = new DHPublicKey();
      peer.initialize(bob.getPublic().getAlgID(), new ASN1Integer(BigInt.getInstance(y)));
      // The hex form of y labels the failing case.
      assertThrows(KeyAgreementException.class, () -> agree(alice.getPrivate(), peer), y.toString(16));
    }
    DiffieHellman dh = DiffieHellman.getInstance(RandomBitsSource.getDefault(), 160);
    // The BigInteger API refuses p-1 with IllegalArgumentException rather than
    // KeyAgreementException.
    assertThrows(IllegalArgumentException.class, () -> dh.getKey(dh.getPrime().subtract(BigInteger.ONE)));
  }

  @Test
  void keysReadBackAndParametersComeFromAParsedIdentifier() throws Exception
  {
    byte[] spki = alice.getPublic().getEncoded();
    // inputSPKI selects the key class from the encoded identifier; re-encoding must give
    // byte-identical DER.
    PublicKey pub = CryptoUtils.inputSPKI(spki);
    assertTrue(pub instanceof DHPublicKey);
    assertArrayEquals(spki, pub.getEncoded());

    // Private key encoding runs only while export is allowed; the finally block turns export off
    // again even when an assertion fails.
    FIPS_140_2.setAllowKeyExport(true);
    PrivateKey priv;
    try
    {
      byte[] pkcs8 = alice.getPrivate().getEncoded();
      priv = CryptoUtils.inputPrivateKey(new UnsyncByteArrayInputStream(pkcs8));
      assertTrue(priv instanceof DHPrivateKey);
      // The generic reader and the DHPrivateKey byte constructor are both checked.
      assertArrayEquals(pkcs8, new DHPrivateKey(pkcs8).getEncoded());
    }
    finally
    {
      FIPS_140_2.setAllowKeyExport(false);
    }
    // The private key read back must give the same secret as the original.
    assertArrayEquals(agree(alice.getPrivate(), bob.getPublic()), agree(priv, bob.getPublic()));

    // An identifier read from DER carries its parameters as a sequence.
    AlgorithmIdentifier parsed = new AlgorithmIdentifier(
        new UnsyncByteArrayInputStream(Utils.toBytes(pub.getAlgID())));
    // The toy set p = 23, g = 4, q = 11 is consistent, since 4^11 = 2^22 ≡ 1 mod 23. Carol still
    // agrees with Bob's 1024-bit key, which shows that setAlgID replaced these parameters with
    // those in the parsed identifier.
    DHKeyPairGenerator generator = new DHKeyPairGenerator();
    generator.initialize(dhParams(BigInteger.valueOf(23), BigInteger.valueOf(4), BigInteger.valueOf(11)),
        RandomBitsSource.getDefault());
    generator.setAlgID(parsed);
    KeyPair carol = generator.generateKeyPair();
    assertArrayEquals(agree(carol.getPrivate(), bob.getPublic()), agree(bob.getPrivate(), carol.getPublic()));
  }

  @Test
  void diffieHellmanBigIntegerApiAgrees() throws Exception
  {
    RandomBitsSource rbs = RandomBitsSource.getDefault();
    DiffieHellman a = DiffieHellman.getInstance(rbs, 160);
    // b reuses a's prime and generator, which both sides must share.
    DiffieHellman b = DiffieHellman.getInstance(a.getPrime(), a.getGen(), rbs);
    // The size argument 160 yields a 161-bit prime here, one bit more than requested.
    assertEquals(161, a.getPrime().bitLength());
    BigInteger secret = a.getKey(b.myValue());
    assertEquals(secret, b.getKey(a.myValue()));
    // A secret of 1 would come from a degenerate exchange.
    assertNotEquals(BigInteger.ONE, secret);
  }
}
