/*
 * Tests elliptic-curve support over prime and binary fields. It covers named domain parameters
 * from ECC, explicit parameters built from raw values, key generation, key encodings, ECDSA and
 * ECDH. Keys and parameters carry either a curve OID or explicit parameters, and several tests
 * check which of the two survives a write and read. Every test runs with key export turned on by
 * allowExport and off again by stopExport. The helpers pair, readPublic and concat build the keys
 * and raw point encodings used across the tests.
 */
package com.ixvetro.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.ECPoint;
import com.ixvetro.math.PrimeField;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** EC domain parameters, key pairs and their encodings, ECDSA and ECDH. */
class EcIT
{
  /**
   * Twenty-three OIDs: seven primeNNN curves and sixteen c2 curves, each checked for validity.
   */
  static final ASN1ObjectID[] NAMED = {
    ECC.prime192v1, ECC.prime192v2, ECC.prime192v3, ECC.prime239v1, ECC.prime239v2,
    ECC.prime239v3, ECC.prime256v1, ECC.c2pnb163v1, ECC.c2pnb163v2, ECC.c2pnb163v3,
    ECC.c2pnb176w1, ECC.c2tnb191v1, ECC.c2tnb191v2, ECC.c2tnb191v3, ECC.c2pnb208w1,
    ECC.c2tnb239v1, ECC.c2tnb239v2, ECC.c2tnb239v3, ECC.c2pnb272w1, ECC.c2pnb304w1,
    ECC.c2tnb359v1, ECC.c2pnb368w1, ECC.c2tnb431r1};

  static final byte[] DOC = "abc".getBytes();

  @BeforeEach
  void allowExport()
  {
    // The switch is static, so it is set per test and cleared afterwards to keep it from affecting
    // other test classes.
    FIPS_140_2.setAllowKeyExport(true);
  }

  @AfterEach
  void stopExport()
  {
    FIPS_140_2.setAllowKeyExport(false);
  }

  static KeyPair pair(ASN1ObjectID curve)
  {
    // A new generator per call, initialised by OID, so both keys of the pair carry that OID.
    ECKeyPairGenerator gen = new ECKeyPairGenerator();
    gen.initialize(curve, RandomBitsSource.getDefault());
    return gen.generateKeyPair();
  }

  static BigInteger hex(String h)
  {
    return new BigInteger(h, 16);
  }

  @Test
  void namedParametersAreValid()
  {
    for (ASN1ObjectID oid : NAMED)
      assertTrue(ECParams.getECParams(oid).isValidECParams(), oid.toString());
    // An unregistered arc makes getECParams throw IllegalArgumentException.
    ASN1ObjectID unknown = new ASN1ObjectID(new int[] {1, 2, 840, 10045, 3, 1, 99});
    assertThrows(IllegalArgumentException.class, () -> ECParams.getECParams(unknown));
  }

  /** prime192v1 built from its X9.62 values, and the encodings of a prime, a trinomial and a pentanomial set. */
  @Test
  void explicitParametersEncodeAndReadBack() throws Exception
  {
    // The arguments are, in order: field, a, b, seed, base point x and y, order and cofactor. The
    // set built from them must encode to the same bytes as the named prime192v1.
    ECParams built = new ECParams(new PrimeField(ECC.p_192),
      Utils.fromHexString("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFC"),
      Utils.fromHexString("64210519E59C80E70FA7E9AB72243049FEB8DEECC146B9B1"),
      Utils.fromHexString("3045AE6FC8422F64ED579528D38120EAE12196D5"),
      Utils.fromHexString("188DA80EB03090F67CBF20EB43A18800F4FF0AFD82FF1012"),
      Utils.fromHexString("07192B95FFC8DA78631011ED6B24CDD573F977A11E794811"),
      hex("FFFFFFFFFFFFFFFFFFFFFFFF99DEF836146BC9B1B4D22831"), BigInteger.ONE);
    assertArrayEquals(Utils.toBytes(ECParams.getECParams(ECC.prime192v1)), Utils.toBytes(built));

    for (ASN1ObjectID oid : new ASN1ObjectID[] {ECC.prime192v1, ECC.c2tnb191v1, ECC.c2pnb163v1})
    {
      ECParams params = ECParams.getECParams(oid);
      byte[] encoded = Utils.toBytes(params);
      // Each set is parsed back through the stream constructor; every component and the re-encoded
      // bytes must match.
      ECParams back = new ECParams(new ByteArrayInputStream(encoded));
      assertEquals(params.getField(), back.getField());
      assertEquals(params.getCurve(), back.getCurve());
      assertEquals(params.getBasePoint(), back.getBasePoint());
      assertEquals(params.getOrder(), back.getOrder());
      assertEquals(params.getCofactor(), back.getCofactor());
      assertArrayEquals(params.getCurve().getSeed(), back.getCurve().getSeed());
      assertArrayEquals(encoded, Utils.toBytes(back));
    }
  }

