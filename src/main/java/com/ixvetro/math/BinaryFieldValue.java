/*
 * Represents polynomials over GF(2) as big-endian byte arrays, with bit i of the array as the
 * coefficient of x^i, and does the arithmetic of binary fields on them. That covers XOR addition,
 * comb multiplication, table-driven squaring, long-division remainders, fast reduction by a
 * trinomial or pentanomial field, Euclidean gcd and inversion, and an irreducibility test. Each
 * constructor caches degree as the index of the highest set bit, -1 for zero, and testBit,
 * multiply and modInverse rely on it. The private constructor adopts arrays built by the caller
 * after trimming leading zero bytes; the public byte constructor copies its input unless that
 * input is all zero.
 */
package com.ixvetro.math;

import com.ixvetro.crypto.ECC;
import com.ixvetro.utils.Utils;

public class BinaryFieldValue extends FieldValue {
  public static final BinaryFieldValue BINARY_ZERO_VALUE;
  /**
   * lowBitMasks[n] keeps the n low bits of a byte, so it clears bit n and every bit above it
   * within that byte.
   */
  private static final int[] lowBitMasks = new int[] { 0, 1, 3, 7, 15, 31, 63, 127 };
  /**
   * bitMasks[n] is the single bit n of a byte; the static block assigns it only after
   * BINARY_ZERO_VALUE has been built.
   */
  private static final int[] bitMasks;
  // squareTable[b] holds the 16-bit spread of byte b, i.e. its square as a binary polynomial
  private static final int[] squareTable = new int[256];
  int degree;
  /**
   * Bit i of the polynomial is bit (i & 7) of the byte that sits i >> 3 places from the end of the
   * array.
   */
  byte[] polynomialBytes;
  
  /**
   * Indexes below zero or above degree report false, so multiply can read nibbles past the top bit
   * without any bounds checks.
   */
  public boolean testBit(int index) {
    if (index > this.degree || index < 0) 
      return false; 
    return ((this.polynomialBytes[this.polynomialBytes.length - 1 - (index >> 3)] & bitMasks[index & 0x7]) != 0);
  }
  
  /**
   * Extended Euclid in GF(2)[x] by shift and XOR: p_1 and p_2 start as this and the modulus, a_1
   * and a_2 as 1 and 0. Each step keeps a_n * this congruent to p_n modulo the argument. When p_1
   * falls to degree 0, meaning the constant 1, a_1 is the inverse. If p_1 becomes zero instead,
   * the two values share a factor.
   */
  public FieldValue modInverse(FieldValue fieldValue) {
    BinaryFieldValue that = (BinaryFieldValue) fieldValue;
    int k = that.polynomialBytes.length;
    // Padding both operands to one common length lets the byte-wise shifts below index them in
    // step.
    int len = Math.max(this.polynomialBytes.length, k);
    byte[] p_1 = new byte[len];
    System.arraycopy(this.polynomialBytes, 0, p_1, p_1.length - this.polynomialBytes.length, this.polynomialBytes.length);
    byte[] p_2 = new byte[len];
    System.arraycopy(that.polynomialBytes, 0, p_2, p_2.length - k, k);
    byte[] a_1 = new byte[len];
    a_1[len - 1] = 1;
    byte[] a_2 = new byte[len];
    byte[] save = new byte[len];
    int i = this.degree;
    while (i != 0) {
      int j = i - highestBitIndex(p_2);
      // When p_2 has the higher degree, the pairs swap roles, so the shift j is never negative.
      if (j < 0) {
        System.arraycopy(p_1, 0, save, 0, len);
        System.arraycopy(p_2, 0, p_1, 0, len);
        System.arraycopy(save, 0, p_2, 0, len);
        System.arraycopy(a_1, 0, save, 0, len);
        System.arraycopy(a_2, 0, a_1, 0, len);
        System.arraycopy(save, 0, a_2, 0, len);
        j = -j;
      } 
      // The shift j splits into m whole bytes and l leftover bits, and r pulls the spill-over bits
      // from the next byte. When l is 0, the shift of 8 adds nothing. For example, j = 11 gives m
      // = 1, l = 3 and r = 5.
      int m = j >> 3;
      int l = j & 0x7;
      int r = 8 - l;
      // p_1 ^= p_2 << j and a_1 ^= a_2 << j
      p_1[len - m - 1] = (byte)(p_1[len - m - 1] ^ p_2[len - 1] << l);
      a_1[len - m - 1] = (byte)(a_1[len - m - 1] ^ a_2[len - 1] << l);
      for (int idx = len - m - 2; idx >= 0; idx--) {
        p_1[idx] = (byte)(p_1[idx] ^ (p_2[m + idx] << l | (p_2[m + 1 + idx] & 0xFF) >>> r));
        a_1[idx] = (byte)(a_1[idx] ^ (a_2[m + idx] << l | (a_2[m + 1 + idx] & 0xFF) >>> r));
      } 
      // XORing in p_2 << j cancels the top bit of p_1, so the degree of p_1 drops on every round.
      i = highestBitIndex(p_1);
      if (i == -1)
        throw new ArithmeticException("These two numbers are not relative prime."); 
    } 
    return new BinaryFieldValue(a_1, true);
  }
  
