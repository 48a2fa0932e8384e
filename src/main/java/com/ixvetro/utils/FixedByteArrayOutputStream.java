package com.ixvetro.utils;

import com.ixvetro.fips.FIPS_140_2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream to which you can write bytes to a fixed size byte
 * array.  If the array is not full, you should take the elements of
 * the array up to the length reported by size().  You should be
 * warned that if your array can not hold the number of bytes you
 * attempt to write into it, an IOException is thrown.
 * @see java.io.ByteArrayOutputStream
 */
public class FixedByteArrayOutputStream extends OutputStream
{
  /**
   * The buffer where data is stored.
   */
  protected byte buf[];

  /**
   * The number of valid bytes in the buffer.
   */
  protected int count;

  /**
   * Once set, it stays set: reset() does not reopen the stream.
   */
  private boolean closed;

  static
  {
    FIPS_140_2.powerUpSelfTest();
  }

  /**
   * Creates a new fixed size byte array output stream.  The buffer
   * has the specified number of elements.  
   *  
   * @param size the initial size.
   */
  public FixedByteArrayOutputStream(int size) {
      // The buffer never grows; a negative size fails when the array is created.
      this(new byte[size]); 
  }

  /**
   * Creates a new byte array output stream that writes into the
   * given buffer.
   *  
   * @param buf the buffer
   */
  public FixedByteArrayOutputStream(byte buf[]) {
    super();
    if (buf == null)
    {
      throw new NullPointerException();
    }
    // The caller's array is written directly, not copied, so written bytes are visible in it.
    this.buf = buf; 
  }

  /**
   * Ensures the buffer has room for the given number of bytes.
   *  
   * @exception IOException if there is not enough space left.
   */
  private void ensureCapacity(int minCapacity)  throws IOException
  {
    // Comparing against the remaining space avoids adding to count. For example, with a 16-byte
    // buffer, count 10 and a request for 7, 7 > 6 throws.
    if (minCapacity > buf.length - count)
    {
      throw new IOException("insufficient space in buffer"); 
    }
  }

    /**
     * Determines whether or not the output stream is open.
     *
     * @exception IOException if the output stream is closed.
     */
    private void ensureOpen() throws IOException {
        if (closed) {
            throw new IOException("output stream closed");
        }
    }

    /**
     * Closes the output stream. After it is closed no data can be written.
     */
    public void close() throws IOException {
	closed = true;
    }

  /**
   * Writes the specified byte to this output stream.
   *
   * @param   b   the byte to be written.
   */
  public void write(int b) throws IOException
  {
    ensureOpen(); 
    ensureCapacity(1);
    buf[count++] = (byte)b;
  }

  /**
   * Writes <code>len</code> bytes from the specified byte array 
   * starting at offset <code>off</code> to this output stream.
   *
   * @param   b     the data.
   * @param   off   the start offset in the data.
   * @param   len   the number of bytes to write.
   */
  public void write(byte b[], int off, int len) throws IOException
  {
    ensureOpen(); 
    // The check comes before the copy, so a rejected write leaves the buffer and count unchanged.
    ensureCapacity(len);
    System.arraycopy(b, off, buf, count, len);
    count += len;
  }

  /**
   * Writes the complete contents of the given byte array to this
   * output stream.
   *
   * @param      b   the data.
   * @exception  IOException  if an I/O error occurs.
   */
  public void write(byte b[]) throws IOException {
    write(b, 0, b.length);
  }

  /**
   * Resets the <code>count</code> field of this byte array output
   * stream to zero, so that all currently accumulated output in the
   * output stream is discarded. The output stream can be used again,
   * reusing the already allocated buffer space. 
   */
  public void reset() 
  {
    // The old bytes stay in the buffer until they are overwritten.
    count = 0;
  }

  /**
   * Creates a newly allocated byte array. Its size is the current 
   * size of this output stream and the valid contents of the buffer
   * have been copied into it. 
   *
   * @return  the current contents of this output stream, as a byte array.
   */
  public byte[] toByteArray()
  {
    // Returns a copy of the first count bytes.
    byte newbuf[] = new byte[count];
    System.arraycopy(buf, 0, newbuf, 0, count);
    return newbuf; 
  }

  /**
   * Returns the number of valid bytes in the buffer.
   *
   * @return  the value of the <code>count</code> field. 
   */
  public int size()
  {
    return count;
  }

  /**
   * Returns the length of the underlying buffer.
   *
   */
  public int bufSize()
  {
    return buf.length;
  }

    /**
     * What is the byte array we are managing?  
     */ 
    public byte[] getBytes() 
    {
        // Returns the live buffer, not a copy, and only when it is exactly full, for example after
        // 16 bytes into a 16-byte buffer.
        if (count != buf.length) throw new IllegalStateException("getBytes only valid for full buffer");
        return buf; 
    }

}
