/*
 * Mutable holder of the main trip's details that screens read. Besides the public fields, two
 * setters turn server JSON into URL lists. Both setters clear their list first, so each call
 * replaces the earlier contents rather than adding to them.
 */
package app.trip.model;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import app.data.FeatureItem;
import app.geo.GeoPoint;

/** The main trip's details: dates, role, ship position, group and what the user may do. */
public class TripDetails {

    public LocalDateTime[] dates;
    public boolean emailForwarding;
    public boolean importCalendarEvents;
    public boolean createEvents;
    public String roleName;
    public String bookingStatus;
    public boolean hasCruise;
    public GeoPoint shipLocation;
    public OffsetDateTime expiration;
    public String name;
    public int id;
    public boolean hasDescription;
    public boolean shareVoyage;
    /**
     * Null means the trip has no group, which is exactly what hasGroupInfo tests.
     */
    public GroupInfo groupInfo;
    public boolean manageAllowTravellersTracking;
    public boolean tourLeader;
    public int creatorId;
    public FeatureItem downloadData;
    public boolean isOnline;
    public FeatureItem ancillaryItem;
    public boolean hasAncillary;
    /**
     * Final, and filled only through setMobileHeaderPictures.
     */
    public final List<String> mobileHeaderPictures = new ArrayList<>();

    public boolean hasBooking;
    public boolean hasDocument;
    public boolean canManageTravellers;
    public boolean hasContacts;
    public boolean hasGuide;
    public boolean hasVoucher;
    public boolean canShare;
    /**
     * Filled by setPermissions, with one URL per menu item that has a non-empty "url".
     */
    public final List<String> menuUrls = new ArrayList<>();
    public boolean hasSpecialUsersChat;

    public boolean hasGroupInfo() {
        return groupInfo != null;
    }

    /** Keeps the header picture URLs (strings, or objects with a "url"). */
    public void setMobileHeaderPictures(JSONArray pictures) {
        // The list is cleared before the null check, so passing null empties it.
        mobileHeaderPictures.clear();
        if (pictures == null) {
            return;
        }
        for (int i = 0; i < pictures.length(); i++) {
            JSONObject picture = pictures.optJSONObject(i);
            // An entry may be an object, whose "url" is used, or a plain string. For example,
            // ["a.jpg", {"url":"b.jpg"}, {"title":"x"}] gives [a.jpg, b.jpg], because the third
            // entry's missing url reads as "" and is dropped below.
            String url = picture != null ? picture.optString("url") : pictures.optString(i);
            if (url != null && !url.isEmpty()) {
                mobileHeaderPictures.add(url);
            }
        }
    }

    /** What the user may do on this trip, and the menu entries (their URLs) it offers. */
    public void setPermissions(boolean hasBooking, boolean hasDocument, boolean canManageTravellers, boolean hasContacts,
                               boolean hasGuide, boolean hasVoucher, boolean canShare, JSONArray menuItems,
                               boolean hasSpecialUsersChat, Context context) {
        this.hasBooking = hasBooking;
        this.hasDocument = hasDocument;
        this.canManageTravellers = canManageTravellers;
        this.hasContacts = hasContacts;
        this.hasGuide = hasGuide;
        this.hasVoucher = hasVoucher;
        this.canShare = canShare;
        this.hasSpecialUsersChat = hasSpecialUsersChat;
        // Replaced on each call. Items that are not objects, or whose "url" is empty or missing,
        // are skipped, so [{"url":"/a"},{"label":"b"}] gives one URL.
        menuUrls.clear();
        if (menuItems != null) {
            for (int i = 0; i < menuItems.length(); i++) {
                JSONObject item = menuItems.optJSONObject(i);
                if (item != null && !item.optString("url").isEmpty()) {
                    menuUrls.add(item.optString("url"));
                }
            }
        }
    }
}
