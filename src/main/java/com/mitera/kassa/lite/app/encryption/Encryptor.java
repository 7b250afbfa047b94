/*
 * Static helpers for hashing and symmetric encryption of strings. md5 returns the lowercase hex
 * digest of the string's default-charset bytes. encrypt and decrypt are inverses: AES/CBC/PKCS5
 * with the fixed IV below, carried as Base64 text. Both return null after printing the stack trace
 * on any exception.
 */
package com.mitera.kassa.lite.app.encryption;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {

    /**
     * Both encrypt and decrypt use this IV, so ciphertext only decrypts with the same value.
     */
    private final static byte INIT_VECTOR[] = new byte[]{2,3,0,3,1,0,9,8,0,0,0,0,0,0,0,0};

    public static String md5(String s) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.reset();
        digest.update(s.getBytes());
        byte[] hash = digest.digest();
        int len = hash.length;
        // Two hex characters per byte: MD5's 16 bytes give 32 characters.
        StringBuilder sb = new StringBuilder(len << 1);
        for (byte hashByte : hash) {
            // High nibble first, e.g. byte 0x0A becomes "0a", keeping the leading zero.
            sb.append(Character.forDigit((hashByte & 0xf0) >> 4, 16));
            sb.append(Character.forDigit(hashByte & 0x0f, 16));
        }
        return sb.toString();
    }

    public static String encrypt(String key, String value) {
        try {
            IvParameterSpec iv = new IvParameterSpec(INIT_VECTOR);
            // The key's UTF-8 bytes must be 16, 24 or 32 long for AES; otherwise init throws and
            // null is returned.
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            byte[] encrypted = cipher.doFinal(value.getBytes());
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String decrypt(String key, String encrypted) {
        try {
            IvParameterSpec iv = new IvParameterSpec(INIT_VECTOR);
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] original = cipher.doFinal(Base64.decode(encrypted.getBytes(), Base64.DEFAULT));
            // Uses the platform default charset, matching value.getBytes() in encrypt.
            return new String(original);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
