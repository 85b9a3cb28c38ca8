/*
 * Models one entry of a trip's day plan on top of the UserPoiQueries fields. The main constructor
 * reads one joined database row through MapAppUtils column getters. It unpacks delimited string
 * columns into pictures, related POI ids, documents and travel-type text, and precomputes display
 * strings for start time, end time and duration. updateFromCursor later refreshes only identity,
 * location and category fields from a row. Parcel support appends this class's fields after the
 * superclass's, and equals relies on the superclass plus visitId while areContentsTheSame also
 * compares text, price and list fields.
 */
package app.visit;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import app.poi.PoiDocument;
import app.poi.UserPoiQueries;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import types.PeriodType;

import app.parcel.ParcelCreator;

import app.storage.FileStorage;

import app.util.MapAppUtils;

import common.StringUtils;

public final class Visit extends UserPoiQueries {

	/**
	 * Derived as day plus cursor row position, not the database key, and returned by getId. For
	 * example, day 3 at row 4 gives 7.
	 */
	public int visitId;
	public String guideNote;
	public List pictureUrls;
	public ArrayList<PoiDocument> documents;
	public List<String> poiIds;
	public int sortIndex;
	public String travelTypeName;
	public String travelTypeSymbol;
	public String notes;
	public int dayIndex;
	public double price;
	public double totalPrice;
	public boolean isSynced;

	/**
	 * Uses the given key both for the superclass and as visitId.
	 */
	public Visit(int primaryKey) {
		super(primaryKey);
		visitId = primaryKey;
	}

	public Visit() {
	}

	/**
	 * Reads the superclass data first, then this class's fields in exactly the order writeToParcel
	 * writes them. pictureUrls, documents, poiIds and sortIndex are not in the parcel, so they
	 * come back null or 0.
	 */
	public Visit(Parcel source) {
		super(source);
		guideNote = source.readString();
		travelTypeName = source.readString();
		travelTypeSymbol = source.readString();
		notes = source.readString();
		dayIndex = source.readInt();
		price = source.readDouble();
		totalPrice = source.readDouble();
		isSynced = source.readInt() == 1;
		periodIndex = source.readInt();
		visitId = source.readInt();
	}