  @Test
  void badCurvesAreRefused() throws Exception
  {
    ECParams good = ECParams.getECParams(ECC.prime192v1);
    ECPoint g = good.getBasePoint();
    // a and b are taken from the named curve and reused; the first case below passes a in place of
    // b with no seed, which the constructor refuses at once instead of leaving it to
    // isValidECParams.
    byte[] a = g.getCurve().getA().toByteArray(), b = g.getCurve().getB().toByteArray();
    PrimeField field = new PrimeField(ECC.p_192);
    byte[] seed = g.getCurve().getSeed();
    BigInteger n = good.getOrder();

    // base point off the curve
    assertThrows(IllegalArgumentException.class, () -> new ECParams(field, a, a, null,
      g.getX().toByteArray(), g.getY().toByteArray(), n, BigInteger.ONE));
    // order that does not annihilate the base point
    assertFalse(new ECParams(g, n.nextProbablePrime(), BigInteger.ONE).isValidECParams());
    // cofactor outside the Hasse interval
    assertFalse(new ECParams(g, n, BigInteger.TWO).isValidECParams());
    // seed that does not give b
    byte[] otherSeed = seed.clone();
    // The seed is cloned first so the unchanged seed is still available for the passing case
    // below.
    otherSeed[0] ^= 1;
    assertFalse(new ECParams(field, a, b, otherSeed, g.getX().toByteArray(), g.getY().toByteArray(),
      n, BigInteger.ONE).isValidECParams());
    // The same values with the real seed pass, so each failure above comes only from the changed
    // value.
    assertTrue(new ECParams(field, a, b, seed, g.getX().toByteArray(), g.getY().toByteArray(),
      n, BigInteger.ONE).isValidECParams());
  }

  @Test
  void keyPairsOnPrimeAndBinaryCurves()
  {
    ECKeyPairGenerator gen = new ECKeyPairGenerator();
    ASN1ObjectID[][] cases = {{ECC.PRIME_FIELD, ECC.prime192v1}, {ECC.BINARY_FIELD, ECC.c2pnb163v1}};
    int[] strengths = {192, 163};
    for (int i = 0; i < 2; i++)
    {
      // A strength plus field type picks the curve: 192 with a prime field gives prime192v1 and
      // 163 with a binary field gives c2pnb163v1, as checkPair asserts.
      gen.initialize(strengths[i], RandomBitsSource.getDefault(), cases[i][0]);
      checkPair(gen.generateKeyPair(), cases[i][1]);
    }
    // The same generator is re-initialised each time, and it must take on the new curve.
    gen.initialize(ECC.prime256v1, RandomBitsSource.getDefault());
    checkPair(gen.generateKeyPair(), ECC.prime256v1);
    gen.initialize(ECC.c2tnb191v1, RandomBitsSource.getDefault());
    checkPair(gen.generateKeyPair(), ECC.c2tnb191v1);

    // explicit parameters after a named curve: the keys carry no OID
    gen.initialize(ECParams.getECParams(ECC.prime192v1), RandomBitsSource.getDefault());
    KeyPair explicit = gen.generateKeyPair();
    assertNull(((ECPublicKey) explicit.getPublic()).getParamsOID());
    assertNull(((ECPrivateKey) explicit.getPrivate()).getParamsOID());

    assertThrows(IllegalArgumentException.class, () -> gen.initialize(200, RandomBitsSource.getDefault()));
    // A generator that was never initialised has no parameters and refuses to generate.
    assertThrows(IllegalStateException.class, () -> new ECKeyPairGenerator().generateKeyPair());
  }

