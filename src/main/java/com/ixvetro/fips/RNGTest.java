/*
 * Continuous test on a random source's output. Bytes passed to testRandomBytes are grouped into
 * 4-byte blocks, and each completed block must differ from the one before it. initialize must run
 * first to seed the previous block from the source; otherwise testRandomBytes throws. A repeated
 * block or any other error sets ERROR_TEST_RNG_CONTINUOUS and throws SelfTestException. Methods
 * synchronize on the instance because both blocks are shared state.
 */
package com.ixvetro.fips;

import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.FixedByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;

public final class RNGTest
{
    public
    RNGTest (RandomBitsSource gen)
    {
	randomSource = gen;
    }

    public synchronized void
    testRandomByte (byte b)
    {
	testRandomBytes (new byte[] { b }, 0, 1);
    }

    public synchronized void
    testRandomBytes (byte[] value, int offset, int len)
    {
	if (FIPS_140_2.isSelfTestThread ())
	    // Ignore self-test random byte requests.
	    return;

	try {
	    if (offset < 0 || len < 0 || (offset + len) > value.length)
		throw new ArrayIndexOutOfBoundsException (
			"Invalid offset(" + offset + ") or length(" + 
			len + ")");

	    // Bytes that arrive while initialize is filling the previous block are not tested.
	    if (initializing)
		return;

	    if (previousBlock.size () < BLOCK_SIZE)
		throw new IllegalStateException ("RNGTest not initialized");

	    // For example, with 3 bytes buffered and len 6: 1 byte completes a block, which is
	    // compared and rolled over; 4 more fill and test a second block; the last byte stays
	    // buffered for the next call.
	    do {
		int cplen = Math.min (len, BLOCK_SIZE - 
			currentBlock.size ());

		if (cplen > 0)
		{
		    currentBlock.write (value, offset, cplen);

		    offset += cplen;
		    len -= cplen;
		}

		if (currentBlock.size () == BLOCK_SIZE)
		{
		    byte[] prev = previousBlock.getBytes ();
		    byte[] curr = currentBlock.getBytes ();

		    if (Utils.areEqual (prev, curr))
			throw new SelfTestException ("Continuous RNG " +
				"self-test failed");

		    // The block just checked becomes the reference for the next one.
		    previousBlock.reset ();
		    previousBlock.write (curr);
		    currentBlock.reset ();
		}
	    } while (len > 0);
	} catch (SelfTestException e) {
	    FIPS_140_2.setModuleState (ModuleState.ERROR_TEST_RNG_CONTINUOUS);
	    throw e;
	} catch (Throwable e) {
	    FIPS_140_2.setModuleState (ModuleState.ERROR_TEST_RNG_CONTINUOUS);
	    throw new SelfTestException (e.toString ());
	}
    }

    public synchronized void
    initialize ()
    {
	if (FIPS_140_2.isSelfTestThread ())
	    return;

	previousBlock.reset ();
	currentBlock.reset ();

	try {
	    // Init previous block to avoid retesting.
	    initializing = true;
	    // Takes one block straight from the source as the reference, so the first tested block has
	    // something to compare against.
	    previousBlock.write (randomSource.randomBytes (new byte [BLOCK_SIZE]));
	} catch (IOException e) {
	    FIPS_140_2.setModuleState (ModuleState.ERROR_TEST_RNG_CONTINUOUS);
	    throw new SelfTestException (e.toString ());
	} finally {
	    initializing = false;
	}
    }

    static
    {
	FIPS_140_2.powerUpSelfTest ();
    }

    private FixedByteArrayOutputStream previousBlock = 
	    new FixedByteArrayOutputStream (BLOCK_SIZE);
    private static final int BLOCK_SIZE = 4;
    private boolean initializing;
    private RandomBitsSource randomSource;
    private FixedByteArrayOutputStream currentBlock = 
	    new FixedByteArrayOutputStream (BLOCK_SIZE);
}
