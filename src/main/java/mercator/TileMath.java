package mercator;

/**
 * Spherical Mercator pixel maths for 256-pixel tiles: the world at zoom z is a square of
 * 256 * 2^z pixels, x growing east from longitude -180 and y growing south from latitude 85.05.
 */
public final class TileMath {

    private static final int TILE_SIZE = 256;
    private static final double LATITUDE_MAX = 85.05112877980659;

    private TileMath() {
    }

    /** Width and height of the world in pixels at the zoom level. */
    public static long mapSize(byte zoom) {
        return (long) TILE_SIZE << zoom;
    }

    public static double longitudeToPixelX(double longitude, byte zoom) {
        return (longitude + 180) / 360 * mapSize(zoom);
    }

    public static double latitudeToPixelY(double latitude, byte zoom) {
        double clamped = Math.max(-LATITUDE_MAX, Math.min(LATITUDE_MAX, latitude));
        double sinLatitude = Math.sin(clamped * (Math.PI / 180));
        double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
        return y * mapSize(zoom);
    }

    public static double pixelXToLongitude(double pixelX, byte zoom) {
        return 360 * (pixelX / mapSize(zoom) - 0.5);
    }

    public static double pixelYToLatitude(double pixelY, byte zoom) {
        double y = 0.5 - pixelY / mapSize(zoom);
        return 90 - 360 * Math.atan(Math.exp(-y * (2 * Math.PI))) / Math.PI;
    }
}
