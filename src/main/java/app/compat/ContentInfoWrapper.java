/*
 * Holds a platform ContentInfo, a class that exists only from API 31.
 */
package app.compat;

import android.view.ContentInfo;

/** A platform ContentInfo (API 31+). */
public class ContentInfoWrapper {

    public final ContentInfo info;

    public ContentInfoWrapper(ContentInfo info) {
        this.info = info;
    }
}
