/*
 * Compares list entries by a rule chosen by kind. Kind 3 orders text entries by their leading
 * number, kind 7 orders rows by trip day, and any other kind treats all entries as equal.
 */
package lists;

import java.util.Comparator;

/** The app's comparators for sorted lists, chosen by kind. */
public final class ListComparator implements Comparator<Object> {

    private final int kind;

    public ListComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (kind) {
            case 3:
                // Score entries "type---###---score": by type, then by text.
                int byType = Integer.compare(leadingInt(String.valueOf(a)), leadingInt(String.valueOf(b)));
                // Ties on type fall back to the whole string, so "2---###---b" sorts after both
                // "2---###---a" and "1---###---z".
                return byType != 0 ? byType : String.valueOf(a).compareTo(String.valueOf(b));
            case 7:
                // Dated POI rows: earliest trip day first.
                return Long.compare(((app.data.UserPoiQueries) a).tripDate.getLong(java.time.temporal.ChronoField.EPOCH_DAY),
                        ((app.data.UserPoiQueries) b).tripDate.getLong(java.time.temporal.ChronoField.EPOCH_DAY));
            default:
                return 0;
        }
    }

    /**
     * Parses the text before the first "---###---", or the whole text if the marker is absent.
     * Non-numeric text gives Integer.MAX_VALUE, which places such entries last.
     */
    private static int leadingInt(String entry) {
        int end = entry.indexOf("---###---");
        try {
            return Integer.parseInt((end < 0 ? entry : entry.substring(0, end)).trim());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }
}
