/*
 * Round-trips DER through the ASN.1 classes: a mixed sequence is decoded, checked element by
 * element and re-encoded byte for byte. Built values, implicit and high-number tags, INTEGER
 * equality and erasing, a field-by-field sequence stream, rejected encodings and object
 * identifiers in text, arc and DER form are each checked against fixed hex. Two hex helpers tie
 * the cases together: one turns spaced hex into bytes, the other encodes an object and also checks
 * that its length() agrees with the bytes actually written, so every encoding comparison tests the
 * length calculation as well.
 */
package com.ixvetro.ASN1;

import com.ixvetro.math.BigInt;
import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * DER encoding and decoding of the ASN.1 types, and object identifiers.
 */
class ASN1IT
{
    private static byte[] hex(String s)
    {
        // Spaces are stripped so vectors can be grouped by element for reading; the parser never
        // sees them.
        return Utils.fromHexString(s.replace(" ", ""));
    }

    private static String hex(ASN1Object o)
    {
        byte[] b = Utils.toBytes(o);
        // length() must predict the encoded size exactly, since an enclosing sequence builds its
        // own length header from its elements' lengths, and a wrong value would corrupt any outer
        // encoding.
        assertEquals(b.length, o.length());
        return Utils.toHexString(b);
    }

    @Test
    void everyTypeDecodesAndEncodesBack() throws IOException
    {
        // The outer header 3064 gives a body of 0x64 = 100 bytes holding 17 elements; each spaced
        // group is one element, in the same order as the types array below.
        String der = "3064 0101ff 0202ff7f 02020080 0303000102 0402abcd 0500 06092a864886f70d010101"
            + " 0c05c3a9e282ac 13024869 1e04004120ac 170d3937313233313136333030305a"
            + " 180f32303439313233313233353935395a 3103020101 a003020105 810107 3000 0a0102";
        ASN1Sequence seq = (ASN1Sequence)ASN1Utils.inputASN1Object(hex(der));
        Class<?>[] types = {ASN1Boolean.class, ASN1Integer.class, ASN1Integer.class, ASN1BitString.class,
            ASN1OctetString.class, ASN1Null.class, ASN1ObjectID.class, ASN1String.class, ASN1String.class,
            ASN1String.class, ASN1Date.class, ASN1Date.class, ASN1Set.class, ASN1GenericConstructed.class,
            ASN1GenericPrimitive.class, ASN1Sequence.class, ASN1GenericPrimitive.class};
        assertEquals(types.length, seq.size());
        for (int i = 0; i < types.length; i++)
        {
            assertSame(types[i], seq.elementAt(i).getClass(), "element " + i);
        }
        // 0202ff7f is a two-byte two's-complement INTEGER: 0xff7f = -129.
        assertEquals(BigInteger.valueOf(-129), ((ASN1Integer)seq.elementAt(1)).getValue());
        // 02020080 needs its leading zero byte; 0x80 alone would read as -128.
        assertEquals(128, ((ASN1Integer)seq.elementAt(2)).intValue());
        // The BIT STRING body 000102 starts with an unused-bits count of 0, which getValue leaves
        // out.
        assertEquals("0102", Utils.toHexString(((ASN1BitString)seq.elementAt(3)).getValue()));
        // The UTF8String bytes c3a9 and e282ac give two characters, while the BMPString checked
        // next stores each character in two bytes, 0041 and 20ac.
        assertEquals("\u00e9\u20ac", seq.elementAt(7).toString());
        assertEquals("A\u20ac", seq.elementAt(9).toString());
        // a003020105 is context-specific constructed tag 0 wrapping INTEGER 5; the decoder keeps
        // it as a generic constructed holder rather than guessing a type.
        ASN1GenericConstructed explicit = (ASN1GenericConstructed)seq.elementAt(13);
        assertEquals(0, explicit.getTag());
        assertEquals(5, ((ASN1Integer)explicit.elements().elementAt(0)).intValue());
        // Index 17 is one past the last of the 17 elements, and the test expects the array
        // exception rather than an ASN.1 one.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> seq.elementAt(17));

        // Re-encoding must reproduce the input exactly, so decoding has to keep everything needed
        // for that, such as the leading zero of 128 and the unused-bits octet.
        assertEquals(der.replace(" ", ""), hex(seq));
    }

