package poi;

/**
 * The POI fields a user can suggest a correction for, and the ZSUGGESTPOICORRECTION column each
 * suggested value is stored in. Any other field type (such as -1, a free-text report) has no column:
 * its type and text go to ztype / zinfo.
 */
public enum CorrectionType {
    NAME(0, "ZNAME"),
    ADDRESS(1, "ZADDRESS"),
    PHONE(2, "ZPHONE"),
    WEBSITE(3, "ZWEBSITE"),
    EMAIL(4, "ZEMAIL"),
    OPENING_HOURS(5, "ZOPENINGHOURS"),
    DESCRIPTION(6, "ZDESCRIPTION");

    public final int fieldType;
    public final String columnName;

    CorrectionType(int fieldType, String columnName) {
        this.fieldType = fieldType;
        this.columnName = columnName;
    }

    /** The column for the field type, or null when the field has none. */
    public static String getColumnName(int fieldType) {
        for (CorrectionType type : values()) {
            if (type.fieldType == fieldType) {
                return type.columnName;
            }
        }
        return null;
    }
}
