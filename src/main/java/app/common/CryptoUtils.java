/*
 * Turns three text parts into an AES key by hashing them with SHA-256, then encrypts bytes with
 * that key using AES/ECB/PKCS5Padding. Callers build the key with buildKey and pass it to
 * encryptBytes with each payload.
 */
package app.common;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encoding of the payloads sent to the app's server (the X-mTrip-Dict header and the itinerary
 * form field): AES with PKCS5 padding, keyed from three key parts kept as string resources.
 */
public final class CryptoUtils {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private CryptoUtils() {
    }

    /** The AES-256 key of the three parts: SHA-256 of their UTF-8 bytes, in the order given. */
    public static SecretKey buildKey(String part1, String part2, String part3) throws NoSuchAlgorithmException {
        // The parts are hashed back to back with no separator, so only their joined text counts:
        // ("ab", "c", "x") and ("a", "bc", "x") give the same key, and a null part hashes as the
        // text "null".
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(String.valueOf(part1).getBytes(StandardCharsets.UTF_8));
        digest.update(String.valueOf(part2).getBytes(StandardCharsets.UTF_8));
        digest.update(String.valueOf(part3).getBytes(StandardCharsets.UTF_8));
        // The 32-byte digest is used whole as the key, which gives AES-256.
        return new SecretKeySpec(digest.digest(), "AES");
    }

    public static byte[] encryptBytes(SecretKey key, byte[] plain) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // ECB uses no IV, so the same key and input always give the same bytes; padding rounds up
        // to 16-byte blocks, so 20 bytes in gives 32 out, and 16 in also gives 32.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(plain);
    }
}
