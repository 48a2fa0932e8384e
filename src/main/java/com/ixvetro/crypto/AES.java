/*
 * Implements the AES block cipher for 16-byte blocks with 128, 192 or 256-bit keys, in ECB or CBC
 * mode chosen by an algorithm identifier. The Galois-field, S-box, round-constant and combined
 * round tables are built once, when the class loads, and all instances share them. initialize
 * checks the key and identifier, sets the block and key sizes and the IV, then expands the key
 * into an encryption schedule and a decryption schedule. encryptBlock and decryptBlock then run
 * one table-driven round per schedule entry. erase wipes the schedules and sizes, so initialize
 * must be called again before further use.
 */
package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Keeps one key schedule per instance, plus state registers that each block call overwrites, so
 * one instance cannot process two blocks at the same time.
 */
public final class AES extends BlockCipher {
  // algorithm parameters
  private int rounds;          // number of cipher rounds

  private int keyWords;        // number of words in key
  private int blockWords;      // number of words in data block
  /**
   * For a 128-bit key this is (10+1)*4 = 44 words; round r uses entries 4r to 4r+3.
   */
  private int[] roundKeys;      // Nb(Nr+1) words
  /**
   * Byte copy of the final round's key words, so the last round can XOR byte by byte.
   */
  private byte  lastRoundKey[]; // Nb words
  /**
   * Same layout as roundKeys, but the middle rounds' words have InvMixColumns applied so that
   * decryption can use the invT tables directly.
   */
  private int[] invRoundKeys;   // Nb(Nr+1) words (pre-calculated for decryption)
  /**
   * Byte copy of invRoundKeys[0..3], which equal the first four words of the key itself.
   */
  private byte  invLastRoundKey[]; // Nb words

  // scratch values, only cleared by erase()
  private int scratch;
  private int spareCount;
  private int spareFlag;
  private int spareOffset;
  private int spareIndex;
  private int spareMode;

  private int workIndex;
  private int blockCounter;

  // internal state (operating registers)
  private int state0, state1, state2, state3;
  /**
   * invCipher keeps the previous round's state in these fields; encCipher uses locals with the
   * same names instead.
   */
  private int saved0, saved1, saved2, saved3;

  // buffers
  private int[] spareKeys ;

  /**
   * Entry i holds the round constant as the top byte of a word; index 0 is never written and stays
   * 0.
   */
  static final private int[] rcon=new int[30];

  static final private int[] sbox=new int[256];
  static final private int[] invSbox=new int[256];

  /**
   * Each encT entry merges SubBytes and one MixColumns column for one input byte; T1 to T3 are the
   * T0 word rotated right by 8, 16 and 24 bits.
   */
  static final private int[] encT0=new int[256];
  static final private int[] encT1=new int[256];
  static final private int[] encT2=new int[256];
  static final private int[] encT3=new int[256];

  static final private int[] invT0=new int[256];
  static final private int[] invT1=new int[256];
  static final private int[] invT2=new int[256];
  static final private int[] invT3=new int[256];

  static final private int[] invMixT0=new int[256];
  static final private int[] invMixT1=new int[256];
  static final private int[] invMixT2=new int[256];
  static final private int[] invMixT3=new int[256];

  /**
   * gfMulTable[i][j] is i multiplied by x^j in the field, so any product needs at most eight XORs
   * of these entries.
   */
  static private int[][] gfMulTable=new int[256][8];

  private ObjectOutputStream traceStream=null;

  // rebuild alg. id. based on current key and parameters.
  public AlgorithmIdentifier getAlgID() {
    // Each return path needs 4-word blocks and a 4, 6 or 8-word key; any other mode or size gives
    // null.
    FIPS_140_2.assertReadyState();
    if( blockWords!=4 ) return null;
    if( mode==CBC )
      switch( keyWords ) {
      // The CBC identifier carries the current IV, so a peer that receives it can decrypt from the
      // first block.
      case 4: return new CBCAlgorithmIdentifier(AlgID.aes128_CBC, getIV());
      case 6: return new CBCAlgorithmIdentifier(AlgID.aes192_CBC, getIV());
      case 8: return new CBCAlgorithmIdentifier(AlgID.aes256_CBC, getIV());
      }
    else if( mode==ECB )
      switch( keyWords ) {
      case 4: return AlgID.aes128_ECB;
      case 6: return AlgID.aes192_ECB;
      case 8: return AlgID.aes256_ECB;
      }
    return null;
  }

