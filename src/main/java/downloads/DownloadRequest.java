/*
 * Holds the description of one download, its target file, source URL and folder, all set once in
 * the constructor.
 */
package downloads;

import java.io.File;

/** A file to download: where to save it, from which URL, in which folder. */
public class DownloadRequest {

    public final File file;
    public final String url;
    public final File directory;

    public DownloadRequest(File file, String url, File directory) {
        this.file = file;
        this.url = url;
        this.directory = directory;
    }
}