  /**
   * Addition in GF(2)[x] is coefficient-wise XOR, so no carries arise.
   */
  public FieldValue add(FieldValue fieldValue) {
    BinaryFieldValue that = (BinaryFieldValue)fieldValue;
    return new BinaryFieldValue(Utils.xor(this.polynomialBytes, that.polynomialBytes), true);
  }
  
  /**
   * Adds 2^e for each exponent e, so {163, 7, 6, 3, 0} gives x^163 + x^7 + x^6 + x^3 + 1.
   */
  public BinaryFieldValue(int[] m) {
    BigInt val = ECC.ZERO;
    for (int i = m.length - 1; i >= 0; i--)
      val = val.add(ECC.ONE.shiftLeft(m[i])); 
    this.polynomialBytes = Utils.toByteArray(val);
    this.degree = highestBitIndex(this.polynomialBytes);
  }
  
  private static boolean hasBit(byte[] bytearray, int index) {
    if (index > highestBitIndex(bytearray) || index < 0)
      return false; 
    return ((bytearray[bytearray.length - 1 - (index >> 3)] & bitMasks[index & 0x7]) != 0);
  }
  
  /**
   * In characteristic 2 every element is its own negative, so this returns an equal value built
   * from copied bytes.
   */
  public FieldValue negate() {
    return new BinaryFieldValue(this.polynomialBytes);
  }
  
  static {
    // This runs before bitMasks is assigned, which works because highestBitIndex returns -1 on a
    // value with no nonzero byte before it reads bitMasks.
    BINARY_ZERO_VALUE = new BinaryFieldValue(ECC.ZERO);
    bitMasks = (new int[] { 1, 2, 4, 8, 16, 32, 64, 128 });
    // Each entry is the carry-less product i * i, formed by XORing i shifted by every set bit
    // position. Cross terms cancel in pairs, so bit n moves to bit 2n. For example, i = 3 gives 3
    // ^ 6 = 5, that is (x + 1)^2 = x^2 + 1.
    for (int i = 255; i >= 0; i--) {
      int square = 0;
      for (int idx = 7; idx >= 0; idx--) {
        if ((i & bitMasks[idx]) != 0)
          square ^= i << idx; 
      } 
      squareTable[i] = square;
    } 
  }
  
