/*
 * Fixed set of module states, each holding a numeric code and a name. The code range decides the
 * category: 100–199 are recoverable errors, 200–299 are unrecoverable ones, and codes below 100
 * are not errors. The constructor is private, so only the constants declared here exist and states
 * can be compared with ==.
 */
package com.ixvetro.fips;

public final class ModuleState
{
    /**
     * Non-error states use codes below 100.
     */
    public static final ModuleState READY = new ModuleState (0, "READY");
    public static final ModuleState NOT_INITIALIZED =
			new ModuleState (1, "NOT_INITIALIZED");
    public static final ModuleState TESTING =
			new ModuleState (2, "TESTING");

    /**
     * Codes 101 to 105 fall in the recoverable range.
     */
    public static final ModuleState ERROR_TEST_DSA_KEY_GENERATION = 
			new ModuleState (101, "ERROR_TEST_DSA_KEY_GENERATION");

    public static final ModuleState ERROR_TEST_RSA_KEY_GENERATION =
			new ModuleState (102, "ERROR_TEST_RSA_KEY_GENERATION");

    public static final ModuleState ERROR_TEST_DH_KEY_GENERATION =
			new ModuleState (103, "ERROR_TEST_DH_KEY_GENERATION");

    public static final ModuleState ERROR_TEST_ECDSA_KEY_GENERATION =
			new ModuleState (104, "ERROR_TEST_ECDSA_KEY_GENERATION");

    public static final ModuleState ERROR_TEST_RNG_CONTINUOUS =
			new ModuleState (105, "ERROR_TEST_RNG_CONTINUOUS");

    /**
     * Codes 201 to 210 fall in the unrecoverable range.
     */
    public static final ModuleState ERROR_TEST_DES_KNOWN_ANSWER =
			new ModuleState (201, "ERROR_TEST_DES_KNOWN_ANSWER");

    public static final ModuleState ERROR_TEST_3DES_KNOWN_ANSWER =
			new ModuleState (202, "ERROR_TEST_3DES_KNOWN_ANSWER");

    public static final ModuleState ERROR_TEST_AES_KNOWN_ANSWER =
			new ModuleState (203, "ERROR_TEST_AES_KNOWN_ANSWER");

    public static final ModuleState ERROR_TEST_SHA1_KNOWN_ANSWER =
			new ModuleState (204, "ERROR_TEST_SHA1_KNOWN_ANSWER");

    public static final ModuleState ERROR_TEST_DSA =
			new ModuleState (205, "ERROR_TEST_DSA");

    public static final ModuleState ERROR_TEST_RSA =
			new ModuleState (206, "ERROR_TEST_RSA");

    public static final ModuleState ERROR_TEST_SOFTWARE_INTEGRITY =
			new ModuleState (207, "ERROR_TEST_SOFTWARE_INTEGRITY");

    public static final ModuleState ERROR_TEST_HMAC_KNOWN_ANSWER =
			new ModuleState (208, "ERROR_TEST_HMAC_KNOWN_ANSWER");

    public static final ModuleState ERROR_TEST_ECDSA =
			new ModuleState (209, "ERROR_TEST_ECDSA");

    public static final ModuleState ERROR_TEST_RNG_KNOWN_ANSWER =
			new ModuleState (210, "ERROR_TEST_RNG_KNOWN_ANSWER");

    /**
     * Static initialisers run in textual order, so every constant above exists before the power-up
     * self-test starts.
     */
    static
    {
	FIPS_140_2.powerUpSelfTest ();
    }

    /**
     * Gives the name followed by the code in parentheses, e.g. READY(0).
     */
    public String
    toString ()
    {
	StringBuffer buf = new StringBuffer ();

	buf.append (description);
	buf.append ('(');
	buf.append (value);
	buf.append (')');

	return buf.toString ();
    }

    public int
    getValue ()
    {
	return value;
    }

    public boolean
    isRecoverableErrorState ()
    {
	// For example ERROR_TEST_RNG_CONTINUOUS (105) is recoverable; ERROR_TEST_DSA (205) is not.
	return value >= 100 && value < 200;
    }

    public String
    getDescription ()
    {
	return description;
    }

    public boolean
    isErrorState ()
    {
	// True for any code from 100 to 299; READY, NOT_INITIALIZED and TESTING give false.
	return isRecoverableErrorState() || isUnrecoverableErrorState ();
    }

    private
    ModuleState (int value, String description)
    {
	this.value = value;
	this.description = description;
    }

    public boolean
    isUnrecoverableErrorState ()
    {
	return value >= 200 && value < 300;
    }

    private final int value;
    private final String description;
}
