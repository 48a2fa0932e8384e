package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.BigInt;
import com.ixvetro.math.Prime;
import com.ixvetro.utils.Utils;

/**<p>
 * This class is capable of generating DSA key pairs and DSA parameters.
 *</p>
 */
public final class DSAKeyPairGenerator extends KeyPairGenerator {

    private AlgorithmIdentifier algID = AlgID.dsa;

    /**
     *@return "DSA"
     */
    public String getAlgorithm() {
        return "DSA";
    }


    /**
     *@throws AlgorithmIdentifierException if not
     *               a DSA or old-style DSA algorithm identifier.
     */
    public void setAlgID(AlgorithmIdentifier algID)
        throws AlgorithmIdentifierException {
        FIPS_140_2.assertReadyState();
        // Only the current and old DSA key identifiers are accepted. Any other identifier leaves
        // the generator unchanged.
        // The OIDs are compared, since equals would also compare the parameters.
        if ((!algID.getOID().equals(AlgID.dsa.getOID())) &&
            (!algID.getOID().equals(AlgID.dsaOld.getOID()))) {
            throw new AlgorithmIdentifierException("Unknown DSA key algorithm identifier");
        }
        this.algID = algID;
        ASN1Object params = algID.getParameters();

        // Parameters embedded in the identifier replace the current ones, unless they are absent
        // or an ASN.1 NULL. This does not mark the generator initialized, so initialize() is still
        // required.
        if ((params != null) &&
            (params.getClass() != ASN1Null.class)){
            // An identifier read from DER holds the parameters as a sequence.
            try {
                this.params = (params instanceof DSAParams) ? (DSAParams) params
                                                            : new DSAParams((ASN1Sequence) params);
            } catch (java.io.IOException e) {
                throw new AlgorithmIdentifierException("Invalid DSA parameters.");
            } catch (ClassCastException e) {
                throw new AlgorithmIdentifierException("Invalid DSA parameters.");
            }
        }
    }


    /**
     * Derives a candidate q from the seed: SHA-1(seed) XOR SHA-1(seed + 1),
     * with the top and bottom bits set.  The seed is incremented in place.
     */
    static BigInt deriveQ(byte[] seed, MessageDigest digest) {
        // SHA-1 output is 20 bytes, so q is a 160-bit value.
        byte[] bytes = new byte[20];
        digest.init();
        digest.update(seed);
        digest.computeCurrent();
        System.arraycopy(digest.getDigestBitsInternal(), 0, bytes, 0, 20);

        // increment the seed as a big-endian integer
        for (int i = seed.length - 1;
             i >= 0 && (seed[i] = (byte) (((seed[i] & 0xFF) + 1))) == 0x0;
             i--)
            ;
        // The seed was just incremented, so this second hash covers seed + 1.
        digest.init();
        digest.update(seed);
        digest.computeCurrent();
        for (int i = 0; i < 20; i++) {
            bytes[i] ^= digest.getDigestBitsInternal()[i];
        }
        // Setting bit 159 makes q exactly 160 bits long. Setting bit 0 makes q odd.
        bytes[0] |= 0x80;
        bytes[19] |=0x01;
        return new BigInt(1, bytes);
    }


