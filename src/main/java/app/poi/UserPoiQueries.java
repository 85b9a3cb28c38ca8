/*
 * Holds one itinerary place for list display: the POI, the day, period and order of its visit, and
 * the shown texts, all in public fields filled by callers. It passes between Android components as
 * a Parcelable, so the Parcel constructor must read fields in exactly the order writeToParcel
 * writes them. equals and hashCode identify an item by its POI and its position in the itinerary,
 * while areContentsTheSame also compares the shown texts. A list can therefore tell a moved or new
 * item from one whose texts changed.
 */
package app.poi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A place of the itinerary as a list shows it: the POI with the visit's period, order and texts.
 * Subclasses (app.visit.Visit) add the visit's own fields.
 */
public class UserPoiQueries implements Parcelable {
    public String picture;
    public int pictureId;
    public int primaryKey;
    public float rating;
    public String categoryName;
    public int mainColor;
    public int dayNumber;
    public int periodType;
    public int periodIndex;
    public double latitude;
    public double longitude;
    public int orderInPeriod;
    public int tripIdNumber;
    public String cityArea;
    public String municipality;
    public int subjectTripId;
    public String symbol;
    public String subjectType;
    public int shareId;
    public boolean isAccommodation;
    public String title;
    public String descriptionHtml;
    public String comments;
    public String startTimeText;
    public String endTimeText;
    public String durationText;
    public String categorySymbol;
    public String reservationCode;
    public String roomType;
    public String tags;
    public boolean isReviewable;
    public boolean isOptional;
    public String bookingUrl;
    public int creatorId;
    public String creatorType;
    public int primaryKeyNumber;

    public UserPoiQueries() {
    }

    public UserPoiQueries(int primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * Each read must match the write at the same position and of the same type in writeToParcel;
     * otherwise every later value is read from the wrong bytes. Booleans arrive as ints, and only
     * 1 counts as true.
     */
    public UserPoiQueries(Parcel source) {
        picture = source.readString();
        pictureId = source.readInt();
        primaryKey = source.readInt();
        rating = source.readFloat();
        categoryName = source.readString();
        mainColor = source.readInt();
        dayNumber = source.readInt();
        periodType = source.readInt();
        latitude = source.readDouble();
        longitude = source.readDouble();
        orderInPeriod = source.readInt();
        tripIdNumber = source.readInt();
        cityArea = source.readString();
        municipality = source.readString();
        subjectTripId = source.readInt();
        symbol = source.readString();
        subjectType = source.readString();
        shareId = source.readInt();
        isAccommodation = source.readInt() == 1;
        title = source.readString();
        descriptionHtml = source.readString();
        comments = source.readString();
        startTimeText = source.readString();
        endTimeText = source.readString();
        durationText = source.readString();
        categorySymbol = source.readString();
        reservationCode = source.readString();
        roomType = source.readString();
        tags = source.readString();
        isReviewable = source.readInt() == 1;
        isOptional = source.readInt() == 1;
        bookingUrl = source.readString();
        creatorId = source.readInt();
        creatorType = source.readString();
        primaryKeyNumber = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the layout the Parcel constructor reads back, and booleans are
        // written as 1 or 0 with writeInt.
        dest.writeString(picture);
        dest.writeInt(pictureId);
        dest.writeInt(primaryKey);
        dest.writeFloat(rating);
        dest.writeString(categoryName);
        dest.writeInt(mainColor);
        dest.writeInt(dayNumber);
        dest.writeInt(periodType);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(orderInPeriod);
        dest.writeInt(tripIdNumber);
        dest.writeString(cityArea);
        dest.writeString(municipality);
        dest.writeInt(subjectTripId);
        dest.writeString(symbol);
        dest.writeString(subjectType);
        dest.writeInt(shareId);
        dest.writeInt(isAccommodation ? 1 : 0);
        dest.writeString(title);
        dest.writeString(descriptionHtml);
        dest.writeString(comments);
        dest.writeString(startTimeText);
        dest.writeString(endTimeText);
        dest.writeString(durationText);
        dest.writeString(categorySymbol);
        dest.writeString(reservationCode);
        dest.writeString(roomType);
        dest.writeString(tags);
        dest.writeInt(isReviewable ? 1 : 0);
        dest.writeInt(isOptional ? 1 : 0);
        dest.writeString(bookingUrl);
        dest.writeInt(creatorId);
        dest.writeString(creatorType);
        dest.writeInt(primaryKeyNumber);
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no special content flags are reported.
        return 0;
    }

    /** The list's row id. */
    public int getId() {
        // Items at different places in the itinerary that have the same primaryKey share this id,
        // although equals tells them apart.
        return primaryKey;
    }

    /** Same row (equals) and same shown texts. */
    public boolean areContentsTheSame(Object obj) {
        // A passing equals proves obj is a UserPoiQueries, so the cast below cannot fail.
        if (!equals(obj)) return false;
        UserPoiQueries other = (UserPoiQueries) obj;
        // Float.compare treats two NaN ratings as equal and 0.0 and -0.0 as different, unlike ==.
        return Objects.equals(title, other.title) && Objects.equals(picture, other.picture)
                && Float.compare(rating, other.rating) == 0 && Objects.equals(startTimeText, other.startTimeText)
                && Objects.equals(endTimeText, other.endTimeText) && Objects.equals(comments, other.comments);
    }

    /** The same POI at the same place of the itinerary. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof UserPoiQueries)) return false;
        UserPoiQueries other = (UserPoiQueries) obj;
        // Five fields make up the identity: the same POI on day 2 in period 1 is a different item
        // at order 0 than at order 1.
        return primaryKey == other.primaryKey && tripIdNumber == other.tripIdNumber
                && dayNumber == other.dayNumber && periodType == other.periodType
                && orderInPeriod == other.orderInPeriod;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal items always hash alike.
        return Objects.hash(primaryKey, tripIdNumber, dayNumber, periodType, orderInPeriod);
    }
}
