package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;

/**
 * Holds the AlgorithmIdentifier constants for the algorithms this package supports, each with its
 * standard OID. Digest and RSA identifiers carry an explicit ASN.1 NULL as their parameters; key
 * and signature identifiers for DSA, EC and DH carry none. No cipher constant carries an IV: CBC
 * ciphers build a CBCAlgorithmIdentifier with the IV they use.
 * <p>
 * The static initializer only builds identifiers, so the self-test thread may load this class.
 */
public final class AlgID
{
    private AlgID() { }

    private static AlgorithmIdentifier withNull(int[] oid)
    {
        return new AlgorithmIdentifier(new ASN1ObjectID(oid), true);
    }

    private static AlgorithmIdentifier noParams(int[] oid)
    {
        return new AlgorithmIdentifier(new ASN1ObjectID(oid), false);
    }

    // Symmetric ciphers

    /** DES in ECB mode, 1.3.14.3.2.6 (OIW). */
    public static final AlgorithmIdentifier desECB = withNull(new int[]{1, 3, 14, 3, 2, 6});
    /** DES in CBC mode, 1.3.14.3.2.7 (OIW). */
    public static final AlgorithmIdentifier desCBC = noParams(new int[]{1, 3, 14, 3, 2, 7});
    /** Triple DES (EDE) in ECB mode, 1.3.14.3.2.17 (OIW desEDE). */
    public static final AlgorithmIdentifier DES_EDE3_ECB = withNull(new int[]{1, 3, 14, 3, 2, 17});
    /** Triple DES (EDE) in CBC mode, 1.2.840.113549.3.7. */
    public static final AlgorithmIdentifier DES_EDE3_CBC = noParams(new int[]{1, 2, 840, 113549, 3, 7});
    /** AES-128 in ECB mode, 2.16.840.1.101.3.4.1.1. */
    public static final AlgorithmIdentifier aes128_ECB = withNull(new int[]{2, 16, 840, 1, 101, 3, 4, 1, 1});
    /** AES-128 in CBC mode, 2.16.840.1.101.3.4.1.2. */
    public static final AlgorithmIdentifier aes128_CBC = noParams(new int[]{2, 16, 840, 1, 101, 3, 4, 1, 2});
    /** AES-192 in ECB mode, 2.16.840.1.101.3.4.1.21. */
    public static final AlgorithmIdentifier aes192_ECB = withNull(new int[]{2, 16, 840, 1, 101, 3, 4, 1, 21});
    /** AES-192 in CBC mode, 2.16.840.1.101.3.4.1.22. */
    public static final AlgorithmIdentifier aes192_CBC = noParams(new int[]{2, 16, 840, 1, 101, 3, 4, 1, 22});
    /** AES-256 in ECB mode, 2.16.840.1.101.3.4.1.41. */
    public static final AlgorithmIdentifier aes256_ECB = withNull(new int[]{2, 16, 840, 1, 101, 3, 4, 1, 41});
    /** AES-256 in CBC mode, 2.16.840.1.101.3.4.1.42. */
    public static final AlgorithmIdentifier aes256_CBC = noParams(new int[]{2, 16, 840, 1, 101, 3, 4, 1, 42});
    /** RC4 (Arcfour), 1.2.840.113549.3.4. */
    public static final AlgorithmIdentifier RC4 = withNull(new int[]{1, 2, 840, 113549, 3, 4});
    /** RC2 in CBC mode, 1.2.840.113549.3.2; its parameters are built by RC2AlgorithmIdentifier. */
    public static final AlgorithmIdentifier RC2_CBC = noParams(new int[]{1, 2, 840, 113549, 3, 2});
    /** Blowfish, the algorithm arc 1.3.6.1.4.1.3029.1.1 (cryptlib). */
    public static final AlgorithmIdentifier BLOWFISH = withNull(new int[]{1, 3, 6, 1, 4, 1, 3029, 1, 1});
    /** Blowfish in ECB mode, 1.3.6.1.4.1.3029.1.1.1. */
    public static final AlgorithmIdentifier blowfishECB = withNull(new int[]{1, 3, 6, 1, 4, 1, 3029, 1, 1, 1});
    /** Blowfish in CBC mode, 1.3.6.1.4.1.3029.1.1.2. */
    public static final AlgorithmIdentifier blowfishCBC = noParams(new int[]{1, 3, 6, 1, 4, 1, 3029, 1, 1, 2});

    // Message digests

    /** MD2, 1.2.840.113549.2.2. */
    public static final AlgorithmIdentifier md2 = withNull(new int[]{1, 2, 840, 113549, 2, 2});
    /** MD4, 1.2.840.113549.2.4. */
    public static final AlgorithmIdentifier md4 = withNull(new int[]{1, 2, 840, 113549, 2, 4});
    /** MD5, 1.2.840.113549.2.5. */
    public static final AlgorithmIdentifier md5 = withNull(new int[]{1, 2, 840, 113549, 2, 5});
    /** SHA-1, 1.3.14.3.2.26, with NULL parameters (the DigestInfo form). */
    public static final AlgorithmIdentifier sha_1 = withNull(new int[]{1, 3, 14, 3, 2, 26});
    /** SHA-1, 1.3.14.3.2.26, with the parameters left out. */
    public static final AlgorithmIdentifier sha1 = noParams(new int[]{1, 3, 14, 3, 2, 26});
    /** The OIW sha identifier, 1.3.14.3.2.18. */
    public static final AlgorithmIdentifier sha = withNull(new int[]{1, 3, 14, 3, 2, 18});
    /** SHA-256, 2.16.840.1.101.3.4.2.1. */
    public static final AlgorithmIdentifier sha_256 = withNull(new int[]{2, 16, 840, 1, 101, 3, 4, 2, 1});
    /** SHA-384, 2.16.840.1.101.3.4.2.2. */
    public static final AlgorithmIdentifier sha_384 = withNull(new int[]{2, 16, 840, 1, 101, 3, 4, 2, 2});
    /** SHA-512, 2.16.840.1.101.3.4.2.3. */
    public static final AlgorithmIdentifier sha_512 = withNull(new int[]{2, 16, 840, 1, 101, 3, 4, 2, 3});

