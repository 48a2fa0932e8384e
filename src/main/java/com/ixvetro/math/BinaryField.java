package com.ixvetro.math;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.crypto.ECC;

import java.io.IOException;
import java.io.InputStream;

/**
   Binary field GF(2^m), determined by its degree m and either a trinomial
   reduction polynomial (exponent k) or a pentanomial reduction polynomial
   (exponents k1, k2 and k3).

    @see FieldElement
    */
public class BinaryField   extends Field {
    public ASN1ObjectID getFieldType() {
        return ECC.BINARY_FIELD;
    }

    public FieldElement createFieldElement(byte[] m) {
        return new FieldElement(this, new BinaryFieldValue(m));
    }

    private ASN1ObjectID basis;
    private int k, k1, k2, k3, degree;
    private ASN1Sequence encodedSequence = null;

    /**
     * Creates a binary field from the given reduction polynomial.
     */
    public BinaryField(BigInt m)
    {
        initialize(ECC.BINARY_FIELD, m);
    }
    /**
     * Encodes SEQUENCE { BINARY_FIELD, SEQUENCE { degree, basis, k or SEQUENCE { k1, k2, k3 } } }.
     * It is built once and cached, so later calls return the same object.
     */
    ASN1Sequence encodeSequence() {
        if(encodedSequence == null){
            ASN1Sequence sequence = new ASN1Sequence();
            sequence.addElement(ECC.BINARY_FIELD);
            ASN1Sequence param = new ASN1Sequence();
            param.addElement(new ASN1Integer(degree));
            param.addElement(basis);
             if(basis.equals(ECC.TPB)){
                 param.addElement(new ASN1Integer(k));
             }
                 else if(basis.equals(ECC.PPB)){
                     ASN1Sequence reduction = new ASN1Sequence();
                     reduction.addElement(new ASN1Integer(k1));
                     reduction.addElement(new ASN1Integer(k2));
                     reduction.addElement(new ASN1Integer(k3));
                     param.addElement(reduction);
                 }
            sequence.addElement(param);
            encodedSequence = sequence;
        }
        return encodedSequence;
    }

    BinaryField(){}
    public BigInt size(){
        // The field has 2^m elements.
        return ECC.ONE.shiftLeft(degree);
    }

    /**
     * Creates field element from the hexadecimal string.
     */
    public FieldElement createFieldElement(String hs) {
        return new FieldElement(this, new BinaryFieldValue(hs));
    }

    /**
     *
     * Returns the k3 value of the reduction polynominal for this field.
     */
    public int getK_3() {
        return this.k3;
    }

    /**
     * Returns the basis type OID of this field.
     */
    public ASN1Object getBasisType() {
        return basis;
    }

    /**
     * Degree is bitLength - 1, and bits 1 to degree - 1 are the middle terms. One middle bit gives
     * a trinomial exponent k. A second moves the first into k1 and sets k2, a third sets k3, and a
     * fourth is rejected. Bits are scanned upward, so k1 < k2 < k3. For example, x^163 + x^7 + x^6
     * + x^3 + 1 gives degree 163, k1 = 3, k2 = 6, k3 = 7. The scan relies on k, k1, k2 and k3
     * being zero on entry.
     */
    protected void initialize(ASN1ObjectID fieldType, BigInt modulus) {
        if (!fieldType.equals(ECC.BINARY_FIELD))
            throw new IllegalArgumentException("Wrong binary field type OID"+fieldType);
        int dm = modulus.bitLength();
        this.degree = dm -1;
        for(int i = 1; i < dm-1; i++)
            if(modulus.testBit(i)){
                if(k == 0 && k1 == 0){
                    k = i;
                }else if(k2 == 0){
                    k2 = i;
                    k1 = k;
                    k = 0;
                }else{
                    if(k3 != 0) throw new IllegalArgumentException("Unknown reduction polynomial.");
                    k3 = i;
                }
            }
        if(k > 0){
            basis = ECC.TPB;
            this.modulus = new BinaryFieldValue(new int[]{degree, k, 0});
        }
        else{
            basis = ECC.PPB;
            this.modulus = new BinaryFieldValue(new int[]{degree, k1, k2, k3 , 0});
        }

    }

