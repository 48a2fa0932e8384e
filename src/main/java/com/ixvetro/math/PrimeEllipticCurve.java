package com.ixvetro.math;

import com.ixvetro.crypto.RandomBitsSource;

public class PrimeEllipticCurve extends EllipticCurve {
  public ECPoint createECPoint(FieldElement x, FieldElement y) {
    // Only this overload checks that the point lies on the curve; the byte-array overload does no
    // check here.
    if(isPointOnCurve(x,y)) {
      return new PrimeECPoint(this,x,y);
    } else {
      throw new IllegalArgumentException("The elements do not define a point on this curve.");
    }
  }

  public ECPoint createECPoint(byte[] encoding) {
    return new PrimeECPoint(this,encoding);
  }

  public boolean isEllipticCurveVR() {
    if(seed==null)
      throw new IllegalStateException("Seed value must be present for the verification.");

    int fsize=field.getBitLength()-1;
    // For a 192-bit field, fsize = 191 and ntimes = 190 / 160 = 1.
    int ntimes=(fsize-1)/160;
    BigInt r=new BigInt(1,ECUtils.computeR(seed,ntimes,fsize));
    
    r=r.clearBit(fsize);
    FieldElement left=field.createFieldElement(r).multiply(b.pow(2));
    FieldElement right=a.pow(3);
    
    // The curve passes when r·b² equals a³ in the field.
    return left.equals(right);
  }

  public boolean isNonsingular() {
    // A nonzero 4a³ + 27b² means the cubic has no repeated root.
    FieldElement value=a.pow(3).multiply(4).add( b.pow(2).multiply(27) );
    return !value.isElementZero();
  }

  public boolean isPointOnCurve(FieldElement Xcoord, FieldElement Ycoord) {
    if(!field.equals(Xcoord.getField()) || !field.equals(Ycoord.getField())) {
      // Elements of another field give false instead of an exception.
      return false;
    }

    return Ycoord.pow(2).equals( Xcoord.pow(3).add( a.multiply( Xcoord) ).add(b) );
  }
  
  // creates a random point on this curve
  public ECPoint createRandomPoint() {

    // iterate until find a value of y^2 which is a square
    FieldElement x=null;
    FieldElement y=null;

    BigInt p=((PrimeField)field).getP();
    
    // The loop repeats while x³ + ax + b has no square root, which shows up as a null from sqrt.
    do {
      // generate a random value of x, which is >=0 and <p.
      BigInt xVal;
      do {
	// Rejection sampling keeps x uniform in [0, p).
	xVal=RandomBitsSource.getDefault().randomBigInt(p.bitLength());
      } while(xVal.compareTo(p)>=0 || xVal.signum()<0);

      x=field.createFieldElement(xVal);

      // y^2 = x^3 + ax + b
      FieldElement ysquare=x.pow(3).add(a.multiply(x)).add(b);
      if(ysquare.isElementZero()) {
				// only one point for a zero y^2: (x,0)
	return new PrimeECPoint(this,x,ysquare);
      }

      // solve it for y
      y=ECUtils.sqrt(ysquare);
    } while(y==null);

    return new PrimeECPoint(this,x,y);
  }
}