	/**
	 * Reads the row the cursor currently points at. For trip-end rows, most visit columns are
	 * skipped, and text fields become "" and lists empty.
	 */
	public Visit(int day, int position, int sortIndex, boolean isTripEnd, boolean optionalVisitsEnabled,
				 boolean synced, Cursor cursor, Application application) {

		isSynced = synced;
		visitId = day + cursor.getPosition();
		if (!isTripEnd) {
			// Non-trip-end rows pack picture and id as two parts joined by "###". For example,
			// "a.jpg###42" gives picture "a.jpg" and pictureId 42. Any other part count, or an
			// empty value, leaves picture null and pictureId -1.
			String pictureWithId = MapAppUtils.getStringColumn("ZA_ZPICTURE", cursor);
			if (!StringUtils.isNullOrEmpty(pictureWithId)) {
				String[] split = pictureWithId.split("###");
				if (split.length == 2) {
					this.picture = split[0];
					this.pictureId = StringUtils.parseIntSafe(split[1]);
				} else {
					this.picture = null;
					this.pictureId = -1;
				}
			} else {
				this.picture = null;
				this.pictureId = -1;
			}
		} else {
			// Trip-end rows hold the picture unpacked, with its id in a column of its own.
			this.picture = MapAppUtils.getStringColumn("ZA_ZPICTURE", cursor);
			this.pictureId = MapAppUtils.getIntColumn("ZA_ZPICTURE_IDMTRIP", cursor);
		}
		primaryKey = MapAppUtils.getIntColumn("_id", cursor);
		rating = MapAppUtils.getFloatColumn("ZA_ZRATING", cursor);
		categoryName = MapAppUtils.getStringColumn("ZCATEGORY_ZNAME", cursor);
		// StringUtils.colorOrDefault turns the stored color string into an int, falling back to
		// Color.TRANSPARENT.
		mainColor = StringUtils.colorOrDefault(Color.TRANSPARENT,
				MapAppUtils.getStringColumnSafe("ZA_MAINCOLOR", cursor));
		dayNumber = day;
		periodType = MapAppUtils.getIntColumn("ZVISIT_ZPERIODTYPE", cursor);
		periodIndex = position;
		latitude = MapAppUtils.getDoubleColumn("ZA_ZLATITUDE", cursor);
		longitude = MapAppUtils.getDoubleColumn("ZA_ZLONGITUDE", cursor);
		orderInPeriod = MapAppUtils.getIntColumn("ZVISIT_ZORDERINPERIOD", cursor);
		tripIdNumber = MapAppUtils.getIntColumn("ZA_ZIDMTRIP", cursor);
		cityArea = MapAppUtils.getStringColumn("ZCITYAREA_ZNAME", cursor);
		municipality = MapAppUtils.getStringColumn("ZA_ZMUNICIPALITY", cursor);
		subjectTripId = MapAppUtils.getIntColumn("ZSUBJECT_ZIDMTRIP", cursor);
		symbol = MapAppUtils.getStringColumn("ZSYMBOL", cursor);
		subjectType = MapAppUtils.getStringColumn("ZSUBJECT_ZTYPE", cursor);
		shareId = MapAppUtils.getIntColumn("ZA_ZIDSHARE", cursor);
		isAccommodation = MapAppUtils.getIntColumn("ZPERIODTYPE_ZISACCOMMODATION", cursor) == 1;
		title = MapAppUtils.getStringColumn("ZA_ZNAME", cursor);
		descriptionHtml = !isTripEnd ? MapAppUtils.getStringColumnSafe("ZDESCRIPTION_ZTEXTHTML", cursor) : "";
		// A duration of -1 for trip-end rows keeps endTime null and the duration text empty.
		final int duration = !isTripEnd ? MapAppUtils.getIntColumn("ZVISIT_ZVISIT_DURATION", cursor) : -1;
		final String startTimeString = MapAppUtils.getStringColumn("ZVISIT_ZSTART_TIME", cursor);
		LocalTime startTime = app.util3.AppUtils.parseTime(startTimeString);
		String durationString = "";
		LocalTime endTime = null;
		// An end time is computed only when the duration is positive and the start parses. For
		// example, 09:15 plus 90 minutes gives 10:45. LocalTime wraps past midnight, so 23:30 plus
		// 60 gives 00:30.
		if (duration > 0 && startTime != null) {
			endTime = startTime.plusMinutes(duration);
			durationString = StringUtils.formatDuration(TimeUnit.MINUTES.toMillis(duration), application).trim();
		}
		this.comments = !isTripEnd ? MapAppUtils.getStringColumnSafe("ZVISIT_ZCOMMENTS", cursor) : "";
		if (!StringUtils.isNullOrEmpty(this.comments)) {
			// Turns newlines into HTML line breaks so the comments can be displayed as HTML.
			this.comments = this.comments.replaceAll("\n", "<br>");
		}
		this.startTimeText = startTime == null ? "" : startTime.format(StringUtils.getTimeFormatter(application));
		this.endTimeText = endTime == null ? "" : endTime.format(StringUtils.getTimeFormatter(application));
		this.durationText = durationString;
		// Category symbols are dropped for trip-end rows and for the category named "Not
		// classified", in any letter case.
		this.categorySymbol = "Not classified".equalsIgnoreCase(this.categoryName) || isTripEnd ? ""
				: MapAppUtils.getStringColumnSafe("ZCATEGORY_ZSYMBOL", cursor);
		this.reservationCode = isTripEnd ? "" : MapAppUtils.getStringColumnSafe("ZVISIT_ZRESERVATION_CODE", cursor);
		this.roomType = isTripEnd ? "" : MapAppUtils.getStringColumnSafe("ZVISIT_ZTYPE_OF_ROOM", cursor);
		this.tags = isTripEnd ? "" : MapAppUtils.getStringColumnSafe("ZVISIT_ZTAGS", cursor);
		String picUrls = isTripEnd ? "" : MapAppUtils.getStringColumnSafe("ZPICTURE_CURSOR", cursor);
		// URLs are split on "||", with the pipes escaped because split takes a regex, and only
		// when shareId is positive. For example, "u1||u2" gives [u1, u2]. A value made only of
		// delimiters splits to an empty array, hence the length check. Arrays.asList returns a
		// fixed-size list, so adding to it throws.
		if (!StringUtils.isNullOrEmpty(picUrls) && shareId > 0) {
			String delimiter = "\\|\\|";
			String[] pictures = picUrls.split(delimiter);
			if (pictures.length > 0) {
				this.pictureUrls = Arrays.asList(pictures);
			} else {
				this.pictureUrls = new ArrayList<>();
			}
		} else {
			this.pictureUrls = new ArrayList<>();
		}
		String relatedPoiIds = (isTripEnd ? "" : MapAppUtils.getStringColumnSafe("ZPOI_RELATED_CURSOR", cursor));
		// Related POI ids are kept only for unsynced visits with a positive shareId, split on "||"
		// like the picture URLs.
		if (!synced && shareId > 0 && !StringUtils.isNullOrEmpty(relatedPoiIds)) {
			String delimiter = "\\|\\|";
			String[] arrayPoiIds = relatedPoiIds.split(delimiter);
			if (arrayPoiIds.length > 0) {
				this.poiIds = Arrays.asList(arrayPoiIds);
			} else {
				this.poiIds = new ArrayList<>();
			}
		} else {
			this.poiIds = new ArrayList<>();
		}
		String documents = isTripEnd ? "" : MapAppUtils.getStringColumnSafe("ZPOI_DOCUMENT_CURSOR", cursor);
		this.documents = new ArrayList<>();
		// Each "||"-separated entry is split on "##" into five parts, as the format note below
		// shows. An entry yielding fewer than five parts, including one whose trailing parts are
		// empty because split drops trailing empty strings, throws ArrayIndexOutOfBoundsException.
		if (!isTripEnd && !synced && shareId >= 1 && !StringUtils.isNullOrEmpty(documents)) {
			String delimiterDocument = "\\|\\|";
			String[] stringDocuments = documents.split(delimiterDocument);
			if (stringDocuments.length > 0) {
				String delimiterAttribute = "##";
				String basePath = FileStorage.getInstance(application).getBasePath();
				for (String line : stringDocuments) {
					PoiDocument poiDocument = new PoiDocument(0);
					String[] document = line.split(delimiterAttribute);
					//(id##fileName##url##presignedUrl##type)
					poiDocument.id = StringUtils.parseIntSafe(document[0]);
					poiDocument.fileName = StringUtils.orDefault(document[1], "");
					// For example, document id 12 gives cache key "doc_12".
					poiDocument.cacheKey = "doc_" + poiDocument.id;
					// Negative document ids place the file under a "/tmp" folder below the storage
					// base path.
					poiDocument.localPath = basePath + (poiDocument.id < 0 ? "/tmp" : "");
					poiDocument.url = StringUtils.orDefault(document[2], "");
					poiDocument.presignedUrl = StringUtils.orDefault(document[3], "");
					poiDocument.type = StringUtils.parseIntSafe(document[4]);
					this.documents.add(poiDocument);
				}
			}
		}
		this.sortIndex = sortIndex;
		String guideTravelType = isTripEnd ? ""
				: StringUtils.orDefault(MapAppUtils.getStringColumnSafe("ZGUIDE_TRAVEL_TYPE", cursor), "");
		// A visit is reviewable only when optional visits are enabled and the row is not a trip
		// end.
		this.isReviewable = (optionalVisitsEnabled && !isTripEnd)
				&& MapAppUtils.getIntColumn("ZA_REVIEWABLE", cursor) == 1;
		this.isOptional = (!isTripEnd)
				&& MapAppUtils.getIntColumn("ZVISIT_ZISOPTIONEL", cursor) == 1;
		this.bookingUrl = isTripEnd ? "" : StringUtils.withScheme(MapAppUtils.getStringColumnSafe("ZVISIT_ZBOOKING_URL", cursor));
		// The travel-type column packs four "###" parts, of which only the first (name) and the
		// fourth (symbol) are used. Any other part count, including the "" used for trip ends,
		// falls back to the default array with an empty name and symbol.
		String[] guide = guideTravelType.split("###");
		if (guide.length != 4) guide = new String[]{"", "", "-1", ""};
		this.travelTypeName = guide[0];
		this.travelTypeSymbol = guide[3];
		this.creatorId = MapAppUtils.getIntColumn("ZVISIT_ZCREATORID", cursor);
		this.creatorType = MapAppUtils.getStringColumn("ZVISIT_ZCREATORTYPE", cursor);
		// The guide note is always empty when built from a cursor.
		this.guideNote = "";
	}

