package com.ixvetro.ASN1;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;

public class ASN1Utils
{
    /**
     * Returns the length in bytes required to (uniquely) represent <bf>value<\bf> in the big endian
     * (first byte is the most significant byte) base 128 (i.e., 2^7), where the high bit in each byte
     * signifies whether there is a continuation of the value or not.  In short, the length of this component
     * will be one of 5, 4, 3, 2 or 1.
     * @param value the integer to calculate the length of the unique big endian base 128 number that will represent it.
     * @return an integer from 1 to 5.
     */
    public static int lengthBase128(int value) {
        // Each octet carries 7 bits, so 127 needs one octet and 128 needs two.
        if(value >= (1<<28)) return 5;
        if(value >= (1<<21)) return 4;
        if(value >= (1<<14)) return 3;
        if(value >= (1<<7)) return 2;
        return 1;
    }

    /*
     * Returns true iff the array represented by prefix is a prefix of the array represented by array.
     */
    public static boolean isPrefix(int[] prefix, int[] array) {
        int n1 = prefix.length;
        // An empty prefix matches any array.
        if(n1 > array.length) return false;
        for(int i = 0; i < n1; i++) {
            if(prefix[i] != array[i]) return false;
        }
        return true;
    }

    public static byte[] toBytesBase128(int value) {
        // 300 takes two octets: 300/128 = 2 gives 0x82 with the continuation bit, and 300 & 0x7f =
        // 44 gives 0x2C; only the last octet lacks the 0x80 bit.
        byte[] result = new byte[lengthBase128(value)];
        for(int i = result.length-1; i >= 0; i--) {
            int factor = 1<<(i*7);
            int tmp = value/factor;
            tmp &= 0x7f;
            if(i != 0) {
                tmp |= 0x80;
            }
            result[result.length - 1 - i] = (byte)tmp;
        }
        return result;
    }


    /**
     * Writes the length of the object of length <bf>value<\bf> to <bf>stream<\bf>.
     */
    public static void outputLengthBytes(OutputStream stream, int value) throws IOException
    {
        // Lengths below 128 use the short form of one octet. Larger ones write 0x80|n and then n
        // big-endian octets, so 300 becomes 0x82 0x01 0x2C.
        if (value < 128)
            stream.write(value);
        else
        {
            int n;
            if (value >= (1 << 24))
                n = 4;
            else if (value >= (1 << 16))
                n = 3;
            else if (value >= (1 << 8))
                n = 2;
            else n = 1;
            stream.write(0x80 | n);
            for (n--; n >= 0; n--)
                stream.write(0xff & (value >> (8 * n)));
        }
    }

    public static int lengthBase256(int value)
    {
        // A value of 0 still takes one octet.
        if (value >= (1 << 24))
            return 4;
        else if (value >= (1 << 16))
            return 3;
        else if (value >= (1 << 8))
            return 2;
        else
            return 1;
    }


    public static ASN1Object inputASN1Object(byte[] buffer) throws IOException {
        return inputASN1Object(new UnsyncByteArrayInputStream(buffer));
    }

    public static ASN1Object inputASN1Object(InputStream in) throws IOException
    {
        // The first byte is pushed back so each constructor reads the full encoding, tag included.
        PushbackInputStream pin = new PushbackInputStream(in);
        int b = Utils.inputByte(pin);
        pin.unread(b);
        // Only universal class tags map to the specific types
        if ((b & 0xc0) == 0)
        {
            switch (b & 0x1f)
            {
                case 0: // end-of-contents
                    // An end-of-contents octet is only legal inside an indefinite-length body,
                    // never as a value of its own.
                    throw new ASN1FormatException("Unexpected end-of-contents octet.");
                case 1: // BOOLEAN
                    return new ASN1Boolean(pin);
                case 2: // INTEGER
                    return new ASN1Integer(pin);
                case 3: // BIT STRING
                    return new ASN1BitString(pin);
                case 4: // OCTET STRING
                    return new ASN1OctetString(pin);
                case 12:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 25:
                case 26:
                case 27:
                case 28:
                case 30: // string types
                    return new ASN1String(pin);
                case 5: // NULL
                    return new ASN1Null(pin);
                case 6: // OBJECT IDENTIFIER
                    return new ASN1ObjectID(pin);
                case 16: // SEQUENCE
                    return new ASN1Sequence(pin);
                case 17: // SET
                    return new ASN1Set(pin);
                case 23:
                case 24: // UTCTime, GeneralizedTime
                    return new ASN1Date(pin);
            }
        }
        // Non-universal and unlisted tags fall back on bit 0x20, the constructed flag.
        if ((b & ASN1Header.CONSTRUCTED) == 0)
            return new ASN1GenericPrimitive(pin);
        else
            return new ASN1GenericConstructed(pin);
    }


