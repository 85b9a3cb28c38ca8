/*
 * Turns preference keys and values into deterministic encrypted strings: the same text with the
 * same keys always gives the same output, so an encoded key can be looked up again. get builds one
 * shared instance on first use, loading or creating an AES key and an HMAC key in a private
 * preferences file. encode then derives the IV from the text's HMAC and encrypts the text with AES
 * in CBC mode. Null input is passed through, and cryptography errors surface as unchecked
 * exceptions.
 */
package app.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encoding of the encrypted preferences (keys and values). The same text always gives the same
 * code, so an encoded key finds its value again: AES-128/CBC whose IV is the start of the text's
 * HMAC-SHA256; stored as Base64(IV + ciphertext). The keys live in the app's settings ("prefs_cipher").
 */
public final class PrefCipher {

    private static final String PREFS = "prefs_cipher";
    private static final String KEY_AES = "aes_key";
    private static final String KEY_MAC = "mac_key";
    private static PrefCipher instance;

    private final SecretKeySpec aesKey;
    private final SecretKeySpec macKey;

    private PrefCipher(byte[] aes, byte[] mac) {
        aesKey = new SecretKeySpec(aes, "AES");
        macKey = new SecretKeySpec(mac, "HmacSHA256");
    }

    /**
     * synchronized, so concurrent first calls cannot each generate and store different keys.
     */
    public static synchronized PrefCipher get(Context context) {
        if (instance == null) {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            instance = new PrefCipher(key(prefs, KEY_AES, 16), key(prefs, KEY_MAC, 32));
        }
        return instance;
    }

    /**
     * A stored key is decoded and reused; otherwise length random bytes are made and saved as
     * Base64 with apply, so later runs decode the same key.
     */
    private static byte[] key(SharedPreferences prefs, String name, int length) {
        String stored = prefs.getString(name, null);
        if (stored != null) {
            return Base64.decode(stored, Base64.NO_WRAP);
        }
        byte[] key = new byte[length];
        new SecureRandom().nextBytes(key);
        prefs.edit().putString(name, Base64.encodeToString(key, Base64.NO_WRAP)).apply();
        return key;
    }

    /** Encodes the text; null stays null. */
    public String encode(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] plain = text.getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(macKey);
            // The first 16 bytes of the 32-byte HMAC become the IV, so the IV depends only on the
            // text and the MAC key.
            byte[] iv = Arrays.copyOf(mac.doFinal(plain), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
            // PKCS5 padding rounds up to the next 16-byte block: a 5-byte text gives 16 bytes of
            // ciphertext, 32 bytes with the IV, and 44 Base64 characters.
            byte[] sealed = cipher.doFinal(plain);
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any cryptography failure becomes unchecked, so callers need no checked handling.
            throw new IllegalStateException("preference encoding failed", e);
        }
    }
}
