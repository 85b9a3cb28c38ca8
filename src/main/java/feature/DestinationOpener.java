package feature;

/** Checks on downloadable guide packages. */
public final class DestinationOpener {

    private DestinationOpener() {
    }

    /** True when the url names no package file (nothing to download). */
    public static boolean isPackageMissing(String url) {
        if (url == null) {
            return true;
        }
        String path = url.trim();
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        int slash = path.lastIndexOf('/');
        return path.isEmpty() || slash == path.length() - 1;
    }
}
