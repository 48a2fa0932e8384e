package com.ixvetro.crypto;

/**
 * A public key and its matching private key, as returned by a
 * KeyPairGenerator.
 * @see KeyPairGenerator
 */
public final class KeyPair
{
  private PublicKey publicKey;
  private PrivateKey privateKey;

  /**
   * Holds the two keys as they are; nothing checks that they match.
   * @param publicKey the public half.
   * @param privateKey the private half.
   */
  public KeyPair(PublicKey publicKey, PrivateKey privateKey)
  {
    this.publicKey = publicKey;
    this.privateKey = privateKey;
  }

  /**
   * @return the public key of the pair.
   */
  public PublicKey getPublic()
  {
    return publicKey;
  }

  /**
   * @return the private key of the pair.
   */
  public PrivateKey getPrivate()
  {
    return privateKey;
  }
}