    /**
     * Generates suitable parameters for digital signature
     * cryptography using SHA1 with a 160 bit q parameter.
     *
     *@param primeLength bit length of the prime p
     *@param seed A seed with which to derive parameters.  It is
     *            used only if it is at least 20 bytes long; otherwise
     *            a random seed is taken.
     *@param randomSource as described in {@link RandomBitsSource
     *             RandomBitsSource}
     *@see #generateParameters(int, RandomBitsSource)
     */
    public static DSAParams generateParameters(
                                int primeLength,
                                byte[] seed,
                                RandomBitsSource randomSource) {
        FIPS_140_2.assertReadyState();

        ExportKeyLength.checkLength(primeLength, ExportKeyLength.DSA);

        BigInt p = null;
        boolean haveUserSeed;

        byte[] derivedSeedBytes;
        // A seed shorter than 20 bytes is ignored and replaced by 20 random bytes. A longer seed
        // is copied, so the caller's array is never changed.
        if (seed == null || seed.length < 20) {
            derivedSeedBytes = new byte[20];
            haveUserSeed = false;
        } else {
            derivedSeedBytes = new byte[seed.length];
            System.arraycopy(seed, 0, derivedSeedBytes, 0, derivedSeedBytes.length );
            haveUserSeed = true;
        }
        // deriveQ and deriveP increment their seed in place. Work is done on this copy so that
        // derivedSeedBytes keeps the starting seed, which is stored in the params for validation.
        byte[] scratchPad = new byte[derivedSeedBytes.length];

        MessageDigest digest; // SHA-1
        try {
        digest = MessageDigest.getInstance(AlgID.sha_1);
        } catch (AlgorithmIdentifierException e) {
            throw new RuntimeException("SHA1 class not found. "+e.toString());
        }

        while (true) {
            if (!haveUserSeed) {
                randomSource.randomBytes(derivedSeedBytes);
            }
            // A caller's seed is tried only once. If it gives no prime q, or no p within 4096
            // tries, the search continues with random seeds, and the returned params then carry
            // that random seed.
            haveUserSeed = false; // have one chance to use this

            // reset
            System.arraycopy(derivedSeedBytes, 0, scratchPad, 0, derivedSeedBytes.length);

            // scratchPad is rewritten from derivedSeedBytes on every pass, so each q and its p
            // candidates derive from a fresh seed.
            BigInt q = deriveQ(scratchPad, digest);
            if (Prime.isProbablePrime(q, 100, randomSource)) {
                // now search for the right p
                int c;
                // Each deriveP call advances scratchPad further, so candidate c depends on all
                // earlier candidates. The final c is stored as the counter.
                for (c = 0; c < 4096; c++) {
                    p = deriveP(primeLength, q, scratchPad, digest);
                    // Subtracting the adjustment in deriveP can push p below 2^(L-1), so
                    // candidates shorter than L bits are rejected here.
                    if ((p.compareTo(BigInt.ONE.shiftLeft(primeLength - 1)) >= 0) &&
                        Prime.isProbablePrime(p, 100, randomSource)) {
                        break;
                    }
                    // Setting p back to null marks the search as failed if all 4096 candidates are
                    // rejected.
                    p = null;
                }

                if (p != null) { /* searching for g.  */
                    // p = k*2q + 1, so q divides p - 1 exactly. Raising h to (p-1)/q lands in the
                    // subgroup of order q.
                    BigInt exponent = p.subtract(BigInt.ONE).divide(q);
                    BigInt h = BigInt.TWO;

                    while (true) {
                        BigInt g = h.modPow(exponent, p);
                        // A result of 1 generates nothing, so h is increased until g differs from
                        // 1. The h that works is stored with the params.
                        if (g.compareTo(BigInt.ONE) != 0) {
                            /* valid g */
                            return new DSAParams(p, q, g, derivedSeedBytes, c, h);
                        }
                        h = h.add(BigInt.ONE);
                    }
                }
            }
        }
    }


    public static DSAParams generateParameters(int primeLength,
                                           RandomBitsSource randomSource) {
        return generateParameters(primeLength, null, randomSource);
    }


    /**
     * Returns precomputed parameters for prime lengths of 512, 768 and
     * 1024 bits, and generates new parameters for any other length.
     *@see #generateParameters(int, byte[], RandomBitsSource)
     */
    public static DSAParams getParameters(int primeLength,
                                          RandomBitsSource randomSource) {

        FIPS_140_2.assertReadyState();

        // The precomputed instances are shared and are returned as-is to every caller.
        if (primeLength == 512) {
            return Precomputed.params512;
        } else if (primeLength == 768) {
            return Precomputed.params768;
        } else if (primeLength == 1024) {
            return Precomputed.params1024;
        } else {
            return generateParameters(primeLength, randomSource);
        }
    }


    /**
     * Initialize this instance with a set of DSA parameters and a source
     * of randomness.
     */
    public void initialize(DSAParams params, RandomBitsSource randomSource) {
        ExportKeyLength.checkLength(params.getP().bitLength(), ExportKeyLength.DSA);
        this.params = params;
        setRandomBitsSource(randomSource);
        // initialized is set last, after params and randomness are in place, because
        // generateKeyPair checks it first.
        initialized = true;
    }


    /**
     *@param primeLength the bit length of the prime p
     */
    public void initialize(int primeLength, RandomBitsSource randomSource) {
        initialize(getParameters(primeLength, randomSource), randomSource);
    }


    private DSAParams params;
    private boolean initialized;

    /**
     *@exception IllegalStateException if not initialized
     */
    public KeyPair generateKeyPair() {
        if (!initialized) {
            throw new IllegalStateException("The generator is not initialized.");
        }
        FIPS_140_2.assertReadyState();

        DSAParams params = this.params;
        BigInt p = params.getPrimeInternal();
        BigInt q = params.getSubgroupOrderInternal();
        BigInt g = params.getGeneratorInternal();
        ExportKeyLength.checkLength(p.bitLength(), ExportKeyLength.DSA);
        // With no source set, the default source is used and kept for later calls.
        if (this.rbs == null) {
            this.rbs = RandomBitsSource.getDefault();
        }

        // x should be between 1 and q
        BigInt x;
        int nBits = q.bitLength();
        // This is rejection sampling. Values at or below 1 and at or above q are redrawn, so x
        // lies in 2..q-1.
        do {
            x = rbs.randomBigInt(nBits);
        } while ((x.compareTo(BigInt.ONE) <= 0) || (x.compareTo(q) >= 0));

        // y = g^x mod p
        BigInt y = g.modPow(x, p);


        DSAPublicKey pubk = new DSAPublicKey(y, this.params);
        pubk.setKeyAlgOID(algID.getOID());
        DSAPrivateKey pk = new DSAPrivateKey(x, this.params);
        pk.setKeyAlgOID(algID.getOID());

        // test the keys before we spread them
        FIPS_140_2.testKeyPair(pubk, pk);

        return new KeyPair(pubk, pk);
    }


