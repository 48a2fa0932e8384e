package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A constructed value of a tag with no type of its own, most often an
 * explicit context-specific tag such as [0] around another value.
 */
public class ASN1GenericConstructed extends ASN1Constructed
{
    /**
     * Wraps the element in the explicit context-specific tag [tag].
     */
    public ASN1GenericConstructed(ASN1Object element, int tag)
    {
        super(0x80, tag);
        elements.addElement(element);
    }

    /**
     * Reads any constructed value, keeping its tag and class.
     */
    public ASN1GenericConstructed(InputStream in) throws IOException
    {
        super(0x80, 0);
        input(in);
    }

    public void input(InputStream in) throws IOException
    {
        ASN1Header header = new ASN1Header(in);
        if (header.getEncodingMethod() != ASN1Header.CONSTRUCTED)
        {
            throw new ASN1FormatException("Expected a constructed encoding.");
        }
        inputBody(header, in);
    }

    /**
     * Returns the tag number.
     */
    public int getTag()
    {
        return getTagNumber();
    }

    /**
     * Returns the elements. The vector is the one this object holds.
     */
    public Vector<ASN1Object> elements()
    {
        return elements;
    }
}
