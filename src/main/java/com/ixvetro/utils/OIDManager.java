package com.ixvetro.utils;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.DSA;
import com.ixvetro.crypto.DSAPublicKey;
import com.ixvetro.crypto.ECC;
import com.ixvetro.crypto.PBEAlgorithmIdentifier;
import com.ixvetro.crypto.SHA;
import com.ixvetro.fips.FIPS_140_2;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class is used to map OIDs to the classes that implement them.
 */
public final class OIDManager
{
    /**
     * Creates a root manager: with no parent, getMappings and getMapping build tables and fill
     * them from the built-in defaults instead of delegating.
     */
    public OIDManager()
    {
      parent = null ;
    }

    /**
     * Creates an OIDManager that will first look in a parent OIDManager
     * for any OIDs that it is asked to map.
     */
    public OIDManager(OIDManager parent)
    {
      // A null parent gives the same root behavior as the no-argument constructor.
      this.parent = parent ;
    }

    /**
     * Return the default manager. The default manager is the static
     * manager in OIDManager. If the default manager has not been set,
     * a new one will be created first.
     */
    public static OIDManager getOIDManager()
    {
      // Double-checked creation: once a manager exists, the unlocked read is the fast path. The
      // second check under the lock stops two threads that both saw null from each building one.
      // This relies on defaultManager being volatile.
      if (defaultManager == null)
      {
        synchronized (lock)
        {
          if (defaultManager == null)
          {
            defaultManager = createDefaultManager() ;
          }
        }
      }
      return defaultManager ;
    }
    
    private static OIDManager createDefaultManager() 
    {
      // initialize is an empty hook, so the default manager starts with no tables; entries appear
      // lazily as getMappings is asked about OIDs.
      OIDManager manager = new OIDManager() ;
      manager.initialize() ;
      return manager ;
    }

    /**
     * Sets the default OIDManager to be the passed argument. 
     */
    public static void setOIDManager(OIDManager manager)
    {
      // Uses the same lock as getOIDManager, so a lazy creation and an explicit install cannot
      // interleave.
      synchronized (lock)
      {
        // Walks the given manager and every ancestor, checking each class stored under one of the
        // nine crypto service names; classes under other names such as privateKey, publicKey,
        // field, ec, mac or pbe are not checked. A null manager skips the loop and clears the
        // default, so the next getOIDManager call builds a fresh one.
        for (OIDManager current = manager ; current != null ; current = current.getParent())
        {
          Hashtable providers = current.getMappingsTable() ;
          Enumeration e = providers.keys() ;
          while (e.hasMoreElements())
          {
            Hashtable h = (Hashtable)providers.get((ASN1ObjectID)e.nextElement()) ;
            Enumeration e2 = h.keys() ;
            while (e2.hasMoreElements())
            {
              String serviceName = (String)e2.nextElement() ;
              if (serviceName.equals("cipher")
                  || serviceName.equals("useCipher")
                  || serviceName.equals("signature")
                  || serviceName.equals("useSignature")
                  || serviceName.equals("keyPairGenerator")
                  || serviceName.equals("symmetricKeyGenerator")
                  || serviceName.equals("useKeyAgreement")
                  || serviceName.equals("keyAgreement")
                  || serviceName.equals("messageDigest"))
              {
                verifyProviderClass((Class)h.get(serviceName)) ;
              }
            }
          }
        }
        // Reached only if no check threw, so a failing class leaves the previous default in place.
        defaultManager = manager ;
      }
    }

    /**
     * Hook for configuring a newly created default manager; it currently
     * does nothing.
     */
    private void initialize()
    {
    }

    /**
     * Returns the ASN1ObjectID that corresponds to the name.
     * If the ASN1ObjectID is not found in this OIDManager, the parent
     * will be consulted.
     */
    public ASN1ObjectID getAttributeType(String name)
    {
      // Names are stored uppercased by setAttributeTypeName, so lookup ignores case: after
      // setAttributeTypeName("cn", oid), both "cn" and "CN" find oid. The parent is asked only
      // when this manager has no entry.
      ASN1ObjectID id = (ASN1ObjectID)attributeTypesByName.get(name.toUpperCase()) ;
      if ((id == null) && (parent != null))
        id = parent.getAttributeType(name.toUpperCase()) ;
      return id ;
    }
    
    /**
     * Returns the String that corresponds to the ASN1ObjectID.
     * If the name is not found in this OIDManager, the parent will be
     * consulted.
     */
    public String getAttributeName(ASN1ObjectID oid)
    {
      // Returns the name exactly as it was passed to setAttributeTypeName, e.g. "cn", not the
      // uppercased key that getAttributeType uses.
      String name = (String)attributeNamesByOid.get(oid) ;
      if ((name == null) && (parent != null))
        name = parent.getAttributeName(oid) ;
      return name ;
    }

    /**
     * Returns the Hashtable whose keys are service names and whose values
     * are Classes that are assigned to fulfill that service. Here is the mapping
     * of services to parameters in OIDManager and possible values. <ul>
     * <li> cipher -- a Cipher that is always used for encryption/decryption
     * <li> useCipher -- a Cipher that is used for encryption/decryption if
     * it proves useful, and perhaps plaintext if it does not.
     * <li> signature -- a Signature that is always used for signing/verification
     * <li> useSignature -- a Signature that is used if it proves useful
     * <li> privateKey -- a PrivateKey.  This is useful in OIDs for algorithms
     * whose key has some algorithm-specific semantics (e.g Diffie-Hellman).
     * <li> publicKey -- a PublicKey.  This is useful in OIDs for algorithms
     * whose key has some algorithm-specific semantics (e.g Diffie-Hellman).
     * <li> keyPairGenerator -- a KeyPairGenerator that will generate
     * keys for this algorithm.
     * <li> symmetricKeyGenerator -- a SymmetricKeyGenerator that will generate
     * keys for this algorithm.
     * <li> messageDigest -- a MessageDigest algorithm.  This is useful in
     * parsing some key encodings.
     * <li> useKeyAgreement -- a KeyAgreement algorithm.  It will be used
     * if it proves useful
     * <li> keyAgreement -- a KeyAgreement algorithm.  It will always be used
     * for doing key agreement. 
     * <li> field -- a FiniteField
     * <li> ec -- a EllipticCurve
     * </ul> 
     */
    public Hashtable getMappings(ASN1ObjectID oid)
    {
      // Only the root creates tables here. A child with no table of its own hands back its nearest
      // ancestor's live table, not a copy.
      Hashtable h = (Hashtable)oidMappings.get(oid) ;
      if (h == null)
      {
        if (parent != null)
          h = parent.getMappings(oid) ;
        else
        {
          // The empty table is stored before defaults are added, so the root caches a table for
          // every OID it is asked about. For an OID that populateDefaults does not recognize, that
          // table stays empty and later calls return the same empty table.
          h = new Hashtable() ;
          oidMappings.put(oid, h) ;
          populateDefaults(oid,h) ;
          // Re-reads the stored entry, so the caller gets whatever table is now mapped to the OID.
          h = (Hashtable)oidMappings.get(oid) ;
        }
      }
      return h ;
    }

