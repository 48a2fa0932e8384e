package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;

/**Class that implements the RC4 (Arcfour) stream cipher.
* <p>
* The state is a permutation of the values 0 to 255, shuffled by the
* key during key scheduling. Each byte of input is combined by XOR with
* one keystream byte taken from the state, which is updated as it goes.
*/

public final class Arcfour extends Cipher {
    
    /* x, y and state are the state for the cipher*/
    private int[] state;
    /**
     * x and y are the two keystream indexes. Masking with 0xff always keeps them in the range 0 to
     * 255.
     */
    private int x, y;


    //inherit JavaDoc
    public void decrypt(byte[] input,int inOffset,int length,byte[] output,
                              int outOffset)
        throws CipherException
    {
        assertDecryption();
        transformDecrypt(input,inOffset,length,output,outOffset);
    }
    
    //inherit JavaDoc
    public final int getBlockSize() {return 1;}
    
    /** No constructor need take arguments
     */
    public  Arcfour() {
         // Allocates the state and sets the identity permutation. No key is scheduled until
         // initialize.
         resetState();
    }

    //inherit JavaDoc
    public PrivateKey unwrapPrivateKey(byte[] data)
                                throws CipherException
    {
        byte[] contents = unwrapBytes(data);
        PrivateKey retVal = null;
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

    private byte[] unwrapBytes(byte[] data)
                                throws CipherException
    {
        assertKeyUnwrap();
        byte[] contents = new byte[data.length];
        // Unwrapping continues the keystream, as wrapping does, so keys wrapped one after the other
        // unwrap in the same order.
        transformDecrypt(data, 0, contents.length, contents, 0);
        return contents;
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

    //inherit JavaDoc
    public String algName() {
         return "Arcfour";
    }


    //inherit JavaDoc
    public AlgorithmIdentifier getAlgID()
    {
        return AlgID.RC4;
    }

    //inherit JavaDoc
    public void initialize(AlgorithmIdentifier id,
                              Key key,
                              RandomBitsSource rbs)
                  throws AlgorithmIdentifierException,
                         InvalidKeyException
    {
        if(!(key instanceof SymmetricKey)) {
            throw new InvalidKeyException("The key is not an instance of SymmetricKey");
        }

        // Only the OID is checked; any parameters in id are ignored.
        if(!id.getOID().equals(AlgID.RC4.getOID()))
        {
            throw new AlgorithmIdentifierException("Unknown AlgorithmIdentifier for Arcfour");
        }

        this.rbs = rbs;

        initialize((SymmetricKey) key);
    }
    
    //inherit JavaDoc
    public void initialize(SymmetricKey key) throws InvalidKeyException {
        
        

	// Initialization fails unless the FIPS module is in its ready state.
	FIPS_140_2.assertReadyState();

        if(key == null)
            throw new InvalidKeyException("Key cannot be null");
        
        this.key = key;
        
        //set to zero and initialize state.
        resetState();

        // Key scheduling permutes the current state in place, so the reset just before it is
        // required. Without it, a re-initialized cipher would shuffle the previous key's
        // permutation.
        keySchedule((SymmetricKey) this.key);
        releaseOp();
    }
    
    //inherit JavaDoc
    public void encrypt(byte[] input,int inputOffset,int inputLength,
                              byte[] output,int outputOffset )
        throws CipherException
    {
        assertEncryption();
        transformEncrypt(input,inputOffset,inputLength,output, outputOffset);
    }

    //inherit JavaDoc
    public byte[] encrypt(byte[] contents, int offset, int length,
                          boolean doPadding) throws CipherException
    {
        // A stream cipher needs no padding, so doPadding is ignored and the output is as long as
        // the input.
        byte[] output = new byte[length];
        encrypt(contents, offset, length, output, 0);
        return output;
    }

    //inherit JavaDoc
    public byte[] decrypt(byte[] contents, int offset, int length,
                          boolean doPadding)
                          throws CipherException
    {
        byte[] output = new byte[length];
        decrypt(contents, offset, length, output, 0);
        return output;
    }

    //Shuffles the state array with the key bytes.
    private void keySchedule(SymmetricKey key) {

       ExportKeyLength.checkKeyLength(key, ExportKeyLength.Arcfour);
       
       byte[] keyBytes = key.getRawKeyBytes();

       int[] s = state;

    	// index1 walks the key bytes cyclically, so a key shorter than 256 bytes is repeated. For
    	// example, a 5-byte key is used 51 full times plus one more byte. An empty key byte array
    	// fails at the first index.
    	int index1 = 0;
        int index2 = 0;
        // x and y are not touched here; they must already be zero from resetState.
        for(int counter = 0; counter < 256; counter++){

        	//index2 is the only data state for key scheduling
        	index2 = ((keyBytes[index1] & 0xff)
        						+ s[counter] + index2) & 0xff;
        	//swap
        
        	int temp = s[counter];
        	s[counter] = s[index2];
        	s[index2] = temp;
        	index1++;
        	index1 %= keyBytes.length;
        }
    }


    //inherit JavaDoc
    public byte[] wrapKey(PrivateKey key) throws CipherException {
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
        byte[] result = new byte[data.length];
        // The keystream is never rewound, so no two wrapped keys share keystream bytes.
        transformEncrypt(data, 0, result.length, result, 0);
        return result;
    }

    private void transformEncrypt(byte input[],
                                int ioffset,
                                int length,
                                byte output[],
                                int ooffset)
             throws CipherException
    {
        int ilimit = ioffset + length;
        FIPS_140_2.assertReadyState();
         int[] localState = state;
         // Each byte advances the shared state. Successive encrypt and decrypt calls therefore
         // continue the keystream rather than restarting it.
         for (int i = ioffset, o = ooffset; i < ilimit; i++, o++)
         {
            y = (y + 1) & 0xff;
            int yrand = localState[y];
            x = ((x + yrand) & 0xff);
            int xrand = localState[x];
            localState[y] = xrand;
            localState[x] = yrand;
            int keyRand = localState[(yrand+xrand)&0xff];
            // No 0xff mask is needed, because only the low eight bits survive the XOR and the byte
            // cast.
            int clearByte = ((int)input[i]);

            output[o] = (byte)(clearByte ^ keyRand);
         }
     }
      
     private byte cryptByte(byte b) {
         int[] localState = state;

         y = (y + 1) & 0xff;
         int yrand = localState[y];
         x = ((x + yrand) & 0xff);
         int xrand = localState[x];
         localState[y] = xrand;
         localState[x] = yrand;
         int keyRand = localState[(yrand+xrand)&0xff];
         int clearByte = ((int)b) & 0xff;
         return (byte) (clearByte ^ keyRand);
     }

    private void transformDecrypt(byte input[],
                                  int ioffset,
                                  int length,
                                  byte output[],
                                  int ooffset)
             throws CipherException
     {


         // Same steps as transformEncrypt, since XOR with the same keystream byte undoes itself.
         int ilimit = ioffset + length;
         FIPS_140_2.assertReadyState();

         int[] localState = state;
         for (int i = ioffset, o = ooffset; i < ilimit; i++, o++)  {

            //increment y
            y = (y + 1) & 0xff;

            int yrand = localState[y];
            x =( x + yrand ) & 0xff;

            int xrand = localState[x];
            localState[y] = xrand;

            localState[x] = yrand;

            /*Generate keyRand*/
            int keyRand = localState[(yrand + xrand)&0xff];

            /*Get the cipher character*/
            int codeByte = ((int)input[i]);
             
            /*Decrypt the current character*/
            
            output[o] = (byte) (codeByte ^ keyRand);
         }
    }
   
    //Resets the state and counters
    private void resetState()
    {
        // The array is allocated once and refilled on every reset.
        if(state == null) {
            state = new int[256];
        }
        for(int counter = 0; counter < 256; counter++) {
            state[counter] = counter;
        }


        y = 0;
        x = 0;

    }

    public void erase() {
        // Restores the identity permutation and zero indexes, so no key-dependent state remains in
        // this object.
        resetState();
        super.erase();
    }
    
}