    /**
     * Holds the precomputed sets. Their DSAParams constructor waits for the self test, so they are
     * built on first use rather than while this class is loaded.
     */
    private static final class Precomputed {

    /*
     * Precomputed parameters for a prime length of 512.
    */
    protected static final DSAParams params512 = new DSAParams(
        new BigInt("12492156315694258518438122119006323799237110162140490763848993256055871214032560900677394116414321425392480831123940478668629071213037930849067708987561797"),
        new BigInt("801990017674004996592495372795475144432167785027"),
        new BigInt("2416161294771127319901315666703790942713833681450164303616597296690475377189730893345413708325615307310225313979735602963720957950755258782529372026391641"),
        Utils.fromHexString("aeef7fdc2ec34351c33f81bb85365f0f5fab95ff"),
        34,
        BigInt.valueOf(2L));

    /**
     * Precomputed parameters for a prime length of 768.
     */
    protected static final DSAParams params768 = new DSAParams(
        new BigInt("847198100946155561710307399779508173184457128156664161164146219421882327915073475669013220667420258484908654810304407590381994918086595198517076267445552648272351841808065130519547223061029101550004978958642084687668586641485517199"),
        new BigInt("822710224377225222128937326700907925490005902807"),
        new BigInt("774809834959489591459661268156343047964339133423157824672710776212233910908008334483365011387676918733816159938484546866731411707418746020651507449962477749235816006996558751009410902691182747947857176879528177046533903302222963959"),
        Utils.fromHexString("ffeb77a7ffcf7fd721e755baae2f8b3ecdb71336"),
        130,
        BigInt.valueOf(2L));

    /**
     * Precomputed parameters for a prime length of 1024.
     */
    protected static final DSAParams params1024 = new DSAParams(
        new BigInt("161756768501353294066626183132608614763109713347781303307809494201788145786086766632565723776515877527063255282137713643496150680763718237323344135572062802611728216674705098439563128548289535101877916048620151565468004419332049256669008213336599980552248203559391936808645815662034554991029528611306511263023"),
        new BigInt("1079797971804353485335126622997120532804240961111"),
        new BigInt("6530309311322880764774476607659473863630893214684539533075034340133395178524950590072708632400423957022360602591219745803762207151326446958725779643269855471917579006976398481954391601082152120248406291574749383155233113276975161340818874285909301731513558916061705580890998449766759627672339082497014715890"),
        Utils.fromHexString("b5460f2173273a4280d748ae3b5794acfddbc631"),
        130,
        BigInt.valueOf(2L));
    }


    /**
     * Derives a candidate p of bit length L from the seed by repeated
     * SHA-1 hashing, incrementing the seed in place before each block,
     * and adjusts it so that p is congruent to 1 modulo 2q.
     *@param L the prime length
     *@param q the subgroup order
     *@param seed the base seed for derivation
     */
    static BigInt deriveP(int L, BigInt q, byte[] seed, MessageDigest digest) {
        // n + 1 SHA-1 blocks cover L bits. For example, L = 1024 gives n = 6 and 7 * 20 = 140
        // bytes.
        int n = (L - 1)/160;
        BigInt minP = BigInt.ONE.shiftLeft(L - 1);
        BigInt flipper = minP.subtract(BigInt.ONE);
        byte[] bytes = new byte[(n + 1)*20];


        // Blocks are filled from the end backwards, so the first hash becomes the least
        // significant 20 bytes.
        for (int offset = bytes.length - 20; offset >= 0; offset-=20) {
            // The seed is incremented before each block. After deriveQ has already added 1, the
            // first block here hashes seed + 2.
            for (int j = seed.length - 1;
                 j >= 0 && (seed[j] = (byte) (((seed[j] & 0xFF) + 1))) == 0x0;
                 j--)
                ;
            digest.init();
            digest.update(seed);
            digest.computeCurrent();
            System.arraycopy(digest.getDigestBitsInternal(), 0,
                             bytes, offset, 20);
        }
        // Masking to the low L-1 bits and adding 2^(L-1) sets the top bit. For L = 512, the 80
        // hashed bytes become a 512-bit value.
        BigInt p = (new BigInt(1, bytes)).and(flipper);
        p = p.add(minP);

        // now make p congruent to 1 modulo 2q
        BigInt adjust = p.mod(q.shiftLeft(1));
        // This subtracts p mod 2q and adds 1, leaving p congruent to 1 mod 2q. The result may fall
        // below 2^(L-1).
        p = p.subtract(adjust);
        p = p.add(BigInt.ONE);
        return p;
    }

}
