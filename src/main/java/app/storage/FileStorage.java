/*
 * Resolves every stored file path from one base folder, files/mtrip in the app's internal storage,
 * which is created when the single shared instance is first built. Paths are built by joining
 * strings: guide archives, guide folders and named files sit directly under the base. Trip
 * pictures and receipts share one folder per user and voyage, created on request. Several getters
 * and static factories return the same base or instance under different names, and isValidFileName
 * screens names before they are joined onto the base.
 */
package app.storage;

import android.content.Context;

import java.io.File;

/**
 * The app's file storage: one base folder (files/mtrip) holding downloaded guides (sku folders and
 * sku.zip archives), pictures and other stored files. Other FileStorage packages point here.
 */
public class FileStorage {

    private static FileStorage instance;

    /** The base folder path. */
    public final String baseDir;

    private FileStorage(Context context) {
        // getFilesDir of the application context gives the same base folder whichever context
        // first calls getInstance.
        File dir = new File(context.getApplicationContext().getFilesDir(), "mtrip");
        dir.mkdirs();
        baseDir = dir.getPath();
    }

    /**
     * synchronized, so concurrent first callers share one instance; contexts passed on later calls
     * are not used.
     */
    public static synchronized FileStorage getInstance(Context context) {
        if (instance == null) {
            instance = new FileStorage(context);
        }
        return instance;
    }

    public static FileStorage forContext(Context context) {
        return getInstance(context);
    }

    /** The base folder. */
    public static File getStorage(Context context) {
        return new File(getInstance(context).baseDir);
    }

    /** Path of a stored file. */
    public String getPath(String fileName) {
        return baseDir + "/" + fileName;
    }

    /** Path of a guide's downloaded archive. */
    public String getGuideArchivePath(String sku) {
        // For sku "abc" this gives <base>/abc.zip, beside the unpacked folder <base>/abc.
        return baseDir + "/" + sku + ".zip";
    }

    /** Path of a guide's unpacked folder. */
    public String getGuideFolderPath(String sku) {
        return baseDir + "/" + sku;
    }

    /** Folder of a user's pictures for a trip (made when missing): <base>/user_pictures/<user>/voyages/<trip>. */
    public String getTripDirectory(int userId, int voyageId) {
        // For user 7 and voyage 12 this is <base>/user_pictures/7/voyages/12, created with its
        // parents when missing.
        java.io.File dir = new java.io.File(baseDir, "user_pictures/" + userId + "/voyages/" + voyageId);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    // ---- members used by ExpenseSync and ActionDispatcher ----

    /** Same as {@link #getInstance}. */
    public static FileStorage get(Context context) {
        return getInstance(context);
    }

    /** The base folder path. */
    public String getRootPath() {
        return baseDir;
    }

    /** Folder of a user's receipt pictures for a trip: the trip's picture folder. */
    public String getDirectory(int userId, int voyageId) {
        // Receipts share the trip's picture folder, so both calls return the same path.
        return getTripDirectory(userId, voyageId);
    }

    /** Same as {@link #getDirectory}. */
    public String getReceiptsDir(int userId, int voyageId) {
        return getTripDirectory(userId, voyageId);
    }

    /** True for a plain file name: not empty, not "null", no folder part. */
    public static boolean isValidFileName(String name) {
        if (name == null) {
            return false;
        }
        String trimmed = name.trim();
        // The checks run on the trimmed name: " a.jpg " passes, while "  ", "null", ".." and
        // "a/b.jpg" fail.
        return !trimmed.isEmpty() && !"null".equals(trimmed) && !".".equals(trimmed) && !"..".equals(trimmed)
                && trimmed.indexOf('/') < 0 && trimmed.indexOf('\\') < 0;
    }

    /** The folder that the app's files live under. */
    public String getBasePath() {
        return baseDir;
    }

    /** Absolute path of the app's file folder. */
    public String getFolderPath() {
        return new File(baseDir).getAbsolutePath();
    }

    /** The storage root and the path of the app's file folder (debug archives are made there). */
    public static final class Config {
        public final File rootDir;
        public final String basePath;

        Config(File rootDir, String basePath) {
            this.rootDir = rootDir;
            this.basePath = basePath;
        }
    }

    /** The storage of the app the context belongs to, as root folder and base path. */
    public static Config getConfig(Context context) {
        FileStorage storage = getInstance(context);
        // Both parts come from the one base folder, so rootDir and basePath name the same place.
        return new Config(new File(storage.baseDir), storage.getFolderPath());
    }

    /** The app's file folder. */
    public File directory() {
        return new File(baseDir);
    }

    /** The file of the given name in the app's file folder. */
    public File fileFor(String name) {
        return new File(baseDir, name);
    }
}
