/*
 * Encrypts and decrypts strings with a key built from a text key through DESKeySpec, exchanging
 * ciphertext as Base64 text. Charset, algorithm name and Base64 flags default to UTF8, DES and
 * Base64.DEFAULT and can be changed, but encrypt and decrypt must use matching settings. Both
 * return null for a null argument or on any exception.
 */
package com.telvofen.time.core.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Encryption {
	
	private String charsetName;
	private String algorithm;
	private int base64Mode;
	
	public Encryption() {
		charsetName = "UTF8";
		algorithm = "DES";
		base64Mode = Base64.DEFAULT;
	}
	
	public String getCharsetName() {
		return charsetName;
	}
	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
	}
	public String getAlgorithm() {
		return algorithm;
	}
	/**
	 * The name is used for both SecretKeyFactory and Cipher and must accept a DESKeySpec, or every
	 * call returns null.
	 */
	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}
	
	public int getBase64Mode() {
		return base64Mode;
	}
	
	public void setBase64Mode(int base64Mode) {
		this.base64Mode = base64Mode;
	}
			
	public String  encrypt(String desKey, String seed)  {
		if(desKey == null || seed == null) {
			return null;
		}
	    try{	    	    
	 	   // DESKeySpec uses the first 8 key bytes and throws for shorter keys, which leads to a
	 	   // null result.
	 	   DESKeySpec keySpec = new DESKeySpec(desKey.getBytes(charsetName));
	 	   SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
	 	   SecretKey key = keyFactory.generateSecret(keySpec);
	 	   byte[] seedBytes = seed.getBytes(charsetName);
	 	   Cipher cipher = Cipher.getInstance(algorithm);
	 	   cipher.init(Cipher.ENCRYPT_MODE, key);
	 	   byte[] encryptedSeed = cipher.doFinal(seedBytes);
	 	   return Base64.encodeToString(encryptedSeed, base64Mode);
	    }catch(Exception e){
	 	   return null;
	    }
		

	}
	
	public String decrypt(String desKey, String seed) {
		if(desKey == null || seed == null) {
			return null;
		}
	    try{	    
	 	   byte[] encryptedBytes = Base64.decode(seed, base64Mode);
	 	   DESKeySpec keySpec = new DESKeySpec(desKey.getBytes(charsetName));
	 	   SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
	 	   SecretKey key = keyFactory.generateSecret(keySpec);
	 	   Cipher cipher = Cipher.getInstance(algorithm);
	 	   cipher.init(Cipher.DECRYPT_MODE, key);
	 	   byte[] decryptedSeed = cipher.doFinal(encryptedBytes);
	 	   // The plaintext bytes are decoded with the platform default charset, not with
	 	   // charsetName.
	 	   return new String(decryptedSeed);	 	   
	    }catch(Exception e){
	 	   return null;
	    }

	}

}
