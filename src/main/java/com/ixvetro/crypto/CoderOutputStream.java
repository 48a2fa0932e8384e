package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
<P>A <code>CoderOutputStream</code> passes the data written to it through the Coder
attached to this stream before writing it to the underlying output stream.
@see CoderInputStream
*/
public class CoderOutputStream extends FilterOutputStream
{
/**
 * write checks only for ENCODE_MODE, so any other mode value decodes.
 */
public static final int DECODE_MODE = 0;
public static final int ENCODE_MODE = 1;

protected Coder coder;
protected byte[] buf;
protected int count;
/**
 * Defaults to encoding.
 */
protected int mode=ENCODE_MODE;

static
  {
  FIPS_140_2.powerUpSelfTest();
  }

/**
<P>Sets this stream to take plaintext data and encode it, or take encoded data and
decode it.
@param md <code>CoderOutputStream.DECODE_MODE</code> or <code>CoderOutputStream.ENCODE_MODE</code>
*/
public void setMode(int md) { mode=md; }

/**
<P>Creates a <code>CoderOutputStream</code> which writes its data to <code>stream</code>,
performing operations as specified by the passed in <code>coder</code>.
@param stream the stream to which this stream will write its output
@param coder the coder to use for the operations
*/
public CoderOutputStream(OutputStream stream, Coder coder)
  {
  super(stream);
  this.coder=coder;
  buf=new byte[this.coder.getBlockSize()];
  // count is the number of bytes buffered toward the next block.
  count=0;
  }

/**
<P>Buffers the next byte; each full block is processed and written to the underlying output stream.
@param b the next byte to write.
@exception IOException - if an I/O error occurs.
*/
public synchronized void write(int b) throws java.io.IOException
  {
  FIPS_140_2.assertReadyState();
  buf[count++]=(byte)b;
  try
    {
    if (count==coder.getBlockSize())
      {
      // count is reset before the coder runs. If encoding or writing fails, the buffered block is
      // discarded and the next byte starts a new block.
      count=0;
      // buf itself is passed to the coder and is refilled in place by later writes.
      if (mode==ENCODE_MODE) { out.write(coder.encodeOp(buf)); } else { out.write(coder.decodeOp(buf)); }
      }
    }
  
  catch (java.io.IOException me)
    {
    // I/O failures from the underlying stream pass through unchanged. Only CoderException is
    // wrapped.
    throw me;
    }
    
  catch (CoderException me) { throw new java.io.IOException(me.toString()); }
  
  }

/**
<P>Writes <code>len</code> bytes from the specified byte array
starting at offset <code>start</code> to this stream.  If <code>len</code>
is zero, then no bytes are written.
@param      b     the data.
@param      start the start offset of the data.
@param      len   the number of bytes to write.
@exception  IOException  if an I/O error occurs.
 */
public void write(byte[] b, int start, int len) throws java.io.IOException
  {
  int end=start+len;
  // Each byte goes through write(int), which sends every block as soon as it fills.
  for (int i=start;i<end;i++) { write(b[i]); }
  }

/**
<P>Flushes the underlying output stream.
@exception  IOException if a partial block is still buffered, or if an I/O error occurs.
*/
public synchronized void flush() throws java.io.IOException
  {
  // Example: with block size 8, writing 20 bytes sends two blocks and leaves 4 buffered, so flush
  // throws. FilterOutputStream.close calls flush, so close throws in the same case.
  if (count!=0) { throw new java.io.IOException("Data length not multiple of block size"); }
  out.flush();
  }

/**
<P>Returns the Coder serving this stream
*/
public Coder getCoder() { return coder; }

/**
<P>Returns the mode in use by this stream.
@return <code>CoderOutputStream.DECODE_MODE</code> or <code>CoderOutputStream.ENCODE_MODE</code>
*/
public int getMode() { return mode; }

}
