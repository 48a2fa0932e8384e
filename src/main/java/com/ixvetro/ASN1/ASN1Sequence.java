package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The ASN.1 SEQUENCE type: an ordered list of elements.
 */
public class ASN1Sequence extends ASN1Constructed
{
    private static final int TAG = 16;

    /**
     * Creates an empty sequence.
     */
    public ASN1Sequence()
    {
        super(0, TAG);
    }

    /**
     * Reads a sequence and all its elements from the stream.
     */
    public ASN1Sequence(InputStream in) throws IOException
    {
        this();
        input(in);
    }

    public void input(InputStream in) throws IOException
    {
        inputBody(ASN1Header.input(in, TAG, ASN1Header.CONSTRUCTED), in);
    }

    public void addElement(ASN1Object element)
    {
        elements.addElement(element);
    }

    /**
     * Returns the element at the index.
     * @exception ArrayIndexOutOfBoundsException if there is no such element
     */
    public ASN1Object elementAt(int index)
    {
        return elements.elementAt(index);
    }

    public int size()
    {
        return elements.size();
    }

    /**
     * Returns the elements. The vector is the one this sequence holds.
     */
    public Vector<ASN1Object> elements()
    {
        return elements;
    }
}
