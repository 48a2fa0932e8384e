package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.Utils;

import java.math.BigInteger;

/**
 * Implementation of an Password-based scheme for computing a MAC (Message
 * Authentication Code).<br>
 * The derived key is the Owf algorithm repeatedly applied over the
 * password and a salt.
 */

public class PasswordBasedMAC
  extends MAC
{
   private byte[]               salt;
   private AlgorithmIdentifier  owfAlgID;
   private MessageDigest        owfDigest;
   private int                  count;
   private byte[]               derivedKey;
   private byte[]               password;
   private AlgorithmIdentifier  macAlgID;
   private MessageDigest        macDigest;
   private RandomBitsSource     randomSource;

   public static final int       DEFAULT_SALT_LEN   = 8;
   public static final int       DEFAULT_ITER_COUNT = 1024;
   public static final AlgorithmIdentifier 
                                 DEFAULT_OWF        = AlgID.sha1;         
   public static final AlgorithmIdentifier 
                                 DEFAULT_MAC        = AlgID.hmacSHA;     
 

   /**
    * Default constructor. Nothing is initialised here, everything is
    * delayed until a reference is set from elsewhere by some initialisation
    * method from the users of this class.
    */
   public PasswordBasedMAC()
   {
     super();
   }

  
   /**
    * Implementation that throws a runtime exception, per method name.
    * @param m Some state element from the implemented MD algorithm.
    */
   protected void setState( MDState m ) 
   {
       throw new RuntimeException("Method setState(MDState) not valid for "
                                  + "PasswordBasedMAC class");
   }
     
   
   /**
    * Finishes the MAC computation and copies the result into the digest bits.
    */ 
   public void computeCurrent() 
   {
      macDigest.computeCurrent();
      System.arraycopy(macDigest.getDigestBitsInternal(),
                       0,
		       this.digestBits,
		       0,
		       this.digestBits.length);
      digestValid = true;
   }
   
   
   /**
    * @return The digest length of the underlying MAC.
    * @see com.ixvetro.crypto.MAC
    */
   public int getDigestLength() 
   {
      return macDigest.getDigestLength();
   }
   
     
   /**
    * Not supported; returns null.
    */
   protected MDState getState() 
   {
     return null;
   }


   public Object clone () 
   {
       FIPS_140_2.assertReadyState();

       PasswordBasedMAC newMac = new PasswordBasedMAC();
       
       newMac.digestBits  = this.digestBits.clone();
       newMac.digestValid = this.digestValid;
       newMac.salt        = this.salt == null ? null : this.salt.clone();
       newMac.owfAlgID    = new AlgorithmIdentifier( this.owfAlgID.getOID(),
                                                 this.owfAlgID.getParameters());
       newMac.count        = this.count;
       newMac.macAlgID     = new AlgorithmIdentifier( this.macAlgID.getOID(),
                                                 this.macAlgID.getParameters());
       newMac.randomSource = this.randomSource;
       newMac.password     = this.password == null ? null : this.password.clone();
       newMac.derivedKey   = this.derivedKey == null ? null : this.derivedKey.clone();
       newMac.owfDigest     = (MessageDigest)this.owfDigest.clone();
       newMac.macDigest     = (MessageDigest)this.macDigest.clone();

       return newMac;
   }


   /**
    * The constructor uses a password from the caller.  The
    * RandomBitsSource may be used to generate the salt.
    * @param macAlgID The Algorithm identifier of the password-based MAC.
    * @param pass The password to be used for generating the MAC digest.
    * @param creator The object that produces the "random" bits used to 
    * generate a salt.
    * @exception AlgorithmIdentifierException if there is a problem with the
    * algorithm identifier.
    */   
   public PasswordBasedMAC( AlgorithmIdentifier macAlgID, 
                            byte[] pass,
			    RandomBitsSource creator)
   throws AlgorithmIdentifierException
   {
      super();
      
      setRandomBitsSource( creator );
      
      setAlgID(macAlgID);
      
      setPassword( pass );
   }
 
   
   /**
    * Derive the key ( if isn't derived already ).
    * Let password = bytes of password
    * Let digest_0 = owfAlg( password + salt)
    * Let digest_1 = owfAlg( digest_0 )
    * . . .
    * Let digest_c = owfAlg( digest_c-1 )
    * Let derivedKey = digest_c
    * Initialise the digest using this derivedKey as the hmac
    * authenticator material, and initialise this object's (super) fields.
    */
   public void init() 
   {
     FIPS_140_2.assertReadyState();
     
     try {
       if( owfDigest == null)
            owfDigest = MessageDigest.getInstance(owfAlgID);
       
       if( macDigest == null ) {
           macDigest = MessageDigest.getInstance(macAlgID);
           digestBits = new byte[macDigest.getDigestLength()];
       }
     } catch(AlgorithmIdentifierException e) {
       throw new IllegalStateException(e.toString());
     }
      
     if( derivedKey == null ) {
         derivedKey = deriveKey();
	 
	 // Must cast here. It is of this type, checked in set alg ID method.
	 ((HMAC) macDigest).setKey(derivedKey);
     }
      
     macDigest.init();

     this.digestValid = false;
   }
   
   
   /**
    * Return the, perhaps randomly generated, salt. It may be
    * null until the key has been derived.
    */
   public byte[] getSalt()
   {
     return this.salt;
   }
   
   
   /**
    * Change the function used to digest the user password into a key.
    * @param owfAlgID the identifier of the digesting algorithm.
    * @exception AlgorithmIdentifierException if the algorithm identifier
    * is invalid.
    */
   public void setOwfAlgID( AlgorithmIdentifier owfAlgID )
   throws AlgorithmIdentifierException 
   {
     FIPS_140_2.assertReadyState();
     
     this.owfDigest = MessageDigest.getInstance(owfAlgID);
     this.owfAlgID = owfAlgID;
     this.derivedKey = null;
     this.algID = null;
     digestValid = false;
   }
   
   
   /* Helper method that iterates the one-way function over the password
    * and salt to calculate the key and then return that. TODO: zero out
    * digest buffers at a safe place.
    */
   private byte[] deriveKey()
   {
     if( this.salt == null ) {
         if( randomSource == null )
             randomSource = RandomBitsSource.getDefault();
	 this.salt = new byte[DEFAULT_SALT_LEN];
	 randomSource.randomBytes(this.salt);
     }
     
     byte[] derived = new byte[owfDigest.getDigestLength()];
     owfDigest.init();
     owfDigest.update(password);
     owfDigest.update(salt);
     owfDigest.computeCurrent();

     System.arraycopy( owfDigest.getDigestBitsInternal(),
                       0,
		       derived, 
		       0,
		       owfDigest.getDigestBitsInternal().length );
     
     for(int i = 1; i < count; i++) {
       System.arraycopy( owfDigest.computeDigest(derived),
                         0,
		         derived, 
		         0,
		         owfDigest.getDigestBitsInternal().length );
     }
     
     return derived;
   }
   
   
   public void update(byte[] input, int offset, int length) {
     macDigest.update(input, offset, length);
     this.digestValid = false;
   }
   
   
   public void update(byte input) {
     macDigest.update(input);
     this.digestValid = false;
   }
   
   
   public int getCount(){
     FIPS_140_2.assertReadyState();
     
     return this.count;
   }
   
     
   /**
    * RandomBitsSource used for the salt.
    */
   public void setRandomBitsSource(RandomBitsSource r) {
     FIPS_140_2.assertReadyState();
     
     this.randomSource = r;
     
   }
   
   
   /**
    * Set the digest algorithm and it's paramaters directly from a OID and some
    * optional params.
    * @param macAlgID the AlgorithmIdentifier of the password-based MAC.
    * @param pass is the password to use.
    */
   public PasswordBasedMAC( AlgorithmIdentifier macAlgID, byte[] pass)
   throws AlgorithmIdentifierException
   { 
      super();

      setAlgID( macAlgID );
      
      setPassword( pass );
   }
   
   
   public AlgorithmIdentifier getMacAlgID() {
     FIPS_140_2.assertReadyState();
   
     return this.macAlgID;
   }
    
     
   /**
    * Creates a MAC with the default password-based MAC algorithm.
    */
   public PasswordBasedMAC(byte[] pass)
   throws AlgorithmIdentifierException
   {
     this(AlgID.PasswordBasedMac, pass);
   }
 
   
   public void setAlgID( AlgorithmIdentifier algID ) 
   throws AlgorithmIdentifierException {
    
     FIPS_140_2.assertReadyState();
    
     ASN1ObjectID oid = algID.getOID();
     
     if( !oid.equals(AlgID.PasswordBasedMac.getOID())) {
       throw new AlgorithmIdentifierException
                  ("Invalid algorithm OID: " + oid);
     }
     
     ASN1Object asn1Param;
     
     if(( asn1Param = algID.getParameters()) != null ) {
       PBMacAlgID parms = new PBMacAlgID( asn1Param );
     
       this.salt      = parms.getSalt();
       this.owfAlgID  = parms.getOwfAlgID();
       this.count     = parms.getCount().intValue();
       
       // throws exception if invalid
       this.setMacAlgID( parms.getMacAlgID());
       this.algID = parms;
     } else {
     
       if( this.randomSource != null) {
         this.salt = new byte[DEFAULT_SALT_LEN];
         randomSource.randomBytes(this.salt);
       } else {
         this.salt = null;
       }
       this.owfAlgID = PasswordBasedMAC.DEFAULT_OWF;
       this.count    = PasswordBasedMAC.DEFAULT_ITER_COUNT;
       this.macAlgID = PasswordBasedMAC.DEFAULT_MAC;
       this.algID    = null;
     }
     this.derivedKey   = null;
     this.owfDigest    = MessageDigest.getInstance(owfAlgID);
     this.macDigest    = MessageDigest.getInstance(macAlgID);
     this.digestBits   = new byte[macDigest.getDigestLength()];
     this.digestValid  = false;
   }  
    
  
   /**
    * Sets up the MAC from its identifier, with the key's bytes as the password.
    */
   public void initialize( AlgorithmIdentifier algID, SymmetricKey key )
   throws AlgorithmIdentifierException {
     setAlgID(algID);
     setPassword(key.getRawKeyBytes().clone());
   }


   /**
    * Wipes the password and the key derived from it.
    */
   public void erase() {
     Utils.setArray(password, (byte)0);
     Utils.setArray(derivedKey, (byte)0);
     password = null;
     derivedKey = null;
   }


   public void setCount(int count)
   {
     FIPS_140_2.assertReadyState();
    
     this.count = count;
     this.derivedKey = null;
     this.algID = null;
     this.digestValid = false;
   } 
   
  
   public void setMacAlgID(AlgorithmIdentifier macAlgID)
   throws AlgorithmIdentifierException {
   
     FIPS_140_2.assertReadyState();
   
     ASN1ObjectID oid = macAlgID.getOID();
    
     if(   !(oid.equals( AlgID.hmacSHA.getOID()))
        && !(oid.equals( AlgID.hmacMD5.getOID()))) {
       throw new AlgorithmIdentifierException
                   ("Unsupported MAC algorithm: " 
		   + oid);
     }
     
     // The HMAC is rebuilt for the new algorithm, and the derived key is set on it again at init.
     this.macDigest   = MessageDigest.getInstance(macAlgID);
     this.digestBits  = new byte[macDigest.getDigestLength()];
     this.macAlgID    = macAlgID;
     this.derivedKey  = null;
     this.algID       = null;
     this.digestValid = false;
   }  
    
  
   public AlgorithmIdentifier getOwfAlgID() {
     FIPS_140_2.assertReadyState();
     
     return this.owfAlgID;
   }   
    
   
   public AlgorithmIdentifier getAlgID() {
     FIPS_140_2.assertReadyState();
     
     if( this.algID == null ) {
       if( (this.count > 0)
          && (macAlgID != null)
          && (owfAlgID != null)
          && (salt     == null)
	  && (randomSource != null) ) {
	  	  
         this.salt = new byte[DEFAULT_SALT_LEN];
         randomSource.randomBytes(this.salt);
       } 

       if(    (this.salt     == null)
          ||  (this.owfAlgID == null)
          ||  (this.count    <= 0   )
          ||  (this.macAlgID == null) ) {
	  return new PBMacAlgID(); // i.e. uninitialised.
       }
       	  
       try {
         this.algID = new PBMacAlgID( salt,
	                              owfAlgID,
				      BigInteger.valueOf(this.count),
	                              macAlgID);
       } catch(AlgorithmIdentifierException e) {
         throw new IllegalStateException(e.toString());
       }
     }
     
     return this.algID;
   }
	 
   
   public String algName() {
     return "PasswordBasedMac";
   }
   
   /**
    * Sets the input password as a byte array which will be
    * used to generate the internal Mac key.
    */
   public void setPassword(byte[] password) {
     FIPS_140_2.assertReadyState();
     
     this.password = password;
     this.derivedKey = null;
     this.digestValid = false;
   }
   
   
   public int blockSize() {
     return this.macDigest.blockSize();
   } 

   
   public void setSalt(byte[] salt) {
     FIPS_140_2.assertReadyState();
     this.salt = salt;
     this.derivedKey = null;
     this.algID = null;
     this.digestValid = false;
   }
  
}
