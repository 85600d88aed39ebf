package com.bradarex.khan.license.util;

/*
 * Decrypts a licence text (Base64 in, text out) with AES/CBC/PKCS5Padding.
 *
 * The vendor's key and IV are not in this source, and none is made here: defaultKey() and
 * defaultIv() return fresh random material on every call, which nobody holds. So no licence
 * text, the sample included, ever decrypts, and every licence is refused. There is no encrypt
 * or licence-issuing code.
 */

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class CryptoUtil {
	private static final SecureRandom RANDOM = new SecureRandom();

	public static IvParameterSpec defaultIv() {
		byte[] iv = new byte[16];
		RANDOM.nextBytes(iv);
		return new IvParameterSpec(iv);
	}

	public static SecretKey defaultKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] material = new byte[32];
		byte[] salt = new byte[16];
		RANDOM.nextBytes(material);
		RANDOM.nextBytes(salt);
		PBEKeySpec spec = new PBEKeySpec(Base64.encodeBase64String(material).toCharArray(), salt, 1000, 128);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		return new SecretKeySpec(key, "AES");
	}

	public static String decryptString(String base64Cipher, SecretKey key, IvParameterSpec iv)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
		return new String(cipher.doFinal(Base64.decodeBase64(base64Cipher)), StandardCharsets.UTF_8);
	}
}