	public static final Parcelable.Creator<Visit> CREATOR = new ParcelCreator(7);

	@Override
	public boolean areContentsTheSame(Object obj) {
		// Unlike equals, this calls getClass on obj directly, so a null argument throws
		// NullPointerException.
		if (obj.getClass() != Visit.class) return false;
		if (!super.equals(obj)) return false;
		Visit visit = (Visit) obj;
		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
		return sortIndex == visit.sortIndex
				&& periodIndex == visit.periodIndex
				&& Double.compare(visit.price, price) == 0
				&& Double.compare(visit.totalPrice, totalPrice) == 0
				&& dayIndex == visit.dayIndex
				&& visitId == visit.visitId
				&& isSynced == visit.isSynced
				&& Objects.equals(guideNote, visit.guideNote)
				&& Objects.equals(pictureUrls, visit.pictureUrls)
				&& Objects.equals(documents, visit.documents)
				&& Objects.equals(poiIds, visit.poiIds)
				&& Objects.equals(travelTypeName, visit.travelTypeName)
				&& Objects.equals(travelTypeSymbol, visit.travelTypeSymbol)
				&& Objects.equals(notes, visit.notes);
	}

	@Override
	public boolean equals(Object obj) {
		// Two visits are equal when the superclass considers them equal and their visitId matches.
		// hashCode mixes the same two parts so equal visits hash alike.
		if (obj == null || obj.getClass() != Visit.class) return false;
		if (!super.equals(obj)) return false;
		Visit visit = (Visit) obj;
		return visitId == visit.visitId;
	}