  /**
   * Precedence is an IV from the identifier, then an IV already held, then fresh random bytes of
   * block size; initialize clears iv beforehand, so the middle case does not reuse an IV from an
   * earlier key.
   */
  private void initIV(byte[] ivBytes) throws AlgorithmIdentifierException {
    try {
      if( ivBytes!=null )
        setIV(ivBytes);
      else 
        if( iv==null ) {
          // generate new iv        
          byte[] b=new byte[getBlockSize()];
          setIV(getRandomSource().randomBytes(b));
        } else setIV(iv);
    } catch( CipherException exp ) {
      throw new AlgorithmIdentifierException(exp.toString());
    }
  }

  private static void buildSbox() {
    int i,r,t;
    for( i=0;i<256;i++) {
      // The S-box entry is the field inverse of i (0 maps to 0) put through the affine map below.
      t=gfInverse(i);
      // Each set bit of t XORs in a rotated copy of the 5-bit pattern 0x1f (0x3e is it shifted
      // left once, 0xf1 rotated left four places, and so on), then the constant 0x63 is added.
      r=
	(((t)   &1) * 0x1f) ^
	(((t>>1)&1) * 0x3e) ^
	(((t>>2)&1) * 0x7c) ^
	(((t>>3)&1) * 0xf8) ^
	(((t>>4)&1) * 0xf1) ^
	(((t>>5)&1) * 0xe3) ^
	(((t>>6)&1) * 0xc7) ^
	(((t>>7)&1) * 0x8f) ^
	0x63
	;
      sbox[i]=r;
      // This fills every inverse slot only because the sbox values are a permutation of 0 to 255.
      invSbox[sbox[i]]=i;
    }
  }

  private static void buildGfTable() {
    for( int i=0; i<256; i++ ) {
      gfMulTable[i][0]=i;
      for( int j=1; j<8; j++ ) {
	int t=gfMulTable[i][j-1];
	// Multiplying by x is a left shift; when bit 7 was set, the 9-bit result is reduced with 0x1b
	// and masked, e.g. 0x80 becomes 0x1b.
	if( ((t>>7)&1)==0 ) gfMulTable[i][j]=t<<1;
	else gfMulTable[i][j]=(((t<<1)^0x1b))&0xff;
      }
    }
  }

  private static void buildInvMixTables() {
    for( int i=0; i<256; i++ ) {
      int a=i;
      byte o0=(byte) multiplyGF(a,0xe);
      byte o1=(byte) multiplyGF(a,0x9);
      byte o2=(byte) multiplyGF(a,0xd);
      byte o3=(byte) multiplyGF(a,0xb);
      // Row 0 of the InvMixColumns matrix is (0e,09,0d,0b); the other tables rotate that byte
      // order, so a word maps through all four as one column of the matrix.
      invMixT0[a]=Utils.bytesToWord( o0, o1, o2, o3 );
      invMixT1[a]=Utils.bytesToWord( o3, o0, o1, o2 );
      invMixT2[a]=Utils.bytesToWord( o2, o3, o0, o1 );
      invMixT3[a]=Utils.bytesToWord( o1, o2, o3, o0 );
    }
  }

  private static void buildEncTables() {
    for( int i=0; i<256; i++ ) {
      byte o0=(byte) sbox[i];
      byte o1=(byte) multiplyGF(sbox[i],2);
      byte o2=(byte) multiplyGF(sbox[i],3);
      // Column (2s, s, s, 3s), taken from the first MixColumns column applied to the S-box output
      // s.
      encT0[i]=Utils.bytesToWord(o1,o0,o0,o2);
      encT1[i]=Utils.bytesToWord(o2,o1,o0,o0);
      encT2[i]=Utils.bytesToWord(o0,o2,o1,o0);
      encT3[i]=Utils.bytesToWord(o0,o0,o2,o1);
    }
  }

