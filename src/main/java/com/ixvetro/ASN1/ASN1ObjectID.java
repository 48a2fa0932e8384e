package com.ixvetro.ASN1;

import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The ASN.1 OBJECT IDENTIFIER type: a sequence of integer arcs such as
 * 1.2.840.113549. Two object identifiers are equal when their arcs are,
 * so they can be used as table keys.
 */
public class ASN1ObjectID implements ASN1Object
{
    private static final int TAG = 6;

    private int[] value;

    public ASN1ObjectID(int[] value)
    {
        this.value = value.clone();
    }

    /**
     * Creates the object identifier made of prefix followed by arcs.
     */
    public ASN1ObjectID(int[] prefix, int... arcs)
    {
        value = new int[prefix.length + arcs.length];
        System.arraycopy(prefix, 0, value, 0, prefix.length);
        System.arraycopy(arcs, 0, value, prefix.length, arcs.length);
    }

    /**
     * Creates the object identifier of the arc under parent.
     */
    public ASN1ObjectID(ASN1ObjectID parent, int arc)
    {
        this(parent.value, arc);
    }

    /**
     * Parses dotted text such as "1.2.840.113549".
     * @exception InvalidFormatException if the text is not an object
     * identifier of at least two arcs
     */
    public ASN1ObjectID(String dotted)
    {
        String[] parts = dotted.split("\\.", -1);
        value = new int[parts.length];
        try
        {
            for (int i = 0; i < parts.length; i++)
            {
                // Only plain decimal digits; parseInt alone would take a sign.
                if (!parts[i].matches("\\d+"))
                {
                    throw new NumberFormatException(parts[i]);
                }
                value[i] = Integer.parseInt(parts[i]);
            }
        }
        catch (NumberFormatException e)
        {
            throw new InvalidFormatException("Invalid object identifier: " + dotted);
        }
        // The first arc is 0, 1 or 2, and under 0 and 1 the second is below 40.
        if (value.length < 2 || value[0] > 2 || (value[0] < 2 && value[1] >= 40))
        {
            throw new InvalidFormatException("Invalid object identifier: " + dotted);
        }
    }

    public ASN1ObjectID(InputStream in) throws IOException
    {
        input(in);
    }

    public void input(InputStream in) throws IOException
    {
        byte[] body = ASN1Header.input(in, TAG, 0).readBody(in);
        if (body.length == 0)
        {
            throw new ASN1FormatException("Empty OBJECT IDENTIFIER.");
        }
        UnsyncByteArrayInputStream bin = new UnsyncByteArrayInputStream(body);
        int[] arcs = new int[body.length + 1];
        // The first subidentifier carries the first two arcs as 40 * first + second.
        int first = ASN1Utils.inputBase128(bin);
        arcs[0] = Math.min(first / 40, 2);
        arcs[1] = first - 40 * arcs[0];
        int n = 2;
        // A last octet with the continuation bit set runs off the body and throws.
        while (bin.available() > 0)
        {
            arcs[n++] = ASN1Utils.inputBase128(bin);
        }
        value = new int[n];
        System.arraycopy(arcs, 0, value, 0, n);
    }

    /**
     * Returns the arcs. The array is the one this object holds.
     */
    public int[] getValue()
    {
        return value;
    }

    /**
     * Returns the arcs in dotted form, for example "1.2.840.113549".
     */
    public String toStringCompact()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length; i++)
        {
            if (i > 0)
            {
                sb.append('.');
            }
            sb.append(value[i]);
        }
        return sb.toString();
    }

    public String toString()
    {
        return toStringCompact();
    }

    public boolean equals(Object o)
    {
        return (o instanceof ASN1ObjectID) && Arrays.equals(value, ((ASN1ObjectID)o).value);
    }

    public int hashCode()
    {
        return Arrays.hashCode(value);
    }

    private int bodyLength()
    {
        int n = ASN1Utils.lengthBase128(40 * value[0] + value[1]);
        for (int i = 2; i < value.length; i++)
        {
            n += ASN1Utils.lengthBase128(value[i]);
        }
        return n;
    }

    public int length()
    {
        return ASN1Header.encodingLength(TAG, bodyLength());
    }

    public void output(OutputStream out) throws IOException
    {
        new ASN1Header(TAG, 0, 0, bodyLength()).output(out);
        ASN1Utils.outputBase128(40 * value[0] + value[1], out);
        for (int i = 2; i < value.length; i++)
        {
            ASN1Utils.outputBase128(value[i], out);
        }
    }
}
