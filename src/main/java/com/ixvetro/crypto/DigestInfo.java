package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

/**
   DigestInfo is the class which represents the ASN-1 structure used to
   encode a digest and the name of the algorithm used to generate it.
   Class provides methods for constructing an instance from user data
   as well as parsing an encoded byte block into the ASN fields
 */

public final class DigestInfo implements ASN1Object, Externalizable  {
   // The algorithm used to generate the message digest.
   private AlgorithmIdentifier  digestAlgID;

   // The message digest data.
   private byte             digest[];


/** static initializer to call powerUpSelfTest() on first class use.*/

     static
     {
    // Runs the module self-test once, when the class is first initialized.
    FIPS_140_2.powerUpSelfTest();
     }

	/**
	 * Built lazily by toSequence. Only input clears it.
	 */
	private ASN1Sequence	sequenceCache = null;
	/**
	 * This constructor does not set any information.
	 */
	public DigestInfo() {
	}

   /**
       @return The cached ASN1Sequence form of the object.
   */

    private ASN1Sequence toSequence() {
      // The layout is the DigestInfo SEQUENCE used in signature padding: the AlgorithmIdentifier
      // first, then the digest as an OCTET STRING.
      if (sequenceCache == null) {
        ASN1Sequence seq = new ASN1Sequence();
  
        seq.addElement(digestAlgID);
        seq.addElement(new ASN1OctetString(digest));
  
        sequenceCache = seq;
      }
  
      return sequenceCache;
    }

    private void clearCache() {
      sequenceCache = null;
    }

   /**
       @param out is the stream to write the encoded bytes to.
   */

    public void output(OutputStream out) throws IOException {
      toSequence().output(out);
    }



   /**
       @return The length of the encoding in bytes.
   */

    public int	length() {
      return toSequence().length();
    }

   /**
       Reads the instance of the DigestInfo from the encoded bytes
       read from the specified ObjectInput stream.
       @param in is the ObjectInput stream to read from
   */

    public void readExternal(ObjectInput in) throws IOException,
                                                    ClassNotFoundException {
       byte[] data;

        try {
          data = (byte[])in.readObject();
        } catch (ClassCastException cce) {
          throw new InvalidInputException(cce);
        }

        InputStream is = new UnsyncByteArrayInputStream(data);

       input(is);
    }


   /**
       Writes the instance of the DigestInfo to the specified
       ObjectOutput stream by simply writing its encoded bytes
       to the stream.
       @param out is the ObjectOutput stream to write data to
   */

    public void writeExternal(ObjectOutput out) throws IOException {
          // Writes the DER bytes as one byte[] object, the form readExternal expects.
          out.writeObject(Utils.toBytes(this));
    }

   /**
       @return This method returns the Algorithm Identifier of the
       encoded digest.
    */

    public AlgorithmIdentifier  getDigestAlgID() {
        return digestAlgID;
    }

   /**
       @param	in the DER encoded digest information
    */

    public DigestInfo(InputStream in) throws IOException {
        input(in);
    }

    /**
       This constructor initializes a DigestInfo instance from a
	   digest algorithm identifier and a previously computed digest.

       @param digestAlgID the algorithm identifier used to create hash in digest
	   @param digest The computed digest value
    */

    public DigestInfo(AlgorithmIdentifier digestAlgID, byte[] digest) {
        this.digestAlgID = digestAlgID;
        // Both arguments are stored by reference.
        this.digest = digest;
    }

   /**
       Compares the values of the algorithm identifier and digest fields.
	   Returns true if the parameter provided match.
    */

   public boolean equals(AlgorithmIdentifier digestAlgID, byte[] digest) {
        // The digestAlgID argument must not be null, because its equals method is called. The
        // digests are compared by content.
        return digestAlgID.equals(this.digestAlgID) &&
            Utils.areEqual(digest, this.digest);
    }

   /**
       Compares the values of the algorithm identifier and digest fields.
	   Returns true if the DigestInfo field values are equivalent to those
	   contained in this instance. Returns false if the obj reference is null, or is
	   not an instance of DigestInfo.
    */

    public boolean equals(Object obj) {
        return ((obj != null) && (obj instanceof DigestInfo)) ?
            equals(((DigestInfo)obj).digestAlgID,
                   ((DigestInfo)obj).digest) : false;
    }

   /**
	   Hashes the same fields that equals compares.
    */

    public int hashCode() {
        return digestAlgID.hashCode() + java.util.Arrays.hashCode(digest);
    }

   /**
	   Returns the digest.
    */

    public byte[] getDigest() {
        // Returns the stored array itself, not a copy.
        return digest;
    }

   /**
       	This method parses a digest information block and stores
	the values in the instance.

	@param   in the DER encoded digest information
    */


     public void input(InputStream in) throws IOException {
      // The fields are read in encoding order: the AlgorithmIdentifier, then the OCTET STRING
      // value.
      ASN1SequenceInputStream p = new ASN1SequenceInputStream(in);
  
      digestAlgID = new AlgorithmIdentifier(p);
      digest = ASN1OctetString.inputValue(p);
  
      p.terminate();
  
      // Drops the cached sequence so that output and length reflect the values just parsed.
      clearCache();
     }

   /**
       Returns digest info fields in a human readable format.
    */

    public String toString() {
        // The digest is printed as hex after the algorithm identifier.
        return digestAlgID + ": " + Utils.toHexString(digest);
    }
}
