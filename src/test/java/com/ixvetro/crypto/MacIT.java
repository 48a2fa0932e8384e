package com.ixvetro.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** HMAC and the password-based MAC of RFC 4211. */
class MacIT
{
  static byte[] fill(int n, int value)
  {
    byte[] b = new byte[n];
    Arrays.fill(b, (byte) value);
    return b;
  }

  /** RFC 2202 test cases 1, 2 and 6 (6 has a key longer than a block). */
  @Test
  void hmacComputeAndVerify() throws Exception
  {
    byte[] data1 = "Hi There".getBytes();
    MAC sha = MAC.getInstance(AlgID.hmacSHA, new SymmetricKey(fill(20, 0x0b), AlgID.hmacSHA));
    byte[] mac1 = Utils.fromHexString("b617318655057264e28bc0b6fb378c8ef146be00");
    assertArrayEquals(mac1, sha.computeMAC(data1));
    assertTrue(sha.verifyMAC(data1, mac1));

    byte[] data2 = "what do ya want for nothing?".getBytes();
    HMAC md5 = new HMAC();
    md5.initialize(AlgID.hmacMD5, new SymmetricKey("Jefe".getBytes(), AlgID.hmacMD5));
    md5.update(data2, 0, 10);
    md5.update(data2, 10, data2.length - 10);
    byte[] mac2 = Utils.fromHexString("750c783e6ab0b503eaa86e310a5db738");
    assertTrue(md5.verifyMAC(mac2));
    assertEquals("HMAC-MD5", md5.algName());

    HMAC big = new HMAC(AlgID.sha1, fill(80, 0xaa));
    assertArrayEquals(Utils.fromHexString("aa4ae5e15272d00e95705637ce8a3b55ed402112"),
        big.computeMAC("Test Using Larger Than Block-Size Key - Hash Key First".getBytes()));

    // A changed MAC, a changed message and a truncated MAC are all refused.
    byte[] bad = mac1.clone();
    bad[19] ^= 1;
    assertFalse(sha.verifyMAC(data1, bad));
    assertFalse(sha.verifyMAC("Hi there".getBytes(), mac1));
    assertFalse(sha.verifyMAC(data1, Arrays.copyOf(mac1, 12)));
  }

  /** A new key after a first MAC gives RFC 2202 case 1, not a MAC on top of the old state. */
  @Test
  void hmacSetKeyAfterUse() throws Exception
  {
    HMAC hmac = new HMAC(AlgID.sha_1, "Jefe".getBytes());
    hmac.computeMAC("what do ya want for nothing?".getBytes());
    hmac.setKey(fill(20, 0x0b));
    assertArrayEquals(Utils.fromHexString("b617318655057264e28bc0b6fb378c8ef146be00"),
        hmac.computeMAC("Hi There".getBytes()));
  }

  @Test
  void hmacRefusesOtherAlgorithms()
  {
    assertThrows(AlgorithmIdentifierException.class,
        () -> new HMAC().initialize(AlgID.sha_1, new SymmetricKey(new byte[16], AlgID.hmacSHA)));
  }

  /** The JDK's MAC: the digest applied count times to password || salt keys the HMAC over data. */
  static byte[] jdkPasswordMac(String digest, int count, String hmac, byte[] password, byte[] salt,
                               byte[] data) throws Exception
  {
    java.security.MessageDigest jdkDigest = java.security.MessageDigest.getInstance(digest);
    jdkDigest.update(password);
    byte[] key = jdkDigest.digest(salt);
    for (int i = 1; i < count; i++)
      key = jdkDigest.digest(key);
    javax.crypto.Mac jdkMac = javax.crypto.Mac.getInstance(hmac);
    jdkMac.init(new javax.crypto.spec.SecretKeySpec(key, hmac));
    return jdkMac.doFinal(data);
  }

