package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.BigInt;
import com.ixvetro.math.Prime;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/** <p>
 * A collection of parameters used in DSA cryptography.
 * Parameters are prime p, subgroup order q, and generator
 * g, optionally together with the seed, counter and value h from which
 * they were generated, which allow them to be validated.
 *</p>
 */
public class DSAParams implements ASN1Object, Externalizable {

    static {
        // This runs once when the class is loaded, before any parameters can be built.
        FIPS_140_2.powerUpSelfTest(); // just to make sure
    }


    private BigInt prime;
    private BigInt subgroupOrder;
    private BigInt generator;

    /* Only set for parameters that carry the values they were generated from */
    private byte[] seed;
    /**
     * Parameters read from ASN.1 keep only p, q and g, so counter and h are meaningful only for
     * generated parameters.
     */
    private int counter;
    private transient BigInt cofactor;

    /**
     * This holds the ASN.1 form that was parsed in or built earlier. outputASN1 returns it
     * unchanged, so re-encoding parsed input reproduces the sequence that was read.
     */
    private ASN1Sequence asn1Cache;


    /**
     * For internal use only.
     * @param seed The seed from which the parameters were generated.
     * @param counter The number of candidates for p tried before the
     *                prime p was found.
     * @param cofactor The value h from which g was derived.
     */
    DSAParams(BigInt primeValue, BigInt qValue, BigInt g,
        byte[] seed, int counter, BigInt cofactor) {
        FIPS_140_2.assertReadyState();

        prime = primeValue;
        subgroupOrder = qValue;
        generator = g;

        this.seed = seed;
        this.counter = counter;
        this.cofactor = cofactor;
    }


    /**
     * For internal use only.
     */
    DSAParams(BigInt prime, BigInt subgroupOrder, BigInt g) {
        FIPS_140_2.assertReadyState();
        this.prime = prime;
        this.subgroupOrder = subgroupOrder;
        generator = g;
    }


    /**
     * Prime p.
     *@return The value of p.
     */
    public BigInteger getP() {
        BigInt n = getPrimeInternal();
        return new BigInteger(n.toByteArray());
    }


    /**
     * Subgroup order q.
     *@return The value of q.
     */
    public BigInteger getQ() {
        BigInt n = getSubgroupOrderInternal();
        return new BigInteger(n.toByteArray());
    }


    /**
     * Generator g for a subgroup of Z_p of order q.
     *@return The value of g.
     */
    public BigInteger getG() {
        BigInt n = getGeneratorInternal();
        return new BigInteger(n.toByteArray());
    }


    /**
     *@return The value h from which g was derived, or null if it is not known.
     */
    public BigInteger getH() {
        BigInt n = getCofactorInternal();
        return (n == null) ? null : new BigInteger(n.toByteArray());
    }


