package com.ixvetro.utils;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.BigInt;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.Vector;

public class Utils
{

    /**
     * Runs once when the class is initialized, so the first call to any method here triggers the
     * self test.
     */
    static
    {
    	FIPS_140_2.powerUpSelfTest();
    }

	public static Date minutesFrom(Date t, int minutes)
	{
		// Uses the default time zone. A negative count moves backward, and larger fields roll
		// over.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(t);
		calendar.add(Calendar.MINUTE, minutes);
		return calendar.getTime();
	}

	/**
	 * Equal references, including two nulls, count as equal. The lengths must match before
	 * contents are compared.
	 */
	public static boolean areEqual(byte[] NI, byte[] NR)
	{
		// delegate to other areEqual method passing in offset and length, which are zero and NI length
		//
		return (NI == NR)
			|| (NI != null)
			&&  (NR != null)
			&&  ( NI.length == NR.length )
			&& areEqual( NR, 0, NI, 0, NI.length );
	}



	public static Date daysFrom(Date t, int days)
	{
		// Adding to DATE keeps the wall-clock time across daylight-saving changes, so the span is
		// not always a multiple of 24 hours.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(t);
		calendar.add(Calendar.DATE, days);
		return calendar.getTime();
	}

	public static InputStream toStream( Streamable of )
	{
		return new UnsyncByteArrayInputStream(toBytes(of));
	}

	/**
	 * Convenience method to write arbitrary Streamable objects to
	 * byte arrays.
	 */
	public static byte[] toBytes( Streamable from )
	{
		try
		{
			// The buffer is created with the size the Streamable reports from length().
			FixedByteArrayOutputStream out = new FixedByteArrayOutputStream(from.length());
			from.output(out);
			return out.getBytes();
		}
		catch( IOException ex )
		{
			// The IOException is rethrown unchecked, so callers do not need to declare it.
			throw new StreamableOutputException( ex );
		}
	}

    /**
     * Returns an even-length hex representation of the specified
     * array.
     */
    public static String toHexString(byte[] bytes)
    {
        if (bytes == null)
        {
            return "";
        }
        return toHexString(bytes, 0, bytes.length);
    }

        /**
         * Left-rotate x by n bits.
         */
    public static int rotl(int x, int n)
    {
        // n is taken as 0 to 31. With n = 0, Java masks the shift by 32 to 0, and the result is x
        // unchanged.
        return (x << n | x >>> (32 - n));
    }

	/**
	 * Outputs an int value to the specified data stream.
	 */
	public static void output( int n, OutputStream to ) throws IOException
	{
		outputWord( n, to );
	}

    /**
     * Returns a String that has been URL-decoded.
     */
    public static String fromURLEncoded(String s)
    {
        UnsyncByteArrayOutputStream os = new UnsyncByteArrayOutputStream(s.length());
    	for (int i=0;i<s.length();)
    	{
    		int c = s.charAt(i);
    		if (c == '+')
    		{
    			c = ' ';
    		}
    		else if (c == '%')
    		{
    			// Reads the two hex digits after '%', advancing i past both. For example "%41"
    			// writes 0x41. A '%' with fewer than two characters after it throws
    			// StringIndexOutOfBoundsException.
    			c = ((Character.digit(s.charAt(++i),16)&0xf)<<4)
    			| (Character.digit(s.charAt(++i),16)&0xf);
    		}
    		try
    		{
    			os.write(c);
    			++i;
    		}
    		catch(IOException e)
    		{
    			throw new RuntimeException(e.toString());
    		}
    	}
        return os.toString();
    }

	/**
	 * Reads exactly len bytes from the stream into buf,
	 * starting at offset.
	 *
	 * @throws IOException if the end-of-stream is reached before the buffer
	 *         is completely filled.
	 */
    public static void inputByteArray(byte[] buf,
                                      int offset,
                                      int len,
                                      InputStream in)
        throws IOException
    {
        // read may return fewer bytes than asked, so the loop repeats until the range is full.
        // Bytes already read stay in buf if the stream ends early.
        int end = offset + len;
        for (int i = offset; i < end;)
        {
            int n = in.read(buf, i, end - i);
            if (n == -1)
            {
                throw new IOException("End of stream reached before all " +
                                      len +
                                      " expected bytes could be read. Only received " +
                                      (i - offset) +
                                      " bytes before the end of the stream was reached");
            }
            i += n;
        }
    }

    /**
     * Fills the specified array with the specified byte value. If the array is
     * <code>null</code>, then this method does nothing.
     */
    public static void setArray(byte[] array, byte value)
    {
        if (array == null)
        {
            return;
        }
        for (int i = 0, n = array.length; i < n; i++)
        {
            array[i] = value;
        }
    }

	/**
	 * Inputs a java short from the specified input stream.
	 */
	public static short inputShort( InputStream from ) throws IOException
	{
	    // Both bytes are read before the end-of-stream check, high byte first.
	    int b1 = from.read();
	    int b2 = from.read();
		if ( b1 == -1 || b2 == -1 )
			throw new EOFException();
		return bytesToShort( b1, b2 );
	}

	/**
	 * Convert an array of int data elements to a byte array
	 */
	public static void wordsToBytes( int[] from, byte[] to )
	{
        wordsToBytes( from, 0, to, 0, from.length );
	}

	/**
	 * Returns a Date object based on the specified ASN.1 utc
	 * time string.
	 */
	public static Date parseDate(String utc)
	{
		return parseDate(utc, false);
	}