  private static void buildInvTables() {
    for( int i=0; i<256; i++ ) {
      // Like the encryption tables, but each merges InvSubBytes with InvMixColumns, the order the
      // equivalent inverse cipher needs.
      byte o0=(byte) multiplyGF(invSbox[i],0xe);
      byte o1=(byte) multiplyGF(invSbox[i],0x9);
      byte o2=(byte) multiplyGF(invSbox[i],0xd);
      byte o3=(byte) multiplyGF(invSbox[i],0xb);
      invT0[i]=Utils.bytesToWord(o0,o1,o2,o3);
      invT1[i]=Utils.bytesToWord(o3,o0,o1,o2);
      invT2[i]=Utils.bytesToWord(o2,o3,o0,o1);
      invT3[i]=Utils.bytesToWord(o1,o2,o3,o0);
    }
  }

  private static void buildRcon() {
    int r=1;
    for( int i=2; i<=30; i++ ) {
      // r starts at 1 and doubles in the field, so rcon[1]=0x01000000, rcon[2]=0x02000000, and so
      // on, with 0x80 followed by 0x1b.
      rcon[i-1]=Utils.bytesToWord((byte)r, 0,0,0);
      r=multiplyGF(2,r&0xff);
    }
  }

  private static void initTables() {
    // Order matters: buildRcon and the table builders call multiplyGF, which reads gfMulTable, and
    // the encryption and inverse tables read sbox and invSbox.
    buildGfTable();
    buildRcon();
    buildSbox();
    buildEncTables();
    buildInvTables();
    buildInvMixTables();
  }

  /**
   * Returns the index of the top set bit, e.g. 3 for 8, and -1 for 0, which is how polyQuotient
   * knows to stop.
   */
  private static int highestBit( int x ) {
    int i=0;
    while( (x>>i)!=0 )
      i++;
    return i-1;
  }
  
  // polynomial multiplication over GF(2), without reduction
  private static int carrylessMultiply( int a, int b ) {
    int prod=0;
    for( int i=0; i<=highestBit(b); i++ )
      if( (((b>>i)&1)==0) ) continue;
      else 
	prod=prod^(a<<i);
    return prod;
  }

  // polynomial division over GF(2): returns the quotient dividend / divisor
  static private int polyQuotient(int divid, int divis) {
    int hdivid;
    int quo=0;
    // Each pass cancels the dividend's top bit; e.g. 0b1101 / 0b11 XORs in 0b1100, leaving 1 with
    // quotient 0b100, and stops because 1 has a lower degree than 0b11.
    while( (hdivid=highestBit(divid)-highestBit(divis))>=0 ) {
      divid^=divis<<hdivid;
      quo^=1<<hdivid;
    }
    return quo;
  }

  // slow, but it is only used while building the tables
  static private int multiplyGF( int a, int b ) {
    int prod=0;
    for( int i=0; i<8; i++) {
      // Sums the gfMulTable rows for each set bit of b; e.g. 0x57*0x13 uses bits 0, 1 and 4:
      // 0x57^0xae^0x07 = 0xfe.
      if( ((b>>i)&1)!=0) 
	prod^=gfMulTable[a][i];
    }
    return prod;
  }

  static private int rotWord(int x) {
    byte[] b = Utils.wordToBytes(x);
    // Rotates the word one byte to the left, e.g. 0x11223344 becomes 0x22334411, assuming Utils
    // keeps big-endian byte order.
    return Utils.bytesToWord(b[1], b[2], b[3], b[0]);
  }

