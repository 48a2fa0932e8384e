package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.OIDManager;

/**
 *
 *  This class implements a generic Key Agreement class.  If you want to use a specific
 *  key agreement algorithm, your application must instantiate a specific subclass.  This
 *  version of the key agreement algorithm keys the algorithm implementation based on possible
 *  object identifiers that may be passed to it.  You can either instantiate the desired
 *  algorithm based on a public key (call getInstance(PublicKey pk)),  based on a private key
 *  (call getInstance(PrivateKey pk)) or specify specific algorithm parameters via
 * an algorithm identifier specifying the generic OID of the algorithm family and any specific
 * algorithm parameters t (call getInstance(AlgorithmIdentifier algID)).
 *
 */
public abstract class KeyAgreement
{
    /**
     * Loading this class runs the power-up self test, so it happens before any factory method can
     * be called.
     */
    static
    {
        FIPS_140_2.powerUpSelfTest();
    }

    
    /**
     * Subclasses are created by reflection through Class.newInstance, so each needs an accessible
     * no-argument constructor.
     */
    protected KeyAgreement()
    {

    }

    /**
     * Applies the algorithm parameters. getInstance(AlgorithmIdentifier) calls it right after
     * construction.
     */
    public abstract void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException;

    /**
     * getInstance(PrivateKey) calls this right after construction. It also supplies the local key
     * when the instance was made from a public key.
     */
    public abstract void setPrivateKey(PrivateKey pk) throws InvalidKeyException;

    /**
     *
     *  Returns a new instance of KeyAgreement keyed by a specific algorithm identifier.  Call
     *  this method to obtain a key agreement instance that agrees on an OID and any necessary parameters.
     *
     *  @param algID The algorithm identifier describing the algorithm
     *
     *
     */
    public static KeyAgreement getInstance(AlgorithmIdentifier algID) throws AlgorithmIdentifierException
    {
        // Every factory checks the module's ready state before it looks up or creates anything.
        FIPS_140_2.assertReadyState();
        Class oIDClass;
        KeyAgreement keyAgreement = null;
        OIDManager oIDManager = OIDManager.getOIDManager();

        // This uses the "keyAgreement" mapping. The key-based factories use "useKeyAgreement", so
        // the same OID can resolve to different classes.
        oIDClass = oIDManager.getMapping(algID.getOID(), "keyAgreement");


        // A missing mapping is reported as AlgorithmIdentifierException, the same as a failed
        // instantiation.
        if (null == oIDClass)
            throw new AlgorithmIdentifierException("No class found for " + algID.getOID());

        try
        {
            // The cast fails with ClassCastException when the mapped class is not a KeyAgreement.
            // It is reported with a fixed message that does not include the class.
            keyAgreement = (KeyAgreement) oIDClass.newInstance();
        }
        catch (IllegalAccessException ilae)
        {
            throw new AlgorithmIdentifierException("Unable to instantiate " + oIDClass + ":" + ilae.toString());
        } catch (InstantiationException ine)
        {
            throw new AlgorithmIdentifierException("Unable to instantiate " + oIDClass + ":" + ine.toString());
        } catch (ClassCastException cce)
        {
            throw new AlgorithmIdentifierException("Class does not implement KeyAgreement.");
        }

        // This is outside the try, so an AlgorithmIdentifierException from setAlgID reaches the
        // caller unchanged.
        keyAgreement.setAlgID(algID);

        return (keyAgreement);

    }

    /**
     *
     *  Returns a new instance of KeyAgreement keyed by a specific private key.  Call
     *  this method to obtain a key agreement instance that agrees on an OID as well as any necessary parameters.
     *
     *  @param pk The private key describing the algorithm
     *
     *
     */
    public static KeyAgreement getInstance(PrivateKey pk) throws KeyAgreementException
    {
        FIPS_140_2.assertReadyState();
        Class oidClass;
        KeyAgreement keyAgreement;
        OIDManager oidManager = OIDManager.getOIDManager();

        // The key's own algorithm OID selects the implementation class.
        oidClass = oidManager.getMapping(pk.getAlgID().getOID(), "useKeyAgreement");
        if (null == oidClass)
            throw new KeyAgreementException("Cannot find a key agreement algorithm for this key with " + pk.getAlgID().getOID());

        try
        {
            keyAgreement = (KeyAgreement) oidClass.newInstance();
            // This is inside the try so that an InvalidKeyException is rethrown as
            // KeyAgreementException. Only its toString text is kept.
            keyAgreement.setPrivateKey(pk);
        } catch (IllegalAccessException ilae)
        {
            throw new KeyAgreementException("Unable to instantiate " + oidClass + ":" + ilae.toString());
        } catch (InstantiationException ine)
        {
            throw new KeyAgreementException("Unable to instantiate " + oidClass + ":" + ine.toString());
        } catch (ClassCastException cce)
        {
            throw new KeyAgreementException(cce.toString());
        } catch (InvalidKeyException ike)
        {
            throw new KeyAgreementException(ike.toString());
        }

        return keyAgreement;

    }

    /**
     * Returns this side's public key for sending to the other party.
     */
    public abstract PublicKey getPublicKey();

    /**
     * Sets the other party's key. getInstance(PublicKey) calls it right after construction.
     */
    public abstract void setPublicKey(PublicKey pk) throws InvalidKeyException;

    /**
     *
     *  Returns a new instance of KeyAgreement keyed by a specific public key.  Call
     *  this method to obtain a key agreement instance that agrees on an OID as well as any necessary parameters.
     *
     *  @param pk The public key describing the algorithm
     *
     *
     */
    public static KeyAgreement getInstance(PublicKey pk) throws KeyAgreementException
    {

        FIPS_140_2.assertReadyState();
        Class oidClass;
        KeyAgreement keyAgreement;
        OIDManager oidManager = OIDManager.getOIDManager();

        oidClass = oidManager.getMapping(pk.getAlgID().getOID(), "useKeyAgreement");
        if (null == oidClass)
            throw new KeyAgreementException("Can not find a keyAgreement algorithm for this key with " + pk.getAlgID().getOID());

        try
        {
            keyAgreement = (KeyAgreement) oidClass.newInstance();
            // The instance still needs setPrivateKey before generateSecret can work.
            keyAgreement.setPublicKey(pk);
        } catch (IllegalAccessException ilae)
        {
            throw new KeyAgreementException("Unable to instantiate " + oidClass + ":" + ilae.toString());
        } catch (InstantiationException ine)
        {
            throw new KeyAgreementException("Unable to instantiate " + oidClass + ":" + ine.toString());
        } catch (ClassCastException cce)
        {
            throw new KeyAgreementException(cce.toString());
        } catch (InvalidKeyException ike)
        {
            throw new KeyAgreementException(ike.toString());
        }

        return keyAgreement;

    }

    /**
     *
     *  Returns the algorithm ID pertaining to the key agreement instance
     *
     */
    public abstract AlgorithmIdentifier getAlgID();

    /**
     *
     *  Returns the algorithm name pertaining to the key agreement instance
     *
     */
    public abstract String algName();

    /**
     *
     *  Computes the secret used for the algorithm context.   If the KeyAgreement instance was
     *  instantiated via a PublicKey, the user of this class must first call setPrivateKey.   In
     *  contrast, if user instantiated via a private key, the user must call setPublicKey.
     *
     *
     */
    public abstract byte[] generateSecret() throws KeyAgreementException;

}