	@Override
	public int getId() {
		return visitId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), visitId);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must stay in step with the Parcel constructor, which reads the same
		// fields in this sequence.
		super.writeToParcel(dest, flags);
		dest.writeString(guideNote);
		dest.writeString(travelTypeName);
		dest.writeString(travelTypeSymbol);
		dest.writeString(notes);
		dest.writeInt(dayIndex);
		dest.writeDouble(price);
		dest.writeDouble(totalPrice);
		dest.writeInt(isSynced ? 1 : 0);
		dest.writeInt(periodIndex);
		dest.writeInt(visitId);
	}

	public boolean isFullDayActivity() {
		// True for an "activity" subject in the DAY period type that is first in its period, with
		// orderInPeriod 0.
		return "activity".equalsIgnoreCase(subjectType) && periodType == PeriodType.DAY.id && orderInPeriod == 0;
	}

	// True when the visit carries any displayable content; a visit without content but with
	// travel-type information counts only when it is a full-day activity.
	public boolean isPlaceholder() {
		boolean hasPoiData =
				pictureId > 0
						|| rating > 0
						|| !StringUtils.isNullOrEmpty(picture)
						|| !StringUtils.isNullOrEmpty(cityArea)
						|| !StringUtils.isNullOrEmpty(municipality)
						|| (!"free_text".equalsIgnoreCase(subjectType) && !StringUtils.isNullOrEmpty(title))
						|| !StringUtils.isNullOrEmpty(descriptionHtml)
						|| !StringUtils.isNullOrEmpty(comments)
						|| !StringUtils.isNullOrEmpty(startTimeText)
						|| !StringUtils.isNullOrEmpty(endTimeText)
						|| !StringUtils.isNullOrEmpty(durationText)
						|| !StringUtils.isNullOrEmpty(reservationCode)
						|| !StringUtils.isNullOrEmpty(roomType)
						|| !StringUtils.isNullOrEmpty(tags)
						|| !StringUtils.isEmptyList(pictureUrls)
						|| !StringUtils.isEmptyList(poiIds)
						|| !StringUtils.isEmptyList(documents)
						|| !StringUtils.isNullOrEmpty(bookingUrl)
						|| !StringUtils.isNullOrEmpty(guideNote);

		// With any content, the result is true. With no content but both travel-type name and
		// symbol set, the result is isFullDayActivity(). With no content and either travel-type
		// value missing, the result is false. A title counts as content only when the subject type
		// is not "free_text".
		return !hasPoiData && !StringUtils.isNullOrEmpty(this.travelTypeSymbol) && !StringUtils.isNullOrEmpty(this.travelTypeName) ? isFullDayActivity() : hasPoiData;
	}

	public static boolean isVisitCompatible(int userId, UserPoiQueries poi) {
		// Compatible when either id is unset (below 1) or both match. For example, userId 0 gives
		// true, userId 5 with creatorId 5 gives true, and userId 5 with creatorId 7 gives false.
		return (userId < 1 || poi.creatorId < 1 || poi.creatorId == userId);
	}

	/**
	 * Refreshes only the identity, location, category and creator fields. Text, time, list and
	 * price fields keep their earlier values, and visitId is derived again as day plus row
	 * position.
	 */
	public void updateFromCursor(int day, int position, Cursor cursor) {
		this.visitId = day + cursor.getPosition();
		this.primaryKey = MapAppUtils.getIntColumn("_id", cursor);
		this.rating = MapAppUtils.getFloatColumn("ZA_ZRATING", cursor);
		this.categoryName = MapAppUtils.getStringColumn("ZCATEGORY_ZNAME", cursor);
		this.title = MapAppUtils.getStringColumn("ZA_ZNAME", cursor);
		// Takes ZA_ZPICTURE as stored, without the "###" split the main constructor applies, and
		// leaves pictureId unchanged.
		this.picture = MapAppUtils.getStringColumnSafe("ZA_ZPICTURE", cursor);
		this.dayNumber = day;
		this.periodType = MapAppUtils.getIntColumn("ZVISIT_ZPERIODTYPE", cursor);
		this.periodIndex = position;
		this.latitude = MapAppUtils.getDoubleColumn("ZA_ZLATITUDE", cursor);
		this.longitude = MapAppUtils.getDoubleColumn("ZA_ZLONGITUDE", cursor);
		this.orderInPeriod = MapAppUtils.getIntColumn("ZVISIT_ZORDERINPERIOD", cursor);
		this.tripIdNumber = MapAppUtils.getIntColumn("ZA_ZIDMTRIP", cursor);
		this.cityArea = MapAppUtils.getStringColumn("ZCITYAREA_ZNAME", cursor);
		this.municipality = MapAppUtils.getStringColumn("ZA_ZMUNICIPALITY", cursor);
		this.subjectTripId = MapAppUtils.getIntColumn("ZSUBJECT_ZIDMTRIP", cursor);
		this.symbol = MapAppUtils.getStringColumn("ZSYMBOL", cursor);
		this.creatorId = MapAppUtils.getIntColumn("ZVISIT_ZCREATORID", cursor);
		this.creatorType = MapAppUtils.getStringColumn("ZVISIT_ZCREATORTYPE", cursor);
		// primaryKeyNumber is assigned here and not in the main constructor.
		this.primaryKeyNumber = MapAppUtils.getIntColumn("ZVISIT_Z_PK", cursor);
	}
}
