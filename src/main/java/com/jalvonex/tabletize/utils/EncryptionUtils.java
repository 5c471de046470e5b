package com.jalvonex.tabletize.utils;

import android.provider.Settings;
import android.util.Base64;

import com.jalvonex.tabletize.ATabletizeAppConfig;
import com.jalvonex.tabletize.commons.TabletizeApplication;
import com.jalvonex.tabletize.logger.TabletizeLog;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Class EncryptionUtils.
 *
 */
public class EncryptionUtils {

    /** The Constant AES_KEY. */
    public  static final String AES_KEY = "<AES_KEY>";
    private static final String SECRET = "<SECRET_KEY>";
    /**
     * Generate key.
     *
     * @param key_seed the key_seed
     * @return the secret key spec
     */
    public static SecretKeySpec generateKey(String key_seed) {
        //using algorithm 'AES' to generate secret key
        final byte[] keyData = new byte[32];
        byte[] temp = null;
        try {
            temp = key_seed.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        System.arraycopy(temp, 0, keyData, 0, temp.length);
        final SecretKeySpec key = new SecretKeySpec(keyData, "AES");

        return key;
    }


    /**
     * Encrypt by raw.
     *
     * @param raw the raw
     * @param clear the clear
     * @return the byte[]
     * @throws Exception the exception
     */
    public static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    /**
     * Decrypt by raw.
     *
     * @param raw the raw
     * @param encrypted the encrypted
     * @return the byte[]
     * @throws Exception the exception
     */
    public static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    /**
     * Decrypt string base64.
     *
     * @param str_to_decrypt the stringbase64 to decrypt
     * @return the string result after decrypt
     */
    public static String decryptStringBase64(String str_to_decrypt) {
        String retval = null;
        String AES_KEY = getmd5(ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().getAppId() + SECRET);
        SecretKey key = EncryptionUtils.generateKey(AES_KEY);
        try {

            byte[] encrypted_text_built = str_to_decrypt.getBytes();
            byte[] encrypted_text_built_decoded = Base64.decode(encrypted_text_built, Base64.NO_PADDING | Base64.CRLF);
            byte[] decrypted_text = decrypt(key.getEncoded(), encrypted_text_built_decoded);

            retval = new String(decrypted_text);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return retval;
    }

    /**
     * Convert to base64.
     *
     * @param str the string
     * @return the string result
     */
    public static String convertBase64(String str) {

        byte[] encodedBytes;

        String encoded;

        encodedBytes = Base64.encode(str.getBytes(), Base64.NO_WRAP);

        encoded = new String(encodedBytes);

        return encoded;
    }

    /**
     * Encrypt string base64.
     *
     * @param str the string
     * @return the string result
     */
    public static String encryptStringBase64(String str) {
        String retval = null;

        String AES_KEY = getmd5(ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().getAppId() + SECRET);
        SecretKey key = generateKey(AES_KEY);
        byte[] encrypted_text_built = null;
        try {
            encrypted_text_built = encrypt(key.getEncoded(), str.getBytes());
            encrypted_text_built = Base64.encode(encrypted_text_built, Base64.NO_PADDING | Base64.CRLF);

        } catch (Exception e) {
            TabletizeLog.LogDebug("EncryptionUtils", "Error crypt xml");
        }
        retval = new String(encrypted_text_built);

        return retval;
    }


    /**
     * Decrypt string.
     *
     * @param str_to_decrypt the string to decrypt
     * @return the string result after decrypt
     */
    public static String decryptString(String str_to_decrypt) {
        String retval = null;

        String exist_iv = Settings.Secure.getString(TabletizeApplication.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        SecretKey key = generateKey(AES_KEY + exist_iv);
        try {

            byte[] decrypted_text = decrypt(key.getEncoded(), Base64.decode(str_to_decrypt, Base64.NO_WRAP));
            retval = new String(decrypted_text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * Encrypt string.
     *
     * @param str the string
     * @return the string result
     */
    public static String encryptString(String str) {
        String retval = null;

        String exist_iv = Settings.Secure.getString(TabletizeApplication.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        SecretKey key = generateKey(AES_KEY + exist_iv);
        byte[] encrypted_text_built = null;
        try {
            encrypted_text_built = encrypt(key.getEncoded(), str.getBytes());
            encrypted_text_built = Base64.encode(encrypted_text_built, Base64.NO_WRAP);

        } catch (Exception e) {
            TabletizeLog.LogDebug("EncryptionUtils", "Error crypt xml");
        }
        retval = new String(encrypted_text_built);

        return retval;
    }




    /**
     * Computes the MD5 digest as a hexadecimal string.
     *
     * @param s The String value to hash.
     * @return the MD5 value.
     */

    public static String getmd5(String s) {
        MessageDigest m = null;

        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        m.update(s.getBytes(), 0, s.length());
        String recode = new BigInteger(1, m.digest()).toString(16);
        return recode;
    }
}
