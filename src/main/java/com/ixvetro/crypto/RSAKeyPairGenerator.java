package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.BigInt;
import com.ixvetro.math.Prime;

/**<p>
 * This class generates RSA key pairs with the public exponent 65537. The
 * private key carries the primes and the CRT values, and each pair passes
 * the FIPS pair-wise consistency test before it is returned.
 *</p>
 */
public final class RSAKeyPairGenerator extends KeyPairGenerator {

    /** The public exponent of generated keys.*/
    private static final long PUBLIC_EXPONENT = 65537L;

    /** The bit length of the modulus.*/
    private int modulusBits;
    private boolean initialized;

    /**
     *@return "RSA"
     */
    public String getAlgorithm() {
        return "RSA";
    }

    /**
     * Accepts the rsaEncryption and RSAES-OAEP identifiers, which carry no
     * key generation parameters.
     *@throws AlgorithmIdentifierException for any other identifier.
     */
    public void setAlgID(AlgorithmIdentifier algID)
        throws AlgorithmIdentifierException {
        FIPS_140_2.assertReadyState();
        if (!algID.getOID().equals(AlgID.rsaEncryption.getOID()) &&
            !algID.getOID().equals(AlgID.rsaWithOAEPEncoding.getOID())) {
            throw new AlgorithmIdentifierException("Unknown RSA key algorithm identifier");
        }
    }

    /**
     *@param modulusBits the bit length of the modulus, from 512 to 4096
     *@param randomSource the source of random bits
     */
    public void initialize(int modulusBits, RandomBitsSource randomSource) {
        FIPS_140_2.assertReadyState();
        ExportKeyLength.checkLength(modulusBits, ExportKeyLength.RSA);
        this.modulusBits = modulusBits;
        setRandomBitsSource(randomSource);
        initialized = true;
    }

    /**
     *@exception IllegalStateException if not initialized
     */
    public KeyPair generateKeyPair() {
        if (!initialized) {
            throw new IllegalStateException("The generator is not initialized.");
        }
        FIPS_140_2.assertReadyState();

        BigInt e = BigInt.valueOf(PUBLIC_EXPONENT);
        int pBits = (modulusBits + 1) / 2;
        int qBits = modulusBits - pBits;
        BigInt p, q, n;
        // Primes whose p - 1 shares a factor with e are redrawn, and so is a
        // pair whose product is one bit short of the asked length.
        while (true) {
            p = generatePrime(pBits, e);
            q = generatePrime(qBits, e);
            n = p.multiply(q);
            if ((p.compareTo(q) != 0) && (n.bitLength() == modulusBits)) {
                break;
            }
            p.erase();
            q.erase();
        }

        BigInt pMinus1 = p.subtract(BigInt.ONE);
        BigInt qMinus1 = q.subtract(BigInt.ONE);
        BigInt phi = pMinus1.multiply(qMinus1);
        BigInt d = e.modInverse(phi);
        BigInt dP = d.mod(pMinus1);
        BigInt dQ = d.mod(qMinus1);
        BigInt qInv = q.modInverse(p);
        pMinus1.erase();
        qMinus1.erase();
        phi.erase();

        RSAPublicKey publicKey = new RSAPublicKey(n, e);
        RSAPrivateKey privateKey =
            new RSAPrivateKey(n, d, e, p, q, dP, dQ, qInv);

        // test the keys before we spread them
        FIPS_140_2.testKeyPair(publicKey, privateKey);

        return new KeyPair(publicKey, privateKey);
    }

    /** Draws a prime of the given length whose predecessor is prime to e.*/
    private BigInt generatePrime(int bits, BigInt e) {
        while (true) {
            BigInt prime = Prime.generateBigIntPrime(bits, rbs);
            BigInt pMinus1 = prime.subtract(BigInt.ONE);
            boolean coprime = pMinus1.gcd(e).compareTo(BigInt.ONE) == 0;
            pMinus1.erase();
            if (coprime) {
                return prime;
            }
            prime.erase();
        }
    }
}
