/*
 * Checks a DES key's raw bytes against three fixed tables of 8-byte values, and sets or verifies
 * the lowest bit of every byte as a parity bit. Each public static method accepts any
 * SymmetricKey. It first asserts the FIPS ready state and then works on the array returned by
 * getRawKeyBytes. The package-private instance methods pass this to the matching static method.
 * The table checks treat the key as consecutive 8-byte blocks, so a longer key counts as a match
 * if any one of its blocks matches an entry.
 */
package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.Utils;

/**
This class represents a single-strength DES key: a 64-bit block whose lowest bit
in each byte is used for parity information.
*/
public final class DESKey extends SymmetricKey
{

// not instantiable directly
DESKey() { super(); }
/**
 * Hands the raw value and algorithm identifier to SymmetricKey unchanged; no parity or weakness
 * check is done here.
 */
DESKey(byte[] val, AlgorithmIdentifier algid)
  {
  super(val,algid);
  }

/**
 * Entries consulted by isWeak; each is 8 bytes and is compared in full, parity bits included, so a
 * key that differs from an entry only in its low bits does not match.
 */
private static final byte[][] weakKeys={Utils.fromHexString("0101010101010101"),
                                       Utils.fromHexString("1f1f1f1f0e0e0e0e"),
                                       Utils.fromHexString("e0e0e0e0f1f1f1f1"),
                                       Utils.fromHexString("fefefefefefefefe")};

/**
 * Entries consulted by isSemiWeak, compared the same way as weakKeys.
 */
private static final byte[][] semiWeakKeys={Utils.fromHexString("01fe01fe01fe01fe"),
                                     Utils.fromHexString("fe01fe01fe01fe01"),
                                     Utils.fromHexString("1fe01fe00ef10ef1"),
                                     Utils.fromHexString("e01fe01ff10ef10e"),
                                     Utils.fromHexString("01e001e001f101f1"),
                                     Utils.fromHexString("e001e001f101f101"),
                                     Utils.fromHexString("1ffe1ffe0efe0efe"),
                                     Utils.fromHexString("fe1ffe1ffe0efe0e"),
                                     Utils.fromHexString("011f011f010e010e"),
                                     Utils.fromHexString("1f011f010e010e01"),
                                     Utils.fromHexString("e0fee0fef1fef1fe"),
                                     Utils.fromHexString("fee0fee0fef1fef1")};

/**
 * Entries consulted by isPossiblyWeak, compared the same way as weakKeys.
 */
private static final byte[][] possiblyWeakKeys={Utils.fromHexString("1f1f01010e0e0101"),
                                                Utils.fromHexString("e00101e0f10101f1"),
                                                Utils.fromHexString("011f1f01010e0e01"),
                                                Utils.fromHexString("fe1f01e0fe0e01f1"),
                                                Utils.fromHexString("1f01011f0e01010e"),
                                                Utils.fromHexString("fe011fe0fe010ef1"),
                                                Utils.fromHexString("01011f1f01010e0e"),
                                                Utils.fromHexString("e01f1fe0f10e0ef1"),
                                                Utils.fromHexString("e0e00101f1f10101"),
                                                Utils.fromHexString("fe0101fefe0101fe"),
                                                Utils.fromHexString("fefe0101fefe0101"),
                                                Utils.fromHexString("e01f01fef10e01fe"),
                                                Utils.fromHexString("fee01f01fef10e01"),
                                                Utils.fromHexString("e0011ffef1010efe"),
                                                Utils.fromHexString("e0fe1f01f1fe0e01"),
                                                Utils.fromHexString("fe1f1ffefe0e0efe"),
                                                Utils.fromHexString("fee0011ffef1010e"),
                                                Utils.fromHexString("1ffe01e00efe01f1"),
                                                Utils.fromHexString("e0fe011ff1fe010e"),
                                                Utils.fromHexString("01fe1fe001fe0ef1"),
                                                Utils.fromHexString("e0e01f1ff1f10e0e"),
                                                Utils.fromHexString("1fe001fe0ef101fe"),
                                                Utils.fromHexString("fefe1f1ffefe0e0e"),
                                                Utils.fromHexString("01e01ffe01f10efe"),
                                                Utils.fromHexString("fe1fe001fe0ef101"),
                                                Utils.fromHexString("0101e0e00101f1f1"),
                                                Utils.fromHexString("e01ffe01f10efe01"),
                                                Utils.fromHexString("1f1fe0e00e0ef1f1"),
                                                Utils.fromHexString("fe01e01ffe01f10e"),
                                                Utils.fromHexString("1f01fee00e01fef1"),
                                                Utils.fromHexString("e001fe1ff101fe0e"),
                                                Utils.fromHexString("011ffee0010efef1"),
                                                Utils.fromHexString("01e0e00101f1f101"),
                                                Utils.fromHexString("1f01e0fe0e01f1fe"),
                                                Utils.fromHexString("1ffee0010efef101"),
                                                Utils.fromHexString("011fe0fe010ef1fe"),
                                                Utils.fromHexString("1fe0fe010ef1fe01"),
                                                Utils.fromHexString("0101fefe0101fefe"),
                                                Utils.fromHexString("01fefe0101fefe01"),
                                                Utils.fromHexString("1f1ffefe0e0efefe"),
                                                Utils.fromHexString("1fe0e01f0ef1f10e"),
                                                Utils.fromHexString("fefee0e0fefef1f1"),
                                                Utils.fromHexString("01fee01f01fef10e"),
                                                Utils.fromHexString("e0fefee0f1fefef1"),
                                                Utils.fromHexString("01e0fe1f01f1fe0e"),
                                                Utils.fromHexString("fee0e0fefef1f1fe"),
                                                Utils.fromHexString("1ffefe1f0efefe0e"),
                                                Utils.fromHexString("e0e0fefef1f1fefe")};

/**
 * Runs the power-up self test once, when the class is initialised, which comes before any static
 * check in this class can run.
 */
static
  {
  FIPS_140_2.powerUpSelfTest();
  }

/**
 * Lets package code test an instance without passing it in; the same pattern is used by
 * checkPossiblyWeak, applyParity, checkWeak and checkParityBit.
 */
boolean checkSemiWeak() { return isSemiWeak(this); }

/**
Returns true if the DESKey is semi-weak
*/
public static boolean isSemiWeak(SymmetricKey key)
  {
  FIPS_140_2.assertReadyState();
  byte[] keydata=key.getRawKeyBytes();
  // Integer division sets how many blocks are compared. A 24-byte key gives 3 blocks. A 20-byte
  // key gives 2, so its last 4 bytes are never compared. A key shorter than 8 bytes gives 0, so
  // the method returns false.
  int blocksInKey = keydata.length / 8;
  int blocksInWeakKeys = semiWeakKeys.length;

  for (int j=0; j<blocksInWeakKeys; j++)
    {
    for (int i=0; i<blocksInKey; i++)
      {
      // Compares table entry j with the 8 key bytes starting at offset i*8, and stops at the first
      // match whichever block it is in.
      if (Utils.areEqual(semiWeakKeys[j],0,keydata,i*8,8)) { return true; }
      }
    }

  return false;

  }

boolean checkPossiblyWeak() { return isPossiblyWeak(this); }

/**
Returns true if the DESKey is possibly-weak
*/
public static boolean isPossiblyWeak(SymmetricKey key)
  {
  FIPS_140_2.assertReadyState();
  byte[] keydata=key.getRawKeyBytes();
  // Same block count as in isSemiWeak: trailing bytes past the last whole block are ignored.
  int blocksInKey = keydata.length / 8;
  int blocksInPossiblyWeakKeys = possiblyWeakKeys.length;

  for (int j=0; j<blocksInPossiblyWeakKeys; j++)
    {
    for (int i=0; i<blocksInKey; i++)
      {
      if (Utils.areEqual(possiblyWeakKeys[j],0,keydata,i*8,8)) { return true; }
      }
    }

  return false;

  }

void applyParity(int parity) { setParity(this,parity); }

/**
Sets the parity of the DESKey per the specified value.
@param parity 1 indicates odd, 0 indicates even
*/
public static void setParity(SymmetricKey key, int parity)
  {
  FIPS_140_2.assertReadyState();
  // Only 0 and 1 are accepted. Any other value throws before any byte is changed.
  if ( parity != 1 && parity != 0 ) { throw new IllegalArgumentException("Invalid parity argument"); }

  byte[] keydata=key.getRawKeyBytes();

  // Unlike the table checks, this walks every byte, including any trailing bytes past the last
  // whole 8-byte block.
  int blocksInKey = keydata.length;
  for (int i=0; i<blocksInKey; i++)
    {
    byte currbyte = keydata[i];
    // Bit 0 of (currbyte >> k) is bit k of the byte. Sign extension from the arithmetic shift only
    // fills higher bits, so p & 0x01 is the XOR of bits 7 through 1.
    int p = 0;

    // calculate the parity of the seven high bits
    p = (currbyte >> 7) ^
        (currbyte >> 6) ^
        (currbyte >> 5) ^
        (currbyte >> 4) ^
        (currbyte >> 3) ^
        (currbyte >> 2) ^
        (currbyte >> 1);

    // For odd parity the low bit becomes 1 XOR p. Example: 0x02 has one high bit set, so p is 1,
    // the low bit becomes 0, and the result 0x02 has one bit set, which is odd. For even parity
    // the low bit becomes p, which would give 0x03 here.
    if ( parity == 1 )
      {
      // set the parity bit of the current byte to 1 if the seven high bits have even parity
      currbyte = (byte)((currbyte | 0x01) ^ (p & 0x01));
      }
    else
      {
      // set the parity bit of the current byte to 1 if the seven high bits have odd parity
      currbyte = (byte)((currbyte & 0xFE) ^ (p & 0x01));
      }
    // Writes the adjusted byte back into the array that getRawKeyBytes returned; nothing else is
    // stored.
    keydata[i] = currbyte;
    }
  }

boolean checkWeak() { return isWeak(this); }

/**
Returns true if the DESKey is weak
*/
public static boolean isWeak(SymmetricKey key)
  {
  FIPS_140_2.assertReadyState();
  byte[] keydata=key.getRawKeyBytes();
  // Same block count as in isSemiWeak, so a key shorter than 8 bytes is never reported weak.
  int blocksInKey = keydata.length / 8;
  int blocksInWeakKeys = weakKeys.length;

  for (int j=0; j<blocksInWeakKeys; j++)
    {
    for (int i=0; i<blocksInKey; i++)
      {
      if (Utils.areEqual(weakKeys[j],0,keydata,i*8,8)) { return true; }
      }
    }

  return false;
  }

boolean checkParityBit(int val) { return checkParity(this,val); }

/**
Checks the parity of the DESKey per the specified value.
@param parity 1 indicates odd, 0 indicates even
*/
public static boolean checkParity(SymmetricKey key, int parity)
  {
  FIPS_140_2.assertReadyState();
  // Only 0 and 1 are accepted; any other value throws an IllegalArgumentException.
  if ( parity != 1 && parity != 0 ) { throw new IllegalArgumentException("Invalid parity argument"); }

  byte[] keydata=key.getRawKeyBytes();

  int blocksInKey = keydata.length;
  for (int i=0; i<blocksInKey; i++)
    {
    byte currbyte = keydata[i];
    int p = 0;

    // calculate the current parity
    p = (currbyte >> 7) ^
        (currbyte >> 6) ^
        (currbyte >> 5) ^
        (currbyte >> 4) ^
        (currbyte >> 3) ^
        (currbyte >> 2) ^
        (currbyte >> 1);
    // XOR with the byte itself folds in bit 0, so bit 0 of p is now the parity of all 8 bits: 1
    // when the count of set bits is odd. Example: 0x01 gives 0 from the high bits, then 0 ^ 1 = 1,
    // so it is odd.
    p = p ^ currbyte;
    p=p&0x01;

    // Returns false at the first byte whose parity differs from the one asked for. A key with no
    // bytes passes the loop and returns true.
    if (p!=parity) { return false; }
    }

  return true;
  }

}
