/*
 * Implements Triple-DES as a BlockCipher. initialize checks the key and padding, clears keysLoaded
 * and picks ECB or CBC (with an IV) from the algorithm identifier. The key schedules are built
 * lazily, on the first encryptBlock or decryptBlock call after initialize and for that call's
 * direction. Each block then makes three single-DES passes through two shared scratch buffers.
 * erase zeroes the schedules and buffers.
 */
package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

/**
 * DES-EDE or Triple-DES, as usually known.
 */

public final class DES_EDE extends BlockCipher {
    
    /** Block size in bytes. */
    private static final int blockSize = 8;
    
    /** DES schedule for key1. */
    private int[] schedule1;
    
    /** DES schedule for key2. */
    private int[] schedule2;
    
    /** DES schedule for key3. */
    private int[] schedule3;
    
    /**
     * False from initialize until loadKeySchedules has built schedules for the current key.
     */
    private boolean keysLoaded;
    
    
    /**
     * Scratch words shared by all three DES.processBlock passes.
     */
    private int[] workspace = new int[2];
    
    
    /**
     * Hold the block between passes; allocated on the first loadKeySchedules call, so null until
     * then.
     */
    private byte[] buffer1, buffer2;
    
    
    /** EDE Decryption operations.*/
    protected void decryptBlock(byte[] input, int inOffset, 
    byte[] output, int outOffset)
			     throws CipherException {
	if (!keysLoaded)
	    loadKeySchedules(false);
	// Decryption runs the passes in reverse order, schedule3 then schedule2 then schedule1;
	// loadKeySchedules(false) makes the outer two schedules decrypt and the middle one encrypt.
	DES.processBlock(input, inOffset, buffer1, 0, schedule3, workspace);
	DES.processBlock(buffer1, 0, buffer2, 0, schedule2, workspace);
	DES.processBlock(buffer2, 0, output, outOffset, schedule1, workspace);
    }
    
    
    
	public void initialize(AlgorithmIdentifier id, SymmetricKey key,
		       Padding.ID padding, RandomBitsSource rbs)
    throws AlgorithmIdentifierException,
    InvalidKeyException,
    CipherException {
	FIPS_140_2.assertReadyState();
	
	if (key == null)
	    throw new InvalidKeyException("Key cannot be null");
	
	ExportKeyLength.checkLength
	    ((key != null) ? (key.getBitLength() - 24) : 0, ExportKeyLength.DES_EDE);
	
	if (padding == null)
	    throw new CipherException
		("The paddingID parameter cannot be null");
	
	this.key = key;
	// Forces the schedules to be rebuilt from the new key on the next block operation.
	keysLoaded = false;
	
	releaseOp();
	this.rbs = rbs;
	
	// Cleared first so that a CBC identifier without IV bytes gets a fresh random IV from
	// setIVFromBytes instead of the previous one.
	iv = null;
	applyAlgorithmIdentifier(id);
	this.paddingID = padding;
	
    }
    
    
    /** EDE encryption operations */
    protected void encryptBlock(byte[] input, int inOffset, 
    byte[] output, int outOffset)
                              throws CipherException {
        if (!keysLoaded)
	    loadKeySchedules(true);
	// Pass with key1, then with key2 whose schedule runs the opposite direction, then with key3.
	DES.processBlock(input, inOffset, buffer1, 0, schedule1, workspace);
	DES.processBlock(buffer1, 0, buffer2, 0, schedule2, workspace);
	DES.processBlock(buffer2, 0, output, outOffset, schedule3, workspace);
    }
    
    
    /** Erase content. */
    public void erase() {
        super.erase();
        Utils.setArray(schedule1, 0);
	Utils.setArray(schedule2, 0);
	Utils.setArray(schedule3, 0);
	
	Utils.setArray(buffer1, (byte) 0);
	Utils.setArray(buffer2, (byte) 0);
    }
    
    
    /** Constructs an object for the DES-EDE algorithm.*/
    public DES_EDE() {
        super(blockSize);
        
        // ECB holds until initialize applies an identifier.
        mode = ECB;
    }
    
    
    /** Loads schedules from key.
     * @param encrypt true if the schedules are for encryption,
     * false if for decryption.
     */
    private void loadKeySchedules(boolean encrypt) {
        
        ExportKeyLength.checkLength(key != null ? key.getBitLength() - 24 : 0, ExportKeyLength.DES_EDE);
        
	byte[] keyBytes;
	
	keyBytes = ((SymmetricKey) key).getRawKeyBytes();
	
	if ((keyBytes.length != 24) &&
	    (keyBytes.length != 16) &&
	    (keyBytes.length != 8))
	    throw new IllegalArgumentException
		("DES-EDE key must be 8, 16 or 24 bytes long.");
	    
	byte[] temp1 = new byte[8];
	byte[] temp2 = new byte[8];
	byte[] temp3 = new byte[8];
	
         
     // A 24-byte key yields three distinct keys. With 16 bytes key3 copies key1. With 8 bytes all
     // three match, so the middle pass undoes the first and the result equals single DES.
     System.arraycopy(keyBytes, 0, temp1, 0, 8);
	if (keyBytes.length > 8)
	    System.arraycopy(keyBytes, 8, temp2, 0, 8);
	else
	    System.arraycopy(temp1, 0, temp2, 0, 8);
	    
	if (keyBytes.length > 16)
	    System.arraycopy(keyBytes, 16, temp3, 0, 8);
	else
	    System.arraycopy(temp1, 0, temp3, 0, 8);
	    
	    
	schedule1 = new int[32];
	schedule2 = new int[32];
	schedule3 = new int[32];
	
	DES.makeKeySchedule(temp1, schedule1, encrypt);
	// The middle schedule is built for the opposite direction, giving the encrypt-decrypt-encrypt
	// shape.
	DES.makeKeySchedule(temp2, schedule2, !encrypt);
	DES.makeKeySchedule(temp3, schedule3, encrypt);
	
	if (buffer1 == null) {
	    buffer1 = new byte[blockSize];
	    buffer2 = new byte[blockSize];
	}
	
	// The temporary copies of key material are zeroed once the schedules exist.
	Utils.setArray(temp1, (byte) 0);
	Utils.setArray(temp2, (byte) 0);
	Utils.setArray(temp3, (byte) 0);
	
	keysLoaded = true;
	
    }
    
    
   public String algName() {
        return "DES-EDE" + ((mode == CBC) ? "-CBC" : "");
    }
    

