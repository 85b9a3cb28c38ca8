/*
 * Replaces a user's stored travel groups with those of the login answer, one ZGROUPINFO row per
 * group object. All of it runs in one transaction, so a failure keeps the old rows.
 */
package user;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util5.SqlDatabase;

/** Stores the travel groups of a signed-in user (ZGROUPINFO). */
public final class GroupInfo {

    private GroupInfo() {
    }

    /**
     * Replaces the user's groups with those of the login answer: each {"group_id" (or "id"),
     * "name", "picture_url", "group_contacts"}. A null list leaves the stored groups as they are.
     */
    public static void saveGroups(JSONArray groups, int userId, SqlDatabase db) {
        if (groups == null) {
            return;
        }
        SQLiteDatabase database = db.getDatabase();
        database.beginTransaction();
        try {
            // An empty array clears all the user's groups; only a null array keeps them.
            database.delete("ZGROUPINFO", "ZUSER=?", new String[]{String.valueOf(userId)});
            ContentValues values = new ContentValues();
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.optJSONObject(i);
                if (group == null) {
                    continue;
                }
                values.clear();
                values.put("ZUSER", userId);
                // "group_id" wins; without it "id" is used, and 0 when both are missing.
                values.put("ZGROUPID", group.optInt("group_id", group.optInt("id")));
                values.put("ZNAME", group.optString("name"));
                values.put("ZPICTUREURL", group.optString("picture_url"));
                Object contacts = group.opt("group_contacts");
                // The contacts are stored as their JSON text, e.g. an array becomes its bracketed
                // text, and a missing field stores an empty string.
                values.put("ZGROUPCONTACTS", contacts == null ? "" : contacts.toString());
                database.insert("ZGROUPINFO", null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