    /**
     * Returns the value that is assigned to <code>mapName</code> in
     * this OIDManager.  If that mapping has not been assigned in this
     * OIDManager, its parent will be consulted.  The <code>mapName</code>
     * values are in the same namespace as those returned by <code>getMappings</code>;
     */
    public Class getMapping(ASN1ObjectID oid, String mapName)
    {
      Class c = null ;
      // Resolution order: first the table from getMappings, which is this manager's own or, if it
      // has none for the OID, the nearest ancestor's. Then the parent chain is tried, and at the
      // root only, the built-in defaults.
      Hashtable h = getMappings(oid) ;
      if (h == null)
        return null ;
      c = (Class)h.get(mapName) ;
      if ((c == null) && (parent != null))
        c = parent.getMapping(oid,mapName) ;
      else if ((c == null) && (parent == null))
      {
        // Defaults are re-applied on a miss at the root because tables stored through setMappings
        // or load skip populateDefaults. For example, if a loaded table for rsaEncryption holds
        // only cipher, asking for publicKey adds the missing RSA entries, keeps the loaded cipher,
        // and returns the RSA public key class. An OID with no defaults still yields null.
        populateDefaults(oid,h) ;
        c = (Class)h.get(mapName) ;
      }
      return c ;

    }

    /**
     * Sets the mapping for the (mapName, oid) pair.  The mapName can
     * be anything that is returned by <code>getMappings</code>.
     */
    public Class setMapping(ASN1ObjectID oid, String mapName, Class cls)
    {
      // Only these nine service names need a verified provider class; verifyProviderClass throws
      // OIDSecurityException before anything is stored if the class's JAR fails the check.
      if (mapName.equals("cipher")
          || mapName.equals("useCipher")
          || mapName.equals("signature")
          || mapName.equals("useSignature")
          || mapName.equals("keyPairGenerator")
          || mapName.equals("symmetricKeyGenerator")
          || mapName.equals("useKeyAgreement")
          || mapName.equals("keyAgreement")
          || mapName.equals("messageDigest"))
      {
        verifyProviderClass(cls) ;
      }

      // A child writes only into its own table, never into the parent's that getMappings returns.
      Hashtable h = (parent == null) ? getMappings(oid) : (Hashtable)oidMappings.get(oid) ;
      // A child with no table yet starts one of its own. It is stored through setMappings, whose
      // check finds no names in the empty table.
      if (h == null)
      {
        h = new Hashtable() ;
        setMappings(oid, h) ;
      }
      // Returns the class previously mapped under mapName, or null. At the root, getMappings has
      // already added the defaults, so this call overrides a default rather than being overwritten
      // by one later.
      return (Class)h.put(mapName,cls) ;
    }

    /**
     * Sets all the mappings from mapName to class.
     * The <code>mapNames</code> can be anything that is returned by
     * <code>getMappings</code>, and the provider classes must be jar-signed
     * with the provider DSA key.
     * @exception OIDSecurityException if the jar signature check fails.
     */
    public Hashtable setMappings(ASN1ObjectID oid, Hashtable mappings)
    {
      // Every entry is checked before the table is stored, so a failing class leaves the OID's
      // previous table in place.
      Enumeration e = mappings.keys() ;

      while (e.hasMoreElements())
      {
        String mapName = (String)e.nextElement() ;
        if (mapName.equals("cipher")
            || mapName.equals("useCipher")
            || mapName.equals("signature")
            || mapName.equals("useSignature")
            || mapName.equals("keyPairGenerator")
            || mapName.equals("symmetricKeyGenerator")
            || mapName.equals("useKeyAgreement")
            || mapName.equals("keyAgreement")
            || mapName.equals("messageDigest"))
        {
          verifyProviderClass((Class)mappings.get(mapName)) ;
        }
      }

      // Replaces the whole table for the OID and returns the old one; no defaults are merged in,
      // though getMapping at the root adds them on a later miss. The caller's Hashtable object
      // itself is stored, so the caller's later changes to it take effect in lookups.
      return (Hashtable)oidMappings.put(oid,mappings) ;
    }

    /**
     * Assigns a name to an attribute type OID.
     */
    public ASN1ObjectID setAttributeTypeName(String name, ASN1ObjectID oid)
    {
      // Stores the name as given for reverse lookup and the uppercased name for forward lookup.
      // The return value is the OID previously bound to that name, and that old OID's reverse
      // entry is not removed.
      attributeNamesByOid.put(oid, name) ;
      return (ASN1ObjectID)attributeTypesByName.put(name.toUpperCase(),oid) ;
    }

    /**
     * Parses the passed InputStream as an OIDManager property file
     * and loads in the corresponding property information.
     */
    public void load(InputStream in) throws IOException
    {
      // Expected layout: a header line holding an OID, optionally prefixed by '&', then a
      // properties section of serviceName=className lines. A section ends at the next '&' or at
      // end of stream, and that '&' is consumed while ending it, so each later header starts just
      // after it. For example, "&1.2.3\ncipher=pkg.Impl\n&1.2.4\nsignature=pkg.Sig\n" maps two
      // OIDs.
      while (true)
      {
        // Each pass of the outer loop handles one header with its section, or one comment line.
        int c = in.read() ;
        if (c == -1)
          break ;
        
        // Skips blank space, including line ends left by the previous pass. End of stream here
        // ends loading without error: (char)-1 is not whitespace, so the loop stops and the check
        // below breaks out.
        while (Character.isWhitespace((char)c))
          c = in.read() ;
        if (c == -1)
          break ;
        // Lines starting with '#' or '!' between sections are read to the line end and dropped.
        if ((c == '#') || (c == '!'))
        {
          while (c != -1 && c !='\r' && c != '\n')
            c = in.read() ;
        }
        else
        {
          // The header runs from the first non-blank character to the line end or end of stream.
          StringBuffer buf = new StringBuffer() ;
          while (true)
          {
            buf.append((char)c) ;
            c = in.read() ;
            if (c == -1 || c == '\r' || c == '\n')
              break ;
          }
          String hdr = buf.toString() ;
          if (hdr.length() > 0)
          {
            // A '&' can remain only on the first header; later headers follow an '&' that the
            // previous section's filter stream already consumed.
            if (hdr.charAt(0) == '&')
              hdr = hdr.substring(1) ;
            try
            {
              // The header is trimmed on both sides before parsing, so "& 1.2.3 \t" becomes
              // "1.2.3".
              ASN1ObjectID oid = new ASN1ObjectID(
                  trimTrailing(trimLeading(hdr))) ;
              
              Properties props = new Properties() ;
              // A fresh filter stream per section, so its finished flag starts false. It stops
              // Properties.load at the next '&' and leaves the underlying stream positioned just
              // after it.
              props.load(new OIDManagerInputStream(in)) ;
              
              Hashtable providers = new Hashtable() ;
              Enumeration e = props.keys() ;
              while(e.hasMoreElements())
              {
                String serviceName = (String)e.nextElement() ;
                // Each value is a fully qualified class name and is loaded now. A missing class
                // aborts loading with IOException, while OIDs from earlier sections stay mapped.
                providers.put(serviceName, Class.forName(props.
                    getProperty(serviceName))) ;                
              }
              // Goes through setMappings, so crypto service classes are verified and any existing
              // table for the OID is replaced, not merged.
              setMappings(oid,providers) ;
            }
            catch (ClassNotFoundException ex)
            {
              throw new IOException(ex.toString()) ;
            }
            catch (InvalidFormatException ex)
            {
              throw new IOException(ex.toString()) ;
            }
          }
        }
      }
    }

