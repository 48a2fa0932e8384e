package com.ixvetro.crypto;

/**
 * Package helpers for keys. getEncodedInternal gives the PKCS#8 encoding of a private key without
 * the export check, for the paths that only ever hand the key out encrypted (key wrapping and
 * password-based encryption).
 */
final class KeyUtils
{
    private KeyUtils() { }

    /**
     * Returns the PKCS#8 PrivateKeyInfo encoding of the key. The RSA, DSA, EC and DH keys of this
     * package are encoded without the export check; any other key goes through its own
     * getEncoded, so its export rules still apply. The caller must not change the returned array.
     * @param key the private key
     * @return the DER encoding of the key
     */
    static byte[] getEncodedInternal(PrivateKey key)
    {
        if (key instanceof RSAPrivateKey)
            return ((RSAPrivateKey) key).getEncodedInternal();
        if (key instanceof DSAPrivateKey)
            return ((DSAPrivateKey) key).getEncodedInternal();
        if (key instanceof ECPrivateKey)
            return ((ECPrivateKey) key).encodeDefault();
        if (key instanceof DHPrivateKey)
            return ((DHPrivateKey) key).getEncodedInternal();
        return key.getEncoded();
    }
}