  /**
   * Reduces by the field polynomial, folding whole bytes rather than single bits, and only copies
   * values whose degree is already below m. A positive getK() selects the trinomial branch;
   * otherwise getK_1, getK_2 and getK_3 define a pentanomial.
   */
  public FieldValue mod(Field mod) {
    BinaryField _mod = (BinaryField)mod;
    int m = _mod.getM();
    if (this.degree < m)
      return new BinaryFieldValue(this.polynomialBytes); 
    byte[] tempValue = this.polynomialBytes.clone();
    // This is the index of the byte that holds bit m. For example, m = 163 in a 42-byte array
    // gives 41 - 20 = 21, where bit m is bit 3 of that byte.
    int curIndex = this.polynomialBytes.length - 1 - (m >> 3);
    int k = _mod.getK();
    if (k > 0) {
      // trinomial reduction: x^m + x^k + 1
      int m_k = m - k;
      int m_k_q = m_k >> 3;
      int m_k_r = m_k & 0x7;
      int m_q = m >> 3;
      int m_r = m & 0x7;
      int i = 0;
      // Uses x^m = x^k + 1: each nonzero byte above curIndex is XORed back in shifted down by m -
      // k bits and by m bits, spilling into the following byte, and is then zeroed. Working
      // downward from the top byte means bits folded into lower bytes still above curIndex get
      // folded on later passes.
      while (i < curIndex) {
        byte tb = tempValue[i];
        if (tb != 0) {
          tempValue[m_k_q + 1] = (byte)(tempValue[m_k_q + 1] ^ tb << 8 - m_k_r);
          tempValue[m_k_q] = (byte)(tempValue[m_k_q] ^ (tb & 0xFF) >>> m_k_r);
          tempValue[m_q + 1] = (byte)(tempValue[m_q + 1] ^ tb << 8 - m_r);
          tempValue[m_q] = (byte)(tempValue[m_q] ^ (tb & 0xFF) >>> m_r);
          tempValue[i] = 0;
        } 
        i++;
        m_k_q++;
        m_q++;
      } 
      // Bits of the curIndex byte at or above m stand for r * x^m, which becomes r * x^k + r. They
      // are XORed in at bit k and at bit 0 and then cleared. When m is a multiple of 8,
      // lowBitMasks[0] clears the whole byte.
      byte r = (byte)((tempValue[curIndex] & 0xFF) >>> (m & 0x7));
      if (r != 0) {
        int q = k >> 3;
        int r1 = k & 0x7;
        tempValue[this.polynomialBytes.length - 1 - q] = (byte)(tempValue[this.polynomialBytes.length - 1 - q] ^ r << r1);
        tempValue[this.polynomialBytes.length - 2 - q] = (byte)(tempValue[this.polynomialBytes.length - 2 - q] ^ (r & 0xFF) >>> 8 - r1);
        tempValue[this.polynomialBytes.length - 1] = (byte)(tempValue[this.polynomialBytes.length - 1] ^ r);
        tempValue[curIndex] = (byte)(tempValue[curIndex] & lowBitMasks[m & 0x7]);
      } 
    } else {
      // pentanomial reduction: x^m + x^k_3 + x^k_2 + x^k_1 + 1
      int k_1 = _mod.getK_1();
      int k_2 = _mod.getK_2();
      int k_3 = _mod.getK_3();
      int m_q = m >> 3;
      int m_r = m & 0x7;
      int m_k_q = m - k_1 >> 3;
      int m_k_r = m - k_1 & 0x7;
      int m_k2_q = m - k_2 >> 3;
      int m_k2_r = m - k_2 & 0x7;
      int m_k3_q = m - k_3 >> 3;
      int m_k3_r = m - k_3 & 0x7;
      int i = 0;
      while (i < curIndex) {
        byte tb = tempValue[i];
        if (tb != 0) {
          tempValue[m_k3_q + 1] = (byte)(tempValue[m_k3_q + 1] ^ tb << 8 - m_k3_r);
          tempValue[m_k3_q] = (byte)(tempValue[m_k3_q] ^ (tb & 0xFF) >>> m_k3_r);
          tempValue[m_k2_q + 1] = (byte)(tempValue[m_k2_q + 1] ^ tb << 8 - m_k2_r);
          tempValue[m_k2_q] = (byte)(tempValue[m_k2_q] ^ (tb & 0xFF) >>> m_k2_r);
          tempValue[m_k_q + 1] = (byte)(tempValue[m_k_q + 1] ^ tb << 8 - m_k_r);
          tempValue[m_k_q] = (byte)(tempValue[m_k_q] ^ (tb & 0xFF) >>> m_k_r);
          tempValue[m_q + 1] = (byte)(tempValue[m_q + 1] ^ tb << 8 - m_r);
          tempValue[m_q] = (byte)(tempValue[m_q] ^ (tb & 0xFF) >>> m_r);
          tempValue[i] = 0;
        } 
        i++;
        m_k3_q++;
        m_k2_q++;
        m_k_q++;
        m_q++;
      } 
      byte r = (byte)((tempValue[curIndex] & 0xFF) >>> (m & 0x7));
      if (r != 0) {
        int q = k_3 >> 3;
        int r1 = k_3 & 0x7;
        tempValue[this.polynomialBytes.length - 1 - q] = (byte)(tempValue[this.polynomialBytes.length - 1 - q] ^ r << r1);
        tempValue[this.polynomialBytes.length - 2 - q] = (byte)(tempValue[this.polynomialBytes.length - 2 - q] ^ (r & 0xFF) >>> 8 - r1);
        q = k_2 >> 3;
        r1 = k_2 & 0x7;
        tempValue[this.polynomialBytes.length - 1 - q] = (byte)(tempValue[this.polynomialBytes.length - 1 - q] ^ r << r1);
        tempValue[this.polynomialBytes.length - 2 - q] = (byte)(tempValue[this.polynomialBytes.length - 2 - q] ^ (r & 0xFF) >>> 8 - r1);
        q = k_1 >> 3;
        r1 = k_1 & 0x7;
        tempValue[this.polynomialBytes.length - 1 - q] = (byte)(tempValue[this.polynomialBytes.length - 1 - q] ^ r << r1);
        tempValue[this.polynomialBytes.length - 2 - q] = (byte)(tempValue[this.polynomialBytes.length - 2 - q] ^ (r & 0xFF) >>> 8 - r1);
        tempValue[this.polynomialBytes.length - 1] = (byte)(tempValue[this.polynomialBytes.length - 1] ^ r);
        tempValue[curIndex] = (byte)(tempValue[curIndex] & lowBitMasks[m & 0x7]);
      } 
    } 
    return new BinaryFieldValue(tempValue, true);
  }
  
