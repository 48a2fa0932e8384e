package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.Utils;

/**
 *
 *  This class implements a generic Message Authentication Code.  If you want to use a specific
 *  MAC algorithm, your application must instantiate a specific subclass.
 *
 */
public abstract class MAC extends MessageDigest
{
    protected MAC()
    {
        super();
    }

    /**
     *
     *  Resets the MAC and computes a MAC for a buffer.  The MAC instance
     *  must first be initialized with call to initialize();
     *
     *  @param b The buffer to be compressed.
     *  @return value The mac value
     */
    public byte[] computeMAC(byte[] b)
    {
        // init() discards any data supplied earlier, so the result covers only b.
        init();
        return (computeDigest(b));
    }

    /**
     *
     *  Computes the MAC over the data supplied so far and returns it.
     *
     *
     */

    public byte[] computeMAC()
    {
        // Finishes over everything passed to update since the last init().
        this.computeCurrent();

        return (this.getDigestBits());

    }

    /**
     *
     *  Erase key and intermediate values usedfor the context of this MAC
     *
     *
     */
    public abstract void erase();

    public abstract void initialize(AlgorithmIdentifier algID, SymmetricKey key) throws AlgorithmIdentifierException;

    /**
     * buffer is the expected MAC. It is compared with the MAC of the data supplied so far through
     * update.
     */
    public boolean verifyMAC(byte[] buffer)
    {
        this.computeCurrent();

        return (Utils.areEqual(this.getDigestBits(), buffer));
    }

    /**
     * Here buffer is the message and mac is the expected value. init() drops any earlier updates
     * first.
     */
    public boolean verifyMAC(byte[] buffer, byte[] mac)
    {
        this.init();
        return (Utils.areEqual(this.computeDigest(buffer), mac));

    }

    /**
     *
     *  Returns a new instance of MAC.  Call this method to obtain
     *  an MAC instance that performs the mac for a given algorithm identifier
     *  and symmetric key.
     *
     *  @param algID Algorithm Identifier of the specific MAC algorithm to use.  If you want to
     *  use the class algorithm default, set the algorithm parameters field of the algorithm identifier
     *  to null.
     *
     *  @param key The key to be used for the MAC semantics of this context.
     *
     *
     */
    public static MAC getInstance(AlgorithmIdentifier algID, SymmetricKey key) throws AlgorithmIdentifierException
    {
        FIPS_140_2.assertReadyState();

        Class oidClass;
        MAC mac = null;
        OIDManager oidManager = OIDManager.getOIDManager();

        // try to get an algorithm for the oid referenced
        oidClass = oidManager.getMapping(algID.getOID(), "mac");

        // Having no class mapped under "mac" for this OID counts as an invalid algorithm
        // identifier.
        if (null == oidClass)
            throw new AlgorithmIdentifierException("No class found for " + algID.getOID());

        try
        {
            // The mapped class must have an accessible no-argument constructor and must extend
            // MAC.
            mac = (MAC) oidClass.newInstance();
        }
        catch (IllegalAccessException ilae)
        {
            throw new AlgorithmIdentifierException("Unable to instantiate " + oidClass + ":" + ilae.toString());
        } catch (InstantiationException ine)
        {
            throw new AlgorithmIdentifierException("Unable to instantiate " + oidClass + ":" + ine.toString());
        } catch (ClassCastException cce)
        {
            throw new AlgorithmIdentifierException("Class does not implement MAC.");
        }


        // call this, don't get an instance
        mac.initialize(algID, key);

        // return instantiated mac
        return (mac);

    }



}
