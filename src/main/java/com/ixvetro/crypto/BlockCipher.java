package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;

/**This is the base class for block ciphers, Abstract class.
* Classes which implement block ciphers derive from this one.
* 
*/

public abstract class BlockCipher extends Cipher
{
    /** IV data - initial value for CBC */
    
    protected byte[] iv;
    
    /** IV for mode. When in CBC encryption or decryption
     * mode, this is the IV for the next round (when a
     * block of plaintext and ciphertext are generated).
     * In normal ECB mode or before the first round
     * in CBC, we really want to be resetting this to
     * the chosen IV.  
     */

     private byte[] feedback;

    /** The block size of the block cipher. Should be set in the
     * constructor  of the subclass */
    protected int blockSize;
    
    /** The padding ID.*/
    protected Padding.ID paddingID;

    /** Enciphers input[inBase] block with Key and put the result to output[outBase] */
    abstract protected void encryptBlock(byte[] input,int inBase,
                                byte[] output,int outBase) throws CipherException;
    
    /** Deciphers input[inBase] block with Key and put the result to output[outBase] */
    abstract protected void decryptBlock(byte[] input,int inBase,
                                byte[] output,int outBase)
        throws CipherException;
    
    /** Sets the initialization vector (IV) for CBC mode. Its length must equal the
        block size for this block cipher algorithm.
      * @param IV The initialization vector
     * @exception com.ixvetro.crypto.CipherException Cipher error
     */
    
    protected void setIV(byte[] IV) throws CipherException {

        if(IV != null) {
            if(IV.length != blockSize) {
                throw new CipherException("IV length is not equal to block size");
            }
            // Stored as a copy, so later changes to the caller's array do not affect the cipher.
            iv = IV.clone();
            // The feedback buffer is reused when it already has the block size and reallocated
            // otherwise. Either way, it starts equal to the IV.
            if(feedback == null || feedback.length != blockSize) {
                feedback = IV.clone();
            } else {
                System.arraycopy(iv, 0, feedback, 0, iv.length);
            }
        } else {
            // A null IV clears both the IV and the feedback buffer.
            iv = null;
            feedback = null;
        }

        releaseOp();
    }
    
    /** Gets the IV currently in use.
     * @return The IV currently in use
     * */
    
    public final byte[] getIV(){     

	FIPS_140_2.assertReadyState();

        if(iv == null) {
            return null;
        }
        // Returns a copy, so callers cannot alter the stored IV.
        return iv.clone();
    }
    
    /** Returns the block size of a block cipher */
    
    public final int getBlockSize(){
	return blockSize;
    }
    
    /** Returns the padding ID */
    
    public final Padding.ID getPaddingID() {
        return paddingID;
    }
    
    static byte[] addPadding(Padding.ID blockType,
                             int blockSize,
                             byte[] contents,
                             int offset,
                             int length)
                                    throws CipherException

    {
        if(blockType == Padding.PKCS5) {
            // The pad length is stored in a single byte, so the block size must fit in one byte.
            if(blockSize < 0 || blockSize > 255) {
                throw new CipherException("Block size must be between 0 and 255");
            }

            // Always adds between 1 and blockSize bytes, each holding the pad length. For
            // blockSize 8, length 13 gets three bytes of 3 (16 total), and length 16 gets a full
            // block of 8s (24 total).
            byte padAmount = (byte) (blockSize - (length % blockSize));
            int newLength = length + padAmount;
            byte[] output = new byte[newLength];
            System.arraycopy(contents, offset, output, 0, length);
            for(int n=length; n < newLength; n++) {
                output[n] = padAmount;
            }

            return output;
        }

        // Without PKCS5 padding the data is left as it is and must already be whole blocks.
        if(length % blockSize != 0) {
            throw new CipherException("Data size is not a multiple of block size");
        }

        // When the range covers the whole array, the caller's array itself is returned without a
        // copy.
        if(offset == 0 && length == contents.length) {
            return contents;
        }

        byte[] output = new byte[length];
        System.arraycopy(contents, offset, output, 0, length);
        return output;

    }

    static byte[] removePadding(Padding.ID blockType, 
                                int blockSize,
                                byte[] contents)
                                        throws CipherException
    {
        if(blockType == Padding.PKCS5) {
            if(contents.length == 0) {
                throw new CipherException
                    ("Invalid padding string (or incorrect password)");
            }

            // The last byte gives the pad length. It must be from 1 to blockSize and no more than
            // the data length.
            int padAmount = contents[contents.length - 1] & 0xff;
            if(padAmount == 0 || padAmount > blockSize
                    || padAmount > contents.length) {
                throw new CipherException
                    ("Invalid padding string (or incorrect password)");
            }

            int pos = contents.length - padAmount;
            // Differences from the expected pad byte are ORed over all padding bytes rather than
            // returning at the first mismatch, so every pad byte is always examined.
            int diff = 0;

            while(pos < contents.length) {
                diff |= (contents[pos] & 0xff) ^ padAmount;
                pos++;
            }

            if(diff != 0) {
                throw new CipherException
                    ("Invalid padding string (or incorrect password)");
            }

            byte[] output = new byte[contents.length - padAmount];
            System.arraycopy(contents, 0, output, 0, output.length);
            return output;
        }

        // Other padding types only check block alignment and return the input array itself.
        if(contents.length % blockSize != 0) {
            throw new CipherException("Data size is not a multiple of block size");
        }

        return contents;
    }

    
    /** Encipher the plaintext. The input length must be a multiple of
     * the block size.
     * @param output The ciphertext
     * @param length Bytes to encrypt
     * @param offset Where to begin encryption
     * @param input Data to encrypt
     * @param outOffset The output offset
     * @exception com.ixvetro.crypto.CipherException Cipher error
     */
    