    // MACs

    /** HMAC with MD5, 1.3.6.1.5.5.8.1.1. */
    public static final AlgorithmIdentifier hmacMD5 = noParams(new int[]{1, 3, 6, 1, 5, 5, 8, 1, 1});
    /** HMAC with SHA-1, 1.3.6.1.5.5.8.1.2. */
    public static final AlgorithmIdentifier hmacSHA = noParams(new int[]{1, 3, 6, 1, 5, 5, 8, 1, 2});
    /** The PKCS #5 PBKDF2 pseudorandom function HMAC-SHA1, 1.2.840.113549.2.7. */
    public static final AlgorithmIdentifier hmacWithSHA1 = withNull(new int[]{1, 2, 840, 113549, 2, 7});
    /**
     * Password-based MAC, 1.2.840.113533.7.66.13. It carries no parameters; any that a reader
     * finds are parsed as a PBMParameter.
     */
    public static final AlgorithmIdentifier PasswordBasedMac = noParams(new int[]{1, 2, 840, 113533, 7, 66, 13});

    // RSA

    /** RSA keys and PKCS #1 encryption, 1.2.840.113549.1.1.1. */
    public static final AlgorithmIdentifier rsaEncryption = withNull(new int[]{1, 2, 840, 113549, 1, 1, 1});
    /** RSA with PKCS #1 v1.5 encryption padding: the rsaEncryption OID. */
    public static final AlgorithmIdentifier rsaWithV15Encoding = withNull(new int[]{1, 2, 840, 113549, 1, 1, 1});
    /** RSAES-OAEP, 1.2.840.113549.1.1.7, with the default (empty) parameters. */
    public static final AlgorithmIdentifier rsaWithOAEPEncoding =
        new AlgorithmIdentifier(new ASN1ObjectID(new int[]{1, 2, 840, 113549, 1, 1, 7}), new ASN1Sequence());
    /** MD2 with RSA signatures, 1.2.840.113549.1.1.2. */
    public static final AlgorithmIdentifier md2WithRSAEncryption = withNull(new int[]{1, 2, 840, 113549, 1, 1, 2});
    /** MD5 with RSA signatures, 1.2.840.113549.1.1.4. */
    public static final AlgorithmIdentifier md5WithRSAEncryption = withNull(new int[]{1, 2, 840, 113549, 1, 1, 4});
    /** SHA-1 with RSA signatures, 1.2.840.113549.1.1.5. */
    public static final AlgorithmIdentifier sha_1WithRSAEncryption = withNull(new int[]{1, 2, 840, 113549, 1, 1, 5});
    /** MGF1, 1.2.840.113549.1.1.8, with sha1 as its parameter. */
    public static final AlgorithmIdentifier mgf1WithSHA1 =
        new AlgorithmIdentifier(new ASN1ObjectID(new int[]{1, 2, 840, 113549, 1, 1, 8}), sha1);

    // DSA

    /** DSA keys, 1.2.840.10040.4.1. */
    public static final AlgorithmIdentifier dsa = noParams(new int[]{1, 2, 840, 10040, 4, 1});
    /** DSA keys, the older OIW identifier 1.3.14.3.2.12. */
    public static final AlgorithmIdentifier dsaOld = noParams(new int[]{1, 3, 14, 3, 2, 12});
    /** DSA with SHA-1 signatures, 1.2.840.10040.4.3. */
    public static final AlgorithmIdentifier dsaWithSHA1 = noParams(new int[]{1, 2, 840, 10040, 4, 3});
    /** DSA with SHA signatures, OIW 1.3.14.3.2.13. */
    public static final AlgorithmIdentifier dsaWithSHA = noParams(new int[]{1, 3, 14, 3, 2, 13});
    /** DSA with SHA-1 signatures, the older OIW identifier 1.3.14.3.2.27. */
    public static final AlgorithmIdentifier dsaWithSHA1Old = noParams(new int[]{1, 3, 14, 3, 2, 27});

    // Diffie-Hellman

    /** Diffie-Hellman keys, X9.42 dhpublicnumber 1.2.840.10046.2.1. */
    public static final AlgorithmIdentifier dh = noParams(new int[]{1, 2, 840, 10046, 2, 1});
    /** Diffie-Hellman key agreement, PKCS #3 dhKeyAgreement 1.2.840.113549.1.3.1. */
    public static final AlgorithmIdentifier dhKeyAgreement = noParams(new int[]{1, 2, 840, 113549, 1, 3, 1});

    // Elliptic curves

    /** EC public keys, X9.62 id-ecPublicKey 1.2.840.10045.2.1. */
    public static final AlgorithmIdentifier ecKey = noParams(new int[]{1, 2, 840, 10045, 2, 1});
    /** ECDSA with SHA-1 signatures, 1.2.840.10045.4.1. */
    public static final AlgorithmIdentifier ecdsaWithSHA1 = noParams(new int[]{1, 2, 840, 10045, 4, 1});
}