  /**
   * Long division returning a mod b in b.length bytes. For i from deg a - deg b down to 0,
   * whenever bit i + deg b is set, it XORs in b * x^i. For example, a = 0x08 (x^3) and b = 0x07: i
   * = 1 gives 0x08 ^ 0x06 with bit 3 cleared, which is 0x06. Then i = 0 gives 0x06 ^ 0x03 with bit
   * 2 cleared, which is 0x01.
   */
  private static byte[] remainder(byte[] a, byte[] b) {
    int top = highestBitIndex(b);
    int m = highestBitIndex(a);
    int q = top >> 3;
    int r = top & 0x7;
    if (m < top)
      return a.clone(); 
    // byteArrays[n] holds the divisor without its leading bit, shifted left by n
    byte[] byteArrays[] = new byte[8][];
    // Cloning keeps the caller's divisor intact while its leading bit is cleared; the loop below
    // removes that bit directly.
    b = b.clone();
    b[b.length - q - 1] = (byte)(b[b.length - q - 1] & lowBitMasks[r]);
    // Keeps only the bytes the lower terms need. When b is a single bit, -1 / 8 + 1 still yields
    // one zero byte.
    byteArrays[0] = new byte[highestBitIndex(b) / 8 + 1];
    System.arraycopy(b, b.length - (byteArrays[0]).length, byteArrays[0], 0, (byteArrays[0]).length);
    byteArrays[1] = shiftLeft(byteArrays[0], 1);
    byteArrays[2] = shiftLeft(byteArrays[0], 2);
    byteArrays[3] = shiftLeft(byteArrays[0], 3);
    byteArrays[4] = shiftLeft(byteArrays[0], 4);
    byteArrays[5] = shiftLeft(byteArrays[0], 5);
    byteArrays[6] = shiftLeft(byteArrays[0], 6);
    byteArrays[7] = shiftLeft(byteArrays[0], 7);
    byte[] tempValue = a.clone();
    for (int i = m - top; i >= 0; i--) {
      if (hasBit(tempValue, i + top)) {
        int m_q = i >> 3;
        int m_r = i & 0x7;
        // This is where the table entry starts, so that its last byte lands i >> 3 bytes from the
        // end.
        int max = tempValue.length - (byteArrays[m_r]).length - m_q;
        for (int j = 0; j < (byteArrays[m_r]).length; j++) {
          tempValue[max] = (byte)(tempValue[max] ^ byteArrays[m_r][j]); 
          max++;
        }
        tempValue[tempValue.length - 1 - ((i + top) >> 3)] = (byte)(tempValue[tempValue.length - 1 - ((i + top) >> 3)] ^ bitMasks[(i + top) & 0x7]);
      } 
    } 
    // The remainder's degree is below top, so the last b.length bytes of tempValue hold all of it.
    byte[] reminder = new byte[b.length];
    System.arraycopy(tempValue, tempValue.length - reminder.length, reminder, 0, reminder.length);
    return reminder;
  }
  
  private BinaryFieldValue(byte[] a, boolean isCopy) {
    this.polynomialBytes = trimLeadingZeros(a, isCopy);
    this.degree = highestBitIndex(this.polynomialBytes);
  }
  
