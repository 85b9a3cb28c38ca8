/*
 * Matches the two sort keys without regard to case; null or any other key gives false.
 */
package codes;

/** Sort keys of POI lists that list POIs by city area (the city SKU and area name columns come along). */
public final class CityCodes {

    private CityCodes() {
    }

    public static boolean isSpecialCode(String sortKey) {
        return "city_area".equalsIgnoreCase(sortKey) || "municipality".equalsIgnoreCase(sortKey);
    }
}
