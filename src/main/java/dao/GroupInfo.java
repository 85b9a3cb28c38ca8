/*
 * Holds a group's id, name and time, and writes server group lists into ZGROUPINFO. Each valid
 * entry becomes one set of values that first updates the matching row of that group and user, and
 * is inserted only when no row matched.
 */
package dao;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util5.SqlDatabase;

/** A group (ZGROUPINFO row): id, name and update time. */
public class GroupInfo {

    public final int groupId;
    public String name;
    public long timestamp;

    public GroupInfo(int groupId) {
        this.groupId = groupId;
    }

    /**
     * Stores the server's group infos ({"group_id", "name", "contacts"}) in ZGROUPINFO for the user,
     * replacing the user's row with the same group id. A user id below 1 means the signed-in user.
     */
    public static void saveGroupInfos(JSONArray groupInfos, int userId, SqlDatabase db) {
        if (groupInfos == null) {
            return;
        }
        // The user is resolved once before the loop, so every row of this call is stored under the
        // same ZUSER.
        int user = userId > 0 ? userId : app.common.AuthHelper.getUserId(db.context);
        for (int i = 0; i < groupInfos.length(); i++) {
            JSONObject info = groupInfos.optJSONObject(i);
            if (info == null) {
                continue;
            }
            // A missing group_id reads as -1, so entries without an id are skipped, as are ids of
            // 0 or below.
            int groupId = info.optInt("group_id", -1);
            if (groupId < 1) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("ZGROUPID", groupId);
            values.put("ZNAME", info.optString("name"));
            values.put("ZUSER", user);
            // ZGROUPCONTACTS is only put when contacts is an array, so an update without it keeps
            // the contacts already stored.
            JSONArray contacts = info.optJSONArray("contacts");
            if (contacts != null) {
                values.put("ZGROUPCONTACTS", contacts.toString());
            }
            String[] args = {String.valueOf(groupId), String.valueOf(user)};
            if (db.update("ZGROUPINFO", "ZGROUPID=? and ZUSER=?", values, args) < 1) {
                db.insert("ZGROUPINFO", values);
            }
        }
    }
}