    // Many of the initial values for the OID's
    public static final int[] rsaID = new int[]{1, 2, 840, 113549};
    public static final int[] attrTypeID = new int[]{2, 5, 4};
    public static final int[] xkaID = new int[]{1, 2, 840, 10046};
    public static final int[] xcmID = new int[]{1, 2, 840, 10040, 4};
    public static final int[] ixvetroID = new int[]{1, 3, 6, 1, 4, 1, 2518};

    public static final int[] netscapeID = new int[]{2, 16, 840, 1, 113730};

    public static final int[] entrustID = new int[]{1, 2, 840, 113533, 7};
    // OIW algorithm identifiers
    public static final int[] oiwAlgID = new int[]{1, 3, 14, 3, 2};
    public static final int[] pkcsID = new int[]{1, 2, 840, 113549, 1};
    public static final int[] iana = new int[]{1,3,6,1,5,5,8};
    public static final int[] nistAlgorithms = new int[]{2,16,840,1,101,3,4};
    public static final int[] dds = new int[]{1,3,6,1,4,1,3029};
    // ECDSA
    public static final int[] xecdsaID = new int[]{1,2,840,10045};

    static {
        // The self test runs when the class loads, before any method here can be used.
        FIPS_140_2.powerUpSelfTest();
    }

    // Private constructor to make it clear that it's not legal to create this
   // object.
    private ASN1Utils(){}

    public static int getTag(int tagByte) {
        // Keeps the low five bits; 31 is returned as is.
        return tagByte & 0x1f;
    }

    public static void outputEndOfContents(OutputStream outputStream) throws IOException {
        outputStream.write(0);
        outputStream.write(0);
    }

    public static void outputHeader(OutputStream os, int tagClass, int tagNumber) throws IOException {
        // 32 marks the constructed encoding
        byte tag = (byte)(tagClass + tagNumber + ASN1Header.CONSTRUCTED);
        os.write(tag);
        // 0x80 as the length octet selects the indefinite-length form, so the body must end with
        // outputEndOfContents.
        os.write(0x80);
    }


    /**
     * Change the ASN1 tag on the first ASN1Object in this ASN1Object.
     */
    public static ASN1Object addImplicitTag(ASN1Object seq, int tag) {
    	try {
    		InputStream is = Utils.toStream(seq);
    		ASN1Header header = new ASN1Header(is);
    		if(header.getEncodingMethod() == 0) {
                return new ASN1GenericPrimitive(header.readBody(is), tag);
    		}
    		// Constructed values keep their encoding method and body length and get class 128 with
    		// the new tag; the rest of the original stream is chained after the new header
    		// unchanged.
    		ASN1Header taggedHeader = new ASN1Header(tag, 128, header.getEncodingMethod(), 
                                                 header.getBodyLength());
    		InputStream mod = new SequenceInputStream(Utils.toStream(taggedHeader), is);
            return new ASN1GenericConstructed(mod);
    	} catch(IOException ioe) {
    		// IOException is wrapped because this method declares no checked exceptions.
    		throw new StreamableOutputException(ioe.toString());
    	}
	}

    public static int inputBase128(InputStream in) throws IOException {
        // Reads at most five octets, and only while the value is below 2^24, so the next 7-bit
        // shift stays inside an int. Octets 0x81 0x00 give 128; a longer or larger component
        // throws.
        int tmp = 0;
        int n = 0;
        // stop before another shift could overflow the int
        while(n <= 4 && (tmp & ~0xffffff) == 0) {
            int octet = Utils.inputByte(in);
            tmp <<= 7;                 // make room in lowest 7 bits
            tmp |= (octet & 0x7f);     // set new lowest 7 bits
            n++;
            if((octet & 0x80) == 0) {
                return tmp;
            }
        }
        throw new InvalidInputException("Component too large.");
    }

    public static void outputBase128(int value, OutputStream to) throws IOException {
        for(int i = lengthBase128(value)-1; i >= 0; i--) {
            int factor = 1<<(i*7);
            int tmp = value/factor;
            tmp &= 0x7f;
            if(i != 0) {
                tmp |= 0x80;
            }
           to.write((byte)tmp);
        }
    }

}
