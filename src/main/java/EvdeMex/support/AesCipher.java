/*
 * Encrypts a byte array with a key derived from a string and returns one block from which a
 * receiver can split off the IV and decrypt the rest.
 */
package EvdeMex.support;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CBC mode with PKCS5 padding. The key is the first 16 bytes of the SHA-256 of the
 * key string, and the output is a random 16-byte IV followed by the cipher text.
 */
public class AesCipher{
	
	public static byte[] encrypt(String key, byte[] data) throws IOException{
		try{
			byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
			byte[] iv = new byte[16];
			// A fresh IV for each call means the same data and key give different output each
			// time.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data);
			// Padding always adds 1 to 16 bytes, so 100 bytes of data give 112 bytes of cipher
			// text and 128 bytes in all.
			byte[] out = Arrays.copyOf(iv, 16 + encrypted.length);
			System.arraycopy(encrypted, 0, out, 16, encrypted.length);
			return out;
		}catch(GeneralSecurityException e){
			throw new IOException(e);
		}
	}
}
