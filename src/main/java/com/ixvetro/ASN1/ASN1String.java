/*
 * Decodes one character-string element from a stream into a Java String and encodes it again under
 * the same tag. input checks the header, reads the body and picks a decoding by tag, and body()
 * applies the matching encoding. length and output both rebuild the body from the stored text
 * rather than keeping the octets that were read.
 */
package com.ixvetro.ASN1;

import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The ASN.1 character string types: UTF8String, BMPString and
 * UniversalString are decoded as such, and the single-octet types
 * (PrintableString, IA5String, T61String and the rest) one character per
 * octet.
 */
public class ASN1String implements ASN1Object
{
    private static final int UTF8_STRING = 12;
    private static final int UNIVERSAL_STRING = 28;
    private static final int BMP_STRING = 30;

    /**
     * The tag read by input, kept so that output writes the same string type back.
     */
    private int tag;
    private String value;

    public ASN1String(InputStream in) throws IOException
    {
        input(in);
    }

    public void input(InputStream in) throws IOException
    {
        ASN1Header header = new ASN1Header(in);
        int t = header.getTag();
        // Only tag class 0 and encoding method 0 pass, the same values output writes, and only
        // tags 12, 18 to 22, 25 to 28 and 30; anything else is refused before the body is read.
        if (header.getTagClass() != 0 || header.getEncodingMethod() != 0
            || !(t == UTF8_STRING || (t >= 18 && t <= 22) || (t >= 25 && t <= 28) || t == BMP_STRING))
        {
            throw new ASN1FormatException("Not a character string type: tag " + t + ".");
        }
        byte[] body = header.readBody(in);
        tag = t;
        try
        {
            if (t == UTF8_STRING)
            {
                value = Utils.fromUTF8(body);
            }
            else if (t == BMP_STRING)
            {
                // Two octets make one character, so an odd count such as 5 cannot be decoded and
                // is refused.
                if (body.length % 2 != 0)
                {
                    throw new ASN1FormatException("BMPString of odd length.");
                }
                value = Utils.bytesToUnicode(body);
            }
            else if (t == UNIVERSAL_STRING)
            {
                // Four octets make one character: an 8-octet body gives two code points, and a
                // 6-octet body is refused.
                if (body.length % 4 != 0)
                {
                    throw new ASN1FormatException("UniversalString length not a multiple of 4.");
                }
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < body.length; i += 4)
                {
                    sb.appendCodePoint(Utils.bytesToWord(body[i], body[i+1], body[i+2], body[i+3]));
                }
                value = sb.toString();
            }
            else
            {
                // ISO-8859-1 maps each octet to the char of the same value, so body() gets back
                // exactly the octets that were read.
                value = new String(body, StandardCharsets.ISO_8859_1);
            }
        }
        catch (InvalidFormatException e)
        {
            // Conversion errors reported by Utils come out as the same format exception as a bad
            // header.
            throw new ASN1FormatException(e.getMessage());
        }
        catch (IllegalArgumentException e)
        {
            // appendCodePoint refuses values that are not code points.
            throw new ASN1FormatException("Invalid UniversalString character.");
        }
    }

    private byte[] body()
    {
        if (tag == UTF8_STRING)
        {
            return Utils.toUTF8(value);
        }
        if (tag == BMP_STRING)
        {
            return Utils.unicodeToBytes(value);
        }
        if (tag == UNIVERSAL_STRING)
        {
            int[] codePoints = value.codePoints().toArray();
            byte[] b = new byte[4 * codePoints.length];
            Utils.wordsToBytes(codePoints, b);
            return b;
        }
        return value.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Returns the text of the string.
     */
    public String toString()
    {
        return value;
    }

    public int length()
    {
        // The body is rebuilt on each call, so the length matches what output writes.
        return ASN1Header.encodingLength(tag, body().length);
    }

    public void output(OutputStream out) throws IOException
    {
        byte[] body = body();
        new ASN1Header(tag, 0, 0, body.length).output(out);
        out.write(body);
    }
}
