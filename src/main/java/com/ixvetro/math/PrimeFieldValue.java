/*
 * Wraps one BigInt and gives the FieldValue arithmetic over it, with each operation returning a
 * new PrimeFieldValue. Add, subtract, multiply, square and negate do not reduce their results;
 * only mod reduces. Every operand is cast to PrimeFieldValue, so passing any other FieldValue
 * throws ClassCastException.
 */
package com.ixvetro.math;

import com.ixvetro.crypto.RandomBitsSource;

public class PrimeFieldValue extends FieldValue {

  BigInt value;

  public FieldValue modInverse(FieldValue mod) {
    return new PrimeFieldValue(value.modInverse(((PrimeFieldValue)mod).value));
  }
  public FieldValue subtract(FieldValue element) {
    return new PrimeFieldValue(value.subtract(((PrimeFieldValue)element).value));
  }
  public PrimeFieldValue(byte[] data) {
    this(new BigInt(1,data));
  }
  public FieldValue mod(FieldValue mod) {
    return new PrimeFieldValue(value.mod(((PrimeFieldValue)mod).value));
  }
  /**
   * Tests whether the stored value is prime, using 100 rounds and the default random source.
   */
  public boolean isIrreducible() {
    return Prime.isProbablePrime(value, 100, RandomBitsSource.getDefault());
  }
  /**
   * Uses the field's modulus, which must also be a PrimeFieldValue for the cast to succeed.
   */
  public FieldValue modInverse(Field field) {
    return modInverse(field.getModulus());
  }
  public FieldValue add(FieldValue element) {
    return new PrimeFieldValue(value.add(((PrimeFieldValue)element).value));
  }
  public  PrimeFieldValue(BigInt data) {
    value=data;
  }
  public FieldValue gcd(FieldValue data) {
    return new PrimeFieldValue(value.gcd(((PrimeFieldValue)data).value));
  }
  public BigInt toBigInt() {
    return value;
  }
  public FieldValue square() {
    return new PrimeFieldValue(value.pow(2));
  }
  public FieldValue multiply(FieldValue element) {
    return new PrimeFieldValue(value.multiply( ((PrimeFieldValue)element).value) );
  }
  public FieldValue negate() {
    return new PrimeFieldValue(value.negate());
  }
}