  /**
   * The key is SHA-1 applied 1024 times to password || salt, the MAC is HMAC-SHA1 with it; the
   * expected value comes from the JDK's own SHA-1 and HmacSHA1.
   */
  @Test
  void passwordBasedMacAndItsIdentifier() throws Exception
  {
    byte[] password = "correct horse".getBytes();
    byte[] salt = Utils.fromHexString("0102030405060708");
    byte[] data = "the message".getBytes();
    byte[] expected = jdkPasswordMac("SHA-1", PasswordBasedMAC.DEFAULT_ITER_COUNT, "HmacSHA1", password, salt, data);

    PasswordBasedMAC pbm = new PasswordBasedMAC(password);
    pbm.setSalt(salt);
    assertArrayEquals(expected, pbm.computeDigest(data));

    // The identifier carries salt, one-way function, count and MAC, and reads back to the same MAC.
    byte[] encoded = Utils.toBytes(pbm.getAlgID());
    AlgorithmIdentifier parsed = new AlgorithmIdentifier(new ByteArrayInputStream(encoded));
    assertEquals(AlgID.PasswordBasedMac.getOID(), parsed.getOID());
    PBMacAlgID params = new PBMacAlgID(parsed.getParameters());
    assertArrayEquals(salt, params.getSalt());
    assertEquals(AlgID.sha1, params.getOwfAlgID());
    assertEquals(BigInteger.valueOf(1024), params.getCount());
    assertEquals(AlgID.hmacSHA, params.getMacAlgID());

    PasswordBasedMAC again = (PasswordBasedMAC) MessageDigest.getInstance(parsed);
    again.setPassword(password);
    assertArrayEquals(expected, again.computeDigest(data));
    again.setPassword("wrong".getBytes());
    assertFalse(Arrays.equals(expected, again.computeDigest(data)));
    MAC byKey = MAC.getInstance(parsed, new SymmetricKey(password, AlgID.PasswordBasedMac));
    assertTrue(byKey.verifyMAC(data, expected));
  }

  /** Salt, count, one-way function and MAC changed after a first MAC all reach the MAC and its identifier. */
  @Test
  void passwordBasedMacSettersTakeEffect() throws Exception
  {
    byte[] password = "correct horse".getBytes();
    byte[] salt = Utils.fromHexString("0102030405060708");
    byte[] data = "the message".getBytes();

    PasswordBasedMAC pbm = new PasswordBasedMAC(password);
    pbm.setSalt(new byte[8]);
    pbm.computeDigest(data);
    pbm.getAlgID();
    pbm.setSalt(salt);
    pbm.setCount(2);
    pbm.setOwfAlgID(AlgID.md5);
    pbm.setMacAlgID(AlgID.hmacMD5);
    assertArrayEquals(jdkPasswordMac("MD5", 2, "HmacMD5", password, salt, data), pbm.computeDigest(data));
    PBMacAlgID params = new PBMacAlgID(pbm.getAlgID().getParameters());
    assertArrayEquals(salt, params.getSalt());
    assertEquals(BigInteger.TWO, params.getCount());
    assertEquals(AlgID.md5, params.getOwfAlgID());
    assertEquals(AlgID.hmacMD5, params.getMacAlgID());

    // An identifier without parameters brings back the defaults.
    PasswordBasedMAC other = new PasswordBasedMAC(params, password, RandomBitsSource.getDefault());
    other.getAlgID();
    other.setAlgID(AlgID.PasswordBasedMac);
    assertEquals(BigInteger.valueOf(1024), new PBMacAlgID(other.getAlgID().getParameters()).getCount());
  }

  @Test
  void passwordBasedMacRefusesBadParameters()
  {
    assertThrows(AlgorithmIdentifierException.class,
        () -> new PBMacAlgID(new byte[8], AlgID.sha1, BigInteger.ZERO, AlgID.hmacSHA));
    assertThrows(AlgorithmIdentifierException.class,
        () -> new PasswordBasedMAC(AlgID.hmacSHA, new byte[4]));
    assertThrows(AlgorithmIdentifierException.class, () -> new PasswordBasedMAC(
        new PBMacAlgID(new byte[8], AlgID.sha1, BigInteger.TEN, AlgID.sha_1), new byte[4]));
  }
}
