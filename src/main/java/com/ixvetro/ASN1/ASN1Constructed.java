package com.ixvetro.ASN1;

import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Common part of the constructed types: a tag and the elements of the
 * body, written in order under a definite length.
 */
abstract class ASN1Constructed implements ASN1Object
{
    private int tagClass;
    private int tag;
    Vector<ASN1Object> elements = new Vector<ASN1Object>();

    ASN1Constructed(int tagClass, int tag)
    {
        this.tagClass = tagClass;
        this.tag = tag;
    }

    /**
     * Takes the tag from the header and parses the body that follows it in
     * the stream into elements.
     */
    void inputBody(ASN1Header header, InputStream in) throws IOException
    {
        tagClass = header.getTagClass();
        tag = header.getTag();
        elements = new Vector<ASN1Object>();
        byte[] body = header.readBody(in);
        UnsyncByteArrayInputStream bin = new UnsyncByteArrayInputStream(body);
        while (bin.available() > 0)
        {
            elements.addElement(ASN1Utils.inputASN1Object(bin));
        }
        // The elements hold copies, so the body, which may hold key material, is wiped.
        Utils.setArray(body, (byte)0);
    }

    int getTagNumber()
    {
        return tag;
    }

    private int bodyLength()
    {
        int n = 0;
        for (int i = 0; i < elements.size(); i++)
        {
            n += elements.elementAt(i).length();
        }
        return n;
    }

    public int length()
    {
        int n = bodyLength();
        return new ASN1Header(tag, tagClass, ASN1Header.CONSTRUCTED, n).length() + n;
    }

    public void output(OutputStream out) throws IOException
    {
        new ASN1Header(tag, tagClass, ASN1Header.CONSTRUCTED, bodyLength()).output(out);
        for (int i = 0; i < elements.size(); i++)
        {
            elements.elementAt(i).output(out);
        }
    }
}
