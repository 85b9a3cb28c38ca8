/*
 * Saves a travel group's ancillaries from server JSON into ZANCILLARY and links each one to the
 * group through ZGROUPANCILLARY, all inside one transaction.
 */
package user;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util5.SqlDatabase;
import callbacks.IndexedCallback;

/** Stores the ancillaries (extra services) of a travel group (ZANCILLARY, linked by ZGROUPANCILLARY). */
public final class AncillaryStore {

    private AncillaryStore() {
    }

    /**
     * Replaces the group's ancillaries with the given ones: each {"id", "type", "url",
     * "affiliate_id", "affiliate_sub_id", "source_type", "is_custom", "is_active"}. The callback is
     * told of each row by index. A null list changes nothing.
     */
    public static void saveAncillaries(JSONArray ancillaries, int groupId, IndexedCallback callback, SqlDatabase db) {
        if (ancillaries == null) {
            return;
        }
        SQLiteDatabase database = db.getDatabase();
        // The deletes and inserts commit together. An exception skips setTransactionSuccessful, so
        // endTransaction rolls everything back and the old rows stay.
        database.beginTransaction();
        try {
            // The group's old links are removed first, so an empty array leaves the group with
            // none.
            database.delete("ZGROUPANCILLARY", "ZGROUPID=?", new String[]{String.valueOf(groupId)});
            ContentValues values = new ContentValues();
            for (int i = 0; i < ancillaries.length(); i++) {
                JSONObject item = ancillaries.optJSONObject(i);
                // Entries that are not objects are skipped, but i still advances, so callback
                // indexes match array positions.
                if (item == null) {
                    continue;
                }
                int id = item.optInt("id");
                boolean custom = item.optBoolean("is_custom", false);
                // An ancillary is keyed by server id plus custom flag, so any old row with that
                // key is removed before the new one goes in; ifnull counts a null ZISCUSTOM as 0.
                database.delete("ZANCILLARY", "ZIDMTRIP=? AND ifnull(ZISCUSTOM,0)=?",
                        new String[]{String.valueOf(id), custom ? "1" : "0"});
                values.clear();
                values.put("ZIDMTRIP", id);
                values.put("ZTYPE", item.optString("type"));
                values.put("ZURL", item.optString("url"));
                values.put("ZAFFILIATE_ID", item.optString("affiliate_id"));
                values.put("ZAFFILIATE_SUB_ID", item.optString("affiliate_sub_id"));
                values.put("ZSOURCETYPE", item.optInt("source_type"));
                values.put("ZISCUSTOM", custom ? 1 : 0);
                values.put("ZISACTIVE", item.optBoolean("is_active", true) ? 1 : 0);
                // insert returns -1 when the row could not be added, and that value reaches the
                // callback unchanged.
                long rowId = database.insert("ZANCILLARY", null, values);
                values.clear();
                // The link stores the server id and custom flag, not the local row id.
                values.put("ZANCILLARY", id);
                values.put("ZANCILLARYISCUSTOM", custom ? 1 : 0);
                values.put("ZGROUPID", groupId);
                database.insert("ZGROUPANCILLARY", null, values);
                if (callback != null) {
                    callback.onSaved(i, rowId);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
