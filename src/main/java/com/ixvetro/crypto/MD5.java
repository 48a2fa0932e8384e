/*
 * Computes MD5 digests incrementally: update calls copy message bytes into a 64-byte buffer held
 * in an MD5State, and each full buffer is packed into sixteen little-endian words and mixed into
 * the four-word chain by processBlock. computeCurrent first copies the state into workState. It
 * then pads the message, appends the bit length, runs the final block and writes the chain into
 * digestBits. Finally it swaps the two states, so the pre-padding state is live again and further
 * updates continue the same message. The update, init, clone and computeCurrent paths first call
 * FIPS_140_2.assertReadyState.
 */
package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
 * MD5 message digest,
 * once completed computes MD5 digest and stores it as 16 bytes in digestBits
 */
public final class MD5 extends MessageDigest
{
	/**
	 * Scratch state: computeCurrent copies the live state into it before padding and swaps the two
	 * afterwards, so the objects trade roles on each finalization.
	 */
	private MD5State workState;
	private MD5State state = new MD5State();

	public MD5()
	{
		workState = new MD5State();
		digestBits = new byte[16];
		digestValid = false;
	}

        @Override
	public String algName()
	{
		return "MD5";
	}
        @Override
	public int getDigestLength()
	{
		return 16;
	}

	@Override
	protected void setState(MessageDigest.MDState newState)
	{
		// The incoming state is copied into this digest's own object, so the caller keeps
		// newState; copyTo throws IllegalArgumentException when it is not an MD5State.
		newState.copyTo(state);
		digestValid = false;
	}

	@Override
	protected MessageDigest.MDState getState()
	{
		// Returns the live object, not a copy, so changing it changes this digest; after
		// computeCurrent's swap, state is a different object than the one handed out earlier.
		return state;
	}

        /**
         * returns a copy of this MD5 object,
         * the copy's initial state is the same as this object's current state
         */
        @Override
	public Object clone()
	{
		FIPS_140_2.assertReadyState();
		MD5 result = new MD5();
		// The clone has its own MD5State and digest array, so later updates on either object leave
		// the other alone; workState needs no copy because computeCurrent overwrites it.
		state.copyTo(result.state);
		System.arraycopy(digestBits, 0, result.digestBits, 0, digestBits.length);
    result.digestValid = digestValid;
		return result;
	}  

        /**
         * reinitializes the state
         */
        @Override
	public void init()
	{
		FIPS_140_2.assertReadyState();
		if (state!=null)
		{
			state.init();
		}  
    digestValid = false;
	}

        /**
         * compute the MD5 digest based upon the current state variable
         */
        @Override
	public void computeCurrent()
	{
		FIPS_140_2.assertReadyState();
		// bitCount is read from this snapshot below because the padding updates also add to
		// state.bitCount.
		state.copyTo(workState);
		byte[] dataBlock = state.buffer;
		int[] words = state.block;
		// Example for 3 message bytes: bufferPos goes to 4 after the 0x80 byte, 52 zero bytes
		// bring it to 56, and the eight length bytes below fill it to 64.
		padMessage();
		// The pre-padding length in bits is appended low byte first; for 3 bytes bitCount is 24,
		// giving 0x18 followed by seven zeros.
		update( (byte) workState.bitCount);
		update( (byte) (workState.bitCount >> 8) );
		update( (byte) (workState.bitCount >> 16) );
		update( (byte) (workState.bitCount >> 24) );
		update( (byte) (workState.bitCount >> 32) );
		update( (byte) (workState.bitCount >> 40) );
		update( (byte) (workState.bitCount >> 48) );
		update( (byte) (workState.bitCount >> 56) );
		// update(byte) only processes a full buffer when another byte arrives, so this last block,
		// now exactly 64 bytes, is packed and processed here.
		bytesToWords(dataBlock, words);
		processBlock();
    wordsToBytes(state.chain, digestBits);
    digestValid = true;
    // Swapping rather than copying makes the padded state the next scratch workState.
    MD5State finished = state;
    state = workState;  //go back to the state from before padding so updates can continue
		workState = finished;
		return;
	}

  /**
   * return 64
   */
  @Override
  public int blockSize()
  {
    return 64;
  } 
 
  /**
   * this method will take a single byte and update the current state,
   * processing the buffered block first when it is full
   */ 
  @Override
  public void update(byte b)
  {
    FIPS_140_2.assertReadyState();
    byte dataBlock[] = state.buffer;
    int words[] = state.block;
    // A full buffer waits until one more byte arrives, so bufferPos can rest at 64 between calls;
    // computeCurrent depends on this.
    if(state.bufferPos==64)
    {
      bytesToWords(dataBlock, words); 
      processBlock();
      state.bufferPos=0;
    } 
    dataBlock[state.bufferPos++] = b;
    // bitCount counts every byte passed in, including bytes still buffered.
    state.bitCount += 8;
    digestValid = false;
  }