    /**
     * Used by setOIDManager to walk the parent chain.
     */
    OIDManager getParent()
    {
      return parent ;
    }

    /**
     * Returns the live map from ASN1ObjectID to service-name tables, not a copy, so setOIDManager
     * checks exactly what lookups use.
     */
    Hashtable getMappingsTable()
    {
      return oidMappings ;
    }

         /**
          * These two OIDs, arcs 2.1 and 2.2 under ASN1Utils.ixvetroID, select the Cki key, signature
          * and cipher defaults in populateDefaults.
          */
         public static final AlgorithmIdentifier cryptokiPrivateKey =
              new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.ixvetroID, 2, 1)) ;
           public static final AlgorithmIdentifier cryptokiPublicKey =
              new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.ixvetroID, 2, 2)) ;
    
    /**
     * Each default helper adds a service only when its key is absent, so mappings already set or
     * loaded are kept. Each class comes from a static cache and is resolved by name only until it
     * first loads. A class that fails to load is caught and skipped, which leaves that key
     * unmapped and the cache null, so the load is retried the next time.
     */
    private void addRsaDefaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("privateKey") == false) 
          h.put("privateKey", 
                rsaPrivateKeyClass == null ? 
                rsaPrivateKeyClass = classForName("com.ixvetro.crypto.RSAPrivateKey") :
                rsaPrivateKeyClass) ;
      }
      catch (Throwable t)
      {
      }

      try
      {
        if (h.containsKey("publicKey") == false) 
          h.put("publicKey", 
                rsaPublicKeyClass == null ?
                rsaPublicKeyClass = classForName("com.ixvetro.crypto.RSAPublicKey") :
                rsaPublicKeyClass) ;
      }
      catch (Throwable t)
      {
      }

      try
      {
        // cipher and useCipher share one try block, so if the RSApkcs1 class cannot be loaded,
        // neither entry is added.
        if (h.containsKey("cipher") == false) 
          h.put("cipher", 
                rsaPkcs1Class == null ?
                rsaPkcs1Class = classForName("com.ixvetro.crypto.RSApkcs1") :
                rsaPkcs1Class) ;
        if (h.containsKey("useCipher") == false) 
          h.put("useCipher", 
                rsaPkcs1Class == null ?
                rsaPkcs1Class = classForName("com.ixvetro.crypto.RSApkcs1") :
                rsaPkcs1Class) ;
      }
      catch (Throwable t)
      {
      }

      try
      {
        if (h.containsKey("useSignature") == false) 
          h.put("useSignature", 
                rsaMdSignatureClass == null ?
                rsaMdSignatureClass = classForName("com.ixvetro.crypto.RSAMDSignature") :
                rsaMdSignatureClass) ;
      }
      catch (Throwable t)
      {
      }

      try
      {
        if (h.containsKey("keyPairGenerator") == false) 
          h.put("keyPairGenerator", 
                rsaKeyPairGeneratorClass == null ?
                rsaKeyPairGeneratorClass = classForName("com.ixvetro.crypto.RSAKeyPairGenerator") :
                rsaKeyPairGeneratorClass) ;
      }
      catch (Throwable t)
      {
      }
    }

    /**
     * For the prime-field ECC OID, adds the field class under field and the curve class under ec.
     */
    private void addPrimeFieldDefaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("field") == false)
          h.put("field",
                primeFieldClass == null ?
                primeFieldClass = classForName("com.ixvetro.math.PrimeField") :
                primeFieldClass) ;
      }
      catch (Throwable t)
      {
      }

      try
      {
        if (h.containsKey("ec") == false)
          h.put("ec",
                primeEllipticCurveClass == null ?
                primeEllipticCurveClass = classForName("com.ixvetro.math.PrimeEllipticCurve") :
                primeEllipticCurveClass) ;
      }
      catch (Throwable t)
      {
      }
    }

    /**
     * Same as the prime-field helper, but with the binary-field classes.
     */
    private void addBinaryFieldDefaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("field") == false)
          h.put("field",
                binaryFieldClass == null ?
                binaryFieldClass = classForName("com.ixvetro.math.BinaryField") :
                binaryFieldClass) ;
      }
      catch (Throwable t)
      {
      }

      try
      {
        if (h.containsKey("ec") == false)
          h.put("ec",
                binaryEllipticCurveClass == null ?
                binaryEllipticCurveClass = classForName("com.ixvetro.math.BinaryEllipticCurve") :
                binaryEllipticCurveClass) ;
      }
      catch (Throwable t)
      {
      }
    }

    /**
     * For the digest-with-RSA OIDs, sets the signature key alone and adds no key classes.
     */
    private void addRsaMdSignatureDefaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("signature") == false)
          h.put("signature",
                rsaMdSignatureClass == null ?
                rsaMdSignatureClass = classForName("com.ixvetro.crypto.RSAMDSignature") :
                rsaMdSignatureClass) ;
      }
      catch (Throwable t)
      {
      }
    } 

    /**
     * DSA-with-SHA OIDs get DSA under signature; the plain DSA key OIDs get it under useSignature
     * in addDsaKeyDefaults instead.
     */
    private void addDsaDefaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("signature") == false)
          h.put("signature",
                dsaClass == null ?
                dsaClass = classForName("com.ixvetro.crypto.DSA") :
                dsaClass) ;
      }
      catch (Throwable t)
      {
      }
    }

    /**
     * For the DSA key OIDs: both key classes, DSA under useSignature, and the DSA key pair
     * generator.
     */
    private void addDsaKeyDefaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("privateKey") == false)
          h.put("privateKey", 
                dsaPrivateKeyClass == null ?
                dsaPrivateKeyClass = classForName("com.ixvetro.crypto.DSAPrivateKey") :
                dsaPrivateKeyClass) ;
      }
      catch (Throwable t)
      {
      }

      try
      {
        if (h.containsKey("publicKey") == false)
          h.put("publicKey", 
                dsaPublicKeyClass == null ?
                dsaPublicKeyClass = classForName("com.ixvetro.crypto.DSAPublicKey") :
                dsaPublicKeyClass) ;
      }
      catch (Throwable t)
      {
      }

      try
      {   
        if (h.containsKey("useSignature") == false)
          h.put("useSignature", 
                dsaClass == null ?
                dsaClass = classForName("com.ixvetro.crypto.DSA") :
                dsaClass) ;
      }
      catch (Throwable t)
      {
      }

      try
      {
        if (h.containsKey("keyPairGenerator") == false)
          h.put("keyPairGenerator", 
                dsaKeyPairGeneratorClass == null ?
                dsaKeyPairGeneratorClass = classForName("com.ixvetro.crypto.DSAKeyPairGenerator") :
                dsaKeyPairGeneratorClass) ;
      }
      catch (Throwable t)
      {
      }
    }

    /**
     * For the EC key OID: both key classes, ECDSA under useSignature, the EC key pair generator,
     * and ECDH under useKeyAgreement.
     */
    private void addEcKeyDefaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("privateKey") == false)
          h.put("privateKey",
                ecPrivateKeyClass == null ?
                ecPrivateKeyClass = classForName("com.ixvetro.crypto.ECPrivateKey") :
                ecPrivateKeyClass) ;
      }
      catch (Throwable t)
      {
      }

      try
      {
        if (h.containsKey("publicKey") == false)
          h.put("publicKey",
                ecPublicKeyClass == null ?
                ecPublicKeyClass = classForName("com.ixvetro.crypto.ECPublicKey") :
                ecPublicKeyClass) ;
      }
      catch (Throwable t)
      {
      }

      try
      {
        if (h.containsKey("useSignature") == false)
          h.put("useSignature",
                ecdsaClass == null ?
                ecdsaClass = classForName("com.ixvetro.crypto.ECDSA") :
                ecdsaClass) ;
      }
      catch (Throwable t)
      {
      }

      try
      {
        if (h.containsKey("keyPairGenerator") == false)
          h.put("keyPairGenerator",
                ecKeyPairGeneratorClass == null ?
                ecKeyPairGeneratorClass = classForName("com.ixvetro.crypto.ECKeyPairGenerator") :
                ecKeyPairGeneratorClass) ;
      }
      catch (Throwable t)
      {
      }

      try
      {
        if (h.containsKey("useKeyAgreement") == false)
          h.put("useKeyAgreement",
                ecdhKeyAgreementClass == null ?
                ecdhKeyAgreementClass = classForName("com.ixvetro.crypto.ECDHKeyAgreement") :
                ecdhKeyAgreementClass) ;
      }
      catch (Throwable t)
      {
      }
    }

    /**
     * The same DHKeyAgreement class, through one shared cache field, fills both useKeyAgreement
     * and keyAgreement.
     */
    private void addDhDefaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("privateKey") == false)
          h.put("privateKey",
                dhPrivateKeyClass == null ?
                dhPrivateKeyClass = classForName("com.ixvetro.crypto.DHPrivateKey") :
                dhPrivateKeyClass) ;
      }
      catch (Throwable t)
      {
      }

      try
      {
        if (h.containsKey("publicKey") == false)
          h.put("publicKey", 
                dhPublicKeyClass == null ?
                dhPublicKeyClass = classForName("com.ixvetro.crypto.DHPublicKey") :
                dhPublicKeyClass) ;
      }
      catch (Throwable t)
      {
      }

      try
      {
        if (h.containsKey("useKeyAgreement") == false)
          h.put("useKeyAgreement", 
                dhKeyAgreementClass == null ?
                dhKeyAgreementClass = classForName("com.ixvetro.crypto.DHKeyAgreement") :
                dhKeyAgreementClass) ;
      }
      catch (Throwable t)
      {
      }

      try
      {
        if (h.containsKey("keyPairGenerator") == false)
          h.put("keyPairGenerator", 
                dhKeyPairGeneratorClass == null ?
                dhKeyPairGeneratorClass = classForName("com.ixvetro.crypto.DHKeyPairGenerator") :
                dhKeyPairGeneratorClass) ;
      }
      catch (Throwable t)
      {
      }

      try
      {
        if (h.containsKey("keyAgreement") == false)
          h.put("keyAgreement", 
                dhKeyAgreementClass == null ?
                dhKeyAgreementClass = classForName("com.ixvetro.crypto.DHKeyAgreement") :
                dhKeyAgreementClass) ;
      }
      catch (Throwable t)
      {
      }
    }

    /**
     * The dhKeyAgreement OID maps cipher to the DiffieHellman class.
     */
    private void addDiffieHellmanDefaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("cipher") == false)
          h.put("cipher", diffieHellmanClass == null ?
              diffieHellmanClass = classForName("com.ixvetro.crypto.DiffieHellman") :
              diffieHellmanClass) ;
      }
      catch (Throwable t)
      {
      }
    }

    /**
     * The MD2, MD4 and MD5 helpers each set messageDigest alone.
     */
    private void addMd2Defaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("messageDigest") == false)
          h.put("messageDigest", 
                md2Class == null ?
                md2Class = classForName("com.ixvetro.crypto.MD2") :
                md2Class) ;
      }
      catch (Throwable t)
      {
      }
    }

    private void addMd4Defaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("messageDigest") == false)
          h.put("messageDigest", 
                md4Class == null ?
                md4Class = classForName("com.ixvetro.crypto.MD4") :
                md4Class) ;
      }
      catch (Throwable t)
      {
      }
    }

    private void addMd5Defaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("messageDigest") == false)
          h.put("messageDigest", md5Class == null ?
              md5Class = classForName("com.ixvetro.crypto.MD5") :
              md5Class) ;
      }

      catch (Throwable t)
      {
      }
    }

    /**
     * populateDefaults routes every SHA OID it knows here, so SHA-1 and SHA-256/384/512 all map to
     * the one SHA class.
     */
    private void addShaDefaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("messageDigest") == false)
          h.put("messageDigest", shaClass  == null ?
              shaClass = classForName("com.ixvetro.crypto.SHA") :
              shaClass) ;
      }
      catch (Throwable t)
      {
      }
    }

    private void addEcdsaDefaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("signature") == false)
          h.put("signature", ecdsaClass == null ?
              ecdsaClass = classForName("com.ixvetro.crypto.ECDSA") :
              ecdsaClass) ;
      }
      catch (Throwable t)
      {
      }
    }

    /**
     * The symmetric cipher helpers set cipher and then the shared key generator. The generator is
     * added even if the cipher class failed to load, because its call is outside the try block.
     */
    private void addBlowfishDefaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("cipher") == false)
          h.put("cipher", 
                blowfishClass == null ?
                blowfishClass = classForName("com.ixvetro.crypto.Blowfish") :
                blowfishClass) ;
      }
      catch (Throwable t)
      {
      }

      addSymmetricKeyGeneratorDefault(h) ;
    }

    private void addRc2Defaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("cipher") == false)
          h.put("cipher", 
                rc2Class == null ?
                rc2Class = classForName("com.ixvetro.crypto.RC2") :
                rc2Class) ;
      }
      catch (Throwable t)
      {
      }

      addSymmetricKeyGeneratorDefault(h) ;
    }

    private void addDesEdeDefaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("cipher") == false)
          h.put("cipher", 
                desEdeClass == null ?
                desEdeClass = classForName("com.ixvetro.crypto.DES_EDE") :
                desEdeClass) ;
      }
      catch (Throwable t)
      {
      }

      addSymmetricKeyGeneratorDefault(h) ;
    }

    private void addDesDefaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("cipher") == false)
          h.put("cipher", 
                desClass == null ?
                desClass = classForName("com.ixvetro.crypto.DES") :
                desClass) ;
      }
      catch (Throwable t)
      {
      }

      addSymmetricKeyGeneratorDefault(h) ;
    }

    private void addAesDefaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("cipher") == false)
          h.put("cipher", 
                aesClass == null ?
                aesClass = classForName("com.ixvetro.crypto.AES") :
                aesClass) ;
      }
      catch (Throwable t)
      {
      }

      addSymmetricKeyGeneratorDefault(h) ;
    }

    private void addArcfourDefaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("cipher") == false)
          h.put("cipher", 
                arcfourClass == null ?
                arcfourClass = classForName("com.ixvetro.crypto.Arcfour") :
                arcfourClass) ;
      }
      catch (Throwable t)
      {
      }

      addSymmetricKeyGeneratorDefault(h) ;
    }

    /**
     * HMAC is registered under both messageDigest and mac; both puts share one try block, so a
     * load failure skips both.
     */
    private void addHmacDefaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("messageDigest") == false)
          h.put("messageDigest", hmacClass == null ?
              hmacClass = classForName("com.ixvetro.crypto.HMAC") :
              hmacClass) ;
        if (h.containsKey("mac") == false)
          h.put("mac", hmacClass == null ?
              hmacClass = classForName("com.ixvetro.crypto.HMAC") :
              hmacClass) ;
      }
      catch (Throwable t)
      {
      }
    }

    /**
     * One SymmetricKeyGenerator class serves every symmetric cipher OID.
     */
    private void addSymmetricKeyGeneratorDefault(Hashtable h)
    {
      try
      {
        if (h.containsKey("symmetricKeyGenerator") == false)
          h.put("symmetricKeyGenerator", 
                symmetricKeyGeneratorClass == null ?
                symmetricKeyGeneratorClass = classForName("com.ixvetro.crypto.SymmetricKeyGenerator") :
                symmetricKeyGeneratorClass) ;
      }
      catch (Throwable t)
      {
      }
    }

    /**
     * For the two cryptoki OIDs defined above: both Cki key classes, CkiSignature under
     * useSignature, and CkiRSApkcs1 under both useCipher and cipher.
     */
    private void addCryptokiDefaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("privateKey") == false)
          h.put("privateKey",
                ckiPrivateKeyClass == null ?
                ckiPrivateKeyClass = classForName("com.ixvetro.crypto.cryptoki.CkiPrivateKey") :
                ckiPrivateKeyClass) ;
      }
      catch (Throwable t)
      {
      }

      try
      {
        if (h.containsKey("publicKey") == false)
          h.put("publicKey",
                ckiPublicKeyClass == null ?
                ckiPublicKeyClass = classForName("com.ixvetro.crypto.cryptoki.CkiPublicKey") :
                ckiPublicKeyClass) ;
      }
      catch (Throwable t)
      {
      }

      try
      {
        if (h.containsKey("useSignature") == false)
          h.put("useSignature", ckiSignatureClass ==  null ?
              ckiSignatureClass = classForName("com.ixvetro.crypto.cryptoki.CkiSignature") :
              ckiSignatureClass) ;
      }
      catch (Throwable t)
      {
      }

      try
      {
        if (h.containsKey("useCipher") == false)
          h.put("useCipher", ckiRsaPkcs1Class ==  null ?
              ckiRsaPkcs1Class = classForName("com.ixvetro.crypto.cryptoki.CkiRSApkcs1") :
              ckiRsaPkcs1Class) ;
      }
      catch (Throwable t)
      {
      }

      try
      {
        if (h.containsKey("cipher") == false)
          h.put("cipher", ckiRsaPkcs1Class ==  null ?
              ckiRsaPkcs1Class = classForName("com.ixvetro.crypto.cryptoki.CkiRSApkcs1") :
              ckiRsaPkcs1Class) ;
      }
      catch (Throwable t)
      {
      }
    }

    /**
     * The password-based MAC class is registered under both messageDigest and mac, with both puts
     * in one try block.
     */
    private void addPasswordBasedMacDefaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("messageDigest") == false)
          h.put("messageDigest", passwordBasedMacClass == null ?
              passwordBasedMacClass = classForName("com.ixvetro.crypto.PasswordBasedMAC") :
              passwordBasedMacClass) ;
        if (h.containsKey("mac") == false)
          h.put("mac", passwordBasedMacClass == null ?
              passwordBasedMacClass = classForName("com.ixvetro.crypto.PasswordBasedMAC") :
              passwordBasedMacClass) ;
      }
      catch (Throwable t)
      {
      }
    }

    /**
     * PBE OIDs get only a pbe entry; the PKCS#5 and PKCS#12 OID groups each get their own class.
     */
    private void addPkcs5PbeDefaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("pbe") == false)
          h.put("pbe", pkcs5PbeClass == null ?
              pkcs5PbeClass = classForName("com.ixvetro.crypto.PKCS5PBE") :
              pkcs5PbeClass) ;
      }
      catch (Throwable t)
      {
      }
    }

    private void addPkcs12PbeDefaults(Hashtable h)
    {
      try
      {
        if (h.containsKey("pbe") == false)
          h.put("pbe", pkcs12PbeClass == null ?
              pkcs12PbeClass = classForName("com.ixvetro.crypto.PKCS12PBE") :
              pkcs12PbeClass) ;
      }
      catch (Throwable t)
      {
      }
    }

    /**
     * Picks one helper by comparing the OID against known constants; the first match wins and an
     * unknown OID adds nothing. AlgID entries are compared through getOID(), while ECC and
     * PBEAlgorithmIdentifier constants are compared directly. For example, the sha_256 OID reaches
     * addShaDefaults and gets messageDigest set to the SHA class.
     */
    private void populateDefaults(ASN1ObjectID oid, Hashtable h)
    {
      if (oid.equals(AlgID.rsaEncryption.getOID()) ||
          oid.equals(AlgID.rsaWithOAEPEncoding.getOID()))
        addRsaDefaults(h) ;
      else if (oid.equals(AlgID.md2WithRSAEncryption.getOID()) ||
               oid.equals(AlgID.md5WithRSAEncryption.getOID()) ||
               oid.equals(AlgID.sha_1WithRSAEncryption.getOID()))
        addRsaMdSignatureDefaults(h) ;
      else if (oid.equals(AlgID.dsa.getOID()) ||
               oid.equals(AlgID.dsaOld.getOID()))
        addDsaKeyDefaults(h) ;
      else if (oid.equals(AlgID.dsaWithSHA1.getOID()) ||
               oid.equals(AlgID.dsaWithSHA.getOID()) ||
               oid.equals(AlgID.dsaWithSHA1Old.getOID()))
        addDsaDefaults(h) ;
      else if (oid.equals(AlgID.dh.getOID()))
        addDhDefaults(h) ;
      else if (oid.equals(AlgID.dhKeyAgreement.getOID()))
        addDiffieHellmanDefaults(h) ;      
      else if (oid.equals(ECC.PRIME_FIELD))
        addPrimeFieldDefaults(h) ;
      else if (oid.equals(ECC.BINARY_FIELD))
        addBinaryFieldDefaults(h) ;
      else if (oid.equals(AlgID.ecKey.getOID()))
        addEcKeyDefaults(h) ;
      else if (oid.equals(AlgID.ecdsaWithSHA1.getOID()))
        addEcdsaDefaults(h) ;
      else if (oid.equals(AlgID.blowfishECB.getOID()) ||
               oid.equals(AlgID.blowfishCBC.getOID()))
        addBlowfishDefaults(h) ;
      else if (oid.equals(AlgID.RC2_CBC.getOID()))
        addRc2Defaults(h) ;
      else if (oid.equals(AlgID.RC4.getOID()))
        addArcfourDefaults(h) ;
      else if (oid.equals(AlgID.DES_EDE3_CBC.getOID()) ||
               oid.equals(AlgID.DES_EDE3_ECB.getOID()))
        addDesEdeDefaults(h) ;
      else if (oid.equals(AlgID.desCBC.getOID()) ||
               oid.equals(AlgID.desECB.getOID()))
        addDesDefaults(h) ;
      else if (oid.equals(AlgID.aes128_ECB.getOID()) ||
               oid.equals(AlgID.aes128_CBC.getOID()) ||
               oid.equals(AlgID.aes192_ECB.getOID()) ||
               oid.equals(AlgID.aes192_CBC.getOID()) ||
               oid.equals(AlgID.aes256_ECB.getOID()) ||
               oid.equals(AlgID.aes256_CBC.getOID()))
        addAesDefaults(h) ;
      else if (oid.equals(AlgID.md2.getOID()))
        addMd2Defaults(h) ;
      else if (oid.equals(AlgID.md4.getOID()))
        addMd4Defaults(h) ;
      else if (oid.equals(AlgID.md5.getOID()))
        addMd5Defaults(h) ;
      else if (oid.equals(AlgID.sha_1.getOID()) ||
               oid.equals(AlgID.sha1.getOID()) ||
               oid.equals(AlgID.sha.getOID()) ||
               oid.equals(AlgID.sha_256.getOID()) ||
               oid.equals(AlgID.sha_384.getOID()) ||
               oid.equals(AlgID.sha_512.getOID()))
        addShaDefaults(h) ;
      else if (oid.equals(AlgID.hmacMD5.getOID()) ||
               oid.equals(AlgID.hmacSHA.getOID()))
        addHmacDefaults(h) ;
      
      else if (oid.equals(PBEAlgorithmIdentifier.pbeWithSHAAnd128BitRC4) ||
               oid.equals(PBEAlgorithmIdentifier.pbeWithSHAAnd40BitRC4) ||
               oid.equals(PBEAlgorithmIdentifier.pbeWithSHAAnd3_KeyTripleDES_CBC ) ||
               oid.equals(PBEAlgorithmIdentifier.pbeWithSHAAnd2_KeyTripleDES_CBC ) ||
               oid.equals(PBEAlgorithmIdentifier.pbeWithSHAAnd128BitRC2_CBC ) ||
               oid.equals(PBEAlgorithmIdentifier.pbeWithSHAAnd40BitRC2_CBC ))
               addPkcs12PbeDefaults(h) ;
      else if (oid.equals(PBEAlgorithmIdentifier.pbeWithMD2AndDES_CBC) ||
               oid.equals(PBEAlgorithmIdentifier.pbeWithMD2AndRC2_CBC) ||
               oid.equals(PBEAlgorithmIdentifier.pbeWithMD5AndDES_CBC) ||
               oid.equals(PBEAlgorithmIdentifier.pbeWithMD5AndRC2_CBC) ||
               oid.equals(PBEAlgorithmIdentifier.pbeWithSHA1AndDES_CBC) ||
               oid.equals(PBEAlgorithmIdentifier.pbeWithSHA1AndRC2_CBC) ||
               oid.equals(PBEAlgorithmIdentifier.id_PBES2))
               addPkcs5PbeDefaults(h) ;
      else if (oid.equals(AlgID.PasswordBasedMac.getOID()))
        addPasswordBasedMacDefaults(h) ;
      
      else if (oid.equals(cryptokiPrivateKey.getOID()) ||
               oid.equals(cryptokiPublicKey.getOID()))
        addCryptokiDefaults(h) ;
    }


    /**
     * Loads a class by name, turning a missing class into a
     * NoClassDefFoundError.
     */
    static Class classForName(String name)
    {
      // Turns the checked ClassNotFoundException into an Error, so the conditional expressions in
      // the add helpers need no checked-exception handling; those helpers catch it as Throwable
      // and skip the entry.
      try
      {
        return Class.forName(name) ;
      }
      catch (ClassNotFoundException e)
      {
        throw new NoClassDefFoundError(e.getMessage()) ;
      }
    }    

    /**
     * Shared by all managers. Each field starts null and is set inside a conditional expression by
     * the first successful classForName in an add helper, so later tables reuse the same Class
     * object. A failed load leaves the field null.
     */
    static Class dsaClass ;
    static Class rsaMdSignatureClass ;
    static Class diffieHellmanClass ;
    static Class rsaPkcs1Class ;
    static Class rsaPublicKeyClass ;
    static Class rsaPrivateKeyClass ;
    static Class dsaKeyPairGeneratorClass ;
    static Class rsaKeyPairGeneratorClass ;
    static Class dsaPublicKeyClass ;
    static Class primeFieldClass ;
    static Class primeEllipticCurveClass ;
    static Class binaryFieldClass ;
    static Class binaryEllipticCurveClass ;
    static Class ecPrivateKeyClass ;
    static Class ecPublicKeyClass ;
    static Class dsaPrivateKeyClass ;
    static Class ecdsaClass ;
    static Class ecKeyPairGeneratorClass ;
    static Class blowfishClass ;
    static Class rc2Class ;
    static Class desEdeClass ;
    static Class desClass ;
    static Class aesClass ;
    static Class arcfourClass ;
    static Class passwordBasedMacClass ;
    static Class md2Class ;
    static Class md4Class ;
    static Class md5Class ;
    static Class shaClass ;
    static Class hmacClass ;
    static Class dhKeyPairGeneratorClass ;
    static Class dhPublicKeyClass ;
    static Class dhPrivateKeyClass ;
    static Class dhKeyAgreementClass ;
    static Class symmetricKeyGeneratorClass ;
    static Class ecdhKeyAgreementClass ;
    static Class ckiPublicKeyClass ;
    static Class ckiPrivateKeyClass ;
    static Class ckiSignatureClass ;
    static Class ckiRsaPkcs1Class ;
    static Class pkcs5PbeClass ;
    static Class pkcs12PbeClass ;

    /**
     * Lookups fall back to this manager when the current one has no entry; null marks the root,
     * which alone builds and fills default tables.
     */
    protected OIDManager parent = null ;
    /**
     * Maps each ASN1ObjectID to its own Hashtable from service name to Class.
     */
    private Hashtable oidMappings = new Hashtable() ;
    /**
     * Keyed by uppercased attribute name, so forward lookups ignore case.
     */
    private Hashtable attributeTypesByName = new Hashtable() ;
    /**
     * Keyed by OID; holds the name as originally given.
     */
    private Hashtable attributeNamesByOid = new Hashtable() ;
    /**
     * volatile so the unlocked read in getOIDManager sees a fully built manager published by
     * another thread.
     */
    private static volatile OIDManager defaultManager = null ;
    /**
     * Guards creation and replacement of defaultManager.
     */
    private static final Object lock = new Object() ;

    /**
     * String forms of JAR locations that passed verifyJarSignature; a location is added only after
     * a full success, so a failed JAR is checked again each time.
     */
    private static Vector verifiedUrls = new Vector() ;

    private static char[] hexDigits = {
      '0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Reads one properties section of an OIDManager file; the section
     * ends at end of stream or at an '&' outside a comment.
     */
    private class OIDManagerInputStream extends FilterInputStream
    {
      public OIDManagerInputStream(InputStream in)
      {
        super(in) ;
      }

      /**
       * Stateful per section. Outside a comment, '#' or '!' starts comment mode until CR or LF,
       * and an '&' inside a comment passes through. The first '&' outside a comment is read from
       * the underlying stream but not returned, and every later call returns -1 without reading.
       * For example, "a=b\n&1.2" yields a, =, b, newline, then -1, leaving the underlying stream
       * at '1'.
       */
      public int read() throws IOException
      {
        if (finished)
          return -1 ;

        int c = in.read() ;
        if (c == -1)
          return -1 ;
        if (inComment)
        {
          if (c == '\r' || c == '\n')
            inComment = false ;
        }
        else if ((c == '#') || (c == '!'))
          inComment = true ;
        else if (c == '&')
          finished = true ;
        // The '&' itself is reported as end of stream rather than returned.
        return (finished == true) ? -1 : c ;
        
      }

      /**
       * Works byte by byte through read(), so block reads by Properties.load never take bytes past
       * the '&' from the underlying stream. Returns the count read, or -1 only when nothing was
       * read. For example, with len 10 and 3 bytes left before '&', the call returns 3 and the
       * next call returns -1.
       */
      public int read(byte[] buf, int off, int len) throws IOException
      {
        int c = -1 ;
        int i = 0 ;
        for ( ; (i < len) ; i++)
        {
          c = read() ;
          if (c == -1)
            break ;
          buf[off+i] = (byte)c ;
        }
        return ((i == 0) && (c == -1)) ? -1 : i ;
      }

      private boolean inComment = false ;
      private boolean finished = false ;
    }

    /**
     * Skips leading whitespace; an all-blank string yields "". For example, "  1.2" becomes "1.2".
     */
    private static String trimLeading(String hdr)
    {
      int i = 0 ;
      while (i < hdr.length() && Character.isWhitespace(hdr.charAt(i)))
        i++ ;
      return (i < hdr.length()) ? hdr.substring(i) : "" ;
    }

    /**
     * Drops trailing whitespace by walking back from the end; an all-blank string yields "". For
     * example, "1.2 \t" becomes "1.2".
     */
    private static String trimTrailing(String hdr)
    {
      int i = hdr.length() ;
      while (i > 0 && Character.isWhitespace(hdr.charAt(i-1)))
        i-- ;
      return (i > 0) ? hdr.substring(0,i) : "" ;
    }

    /**
     * Runs under doPrivileged, so the lookup needs only this class's permissions, not every
     * caller's. Any exception it raises is turned into OIDSecurityException by the catch-all in
     * verifyJarSignature.
     */
    private static URL getCodeSourceLocation(final Class c) throws Exception
    {
      return (URL)AccessController.doPrivileged(new PrivilegedAction()
                                                {
                                                  private final Class target = c ;
                                                  public Object run()
                                                  {
                                                    return target.getProtectionDomain().getCodeSource().getLocation() ;
                                                  }
                                                }) ;
    }

    /**
     * Opens the JAR location under doPrivileged. A checked failure arrives wrapped in
     * PrivilegedActionException, which the catch-all in verifyJarSignature also converts.
     */
    private static InputStream openUrlStream(final URL url) throws Exception
    {
      return (InputStream)AccessController.doPrivileged(new PrivilegedExceptionAction()
                                                        {
                                                          private final URL target = url ;
                                                          public Object run() throws Exception
                                                          {
                                                            return target.openStream() ;
                                                          }
                                                        }) ;
    }

    /**
     * Checks that the JAR holding the class carries a list of SHA-1
     * digests of its classes that matches them and is signed with the
     * given DSA key.  Verified JAR locations are remembered.
     */
    private static void verifyJarSignature(DSAPublicKey key, Class c)
    {
      try
      {
        // Verification covers the whole JAR the class was loaded from, not the single class.
        URL url = getCodeSourceLocation(c) ;
        if (url == null)
          throw new OIDSecurityException("Could not get URL for JAR file containing " + c.getName()) ;
        // A JAR already verified is skipped; the check compares the URL's string form.
        if (verifiedUrls.contains(url.toString()))
          return ;

        // First pass: collects the digest listing and the signature bytes. If either file appears
        // more than once, the last copy wins.
        ZipInputStream zin = new ZipInputStream(openUrlStream(url)) ;
        Properties digests = null ;
        byte[] signature = null ;
        ZipEntry entry ;
        while ((entry = zin.getNextEntry()) != null)
        {
          String name = entry.getName() ;
          int size = (int)entry.getSize() ;
          // Only these two META-INF entries are buffered, and only when their size is known and
          // positive; every other entry is passed over by moving to the next one.
          if (size > 0 && (name.equals("META-INF/digests.properties") || name.equals("META-INF/signature.bin")))
          {
            byte[] data = new byte[size] ;
            int read ;
            // ZipInputStream.read may return fewer bytes than asked, so this loop repeats until
            // size bytes are in or the entry ends.
            for (int off = 0 ; off < size && (read = zin.read(data, off, size - off)) != -1 ; off += read)
            {
            }
            if (name.equals("META-INF/digests.properties"))
            {
              digests = new Properties() ;
              digests.load(new ByteArrayInputStream(data)) ;
              // continue skips the signature-file check below, since the name cannot match both.
              continue ;
            }
            if (name.equals("META-INF/signature.bin"))
              signature = data.clone() ;
          }
        }
        zin.close() ;
        // Both files must be present before any class is hashed.
        if (digests == null)
          throw new OIDSecurityException("Could not load the digest properties file for " + url) ;
        if (signature == null)
          throw new OIDSecurityException("Could not load the signature binaries file for " + url) ;

        // Second pass over a freshly opened stream, since the first stream was consumed.
        ZipInputStream classStream = new ZipInputStream(openUrlStream(url)) ;
        Properties computed = new Properties() ;
        SHA sha = new SHA() ;
        sha.setAlgID(AlgID.sha_1) ;
        while ((entry = classStream.getNextEntry()) != null)
        {
          String name = entry.getName() ;
          int size = (int)entry.getSize() ;
          // Hashes every .class entry outside META-INF whose size is not zero, including entries
          // whose size is unknown. Entries in the listing that match no class in the JAR are never
          // looked at.
          if (size != 0 && !name.startsWith("META-INF/") && name.endsWith(".class"))
          {
            // A class whose size is unknown (-1) is read to the end of its entry instead.
            byte[] data = (size > 0) ? new byte[size] : classStream.readAllBytes() ;
            int read ;
            for (int off = 0 ; off < size && (read = classStream.read(data, off, size - off)) != -1 ; off += read)
            {
            }
            // One SHA instance, set to SHA-1, is reused for every class; each computeDigest call
            // is given a whole class file.
            byte[] digest = sha.computeDigest(data) ;
            // The listed hex digest for the entry's name must equal the computed digest. Only
            // matched digests go into computed, stored as hex.
            if (Utils.areEqual(Utils.fromHexString((String)digests.get(name)), digest))
            {
              computed.put(name, Utils.toHexString(digest)) ;
              continue ;
            }
            // The first mismatch closes the stream and fails the whole JAR.
            classStream.close() ;
            throw new OIDSecurityException("Digest verification failed for " + name) ;
          }
        }
        classStream.close() ;

        // Rebuilds the listing in canonical form with no header, so the signature covers class
        // names and digests as found in the JAR, not the raw bytes of digests.properties. With
        // classes a/A.class and a/B.class, the signed bytes are
        // "a/A.class=<hex>\r\na/B.class=<hex>\r\n".
        ByteArrayOutputStream bout = new ByteArrayOutputStream() ;
        writeProperties(computed, bout, null) ;
        byte[] signedData = bout.toByteArray() ;
        // The JAR passes only if verify() returns true for the given key, signature and rebuilt
        // bytes.
        if (!new DSA(key, signature, signedData).verify())
          throw new OIDSecurityException("Signature verification failed") ;
        // Recorded only after every digest and the signature check pass.
        verifiedUrls.addElement(url.toString()) ;
        return ;
      }
      catch (Throwable t)
      {
        // Every failure, including the OIDSecurityException thrown above and any I/O error, leaves
        // as an OIDSecurityException built from the original's toString, so messages nest.
        throw new OIDSecurityException(t.toString()) ;
      }
    }

    private static void verifyProviderClass(Class c)
    {
      try
      {
        // Every provider check uses this one DSA public key, fixed here as a hex string. Because
        // verifiedUrls caches per JAR, once one class from a JAR passes, later classes from the
        // same JAR return at the cache check.
        verifyJarSignature(new DSAPublicKey(Utils.fromHexString("308201b73082012c06072a8648ce3804013082011f02818100fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a038184000281804d58f83e1b66cd05503c33b4e00118733b6af406acbb7efe26b41deef23b7b23d976540abcab57f3c28cd961ae9fca00f5609f743a81c91e7d52a4c406224c11ea524dd8991665707051f3b535976423168b287d9cf24e52dda735af1d0526487bb1ba216435b76be9ae4046e0d8ef2a2761d354c51dbbaf2e57f7602b869b3b")),
            c) ;
        return ;
      }
      catch (Throwable t)
      {
        // Wraps again, so a failure message carries the inner OIDSecurityException's text.
        throw new OIDSecurityException(t.toString()) ;
      }
    }

    /**
     * Escapes a string for use as a key or value in a properties file.
     */
    private static String escape(String v)
    {
      int n = v.length() ;
      StringBuffer buf = new StringBuffer(n * 2);

      int i = 0 ;
      while (i < n) 
      {
        char c = v.charAt(i++);
        // Control characters with their own escape are written as backslash pairs; a backslash is
        // doubled.
        switch (c) 
        {
          case '\n':
            buf.append('\\'); buf.append('n'); break;
          case '\r':
                       buf.append('\\'); buf.append('r'); break;
                     case '\t':
                       buf.append('\\'); buf.append('t'); break;
                     case '\f':
                       buf.append('\\'); buf.append('f'); break;
                     case '\\':
                       buf.append('\\'); buf.append('\\'); break;
                     default:
                       if ((c < 0x14) || (c > 127)) 
                       {
                         buf.append('\\'); buf.append('u');
                         buf.append(toHexDigit(c >> 12 & 0xf));
                         buf.append(toHexDigit(c >> 8  & 0xf));
                         buf.append(toHexDigit(c >> 4  & 0xf));
                         buf.append(toHexDigit(c >> 0  & 0xf));
                       } else 
                       {
                         // Tab, CR, LF and FF are handled by the cases above, so only '=', ':',
                         // space, '#' and '!' are prefixed with a backslash here. For example,
                         // "a=b" becomes "a\=b".
                         if (propertySeparators.indexOf(c) != -1) 
                           buf.append('\\');
                         buf.append(c);
                       }
        }
      }
      return buf.toString();
    }

    /**
     * Ends each line with CR LF whatever the platform's line separator is.
     */
    private static void writeLine(BufferedWriter w, String line) throws IOException
    {
      w.write(line) ;
      w.write("\r\n") ;
    }

    public static void writeProperties(Properties props, OutputStream outStream, String header) throws IOException
    {
      // Builds a fixed text form: keys in ascending String.compareTo order, each key and value
      // escaped, one key=value per CR LF line, encoded as ISO-8859-1. verifyJarSignature checks
      // its DSA signature against exactly this output, so changing the order, escaping, separator,
      // line ending or charset changes the bytes that must be signed.
      ArrayVector keys = new ArrayVector(props.size()) ;

      /*
       * Sort first.
       */
      Enumeration e = props.keys() ;
      while (e.hasMoreElements())
      {
        boolean added = false ;
        String nextKey = (String)e.nextElement() ;
        // Insertion sort: scans the sorted list from the end and inserts after the first smaller
        // key. With [a, c] and next key b: c is larger, a is smaller, so b goes in at index 1,
        // giving [a, b, c]. Keys are unique, so ties never occur.
        for (int i = keys.size() - 1 ; i >= 0 ; i--)
        {
          String nextVal = (String)keys.elementAt(i) ;
          int n = nextKey.compareTo(nextVal) ;
          if (n > 0)
          {
            keys.addElementAt(nextKey, i+1) ;
            added = true ;
            break ;
          }
        }
        // No smaller key was found, so this is the smallest key so far.
        if (added == false)
          keys.addElementAt(nextKey, 0) ;
      }

      BufferedWriter w = new BufferedWriter(new OutputStreamWriter(outStream, "8859_1")) ;

      // An optional comment line goes first; verifyJarSignature passes null, so the bytes it
      // checks have no header.
      if (header != null)
      {
        writeLine(w, "#" + header) ;
      }

      /*
       * Write the properties.
       */
      int n = keys.size() ;
      for (int i = 0 ; i < n ; i++)
      {
        String key = (String)keys.elementAt(i) ;
        String val = (String)props.get(key) ;

        key = escape(key) ;
        val = escape(val) ;
        writeLine(w,key + "=" + val) ;
      }

      // Flushes the buffered writer but does not close it, so the caller's stream stays open.
      w.flush() ;
    }

    private static char toHexDigit(int i)
    {
      // Masking keeps the index in 0..15, matching the sixteen entries of hexDigits.
      return hexDigits[i & 0xf] ;
    }

    /**
     * Characters that escape prefixes with a backslash so they are not read back as separators or
     * comment starts.
     */
    private static final String propertySeparators = "=: \t\r\n\f#!" ;

    /**
     * Runs the FIPS power-up self-test once, when the class is initialized. It runs after the
     * static field initializers above it and before any method of the class is first used.
     */
    static
    {
      FIPS_140_2.powerUpSelfTest() ;
    }
}
