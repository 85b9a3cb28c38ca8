package dao;

import java.util.List;

import app.util5.SqlDatabase;

/** Removal of downloaded guides and of what only they used. */
public final class DestinationOpener {

    private DestinationOpener() {
    }

    /** Deletes the guides in the quoted sku list ('a','b'). */
    public static void removeGuides(String quotedSkus, SqlDatabase db) {
        List<String> skus = SkuList.parse(quotedSkus);
        if (skus.isEmpty()) {
            return;
        }
        db.delete("ZGUIDE", "zsku in (" + SkuList.placeholders(skus.size()) + ")", skus.toArray(new String[0]));
    }

    /** Deletes cities whose guide is gone, then places whose city is gone. */
    public static void removeOrphans(SqlDatabase db) {
        db.delete("ZCITY", "ZCITY.zguide not in (select zidmtrip from zguide)");
        db.delete("ZPOI", "ZPOI.zcity not in (select zidmtrip from zcity)");
    }

    /** Deletes the map bounds left by the removed guides. */
    public static void removeGuideData(String quotedSkus, SqlDatabase db) {
        if (SkuList.parse(quotedSkus).isEmpty()) {
            return;
        }
        db.delete("ZBOUNDINGBOX", "zmodeltype='guide' and zmodelid not in (select zidmtrip from zguide)");
    }
}