    /**
     * This method determines whether these parameters are valid.
     * It verifies that the seed properly generates the subgroup order q
     * and a prime p which is within the bounds described for this seed and counter.
     *@exception IllegalStateException if the seed or h is missing
     */
    public boolean isValidParams() {
        FIPS_140_2.assertReadyState();
        // Without the seed and h, nothing can be checked. A counter of 0 is a valid counter.
        if (seed == null || cofactor == null) {
            throw new IllegalStateException("Missing validation parameters");
        } else if (seed.length < 20) {
            return false;

        } else if ((counter >= 4096) || (counter < 0)) {
            return false;

        } else {
            MessageDigest digest = null;
            RandomBitsSource rbs = RandomBitsSource.getDefault();

            // Only a 160-bit q is accepted, matching the SHA-1 derivation in deriveQ.
            if (subgroupOrder.bitLength() != 160) {
                return false;
            } else if (Prime.isProbablePrime(subgroupOrder, 100, rbs) == false) {
                return false;
            }

            // g must differ from 1, h must lie in 2..p-2, and g must equal h^((p-1)/q) mod p.
            if (generator.compareTo(BigInt.ONE) == 0
                || cofactor.compareTo(BigInt.TWO) < 0
                || cofactor.compareTo(prime.subtract(BigInt.TWO)) > 0
                || generator.compareTo(
                 cofactor.modPow((prime.subtract(BigInt.ONE)).divide(subgroupOrder), prime)) != 0) {
                return false;
            }

            try {
                digest = MessageDigest.getInstance(AlgID.sha_1);
            } catch (AlgorithmIdentifierException aie) {
                throw new RuntimeException(aie.toString());
            }

            // deriveQ and deriveP change the seed in place, so they work on this copy and the
            // stored seed is never altered.
            byte[] theSeed = new byte[seed.length];
            System.arraycopy(seed, 0, theSeed, 0, seed.length);

            // The expected q is derived again from the seed. It must match exactly.
            BigInt q = DSAKeyPairGenerator.deriveQ(theSeed, digest);
            if (subgroupOrder.compareTo(q) != 0) {
                return false;

            } else {
                // search for a p now up to max counter specified
                int c = 0;
                BigInt tryP = null;

                // Candidates are derived at the stored prime's bit length, as during generation.
                int L = prime.bitLength();
                // The search replays deriveP for candidates 0..counter and stops at the first one
                // that is prime and longer than L-1 bits.
                do {
                    tryP = DSAKeyPairGenerator.deriveP(L, subgroupOrder, theSeed, digest);
                    if (tryP.compareTo(BigInt.ONE.shiftLeft(L - 1)) > 0
                        && Prime.isProbablePrime(tryP, 100, rbs)) {
                        break;
                    }
                } while (++c <= counter);

                // This is valid only if the first acceptable candidate appears exactly at the
                // stored counter and equals p. If no candidate is found, c ends at counter + 1 and
                // the check fails.
                if (c == counter && prime.compareTo(tryP) == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }


    public DSAParams() {
    }


    public DSAParams(InputStream buffer)
        throws IOException {
        input(buffer);
    }


    public DSAParams(ASN1Sequence sequence)
        throws IOException {
        input(sequence);
    }


    /**
     * Writes the DER encoding of these parameters as a byte array.
     */
    public void writeExternal(ObjectOutput out)
        throws IOException {
        // Only the DER encoding of p, q and g is written, so the seed, counter and h do not
        // survive serialization.
        out.writeObject(Utils.toBytes(this));
    }

    /**
     * Reads the DER encoding written by writeExternal.
     */
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        FIPS_140_2.assertReadyState();
        byte[] bytes;
        try {
            // Anything other than a byte array is rejected as invalid input.
            bytes = (byte[]) in.readObject();
        } catch (ClassCastException cce) {
            throw new InvalidInputException(cce);
        }
        input(new UnsyncByteArrayInputStream(bytes));
    }


    /**
     *@return the seed (possibly null)
     */
    public byte[] getSeed() {
        FIPS_140_2.assertReadyState();
        return seed;
    }


    BigInt getSubgroupOrderInternal() {
        FIPS_140_2.assertReadyState();
        return subgroupOrder;
    }


    BigInt getGeneratorInternal() {
        FIPS_140_2.assertReadyState();
        return generator;
    }


    BigInt getPrimeInternal() {
        FIPS_140_2.assertReadyState();
        return prime;
    }


    BigInt getCofactorInternal() {
        FIPS_140_2.assertReadyState();
        return cofactor;
    }


    /**
     *@return The <i>counter</i> parameter passed to DSAParams
     */
    public int getCounter() {
        FIPS_140_2.assertReadyState();
        return counter;
    }


    public String toString() {
        FIPS_140_2.assertReadyState();
        String base = "p = "+prime+", q = "+subgroupOrder+", g = "+generator;
        if (seed != null) {
            base += ",\n"+"seed = "+Utils.toHexString(seed)+", counter = "+counter;
        }
        return base;
    }


    public DSAParams(BigInteger p, BigInteger q, BigInteger g) {
        this (BigInt.getInstance(p), BigInt.getInstance(q), BigInt.getInstance(g));
    }


    public DSAParams(BigInteger p, BigInteger q, BigInteger g,
                     byte[] seed, int counter, BigInteger h) {
        this (BigInt.getInstance(p), BigInt.getInstance(q), BigInt.getInstance(g),
              seed, counter, BigInt.getInstance(h));
    }


    /**
     * DSA Specification:
     * <pre>
     *   Dss-Parms  ::=  SEQUENCE  {
     *           p             INTEGER,
     *           q             INTEGER,
     *           g             INTEGER  }
     * </pre>
     */
    public void input(InputStream buffer)
        throws IOException {
        input(new ASN1Sequence(buffer));
    }


    public void input(ASN1Sequence input) throws IOException {
        FIPS_140_2.assertReadyState();
        // The parsed sequence is cached, so outputASN1 returns it instead of rebuilding it from
        // the integers.
        asn1Cache = input;
        // A seed cannot come from this encoding, so parameters read here cannot pass
        // isValidParams.
        seed = null;

        try {
            prime = ((ASN1Integer) input.elementAt(0)).getBigIntValue();
            subgroupOrder = ((ASN1Integer) input.elementAt(1)).getBigIntValue();
            generator = ((ASN1Integer) input.elementAt(2)).getBigIntValue();
        } catch (ClassCastException cce) {
            throw new ASN1FormatException(cce.toString());
        } catch (IndexOutOfBoundsException ioobe) {
            throw new ASN1FormatException(ioobe.toString());
        }
    }


    public void output(OutputStream buffer)
        throws IOException {
        outputASN1().output(buffer);
    }


    public int length() {
        return outputASN1().length();
    }


    public ASN1Sequence outputASN1() {
        FIPS_140_2.assertReadyState();
        // The encoding is built once. Later changes to the fields would not appear in it.
        if (asn1Cache != null) {
            return asn1Cache;
        }
        ASN1Sequence seq = new ASN1Sequence();
        seq.addElement(new ASN1Integer(prime));
        seq.addElement(new ASN1Integer(subgroupOrder));
        seq.addElement(new ASN1Integer(generator));
        asn1Cache = seq;
        return seq;
    }

}