  static void checkPair(KeyPair kp, ASN1ObjectID oid)
  {
    // checkPair asserts that both keys carry the OID, that d lies in [1, n-1] and that Q = d·G on
    // the named base point.
    ECPublicKey pub = (ECPublicKey) kp.getPublic();
    ECPrivateKey priv = (ECPrivateKey) kp.getPrivate();
    assertEquals(oid, pub.getParamsOID());
    assertEquals(oid, priv.getParamsOID());
    ECParams params = ECParams.getECParams(oid);
    assertTrue(priv.getD().signum() > 0 && priv.getD().compareTo(params.getOrder()) < 0);
    // d is converted to BigInt because multiply takes that type.
    assertEquals(params.getBasePoint().multiply(com.ixvetro.math.BigInt.getInstance(priv.getD())), pub.getQ());
  }

  /** Keys written with named or explicit parameters, and public keys with each point form, read back. */
  @Test
  void keyEncodingsReadBack() throws Exception
  {
    for (ASN1ObjectID oid : new ASN1ObjectID[] {ECC.prime239v1, ECC.c2pnb163v1})
    {
      KeyPair kp = pair(oid);
      ECPublicKey pub = (ECPublicKey) kp.getPublic();
      ECPrivateKey priv = (ECPrivateKey) kp.getPrivate();
      // Form 0 writes explicit parameters and form 1 the named OID, as the getParamsOID assertion
      // shows.
      for (int form = 0; form < 2; form++)
      {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pub.output(out, form);
        ECPublicKey pub2 = new ECPublicKey(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(pub.getQ(), pub2.getQ());
        assertEquals(form == 1 ? oid : null, pub2.getParamsOID());
        // The buffer is reset and reused for the private key.
        out.reset();
        priv.output(out, form);
        ECPrivateKey priv2 = new ECPrivateKey(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(priv.getD(), priv2.getD());
        // Private keys are compared by d and base point, which are the parts that survive either
        // form.
        assertEquals(priv.getParams().getBasePoint(), priv2.getParams().getBasePoint());
      }

      // Keys that held the curve's OID drop it when read again with explicit parameters.
      KeyPair named = pair(oid);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      pub.output(out, 0);
      ((ECPublicKey) named.getPublic()).input(new ByteArrayInputStream(out.toByteArray()));
      assertNull(((ECPublicKey) named.getPublic()).getParamsOID());
      out.reset();
      priv.output(out, 0);
      ((ECPrivateKey) named.getPrivate()).input(new ByteArrayInputStream(out.toByteArray()));
      assertNull(((ECPrivateKey) named.getPrivate()).getParamsOID());

      // compressed: one y bit gives Q and the other -Q; hybrid carries the y bit of Q
      ECPoint q = pub.getQ();
      byte[] x = q.getX().toByteArray(), y = q.getY().toByteArray();
      // Prefixes 2 and 3 give only x. The test does not assume which one yields Q: whichever
      // matches Q, the other must give -Q.
      ECPoint even = readPublic(oid, concat(new byte[] {2}, x)).getQ();
      ECPoint odd = readPublic(oid, concat(new byte[] {3}, x)).getQ();
      assertTrue(q.equals(even) ? q.negate().equals(odd) : q.equals(odd) && q.negate().equals(even));
      // Hybrid prefix 6 or 7 must agree with whichever of 2 or 3 decoded to Q.
      byte prefix = (byte) (q.equals(even) ? 6 : 7);
      assertEquals(q, readPublic(oid, concat(new byte[] {prefix}, concat(x, y))).getQ());
      // Prefix 4 is the uncompressed x followed by y.
      assertEquals(q, readPublic(oid, concat(new byte[] {4}, concat(x, y))).getQ());
    }
  }

  static ECPublicKey readPublic(ASN1ObjectID oid, byte[] point) throws Exception
  {
    // The SPKI is built by hand: an ecKey identifier with the curve OID as its parameters, then a
    // BIT STRING holding the DER OCTET STRING of the point. This gives the test direct control of
    // the point's prefix byte.
    ASN1Sequence spki = new ASN1Sequence();
    spki.addElement(new AlgorithmIdentifier(AlgID.ecKey.getOID(), oid));
    spki.addElement(new ASN1BitString(Utils.toBytes(new ASN1OctetString(point))));
    return new ECPublicKey(new ByteArrayInputStream(Utils.toBytes(spki)));
  }

  static byte[] concat(byte[] a, byte[] b)
  {
    // The result is a followed by b.
    byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, c, a.length, b.length);
    return c;
  }

  @Test
  void ecdsaSignsAndVerifies() throws Exception
  {
    for (ASN1ObjectID oid : new ASN1ObjectID[] {ECC.prime256v1, ECC.c2pnb163v1})
    {
      KeyPair kp = pair(oid);
      // Signature.getInstance picks ECDSA from the key type.
      Signature signer = Signature.getInstance(kp.getPrivate());
      signer.setDocument(DOC);
      byte[] sig = signer.sign();
      Signature verifier = Signature.getInstance(kp.getPublic());
      verifier.setDocument(DOC);
      verifier.setSigBytes(sig);
      assertTrue(verifier.verify(), oid.toString());
      // Resetting the document on the same verifier keeps the stored signature, so only the
      // message changes and verify returns false.
      verifier.setDocument("abd".getBytes());
      assertFalse(verifier.verify());
    }
  }

  /** The X9.62 example signature on prime192v1 over "abc" with SHA-1. */
  @Test
  void ecdsaVerifiesX962Example() throws Exception
  {
    ECParams params = ECParams.getECParams(ECC.prime192v1);
    // The point is given uncompressed: prefix 04, then x, then y.
    ECPoint q = params.getCurve().createECPoint(Utils.fromHexString("04"
      + "62B12D60690CDCF330BABAB6E69763B471F994DD702D16A5"
      + "63BF5EC08069705FFFF65E5CA5C0D69716DFCB3474373902"));
    ECPublicKey pub = new ECPublicKey(q, ECC.prime192v1);
    byte[] sig = Utils.fromHexString("3036021900885052380ff147b734c330c43d39b2c4a89f29b0f749fead"
      + "021900e9ecc78106def82bf1070cf1d4d804c3cb390046951df686");
    // The ECDSA constructor takes the key, signature and document directly and verifies without a
    // Signature object.
    assertTrue(new ECDSA(pub, sig, DOC).verify());
    assertFalse(new ECDSA(pub, sig, "abd".getBytes()).verify());
    // r = 0 is outside [1, n-1]
    byte[] zeroR = Utils.fromHexString("301e020100021900e9ecc78106def82bf1070cf1d4d804c3cb390046951df686");
    assertThrows(AuthenticationException.class, () -> new ECDSA(pub, zeroR, DOC).verify());
  }

  @Test
  void ecdhBothSidesAgree() throws Exception
  {
    for (ASN1ObjectID oid : new ASN1ObjectID[] {ECC.prime192v1, ECC.c2tnb191v1})
    {
      // Two independent pairs on the same curve.
      KeyPair a = pair(oid), b = pair(oid);
      KeyAgreement ka = KeyAgreement.getInstance(a.getPrivate());
      ka.setPublicKey(b.getPublic());
      byte[] secret = ka.generateSecret();
      // The other side uses the direct ECDHKeyAgreement constructor, and both must produce
      // identical bytes.
      assertArrayEquals(secret, new ECDHKeyAgreement((ECPrivateKey) b.getPrivate(),
                                                     (ECPublicKey) a.getPublic()).generateSecret());
    }

    KeyPair p = pair(ECC.prime192v1), other = pair(ECC.prime256v1);
    // Keys on different curves are accepted by the constructor; the refusal comes only from
    // generateSecret.
    ECDHKeyAgreement mixed = new ECDHKeyAgreement((ECPrivateKey) p.getPrivate(), (ECPublicKey) other.getPublic());
    assertThrows(KeyAgreementException.class, mixed::generateSecret);

    ECParams named = ECParams.getECParams(ECC.prime192v1);
    // The set has a null cofactor; setPrivateKey refuses a key on such parameters with
    // InvalidKeyException, whatever d is (10 here).
    ECParams noCofactor = new ECParams(named.getBasePoint(), named.getOrder(), null);
    ECPrivateKey key = new ECPrivateKey(BigInteger.TEN, noCofactor);
    assertThrows(InvalidKeyException.class, () -> new ECDHKeyAgreement().setPrivateKey(key));
  }
}