  // apply s-box to 4 bytes in word.
  static private int subWord(int x) {
    byte a=(byte) (x>>24);
    byte b=(byte) (x>>16);
    byte c=(byte) (x>>8);
    byte d=(byte) x;
    a=(byte) sbox[a&0xff];
    b=(byte) sbox[b&0xff];
    c=(byte) sbox[c&0xff];
    d=(byte) sbox[d&0xff];
    // The masks stop the sign extension of the byte values from spilling into higher byte
    // positions.
    int x1=(d)&0xff;
    int x2=((c)&0xff)<<8;
    int x3=((b)&0xff)<<16;
    int x4=((a)&0xff)<<24;
    return x1|x2|x3|x4;
  }

  private void encCipher( byte[] plainData, int plainOffset, byte[] cipherData, int cipherOffset ) {
    // Input bytes form four big-endian column words, each XORed with the first round key (initial
    // AddRoundKey).
    state0=Utils.bytesToWord(plainData[plainOffset],plainData[plainOffset+1],plainData[plainOffset+2],plainData[plainOffset+3])^roundKeys[0];
    state1=Utils.bytesToWord(plainData[plainOffset+4],plainData[plainOffset+5],plainData[plainOffset+6],plainData[plainOffset+7])^roundKeys[1];
    state2=Utils.bytesToWord(plainData[plainOffset+8],plainData[plainOffset+9],plainData[plainOffset+10],plainData[plainOffset+11])^roundKeys[2];
    state3=Utils.bytesToWord(plainData[plainOffset+12],plainData[plainOffset+13],plainData[plainOffset+14],plainData[plainOffset+15])^roundKeys[3];

    for( int i=1; i<rounds; i++ ) {
      int saved0=state0;
      int saved1=state1;
      int saved2=state2;
      int saved3=state3;
      // The byte choice (top of word n, next byte of word n+1, and so on) carries out ShiftRows;
      // the four lookups then merge SubBytes and MixColumns before the round key is XORed in.
      state0=encT0[(saved0>>>24)&0xff]^encT1[(saved1>>>16)&0xff]^encT2[(saved2>>>8)&0xff]^encT3[saved3&0xff]^roundKeys[i*4+0];
      state1=encT0[(saved1>>>24)&0xff]^encT1[(saved2>>>16)&0xff]^encT2[(saved3>>>8)&0xff]^encT3[saved0&0xff]^roundKeys[i*4+1];
      state2=encT0[(saved2>>>24)&0xff]^encT1[(saved3>>>16)&0xff]^encT2[(saved0>>>8)&0xff]^encT3[saved1&0xff]^roundKeys[i*4+2];
      state3=encT0[(saved3>>>24)&0xff]^encT1[(saved0>>>16)&0xff]^encT2[(saved1>>>8)&0xff]^encT3[saved2&0xff]^roundKeys[i*4+3];
      // When a trace stream is set, the state after each middle round is written out; an I/O
      // failure aborts the block with an unchecked exception.
      if( traceStream!=null ) try {
	traceStream.writeObject(new int[] { state0, state1, state2, state3 });
      } catch( IOException exp ) {
	throw new RuntimeException("iv trace mode broken:  "+exp);
      }
    }
    // The last round has no MixColumns, so it uses the plain S-box with the same ShiftRows byte
    // choice and XORs lastRoundKey bytes.
    cipherData[cipherOffset+0]=(byte) (sbox[(state0>>>24)&0xff]^lastRoundKey[0]);
    cipherData[cipherOffset+1]=(byte) (sbox[(state1>>>16)&0xff]^lastRoundKey[1]);
    cipherData[cipherOffset+2]=(byte) (sbox[(state2>>>8)&0xff]^lastRoundKey[2]);
    cipherData[cipherOffset+3]=(byte) (sbox[(state3)&0xff]^lastRoundKey[3]);	
    cipherData[cipherOffset+4]=(byte) (sbox[(state1>>>24)&0xff]^lastRoundKey[4]);
    cipherData[cipherOffset+5]=(byte) (sbox[(state2>>>16)&0xff]^lastRoundKey[5]);
    cipherData[cipherOffset+6]=(byte) (sbox[(state3>>>8)&0xff]^lastRoundKey[6]);
    cipherData[cipherOffset+7]=(byte) (sbox[(state0)&0xff]^lastRoundKey[7]);
    cipherData[cipherOffset+8]=(byte) (sbox[(state2>>>24)&0xff]^lastRoundKey[8]);
    cipherData[cipherOffset+9]=(byte) (sbox[(state3>>>16)&0xff]^lastRoundKey[9]);
    cipherData[cipherOffset+10]=(byte) (sbox[(state0>>>8)&0xff]^lastRoundKey[10]);
    cipherData[cipherOffset+11]=(byte) (sbox[(state1)&0xff]^lastRoundKey[11]);
    cipherData[cipherOffset+12]=(byte) (sbox[(state3>>>24)&0xff]^lastRoundKey[12]);
    cipherData[cipherOffset+13]=(byte) (sbox[(state0>>>16)&0xff]^lastRoundKey[13]);
    cipherData[cipherOffset+14]=(byte) (sbox[(state1>>>8)&0xff]^lastRoundKey[14]);
    cipherData[cipherOffset+15]=(byte) (sbox[(state2)&0xff]^lastRoundKey[15]);
  }

