package com.ixvetro.ASN1;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * The ASN.1 UTCTime and GeneralizedTime types. The time is written in the
 * DER form, in UTC with seconds and a trailing Z.
 */
public class ASN1Date implements ASN1Object
{
    private static final int UTC_TIME = 23;
    private static final int GENERALIZED_TIME = 24;

    private Date date;
    private boolean generalized;

    public ASN1Date(InputStream in) throws IOException
    {
        input(in);
    }

    public void input(InputStream in) throws IOException
    {
        ASN1Header header = new ASN1Header(in);
        if (header.getTagClass() != 0 || header.getEncodingMethod() != 0
            || (header.getTag() != UTC_TIME && header.getTag() != GENERALIZED_TIME))
        {
            throw new ASN1FormatException("Expected UTCTime or GeneralizedTime.");
        }
        generalized = header.getTag() == GENERALIZED_TIME;
        String text = new String(header.readBody(in), StandardCharsets.ISO_8859_1);
        // Date and time to the minute, optional seconds, then Z or an offset of hours and minutes.
        String pattern = (generalized ? "\\d{12}" : "\\d{10}") + "(\\d\\d)?(Z|[+-]\\d{4})";
        if (!text.matches(pattern))
        {
            throw new ASN1FormatException("Malformed time: " + text);
        }
        date = Utils.parseDate(text, generalized);
    }

    public int length()
    {
        return generalized ? 17 : 15;
    }

    public void output(OutputStream out) throws IOException
    {
        byte[] body = Utils.formatDate(date, generalized).getBytes(StandardCharsets.ISO_8859_1);
        new ASN1Header(generalized ? GENERALIZED_TIME : UTC_TIME, 0, 0, body.length).output(out);
        out.write(body);
    }
}
