/*
 * Tests the static conversions in Utils by round trips and known vectors, including the inputs
 * they must refuse. Later tests use fromHexString to build their expected bytes, so they rely on
 * the hex conversion checked first. The packing test writes through UnsyncByteArrayOutputStream
 * and then reads the same bytes back in the same order.
 */
package com.ixvetro.utils;

import com.ixvetro.math.BigInt;
import org.junit.jupiter.api.Test;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The conversions of Utils: hex, Base64, UTF-8 and BMP text, URL
 * encoding, ASN.1 dates and big-endian packing.
 */
class UtilsIT
{
    @Test
    void hex()
    {
        byte[] b = {0x0f, (byte)0xa0, 0};
        assertEquals("0fa000", Utils.toHexString(b));
        assertArrayEquals(b, Utils.fromHexString("0FA000"));
        // An odd number of digits is refused, and so are characters that are not hex digits.
        assertThrows(NumberFormatException.class, () -> Utils.fromHexString("abc"));
        assertThrows(NumberFormatException.class, () -> Utils.fromHexString("zz"));
    }

    @Test
    void base64()
    {
        // RFC 4648 section 10 test vectors.
        String[][] vectors = {{"", ""}, {"f", "Zg=="}, {"fo", "Zm8="}, {"foo", "Zm9v"},
            {"foob", "Zm9vYg=="}, {"fooba", "Zm9vYmE="}, {"foobar", "Zm9vYmFy"}};
        for (String[] v : vectors)
        {
            assertEquals(v[1], Utils.toBase64(v[0].getBytes(), false));
            assertEquals(v[0], new String(Utils.fromBase64(v[1])));
        }
        // Lines break after 64 characters, and the last line is terminated too.
        byte[] data = new byte[50];
        // 50 bytes encode to 68 characters: a first line of 64, then a line of 4. The last byte
        // pair gives "AAA=" because 50 leaves 2 over a multiple of 3.
        String lines = Utils.toBase64(data, "\n");
        assertEquals(64, lines.indexOf('\n'));
        assertTrue(lines.endsWith("AAA=\n"));
        // Decoding skips CRLF breaks, not only the LF used when encoding.
        assertArrayEquals(data, Utils.fromBase64(lines.replace("\n", "\r\n")));
        // A whole number of lines ends with one break, and no input gives no break.
        assertEquals(64 + 1, Utils.toBase64(new byte[48], "\n").length());
        assertEquals("", Utils.toBase64(new byte[0], "\n"));
        assertThrows(IllegalArgumentException.class, () -> Utils.fromBase64("Zm9*"));
    }

    @Test
    void utf8AndBmp()
    {
        String s = "a\u00e9\u20ac\ud83d\ude00";
        // The characters take one, two, three and four UTF-8 bytes. The emoji's surrogate pair
        // becomes one four-byte sequence.
        byte[] utf8 = Utils.fromHexString("61c3a9e282acf09f9880");
        assertArrayEquals(utf8, Utils.toUTF8(s));
        assertEquals(s, Utils.fromUTF8(utf8));
        // The lead byte of a 4-byte sequence gives bits 18 to 20.
        assertEquals("\ud8c0\udc00\udbff\udfff", Utils.fromUTF8(Utils.fromHexString("f1808080f48fbfbf")));
        // These inputs are malformed in turn: a lead byte with nothing after it, a lone
        // continuation byte, a truncated three-byte sequence, a lead byte followed by ASCII, and
        // 0xff, which never occurs in UTF-8.
        for (String bad : new String[]{"c3", "80", "e282", "c341", "ff"})
        {
            assertThrows(InvalidFormatException.class, () -> Utils.fromUTF8(Utils.fromHexString(bad)), bad);
        }
        // BMP text is two big-endian bytes per char, so 'A' gives 0041 and the euro sign gives
        // 20ac.
        assertArrayEquals(Utils.fromHexString("004120ac"), Utils.unicodeToBytes("A\u20ac"));
        assertEquals("A\u20ac", Utils.bytesToUnicode(Utils.fromHexString("004120ac")));
        assertEquals("", Utils.bytesToUnicode(new byte[0]));
    }