    /** Applies an AlgorithmIdentifer to set algorithm parameters.*/
    private void applyAlgorithmIdentifier(AlgorithmIdentifier alg)
    throws AlgorithmIdentifierException {
        // Only these two identifiers are accepted. CBC also takes its IV from the identifier.
        if (alg.getOID().equals(AlgID.DES_EDE3_ECB.getOID())) {
            mode = ECB;
        } else if (alg.getOID().equals(AlgID.DES_EDE3_CBC.getOID())) {
            mode = CBC;
            setIVFromBytes(CryptoUtils.getIV(alg));
        } else
            throw new AlgorithmIdentifierException
                ("Unknown AlgorithmIdentifier " + alg + " for DES_EDE");
    }
    
    
    
      public String toString() {
        return algName();
    }
    
    
    
     public AlgorithmIdentifier getAlgID() {
        FIPS_140_2.assertReadyState();
        if (mode == ECB) {
            return AlgID.DES_EDE3_ECB;
        } else if (mode == CBC) {
            // A new identifier is built on each call so that it carries the current IV.
            return new CBCAlgorithmIdentifier
                (AlgID.DES_EDE3_CBC.getOID(), getIV());
        } else {
            throw new IllegalStateException ("unknown mode " + mode);
        }
    }
    
    
    /**
     * Set IV from byte[], or a random IV if none is given or set.
     */
    private void setIVFromBytes(byte[] ivBytes)
    throws AlgorithmIdentifierException {
        try {
            // IV precedence: bytes from the identifier, else the current iv, else blockSize random
            // bytes.
            if (ivBytes != null) {
                setIV(ivBytes);
            } else {
                if (iv == null) {
                    setIV(getRandomSource().randomBytes
                          (new byte[getBlockSize()]));
                } else {
                    setIV(iv);
                }
            }
        } catch (CipherException e) {
            // setIV failures surface as identifier errors, matching this method's throws clause.
            throw new AlgorithmIdentifierException (e.toString());
        }
    }
    
    
}
