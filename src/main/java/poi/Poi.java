package poi;

import android.content.Context;
import android.database.Cursor;

import app.util5.SqlDatabase;

/** A place, with the texts shown about it. */
public class Poi {

    public int poiId;
    public String name;
    /** Text put before the reservations when the place is shared. */
    public String textHeader;
    /** Text put after the reservations when the place is shared. */
    public String textFooter;
    public String address;
    public String phone;
    public String email;
    public String website;
    public String transportInfo;
    public String openingHours;
    public String pricingInfo;

    public Poi(int poiId) {
        this.poiId = poiId;
    }

    /** Address, phone, e-mail and website, one a line; null when none is known. */
    public String getContactInfo() {
        StringBuilder text = new StringBuilder();
        for (String line : new String[]{address, phone, email, website}) {
            if (line != null && !line.isEmpty()) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(line);
            }
        }
        return text.length() == 0 ? null : text.toString();
    }

    public String getOpeningHours(Context context, SqlDatabase db) {
        String stored = readDescription("opening_hours", db);
        return stored != null ? stored : openingHours;
    }

    public String getPricingInfo(Context context, SqlDatabase db) {
        String stored = readDescription("prices", db);
        return stored != null ? stored : pricingInfo;
    }

    /** The place's description text of the given type, in ZDESCRIPTION; null when there is none. */
    private String readDescription(String type, SqlDatabase db) {
        if (db == null) {
            return null;
        }
        try (Cursor cursor = db.rawQuery(
                "select ZDESCRIPTION.ZTEXTHTML from ZDESCRIPTION where ZDESCRIPTION.ZPOI=? and ZDESCRIPTION.ZTYPE=? limit 1",
                new String[]{String.valueOf(poiId), type})) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException noSuchColumn) {
            return null;
        }
        return null;
    }
}
