/*
 * Runs the library's main operations once on the UTF-8 bytes of the first argument: a SHA-1
 * digest, an HMAC, an AES round trip, a DSA signature checked with its public key, and an
 * elliptic-curve agreement computed from both sides. Each step prints its result in hex, along
 * with whether the round trip or the two sides match.
 */
import com.ixvetro.crypto.*;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.Utils;

/**
 * The library used as a caller would use it, on a text given on the command line:
 *   java -cp target/security-1.0.jar example/Example.java "some text"
 * Keys are fresh random ones, so the MAC, ciphertext, signature and secret change on each run.
 */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    // Without a text the program prints its usage and exits with status 2 before touching the
    // library.
    if (args.length == 0)
    {
      System.err.println("Give a text: java -cp target/security-1.0.jar example/Example.java \"some text\"");
      System.exit(2);
    }
    byte[] text = args[0].getBytes("UTF-8");
    RandomBitsSource random = RandomBitsSource.getDefault();
    System.out.println("module state:  " + FIPS_140_2.getModuleState());

    System.out.println("SHA-1:         " + Utils.toHexString(new SHA().computeDigest(text)));
    // The MAC key is 20 random bytes from the default source.
    SymmetricKey macKey = new SymmetricKey(random.randomBytes(new byte[20]), AlgID.hmacSHA);
    System.out.println("HMAC-SHA1:     " + Utils.toHexString(MAC.getInstance(AlgID.hmacSHA, macKey).computeMAC(text)));

    SymmetricKey aesKey = SymmetricKeyGenerator.getInstance(AlgID.aes128_CBC).generateKey();
    Cipher aes = Cipher.getInstance(AlgID.aes128_CBC, aesKey, Padding.PKCS5);
    byte[] encrypted = aes.encrypt(text, true);
    // Decryption uses a separate Cipher built from the same algorithm, key and padding, so the
    // printed plaintext shows the round trip.
    byte[] decrypted = Cipher.getInstance(aes.getAlgID(), aesKey, Padding.PKCS5).decrypt(encrypted, true);
    System.out.println("AES-128-CBC:   " + Utils.toHexString(encrypted));
    System.out.println("decrypted:     " + new String(decrypted, "UTF-8"));

    DSAKeyPairGenerator dsa = new DSAKeyPairGenerator();
    dsa.initialize(1024, random);
    KeyPair pair = dsa.generateKeyPair();
    Signature signer = Signature.getInstance(pair.getPrivate());
    signer.setDocument(text);
    byte[] signature = signer.sign();
    Signature verifier = Signature.getInstance(pair.getPublic());
    verifier.setDocument(text);
    verifier.setSigBytes(signature);
    System.out.println("DSA signature: " + Utils.toHexString(signature) + (verifier.verify() ? " (verified)" : " (NOT verified)"));

    ECKeyPairGenerator ec = new ECKeyPairGenerator();
    ec.initialize(ECC.prime256v1, random);
    // Both pairs come from one generator, so they share the prime256v1 curve that the agreement
    // needs.
    KeyPair alice = ec.generateKeyPair(), bob = ec.generateKeyPair();
    byte[] aliceSecret = agree(alice.getPrivate(), bob.getPublic());
    byte[] bobSecret = agree(bob.getPrivate(), alice.getPublic());
    System.out.println("ECDH secret:   " + Utils.toHexString(aliceSecret)
                       + (Utils.areEqual(aliceSecret, bobSecret) ? " (both sides agree)" : " (the sides DISAGREE)"));
  }

  /**
   * Combines one party's private key with the other's public key; main calls it from each side and
   * compares the two results.
   */
  static byte[] agree(PrivateKey mine, PublicKey theirs) throws Exception
  {
    KeyAgreement agreement = KeyAgreement.getInstance(mine);
    agreement.setPublicKey(theirs);
    return agreement.generateSecret();
  }
}
