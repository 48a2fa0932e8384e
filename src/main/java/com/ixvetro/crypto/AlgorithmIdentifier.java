package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

/**Class to encode algorithm identifiers.
 */
 
public class AlgorithmIdentifier implements ASN1Object, Cloneable, Externalizable {

    private ASN1ObjectID oid;
    private ASN1Object parameters; //could be null or ASN1Null on output.
    private ASN1Sequence contents;


    static {
         // Loading this class runs the FIPS power-up self test, so the test always happens before
         // any identifier is built.
         FIPS_140_2.powerUpSelfTest();
    }
    
    /** Creates an AlgorithmIdentifier with a null value for parameters.
     * @param id ASN.1 Object ID for this algorithm
     */
    
     public AlgorithmIdentifier(ASN1ObjectID id)
    {
        // Defaults to an explicit ASN.1 NULL for parameters. This encodes differently from leaving
        // the parameters out.
        this(id, true);
    }

    /** Creates an AlgorithmIdentifier with or without null.
     * @param id ASN.1 Object ID for this algorithm
     * @param nullParams If true, creates AlgorithmIdentifier with
     *       a null value for parameters.
     */
    
    
    public AlgorithmIdentifier(ASN1ObjectID id, boolean nullParams)
    {
        oid = id;
        if(nullParams) {
            parameters = new ASN1Null();
        } else {
            // Null means the parameters element is left out of the encoding entirely. equals still
            // treats it as equal to an ASN.1 NULL.
            parameters = null;
        }
    }
    
    /** Creates an AlgorithmIdentifier for a given algorithm
     * @param id Object ID to be used
     * @param params Algorithm parameters
     * */

    
    public AlgorithmIdentifier(ASN1ObjectID id, ASN1Object params)
    {
        oid = id;
        parameters = params;
    }

    public int hashCode() {

        // Absent and ASN.1 NULL parameters add nothing to the hash. This mirrors equals, which
        // treats those two cases as the same.
        return oid.hashCode()
                + (parameters != null && !(parameters instanceof ASN1Null)
                        ? Utils.hashBytes(parameters) : 0);
    }
    
    public boolean equals(Object o) {
        if(o == null || !(o instanceof AlgorithmIdentifier)) {
            return false;
        }

        AlgorithmIdentifier al = (AlgorithmIdentifier) o;

        if(!oid.equals(al.getOID())) {
            return false;
        }

        // Absent and ASN.1 NULL parameters match each other. So for one OID, an identifier built
        // with nullParams true equals one built with false.
        if(parameters == null || parameters instanceof ASN1Null) {
            return al.getParameters() == null
                    || al.getParameters() instanceof ASN1Null;
        }

        if(al.getParameters() == null || al.getParameters() instanceof ASN1Null) {
            return false;
        }

        // Any other parameters are compared by their encoded bytes, not by object identity.
        return Utils.areEqual(Utils.toBytes(parameters),
                Utils.toBytes(al.getParameters()));

    }
    
    /** Input an AlgorithmIdentifier from an input stream.
    * @param in Input stream
    * @exception java.io.IOException General IO exception
    */
    
    public AlgorithmIdentifier(InputStream in) throws java.io.IOException {
        input(in);
    }
    
    /** Create AlgorithmIdentifier from ASN.1 sequence.
     * @param source ASN.1 Sequence
     * @exception ASN1FormatException ASN.1 formatting exception
     */
    
    public AlgorithmIdentifier(ASN1Sequence source) throws ASN1FormatException {
        parseSequence(source);
    }
    
    /**
     * The first element must be the OID. A second element, if present, becomes the parameters, and
     * any further elements are ignored. Cast and index errors are reported as ASN1FormatException.
     */
    private void parseSequence(ASN1Sequence seq) throws ASN1FormatException
    {
        try {
            oid = (ASN1ObjectID)seq.elementAt(0);
            // A one-element sequence means the parameters were omitted, so they are kept as null
            // rather than ASN1Null.
            if(seq.size() ==1) {
                parameters = null;
            } else {
                parameters = seq.elementAt(1);
            }
            // Drops any cached encoding so that output and length reflect the newly parsed values.
            contents = null;
        } catch (ClassCastException e) {
            throw new ASN1FormatException(e.toString());
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ASN1FormatException(e.toString());
        }
    }
    
    /** Returns OID for this AlgorithmIdentifier
     * @return OID for this AlgorithmIdentifier
     */
    
    public ASN1ObjectID getOID()
    {
        return oid;
    }
    
    /** Returns the parameters for this AlgorithmIdentifier
     * @return parameters for this AlgorithmIdentifier
     */
    
    public ASN1Object getParameters()
    {
        return parameters;
    }
    
    public String toString()
    {
        return "{ oid = " + oid.toStringCompact() + ", parameters = "
                + parameters + " }";
    }
    
    /**Clones this identifier. The OID, the parameters and the cached
     * encoding are copied rather than shared. */
    
    public Object clone()
    {
        AlgorithmIdentifier newAI = new AlgorithmIdentifier();
        
        if(oid != null) {
            int[] oidVal = oid.getValue().clone();
            newAI.oid = new ASN1ObjectID(oidVal);
        }
        
        // Copies the parameters by encoding them and parsing the bytes back, so the clone shares
        // no parameter object with this one.
        try {
            if(parameters != null) {
                newAI.parameters =
                    ASN1Utils.inputASN1Object(Utils.toStream(parameters));
            }
        } catch (java.io.IOException e) {
            throw new StreamableOutputException("Error writing algorithm identifier parameters to stream: " + e.toString());
        }
        
        try {
            if(contents != null) {
                newAI.contents = new ASN1Sequence(Utils.toStream(contents));
            }
        } catch (java.io.IOException e) {
            throw new StreamableOutputException("Error writing algorithm identifier contents to stream: " + e.toString());
        }
        return newAI;
    }

    //inherit JavaDoc
    public void output(OutputStream out) throws IOException {
        toSequence().output(out);
    }

    //inherit JavaDoc
    public int length() {
        return toSequence().length();
    }
    
    /** No argument constructor
     *
     */
    
     public AlgorithmIdentifier() { }
   
    //Caches encoded value.
    private ASN1Sequence toSequence() {
        // Built once and then reused; only parseSequence clears it. Null parameters are left out
        // of the sequence, while an ASN1Null is written as an element.
        if(contents == null) {
            ASN1Sequence seq = new ASN1Sequence();
            seq.addElement(oid);
            if(parameters != null) {
                seq.addElement(parameters);
            }
            contents = seq;
        }
        return contents;
    }

    //inherit JavaDoc
     public void writeExternal(ObjectOutput out)
            throws IOException {

        // The serialized form is the same encoding that output writes, held as one byte array.
        // readExternal expects exactly that.
        out.writeObject(Utils.toBytes(this));
    }

    //inherit JavaDoc
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        byte[] encoding;
        try {
           encoding = (byte[]) in.readObject();
        } catch (ClassCastException cce) {
            // Any object in the stream other than a byte array is reported as invalid input.
            throw new InvalidInputException(cce);
        }
    
        input(new UnsyncByteArrayInputStream(encoding));
    }

    //inherit JavaDoc
     public void input(InputStream in) throws java.io.IOException {
        // CBCAlgorithmIdentifier overrides this, so readExternal and the stream constructor go
        // through the subclass parsing too.
        parseSequence(new ASN1Sequence(in));
    }


}