    public void encrypt(byte[] input,int offset,int length,
                              byte[] output,int outOffset)
        throws CipherException
    {
        assertEncryption();
        encryptBlocks(input,offset,length,output, outOffset);
    }
    
    /** Decrypt the ciphertext. The input length must be a multiple of
     * the block size.
     * @param output The ciphertext
     * @param length Bytes to decrypt
     * @param offset Where to begin decryption
     * @param input Data to decrypt
     * @param outOffset The output offset
     * @exception com.ixvetro.crypto.CipherException Cipher error
     */
    
    public void decrypt(byte[] input,int offset,int length,
                              byte[] output,int outOffset)
        throws CipherException
    {
        assertDecryption();
        decryptBlocks(input,offset,length,output,outOffset);
    }
    
    /** Initializes the Cipher with the given key, without padding.
     * @param key The key for operations.
     * @param rbs The random source to  be used for random numbers
     * @exception com.ixvetro.crypto.AlgorithmIdentifierException Thrown
     * if bad algorithm information is passed.
     * @param ai Identifies the algorithm
     * @exception com.ixvetro.crypto.InvalidKeyException Thrown if
     * an invalid key is passed
     */
    
    public void initialize(AlgorithmIdentifier ai,      
                          Key key,
                          RandomBitsSource rbs )
                throws AlgorithmIdentifierException,
                       InvalidKeyException
    {
        if(!(key instanceof SymmetricKey)) {
            throw new InvalidKeyException("The key is not an instance of SymmetricKey");
        }

        try {
            // This path always uses no padding. A CipherException from the full initialize is
            // rethrown as AlgorithmIdentifierException.
            initialize(ai, (SymmetricKey)key, Padding.NONE, rbs);
        } catch (CipherException ce) {
            throw new AlgorithmIdentifierException(ce.toString());
        }
    }
    
    /** Creates a block cipher with a block size of 0. */
    protected BlockCipher()
    {
        super();
        // A subclass must set a positive block size before any operation, because the length
        // checks take the remainder by it.
        blockSize=0;
        // Mode 0 selects ECB; any other value chains blocks through the feedback buffer.
        mode = ECB;
        paddingID = Padding.NONE;
    }
    
    /** Calls a constructor that sets the blockSize of this cipher.
     * @param bs block size of this cipher in bytes
     * (e.g set this to 8 for a 64 bit block cipher) */
    

    protected BlockCipher(int bs)
    {
        super();
        blockSize=bs;
        mode = ECB;
        paddingID = Padding.NONE;
    }

    //Restores the feedback buffer to the IV.
    final void resetIv() {
        // Does nothing when no IV has been set.
        if(iv != null && feedback != null) {
            System.arraycopy(iv, 0, feedback, 0, iv.length);
        }
    }

    //inherit JavaDoc
    public byte[] encrypt(byte[] contents, int offset, int length,
                          boolean doPadding) throws CipherException
    {
        assertEncryption();
        
        if(doPadding) {
            contents = addPadding(paddingID, blockSize, contents, offset, length);
            // The padded copy starts at index 0, so offset and length are moved to match it.
            offset = 0;
            length = contents.length;
        } else if(length % blockSize != 0) {
            throw new CipherException("Data size is not a multiple of block size");
        }
        
        byte[] output = new byte[length];
        encrypt(contents, offset, length, output, 0);

        return output;
    }

    //encrypt several blocks, chaining through the feedback buffer when not in ECB mode.
    private void encryptBlocks(byte[] input, int offset, int length,
                               byte[] output, int outOffset)
                                    throws CipherException
    {
        FIPS_140_2.assertReadyState();

        
        if(length%blockSize != 0) {
            throw new CipherException("Data size is not a multiple of block size");
        }

        // In ECB mode each block is enciphered on its own.
        if(mode == ECB) {
            for(int n=offset, c=outOffset; n<(offset+length); n+=blockSize, c+=blockSize) {
                encryptBlock(input, n, output, c);
            }
        } else {
            for(int n=offset, c=outOffset; n<(offset+length); n+=blockSize, c+=blockSize)
            {
                //XOR feedback/iv with block and set iv to encrypted block
                for(int byteCounter=0; byteCounter < blockSize; byteCounter++) {
                    // In CBC mode the plaintext is XORed into feedback, which is then enciphered,
                    // and the ciphertext becomes the next feedback. Feedback carries over between
                    // calls, so consecutive encrypt calls chain as one stream. Input and output
                    // may be the same range, because each input block is read before its output is
                    // written.
                    feedback[byteCounter] ^= input[n + byteCounter];
                }
                encryptBlock(feedback, 0, output, c);
                System.arraycopy(output, c, feedback, 0, blockSize);
            }

            /*
             * We do not reset the iv - this is up to the callers who
             * may want to change it back to what it was at the
             * start of the operation using getIV/resetIv.
             */
        }
    }
    
