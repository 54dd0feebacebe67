package com.velvovel.tapidroid;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a key derived by PBKDF2WithHmacSHA1 from a password and a salt.
 * Outgoing messages use the "_out" salt, key and IV; incoming ones carry their own IV and salt
 * and are keyed by the PIN in Settings.AccountPWD.
 */
public class MessageEncrypter {

	private static final String TAG = "MessageEncrypter";
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int ITERATIONS = 1000;
	private static final int KEY_LENGTH = 128;
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 16;

	/** The discovery datagram carries no IV or salt, so both sides derive them from this. */
	static final String DISCOVERY_PASSWORD = "TapiDroidPhoneIdentification";

	private byte[] salt_out = null;
	private byte[] iv_out = null;
	private SecretKeySpec key_out = null;

	private static SecretKeySpec MakeKey(String password, byte[] salt) throws Exception {
		PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_LENGTH);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec).getEncoded();
		return new SecretKeySpec(key, "AES");
	}

	private static byte[] RandomBytes(int length) {
		byte[] bytes = new byte[length];
		new SecureRandom().nextBytes(bytes);
		return bytes;
	}

	public void MakeSalt_out() {
		salt_out = RandomBytes(SALT_LENGTH);
	}

	public void MakeKey_out(String password) {
		try {
			key_out = MakeKey(password, salt_out);
		} catch (Exception ex) {
			TraceLog.e(TAG, "MakeKey_out: " + ex.toString());
		}
	}

	public void MakeIV_out() {
		iv_out = RandomBytes(IV_LENGTH);
	}

	public byte[] GetCurrentIV_out() {
		return iv_out;
	}

	public byte[] GetCurrentSalt_out() {
		return salt_out;
	}

	/**
	 * Fixed salt, IV and key from the discovery password, for the identification datagram.
	 */
	public void SetDiscoveryMode() {
		try {
			byte[] seed = MessageDigest.getInstance("SHA-256").digest(DISCOVERY_PASSWORD.getBytes("UTF-8"));
			salt_out = Arrays.copyOfRange(seed, 0, SALT_LENGTH);
			iv_out = Arrays.copyOfRange(seed, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
			key_out = MakeKey(DISCOVERY_PASSWORD, salt_out);
		} catch (Exception ex) {
			TraceLog.e(TAG, "SetDiscoveryMode: " + ex.toString());
		}
	}

	/**
	 * Base64 (no line breaks) of the ciphertext of the text's UTF-8 bytes, or null on failure.
	 */
	public String Encrypt(String text) {
		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, key_out, new IvParameterSpec(iv_out));
			return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception ex) {
			TraceLog.e(TAG, "Encrypt: " + ex.toString());
			return null;
		}
	}

	/**
	 * Decrypts Base64 data with the key from the PIN and the given salt. Returns null on any
	 * failure, which callers read as a wrong PIN.
	 */
	public String Decrypt(String data, String IV_Base64, String Salt_Base64) {
		try {
			byte[] iv = Base64.decode(IV_Base64, Base64.DEFAULT);
			byte[] salt = Base64.decode(Salt_Base64, Base64.DEFAULT);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, MakeKey(Settings.AccountPWD, salt), new IvParameterSpec(iv));
			return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
		} catch (Exception ex) {
			TraceLog.e(TAG, "Decrypt: " + ex.toString());
			return null;
		}
	}
}
