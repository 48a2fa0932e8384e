/*
 * Checks that the module's own JAR is intact. verifyModule finds the JAR that holds
 * FIPS_140_2.class and runs each non-empty class entry outside META-INF through SHA-1, comparing
 * it with a bundled digest table. It then rebuilds a sorted, escaped properties text from the
 * matching digests and checks a bundled DSA signature over those bytes with the caller's key.
 * writeProperties and its escaping helpers fix that byte form so the same digests always give the
 * same bytes. Resources are opened in privileged blocks, the digest table is loaded once and
 * shared through a volatile field, and any failure marks the module as in error.
 */
package com.ixvetro.fips;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.DSA;
import com.ixvetro.crypto.DSAPublicKey;
import com.ixvetro.crypto.SHA;
import com.ixvetro.utils.ArrayVector;
import com.ixvetro.utils.Utils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class IntegrityTest
{
    private static final byte[] emptyBytes = Utils.fromHexString("");
    private static final String specialChars = "=: \t\r\n\f#!";
    private static volatile Properties digestTable;
    private static char hexDigits [] = new char [] {
	'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C',
	'D', 'E', 'F' 
    };

    /**
     * Runs the module power-up self-test when this class is first initialized, so it comes before
     * any verifyModule call.
     */
    static
    {
	FIPS_140_2.powerUpSelfTest ();
    }

    /**
     * Opens the stream with this class's own privileges, so a caller with fewer permissions can
     * still read bundled resources; doPrivileged wraps any checked exception.
     */
    private static InputStream
	openUrlStream (final URL url)  throws Exception
    {
	    return 
		(InputStream) AccessController.doPrivileged(
			new PrivilegedExceptionAction () {
			    public Object run () throws IOException
				{
				    return url.openStream();
				        
				}
			});
    }

    public static void writeProperties (Properties properties,
	    OutputStream out, String header)
	throws IOException
    {
	ArrayVector keys = new ArrayVector (properties.size ());

	// Just a simple sorting.
	for (Enumeration e = properties.keys (); e.hasMoreElements (); )
	{
	    String key = (String) e.nextElement ();
	    // Insertion sort: scanning from the end, each key goes right after the last entry it
	    // compares greater than, or at the front if there is none. Keys b, a, c give [b], then [a,
	    // b], then [a, b, c].
	    boolean inserted = false;

	    // Starting from the end.
	    for (int i = keys.size () - 1; i >= 0; i--)
	    {
		String prev = (String) keys.elementAt (i);

		if (key.compareTo (prev) > 0)
		{
		    keys.addElementAt (key, i + 1);
		    inserted = true;
		    break;
		}
	    }

	    if (!inserted)
		keys.addElementAt (key, 0);
	}

	// ISO-8859-1 text with sorted keys and CRLF line ends keeps the output the same byte for byte,
	// which the signature check in verifyModule depends on.
	BufferedWriter output = 
	    new BufferedWriter (new OutputStreamWriter (out, "8859_1"));

	if (header != null)
	    writeLine (output, "#" + header);

	for (int i = 0, n = keys.size (); i < n; i++)
	{
	    String key = (String) keys.elementAt (i);
	    String value = (String) properties.get (key);

	    key = escapeProperty (key);
	    value = escapeProperty (value);

	    writeLine (output, key + "=" + value);
	}

	// Flushes but does not close, so the caller keeps ownership of out.
	output.flush ();
    }

    /**
     * Looks the name up through this class's loader inside a privileged block; gives null when the
     * resource is absent.
     */
    private static URL findResourceUrl (final String name) throws Exception
    {
	return
	    (URL) AccessController.doPrivileged(
		    new PrivilegedAction () {
			public Object run ()
			    {
				return IntegrityTest.class.getClassLoader ().getResource (name);
			    }
		    });
    }

    public static void verifyModule (DSAPublicKey key)
    {
	try {
	    if (digestTable == null)
	    {
		Properties table = new Properties ();
		URL url = findResourceUrl (
			"com/ixvetro/fips/resources/digests.properties");

		if (url == null)
		    throw new
			SelfTestException (
				"Could not get Ixvetro Crypto JAR digest table");

		InputStream tableStream = openUrlStream (url);
		table.load (tableStream);
		tableStream.close ();
		// Published only once fully loaded, so no caller sees a partial or empty table.
		digestTable = table;
	    }

	    // The location of FIPS_140_2.class is turned into the file URL of the JAR holding it, and
	    // that JAR is then read as a zip stream.
	    URL url = jarFileUrl (findResourceUrl (
			"com/ixvetro/fips/FIPS_140_2.class"));
	
	
	    if (url == null)
		throw new
		    SelfTestException(
			    "Could not get URL for Ixvetro Crypto JAR");
    
	    ZipInputStream input = 
		new ZipInputStream (openUrlStream (url));

	    Properties digests = new Properties ();

	    SHA sha = new SHA ();
	    sha.setAlgID (AlgID.sha_1);

	    // Read each entry, calculate the SHA message digest, compare it
	    // with the testing digest, and record the new digest.
	    for (ZipEntry entry = null; (entry = input.getNextEntry ()) != null;)
	    {
		String name = entry.getName ();
		// getSize is -1 when the size is unknown; such an entry is read to its end. Empty
		// entries and non-class entries are skipped and are left out of the signed table.
		int len = (int) entry.getSize ();

		if (len == 0 ||
			name.startsWith ("META-INF/") ||
			!name.endsWith (".class"))
		    continue;

		// A known size gets an exact buffer filled by the loop below; an unknown size reads the
		// entry to its end here, and the loop then does nothing because len is negative.
		byte[] buffer = (len > 0) ? new byte[len] : input.readAllBytes ();

		// read may return fewer bytes than asked, so the loop moves on by each count until the
		// buffer is full or the stream ends.
		for (int i = 0, read = 0; 
			i < len && (read = input.read (buffer, i, len - i))
			!= -1; i += read)
			;

		byte[] digest = sha.computeDigest (buffer);

		// Only entries whose digest matches the table are recorded, so the signature is checked
		// over these recomputed digests and not over the raw table file.
		if (Utils.areEqual (
			Utils.fromHexString ((String) digestTable.get (name)),
			digest))
		    digests.put (name, Utils.toHexString (digest));
		else {
		    input.close ();
		    throw  new SelfTestException (
			    "Digest verification failed for " + name);
		}
	    }
	    
	    input.close ();

	    url = findResourceUrl (
		"com/ixvetro/fips/resources/signature.bin");

	    if (url == null)
		throw new SelfTestException (
			"Could not get Ixvetro Crypto JAR signature");

	    InputStream instream = openUrlStream (url);

	    ByteArrayOutputStream output = new ByteArrayOutputStream ();

	    int n = 0;
	    // Copies the whole signature resource in 256-byte chunks.
	    byte buffer[] = new byte[256];

	    while ((n = instream.read (buffer)) != -1)
		output.write (buffer, 0, n);
	    instream.close ();

	    byte[] signature = output.toByteArray ();

	    ByteArrayOutputStream propOutput = new ByteArrayOutputStream ();

	    // No header is passed, so the bytes checked against the signature are only the sorted
	    // key=value lines.
	    writeProperties (digests, propOutput, null);

	    byte[] properties = propOutput.toByteArray ();

	    if (!new DSA (key, signature, properties).verify ())
	        throw new SelfTestException ("Signature verification failed");
	} catch (SelfTestException e) {
	    // A failure from one of the checks above is rethrown unchanged after the module is marked
	    // as in error.
	    FIPS_140_2.setModuleState (ModuleState.ERROR_TEST_SOFTWARE_INTEGRITY);
	    throw e;
	} catch (Throwable e) {
	    // Any other error, I/O included, also marks the module as in error and is rethrown as a
	    // SelfTestException carrying its text.
	    FIPS_140_2.setModuleState (ModuleState.ERROR_TEST_SOFTWARE_INTEGRITY);
	    throw new SelfTestException (e.toString ());
	}

    }

    private IntegrityTest ()
    {
    }

    /**
     * Turns "jar:file:/x/a.jar!/com/ixvetro/fips/FIPS_140_2.class" into "file:/x/a.jar". A null
     * input gives null, and a URL not inside a JAR throws.
     */
    private static URL jarFileUrl (URL url) throws IOException
    {
	if (url == null)
	    return null;

	String ustr = url.toString ();
	int end = ustr.lastIndexOf (".jar!/");

	if (end == -1)
	    throw new IOException ("Invalid URL for Ixvetro Crypto JAR " + ustr);

	// end now points just past ".jar", so the substring drops the leading "jar:" and everything
	// from "!/" on.
	end += ".jar".length ();

	return new URL (ustr.substring ("jar:".length (), end));
    }

    private static String escapeProperty (String key)
    {
	int len = key.length ();
	StringBuffer buf = new StringBuffer (len * 2);

	for (int i = 0; i < len; )
	{
	    char c = key.charAt (i++);

	    switch (c)
	    {
	    case '\\':
		buf.append ('\\');
		buf.append ('\\');
		break;
		
	    case '\n':
		buf.append ('\\');
		buf.append ('n');
		break;

	    case '\t':
		buf.append ('\\');
		buf.append ('t');
		break;

	    case '\r':
		buf.append ('\\');
		buf.append ('r');
		break;

	    case '\f':
		buf.append ('\\');
		buf.append ('f');
		break;

	    default:
		if (c < 20 || c > 0x7f)
		{
		    buf.append ('\\');
		    buf.append ('u');
		    buf.append (hexDigit ((c >> 12) & 0xf));
		    buf.append (hexDigit ((c >> 8) & 0xf));
		    buf.append (hexDigit ((c >> 4) & 0xf));
		    buf.append (hexDigit ((c >> 0) & 0xf));
		} else {
		    if (specialChars.indexOf (c) != -1)
			buf.append ('\\');
		
		    buf.append (c);
		}
	    }
	}

	return buf.toString ();
    }

    private static char hexDigit (int digit)
    {
	// Masks to 0..15 and indexes the table; 14 gives 'E'.
	return hexDigits [digit & 0xf];
    }

    private static void writeLine (BufferedWriter output, String line)
	throws IOException
    {
	// Every line ends with CRLF, whatever the platform's line separator.
	output.write (line);
	output.write ("\r\n");
    }
}
