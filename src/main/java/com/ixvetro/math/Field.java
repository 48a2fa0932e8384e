package com.ixvetro.math;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.crypto.ECC;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The abstract class for finite fields. A field is identified by its field
 * type and a field parameter, and is encoded as an ASN.1 sequence of both.
 */
public abstract class Field implements ASN1Object
{
    /**
     * Runs the self test when the class is first initialized.
     */
    static
    {
        FIPS_140_2.powerUpSelfTest(); // power up self test!
    }

    // The modulus of this field.
    protected FieldValue modulus;

    /**
     * Does nothing, as the default constructor.
     */
    protected Field()
    {
        super();
    }

    // Decode this field from the stream in.
    protected Field(InputStream in) throws IOException
    {
        super();
        // This calls the abstract initialize before a subclass's own field initializers and
        // constructor body run, so values set by initialize can be overwritten afterwards.
        input(in);
    }

    /**
     * Returns the field type of this field.
     */
    public abstract ASN1ObjectID getFieldType();

    /**
     * Returns the ASN.1 sequence that represents this field.
     */
    abstract ASN1Sequence encodeSequence();

    /**
     * Returns whether or not this field satisfies the prerequisite to be a
     * field.
     */
    public abstract boolean isValidField();

    /**
     * Returns an element on this field corresponding to the factor value.
     */
    public abstract FieldElement createFieldElement(BigInt factor);

    /**
     * Returns the zero element on this field obtained from the class method
     * createFieldElement with argument ECC.ZERO.
     */
    public FieldElement getElementZero()
    {
        return createFieldElement(ECC.ZERO);
    }

    /**
     * Returns the unit element of this field.
     */
    public FieldElement getElementOne()
    {
        return createFieldElement(ECC.ONE);
    }

    /**
     * Returns the modulus of this field.
     */
    public FieldValue getModulus()
    {
        return modulus;
    }

    /**
     * Returns the length, in bits, of this field.
     */
    public abstract int getBitLength();

    /**
     * Returns the field element corresponding to the given bytes.
     */
    public abstract FieldElement createFieldElement(byte[] b);

    /**
     * Writes the encoding of this field to the stream out.
     */
    public void output(OutputStream out) throws IOException
    {
        // The encoding is rebuilt on each call.
        encodeSequence().output(out);
    }

    /**
     * Initializes this field from its field type and a numeric parameter.
     */
    protected abstract void initialize(ASN1ObjectID fieldType, BigInt value);

    /**
     * Initializes this field from its field type and an encoded parameter.
     */
    protected abstract void initialize(ASN1ObjectID objectID,
        ASN1Object fieldParameter) throws IOException;

    /**
     * Getting this object's length.
     */
    public int length()
    {
        // Re-encodes the whole field each time it is asked.
        return encodeSequence().length();
    }

    /**
     * Returns a field object given the field type and the field parameter,
     * which are the two constituents of this field object.
     */
    public static Field getInstance(ASN1ObjectID fieldType, BigInt modulus)
        throws FieldException
    {
        // The concrete class comes from the field type mapped under "field" and must have an
        // accessible no-argument constructor.
        Class g = OIDManager.getOIDManager().getMapping(fieldType, "field");
        if (g == null)
        {
            throw new FieldException(
                "No class found for finite field of type " + fieldType);
        }
        Field f = null;
        try
        {
            f = (Field)g.newInstance();
        }
        catch (IllegalAccessException error1)
        {
            throw new FieldException("Unable to instantiate " + g + ":"
                + error1.toString());
        }
        catch (InstantiationException error1)
        {
            throw new FieldException("Unable to instantiate " + g + ":"
                + error1.toString());
        }
        catch (ClassCastException ex)
        {
            throw new FieldException(
                "Class does not implement Message Digest.");
        }

        // Initialize the object and return it.
        f.initialize(fieldType, modulus);
        return f;
    }

    /**
     * Returns a field object given the stream in that contains the ASN.1
     * representation of this field object.
     */
    public static Field getInstance(InputStream in) throws IOException
    {
        // Expects a sequence of the field type OID followed by the field parameter.
        ASN1Sequence seq = new ASN1Sequence(in);

        // Determines the field type.
        ASN1ObjectID fieldType = (ASN1ObjectID)seq.elementAt(0);

        // Determines the parameter of the field.
        ASN1Object fieldParameter = seq.elementAt(1);

        // Creates a field object given the field type and parameter.
        Class g = OIDManager.getOIDManager().getMapping(fieldType, "field");
        if (g == null)
        {
            throw new IOException("No class found for finite field of type "
                + fieldType);
        }
        Field f = null;
        try
        {
            f = (Field)g.newInstance();
        }
        catch (IllegalAccessException error1)
        {
            throw new IOException("Unable to instantiate " + g + ":"
                + error1.toString());
        }
        catch (InstantiationException error1)
        {
            throw new IOException("Unable to instantiate " + g + ":"
                + error1.toString());
        }
        catch (ClassCastException ex)
        {
            throw new IOException("Class does not implement Message Digest.");
        }

        // Initialize the object and return it.
        f.initialize(fieldType, fieldParameter);
        return f;

    }

    public void input(InputStream in) throws IOException
    {
        try
        {
            ASN1Sequence seq = new ASN1Sequence(in);
            // Element 0 must be the field type and element 1 the parameter; wrong types or a short
            // sequence surface as ASN1FormatException.
            initialize((ASN1ObjectID)seq.elementAt(0), seq.elementAt(1));

        }
        catch (ClassCastException e)
        {
            throw new ASN1FormatException(e.toString());
        }
        catch (IndexOutOfBoundsException h)
        {
            throw new ASN1FormatException(h.toString());
        }

    }

    /**
     * Size of this field
     */
    public abstract BigInt size();

    public boolean equals(Object o)
    {
        // Two fields are equal exactly when their encodings match byte for byte, so type and
        // parameter both count.
        return ((o != null) && (o instanceof Field) && Utils.areEqual(Utils.toBytes(this), Utils.toBytes((Field)o)));

    }

    public int hashCode()
    {
        // Hashes the same encoding that equals compares, keeping hashCode consistent with equals;
        // new String uses the platform default charset, fixed within one JVM.
        byte[] b = Utils.toBytes(this);
        String s = new String(b);

        return s.hashCode();

    }
}
