package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;

import java.io.IOException;
import java.io.InputStream;

/** Extends the AlgorithmIdentifier class to
 * support block ciphers whose parameters are an ASN.1 octet
 * string holding the IV.
 *
 */

public class CBCAlgorithmIdentifier extends AlgorithmIdentifier {
    /**
     * The IV taken from the parameters. It is null when the parameters are absent or ASN.1 NULL.
     */
    private byte[] iv;

    /** Creates an AlgorithmIdentifier with a given 
     * object ID and initialization vector (IV).
     * @param id ASN.1 Object ID for this algorithm
     *
     * @param initialIV The initialization vector
     */
    
     public CBCAlgorithmIdentifier(ASN1ObjectID id, byte[] initialIV)
    {
        // toOctetString is static because it runs before the superclass is constructed. A null IV
        // leaves the parameters out of the encoding.
        super(id, toOctetString(initialIV));
        // The array is kept as passed, so getIV returns this same array.
        iv = initialIV;
    }

    /** Creates an AlgorithmIdentifier with a given 
     * existing algorithm identifier and initialization vector (IV).
     *
     * @param  id AlgorithmIdentifier to use for building this one
     *
     * @param initialIV The initialization vector
     */

    public CBCAlgorithmIdentifier(AlgorithmIdentifier id,
                                  byte[] initialIV)
    {
        // Only the OID of id is used; its parameters are replaced by the new IV.
        this(id.getOID(), initialIV);
    }
    
    /** Input an AlgorithmIdentifier from an input stream.
    * @param in Input stream
    * @exception java.io.IOException General IO exception
    */
    
    public CBCAlgorithmIdentifier(InputStream in) throws java.io.IOException {
        // Parsed through the overriding input, so the IV is loaded along with the sequence.
        super();
        input(in);
    }

    /** No argument constructor */
    public CBCAlgorithmIdentifier() { super(); }

    private void loadIV() throws AlgorithmIdentifierException {
        ASN1Object params = getParameters();
        try {
            if(params == null || params instanceof ASN1Null) {
                iv = null;
            } else {
                // Parameters that are not an octet string fail this cast and are rejected below.
                iv = ((ASN1OctetString)params).getValue();
            }
        } catch (ClassCastException ce) {
            throw new AlgorithmIdentifierException(ce.toString());
        }
    }

    /**
     * readExternal in the superclass also calls this, so deserialized instances get their IV too.
     */
    public void input(InputStream in) throws java.io.IOException {
        super.input(in);

        try {
            loadIV();
        } catch (AlgorithmIdentifierException ae) {
            // input may throw only IOException, so the parameter error is wrapped in one.
            throw new IOException(ae.toString());
        }
    }

    /** Creates an AlgorithmIdentifier with a given 
     * object ID and parameters.  This will not be the same
     * as the block version, but is the general case.
     * @param id ASN.1 Object ID for this algorithm
     * @param parameters the parameters for this algorithm
     *
     * @exception com.ixvetro.crypto.AlgorithmIdentifierException if
     * this is not an octet string as expected.
     */
    
     public CBCAlgorithmIdentifier(ASN1ObjectID id, ASN1Object parameters)
                                    throws AlgorithmIdentifierException
     {
        super(id, parameters);
        // Validates the parameters at construction. Anything other than absent, NULL or an octet
        // string is rejected.
        loadIV();
     }
    
    
    /** Get the initialization vector (IV) for this algorithm.
     * @return The IV
     */
    
    public byte[] getIV()
    {
        // Returned without copying, so changes made by the caller alter this object's IV.
        return iv;
    }
    
    
    public Object clone()
    {
        byte[] newIV = null;
        ASN1ObjectID oid = null;
        
        ASN1ObjectID currentOID = getOID();
        byte[] currentIV = iv;
        
        if(currentIV != null) {
            newIV = currentIV.clone();
        }
        
        if(currentOID != null) {
            int[] oidVal = currentOID.getValue().clone();
            oid = new ASN1ObjectID(oidVal);
        }
        
        // Rebuilt from the OID and IV alone, so ASN.1 NULL parameters come back as absent. equals
        // still treats the two as equal.
        return new CBCAlgorithmIdentifier(oid, newIV);
    }

    private static ASN1Object toOctetString(byte[] value) {
        if(value == null) { return null; }
        return new ASN1OctetString(value);
    }

}