  /**
   * this method will take mRem bytes of m starting at mPos and update the current state,
   * processing every 64 byte block as soon as it is filled
   */
  @Override
  public void update(byte m[], int mPos, int mRem)
  {
    FIPS_140_2.assertReadyState();
    digestValid = false;
    byte[] dataBlock = state.buffer;
    int[] words = state.block;
    // The whole length is added before buffering; the long cast keeps the shift from overflowing
    // int for large mRem. With mRem 0 the loop is skipped and only digestValid changes.
    state.bitCount += (long) mRem << 3;
    while(mRem > 0)
    {
      int spaceLeft = 64 - state.bufferPos;
      // A chunk that exactly fills the buffer takes the else branch and is processed at once.
      // Example: bufferPos 60 and mRem 10 copy 4 bytes, process the block, then buffer the other 6
      // at bufferPos 6. If bufferPos was left at 64, spaceLeft is 0 and that block is processed
      // before anything is copied.
      if(mRem < spaceLeft)
      {
        System.arraycopy(m, mPos, dataBlock, state.bufferPos, mRem);
        state.bufferPos += mRem;
        mRem = 0;
      }
      else
      {
        System.arraycopy(m, mPos, dataBlock, state.bufferPos, spaceLeft);
        mRem -= spaceLeft;
        mPos += spaceLeft;
        bytesToWords(dataBlock, words);
        processBlock();
        state.bufferPos=0;
      }
    }
  }

