/*
 * Reads a trip day's header values from the current cursor row by column alias, so the query must
 * select those aliases.
 */
package days;

import android.database.Cursor;

import app.util.MapAppUtils;

/** Title and picture of a trip day, taken from its first visit. */
public class DayHeader {

    public final boolean hasTitle;
    /** The place name in the app language. */
    public final String customTitle;
    /** The place name as stored. */
    public final String defaultTitle;
    public final String imageFileName;
    public final int pictureId;
    public final String pictureUri;

    public DayHeader(Cursor cursor) {
        customTitle = MapAppUtils.getStringColumn("ZA_ZNAME_TRADUCTION", cursor);
        defaultTitle = MapAppUtils.getStringColumn("ZA_ZNAME", cursor);
        imageFileName = MapAppUtils.getStringColumn("ZPICTURE_ZIMAGEFILENAME", cursor);
        pictureId = MapAppUtils.getIntColumn("ZPICTURE_ZID", cursor);
        pictureUri = MapAppUtils.getStringColumn("ZPICTURE_ZURI", cursor);
        // A title exists when either name is non-empty; e.g. an empty translated name with a
        // stored name of Rome still gives true.
        hasTitle = (customTitle != null && !customTitle.isEmpty()) || (defaultTitle != null && !defaultTitle.isEmpty());
    }
}