	/**
	 * Returns a hash code for the specified Streamable. Two
	 * Streamables that write the same bytes to a stream always
	 * return the same hash code. Similarly, two Streamables that
	 * write different bytes to a stream should not return the
	 * same hash value, though this cannot be guaranteed.
	 */
	public static int hashBytes(Streamable s)
	{
		// new String uses the default charset, so equal byte arrays give equal hashes only within
		// one platform setting.
		return new String(toBytes(s)).hashCode();
	}

	/**
	 * Pretty prints the specified array of bytes, sixteen bytes
	 * per line, as hex followed by the printable characters.
	 */

    public static void dumpHex(PrintStream s, byte b[])
    {
		String	line = "";
		String	lineA = "";
		byte[] onlyOneByteArray = new byte[1]; // holds the single byte being converted to hex
		int blen = b.length;
		// Rounds up to whole lines of 16 so a short last line is padded with blanks and its text
		// column lines up. For example 20 bytes give two lines.
		int len = blen + (blen%16==0?0:(16-blen%16)); // rounded up to whole lines of 16 bytes

        for (int i = 0; i < len; i ++ )
        {
            if ( i < blen )
			{
				onlyOneByteArray[0] = b[i];
				line += toHexString( onlyOneByteArray );
				// Bytes are compared as signed values, so 0x80 to 0xff are negative and print as
				// '.', as does '~'.
				if ((b[i] < (byte)'\040') ||
					(b[i] > (byte)'}'))
				{
					lineA += ".";
				}
				else
				{
					lineA += (char)(b[i]&0xff);
				}
			}
			else
			{
				line += "  ";
			}

			if (((i+1) % 16) == 0)
			{
				s.println(line + "\t" + lineA);
				line = "";
				lineA = "";
			}
			else
			{
				line += " ";
			}
		}
    }

	/**
	 * Returns a base 64 encoded version of the specified
	 * binary data, broken into lines.
	 */

	public static String toBase64( byte[] data )
	{
		return toBase64( data, true );
	}