  /**
   * process one 64 byte block of the message stored in actual integers
   */
  private void processBlock()
  {
    // state.block must already hold the words of the current buffer, so each caller runs
    // bytesToWords first.
    int a = state.chain[0];
    int b = state.chain[1];
    int c = state.chain[2];
    int d = state.chain[3];
    
    // Each of the four rounds below uses all sixteen words once: round 1 in order 0 to 15, the
    // later rounds in permuted orders. The steps update a, d, c, b in turn.
    int[] dataBlock = state.block;

    /* Round 1 */
    a = roundF(a, b, c, d, dataBlock, 0, 7, 0xd76aa478);
    d = roundF(d, a, b, c, dataBlock, 1,12, 0xe8c7b756);
    c = roundF(c, d, a, b, dataBlock, 2,17, 0x242070db);
    b = roundF(b, c, d, a, dataBlock, 3,22, 0xc1bdceee);
    a = roundF(a, b, c, d, dataBlock, 4, 7, 0xf57c0faf);
    d = roundF(d, a, b, c, dataBlock, 5,12, 0x4787c62a);
    c = roundF(c, d, a, b, dataBlock, 6,17, 0xa8304613);
    b = roundF(b, c, d, a, dataBlock, 7,22, 0xfd469501);
    a = roundF(a, b, c, d, dataBlock, 8, 7, 0x698098d8);
    d = roundF(d, a, b, c, dataBlock, 9,12, 0x8b44f7af);
    c = roundF(c, d, a, b, dataBlock,10,17, 0xffff5bb1);
    b = roundF(b, c, d, a, dataBlock,11,22, 0x895cd7be);
    a = roundF(a, b, c, d, dataBlock,12, 7, 0x6b901122);
    d = roundF(d, a, b, c, dataBlock,13,12, 0xfd987193);
    c = roundF(c, d, a, b, dataBlock,14,17, 0xa679438e);
    b = roundF(b, c, d, a, dataBlock,15,22, 0x49b40821);

    /* Round 2 */
    a = roundG(a, b, c, d, dataBlock, 1, 5, 0xf61e2562);
    d = roundG(d, a, b, c, dataBlock, 6, 9, 0xc040b340);
    c = roundG(c, d, a, b, dataBlock,11,14, 0x265e5a51);
    b = roundG(b, c, d, a, dataBlock, 0,20, 0xe9b6c7aa);
    a = roundG(a, b, c, d, dataBlock, 5, 5, 0xd62f105d);
    d = roundG(d, a, b, c, dataBlock,10, 9, 0x02441453);
    c = roundG(c, d, a, b, dataBlock,15,14, 0xd8a1e681);
    b = roundG(b, c, d, a, dataBlock, 4,20, 0xe7d3fbc8);
    a = roundG(a, b, c, d, dataBlock, 9, 5, 0x21e1cde6);
    d = roundG(d, a, b, c, dataBlock,14, 9, 0xc33707d6);
    c = roundG(c, d, a, b, dataBlock, 3,14, 0xf4d50d87);
    b = roundG(b, c, d, a, dataBlock, 8,20, 0x455a14ed);
    a = roundG(a, b, c, d, dataBlock,13, 5, 0xa9e3e905);
    d = roundG(d, a, b, c, dataBlock, 2, 9, 0xfcefa3f8);
    c = roundG(c, d, a, b, dataBlock, 7,14, 0x676f02d9);
    b = roundG(b, c, d, a, dataBlock,12,20, 0x8d2a4c8a);

    /* Round 3 */
    a = roundH(a, b, c, d, dataBlock, 5, 4, 0xfffa3942);
    d = roundH(d, a, b, c, dataBlock, 8,11, 0x8771f681);
    c = roundH(c, d, a, b, dataBlock,11,16, 0x6d9d6122);
    b = roundH(b, c, d, a, dataBlock,14,23, 0xfde5380c);
    a = roundH(a, b, c, d, dataBlock, 1, 4, 0xa4beea44);
    d = roundH(d, a, b, c, dataBlock, 4,11, 0x4bdecfa9);
    c = roundH(c, d, a, b, dataBlock, 7,16, 0xf6bb4b60);
    b = roundH(b, c, d, a, dataBlock,10,23, 0xbebfbc70);
    a = roundH(a, b, c, d, dataBlock,13, 4, 0x289b7ec6);
    d = roundH(d, a, b, c, dataBlock, 0,11, 0xeaa127fa);
    c = roundH(c, d, a, b, dataBlock, 3,16, 0xd4ef3085);
    b = roundH(b, c, d, a, dataBlock, 6,23, 0x04881d05);
    a = roundH(a, b, c, d, dataBlock, 9, 4, 0xd9d4d039);
    d = roundH(d, a, b, c, dataBlock,12,11, 0xe6db99e5);
    c = roundH(c, d, a, b, dataBlock,15,16, 0x1fa27cf8);
    b = roundH(b, c, d, a, dataBlock, 2,23, 0xc4ac5665);

    /* Round 4 */
    a = roundI(a, b, c, d, dataBlock, 0, 6, 0xf4292244);
    d = roundI(d, a, b, c, dataBlock, 7,10, 0x432aff97);
    c = roundI(c, d, a, b, dataBlock,14,15, 0xab9423a7);
    b = roundI(b, c, d, a, dataBlock, 5,21, 0xfc93a039);
    a = roundI(a, b, c, d, dataBlock,12, 6, 0x655b59c3);
    d = roundI(d, a, b, c, dataBlock, 3,10, 0x8f0ccc92);
    c = roundI(c, d, a, b, dataBlock,10,15, 0xffeff47d);
    b = roundI(b, c, d, a, dataBlock, 1,21, 0x85845dd1);
    a = roundI(a, b, c, d, dataBlock, 8, 6, 0x6fa87e4f);
    d = roundI(d, a, b, c, dataBlock,15,10, 0xfe2ce6e0);
    c = roundI(c, d, a, b, dataBlock, 6,15, 0xa3014314);
    b = roundI(b, c, d, a, dataBlock,13,21, 0x4e0811a1);
    a = roundI(a, b, c, d, dataBlock, 4, 6, 0xf7537e82);
    d = roundI(d, a, b, c, dataBlock,11,10, 0xbd3af235);
    c = roundI(c, d, a, b, dataBlock, 2,15, 0x2ad7d2bb);
    b = roundI(b, c, d, a, dataBlock, 9,21, 0xeb86d391);

    // The block's result is added to the chain from before it; int addition wraps modulo 2^32.
    state.chain[0] += a;
    state.chain[1] += b;
    state.chain[2] += c;
    state.chain[3] += d;
  }

  private int assembleWord(byte b0, byte b1, byte b2, byte b3)
  {
    // b0 becomes the lowest byte, so the word is little-endian.
    int val = b0 & 0xff; 
    val |= (b1 & 0xff) << 8;
    val |= (b2 & 0xff) << 16;
    val |= (b3 & 0xff) << 24;
    return val;
  }

  /**
   * pack every 4 bytes (little-endian) into an integer word
   */
  private void bytesToWords(byte[] byteBlock, int[] words)
  {
    int j=0;
    // Sixteen words consume all 64 buffer bytes; bytes 01 02 03 04 become 0x04030201.
    for(int i=0; i<words.length; i++)
    {
      int val = byteBlock[j++] & 0xff; 
      val |= (byteBlock[j++] & 0xff) << 8;
      val |= (byteBlock[j++] & 0xff) << 16;
      val |= (byteBlock[j++] & 0xff) << 24;
      words[i]=val;
    } 
  }

  /**
   * unpack every integer word into 4 bytes (little-endian)
   */
  private void wordsToBytes(int[] words, byte[] byteBlock)
  {
    int j=0;
    for(int i=0; i<words.length; i++)
    {
      // The byte cast keeps only the low 8 bits, so each word is written low byte first.
      byteBlock[j++] = (byte)words[i]; 
      byteBlock[j++] = (byte)(words[i] >> 8);
      byteBlock[j++] = (byte)(words[i] >> 16);
      byteBlock[j++] = (byte)(words[i] >> 24);
    } 
  }

