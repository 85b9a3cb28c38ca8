/*
 * Finds the group chat link of a travel group. loadGroups reads the contacts JSON from ZGROUPINFO,
 * either for a given group id or for the group of the trip marked main (zismain=1). findContact
 * then picks the value of the first contact whose type matches. Both methods give "" rather than
 * null when nothing is found.
 */
package app.trip;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util5.SqlDatabase;

/** Reads the travel groups the user belongs to. */
public final class GroupRepository {

    private GroupRepository() {
    }

    /**
     * The group chat link of a group: groupId, or the main trip's group when groupId is -1. The
     * link is the "group_chat" entry of the group's contacts (a JSON array of {type, value}); ""
     * when the group has none.
     */
    public static Object loadGroups(int groupId, SqlDatabase db) {
        String sql;
        String[] args;
        // Only a positive id is looked up directly; 0, -1 or any negative id falls to the main
        // trip's group, reached through its trip-role row and ZVOYAGE row. limit 1 keeps a single
        // row when several match.
        if (groupId > 0) {
            sql = "select ZGROUPINFO.ZGROUPCONTACTS from ZGROUPINFO where ZGROUPINFO.ZGROUPID=? limit 1";
            args = new String[]{String.valueOf(groupId)};
        } else {
            sql = "select ZGROUPINFO.ZGROUPCONTACTS from ZGROUPINFO where ZGROUPINFO.ZGROUPID in ( "
                    + "select ZVOYAGE.ZGROUPID FROM ZTI_TRIPROLE_RELATION left join ZVOYAGE ON "
                    + "ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID WHERE ZTI_TRIPROLE_RELATION.zismain=1 ) limit 1";
            args = null;
        }
        // Stays null when the query gives no row, and findContact turns that into "".
        String contacts = null;
        try (Cursor cursor = db.rawQuery(sql, args)) {
            if (cursor != null && cursor.moveToFirst()) {
                contacts = cursor.getString(0);
            }
        }
        return findContact(contacts, "group_chat");
    }

    /** Value of the first contact of the given type in a contacts JSON array, "" when absent. */
    static String findContact(String contactsJson, String type) {
        // Missing or blank JSON returns before any parsing is tried.
        if (contactsJson == null || contactsJson.trim().isEmpty()) {
            return "";
        }
        try {
            JSONArray contacts = new JSONArray(contactsJson);
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.optJSONObject(i);
                // The type match ignores case and the first match wins, so
                // [{"type":"GROUP_CHAT","value":"a"},{"type":"group_chat","value":"b"}] gives "a";
                // entries that are not objects are skipped.
                if (contact != null && type.equalsIgnoreCase(contact.optString("type"))) {
                    return contact.optString("value");
                }
            }
        } catch (org.json.JSONException e) {
            // Malformed JSON is only logged; the method then falls through to "" as if the contact
            // were absent.
            android.util.Log.w("GroupRepository", "contacts: " + e.getMessage());
        }
        return "";
    }
}