    @Test
    void urlEncoding()
    {
        assertEquals("a+b%26c%3Dd", Utils.toURLEncoded("a b&c=d"));
        // Decoding accepts lowercase hex after %, while encoding writes uppercase.
        assertEquals("a b&c=d", Utils.fromURLEncoded("a+b%26c%3dd"));
        assertEquals("AB", Utils.fromURLEncoded("%41%42"));
    }

    @Test
    void asn1Dates()
    {
        Calendar c = new GregorianCalendar(new SimpleTimeZone(0, ""));
        // clear() zeroes the milliseconds left from the current time, so the expected instant is
        // exact.
        c.clear();
        c.set(1997, Calendar.DECEMBER, 31, 16, 30, 0);
        long millis = c.getTimeInMillis();
        assertEquals(millis, Utils.parseDate("971231163000Z").getTime());
        assertEquals(millis, Utils.parseDate("19971231163000Z").getTime());
        // Seconds are optional, and an offset is taken off: 18:00 at +01:30 is 16:30 UTC.
        assertEquals(millis, Utils.parseDate("9712311800+0130").getTime());
        Date d = c.getTime();
        // Without the flag the two-digit year form is written, and true gives four digits.
        assertEquals("971231163000Z", Utils.formatDate(d));
        assertEquals("19971231163000Z", Utils.formatDate(d, true));
        // Two-digit years below 50 are in the 2000s.
        assertEquals("20491231163000Z", Utils.formatDate(Utils.parseDate("491231163000Z"), true));
        assertEquals("19501231163000Z", Utils.formatDate(Utils.parseDate("501231163000Z"), true));
    }

    @Test
    void bigEndianPacking() throws IOException
    {
        assertArrayEquals(Utils.fromHexString("12345678"), Utils.wordToBytes(0x12345678));
        assertEquals(0x12345678, Utils.bytesToWord(0x12, 0x34, 0x56, 0x78));
        assertEquals((short)0x12ff, Utils.bytesToShort(0x12, 0xff));
        assertArrayEquals(Utils.fromHexString("0102030405060708"), Utils.longToBytes(0x0102030405060708L));

        int[] words = {0x01020304, 0xfffefdfc};
        byte[] packed = new byte[8];
        Utils.wordsToBytes(words, packed);
        assertEquals("01020304fffefdfc", Utils.toHexString(packed));
        int[] back = new int[2];
        Utils.bytesToWords(packed, back);
        assertArrayEquals(words, back);

        UnsyncByteArrayOutputStream out = new UnsyncByteArrayOutputStream();
        // This writes 4 + 3 + 8 = 15 bytes. The three reads below use them all, so a further word
        // read hits the end.
        Utils.outputWord(-2, out);
        Utils.output24bit(0xabcdef, out);
        Utils.outputLong(7L, out);
        UnsyncByteArrayInputStream in = new UnsyncByteArrayInputStream(out.toByteArray());
        assertEquals(-2, Utils.inputWord(in));
        assertEquals(0xabcdef, Utils.input24bit(in));
        assertEquals(7L, Utils.inputBignum(8, in).longValue());
        assertThrows(EOFException.class, () -> Utils.inputWord(in));

        // Magnitudes drop the sign octet and are right-aligned in a fixed field.
        assertArrayEquals(new byte[]{(byte)0x80}, Utils.toByteArray(BigInteger.valueOf(128)));
        byte[] field = {9, 9, 9, 9};
        // 0x0102 needs two octets, so the four-byte field gets two leading zeros and the 9s are
        // overwritten.
        Utils.toByteArray(BigInteger.valueOf(0x0102), field, 0, 4);
        assertEquals("00000102", Utils.toHexString(field));
        // Offset 1 and length 3 write 0000ff over bytes 1 to 3. Byte 0 keeps the zero from the
        // previous call.
        Utils.toByteArray(BigInt.valueOf(0xff), field, 1, 3);
        assertEquals("000000ff", Utils.toHexString(field));
        // 0x10000 needs three octets and cannot fit a two-byte field.
        assertThrows(ArithmeticException.class, () -> Utils.toByteArray(BigInteger.valueOf(0x10000), field, 0, 2));
        assertEquals(2, Utils.length(BigInteger.valueOf(256)));
    }
}
