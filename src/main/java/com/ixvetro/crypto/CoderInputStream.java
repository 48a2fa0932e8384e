package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
<P>A <code>CoderInputStream</code> is an <code>InputStream</code> filter which passes
the data read from the underlying stream through the Coder attached to this stream.
@see CoderOutputStream
*/
public class CoderInputStream extends FilterInputStream
{
/**
 * read checks only for ENCODE_MODE, so any other mode value decodes.
 */
public static final int DECODE_MODE = 0;
public static final int ENCODE_MODE = 1;

protected Coder coder;
protected byte[] buf;
protected int count;
/**
 * Defaults to decoding.
 */
protected int mode=DECODE_MODE;

static
  {
  FIPS_140_2.powerUpSelfTest();
  }

/**
<P>Returns the number of bytes which may be read from this stream before
the underlying <code>InputStream</code> may block.
@return the number of bytes available for reading
*/
public synchronized int available() throws java.io.IOException
  {
  int bs=coder.getBlockSize();
  // count equal to the block size means the buffer is drained. Example: block size 8, count 3 and
  // 20 bytes available underneath gives 5 + 16 = 21. Partial blocks in the underlying stream are
  // not counted.
  return (bs-count)+(in.available()/bs)*bs;
  }

/**
<P>Sets this stream to read encoded data and decode it, or read plaintext data and
produce encoded data.
@param md <code>CoderInputStream.DECODE_MODE</code> or <code>CoderInputStream.ENCODE_MODE</code>
*/
public void setMode(int md) { mode=md; }

/**
<P>Creates a <code>CoderInputStream</code> which reads its data from <code>stream</code>,
performing operations as specified by the passed in <code>coder</code>.
@param stream the stream from which this stream will read its input
@param coder the coder to use for the operations
*/
public CoderInputStream(InputStream stream, Coder coder)
  {
  super(stream);
  this.coder=coder;
  buf=new byte[this.coder.getBlockSize()];
  // Starting count at the block size marks the buffer empty, so the first read fetches a block.
  count=this.coder.getBlockSize();
  }

/**
<P>Reads the next byte of processed data from the input stream. 
@exception IOException - if an I/O error occurs.
*/
public synchronized int read() throws java.io.IOException
  {
  FIPS_140_2.assertReadyState();
  // Buffered bytes are served first. The & 0xFF keeps values in 0..255, so only end of stream
  // returns -1.
  if (count<coder.getBlockSize()) return buf[count++]&0xFF;
  
  byte[] ip=new byte[coder.getBlockSize()];
  
  int bs=coder.getBlockSize();
  // Exactly one block is read, byte by byte. If the underlying stream ends partway through, -1 is
  // returned and the bytes read so far are not returned.
  for (int i=0;i<bs;i++)
    {
    int d=in.read();
    if (d==-1) { return -1; }
    ip[i]=(byte)d;
    }
  
  try
    {
    // The coder's result replaces buf. It must hold at least a block's worth of bytes, or the
    // indexing above goes out of range.
    if (mode==ENCODE_MODE) { buf=coder.encodeOp(ip); } else { buf=coder.decodeOp(ip); }
    // count is reset only after the coder succeeds. On CoderException, count still equals the
    // block size, so the next read fetches a fresh block.
    count=0;
    }
  
  catch (CoderException me) { throw new java.io.IOException(me.toString()); }
  
  return buf[count++]&0xFF;
  }

/**
<P>Reads up to <code>len</code> bytes of data from the input stream into
an array of bytes.  An attempt is made to read as many as
<code>len</code> bytes, but a smaller number may be read.  The number
of bytes actually read is returned as an integer.
@param      b     the buffer into which the data is read.
@param      off   the start offset of the data.
@param      len   the maximum number of bytes read.
@return     the total number of bytes read into the buffer, or
            <code>-1</code> if no byte was read. 
@exception IOException if an I/O error occurs.
*/
public int read(byte[] b, int off, int len) throws java.io.IOException
  {
  int rv;
  
  // Every byte goes through read(). The loop stops at end of stream, and -1 is returned only when
  // bytes were asked for and none was copied.
  for (rv=0;rv<len;rv++)
    {
    int d=read();
    if (d!=-1) { b[off+rv]=(byte)d; } else { break; }
    }
  
  return (rv!=0 || len==0)?rv:-1;
  }

/**
<P>Returns the Coder serving this stream
*/
public Coder getCoder() { return coder; }

/**
<P>Returns the mode in use by this stream.
@return <code>CoderInputStream.DECODE_MODE</code> or <code>CoderInputStream.ENCODE_MODE</code>
*/
public int getMode() { return mode; }

}