    /**
       Creates field element from the given integer.
    */
    public FieldElement createFieldElement(BigInt i) {
        return new FieldElement(this, new BinaryFieldValue(i));
    }

    public BinaryField(InputStream in) throws IOException {
        super(in);
    }

    public boolean isValidField() {
        if (!modulus.isIrreducible())
            return false;
        // A pentanomial basis is only valid when no irreducible trinomial of the same degree exists.
        if(basis.equals(ECC.PPB))
            for (int i = degree/2; i > 0; i--) {
                // Checking exponents up to degree/2 covers all of them, since x^m + x^k + 1 is
                // irreducible exactly when x^m + x^(m-k) + 1 is.
                if (new BinaryFieldValue(new int[]{degree, i, 0}).isIrreducible())
                    return false;
            }
        return true;
    }

    /**
       Constructor for a binary field based on a trinomial polynomial.
       @param m             the extension of the field
       @param k             the integer exponentiation of x
    */
    public BinaryField(int m, int k) {
        // Irreducibility is not checked here; isValidField does that.
        this.degree = m;
        this.basis = ECC.TPB;
        this.k = k;
        this.modulus = new BinaryFieldValue(new int[]{degree, k, 0});
    }

    /**
     * Returns the lowest exponentiation of x.
     */
    public int getK_1() {
        return this.k1;
    }

    /**
       @return Returns the degree m.
    */
    public int getM() {
        return degree;
    }


    /**
       @return Returns the degree m.
    */

    public int getBitLength() {
        return degree;
    }


    /**
       Constructor for a binary field based on a pentanomial polynomial.
       @param m             the extension of the field
       @param k1            the lowest integer exponentiation of x
       @param k2            the medium integer exponentiation of x
       @param k3            the highest integer exponentiation of x, less than the extension
    */
    public BinaryField(int m, int k1, int k2, int k3) {
        this.degree = m;
        this.basis = ECC.PPB;
        this.k1 = k1;
        this.k2 = k2;
        this.k3 = k3;
        this.modulus = new BinaryFieldValue(new int[]{degree, k1, k2, k3, 0});
    }


    protected void initialize(ASN1ObjectID fieldType, ASN1Object params)
        throws IOException{
        if (!fieldType.equals(ECC.BINARY_FIELD))
            throw new IllegalArgumentException("Wrong binary field type OID"+fieldType);
        // The params are read in the layout encodeSequence writes. Wrong element types or missing
        // elements surface as ASN1FormatException, and an unknown basis OID as IOException.
        try {
            ASN1Sequence forGFSequence = (ASN1Sequence) params;//GF param
            this.degree = (((ASN1Integer)    forGFSequence.elementAt(0)).intValue());
            this.basis = (ASN1ObjectID) forGFSequence.elementAt(1);
            if(this.basis.equals(ECC.TPB)){
                this.k = (((ASN1Integer)    forGFSequence.elementAt(2)).intValue());
                modulus = new BinaryFieldValue(new int[]{degree, k, 0});
            }
            else if(this.basis.equals(ECC.PPB)){
                ASN1Sequence reductionPentanominals = (ASN1Sequence) forGFSequence.elementAt(2);
                k1 = (((ASN1Integer)    reductionPentanominals.elementAt(0)).intValue());
                k2 = (((ASN1Integer)    reductionPentanominals.elementAt(1)).intValue());
                k3 = (((ASN1Integer)    reductionPentanominals.elementAt(2)).intValue());
                modulus = new BinaryFieldValue(new int[]{degree, k1, k2, k3, 0});
            }
            else throw new IOException("Unknown basis type: "+this.basis);
        }
        catch(ClassCastException e){
            throw new ASN1FormatException(e.toString());
        }
        catch(IndexOutOfBoundsException e){
            throw new ASN1FormatException(e.toString());
        }
    }

    /**
     * Returns the exponentiation of x of the trinomial basis
     */
    public int getK() {
        return this.k;
    }
    /**
     * Returns the middle exponentiation of x of the pentanomial basis
     */
    public int getK_2() {
        return this.k2;
    }

    public FieldElement createFieldElement(int[] r) {
        return new FieldElement(this, new BinaryFieldValue(r));
    }
}
