/*
 * Turns a string seed into a 128-bit AES key and uses it to encrypt text into uppercase hex and to
 * decrypt that hex back, with helpers for hex and Base64. Text goes seed → getRawKey → byte-level
 * encrypt or decrypt → toHex or toByte, so decrypt expects hex like toHex produces. doDecryption
 * wraps decrypt for file content: it returns text starting with a brace as it is, and otherwise
 * decrypts it and writes the result to the given file. Each call builds its own key generator,
 * random source and cipher, and no state is kept between calls.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils;

import android.util.Base64;

import com.alvolor.boilerplate.utils.FbbUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("unused")
public class AESHelper {

    public static String doDecryption(String contentFromFile, String keyToDecrypt, File fileToWriteTo) {
        String content = contentFromFile;

        // Content that starts with a brace is returned without decrypting or writing the file.
        // Null skips this check and then fails in decrypt, and the catch turns that into an empty
        // result.
        if (content != null && content.startsWith("{")) {
            return content;
        }

        String decryptedContent = "";

        // If decryption throws, the empty string is returned. If only saving the file throws, the
        // decrypted text is still returned.
        try {
            decryptedContent = AESHelper.decrypt(keyToDecrypt, content);
            FbbUtils.createAndSaveFile(fileToWriteTo.getAbsolutePath(), decryptedContent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptedContent;
    }

    public static String doEncryption(String content, String keyToEncrypt) {
        return content;
    }

    public static String encrypt(String seed, String cleartext) throws Exception {
        byte[] rawKey = getRawKey(seed.getBytes());
        byte[] result = encrypt(rawKey, cleartext.getBytes());
        return toHex(result);
    }

    public static String decrypt(String seed, String encrypted) throws Exception {
        byte[] rawKey = getRawKey(seed.getBytes());
        byte[] enc = toByte(encrypted);
        byte[] result = decrypt(rawKey, enc);
        return new String(result);
    }

    private static byte[] getRawKey(byte[] seed) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        // The SHA1PRNG is seeded before any bytes are drawn, so the key depends on the seed. That
        // lets decrypt rebuild, from the same seed string, the key that encrypt used.
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", new CryptoProvider());
        sr.setSeed(seed);
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        return skey.getEncoded();
    }

    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }

    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }

    public static byte[] toByte(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];

        // Each byte comes from two characters, and an odd trailing character is dropped. For
        // example, "0AFF" gives 0x0A and then 255, which byteValue narrows to -1. A pair that is
        // not hex throws NumberFormatException.
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();

        return result;
    }

    public static String toHex(byte[] buf) {
        if (buf == null) {
            return "";
        }

        StringBuffer result = new StringBuffer(2 * buf.length);

        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }

        return result.toString();
    }

    private final static String HEX = "0123456789ABCDEF";

    private static void appendHex(StringBuffer sb, byte b) {
        // Masking after the shift removes sign extension: byte -1 shifts to -1 and masks to 15, so
        // it prints as "FF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    public static String base64Encode(String str) throws UnsupportedEncodingException {
        // Unlike the hex paths, which use the platform default charset, this encodes the text as
        // UTF-8.
        return Base64.encodeToString(str.getBytes("UTF-8"), Base64.DEFAULT);
    }

    public static String base64Decode(String str) throws UnsupportedEncodingException {
        byte[] data = Base64.decode(str, Base64.DEFAULT);
        return new String(data, "UTF-8");
    }

    /**
     * Registers SHA1PRNG under the provider name Crypto, pointing to the Harmony implementation
     * class, which getRawKey then looks up.
     */
    public static final class CryptoProvider extends Provider {

        /**
         * Creates a Provider and puts parameters
         */
        public CryptoProvider() {
            super("Crypto", 1.0, "HARMONY (SHA1 digest; SecureRandom; SHA1withDSA signature)");
            put("SecureRandom.SHA1PRNG", "org.apache.harmony.security.provider.crypto.SHA1PRNG_SecureRandomImpl");
            put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
        }
    }
}