  private void invCipher( byte[] cipherData,int cipherOffset,byte[] plainData,int plainOffset ) {
    // Decryption starts from the final round key; that entry was not transformed in expandKey, so
    // it equals the encryption key word.
    state0=Utils.bytesToWord(cipherData[cipherOffset],cipherData[cipherOffset+1],cipherData[cipherOffset+2],cipherData[cipherOffset+3])^invRoundKeys[rounds*4+0];
    state1=Utils.bytesToWord(cipherData[cipherOffset+4],cipherData[cipherOffset+5],cipherData[cipherOffset+6],cipherData[cipherOffset+7])^invRoundKeys[rounds*4+1];
    state2=Utils.bytesToWord(cipherData[cipherOffset+8],cipherData[cipherOffset+9],cipherData[cipherOffset+10],cipherData[cipherOffset+11])^invRoundKeys[rounds*4+2];
    state3=Utils.bytesToWord(cipherData[cipherOffset+12],cipherData[cipherOffset+13],cipherData[cipherOffset+14],cipherData[cipherOffset+15])^invRoundKeys[rounds*4+3];

    for( int i=rounds-1; i>0; i-- ) {
      saved0=state0;
      saved1=state1;
      saved2=state2;
      saved3=state3;
      // ShiftRows is reversed by reading the bytes from words n, n-1, n-2 and n-3; the invT
      // lookups merge InvSubBytes with InvMixColumns, which matches the transformed middle keys.
      state0=invT0[(saved0>>>24)&0xff]^invT1[(saved3>>>16)&0xff]^invT2[(saved2>>>8)&0xff]^invT3[saved1&0xff]^invRoundKeys[i*4+0];
      state1=invT0[(saved1>>>24)&0xff]^invT1[(saved0>>>16)&0xff]^invT2[(saved3>>>8)&0xff]^invT3[saved2&0xff]^invRoundKeys[i*4+1];
      state2=invT0[(saved2>>>24)&0xff]^invT1[(saved1>>>16)&0xff]^invT2[(saved0>>>8)&0xff]^invT3[saved3&0xff]^invRoundKeys[i*4+2];
      state3=invT0[(saved3>>>24)&0xff]^invT1[(saved2>>>16)&0xff]^invT2[(saved1>>>8)&0xff]^invT3[saved0&0xff]^invRoundKeys[i*4+3];
      if( traceStream!=null ) try {
	traceStream.writeObject(new int[] { state0, state1, state2, state3 });
      } catch( IOException exp ) {
	throw new RuntimeException("iv trace mode broken:  "+exp);
      }
    }

    // i=0
    plainData[plainOffset]=(byte) (invSbox[(state0>>>24)&0xff]^invLastRoundKey[0]);
    // The last step uses the plain inverse S-box and the untransformed first key words, which
    // turns the result back into plaintext.
    plainData[plainOffset+1]=(byte) (invSbox[(state3>>>16)&0xff]^invLastRoundKey[1]);
    plainData[plainOffset+2]=(byte) (invSbox[(state2>>>8)&0xff]^invLastRoundKey[2]);
    plainData[plainOffset+3]=(byte) (invSbox[(state1)&0xff]^invLastRoundKey[3]);
    plainData[plainOffset+4]=(byte) (invSbox[(state1>>>24)&0xff]^invLastRoundKey[4]);
    plainData[plainOffset+5]=(byte) (invSbox[(state0>>>16)&0xff]^invLastRoundKey[5]);
    plainData[plainOffset+6]=(byte) (invSbox[(state3>>>8)&0xff]^invLastRoundKey[6]);
    plainData[plainOffset+7]=(byte) (invSbox[(state2)&0xff]^invLastRoundKey[7]);
    plainData[plainOffset+8]=(byte) (invSbox[(state2>>>24)&0xff]^invLastRoundKey[8]);
    plainData[plainOffset+9]=(byte) (invSbox[(state1>>>16)&0xff]^invLastRoundKey[9]);
    plainData[plainOffset+10]=(byte) (invSbox[(state0>>>8)&0xff]^invLastRoundKey[10]);
    plainData[plainOffset+11]=(byte) (invSbox[(state3)&0xff]^invLastRoundKey[11]);
    plainData[plainOffset+12]=(byte) (invSbox[(state3>>>24)&0xff]^invLastRoundKey[12]);
    plainData[plainOffset+13]=(byte) (invSbox[(state2>>>16)&0xff]^invLastRoundKey[13]);
    plainData[plainOffset+14]=(byte) (invSbox[(state1>>>8)&0xff]^invLastRoundKey[14]);
    plainData[plainOffset+15]=(byte) (invSbox[(state0)&0xff]^invLastRoundKey[15]);
  }