  /**
   * With isCopy false, a new array is returned even when nothing is trimmed. An all-zero array
   * comes back unchanged either way.
   */
  private static byte[] trimLeadingZeros(byte[] a, boolean isCopy) {
    int pos;
    for (pos = 0; pos < a.length && a[pos] == 0; pos++);
    if (pos < a.length && (!isCopy || pos > 0)) {
      byte[] b = new byte[a.length - pos];
      System.arraycopy(a, pos, b, 0, b.length);
      return b;
    } 
    return a;
  }
  
  public BinaryFieldValue(BigInt bi) {
    this(Utils.toByteArray(bi));
  }
  
  /**
   * Checks that gcd(x^(2^i) + x, this) is 1 for i from 1 to degree/2. Every irreducible factor of
   * degree i divides x^(2^i) + x, so passing all checks rules out any factor of degree up to half
   * the degree. Each pass squares xPower once and reduces it through mod(FieldValue).
   */
  public boolean isIrreducible() {
    BinaryFieldValue x = new BinaryFieldValue(new int[] { 1 });
    BinaryFieldValue xPower = new BinaryFieldValue(new int[] { 1 });
    for (int i = this.degree / 2; i > 0; i--) {
      xPower = (BinaryFieldValue)xPower.square().mod(this);
      BinaryFieldValue r = (BinaryFieldValue)gcd((BinaryFieldValue)xPower.add(x));
      if (!r.isOne())
        return false; 
    } 
    return true;
  }
  
  /**
   * The last character is the coefficient of x^0, and only characters whose base-2 digit value is
   * 1 set a bit. For example, "1011" gives x^3 + x + 1.
   */
  public BinaryFieldValue(String bitString) {
    BigInt val = ECC.ZERO;
    char[] cArray = bitString.toCharArray();
    for (int i = cArray.length - 1; i >= 0; i--) {
      if (Character.digit(cArray[cArray.length - 1 - i], 2) == 1)
        val = val.add(ECC.ONE.shiftLeft(i)); 
    } 
    this.polynomialBytes = Utils.toByteArray(val);
    this.degree = highestBitIndex(this.polynomialBytes);
  }
  
  /**
   * Skips leading zero bytes and returns -1 when none remain. For example, {0x00, 0x05} gives (2 -
   * 1 - 1) * 8 + 2 = 2.
   */
  private static int highestBitIndex(byte[] bytearray) {
    int i;
    for (i = 0; i < bytearray.length && bytearray[i] == 0; i++);
    if (i >= bytearray.length)
      return -1; 
    for (int j = 7; j >= 0; j--) {
      if ((bytearray[i] & bitMasks[j]) != 0)
        return (bytearray.length - i - 1 << 3) + j; 
    } 
    return -1;
  }
  
  public FieldValue mod(FieldValue mod) {
    BinaryFieldValue that = (BinaryFieldValue)mod;
    return new BinaryFieldValue(remainder(this.polynomialBytes, that.polynomialBytes), true);
  }
  
  /**
   * Comb multiplication over 4-bit windows of this: results holds the argument times every nibble
   * polynomial. The window at bit 16 * cur + 4 * count picks an entry, which is XORed in cur * 2
   * bytes from the end. The whole sum shifts left 4 bits between passes of count, from 3 down to
   * 0, so a window read at count c ends up multiplied by x^(4c).
   */
  public FieldValue multiply(FieldValue fieldValue) {
    BinaryFieldValue that = (BinaryFieldValue)fieldValue;
    if (this.polynomialBytes.length == 0 || that.polynomialBytes.length == 0)
      return BINARY_ZERO_VALUE; 
    // results[n] is the multiplicand times the 4-bit polynomial n
    byte[][] results = new byte[16][];
    results[0] = new byte[1];
    results[1] = that.polynomialBytes.clone();
    results[2] = shiftLeft(results[1], 1);
    results[3] = Utils.xor(results[2], results[1]);
    results[4] = shiftLeft(results[1], 2);
    results[5] = Utils.xor(results[4], results[1]);
    results[6] = Utils.xor(results[4], results[2]);
    results[7] = Utils.xor(results[4], results[3]);
    results[8] = shiftLeft(results[1], 3);
    for (int i = 9; i < 16; i++)
      results[i] = Utils.xor(results[8], results[i - 8]); 
    byte[] result = new byte[this.polynomialBytes.length + (results[1]).length];
    // This is the number of 16-bit chunks covering the larger degree. Chunks past this.degree read
    // as zero and select results[0].
    int numberOfChunks = (Math.max(this.degree, that.degree) >> 4) + 1;
    for (int count = 3; count >= 0; ) {
      int cur = 0;
      for (int start = count << 2; cur < numberOfChunks; ) {
        // Reads bits start..start+3 as a nibble index, after which start moves on 12 more to the
        // same nibble of the next chunk. For example, count = 3 reads bits 12-15 for cur 0 and
        // bits 28-31 for cur 1.
        byte[] matrix = results[(testBit(start++) ? 1 : 0) + (testBit(start++) ? 2 : 0) + (testBit(start++) ? 4 : 0) + (testBit(start++) ? 8 : 0)];
        int offset = result.length - (cur << 1) - matrix.length;
        for (int j = offset + matrix.length - 1; j >= offset; j--)
          result[j] = (byte)(result[j] ^ matrix[j - offset]); 
        cur++;
        start += 12;
      } 
      if (count != 0)
        result = shiftLeft(result, 4); 
      count--;
    } 
    return new BinaryFieldValue(result, true);
  }
  
