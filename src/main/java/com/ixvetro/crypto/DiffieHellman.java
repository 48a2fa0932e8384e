package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.BigInt;
import com.ixvetro.math.Prime;
import com.ixvetro.utils.OIDManager;

import java.math.BigInteger;

/**
  DiffieHellman implements key exchange using the DH agreement algorithm.
  It also provides a factory to construct the implementation registered
  for the DH key agreement algorithm identifier.
*/

public final class DiffieHellman {

/** static initializer to call powerUpSelfTest() on first class use. */

    static
     {
	// Runs the module self-test once, when the class is first initialized.
	FIPS_140_2.powerUpSelfTest();
     }

   private BigInt prime;
   private BigInt generator;
   private BigInt privateValue;
   private BigInt publicValue;

  /**
      This method sets the values of p and g as well as generating
      self (private key DH value).  It is meant to be called as an initialization step.
   The DH parameters are agreed upon between both sides, and generating the DiffieHellman
   primes is a slow process.
      @param    p  prime, must be same for both parties
      @param    g generator for above prime, must be same for both parties
      @param    r  source of key generation randomness
   */

    public void initialize(BigInteger p, BigInteger g, RandomBitsSource r)
            {
              // p is not tested for primality. Only its bit length is capped, in generateValues.
              FIPS_140_2.assertReadyState();

      prime = BigInt.getInstance(p);
      generator = BigInt.getInstance(g);
      generateValues(r);
    }

   /**
        This method returns the prime value used by this key exchanger.
    @return BigInteger containing the prime
   */

	   public BigInteger getPrime() {
	FIPS_140_2.assertReadyState();
     return new BigInteger(prime.toByteArray());
   }

  /** This method returns the generator value used by this DH key exchange.
   @return BigInteger containing the generator
  */

    public BigInteger getGen() {
	FIPS_140_2.assertReadyState();

      return new BigInteger(generator.toByteArray());
    }

  /**
   *This method returns the public value g^x mod p which is
   * sent to the other party.
   @return BigInteger containing the public value
   */

    public BigInteger   myValue() {
	FIPS_140_2.assertReadyState();

        return new BigInteger(publicValue.toByteArray());
    }

  /**
   *This method computes the shared key from the other party's public value.
   @param    otherPublic  the other party's public value
   @return	final key, obtained from g^(xy) mod p
   */

    public BigInteger   getKey(BigInteger otherPublic) {
     // Requires a prior initialize. The shared value is otherPublic^x mod p. For example, with p =
     // 23, x = 3 and otherPublic = 18, the result is 18^3 mod 23 = 13.
     ExportKeyLength.checkLength(prime.bitLength(), ExportKeyLength.DiffieHellman);
	FIPS_140_2.assertReadyState();
        BigInt y = BigInt.getInstance(otherPublic);
        // The other value must lie in 2..p-2; 0, 1 and p-1 would force a known shared value.
        if (y.compareTo(BigInt.ONE) <= 0 || y.compareTo(prime.subtract(BigInt.ONE)) >= 0)
            throw new IllegalArgumentException("Invalid public value");
        return new BigInteger(y.modPow(privateValue, prime).toByteArray());
    }

/** Erases current objects values from memory. Unlike finalize() this is
 *not left to the garbage collector, but ensures immediate removal. Also
 *clears any cached derivative values.
*/

    public void     erase() {
      // p and g are public, so they are only dropped. The private and public values are erased
      // first.
      prime = null;
      generator = null;
      if (privateValue != null) {
        privateValue.erase();
        privateValue = null;
      }
      if (publicValue != null) {
        publicValue.erase();
        publicValue = null;
      }
    }

    public void finalize() {
      erase();
    }

    /**
       Generates the initial values of the DiffieHellman instance,
       using the given source of randomness.

       @param  r  source of key generation randomness
     */

    public void initialize(RandomBitsSource r, int l) {
      FIPS_140_2.assertReadyState();
      // p and g must be set before generateValues, which reads prime.
      generatePandG(r, l);
      generateValues(r);
    }

    /**
     * Draws x with as many bits as p has and redraws until 1 < x < p. It then redraws whenever g^x
     * mod p equals 1, so the public value is never 1. Example: p = 23, g = 4, x = 3 gives 64 mod
     * 23 = 18.
     */
    protected void generateValues(RandomBitsSource r) {
     ExportKeyLength.checkLength(prime.bitLength(), ExportKeyLength.DiffieHellman);
      // private value x in (1, p), public value = g^x mod p
      privateValue = r.randomBigInt(prime.bitLength());
      while (privateValue.compareTo(BigInt.ONE) <= 0 ||
             privateValue.compareTo(prime) >= 0)
        privateValue = r.randomBigInt(prime.bitLength());
      publicValue = generator.modPow(privateValue, prime);
      while (publicValue.equals(BigInt.ONE)) {
        privateValue = r.randomBigInt(prime.bitLength());
        while (privateValue.compareTo(BigInt.ONE) <= 0 ||
               privateValue.compareTo(prime) >= 0)
          privateValue = r.randomBigInt(prime.bitLength());
        publicValue = generator.modPow(privateValue, prime);
      }
    }

