/*
 * Encrypts and decrypts strings with a symmetric cipher (Blowfish in CBC mode with PKCS5 padding
 * unless set otherwise) and returns ciphertext as Base64 text. Each instance holds a raw key and
 * an 8-byte initialization vector. Both encrypt and decrypt go through crypt, which builds a fresh
 * Cipher from the current fields on every call, so a setter takes effect on the next call. The
 * static encryptText and decryptText helpers share one lazily created instance and overwrite its
 * key and vector before each use. The remaining static methods print key and cipher details to
 * standard output.
 */
package edu.byu.mtc.security;

import com.sun.crypto.provider.SunJCE;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto
{
    /**
     * Always 8 bytes, the Blowfish block size. setInitVector folds a vector of any length into
     * this array rather than replacing it.
     */
    private byte initVector[] = { 0, 0, 0, 0, 0, 0, 0, 0 };
    private byte key[];
    /**
     * Created and registered with Security by crypt on first use, then reused by every later call
     * on this instance.
     */
    private Provider provider;

    /** Encryption algorithm */
    private String algorithim = "Blowfish";

    /** Cipher mode */
    private String cipherMode = "CBC";

    /** Padding algorithm */
    private String padding = "PKCS5Padding";
    
    /** Shared instance used by encryptText/decryptText, created on first use */
    private static Crypto staticCrypto = null;
    
    /**
     * Constructor 2.
     * 
     * @param algo the algo
     * @param mode the mode
     * @param pad the pad
     * @param _key the _key
     * @param _iVect the _i vect
     */
    public Crypto
    ( String algo
    , String mode
    , String pad
    , byte _key[]
    , byte _iVect[]
    ) {
        // Any key length is accepted here. Whether it suits the algorithm is only checked when
        // crypt calls cipher.init.
        algorithim   = algo;
        cipherMode   = mode;
        padding      = pad;
        key          = _key;
        setInitVector(_iVect);
    }
    
    /**
     * Constructor using defaults.
     * 
     * @param _key the _key
     * @param _iVect the _i vect
     */
    public Crypto(byte _key[], byte _iVect[]) {
        // Leaves algorithim, cipherMode and padding at their field defaults of Blowfish, CBC and
        // PKCS5Padding.
        super();
        key = _key;
        setInitVector(_iVect);
    }

    /**
     * Encrypt.
     * 
     * @param pt the pt
     * 
     * @return the string
     * 
     * @throws Exception the exception
     */
    public String encrypt(String pt) throws Exception  {
        return crypt(pt, javax.crypto.Cipher.ENCRYPT_MODE);
    }
    
    /**
     * Decrypt.
     * 
     * @param ct the ct 
     * 
     * @return the string
     * 
     * @throws Exception the exception
     */
    public String decrypt(String ct) throws Exception  {
        return crypt(ct, javax.crypto.Cipher.DECRYPT_MODE); 
    }
    
    /**
     * Encrypts or Decrypts strings.
     * 
     * @param text the plaintext or the ciphertext as appropriate based on the mode 
     * @param mode the operating cipher mode - either ENCRYPT_MODE or DECRYPT_MODE
     * @return the encrypted String or the decrypted
     * 
     * @throws Exception the exception
     */
    private String crypt(String text, int mode) throws Exception {
        // Security.addProvider makes no change when a provider with the same name is already
        // installed, so each new instance registering its own SunJCE adds no duplicate.
        if (provider == null) {
            provider = new SunJCE();
            Security.addProvider(provider);
        }
        IvParameterSpec iv  = new IvParameterSpec( initVector );
        SecretKeySpec skSpec  = new SecretKeySpec(key, algorithim);
        // With the defaults this asks the SunJCE provider, by name, for Blowfish/CBC/PKCS5Padding.
        // An unknown algorithm, mode or padding throws here.
        Cipher cipher = Cipher.getInstance(algorithim+"/"+cipherMode+"/"+padding, provider.getName());
        cipher.init(mode, skSpec, iv);

        // Plaintext becomes bytes in the platform default charset, and decrypt turns bytes back
        // the same way, so non-ASCII text only round-trips when both sides use the same charset.
        if ( mode == javax.crypto.Cipher.ENCRYPT_MODE )
            return Base64.encode(cipher.doFinal(text.getBytes()));
        else {
            // Any failure in Base64 decoding or in doFinal returns the input text unchanged
            // instead of throwing. Such failures include bad padding from a wrong key, or input
            // that was never encrypted.
            try {
                byte[] data =  Base64.decode(text);
                return new String(cipher.doFinal(data));
            } catch (Exception e) {
                return text;
            }
        }
    }
    
    /**
     * Memset.
     * 
     * @param bytes the bytes to fill
     * @param c the c
     */
    private void memset( byte[] bytes, byte c )
    {
       for ( int i = 0 ; i < bytes.length ; i++ )
          bytes[ i ] = c;
    }
    
    /**
     * Sets the init vector.
     * 
     * @param vector the new init vector
     */
    public void setInitVector( byte[] vector ) {
        // Clearing first keeps the previous vector from mixing into the new one.
        memset( initVector, (byte)0 );
        int j = 0;
        // Bytes beyond the eighth wrap around and are XORed onto earlier positions. For a 10-byte
        // vector, bytes 0 to 7 fill positions 0 to 7, and bytes 8 and 9 are XORed into positions 0
        // and 1. A shorter vector leaves the remaining positions zero, and an empty one leaves all
        // zeros.
        for( int i = 0; i < vector.length; i++ ) {
            initVector[ j ] = (byte)( Base64.unsignedByte( initVector[ j ] ) ^ (Base64.unsignedByte(vector[ i ])) );
            j++;
            if( j == initVector.length )
                j = 0;
        }
    }

	/**
	 * Gets the algorithim.
	 * 
	 * @return the algorithim
	 */
	public String getAlgorithim() {
		return algorithim;
	}

	/**
	 * Gets the cipher mode.
	 * 
	 * @return the cipher mode
	 */
	public String getCipherMode() {
		return cipherMode;
	}

	/**
	 * Gets the inits the vector.
	 * 
	 * @return the inits the vector
	 */
	public byte[] getInitVector() {
		// Returns the internal array itself, so writes by the caller change the vector used by the
		// next crypt call.
		return initVector;
	}

	/**
	 * Gets the key.
	 * 
	 * @return the key
	 */
	public byte[] getKey() {
		// Returns the stored array itself, the same one passed to the constructor or setKey.
		return key;
	}

	/**
	 * Gets the padding.
	 * 
	 * @return the padding
	 */
	public String getPadding() {
		return padding;
	}

	/**
	 * Sets the algorithim.
	 * 
	 * @param string the new algorithim
	 */
	public void setAlgorithim(String string) {
		algorithim = string;
	}

	/**
	 * Sets the cipher mode.
	 * 
	 * @param string the new cipher mode
	 */
	public void setCipherMode(String string) {
		cipherMode = string;
	}

	/**
	 * Sets the key.
	 * 
	 * @param bs the new key
	 */
	public void setKey(byte[] bs) {
		key = bs;
	}

	/**
	 * Sets the padding.
	 * 
	 * @param string the new padding
	 */
	public void setPadding(String string) {
		padding = string;
	}
    
    /**
     * Used for testing, not generally called in applications.
     * 
     * @throws Exception  
     */
    static void testBlowfish() throws Exception {
        // Explore the range of keysize supported for "Blowfish"
        KeyGenerator kg = KeyGenerator.getInstance("Blowfish");
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("Blowfish", "SunJCE");
        SecretKey k=null;        
        int minKey = -1; 
        int maxKey = 0;
        int minCipher = -1; 
        int maxCipher = 0;
        // Tries every key size from 8 to 448 bits in 8-bit steps. It records, separately, the
        // smallest and largest size that KeyGenerator.init accepts and that Cipher.init accepts.
        for (int i=1, bitlen; i<=56; i++) {
            bitlen = i*8;  // check how many 8-bit bytes are supported
            
            try {
                // When init rejects a size, k keeps the key from the last accepted size, or stays
                // null if none was accepted yet, and the cipher check below runs with that key.
                kg.init(bitlen);
                k = kg.generateKey();
                if (minKey == -1) minKey = bitlen;
                maxKey = bitlen;
            } catch (Exception e) { }

            try {
                c.init(javax.crypto.Cipher.ENCRYPT_MODE, k);
                if (minCipher == -1) minCipher = bitlen;
                maxCipher = bitlen;
            } catch (Exception e) {
                continue;
            }
        }

        System.out.println("Key range: " + minKey + ".." + maxKey + " bits");
        System.out.println("Cipher range: "+minCipher+".."+maxCipher+" bits");      
    }
    
    
    /**
     * Used for testing, not generally called in applications.
     * 
     * @throws Exception  
     */
    public static void testKey() throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance("Blowfish");
        // 448 bits is 56 bytes, so the encoded size printed below is 56.
        kg.init( 448 ); // key size = 448 bits
        SecretKey key = kg.generateKey();  // manual choice of key size
        byte []keydata = key.getEncoded();
        System.out.println("key.Algorithm = " + key.getAlgorithm() + " bits");
        System.out.println("key.Format = " + key.getFormat());
        System.out.println("key.Encoded Size = " + keydata.length+" bytes");


        // Create a Cipher for key encryption
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("Blowfish"); // ECB mode
        AlgorithmParameters ap = cipher.getParameters();
        System.out.println("Blowfish.params = " + ap);

        // Freeze a String for secret delivery and encrypted wrapping
        String text = "This is a secret";
        // Initialize the cipher for encryption
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key);
        // SealedObject serializes the String and encrypts it with the already initialized cipher.
        // getObject later reverses both steps with a cipher in decrypt mode.
        SealedObject wrappedText = new SealedObject( text, cipher );

        // Create the key to decrypt the sender's wrapped secret
        SecretKeySpec key2 = new SecretKeySpec(keydata, "Blowfish");

        // Create a decipher
        javax.crypto.Cipher d = javax.crypto.Cipher.getInstance( "Blowfish" );
        // The decrypting key is rebuilt from the encoded bytes alone, which is enough to undo the
        // sealing.
        d.init( javax.crypto.Cipher.DECRYPT_MODE, key2 );

        // Decrypt the text
        text = (String) wrappedText.getObject(d);
        System.out.println("Decrypted: "+text);


        // Specify our own secure random seed
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        // create a key from 320 random bits
        BigInteger bi = new BigInteger( 320, sr ); // bits length from java.math.BigInteger 
        // toByteArray gives the minimal two's-complement form of this non-negative value. The key
        // is 41 bytes when the top random bit is set, because a sign byte is added, and 40 or
        // fewer bytes when the leading bits are zero.
        key2 = new SecretKeySpec(bi.toByteArray(), "Blowfish");
        System.out.println("key2.Algorithm = " + key2.getAlgorithm());
        System.out.println("key2.Format = " + key2.getFormat());
        System.out.println("key2.Encoded Size = " + key2.getEncoded().length+" bytes");
    }

  
    /**
     * Defaults to using this pass phrase and init vector, not thread safe.
     * 
     * @param ciphertext the ciphertext
     * 
     * @return the string
     */
    public static String decryptText(String ciphertext) {
    	// Delegates to the three-argument form, with the built-in pass phrase and vector strings
    	// as key and vector bytes.
    	return decryptText(ciphertext,"PASS_PHRASE_PLACEHOLDER", "MTC Loads IV");
    }
    
    /**
     * Defaults to using this pass phrase and init vector, not thread safe.
     * 
     * @param plaintext the plaintext
     * 
     * @return the string
     */
    public static String encryptText(String plaintext) {
    	// Delegates to the three-argument form with the same built-in strings as decryptText, so
    	// the two helpers undo each other.
    	return encryptText(plaintext,"PASS_PHRASE_PLACEHOLDER", "MTC Loads IV");
    }
    
    /**
     * DecryptText using the set passPhrase and initVector, not thread safe.
     * 
     * @param ciphertext the ciphertext
     * @param passPhrase the pass phrase
     * @param initVector the init vector
     * 
     * @return the string
     */
    public static String decryptText(String ciphertext,
            String passPhrase, String initVector) {
        // Null and empty input both yield an empty string without touching the shared instance.
        if (ciphertext == null || ciphertext.equals(""))
            return "";
        else {
            // The key and vector given to the constructor are overwritten just below. Resetting
            // them on every call makes this call's arguments apply even when an earlier call
            // created the instance with different ones.
            if (staticCrypto == null)
                staticCrypto = new Crypto( passPhrase.getBytes(), initVector.getBytes());
            staticCrypto.setKey( passPhrase.getBytes() );
            staticCrypto.setInitVector( initVector.getBytes() );
            try {
                return staticCrypto.decrypt( ciphertext );
            }
            catch (Exception e) {
                // Failures that reach here come back as a message string in place of plaintext,
                // for example an unknown provider or algorithm, or a key length that cipher.init
                // rejects. Base64 and padding failures never reach here, because crypt returns the
                // ciphertext itself for them.
                return "ERROR in edu.byu.mtc.security.Crypto.decrypt(): " + e.getMessage();
            }
        }
    }

    /**
     * EncryptText using the set passPhrase and initVector, not thread safe.
     * 
     * @param plaintext the plaintext
     * @param passPhrase the pass phrase
     * @param initVector the init vector
     * 
     * @return the string
     */
    public static String encryptText(String plaintext,
            String passPhrase, String initVector) {
        // Same flow as decryptText: an empty result for null or empty input, with key and vector
        // reset before each use.
        if (plaintext == null || plaintext.equals(""))
            return "";
        else {
            if (staticCrypto == null)
                staticCrypto = new Crypto( passPhrase.getBytes(), initVector.getBytes());
            staticCrypto.setKey( passPhrase.getBytes() );
            staticCrypto.setInitVector( initVector.getBytes() );
            try {
                return staticCrypto.encrypt( plaintext );
            } catch (Exception e) {
                // Errors come back as ordinary text, so a caller that needs to detect failure has
                // to look for this prefix.
                return "ERROR in edu.byu.mtc.security.Crypto.encrypt(): " + e.getMessage();
            }
        }
    }

    /**
     * Main.
     * 
     * @param args the arguments
     */
    public static void main(String[] args)
    {
        try {
            String text = "This is a hello world test of this encryption stuff.";
            System.out.println("plaintext="+text);
            // setInitVector folds the 22-byte vector string into 8 bytes: bytes 8 to 15 are XORed
            // onto positions 0 to 7, and bytes 16 to 21 onto positions 0 to 5.
            Crypto b = new Crypto("This is my key".getBytes(), "This is my init vector".getBytes());
            text = b.encrypt(text);
            System.out.println("encrypted="+text);
            // Uses the same instance, so the same key and folded vector undo the encryption.
            text = b.decrypt(text);
            System.out.println("decrypted="+text);

            text = "6EFED1DF3D3454243DDFFBFB21062F01";
            System.out.println("plaintext="+text);
            // The 16-byte vector string folds exactly twice over the 8-byte vector.
            Crypto b2 = new Crypto("No Pearls For Swines".getBytes(), "Some Init Vector".getBytes());
            text = b2.encrypt(text);
            System.out.println("encrypted="+text);
            text = b2.decrypt(text);
            System.out.println("decrypted="+text);
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
        }
        
    }
}
