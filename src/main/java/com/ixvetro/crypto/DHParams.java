package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.BigInt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/** <p>
 * Diffie-Hellman domain parameters as defined in ANSI X9.42: the prime
 * modulus p, the generator g, the prime order q of the subgroup g
 * generates, and optionally the factor j = (p - 1) / q and the seed and
 * counter from which p and q were generated.
 *</p>
 * <pre>
 *   DomainParameters ::= SEQUENCE {
 *           p                INTEGER,
 *           g                INTEGER,
 *           q                INTEGER,
 *           j                INTEGER OPTIONAL,
 *           validationParms  ValidationParms OPTIONAL }
 *
 *   ValidationParms ::= SEQUENCE {
 *           seed             BIT STRING,
 *           pgenCounter      INTEGER }
 * </pre>
 * @see DHParameterGenerator
 */
public class DHParams implements ASN1Object {

    static {
        // This runs once when the class is loaded, before any parameters can be built.
        FIPS_140_2.powerUpSelfTest();
    }

    private BigInt prime;
    private BigInt generator;
    private BigInt subgroupOrder;
    private BigInt factor;
    private byte[] seed;
    private int counter;

    /** The parsed or built encoding, returned unchanged by outputASN1.*/
    private ASN1Sequence asn1Cache;

    /**
     * For internal use only.
     * @param j the factor (p - 1) / q, or null.
     * @param seed the seed from which p and q were generated, or null.
     * @param counter the counter at which p was found.
     */
    DHParams(BigInt p, BigInt g, BigInt q, BigInt j, byte[] seed, int counter) {
        prime = p;
        generator = g;
        subgroupOrder = q;
        factor = j;
        this.seed = seed;
        this.counter = counter;
    }

    public DHParams() {
    }

    public DHParams(InputStream in) throws IOException {
        input(in);
    }

    public DHParams(ASN1Sequence sequence) throws IOException {
        input(sequence);
    }

    /**
     * Returns the domain parameters of a dhpublicnumber identifier, which
     * are either already DHParams or the sequence read from DER.
     */
    static DHParams fromAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
        if (!algID.getOID().equals(AlgID.dh.getOID()))
            throw new AlgorithmIdentifierException("Not a Diffie-Hellman key algorithm identifier");
        ASN1Object p = algID.getParameters();
        if ((p == null) || (p instanceof ASN1Null))
            throw new AlgorithmIdentifierException("DH parameters missing.");
        if (p instanceof DHParams)
            return (DHParams) p;
        try {
            return new DHParams((ASN1Sequence) p);
        } catch (IOException e) {
            throw new AlgorithmIdentifierException("Invalid DH parameters.");
        } catch (ClassCastException e) {
            throw new AlgorithmIdentifierException("Invalid DH parameters.");
        }
    }

    /**
     * Prime modulus p.
     *@return The value of p.
     */
    public BigInteger getP() {
        BigInt n = getModulus();
        if (n == null)
            return null;
        return new BigInteger(n.toByteArray());
    }

    BigInt getModulus() {
        FIPS_140_2.assertReadyState();
        return prime;
    }

    BigInt getGenerator() {
        FIPS_140_2.assertReadyState();
        return generator;
    }

    BigInt getSubgroupOrder() {
        FIPS_140_2.assertReadyState();
        return subgroupOrder;
    }

    public void input(InputStream in) throws IOException {
        input(new ASN1Sequence(in));
    }

    /**
     * Reads the DomainParameters sequence. The optional j and validation
     * parameters are recognized by their types.
     */
    public void input(ASN1Sequence input) throws IOException {
        FIPS_140_2.assertReadyState();
        try {
            prime = ((ASN1Integer) input.elementAt(0)).getBigIntValue();
            generator = ((ASN1Integer) input.elementAt(1)).getBigIntValue();
            subgroupOrder = ((ASN1Integer) input.elementAt(2)).getBigIntValue();
            factor = null;
            seed = null;
            counter = 0;
            int i = 3;
            if ((input.size() > i) && (input.elementAt(i) instanceof ASN1Integer)) {
                factor = ((ASN1Integer) input.elementAt(i)).getBigIntValue();
                i++;
            }
            if (input.size() > i) {
                ASN1Sequence validation = (ASN1Sequence) input.elementAt(i);
                seed = ((ASN1BitString) validation.elementAt(0)).getValue();
                counter = ((ASN1Integer) validation.elementAt(1)).intValue();
                i++;
            }
            if (input.size() > i)
                throw new ASN1FormatException("Sequence has too many components.");
        } catch (ClassCastException cce) {
            throw new ASN1FormatException(cce.toString());
        } catch (IndexOutOfBoundsException ioobe) {
            throw new ASN1FormatException(ioobe.toString());
        }
        asn1Cache = input;
    }

    public void output(OutputStream out) throws IOException {
        outputASN1().output(out);
    }

    public int length() {
        return outputASN1().length();
    }

    /**
     * Returns the DomainParameters sequence, with j and the validation
     * parameters when they are known.
     */
    public ASN1Sequence outputASN1() {
        FIPS_140_2.assertReadyState();
        if (asn1Cache != null) {
            return asn1Cache;
        }
        ASN1Sequence seq = new ASN1Sequence();
        seq.addElement(new ASN1Integer(prime));
        seq.addElement(new ASN1Integer(generator));
        seq.addElement(new ASN1Integer(subgroupOrder));
        if (factor != null)
            seq.addElement(new ASN1Integer(factor));
        if (seed != null) {
            ASN1Sequence validation = new ASN1Sequence();
            validation.addElement(new ASN1BitString(seed));
            validation.addElement(new ASN1Integer(counter));
            seq.addElement(validation);
        }
        asn1Cache = seq;
        return seq;
    }
}
