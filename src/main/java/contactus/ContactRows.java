/*
 * Reads an agency group's contact data from the local database and turns it into clickable rows.
 * readGroupInfo returns five fields split from one string that the group query builds. parse turns
 * the raw contacts JSON into Contact pairs, addRows adds one row per pair, and open picks an
 * intent or an in-app action from the pair's type. Parse and intent failures are logged rather
 * than thrown, so the dialog still shows whatever could be read.
 */
package contactus;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.actions.ActionHandler;
import app.common.AuthHelper;
import app.trip.data.TripQueries;
import app.util5.SqlDatabase;
import screens.SimpleViews;
import tasks.EventBus;
import trips.DeepLinkMessage;

/** Reads an agency group's contacts (ZGROUPINFO) and lists them as rows that open the channel. */
public final class ContactRows {

    /** One way to reach the agency. */
    public static final class Contact {
        /**
         * A free-form kind such as "email" or "phone"; open switches on it and treats unknown
         * kinds as web addresses.
         */
        public final String type;
        public final String value;

        Contact(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    private ContactRows() {
    }

    /**
     * Name, group id, picture URL, contacts flag and raw contacts of the group of the main trip, else
     * of the user's group; null when there is none.
     */
    public static String[] readGroupInfo(Context context) {
        SqlDatabase db = SqlDatabase.getInstance(context);
        String groupQuery = TripQueries.buildGroupInfoQuery(AuthHelper.getUserId(context));
        // The group query is a scalar subquery that reads zvoyage columns, so here it runs against
        // the main trip's joined ZVOYAGE row. If there is no main trip row, or the subquery yields
        // null, readFirst returns null.
        String[] fromTrip = readFirst(db, "select (" + groupQuery + ") FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON "
                + "ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  WHERE ZTI_TRIPROLE_RELATION.zismain=1 limit 1");
        if (fromTrip != null) {
            return fromTrip;
        }
        // The fallback runs the same subquery over a single one-row table aliased zvoyage with
        // ZGROUPID -1, so its zvoyage references still resolve when there is no main trip.
        return readFirst(db, "select (" + groupQuery + ") FROM (select -1 as ZGROUPID) zvoyage");
    }

    /** Name and raw contacts of the main trip's own group; null when the trip has no group. */
    public static String[] readTripGroup(Context context) {
        SqlDatabase db = SqlDatabase.getInstance(context);
        // The left joins keep the row when the trip has no matching group (or a ZGROUPID of 0 or
        // less), and then the first two entries come back null. Null is returned only when no main
        // trip row exists. The third entry is the voyage's name.
        try (Cursor cursor = db.rawQuery("select ZGROUPINFO.ZNAME, ZGROUPINFO.ZGROUPCONTACTS, ZVOYAGE.ZNAME FROM "
                + "ZTI_TRIPROLE_RELATION left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID "
                + "left join ZGROUPINFO on ZGROUPINFO.ZGROUPID=ZVOYAGE.ZGROUPID and ZGROUPINFO.ZGROUPID>0 "
                + "WHERE ZTI_TRIPROLE_RELATION.zismain=1 limit 1", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)};
            }
        }
        return null;
    }

    private static String[] readFirst(SqlDatabase db, String sql) {
        try (Cursor cursor = db.rawQuery(sql, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                // The limit -1 keeps trailing empty fields, so a string ending in the separator
                // still yields an empty fifth field. Any count other than five returns null.
                String[] fields = cursor.getString(0).split("---###---", -1);
                if (fields.length == 5) {
                    return fields;
                }
            }
        }
        return null;
    }

    /** Contacts from either [{"type":..,"value":..}] or {"email":..,"phone":[..]}. */
    public static List<Contact> parse(String contactsJson) {
        List<Contact> contacts = new ArrayList<>();
        if (contactsJson == null || contactsJson.trim().isEmpty()) {
            return contacts;
        }
        try {
            String text = contactsJson.trim();
            // A leading bracket selects the array form: the type comes from "type", else "kind",
            // and the value from "value", else "url". Anything else is parsed as an object whose
            // keys are the types.
            if (text.startsWith("[")) {
                JSONArray array = new JSONArray(text);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        add(contacts, item.optString("type", item.optString("kind", "")),
                                item.opt("value") != null ? item.opt("value") : item.opt("url"));
                    }
                }
            } else {
                JSONObject object = new JSONObject(text);
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    add(contacts, key, object.opt(key));
                }
            }
        } catch (Exception e) {
            // Malformed JSON is logged, and the contacts added before the failure are still
            // returned.
            common.Utilities.logException(e, false);
        }
        return contacts;
    }

    private static void add(List<Contact> contacts, String type, Object value) {
        // Arrays are flattened recursively into one Contact per element under the same type; for
        // example, {"phone":["1","2"]} gives two phone contacts. Null, JSON null and empty text
        // are skipped, and numbers become their string form.
        if (value instanceof JSONArray) {
            JSONArray values = (JSONArray) value;
            for (int i = 0; i < values.length(); i++) {
                add(contacts, type, values.opt(i));
            }
        } else if (value != null && value != JSONObject.NULL && value.toString().length() > 0) {
            contacts.add(new Contact(type, value.toString()));
        }
    }

    /** Adds one row per contact; a tap opens the channel. */
    public static void addRows(LinearLayout column, List<Contact> contacts, FragmentActivity activity) {
        for (Contact contact : contacts) {
            // Underscores become spaces only in the label, so group_chat shows as "group chat:
            // ..."; the tap still uses the raw type.
            String label = contact.type.replace('_', ' ');
            SimpleViews.row(column, label + ": " + contact.value, v -> open(contact, activity));
        }
    }

    /** Opens the contact: e-mail, phone, SMS, website, WhatsApp, Messenger, the group chat or the Zendesk chats. */
    public static void open(Contact contact, FragmentActivity activity) {
        String value = contact.value;
        Uri uri;
        switch (contact.type) {
            case "email":
                uri = Uri.parse("mailto:" + value);
                break;
            case "phone":
                uri = Uri.parse("tel:" + value);
                break;
            case "sms":
                uri = Uri.parse("sms:" + value);
                break;
            case "whatsapp":
                uri = Uri.parse(value.startsWith("http") ? value : "https://wa.me/" + value.replaceAll("[^0-9]", ""));
                break;
            case "messenger":
                uri = Uri.parse(value.startsWith("http") ? value : "https://m.me/" + value);
                break;
            case "group_chat":
                // Group chat and the Zendesk types run in-app actions and return before any intent
                // is built.
                EventBus.execute(new ActionHandler(14, activity));
                return;
            case "zendesk_chat":
            case "zendesk_chat_account":
                TripQueries.handleMenuItem(false, new DeepLinkMessage(-1, contact.type, "mtrip://" + contact.type), activity);
                return;
            default:
                uri = Uri.parse(value.startsWith("http") ? value : "https://" + value);
                break;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // When no app can handle the URI, the failure is only logged; the user sees nothing.
            common.Utilities.logException(e, false);
        }
    }
}