  /**
   * Grows the array by one byte only when the top i bits of a[0] are not all zero. It needs a
   * non-empty array and the shifts of 1 to 7 that callers here pass. For example, {0x81} shifted
   * by 1 gives {0x01, 0x02}.
   */
  private static byte[] shiftLeft(byte[] a, int i) {
    int len = a.length;
    int shift = 8 - i;
    boolean carry = ((a[0] & (lowBitMasks[shift] ^ 0xFFFFFFFF)) != 0);
    byte[] result = new byte[len + (carry ? 1 : 0)];
    if (carry)
      result[0] = (byte)((a[0] & 0xFF) >>> shift); 
    for (int j = len - 2; j >= 0; j--)
      result[j + (carry ? 1 : 0)] = (byte)(a[j] << i | (a[j + 1] & 0xFF) >>> shift); 
    result[len - 1 + (carry ? 1 : 0)] = (byte)(a[len - 1] << i);
    return result;
  }
  
  public int getDegree() {
    return this.degree;
  }
  
  public BigInt toBigInt() {
    return new BigInt(1, this.polynomialBytes);
  }
  
  /**
   * Squaring in GF(2)[x] has no cross terms, so each byte expands on its own through squareTable.
   * Walking product from its end, the low and then the high byte of each byte's spread are
   * written.
   */
  public FieldValue square() {
    int len = this.polynomialBytes.length << 1;
    byte[] product = new byte[len];
    len--;
    while (len > 0) {
      int t = squareTable[this.polynomialBytes[len >> 1] & 0xFF];
      product[len--] = (byte)t;
      product[len--] = (byte)(t >> 8);
    } 
    return new BinaryFieldValue(product, true);
  }
  
  public BinaryFieldValue(byte[] a) {
    this(a, false);
  }
  
  /**
   * Euclid's algorithm: both operands are padded to len bytes, and remainder() then returns
   * exactly len bytes, so both copies back fit. The result is the last nonzero remainder; a zero
   * argument yields this value's own coefficients.
   */
  public FieldValue gcd(FieldValue fieldValue) {
    BinaryFieldValue that = (BinaryFieldValue)fieldValue;
    byte[] p_1 = that.polynomialBytes;
    int len = Math.max(this.polynomialBytes.length, p_1.length);
    byte[] p_2 = new byte[len];
    System.arraycopy(this.polynomialBytes, 0, p_2, p_2.length - this.polynomialBytes.length, this.polynomialBytes.length);
    byte[] remainder = new byte[len];
    System.arraycopy(p_1, 0, remainder, remainder.length - p_1.length, p_1.length);
    while (highestBitIndex(remainder) >= 0) {
      byte[] reminder = remainder(p_2, remainder);
      System.arraycopy(remainder, 0, p_2, 0, len);
      System.arraycopy(reminder, 0, remainder, 0, len);
    } 
    return new BinaryFieldValue(p_2, true);
  }
  
  /**
   * In characteristic 2, subtraction equals addition.
   */
  public FieldValue subtract(FieldValue fieldValue) {
    return add(fieldValue);
  }
}