    private void decryptBlocks(byte[] input, int offset, int length,
                               byte[] output, int outOffset)
                                    throws CipherException
    {
        FIPS_140_2.assertReadyState();
        
        if(length%blockSize != 0) {
            throw new CipherException("Data size is not a multiple of block size");
        }        

        if(mode == ECB) {
            for(int n=offset, c=outOffset; n<(offset+length); n+=blockSize, c+=blockSize) {
                decryptBlock(input, n, output, c);
            }
        } else {
            // The ciphertext block is kept aside before it is decrypted, since output may be the
            // same range as input.
            byte[] saved = new byte[blockSize];
            for(int n=offset, c=outOffset; n<(offset+length); n+=blockSize, c+=blockSize)
            {
                //decrypt then XOR with feedback/iv, and set feedback/iv to input

                System.arraycopy(input, n, saved, 0, blockSize);
                decryptBlock(input, n, output, c);
                
                for(int byteCounter=0; byteCounter < blockSize; byteCounter++) {
                    output[c + byteCounter] = (byte)
                        (output[c + byteCounter] ^ feedback[byteCounter]);
                }
                System.arraycopy(saved, 0, feedback, 0, blockSize);
            }

            /*
             * We do not reset the iv - this is up to the callers who
             * may want to change it back to what it was at the
             * start of the operation using getIV/resetIv.
             */
        }
    }

    //inherit JavaDoc
    public byte[] decrypt(byte[] contents, int offset, int length,
                          boolean doPadding) throws CipherException
    {
        assertDecryption();

        // The ciphertext must be whole blocks whether or not padding is removed.
        if(length % blockSize != 0) {
            throw new CipherException("Data size is not a multiple of block size");
        }
        
        byte[] output = new byte[length];
        decrypt(contents, offset, length, output, 0);

        if(doPadding) {
            // Padding is stripped only after the whole buffer is decrypted, since the pad length
            // sits in the last byte.
            output = removePadding(paddingID, blockSize, output);
        }

        return output;
    }
    
    //inherit JavaDoc
    public byte[] wrapKey(PrivateKey key) throws CipherException {

        // PrivateKeyPKCS8 instances are refused with a CipherException.
        if(key instanceof PrivateKeyPKCS8) {
            throw new CipherException("Cannot wrap encrypted key");
        }
        
        return wrapBytes(KeyUtils.getEncodedInternal(key));
    }
    
    //inherit JavaDoc
    public byte[] wrapKey(SymmetricKey key) throws CipherException {

        return wrapBytes(key.getRawKeyBytes());
    }
    
    private byte[] wrapBytes(byte[] data) throws CipherException {
        assertKeyWrap();
        // Key wrapping always applies the configured padding. With Padding.NONE, the key bytes
        // must already be whole blocks.
        byte[] paddedData = addPadding(paddingID, blockSize, data,
                                                        0, data.length);
        byte[] result = new byte[paddedData.length];
        encryptBlocks(paddedData, 0, paddedData.length, result, 0);
        // Restores the IV so that a wrap leaves no chained state for the next operation.
        resetIv();
        return result;
    }
    
    //inherit JavaDoc
    public PrivateKey unwrapPrivateKey(byte[] data)
                                throws CipherException
    {
        byte[] contents = unwrapBytes(data);
        PrivateKey retVal;
        try {
            retVal =
                CryptoUtils.inputPrivateKey(new UnsyncByteArrayInputStream(contents));
        } catch (IOException e) {
            throw new CipherException(e.toString());
        }

        // The decrypted key encoding is overwritten with zeros once the key object has been built.
        Utils.setArray(contents, (byte) 0);
        return retVal;
    }

    //inherit JavaDoc
    public SymmetricKey unwrapSymmetricKey(byte[] data, AlgorithmIdentifier inID)
                                throws CipherException
    {
        byte[] contents = unwrapBytes(data);
        SymmetricKey retVal =  new SymmetricKey(contents, inID);
        Utils.setArray(contents, (byte) 0);
        return retVal;
    }
    
    private byte[] unwrapBytes(byte[] data)
                                throws CipherException
    {
        assertKeyUnwrap();
        byte[] contents = new byte[data.length];
        decryptBlocks(data, 0, contents.length, contents, 0);
        // The IV is restored before the padding is checked, so it is reset even when padding
        // removal throws.
        resetIv();
        contents = removePadding(paddingID, blockSize, contents);
        return contents;
    }

    //inherit JavaDoc
    public void erase() {
        super.erase();
    }
}