  protected void encryptBlock( byte[] plainBuf,int plainPtr,byte[] cipherBuf,int cipherPtr ) throws CipherException {
    // Only 4-word (16-byte) blocks are implemented; both buffers need 16 bytes from the given
    // offsets. After erase, blockWords is 0 and this throws.
    if( blockWords==4 ) encCipher(plainBuf,plainPtr,cipherBuf,cipherPtr);
    else if( blockWords==6 ) throw new CipherException("not implemented for blocksize 192");
    else if( blockWords==8 ) throw new CipherException("not implemented for blocksize 256");
    else throw new CipherException("Invalid blocking parameter "+blockWords);
  }

  protected void decryptBlock( byte[] cipherBuf,int cipherPtr,byte[] plainBuf,int plainPtr ) throws CipherException {
    if( blockWords==4 ) invCipher(cipherBuf,cipherPtr,plainBuf,plainPtr);
    else if( blockWords==6 ) throw new CipherException("not implemented for blocksize 192");
    else if( blockWords==8 ) throw new CipherException("not implemented for blocksize 256");
    else throw new CipherException("Invalid blocksize "+blockWords);
  }

  private void configureSizes(int nb, int nk) {
    // Rejects any size but 4, 6 or 8 words before changing any field, so a bad call leaves the
    // object as it was.
    if( nb!=4 && nb!=6 && nb!=8 ) throw new IllegalArgumentException("invalid Nb value "+nb);
    if( nk!=4 && nk!=6 && nk!=8 ) throw new IllegalArgumentException("invalid Nk value "+nk);
    blockWords=nb;
    blockSize=4*nb;
    keyWords=nk;
    rounds=(nb==8||nk==8)?14:((nb==4&&nk==4)?10:12);
    // Old schedules are zeroed before being replaced, so discarded arrays do not keep key
    // material.
    if( roundKeys!=null ) Utils.setArray(roundKeys,0);
    if( invRoundKeys!=null ) Utils.setArray(invRoundKeys,0);
    if( lastRoundKey!=null ) Utils.setArray(lastRoundKey,(byte)0);
    if( invLastRoundKey!=null ) Utils.setArray(invLastRoundKey,(byte)0);
    // The arrays are sized from the new values, e.g. 60 words for a 256-bit key with 14 rounds.
    roundKeys=new int[(rounds+1)*nb];
    invRoundKeys=new int[(rounds+1)*nb];
    lastRoundKey=new byte[4*nb];
    invLastRoundKey=new byte[4*nb];
  }

