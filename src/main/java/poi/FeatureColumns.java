package poi;

/**
 * SQL expressions for the trip features (ancillaries of the voyage's group). They are correlated
 * on ZVOYAGE, which the enclosing query must join.
 */
public final class FeatureColumns {

    private FeatureColumns() {
    }

    private static String ancillarySelect(String column, String feature) {
        return " ( select " + column + " from zgroupancillary left join zancillary on zancillary.zidmtrip=ZGROUPANCILLARY.zancillary"
                + " and zancillary.ZISCUSTOM=ZGROUPANCILLARY.ZANCILLARYISCUSTOM where zgroupancillary.zgroupid=zvoyage.zgroupid"
                + " and zancillary.ztype='" + feature.replace("'", "''") + "' ) ";
    }

    /** Number of ancillaries of the feature (0 when the trip lacks it). */
    public static String hasFeature(String feature) {
        return ancillarySelect("count(zancillary.zidmtrip)", feature);
    }

    /** Id of the feature's ancillary, or null. */
    public static String featureValue(String feature) {
        return ancillarySelect("zancillary.zidmtrip", feature).replace("' ) ", "' limit 1 ) ");
    }
}
