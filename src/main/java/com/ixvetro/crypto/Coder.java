package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
<P>This class is an abstract class implemented by <code>Cipher</code>.
Subclasses implement <code>encodeOp</code>, <code>decodeOp</code>, and <code>getBlockSize</code>;
<code>encode</code> and <code>decode</code> apply these one block at a time.
*/
public abstract class Coder
{
/**
 * Runs the power-up self test when this class is initialized.
 */
static
  {
  FIPS_140_2.powerUpSelfTest();
  }

protected Coder() {}

/**
Returns an ID for the algorithm which this Coder represents
*/
public abstract String algName();

/**
<P>Encodes a single block.
*/
public abstract byte[] encodeOp(byte[] ip) throws CoderException;

/**
<P>Decodes a single block.
*/
public abstract byte[] decodeOp(byte[] ip) throws CoderException;

/**
<P>Encodes the specified data starting at <code>offset</code> and ending at (<code>offset</code> + <code>length </code>-1),
returning the encoded data.
@param data data to encrypt
@param offset offset from which to start encoding
@param length length of the region to encode
@return encoded data
*/
public byte[] encode(byte[] data, int offset, int length) throws CoderException
  {
  FIPS_140_2.assertReadyState();
  byte[] ip = new byte[length];

  int blocksize=getBlockSize();

  byte[] currblock = new byte[blocksize];
  byte[] encval=new byte[blocksize];

  // The region is copied before any block is processed. A negative length fails at the allocation
  // above, and an out-of-range region fails here.
  System.arraycopy(data,offset,ip,0,length);

  // Example: with block size 8, length 24 gives three encodeOp calls and length 20 is rejected.
  // Length 0 passes and returns an empty array.
  if (ip.length%blocksize!=0) { throw new CoderException("Data size is not a multiple of block size"); }

  byte[] op = new byte[ip.length];

  int opix=0;

  while (opix<ip.length)
    {
    // currblock is reused for every block. Each result is copied into op before the next
    // overwrite, so encodeOp may even return currblock itself.
    System.arraycopy(ip,opix,currblock,0,blocksize);
    encval=encodeOp(currblock);
    // Only the first blocksize bytes of each result are kept. A shorter result throws
    // IndexOutOfBoundsException.
    System.arraycopy(encval,0,op,opix,blocksize);
    opix+=blocksize;
    }

  return op;
  }

/**
<P>Encodes the specified data, returning the encoded data.
@param data data to encode
@return encoded data
*/
public byte[] encode(byte[] data) throws CoderException
  {
  return encode(data,0,data.length);
  }

/**
<P>Decodes the specified data starting at <code>offset</code> and ending at (<code>offset</code> + <code>length </code>-1),
returning the decoded data.
@param data data to decrypt
@param offset offset from which to start decoding
@param length length of the region to decode
@return decoded data
*/
public byte[] decode(byte[] data, int offset, int length) throws CoderException
  {
  FIPS_140_2.assertReadyState();
  byte[] ip = new byte[length];

  int blocksize=getBlockSize();

  byte[] currblock = new byte[blocksize];
  byte[] encval=new byte[blocksize];

  System.arraycopy(data,offset,ip,0,length);

  // Same block-size rule and example as encode.
  if (ip.length%blocksize!=0) { throw new CoderException("Data size is not a multiple of block size"); }

  byte[] op = new byte[ip.length];

  int opix=0;

  while (opix<ip.length)
    {
    System.arraycopy(ip,opix,currblock,0,blocksize);
    // Mirrors encode block for block, calling decodeOp instead.
    encval=decodeOp(currblock);
    System.arraycopy(encval,0,op,opix,blocksize);
    opix+=blocksize;
    }

  return op;
  }

/**
<P>Decodes the specified data, returning the decoded data.
@param data data to decode
@return decoded data
*/
public byte[] decode(byte[] data) throws CoderException
  {
  return decode(data,0,data.length);
  }

/**
<P>Returns the size of the block on which this Coder operates.
*/
public abstract int getBlockSize();
}
