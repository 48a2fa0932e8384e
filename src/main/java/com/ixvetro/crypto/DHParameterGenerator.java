package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.BigInt;
import com.ixvetro.utils.Utils;

/**
 * Generates Diffie-Hellman parameters.<p>
 *
 * Parameter p and g are returned in DHParams objects, together with
 * q, the seeds and the counter used during generation.
 */

public class DHParameterGenerator {
	
	private int primeBits;
	private int subgroupBits;

	boolean initialized = false;
	private RandomBitsSource randomSource;

	static {
		FIPS_140_2.powerUpSelfTest();
	}

	
	
	/**
	 * Initializes the generator using default random bits source<p>
	 * to generate parameters <code>p</code> and <code>g</code>.
	 *
	 * @param L number of bits of p, a mutiple of 256 with an minimum
	 * value of 1024.
	 * @param N size of prime q, at least 160.
	 */
	public void initialize(int L, int N) {
		initialize(L, N, RandomBitsSource.getDefault());
	}




	public DHParams generateParameters() {
		if (!initialized)
			throw new IllegalStateException("The generator is not initialized.");

		int n;
		BigInt p = null, q = null;

		MessageDigest sha1 = null;
		try {
			sha1 = MessageDigest.getInstance(AlgID.sha_1);
		} catch (AlgorithmIdentifierException e) {
			throw new RuntimeException
			("SHA1 class not found. " + e.toString());
		}

		boolean generated = false;
		// One byte more than the subgroup size; for example, 160 bits gives 21 seed bytes.
		byte[] seeds = new byte[subgroupBits / 8 + 1];
		int counter = 0;

		// New seeds are drawn until the derived q passes the primality test.
		while (!generated) {
			seeds = randomSource.randomBytes(seeds);
			q = generatePrimeQ(seeds, subgroupBits, sha1);
			if (q.isProbablePrime(100))
				generated = true;
		}

		// Sets the counter budget to n * 4096 with n = ceil(primeBits / 1024); for example, 2048
		// bits allows 8192 tries.
		n = (primeBits + 1023) / 1024;
		BigInt min = BigInt.ONE.shiftLeft(primeBits - 1);
		do {
			p = generatePrimeP(q, seeds, counter, primeBits, subgroupBits, sha1);
			// p must exceed 2^(primeBits-1) as well as be probably prime.
			if (p.compareTo(min) > 0 && p.isProbablePrime(100))
				break;
			counter++;
		} while (counter < n * 4096);

		if (counter >= n * 4096)
			throw new RuntimeException("Failed in generating primes");

		// Exact division because generatePrimeP makes p - 1 a multiple of 2q.
		BigInt k = p.subtract(BigInt.ONE).divide(q);
		BigInt g = null;
		BigInt two = BigInt.TWO;
		// Tries bases 2, 3, ... until base^k mod p is greater than 1.
		do {
			g = two.modPow(k, p);
			two = two.add(BigInt.ONE);
		} while (g.compareTo(BigInt.ONE) <= 0);
		// Seeds and counter are returned with p and q so the generation can be repeated.
		return new DHParams(p, g, q, k, seeds, counter);
	}


	/** Algorithm name.
	 */
	public String getAlgorithm() {
		return "Diffie-Hellman";
	}

	/** Derives a candidate prime p from the seeds and the counter. */
	static BigInt generatePrimeP(BigInt Q, byte[] Seeds, int counter,
	int primeBits, int subgroupBits, MessageDigest hash) {

		int n, k;
		// Number of 160-bit digests needed: for example, 1024 bits gives k = 7.
		n = (subgroupBits + 159) / 160;
		k = (primeBits + 159) / 160;

		BigInt s = new BigInt(Seeds);
		// Offset 2n + k * counter skips the 2n seed values used for q and gives each counter its
		// own range.
		BigInt offset = BigInt.valueOf(2 * n).add(BigInt.valueOf(k * counter));
		s = s.add(offset);
		BigInt U = BigInt.ZERO;
		BigInt xj;

		for (int j = 0; j < k; j++) {
			xj = s.add(BigInt.valueOf(j));
			byte[] outm = xj.toByteArray();
			hash.init();
			hash.update(outm);
			hash.computeCurrent();
			byte[] hVj = hash.getDigestBits();

			U = U.add((new BigInt(1, hVj)).shiftLeft(160 * j));
		}


		// Trims to primeBits bits and forces the top bit.
		BigInt X = U.mod(BigInt.ONE.shiftLeft(primeBits));

		if (!X.testBit(primeBits - 1)) {
			X = X.flipBit(primeBits - 1);
		}
		
		
		// Subtracting X mod 2q makes X + 1 congruent to 1 modulo 2q.
		BigInt c = X.subtract(X.mod(Q.shiftLeft(1)));

		X = c.add(BigInt.ONE);


		ExportKeyLength.checkLength(X.bitLength(), ExportKeyLength.DH);

		return X;
	}


	/** Derives a candidate prime q from the seeds. */
	static BigInt generatePrimeQ(byte[] seeds, int subgroupBits, MessageDigest hash) {

		int n = (subgroupBits + 159) / 160;
		BigInt s = new BigInt(seeds);
		BigInt xj;
		BigInt U = BigInt.ZERO;

		for (int j = 0; j < n; j++) {
			xj = s.add(BigInt.valueOf(j));
			byte[] outm = xj.toByteArray();
			hash.init();
			hash.update(outm);
			hash.computeCurrent();
			byte[] H_D = hash.getDigestBits();

			hash.init();
			// Each 160-bit chunk XORs the digests of s + j and s + j + n.
			xj = s.add(BigInt.valueOf(j + n));
			hash.update(xj.toByteArray());
			hash.computeCurrent();
			byte[] H_MOD = hash.getDigestBits();
			byte[] XOR = Utils.xor(H_D, H_MOD);

			U = U.add((new BigInt(1, XOR)).shiftLeft(160 * j));
		}

		// Forcing the low and top bits makes q odd with exactly subgroupBits bits.
		BigInt q = U.mod(BigInt.ONE.shiftLeft(subgroupBits));
		if (!q.testBit(0))
			q = q.flipBit(0);
			
		if (!q.testBit(subgroupBits - 1))
			q = q.flipBit(subgroupBits - 1);
		
		
		return q;
	}


	/**
	 * Initializes the generator using a specific random bits source
	 */
	public void initialize(int L, int N, RandomBitsSource rbs) {
		FIPS_140_2.assertReadyState();
			
		// L must be a multiple of 256 and at least 1024.
		if (((L % 256) != 0) || (L < 1024))
			throw new IllegalArgumentException
				("L=" + L + " is not a mutiple of 256 of a factor not less than 4");

		primeBits = L;
		
		if (N < 160)
			throw new IllegalArgumentException
				("m=" + N + " is smaller than 160");
			
		subgroupBits = N;

		randomSource = rbs;
		// A null source falls back to the default.
		if (randomSource == null)
			randomSource = RandomBitsSource.getDefault();

		initialized = true;
	}
}