  private static int gfInverse( int x ) {
    // integer version of 'extended gcd algorithm'
    int r0=283;
    int r1=x;
    int u0=0;
    int u1=1;
    int r2,u2;
    if( x==0 ) return 0;
    // Extended Euclid on polynomials: u tracks the factor of x, so when the remainder reaches 0
    // the previous remainder is 1 and u0 is x's inverse.
    while( r1!=0 ) {
      int t0=polyQuotient(r0,r1);
      r2=r0^(carrylessMultiply(r1,t0));
      u2=u0^(carrylessMultiply(u1,t0));
      r0=r1;
      r1=r2;
      u0=u1;
      u1=u2;
    }
    return u0;
  }

  private void expandKey(SymmetricKey k) throws InvalidKeyException {
    byte[] key=k.getRawKeyBytes();
    int nk; // set number of key words
    int len=key.length*8;
    if( len==128 )  nk=4;
    else if( len==192 ) nk=6;
    else if( len==256 ) nk=8;
    else nk=-1;
    if( nk<0 ) throw new InvalidKeyException("Invalid keysize "+len);
    // Resizes only when the key length differs from the current setting; through initialize,
    // checkKeySize has already made them agree.
    if( nk!=keyWords ) configureSizes(blockWords,nk);
    int i=0;
    int temp=0;
    while( i<blockWords*(rounds+1) ) {
      if( i<keyWords ) 
	roundKeys[i]=Utils.bytesToWord(key[4*i],key[4*i+1],key[4*i+2],key[4*i+3]);
      else {
	temp=roundKeys[i-1];
	// Every keyWords-th word gets RotWord, SubWord and a round constant; e.g. for AES-128, word 4
	// uses roundKeys[3] and rcon[1].
	if( (i%keyWords)==0 ) {
	  temp=subWord(rotWord(temp))^rcon[i/keyWords];
	} else if( nk>6&&((i%nk)==4) ) 
	    temp=subWord(temp);
	roundKeys[i]=roundKeys[i-keyWords]^temp;
      }
      // Only middle-round words get InvMixColumns; the first and last round keys are copied
      // unchanged, because invCipher XORs them outside the table rounds.
      if( i>=blockWords && i<blockWords*rounds ) {
	byte[] b=Utils.wordToBytes(roundKeys[i]);
	invRoundKeys[i]=invMixT0[b[0]&0xff]^invMixT1[b[1]&0xff]^invMixT2[b[2]&0xff]^invMixT3[b[3]&0xff];
      } else
	invRoundKeys[i]=roundKeys[i];
      i++;
    }
    // Copies the last round's words into bytes for the byte-wise final round of encryption.
    Utils.wordsToBytes(roundKeys,rounds*blockWords,lastRoundKey,0,blockWords);
    Utils.wordsToBytes(invRoundKeys,0,invLastRoundKey,0,blockWords);
  }

  public void initialize( AlgorithmIdentifier id, SymmetricKey key, Padding.ID padType, RandomBitsSource rbs ) throws AlgorithmIdentifierException, InvalidKeyException, CipherException {
    // Checks run before any field is changed, so a rejected key, padding or identifier leaves the
    // earlier setup in place.
    FIPS_140_2.assertReadyState();
    if( key==null ) throw new InvalidKeyException("Key cannot be null");
    ExportKeyLength.checkKeyLength(key,ExportKeyLength.AES);
    if( padType==null ) throw new CipherException("The paddingID parameter cannot be null");

    checkKeySize(id,key);

    // The random source is stored before configureFromAlgID, which may need to create a CBC IV.
    this.rbs=rbs;
    iv=null;
    configureFromAlgID(id);

    this.key=key;
    // The schedule is built only after configureFromAlgID has set the sizes that expandKey reads.
    expandKey((SymmetricKey)this.key);
    releaseOp();
    this.paddingID=padType;
  }

