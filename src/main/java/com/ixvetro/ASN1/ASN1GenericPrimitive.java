package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A primitive value of a tag with no type of its own, such as an
 * implicitly tagged [n] value; the body octets are kept as they are.
 */
public class ASN1GenericPrimitive implements ASN1Object
{
    private int tagClass;
    private int tag;
    private byte[] body;

    /**
     * Creates the context-specific primitive value [tag] with the body
     * octets given, which are not copied.
     */
    public ASN1GenericPrimitive(byte[] body, int tag)
    {
        this.tagClass = 0x80;
        this.tag = tag;
        this.body = body;
    }

    /**
     * Reads any primitive value, keeping its tag and class.
     */
    public ASN1GenericPrimitive(InputStream in) throws IOException
    {
        input(in);
    }

    public void input(InputStream in) throws IOException
    {
        ASN1Header header = new ASN1Header(in);
        if (header.getEncodingMethod() != 0)
        {
            throw new ASN1FormatException("Expected a primitive encoding.");
        }
        tagClass = header.getTagClass();
        tag = header.getTag();
        body = header.readBody(in);
    }

    public int length()
    {
        return new ASN1Header(tag, tagClass, 0, body.length).length() + body.length;
    }

    public void output(OutputStream out) throws IOException
    {
        new ASN1Header(tag, tagClass, 0, body.length).output(out);
        out.write(body);
    }
}