	/**
	 * Returns a Date object based on the specified ASN.1 time
	 * string. A four-digit year is read when yr2k is set or the
	 * zone designator is at position 14, otherwise a two-digit
	 * year. Seconds are optional.
	 */
	public static Date parseDate(String utc, boolean yr2k)
	{
		if (utc == null)
		{
			return null;
		}

		int pos = -2;

		int year = 0;
		// A zone designator at index 14 means a 15-character string such as "19971231163000Z", so
		// the first four characters are the year. indexOf finds the first occurrence only.
		if (yr2k ||
			utc.indexOf('Z') == 14 ||
			utc.indexOf('+') == 14 ||
			utc.indexOf('-') == 14)
		{
			pos += 2;
			year = 100 * parseTwoDigits(utc, pos);
			pos += 2;
			year += parseTwoDigits(utc, pos);
		}
		else
		{
			pos += 2;
			//
			// two-digit years below 50 are taken as 20XX
			//
			year = 1900 + parseTwoDigits(utc, pos);
			// Two-digit years 50 to 99 stay in the 1900s and 00 to 49 move to the 2000s: "49"
			// gives 1949, then 2049, while "50" stays 1950.
			if (year < (2000-50))
			{
				year += 100;
			}
		}
		pos += 2;
		int month = parseTwoDigits(utc, pos);
		pos += 2;
		int date = parseTwoDigits(utc, pos);
		pos += 2;
		int hour = parseTwoDigits(utc, pos);
		pos += 2;
		int minute = parseTwoDigits(utc, pos);
		int second = 0;
		// Seconds are optional. A digit right after the minutes means seconds are present;
		// anything else is taken as the zone designator.
		if (utc.charAt(pos + 2) >= '0' && utc.charAt(pos + 2) <= '9')
		{
			pos += 2;
			second = parseTwoDigits(utc, pos);
		}
		int zoneOffsetInMillis = 0;
		pos += 2;
		if (utc.charAt(pos) != 'Z')
		{
			// "+HHMM" or "-HHMM" becomes milliseconds. For example "+0130" gives 60*1000*(60*1+30)
			// = 5,400,000.
			zoneOffsetInMillis = (60 * 1000 *
				(60 * parseTwoDigits(utc, pos+1) +
				parseTwoDigits(utc, pos+3)));
			if (utc.charAt(pos) == '-')
			{
				zoneOffsetInMillis = -zoneOffsetInMillis;
			}
		}
		// The calendar uses the parsed offset as its zone, so the fields set below are read in
		// that offset rather than the default zone.
		Calendar calendar =
			Calendar.getInstance(new SimpleTimeZone(zoneOffsetInMillis, ""));
		calendar.set(year, month-1, date, hour, minute, second);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

    /**
     * Returns an even-length hex representation of the specified
     * array, starting at offset, using len bytes.
     **/
    public static String toHexString(byte[] bytes, int offset, int len)
    {
        String s = "0123456789abcdef";
        StringBuffer sb = new StringBuffer();
        for (int i = offset, n = offset + len; i < n; i++)
        {
            // Masking with 0xff before shifting keeps negative bytes from giving a negative index.
            // For example {0x0f, (byte)0xa0} gives "0fa0".
            sb.append((s.charAt((((bytes[i]) & 0xff) >> 4))));
           sb.append(s.charAt((bytes[i] & 0xf)));
        }
        return sb.toString();
    }

	/**
	 * Reads from the specified stream into a new byte array,
	 * reading exactly length number of bytes
	 *
	 * @throws IOException if the end-of-stream is reached before the buffer
	 *         is completely filled.
	 */
	public static byte[] inputBytes( InputStream from, int length ) throws IOException
	{
		byte[] b = new byte[length];
		return inputByteArray( b, from );
	}

	/**
	 * Returns the big-endian byte representation of the specified long.
	 */


	public static byte[] longToBytes( long n )
	{
	    byte[] b = new byte[8];

	    b[0] = (byte)(n >> 56);
	    b[1] = (byte)(n >> 48);
	    b[2] = (byte)(n >> 40);
	    b[3] = (byte)(n >> 32);
	    b[4] = (byte)(n >> 24);
	    b[5] = (byte)(n >> 16);
	    b[6] = (byte)(n >> 8);
	    b[7] = (byte)n;

		return b;
	}

	public static void output( long n, OutputStream to ) throws IOException
	{
		outputLong( n, to );
	}

	/**
	 * Convert a byte array to an array of char data elements, two
	 * bytes per char. An odd trailing byte becomes a char of its own.
	 */
	public static void bytesToChars(
		byte[] from,
		char[] to )
	{
		int idx_from = 0;
		// to must hold at least (from.length + 1) / 2 chars. Each pair of bytes is read
		// big-endian, for example 0x00, 0x41 gives 'A'.
		int range_to = from.length / 2;
		for (int i = 0; i < range_to; i++)
		{
			to[i] = (char)
				(  ((from[idx_from++] & (char)0xff) << 8) |
				  (from[idx_from++] & (char)0xff) );

		}
		if(from.length%2 == 1)
			to[from.length/2] = (char)(from[from.length-1] & (char)0xff);
	}

    /**
     * Returns the byte array corresponding to the specified hex string.
     **/
    public static byte[] fromHexString(String s)
    {
        // Each byte needs exactly two hex digits. Characters that are not hex make
        // Integer.parseInt throw NumberFormatException.
        if (s.length() % 2 != 0)
        {
            throw new NumberFormatException("malformed hex string (non-even length)");
        }
        byte[] b = new byte[ s.length() / 2];
        for (int i = 0, n = s.length() / 2; i < n; i++)
        {
            b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

        /**
         * Right-rotate x by n bits.
         */
    public static int rotr(int x, int n)
    {
        // n is taken as 0 to 31. With n = 0 the result is x unchanged, because the 32-bit shift is
        // masked to 0.
        return (x >>> n | x << (32 - n));
    }

	public static byte[] toByteArray( java.math.BigInteger from)
	{
		// BigInteger.toByteArray is two's complement and prefixes a zero sign byte when the top
		// bit of the magnitude is set. For example 128 gives {0x00, 0x80}, returned here as
		// {0x80}. Negative values are returned in two's complement unchanged.
		byte b1[] = from.toByteArray();
		// if first byte is only a sign byte...
		if( b1[0] == 0)
		{
			byte b2[] = new byte[b1.length - 1];
			System.arraycopy( b1, 1, b2, 0, b2.length );
			return b2;
		}
		else
			return b1;
	}

	public static byte[] toBytes( InputStream is ) throws IOException
	{
		UnsyncByteArrayOutputStream buffer = new UnsyncByteArrayOutputStream();

		int next = 0;
		byte[] bbuf = new byte[ 4096 ];
		// Reads until end-of-stream, so this blocks until the source is closed or ends.
		while ((next = is.read( bbuf )) != -1)
		{
			buffer.write( bbuf, 0, next );
		}
		return buffer.toByteArray();
	}

	public static int bytesToWord(
		int b1,
		int b2,
		int b3,
		int b4 )
	{
		// Each argument is masked to its low byte, so a sign-extended byte does not spill into
		// higher bytes. For example 0x12, 0x34, 0x56, 0x78 gives 0x12345678.
		return ((b4 & 0x000000ff)      |
			  (b3 & 0x000000ff) <<  8 |
			  (b2 & 0x000000ff) << 16 |
			  (b1 & 0x000000ff) << 24);
	}

	/**
	 * rotate short left operation
	 */
	public static short rotlShort( int x, int n )
	{
		// Only the low 16 bits take part. The short cast drops bits shifted above bit 15.
		x &= 0x0000ffffL;
		return (short)(x << n | x >> (16 - n));
	}

	/**
	 * Convert a byte array to an array of short data elements
	 */
	public static void bytesToShorts( byte[] from, short[] to )
	{
		// from must hold at least 2 * to.length bytes. The length of to decides how many are read.
		for( int i = 0, idx_from = 0, range_to = to.length; i < range_to; i++ )
			to[i] = (short)( ((from[idx_from++] & (short)0xff) << 8) | (from[idx_from++] & (short)0xff) );
	}

	/**
	 * outputs a 24 bit value to the specified data stream
	 */
	public static void output24bit( int n, OutputStream to)
		throws IOException
	{
		// Only the low 24 bits of n are written, most significant first.
		to.write( (byte)(n >> 16) );
		to.write( (byte)(n >> 8) );
		to.write( (byte)n );
	}

	/**
	 * Fills a range of a specified array with the specified byte value.
	 */
	public static void setArray(
		byte[] array,
		int from,
		int length,
		byte value )
	{
		int range = from+length;
		if( array == null )
			return;
		for( int i = from; i < range; i++ )
			array[i] = value;
	}

	/**
	 * Calculates the length of the specified java.math.BigInteger in bytes.
	 */
	public static int length(java.math.BigInteger n)
	{
		int bitlen = n.bitLength();
		if ( bitlen == 0 ) return 1; // single 0 byte
		// Rounds the bit count up to whole bytes. For example 8 bits give 1 byte and 9 bits give
		// 2.
		return (bitlen-1)/8+1;
	}

    /**
     * Returns new array of the xor of the two specified arrays.
     * The shorter operand is aligned with the end of the longer one.
     */
    public static byte[] xor(byte[] a, byte[] b)
    {
        // The shorter operand lines up with the end of the longer one. For example {1,2,3} xor {4}
        // gives {1,2,3^4}, and the leading bytes of the longer array are copied as they are.
        int l = a.length;
        int delta = l - b.length;

        // make sure a is longer than b.
        if (delta < 0)
            return xor(b, a);

        byte[] r = new byte[l];

        // copy a unchanged in the msb of r.
        System.arraycopy(a, 0, r, 0, delta);

        // xor all elements
        for (int i = delta; i < l; i++)
        {
            r[i] = (byte)(a[i] ^ b[i-delta]);
        }

        return r;
    }

    public static String bytesToUnicode(byte[] contents)
    {
		// One char per two bytes, rounded up for an odd trailing byte.
		char[] buff = new char[(contents.length+1)/2];
        bytesToChars(contents, buff);
        return new String(buff);
    }

	/**
	 * Writes a String as an array of bytes to the specified
	 * stream, encoded with the platform's default charset.
	 */
	public static void outputString(
		String s,
		OutputStream to ) throws IOException
	{
		to.write(s.getBytes());
	}

	/**
	 * Calculates the length of the specified BigInt in bytes.
	 */
	public static int length(BigInt n)
	{
		// Same rounding as the java.math.BigInteger version. Zero still takes one byte.
		int bitlen = n.bitLength();
		if ( bitlen == 0 ) return 1; // single 0 byte
		return (bitlen-1)/8+1;
	}

	public static byte[] inputByteArray(
		byte[] buffer,
		InputStream from )
		throws IOException
	{
		inputByteArray( buffer, 0, buffer.length, from );
		return buffer;
	}

	public static byte[] shortToBytes( short n )
	{
	    byte[] b = new byte[2];

	    b[0] = (byte)(n >> 8);
	    b[1] = (byte)n;
	    return b;
	}

    public static Date daysFromNow(int days)
    {
		return daysFrom(new Date(), days);
    }

	/**
	 * Outputs a java.math.BigInteger value to the specified data stream.
	 */
	public static void output( BigInteger n, OutputStream to ) throws IOException
	{
		outputBignum( n, to );
	}

	static String toTwoDigits(int n)
	{
		String str = Integer.toString(n);
		return (str.length() == 2) ? str : "0"+str;
	}

	static int parseTwoDigits(String utc, int pos)
	{
		return 10 * (utc.charAt(pos)-'0') +
			utc.charAt(pos+1)-'0';
	}

	/**
	 * Writes the magnitude of the specified java.math.BigInteger
	 * right-aligned into the given range of the destination array,
	 * padding the leading bytes with zeroes.
	 *
	 * @param n the source java.math.BigInteger value
	 * @param dest the destination array
	 * @param offset the starting position within the destination array
	 * @param length the number of bytes to fill in the destination array
	 * @throws ArithmeticException if the value needs more than length bytes
	 */
	public static void toByteArray(java.math.BigInteger n, byte[] dest, int offset, int length) throws ArithmeticException
	{
		// Right-aligns the magnitude in the range and zero-fills the rest first. For example
		// 0x0102 with length 4 gives 00 00 01 02.
		byte[] x = toByteArray(n);
		if (x.length <= length)
		{
			setArray(dest, offset, length, (byte)0);
			System.arraycopy(x, 0, dest, offset+(length-x.length), x.length);
		}
		else
		{
			throw new ArithmeticException(
				"The argument is too big to fit in the destination buffer");
		}
	}

	public static byte[] unicodeToBytes( String source )
	{
		char[] dest = new char[source.length()];
		// Two bytes per char, high byte first. For example "A" gives 00 41.
		byte[] bdata = new byte[dest.length <<1];
		source.getChars( 0, dest.length, dest, 0 );
		Utils.charsToBytes(dest, bdata);
		return bdata;
	}

	/**
		* Inputs a java int from the specified stream.
		*/
	public static int inputWord( InputStream from ) throws IOException
	{
		// All four bytes are read before checking for end-of-stream. A short stream throws
		// EOFException after consuming what was there.
		int b1 = from.read();
		int b2 = from.read();
		int b3 = from.read();
		int b4 = from.read();
		if ( (b1 == -1) ||
			 (b2 == -1) ||
			 (b3 == -1) ||
			 (b4 == -1) )
			throw new EOFException();
		return bytesToWord( b1, b2, b3, b4 );
	}

	/**
	 * Fills the specified int array with the specified value.
	*/

	public static void setArray( int[] ia, int value )
	{
		// must test against null, as an empty ia is legitimate
		if( ia == null )
			return;

		for( int i = 0, to = ia.length; i < to; i++ )
			ia[i] = value;
	}

	/**
	 * Convert an array of int data elements to a byte array
	 */

	public static void wordsToBytes( int[] from, int idx_from, byte[] to, int idx_to, int range_from )
	{
		int range_to = idx_from + range_from;
		// to must hold 4 * range_from bytes from idx_to, each int written high byte first.
		for( int i = idx_from, idx_to_current = idx_to; i < range_to; )
		{
			to[idx_to_current++] = (byte)((from[i]) >> 24);
			to[idx_to_current++] = (byte)((from[i]) >> 16);
			to[idx_to_current++] = (byte)((from[i]) >> 8);
			to[idx_to_current++] = (byte)(from[i++]);
		}
	}

	/**
	 * Inputs a 24 bit value from the specified data stream
	*/
	public static int input24bit( InputStream from ) throws IOException
	{
		int b1 = from.read();
		int b2 = from.read();
		int b3 = from.read();
		if( (b1 == -1) ||
			(b2 == -1) ||
			(b3 == -1) )
			throw new EOFException();
		// A zero top byte keeps the result within 0 to 0xFFFFFF.
		return bytesToWord( 0, b1, b2, b3 );
	}

	/**
	 * rotate short right operation
	 */
	public static short rotrShort( int x, int n )
	{
		// Masks to 16 bits first so bits above bit 15 are not shifted down into the result.
		x &= 0x0000ffffL;
		return (short)(x >> n | x << (16 - n));
	}

	/**
	 * Convert an array of long data elements to a byte array
	 */

	public static void longsToBytes( long[] from, byte[] to )
	{
		longsToBytes( from, 0, to, 0, from.length );
	}

	public static short bytesToShort(
		int b1,
		int b2 )
	{
		// Masks both arguments so a negative byte value does not set the high bits. For example
		// 0x12, 0xff gives 0x12ff.
		return (short)(
			((b2 & (short)0xff) |
			(b1 & (short)0xff) << 8));
	}

	public static byte[] fromBase64(String src)
	{
		int slen = src.length();
		int dlen = ((slen)/4)*3;
		UnsyncByteArrayOutputStream dest = new UnsyncByteArrayOutputStream(dlen);
		char c;
		for (int i=0;;)
		{
			// Only CR and LF between four-character groups are skipped. Any other character
			// outside the base64 alphabet makes base64Index throw IllegalArgumentException.
			while (i<slen && ((c = src.charAt(i))=='\r' || c=='\n'))
			{
				++i;
			}
			// A trailing group of fewer than four characters is dropped without decoding.
			if (i+4 > slen)
			{
				break;
			}

			char c0 = src.charAt(i);
			char c1 = src.charAt(i+1);
			char c2 = src.charAt(i+2);
			char c3 = src.charAt(i+3);
			// number of bytes encoded by these four characters
			int n = c2=='=' ? 1 : (c3=='=' ? 2 : 3);
			int i0 = base64Index(c0);
			int i1 = base64Index(c1);
			int i2 = 0, i3 = 0;
			switch (n)
			{
				case 3:
					i3 = base64Index(c3);
					// fall through
				case 2:
					i2 = base64Index(c2);
					break;
				default:
					break;
			}
			try
			{
				// The first byte takes all six bits of the first character and the top two bits of
				// the second.
				dest.write((i0<<2)+((i1&0x30)>>4));
				if (n != 1)
				{
				dest.write(((i1&0x0f)<<4)+((i2&0x3c)>>2));
				}
				if (n == 3)
				{
				dest.write(((i2&0x03)<<6)+i3);
				}
			}
			catch (IOException e)
			{
				throw new RuntimeException(e.toString());
			}
			i += 4;
		}
		return dest.toByteArray();
	}

	/**
	 * Returns a String that represents the specified date
	 * in UTC form, as specified by X.208 and X.509. The
	 * pattern is YYMMDDHHMMSSZ. For example,
	 * 971231163000Z for December 31st, 1997
	 */

	public static String formatDate( Date d)
	{
		return formatDate( d, false );
	}

	/**
	 * Returns a String that represents the specified date
	 * in UTC form, as specified by X.208 and X.509. The
	 * pattern is YYMMDDHHMMSSZ, or YYYYMMDDHHMMSSZ when yr2k
	 * is set. For example, 971231163000Z for December 31st, 1997
	*/
	public static String formatDate(
		Date d,
		boolean yr2k)
	{
		if (d == null)
		{
			return null;
		}

		// A zero-offset zone makes the fields UTC whatever the default time zone is.
		GregorianCalendar c =
			new GregorianCalendar(new SimpleTimeZone(0, ""));
		c.setTime(d);
		StringBuffer buf = new StringBuffer();
		if (yr2k)
		{
			// The century comes from the full year, for example 1997 / 100 = 19.
			buf.append(toTwoDigits(c.get(Calendar.YEAR)/100));
		}
		buf.append(toTwoDigits(c.get(Calendar.YEAR)%100));
		buf.append(toTwoDigits(c.get(Calendar.MONTH)+1));
		buf.append(toTwoDigits(c.get(Calendar.DATE)));
		// HOUR runs 0 to 11, so 12 is added for PM to get 0 to 23. For example 4:30 PM gives 16.
		int hour = c.get(Calendar.HOUR);
		if (c.get(Calendar.AM_PM) == Calendar.PM)
		{
			hour += 12;
		}
		buf.append(toTwoDigits(hour));
		buf.append(toTwoDigits(c.get(Calendar.MINUTE)));
		buf.append(toTwoDigits(c.get(Calendar.SECOND)));
		buf.append("Z");
		return buf.toString();
	}

	/** Maps a base64 character to its 6-bit value. */
	private static int base64Index(char c)
	{
		if (c>='A'&&c<='Z') return c-'A';
		if (c>='a'&&c<='z') return c-'a'+26;
		if (c>='0'&&c<='9') return c-'0'+52;
		if (c=='+') return 62;
		if (c=='/') return 63;
		throw new IllegalArgumentException();
	}

	/**
	 * Inputs a single byte from the specified stream.
	*/
	public static byte inputByte( InputStream from ) throws IOException
	{
		int b1 = from.read();
		if ( b1 == -1 )
		{
			throw new EOFException();
		}

		return ((byte)b1);
	}

	/**
	 * outputs a java short value to the specified data stream
	 */
	public static void outputShort( int n, OutputStream to)
		throws IOException
	{
		to.write( (byte)(n >> 8) );
		to.write( (byte)n );
	}

        /**
         * Returns whether the specified subarrays of the specified arrays are equal.
         **/
    public static boolean areEqual(byte[] a, int offset_a, byte[] b, int offset_b, int len)
    {
        // Indexes are not range-checked: a range past either array's end throws
        // ArrayIndexOutOfBoundsException, and len of zero or less gives true.
        if (a == b)
        {
            return true;
        }
        else if (a != null && b != null)
        {
            for (int i = offset_a, j = offset_b, n = offset_a + len; i < n; i++, j++)
            {
                if (a[i] != b[j])
                {
                    return false;
                }
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Converts binary data into base64-encoded ASCII, appending
     * the glue after every 64 characters of output.
     */
    public static String toBase64(byte[] bytes, String glue)
    {
        // Capacity is four characters per started 3-byte group, plus one glue per started 48-byte
        // line. For example 50 bytes give 68 characters and 2 glues.
        StringBuffer sb = new StringBuffer((((bytes.length+2)/3)*4)+
                                           (((bytes.length/48)+1)*glue.length()));
        for (int i = 0, n = bytes.length; i < n; i += 3)
        {
            int nBytes = Math.min(bytes.length - i, 3);

            // each character encodes 6 bits, so each 3-byte block is encoded
            // as four characters. For each character, we need to translate the
            // appropriate sequence of bits.

            // take the high 6 bits of the first byte
            sb.append(toBase64Char((bytes[i] & 0xfc) >> 2));

            switch(nBytes)
            {
                case 1:
                    // take the last 2 bits (and pad them on the right with zeroes) of the first byte.
                    sb.append(toBase64Char((bytes[i] & 0x03) << 4));
                    break;
                case 2: // fall through
                case 3:
                    // combine the last 2 bits (padded) of the first byte with the
                    // first 4 bits (padded) of the second byte to form a character
                    sb.append(toBase64Char(((bytes[i] & 0x03) << 4) +
                                         ((bytes[i+1] & 0xf0) >> 4)));
            }

            switch(nBytes)
            {
                case 1:
                    // because we only have 1 byte in this block, we need to pad with 2
                    // equal signs.
                    sb.append('=');
                    break;
                case 2:
                    // if we had 2 bytes in this block, we have the last 4 bits of the
                    // second byte, padded on the right with zeroes.
                    sb.append(toBase64Char((bytes[i+1] & 0x0f) << 2));
                    break;
                case 3:
                    // the 3 bytes divide 24 bits into 4 equal sized blocks of 6 bits.
                    // Here we have the remaining 4 bits of the second byte and the
                    //first two bits of the third byte to divide the remaining two blocks.
                    sb.append(toBase64Char(((bytes[i+1] & 0x0f) << 2) +
                                         ((bytes[i+2] & 0xc0) >> 6)));
            }

            switch(nBytes)
            {
                case 1: // fall through to 2
                case 2:
                    sb.append('=');
                    break;
                case 3:
                    // only one character needed here.
                    sb.append(toBase64Char(bytes[i + 2] & 0x3f));
            }

            // Lines break after every 48 input bytes, which is 64 output characters. The block
            // starting at offset 45 of each 48 is the last block on its line.
            if (i % 48 == 48 - 3)
            {
                sb.append(glue);
            }
        }

        // terminate the last line with the glue, unless the loop has already ended it (or there
        // was no line at all).
        if (bytes.length % 48 != 0 && bytes.length % 48 <= 45)
        {
            sb.append(glue);
        }
        return sb.toString();
    }

    public static String toURLEncoded( String s )
    {
        // Spaces become '+', which fromURLEncoded turns back into spaces.
        return URLEncoder.encode(s);
    }


	/**
	 * Returns a base 64 encoded version of the specified
	 * binary data, broken into lines with the system line
	 * separator if addNewLines is set.
	 */

	public static String toBase64( byte[] data, boolean addNewLines )
	{
		// With addNewLines false the glue is empty and the output is a single line.
		return toBase64( data, addNewLines ? System.getProperty("line.separator") : "" );
	}

	/**
	 * Returns a String with the EOL characters removed
	 */

	public static String stripEOL(
		String stripit)
	{
		int i, len;
		StringBuffer carefullyStripped = new StringBuffer(stripit.length());

		for( i = 0, len = stripit.length(); i < len; i++ )
		{
			if(	(stripit.charAt(i) != '\r') &&
				(stripit.charAt(i) != '\n') )
			{
				carefullyStripped.append(stripit.charAt(i));
			}
		}

		return carefullyStripped.toString();
	}

	public static void
		toByteArray( BigInt n, byte[] dest, int offset, int len )
		throws ArithmeticException
	{
		// Same right-aligned, zero-padded layout as the java.math.BigInteger version.
		byte[] x = toByteArray(n);
		if (x.length <= len) {
			setArray(dest,offset,len, (byte)0);
			System.arraycopy(x,0,dest,offset+(len-x.length),x.length);
		} else {
			throw new ArithmeticException(
			"The argument is too big to fit in the destination buffer");
		}
	}

	/**
	 * Returns either the singular or plural form of a response
	 * (number followed by singular word or plural word as
	 * appropriate, sans the apostrophe).
	 */
	public static String plural(int n, String word)
	{
		// For example 1 gives "1 key", while 0 and 2 give "0 keys" and "2 keys".
		return n + " " + word + (n == 1 ? "" : "s");
	}


	public static void output( short n, OutputStream to) throws IOException
	{
		outputShort( n, to );
	}

	/**
	 * Returns a byte array that represents the specified String
	 * encoded in UTF-8 format. Characters below 0x10000 take one,
	 * two or three bytes; a surrogate pair is encoded as a single
	 * four-byte sequence, an unpaired surrogate as three bytes.
	 *
	 * @see #fromUTF8(byte[])
	 * @return a byte array of data for the UTF-8 encoding in the String
	 */
	public static byte[] toUTF8( String s )
	{
		UnsyncByteArrayOutputStream data =
			new UnsyncByteArrayOutputStream(2*s.length());
		try
		{
			for (int i=0, n=s.length();i<n;++i)
			{
				char c = s.charAt(i);
				if (c < 0x80)
				{
					data.write((byte)c);
				}
				else if (c < 0x800)
				{
					data.write(0xc0 | (c >> 6));
					data.write(0x80 | (c & 0x3f));
				}
				else if (  c >= 0xd800 && c < 0xdc00
						&& i != s.length()-1
						&& s.charAt(i+1) >= 0xdc00
						&& s.charAt(i+1) < 0xe000)
				{
					// Joins the surrogate pair into one code point. For example 0xd83d followed by
					// 0xde00 gives r = 0xF400 + 0x200 + 0x10000 = 0x1F600, written as F0 9F 98 80.
					int r = (c - 0xd800) << 10;
					r += (s.charAt(i+1) - 0xdc00);
					r += 0x10000;
					data.write(0xf0 | (r >> 18));
					data.write(0x80 | ((r >> 12) & 0x3f));
					data.write(0x80 | ((r >> 6) & 0x3f));
					data.write(0x80 | (r & 0x3f));
					// the low surrogate has been consumed as well
					++i;
				}
				else
				{
					data.write(0xe0 | (c >> 12));
					data.write(0x80 | ((c >> 6) & 0x3f));
					data.write(0x80 | (c & 0x3f));
				}
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.toString());
		}
		return data.toByteArray();
	}


	/**
	 * Convert an array of short data elements to a byte array
	 */

	public static void shortsToBytes( short[] from, byte[] to )
	{
		for (int i = 0, idx_to = 0, range_from = from.length; i < range_from; i++)
		{
			to[idx_to++] = (byte)((from[i]) >> 8);
			to[idx_to++] = (byte)(from[i]);
		}
	}

	/**
	 * Takes the specified byte array as UTF-8 data and
	 * returns the corresponding String.
	 *
	 * @see #toUTF8(String)
	 * @throws InvalidFormatException if the UTF-8 data was
	 * incorrectly formatted or contained a bad byte code
	 * @return the String represented in the array
	 */
	public static String fromUTF8( byte[] data )
	{
		StringBuffer sb = new StringBuffer(data.length);
		for (int i=0, size=data.length; i<size; ++i)
		{
			int c = data[i]&0xff;
			if (c < 0x80)
			{
				sb.append((char)c);
			}
			else if ((c & 0xe0) == 0xc0)
			{
				// A two-byte lead in the last position has no continuation byte.
				if (i == data.length-1)
				{
					throw new InvalidFormatException("Illegal UTF encoding");
				}
				int c2 = (data[++i]&0xff);
				if ((c2 & 0xc0) != 0x80)
				{
					throw new InvalidFormatException("Illegal UTF encoding");
				}
				sb.append((char) (((c & 0x1f) << 6)|(c2 & 0x3f)));
			}
			else if ((c & 0xf0) == 0xe0)
			{
				// A three-byte lead needs two more bytes after it, so it cannot start in either of
				// the last two positions.
				if (i >= data.length-2)
				{
					throw new InvalidFormatException("Illegal UTF encoding");
				}
				int c2 = (data[++i]&0xff);
				int c3 = (data[++i]&0xff);
				if ((c2 & 0xc0) != 0x80 || (c3 & 0xc0) != 0x80)
				{
					throw new InvalidFormatException("Illegal UTF encoding");
				}
				sb.append((char) (((c & 0xf) << 12)|((c2 & 0x3f) << 6)
				|(c3 & 0x3f)));
			}
			else if ((c & 0xf8) == 0xf0) /* least sig 3 bits only */
			{
				if (i >= data.length-3)
				{
					throw new InvalidFormatException("Illegal UTF encoding");
				}
				int c2 = (data[++i]&0xff);
				int c3 = (data[++i]&0xff);
				int c4 = (data[++i]&0xff);
				if ((c2 & 0xc0) != 0x80 || (c3 & 0xc0) != 0x80
				|| (c4 & 0xc0) != 0x80)
				{
					throw new InvalidFormatException("Illegal UTF encoding");
				}
				int r = (((c & 0x7) << 18)
					| ((c2 & 0x3f) << 12)
					| ((c3 & 0x3f) << 6)
					| (c4 & 0x3f))-0x10000;

				// Splits the supplementary code point back into a surrogate pair. For example r =
				// 0x1F600 - 0x10000 = 0xF600 gives 0xd83d and 0xde00.
				sb.append((char) (0xd800 + (r >> 10)));
				sb.append((char) (0xdc00 + (r & 0x3ff)));
			}
			else
			{
				throw new InvalidFormatException("Illegal UTF encoding");
			}
		}
		return sb.toString();
	}

	/**
	 * Convert a byte array to an array of int data elements
	 */

	public static void bytesToWords( byte[] from, int[] to )
	{
		bytesToWords( from, 0, to, 0, to.length );
	}

	public static void bytesToWords( byte[] from, int idx_from, int[] to, int idx_to, int len )
	{
		// from must hold 4 * len bytes from idx_from, read big-endian into each int.
		for (int i = idx_to, idx_from_current = idx_from, range_to = idx_to + len; i < range_to; to[i++] =
			((from[idx_from_current++] & 0xff) << 24 |
			(from[idx_from_current++] & 0xff) << 16 |
			(from[idx_from_current++] & 0xff) << 8 |
			(from[idx_from_current++] & 0xff)))
			;
	}

	/**
	 * Converts a BigInt to a byte array, dropping a leading
	 * zero sign byte.
	 *
	 * @param n the source BigInt value
	 * @return an array of bytes representing the BigInt
	 */
	public static byte[] toByteArray(BigInt n)
	{
		// Strips a leading zero byte the same way as the java.math.BigInteger version.
		byte[] b1 = n.toByteArray();
		if (b1[0] == 0)
		{
			byte[] b2 = new byte[b1.length - 1];
			System.arraycopy(b1, 1, b2, 0, b2.length);
			return b2;
		}
		else
		{
			return b1;
		}
	}

	private static char toBase64Char(int i)
	{
		if (i < 26)
		{
			return (char) ('A'+i);
		}
		else if (i < 52)
		{
			return (char) ('a'+(i-26));
		}
		else if (i < 62)
		{
			return (char) ('0'+(i-52));
		}
		else if (i == 62)
		{
			return '+';
		}
		else if (i == 63)
		{
			return '/';
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Outputs a java.math.BigInteger value to the specified data stream.
	 */
	public static void outputBignum( BigInteger n, OutputStream to ) throws IOException
	{
		to.write( toByteArray( n ) );
	}

	/**
	 * Returns the byte array representation of the specified
	 * unsigned 32-bit integer.
	 */
	public static byte[] wordToBytes(int n)
	{
		byte[] buf = new byte[4];
		buf[0] = (byte)(n >> 24);
		buf[1] = (byte)(n >> 16);
		buf[2] = (byte)(n >> 8);
		buf[3] = (byte)(n);
		return buf;
	}

	/**
	 * Convert an array of char data elements to a byte array. Two
	 * bytes are output for each input char.
	 */
	public static void charsToBytes(
		char[] from,
		byte[] to )
	{
		for (int idx_from = 0, idx_to = 0, range_from = from.length; idx_from < range_from; idx_from++)
		{
			to[idx_to++] = (byte)((from[idx_from]) >> 8);
			to[idx_to++] = (byte)(from[idx_from]);
		}
	}

	/**
	 * Outputs a java long value to the specified data stream.
	 */
	public static void outputLong( long n, OutputStream to ) throws IOException
	{
		to.write( (byte)(n >> 56) );
		to.write( (byte)(n >> 48) );
		to.write( (byte)(n >> 40) );
		to.write( (byte)(n >> 32) );
		to.write( (byte)(n >> 24) );
		to.write( (byte)(n >> 16) );
		to.write( (byte)(n >> 8) );
		to.write( (byte)(n) );
	}

	/**
	 * Outputs a java int value to the specified data stream.
	 */
	public static void outputWord( int n, OutputStream to ) throws IOException
	{
		to.write( (byte)(n >> 24) );
		to.write( (byte)(n >> 16) );
		to.write( (byte)(n >> 8) );
		to.write( (byte)(n) );
	}

	/**
	 * Fills the specified short array with the specified value.
	 */

	public static void setArray( short[] sa, short value )
	{
		if( sa == null )
			return;

		for( int i = 0, fr = sa.length; i < fr; i++ )
			sa[i] = value;
	}

	/**
	 * Returns the String representation of the specified
	 * Vector containing objects.
	 */
	public static String toString(Vector v)
	{
		if (v == null) return "null";
		StringBuffer b = new StringBuffer();
		b.append("{ ");
		int size = v.size();
		for (int i = 0; i < size; ++i)
		{
			// Every element must be non-null, since toString is called on each one.
			b.append(v.elementAt(i).toString());
			if (i != size - 1)
			{
				b.append(", ");
			}
		}
		b.append(" }");
		return b.toString();
	}

	/**
	 * Convert an array of long data elements to a byte array, with start
	 * and length specified
	 */

	public static void longsToBytes( long[] from, int idx_from, byte[] to, int idx_to, int range_from )
	{
		// to must hold 8 * range_from bytes from idx_to, each long written high byte first.
		for (int i = 0; i < range_from;)
		{
			to[idx_to++] = (byte)((from[idx_from+i]) >> 56);
			to[idx_to++] = (byte)((from[idx_from+i]) >> 48);
			to[idx_to++] = (byte)((from[idx_from+i]) >> 40);
			to[idx_to++] = (byte)((from[idx_from+i]) >> 32);
			to[idx_to++] = (byte)((from[idx_from+i]) >> 24);
			to[idx_to++] = (byte)((from[idx_from+i]) >> 16);
			to[idx_to++] = (byte)((from[idx_from+i]) >> 8);
			to[idx_to++] = (byte)from[idx_from+i++];
		}
	}


	/**
	 * Inputs a non-negative java.math.BigInteger of <code>bytelength</code>
	 * bytes from the specified data stream.
	 */
	public static BigInteger inputBignum( int bytelength, InputStream from ) throws IOException
	{
		byte[] b = new byte[bytelength];
		inputByteArray( b, from );
		BigInteger n = BigInteger.valueOf( 0L );

		try
		{
			// Signum 1 reads the bytes as an unsigned magnitude, so {0xff} gives 255 rather than
			// -1.
			n = new BigInteger( 1, b);
		}
		catch (NumberFormatException e)
		{
			throw new IOException( e.toString() );
		}
		return n;
	}

}
