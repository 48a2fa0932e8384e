/*
 * Base for elliptic-curve points that keeps the curve, its field and affine x and y, and converts
 * points to and from octet strings. A single zero byte means infinity, prefix 2 or 3 is followed
 * by x alone, and prefix 4, 6 or 7 by x and then y. Decoding checks the length against the field's
 * byte size and throws IllegalArgumentException for bad prefixes or points off the curve, relying
 * on the subclass's recoverY for compressed input. Subclasses supply addition, doubling, negation
 * and scalar multiplication, while subtract adds a negation. Loading the class calls
 * FIPS_140_2.powerUpSelfTest.
 */
package com.ixvetro.math;

import com.ixvetro.fips.FIPS_140_2;

public abstract class ECPoint {
  protected Field field;
  
  protected FieldElement x;
  
  protected EllipticCurve curve;
  
  /**
   * These are the selectors encode takes, not the prefix bytes it writes.
   */
  static final int HYBRID_FORM = 2;
  
  static final int UNCOMPRESSED_FORM = 1;
  
  static final int COMPRESSED_FORM = 0;
  
  protected FieldElement y;
  
  protected boolean pointAtInfinity = false;
  
  /**
   * Derives y from x and the one-bit selector carried by a compressed prefix.
   */
  abstract FieldElement recoverY(FieldElement x, int yBit);
  
  /**
   * l is the field size in bytes: a 163-bit field gives 21, so compressed output is 22 bytes and
   * the other two forms are 43. The point at infinity is one zero byte whatever the type.
   */
  byte[] encode(int type) {
    int l = (this.field.getBitLength() + 7) / 8;
    byte[] output = null;
    if (this.pointAtInfinity) {
      output = new byte[1];
    } else if (type == COMPRESSED_FORM) {
      output = new byte[l + 1];
      output[0] = (byte)((getYBit() == 0) ? 2 : 3);
      System.arraycopy(this.x.toByteArray(), 0, output, 1, l);
    } else if (type == UNCOMPRESSED_FORM) {
      output = new byte[2 * l + 1];
      output[0] = 4;
      System.arraycopy(this.x.toByteArray(), 0, output, 1, l);
      System.arraycopy(this.y.toByteArray(), 0, output, l + 1, l);
    } else if (type == HYBRID_FORM) {
      output = new byte[2 * l + 1];
      output[0] = (byte)((getYBit() == 0) ? 6 : 7);
      System.arraycopy(this.x.toByteArray(), 0, output, 1, l);
      System.arraycopy(this.y.toByteArray(), 0, output, l + 1, l);
    } else {
      throw new IllegalArgumentException("Unknown encoding form.");
    } 
    return output;
  }
  
  /**
   * decode runs inside this constructor, so a subclass's recoverY is called before that subclass's
   * constructor body runs.
   */
  protected ECPoint(EllipticCurve curve, byte[] data) {
    this.curve = curve;
    this.field = curve.getField();
    decode(data);
  }
  
  public EllipticCurve getCurve() {
    return this.curve;
  }
  
  /**
   * Two points are equal when their curves are equal and they are either both at infinity or both
   * have equal x and y.
   */
  public boolean equals(Object obj) {
    boolean b = false;
    ECPoint that = (obj instanceof ECPoint) ? (ECPoint)obj : null;
    if (obj != null && obj instanceof ECPoint && this.curve.equals(((ECPoint)obj).getCurve())) {
      b = isPointZero();
      if (b != ((ECPoint)obj).isPointZero())
        return false; 
      if (!b)
        b = (this.x.equals(that.x) && this.y.equals(that.y)); 
    } 
    return b;
  }
  
  public abstract ECPoint doubling();
  
  /**
   * At infinity the hash comes from the curve alone; otherwise the x and y hashes are appended as
   * decimal text.
   */
  public int hashCode() {
    String s = String.valueOf(this.curve.hashCode());
    if (isPointZero()) {
      s.concat(String.valueOf(new byte[] { 0 }));
    } else {
      s = s.concat(String.valueOf(this.x.hashCode()));
      s = s.concat(String.valueOf(this.y.hashCode()));
    } 
    return s.hashCode();
  }
  
  abstract int getYBit();
  
  public boolean isPointZero() {
    return this.pointAtInfinity;
  }
  
  public abstract ECPoint negate();
  
  /**
   * Runs no on-curve check, and the point it builds is not at infinity.
   */
  protected ECPoint(EllipticCurve curve, FieldElement x, FieldElement y) {
    this.curve = curve;
    this.field = curve.getField();
    this.x = x;
    this.y = y;
  }
  
  public ECPoint subtract(ECPoint subtractor) throws ECException {
    return add(subtractor.negate());
  }
  
  private void decode(byte[] data) {
    int l = (this.field.getBitLength() + 7) / 8;
    // An empty array, or a lone 0 byte, decodes as the point at infinity.
    int type = (data.length == 0) ? 0 : data[0];
    if (type == 0 && data.length <= 1) {
      this.pointAtInfinity = true;
    } else {
      byte[] xb, yb;
      int yBit;
      if (type == 2 || type == 3) {
        if (data.length != l + 1)
          throw new IllegalArgumentException("Bad octet string for EC point."); 
        yBit = (type == 2) ? 0 : 1;
        xb = new byte[l];
        System.arraycopy(data, 1, xb, 0, l);
        this.x = this.field.createFieldElement(xb);
        this.y = recoverY(this.x, yBit);
      } else if (type == 4 || type == 6 || type == 7) {
        if (data.length != 2 * l + 1)
          throw new IllegalArgumentException("Bad octet string for EC point."); 
        xb = new byte[l];
        yb = new byte[l];
        System.arraycopy(data, 1, xb, 0, l);
        System.arraycopy(data, l + 1, yb, 0, l);
        this.x = this.field.createFieldElement(xb);
        this.y = this.field.createFieldElement(yb);
      } else {
        throw new IllegalArgumentException("Bad octet string for EC point.");
      } 
      if (!this.curve.isPointOnCurve(this.x, this.y))
        throw new IllegalArgumentException("Bad octet string for EC point."); 
    } 
  }
  
  static {
    FIPS_140_2.powerUpSelfTest();
  }
  
  protected ECPoint() {}
  
  /**
   * Returns null at infinity, which has no affine coordinates.
   */
  public FieldElement getX() {
    if (this.pointAtInfinity)
      return null; 
    return this.x;
  }
  
  public abstract ECPoint multiplyAndAdd(BigInt k, ECPoint point, BigInt l) throws ECException;
  
  public FieldElement getY() {
    if (this.pointAtInfinity)
      return null; 
    return this.y;
  }
  
  public abstract ECPoint add(ECPoint point) throws ECException;
  
  public ECPoint multiply(int scalar) {
    return multiply(BigInt.valueOf(scalar));
  }
  
  public abstract ECPoint multiply(BigInt scalar);
  
  public byte[] toByteArray() {
    return encode(UNCOMPRESSED_FORM);
  }
}
