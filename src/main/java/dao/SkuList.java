/*
 * Turns a comma-joined list of single-quoted skus into plain strings for SQL parameters, and
 * builds the matching run of placeholders.
 */
package dao;

import java.util.ArrayList;
import java.util.List;

/** The guide skus of a quoted, comma-joined list ('a','b'), for binding as parameters. */
public final class SkuList {

    private SkuList() {
    }

    public static List<String> parse(String quoted) {
        List<String> skus = new ArrayList<>();
        if (quoted == null) {
            return skus;
        }
        for (String part : quoted.split(",")) {
            String sku = part.trim();
            // Quotes are stripped and doubled quotes undone only when both ends are quoted; e.g. "
            // 'b''c'" gives b'c, while '' becomes empty and is dropped.
            if (sku.length() >= 2 && sku.startsWith("'") && sku.endsWith("'")) {
                sku = sku.substring(1, sku.length() - 1).replace("''", "'");
            }
            if (!sku.isEmpty()) {
                skus.add(sku);
            }
        }
        return skus;
    }

    /** "?,?,?" for n values. */
    public static String placeholders(int n) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < n; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.toString();
    }
}
