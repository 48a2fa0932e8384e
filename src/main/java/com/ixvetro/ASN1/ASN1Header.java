package com.ixvetro.ASN1;

import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The identifier and length octets of a DER encoding: tag number, tag
 * class, primitive or constructed method, and a definite body length.
 */
public class ASN1Header implements Streamable
{
    /** Encoding method of a constructed value; 0 is primitive. */
    static final int CONSTRUCTED = 0x20;

    private int tag;
    private int tagClass;
    private int encodingMethod;
    private int bodyLength;

    /**
     * Creates a header.
     * @param tag the tag number
     * @param tagClass 0 (universal), 64 (application), 128 (context) or 192 (private)
     * @param encodingMethod 0 for primitive or 32 for constructed
     * @param bodyLength the number of body octets that follow the header
     */
    public ASN1Header(int tag, int tagClass, int encodingMethod, int bodyLength)
    {
        this.tag = tag;
        this.tagClass = tagClass;
        this.encodingMethod = encodingMethod;
        this.bodyLength = bodyLength;
    }

    /**
     * Reads a header from the stream, leaving the stream at the first body
     * octet. Only the definite length form is accepted.
     */
    public ASN1Header(InputStream in) throws IOException
    {
        int b = Utils.inputByte(in) & 0xff;
        tagClass = b & 0xc0;
        encodingMethod = b & CONSTRUCTED;
        tag = b & 0x1f;
        // Tag numbers of 31 and above follow in base 128.
        if (tag == 0x1f)
        {
            tag = ASN1Utils.inputBase128(in);
        }
        int n = Utils.inputByte(in) & 0xff;
        if (n < 0x80)
        {
            bodyLength = n;
            return;
        }
        n &= 0x7f;
        if (n == 0)
        {
            throw new ASN1FormatException("Indefinite length encoding is not supported.");
        }
        if (n > 4)
        {
            throw new ASN1FormatException("Length field too long.");
        }
        int len = 0;
        for (int i = 0; i < n; i++)
        {
            len = (len << 8) | (Utils.inputByte(in) & 0xff);
        }
        // Four octets with the high bit set do not fit in an int.
        if (len < 0)
        {
            throw new ASN1FormatException("Length too large.");
        }
        bodyLength = len;
    }

    /**
     * Reads a header and checks that it is the universal tag given with
     * the given encoding method.
     */
    static ASN1Header input(InputStream in, int tag, int encodingMethod) throws IOException
    {
        ASN1Header header = new ASN1Header(in);
        if (header.tagClass != 0 || header.tag != tag || header.encodingMethod != encodingMethod)
        {
            throw new ASN1FormatException("Expected universal tag " + tag + ", found tag "
                                          + header.tag + " of class " + header.tagClass + ".");
        }
        return header;
    }

    /**
     * Returns the number of octets of a whole encoding with the given
     * universal tag and body length.
     */
    static int encodingLength(int tag, int bodyLength)
    {
        return new ASN1Header(tag, 0, 0, bodyLength).length() + bodyLength;
    }

    public int getTag()
    {
        return tag;
    }

    public int getTagClass()
    {
        return tagClass;
    }

    public int getEncodingMethod()
    {
        return encodingMethod;
    }

    public int getBodyLength()
    {
        return bodyLength;
    }

    /**
     * Reads exactly the body octets this header announces.
     */
    public byte[] readBody(InputStream in) throws IOException
    {
        return Utils.inputBytes(in, bodyLength);
    }

    public int length()
    {
        int n = (tag < 0x1f) ? 1 : 1 + ASN1Utils.lengthBase128(tag);
        return n + ((bodyLength < 0x80) ? 1 : 1 + ASN1Utils.lengthBase256(bodyLength));
    }

    public void output(OutputStream out) throws IOException
    {
        if (tag < 0x1f)
        {
            out.write(tagClass | encodingMethod | tag);
        }
        else
        {
            out.write(tagClass | encodingMethod | 0x1f);
            ASN1Utils.outputBase128(tag, out);
        }
        ASN1Utils.outputLengthBytes(out, bodyLength);
    }
}