  /**
   * pad out a message in accordance to the MD5 padding algorithm
   */
  private void padMessage()
  {
  	// update(byte) processes a full buffer before storing, so after this marker bufferPos is
  	// between 1 and 64.
  	update((byte) 0x80);
  	// Past 56 there is no room for the 8 length bytes, so zeros fill this block and 56 more go
  	// into the next one. Example: bufferPos 60 adds 60 zeros: 4 complete the block, it is
  	// processed, and 56 follow. At exactly 56 no zeros are added.
  	if(state.bufferPos > 56)
    {
      update(new byte[64-state.bufferPos+56]);
  	}
    else if(state.bufferPos < 56)
    {
      update(new byte[56-state.bufferPos]);
  	}
  }

  /**
   * return the algorithm identifier of the MD5 digest
   */ 
  @Override
  public AlgorithmIdentifier getAlgID()
  {
    return AlgID.md5;
  }

  /**
   * 32-bit rotate left
   */
  private static int rotateLeft(int x, int n)
  {
    // The unsigned shift brings the bits pushed out on the left back in on the right; the shifts
    // used here are between 4 and 23.
    return (x<<n) | (x>>>(32-n));
  }

  /**
   * the FF function of MD5
   */
  private static int roundF(int a, int b, int c, int d, int[] x, int k, int s, int t)
  {
    // Each bit of the mix comes from c where b has a 1 and from d where b has a 0.
    int rnd = a + ((b & c) | (~b & d)) + x[k] + t;
    return b + rotateLeft(rnd, s);     
  }

  /**
   * the GG function of MD5
   */
  private static int roundG(int a, int b, int c, int d, int[] x, int k, int s, int t)
  {
    // Each bit comes from b where d has a 1 and from c where d has a 0.
    int rnd = a + ((b & d) | (c & ~d)) + x[k] + t;
    return b + rotateLeft(rnd, s);     
  }

  /**
   * the HH function of MD5
   */
  private static int roundH(int a, int b, int c, int d, int[] x, int k, int s, int t)
  {
    // The mix is the bitwise parity of b, c and d.
    int rnd = a + (b^c^d) + x[k] + t;
    return b + rotateLeft(rnd, s);     
  }

  /**
   * the II function of MD5
   */
  private static int roundI(int a, int b, int c, int d, int[] x, int k, int s, int t)
  {
    // The mix is c xor (b or not d).
    int rnd = a + (c^(b | ~d)) + x[k] + t;
    return b + rotateLeft(rnd, s);     
  }

  /**
   * the implementation of the MDState,
   * contains buffer and message block byte,
   * bitCount and bufferPos,
   * an integer array of A,B,C,D
   */
  final class MD5State extends MessageDigest.MDState
  {
    /**
     * Message bytes not yet mixed into chain.
     */
    byte[] buffer = new byte[64];
    /**
     * Count of buffered bytes, 0 to 64; 64 marks a full block awaiting processing.
     */
    int bufferPos;
    long bitCount;
    /**
     * Word form of buffer, rebuilt before every processBlock, which is why copyTo does not copy
     * it.
     */
    int[] block = new int[16];
    /**
     * Running hash value, and after finalization the source of the digest bytes.
     */
    int[] chain = new int[4];

    MD5State()
    {
      init();
    }
    /**
     * return a clone of this object
     */ 
    public Object clone()
    {
      FIPS_140_2.assertReadyState();
      MD5State result = new MD5State();
      this.copyTo(result);
      return result;
    }
	
    public void copyTo(MessageDigest.MDState dst)
    {
      FIPS_140_2.assertReadyState();
      // Requires the exact MD5State class; any other MDState is rejected.
      if (this.getClass()!=dst.getClass())
			{
				throw new IllegalArgumentException("MD5State required");
			}
      MD5State dstState = (MD5State) dst;
      dstState.bitCount = this.bitCount;
      dstState.bufferPos = this.bufferPos;
      System.arraycopy(this.buffer, 0, dstState.buffer, 0, 64);
      System.arraycopy(this.chain, 0, dstState.chain, 0, 4);
    }	    

    /**
     * initialize this MD5State object
     */
    public void init()
    {
      FIPS_140_2.assertReadyState();
      // These are the standard MD5 initial chain values.
      chain[0] = 0x67452301;
      chain[1] = 0xefcdab89;
      chain[2] = 0x98badcfe;
      chain[3] = 0x10325476;
      // Old buffer bytes stay in place but are ignored, because bufferPos 0 overwrites them.
      bufferPos = 0;
      bitCount = 0;
    }
  }
}
