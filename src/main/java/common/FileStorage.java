package common;

import android.content.Context;

import java.io.File;

/** The app's file storage: the folder its own files (camera pictures, ...) are kept in. */
public final class FileStorage {

    private static FileStorage instance;

    private final File root;

    private FileStorage(Context context) {
        File external = context.getExternalFilesDir(null);
        this.root = external != null ? external : context.getFilesDir();
    }

    /** The storage of the app the context belongs to. */
    public static synchronized FileStorage getInstance(Context context) {
        if (instance == null) {
            instance = new FileStorage(context.getApplicationContext());
        }
        return instance;
    }

    /** Absolute path of the app's file folder. */
    public String getFolderPath() {
        return root.getAbsolutePath();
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
        return new Config(storage.root, storage.getFolderPath());
    }

    /** The app's file folder. */
    public File directory() {
        return root;
    }

    /** The file of the given name in the app's file folder. */
    public File fileFor(String name) {
        return new File(root, name);
    }
}
