/*
 * Covers DSA from parameter generation to signatures and key encodings. Parameters generated from
 * a fixed seed are compared with a published vector. isValidParams must accept them, and it must
 * reject them once the recorded counter is changed. Key pairs come from DSAKeyPairGenerator,
 * signatures go through Signature with setDocument, sign, setSigBytes and verify, and encodings
 * are read back through the key constructors. Key export is a global FIPS_140_2 switch that the
 * key encoding test turns off again in a finally block.
 */
package com.ixvetro.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.BigInt;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

/** DSA parameter generation and validation, key pairs, signatures and key encodings. */
class DsaIT
{
  private static final byte[] MESSAGE = "The quick brown fox".getBytes();

  @Test
  void parametersFromSeedMatchPublishedVectorAndValidate()
  {
    // FIPS 186-2 CAVS PQGGen, mod = 1024, first case.
    DSAParams params = DSAKeyPairGenerator.generateParameters(1024,
        Utils.fromHexString("40e6c273821f582e1c2fd3fc2fbf07f6bfd5b1aa"), RandomBitsSource.getDefault());
    // The fixed expected values show that, for a given seed and size, the result does not depend
    // on the random source passed in.
    assertEquals(new BigInteger("bffcb67173e740288bc3a0022ec13e92597ad48f69276f3a46123559e4d618a38df0665b9f920a3b5ad151fef35da64bc24262d1b11fcef69d2a3dae92c0741e9329c043e6c3a7c15ec01779ad5ff4bc42ec9800874413b6d8ed6cf7f25227bf5f93c30345ea193389495f3252169515ed8c2a238a3438609c03d33dee45ff65", 16), params.getP());
    assertEquals(new BigInteger("c3febb36098f869185e234d440e0799102e313a7", 16), params.getQ());
    assertEquals(new BigInteger("8ce2ed722c732387e221e6f7580e082263b6c8a98642b4ac4a21ac313f2752f68a0008ead7062b0b40147a10461320660ee50b1b048b7cfd3441c66e0818669d7a948e84fd890d1b0291f75a3ab605b9a44f657f6afd21efed706f8ca5b7ec1d9895fc20d525959a827253622eea9a562458fe33e342d41c832a507573aef374", 16), params.getG());
    assertEquals(735, params.getCounter());
    assertTrue(params.isValidParams());

    // p, q, g, seed and h are copied unchanged, so only the counter (734 instead of 735) differs
    // and validation must fail on that alone.
    DSAParams wrongCounter = new DSAParams(params.getP(), params.getQ(), params.getG(),
        params.getSeed(), 734, params.getH());
    assertFalse(wrongCounter.isValidParams());

    // This seed finds p at the first candidate, so its counter of 0 is a real one.
    DSAParams first = DSAKeyPairGenerator.generateParameters(512,
        Utils.fromHexString("7c67b1b46030cc4846b7af96f842e192e7e8b094"), RandomBitsSource.getDefault());
    assertEquals(0, first.getCounter());
    assertTrue(first.isValidParams());
  }

  @Test
  void signaturesVerifyOnlyForTheSignedMessage() throws Exception
  {
    DSAKeyPairGenerator generator = new DSAKeyPairGenerator();
    // The 512-bit size applies to the two tests that generate keys.
    generator.initialize(512, RandomBitsSource.getDefault());
    KeyPair pair = generator.generateKeyPair();
    Signature signer = Signature.getInstance(pair.getPrivate());
    signer.setDocument(MESSAGE);
    // sign works on the document set just before; the same bytes must verify against the public
    // key.
    byte[] sig = signer.sign();
    assertTrue(verifies(pair.getPublic(), MESSAGE, sig));
    // One changed letter makes verify return false rather than throw.
    assertFalse(verifies(pair.getPublic(), "The quick brown fax".getBytes(), sig));

    // FIPS 186-2 requires 0 < r < q and 0 < s < q.
    BigInt q = new BigInt(1, ((DSAPublicKey) pair.getPublic()).getParams().getQ().toByteArray());
    // The cases are r = 1, s = 0 (s too small) and r = q, s = 1 (r too large). Each is DER-encoded
    // as a sequence of two integers and must throw AuthenticationException instead of returning
    // false.
    for (BigInt[] rs : new BigInt[][] {{BigInt.ONE, BigInt.valueOf(0)}, {q, BigInt.ONE}})
    {
      ASN1Sequence seq = new ASN1Sequence();
      seq.addElement(new ASN1Integer(rs[0]));
      seq.addElement(new ASN1Integer(rs[1]));
      assertThrows(AuthenticationException.class, () -> verifies(pair.getPublic(), MESSAGE, Utils.toBytes(seq)));
    }
  }

  private static boolean verifies(PublicKey key, byte[] doc, byte[] sig) throws Exception
  {
    // A fresh verifier per call carries no document or signature from an earlier check.
    Signature verifier = Signature.getInstance(key);
    verifier.setDocument(doc);
    verifier.setSigBytes(sig);
    return verifier.verify();
  }

  @Test
  void keysReadBackAndParametersComeFromAParsedIdentifier() throws Exception
  {
    DSAKeyPairGenerator generator = new DSAKeyPairGenerator();
    generator.initialize(512, RandomBitsSource.getDefault());
    KeyPair pair = generator.generateKeyPair();
    DSAPublicKey pub = (DSAPublicKey) pair.getPublic();

    FIPS_140_2.setAllowKeyExport(true);
    try
    {
      byte[] pkcs8 = pair.getPrivate().getEncoded();
      // Re-encoding a parsed PKCS#8 key must give identical bytes.
      assertArrayEquals(pkcs8, new DSAPrivateKey(pkcs8).getEncoded());
      // The DSA-with-SHA1 identifier (…0403 for …0401) over an INTEGER private value loads too.
      byte[] withSha1 = Utils.fromHexString(Utils.toHexString(pkcs8).toLowerCase()
          .replaceFirst("2a8648ce380401", "2a8648ce380403"));
      // The private value X must be unchanged when the key is read under the other identifier.
      assertEquals(((DSAPrivateKey) pair.getPrivate()).getX(), new DSAPrivateKey(withSha1).getX());
    }
    finally
    {
      FIPS_140_2.setAllowKeyExport(false);
    }
    byte[] spki = pub.getEncoded();
    assertArrayEquals(spki, new DSAPublicKey(spki).getEncoded());

    // An identifier read from DER carries its parameters as a sequence.
    AlgorithmIdentifier parsed = new AlgorithmIdentifier(
        new UnsyncByteArrayInputStream(Utils.toBytes(pub.getAlgID())));
    // Initialised for 1024 bits, yet after setAlgID its key must have the 512-bit p of the parsed
    // identifier.
    DSAKeyPairGenerator other = new DSAKeyPairGenerator();
    other.initialize(1024, RandomBitsSource.getDefault());
    other.setAlgID(parsed);
    DSAPublicKey otherPub = (DSAPublicKey) other.generateKeyPair().getPublic();
    assertEquals(pub.getParams().getP(), otherPub.getParams().getP());
  }
}