    // p is a safe prime 2q + 1 for a random l-bit prime q
    protected void generatePandG(RandomBitsSource r, int l) {
   // l is the bit length of q. p = 2q + 1 has one bit more.
   ExportKeyLength.checkLength(l, ExportKeyLength.DiffieHellman);
   BigInt q;

   // q is redrawn until 2q + 1 passes a probable-prime test with certainty 100. For example, q =
   // 11 gives 23, which is kept, and q = 13 gives 27, which is rejected.
   do {
     q = Prime.generateBigIntPrime(l, r);
     prime = q.shiftLeft(1).add(BigInt.ONE);
   } while (!(prime).isProbablePrime(100) );
   // 4 = 2^2 is a square mod p and not 1, so with p = 2q + 1 it generates the subgroup of prime
   // order q. For p = 23, 4^11 mod 23 = 1.
   generator = BigInt.valueOf(4);
   // q is no longer needed once p is derived, so it is erased.
   q.erase();
 }


/**
       This method generates a key, p, and g using the given bit length.

       @param	rbs the random bit source to generate key material from
       @param	l the bit length of the prime q
       @return A DiffieHellman instance created with the drawn parameters
       @see #getInstance()
     **/

    static public DiffieHellman getInstance(RandomBitsSource rbs, int l)
      throws IllegalArgumentException, AlgorithmIdentifierException
    {
        // Going through the registry means the class registered for the DH OID is the one
        // instantiated.
        DiffieHellman instance = DiffieHellman.getInstance();

        instance.initialize(rbs, l);
        return instance;
    }

/**
       This constructor generates a key, p, and g using the given bit length.

       @param	r the random bit source to generate key material from
       @param	l the bit length of the prime q
     **/


   public DiffieHellman(RandomBitsSource r, int l) throws IllegalArgumentException {
     // Builds this class directly, bypassing the OID registry that getInstance uses.
     this();
     initialize(r, l);
   }

     /**
     Sets the values of p and g, generating a random Diffie-Hellman
     private value (x key).  The DH parameters are agreed upon between both
     sides, and generating the DiffieHellman primes is slow.
     If you want DH parameters generated as well as the private key, see
	 initialize(RandomBitsSource r, int l).

     @param    p  prime, must be same for both parties. This is not checked for
     primality in this method.
     @param    g generator for above prime, must be same for both parties
     @param    r  source of key generation randomness
     @see #initialize(RandomBitsSource r, int l)
     */

    static public DiffieHellman
    getInstance(BigInteger p,
                BigInteger g,
                RandomBitsSource   r)
        throws AlgorithmIdentifierException
    {
        DiffieHellman instance = DiffieHellman.getInstance();

        instance.initialize(p, g, r);
        return instance;
    }

    /**
       This constructor sets p and g and generates the private value.

       @param	p the prime
       @param	g the generator
       @param	r the random bit source to generate key material from
     **/

    public DiffieHellman(BigInteger p,
                         BigInteger g,
                         RandomBitsSource   r)
    {
        this();
        initialize(p, g, r);
    }

/** This constructor generates an unitialized instance of DiffieHellman KEX.
*/

    public DiffieHellman() {
    }

   /**
    * Looks up the class mapped to the DH key agreement OID under "cipher". That class needs an
    * accessible no-argument constructor and must be a DiffieHellman. Every failure is reported as
    * AlgorithmIdentifierException.
    */
   static public DiffieHellman getInstance() throws AlgorithmIdentifierException {
	  OIDManager oidManager = OIDManager.getOIDManager();
	  Class newClass = oidManager.getMapping(AlgID.dhKeyAgreement.getOID(), "cipher");

      if (newClass == null) {
          throw new AlgorithmIdentifierException("DiffieHellman algID not found");
      }

      try {
          return (DiffieHellman)newClass.newInstance();
      } catch (IllegalAccessException iae) {
    	  throw new AlgorithmIdentifierException(
    			  "Unable to instantiate " + newClass + ":" + iae.toString());
      } catch (InstantiationException ie) {
    	  throw new AlgorithmIdentifierException(
    			  "Unable to instantiate " + newClass + ":" + ie.toString());
      } catch (ClassCastException cce) {
    	  throw new AlgorithmIdentifierException(
    			  "Class does not implement Cipher.");
      }
  }
}