    @Test
    void builtValuesEncodeAsDer()
    {
        ASN1Sequence inner = new ASN1Sequence();
        inner.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 1, 1));
        inner.addElement(new ASN1Null());
        ASN1Sequence seq = new ASN1Sequence();
        // Minimal two's-complement forms: 0 is 020100, -1 is 0201ff, and 255 needs 020200ff
        // because 0xff alone would mean -1.
        seq.addElement(new ASN1Integer(0L));
        seq.addElement(new ASN1Integer(-1L));
        seq.addElement(new ASN1Integer(BigInt.valueOf(255)));
        seq.addElement(inner);
        seq.addElement(new ASN1BitString(hex("0a0b")));
        // Wrapping in tag 3 gives a3 (context class 0x80, constructed 0x20, number 3) around the
        // empty OCTET STRING 0400.
        seq.addElement(new ASN1GenericConstructed(new ASN1OctetString(new byte[0]), 3));
        assertEquals("3022 020100 0201ff 020200ff 300d06092a864886f70d0101010500 0303000a0b a3020400"
            .replace(" ", ""), hex(seq));

        // Lengths of 128 and more take the long form: one octet for 200, two for 300.
        assertTrue(hex(new ASN1OctetString(new byte[200])).startsWith("0481c800"));
        // 200 is 0xc8, written 81 c8; 300 is 0x012c, written 82 01 2c; the short form stops at
        // 127.
        assertTrue(hex(new ASN1OctetString(new byte[300])).startsWith("0482012c00"));
    }

    @Test
    void implicitAndExplicitTags() throws IOException
    {
        ASN1Object primitive = ASN1Utils.addImplicitTag(new ASN1Integer(5L), 2);
        // An implicit tag replaces the INTEGER tag 02 with 0x80 | 2 = 82 and keeps the primitive
        // form, the length 01 and the body 05.
        assertEquals("820105", hex(primitive));

        ASN1Sequence seq = new ASN1Sequence();
        seq.addElement(new ASN1Integer(1L));
        seq.addElement(new ASN1Null());
        ASN1Object constructed = ASN1Utils.addImplicitTag(seq, 1);
        // On a sequence the constructed bit stays, so tag 1 becomes a1, and the two elements
        // follow unchanged.
        assertEquals("a10502010105 00".replace(" ", ""), hex(constructed));
        // Decoding cannot give a SEQUENCE back, because the implicit tag hides the original type;
        // only a generic constructed object with tag 1 and its elements remains.
        ASN1GenericConstructed decoded = (ASN1GenericConstructed)ASN1Utils.inputASN1Object(Utils.toBytes(constructed));
        assertEquals(1, decoded.getTag());
        assertEquals(2, decoded.elements().size());

        // Tag numbers above 30 take the high-tag-number form.
        ASN1Object high = ASN1Utils.inputASN1Object(hex("bf2203020107"));
        // bf has all five low tag bits set, meaning the number follows in base-128 octets: 0x22 =
        // 34.
        assertEquals(34, ((ASN1GenericConstructed)high).getTag());
        assertEquals("bf2203020107", hex(high));
    }

    @Test
    void integerValueEqualityAndErase() throws IOException
    {
        ASN1Integer version = new ASN1Integer(hexStream("020100"));
        // equals(int) compares the numeric value with a plain int.
        assertTrue(version.equals(0));
        assertFalse(version.equals(1));
        assertEquals(new ASN1Integer(0L), version);
        assertEquals(Integer.valueOf(0).hashCode(), version.hashCode());
        // 1L << 32 has all 32 low bits zero, so a comparison that truncated to int would wrongly
        // report it equal to 0.
        assertFalse(new ASN1Integer(1L << 32).equals(0), "high bits must not be dropped");

        BigInt secret = BigInt.valueOf(123456789);
        ASN1Integer held = new ASN1Integer(secret);
        BigInt copy = held.getBigIntValue();
        // erase must zero only the held value; the source BigInt and the copy from getBigIntValue
        // both still hold 123456789 afterwards, so neither shares storage with the erased one.
        held.erase();
        assertEquals(BigInteger.ZERO, held.getValue());
        assertEquals(BigInt.valueOf(123456789), secret);
        assertEquals(BigInt.valueOf(123456789), copy);

        // inputValue reads just the value without building an object; 0xfe is -2.
        assertEquals(BigInteger.valueOf(-2), ASN1Integer.inputValue(hexStream("0201fe")));
    }

    private static UnsyncByteArrayInputStream hexStream(String s)
    {
        return new UnsyncByteArrayInputStream(hex(s));
    }

    @Test
    void sequenceStreamReadsFieldByFieldAndStopsAtItsEnd() throws IOException
    {
        // The header 3007 covers INTEGER 7 and OCTET STRING "ab" only; the trailing 0500 lies
        // after the sequence and must stay in the underlying stream.
        UnsyncByteArrayInputStream in = hexStream("3007 020107 04026162 0500");
        ASN1SequenceInputStream fields = new ASN1SequenceInputStream(in);
        // getCurrentTag peeks at the next element's tag (2 = INTEGER, 4 = OCTET STRING) without
        // consuming it, so the typed reader that follows still sees the full element.
        assertEquals(2, fields.getCurrentTag());
        assertEquals(7, ASN1Integer.inputValue(fields).intValue());
        assertTrue(fields.hasMoreData());
        assertEquals(4, fields.getCurrentTag());
        assertEquals("ab", new String(ASN1OctetString.inputValue(fields)));
        // hasMoreData turns false once all 7 body bytes are used.
        assertFalse(fields.hasMoreData());
        // terminate closes the sequence after its last field; afterwards the sequence stream
        // returns -1 and the underlying stream sits exactly at the NULL.
        fields.terminate();
        assertEquals(-1, fields.read());
        assertSame(ASN1Null.class, ASN1Utils.inputASN1Object(in).getClass());

        ASN1SequenceInputStream unread = new ASN1SequenceInputStream(hexStream("3006 020107 020108"));
        ASN1Integer.inputValue(unread);
        // One of the two integers is left unread, and terminate refuses to close a sequence with
        // body bytes remaining.
        assertThrows(ASN1FormatException.class, unread::terminate);
    }

    @Test
    void malformedEncodingsAreRefused()
    {
        // Each encoding breaks the one rule noted beside it; the loop only requires some
        // IOException, not a particular subtype.
        String[] bad = {
            "3006 020101 0201",      // truncated element
            "3002 020101",           // body shorter than its element
            "3080 020101 0000",      // indefinite length
            "0200",                  // empty INTEGER
            "010200ff",              // BOOLEAN of two octets
            "050100",                // NULL with a body
            "06022a86",              // OID ending inside a subidentifier
            "0000",                  // end-of-contents on its own
            "0c01ff",                // bad UTF-8
            "1e03004100",            // BMPString of odd length
            "170d39373132333131363330305a5a", // bad UTCTime
            "03020801",              // more than 7 unused bits
            "3085010000000000",      // length field too long
            "",                      // nothing at all
        };
        for (String b : bad)
        {
            assertThrows(IOException.class, () -> ASN1Utils.inputASN1Object(hex(b)), b);
        }
        // A value of another type is refused by a specific type.
        assertThrows(ASN1FormatException.class, () -> new ASN1Integer(hexStream("0401ff")));
        // A SET header 31 is refused as a SEQUENCE and an OCTET STRING as a sequence stream, so
        // the readers check the tag and not just the layout.
        assertThrows(ASN1FormatException.class, () -> new ASN1Sequence(hexStream("3103020101")));
        assertThrows(ASN1FormatException.class, () -> new ASN1SequenceInputStream(hexStream("0400")));
    }

    @Test
    void objectIdentifiersFromTextAndArcs() throws IOException
    {
        // The four constructions that follow must each equal this one and hash alike, which the
        // HashMap lookup checks.
        ASN1ObjectID rsa = new ASN1ObjectID("1.2.840.113549.1.1.1");
        // pkcsID with arcs 1 and 1 equals the dotted form, so pkcsID is the prefix
        // 1.2.840.113549.1.
        ASN1ObjectID[] same = {
            new ASN1ObjectID(ASN1Utils.pkcsID, 1, 1),
            new ASN1ObjectID(new ASN1ObjectID(ASN1Utils.pkcsID, 1), 1),
            new ASN1ObjectID(new int[]{1, 2, 840, 113549, 1, 1, 1}),
            new ASN1ObjectID(hexStream("06092a864886f70d010101")),
        };
        Map<ASN1ObjectID, String> table = new HashMap<>();
        table.put(rsa, "RSA");
        for (ASN1ObjectID oid : same)
        {
            assertEquals(rsa, oid);
            assertEquals("RSA", table.get(oid));
        }
        // A different last arc and a shorter prefix must both compare unequal and miss in the
        // table.
        assertNotEquals(rsa, new ASN1ObjectID(ASN1Utils.pkcsID, 1, 2));
        assertNull(table.get(new ASN1ObjectID(ASN1Utils.pkcsID, 1)));
        assertEquals("1.2.840.113549.1.1.1", rsa.toStringCompact());
        assertEquals("06092a864886f70d010101", hex(rsa));

        // X.690 example: 2.999.3 encodes its first two arcs as 1079; large arcs take more octets.
        assertEquals("0603883703", hex(new ASN1ObjectID("2.999.3")));
        // 268435455 is 2^28 - 1, the largest value that fits four 7-bit groups, so the arc takes
        // four octets with the continuation bit on all but the last; reading it back from a stream
        // checks that the groups are reassembled.
        ASN1ObjectID big = new ASN1ObjectID("1.3.6.1.4.1.268435455");
        assertEquals(big, new ASN1ObjectID(Utils.toStream(big)));

        // Each string breaks one rule: empty, a single arc, an empty arc, a trailing dot, a first
        // arc above 2, a second arc of 40 under first arc 1, a letter, a sign and a leading space.
        for (String text : new String[]{"", "1", "1..2", "1.2.", "3.1", "1.40", "1.2.a", "1.-2", " 1.2"})
        {
            assertThrows(InvalidFormatException.class, () -> new ASN1ObjectID(text), text);
        }
    }
}