  // wipe internal buffers and switch, need re-init to work again
  public void erase() {
    super.erase();
    rounds = 0;
    keyWords = 0;
    blockWords = 0;
    super.blockSize = 0;

    // The arrays are zeroed but stay allocated; the next initialize replaces them through
    // configureSizes.
    Utils.setArray(roundKeys, 0);
    Utils.setArray( invRoundKeys, 0);
    Utils.setArray( lastRoundKey, (byte)0);
    Utils.setArray( invLastRoundKey, (byte)0);

    spareOffset=0;
    spareMode=0;
    scratch=0;
    spareCount=0;

    state0 = state1 = state2 = state3=0;

    workIndex = 0;
    spareIndex = 0;
    spareFlag = 0;
    blockCounter = 0;

    saved0 = saved1 = saved2 = saved3 = 0;

    // Drops the trace stream, so a later use of the object does not log round states.
    if( traceStream!=null )
      traceStream=null;
  }

  public AES() {
    super();
    // Defaults to ECB with a 128-bit size, so getKeySize and algName return values before
    // initialize is called.
    mode=ECB;
    configureSizes(4,4);
  }

  private void setTraceStream(ObjectOutputStream o) {
    traceStream=o;
  }
  
  public int getKeySize() {
    // Size in bytes, e.g. 16 for a 4-word key.
    return 4*keyWords;
  }

  // set up internal state from alg id.
  private void configureFromAlgID(AlgorithmIdentifier id) throws AlgorithmIdentifierException {
    // Each OID sets the mode and key size; the CBC branches also set the IV from the identifier,
    // or generate one when it carries none.
    if( id.getOID().equals(AlgID.aes128_ECB.getOID()) ) {
      mode=ECB;
      configureSizes(4,4);
    } else if( id.getOID().equals(AlgID.aes192_ECB.getOID()) ) {
      mode=ECB;
      configureSizes(4,6);
    } else if( id.getOID().equals(AlgID.aes256_ECB.getOID()) ) {
      mode=ECB;
      configureSizes(4,8);
    } else if( id.getOID().equals(AlgID.aes128_CBC.getOID()) ) {
      mode=CBC;
      configureSizes(4,4);
      initIV(CryptoUtils.getIV(id) );
    } else if( id.getOID().equals(AlgID.aes192_CBC.getOID()) ) {
      mode=CBC;
      configureSizes(4,6);
      initIV(CryptoUtils.getIV(id) );
    } else if( id.getOID().equals(AlgID.aes256_CBC.getOID()) ) {
      mode=CBC;
      configureSizes(4,8);
      initIV(CryptoUtils.getIV(id) );
    } else 
      throw new AlgorithmIdentifierException("Unknown (or unsupported) AES algorithm identifier "+id);
  }

  public String algName() {
    // Key size in bits, e.g. "AES-256" for 8 words, or "AES-0" after erase.
    return "AES-" + 32*keyWords;
  }

  // checks that the size of the given key matches the algorithm identifier, throws exception when not.
  private void checkKeySize(AlgorithmIdentifier id, SymmetricKey key) throws InvalidKeyException {		
    byte[] b=key.getRawKeyBytes();
    // An OID not in this list also ends here, so an unknown identifier fails with
    // InvalidKeyException before configureFromAlgID can report it.
    if
      ( 
       (id.getOID().equals(AlgID.aes128_ECB.getOID()) && b.length==16) ||
       (id.getOID().equals(AlgID.aes128_CBC.getOID()) && b.length==16) ||
       (id.getOID().equals(AlgID.aes192_ECB.getOID()) && b.length==24) ||
       (id.getOID().equals(AlgID.aes192_CBC.getOID()) && b.length==24) ||
       (id.getOID().equals(AlgID.aes256_ECB.getOID()) && b.length==32) ||
       (id.getOID().equals(AlgID.aes256_CBC.getOID()) && b.length==32)
       )
      return;
    throw new InvalidKeyException("Key size did not match size specified in the AlgorithmIdentifier");
  }

  public String toString() {
    return algName();
  }

  static { initTables(); }

}
