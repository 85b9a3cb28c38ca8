/*
 * Seals and opens text columns with AES-GCM under one 32-byte key. get() loads the Base64 key from
 * shared preferences or creates and stores a random one, then caches a single instance. encrypt
 * puts a fresh IV in front of each ciphertext and Base64-encodes the whole; decrypt reverses this
 * and returns its input unchanged when the value cannot be opened.
 */
package app.util5;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encoding of the encrypted columns (trip JSON, travellers, trip-item data): AES-256/GCM with a
 * random 12-byte IV; stored as Base64(IV + ciphertext). The key lives in the app's settings
 * (shared preferences "db_settings", key "column_key"); it is made once, at random, on first use.
 */
public final class ColumnCipher {
    private static final String PREFS = "db_settings";
    private static final String KEY_PREF = "column_key";
    private static final int IV_LENGTH = 12;
    /**
     * Cached after the first get(); every later call reuses the same key, whatever context it
     * passes.
     */
    private static ColumnCipher instance;

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    private ColumnCipher(byte[] key) {
        this.key = new SecretKeySpec(key, "AES");
    }

    public static synchronized ColumnCipher get(Context context) {
        if (instance == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String stored = prefs.getString(KEY_PREF, null);
            byte[] key;
            if (stored == null) {
                key = new byte[32];
                new SecureRandom().nextBytes(key);
                // apply() writes in the background; the new key is used from memory right away.
                prefs.edit().putString(KEY_PREF, Base64.encodeToString(key, Base64.NO_WRAP)).apply();
            } else {
                key = Base64.decode(stored, Base64.NO_WRAP);
            }
            instance = new ColumnCipher(key);
        }
        return instance;
    }

    /** Encrypts text; null stays null. */
    public String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV on every call, so encrypting the same text twice gives different
            // output.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Layout: 12 IV bytes, then the ciphertext with its 16-byte GCM tag; e.g. 5 bytes of
            // UTF-8 text give 12 + 5 + 16 = 33 bytes before Base64.
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("column encryption failed", e);
        }
    }

    /**
     * Decrypts what {@link #encrypt} wrote. Null or empty gives "". A value that is not in this
     * encoding (a row written unencrypted) is returned as stored.
     */
    public String decrypt(String stored) {
        if (stored == null || stored.isEmpty()) {
            return "";
        }
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            // Twelve bytes or fewer cannot hold an IV plus any ciphertext, so the input is treated
            // as plain text.
            if (in.length <= IV_LENGTH) {
                return stored;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return stored;
        }
    }
}
