/*
 * One class serves two unrelated roles, chosen by the constructor. Built with preferences and a
 * PrefCipher, it removes values from an encrypted preference store through a cached editor. Built
 * with a URL, a callback and a path, it acts as an HttpCall.Callback that streams a successful
 * response body to a temporary file, renames it into place, and reports the path or the error. The
 * fields of the other role stay null, so each instance works only in the role its constructor set
 * up.
 */
package app.security;

import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import calls.HttpCall;
import http.ResponseCallback;

/**
 * Two helpers of the app under one name: the encrypted preference store (its preferences, cipher
 * and cached editor or null), and the download callback that writes a response body to a file and
 * reports to a {@link ResponseCallback}.
 */
public final class SecureStoreOrDownload implements HttpCall.Callback {

    /**
     * These fields are typed as Object and cast in remove, so they must hold a SharedPreferences,
     * a PrefCipher and a SharedPreferences.Editor.
     */
    public Object preferences;
    public Object cipher;
    /**
     * Created on the first remove and reused by later calls.
     */
    public Object editor;

    private final String url;
    private final ResponseCallback callback;
    private final String destPath;

    /** The encrypted preference store. */
    public SecureStoreOrDownload(SharedPreferences preferences, PrefCipher cipher) {
        this.preferences = preferences;
        this.cipher = cipher;
        this.url = null;
        this.callback = null;
        this.destPath = null;
    }

    /** A download of url into the file at destPath. */
    public SecureStoreOrDownload(String url, ResponseCallback callback, String destPath) {
        this.url = url;
        this.callback = callback;
        this.destPath = destPath;
    }

    @Override
    public void onResponse(HttpCall call, int code, InputStream body) {
        // A status outside 200–299 or a missing body is reported as a failure that names the code
        // and the URL, for example "HTTP 404 for" followed by the URL.
        if (code < 200 || code >= 300 || body == null) {
            onFailure(call, new IOException("HTTP " + code + " for " + url));
            return;
        }
        File file = new File(destPath);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // The body is first written to destPath plus ".part", so the final path appears only after
        // the whole body has been copied.
        File partial = new File(destPath + ".part");
        try (OutputStream out = new FileOutputStream(partial)) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = body.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // A failed copy deletes the partial file, so no truncated file is left behind.
            partial.delete();
            onFailure(call, e);
            return;
        }
        // renameTo reports failure by returning false rather than by throwing, hence this check.
        if (!partial.renameTo(file)) {
            partial.delete();
            onFailure(call, new IOException("Cannot write " + destPath));
            return;
        }
        if (callback != null) {
            callback.onSuccess(destPath);
        }
    }

    @Override
    public void onFailure(HttpCall call, IOException error) {
        if (callback != null) {
            callback.onFailure(error);
        }
    }

    /**
     * Removes the values stored under the keys from the encrypted store, in their encoded form
     * and, with plainKeys, also under the keys as written. With commitNow the removal is written
     * at once; otherwise it is applied in the background.
     */
    public void remove(boolean commitNow, boolean plainKeys, String[] keys) {
        if (editor == null) {
            editor = ((SharedPreferences) preferences).edit();
        }
        SharedPreferences.Editor editor = (SharedPreferences.Editor) this.editor;
        PrefCipher cipher = (PrefCipher) this.cipher;
        for (String key : keys) {
            // Each key is removed under its encoded form, which matches the stored key because
            // PrefCipher.encode gives the same output for the same text.
            editor.remove(cipher.encode(key));
            if (plainKeys) {
                editor.remove(key);
            }
        }
        // commit writes synchronously on the calling thread; apply updates memory at once and
        // writes to disk in the background.
        if (commitNow) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
