/*
 * Mutable record of one trip as shown in lists. TripDownload gets one from
 * TripQueries.buildTripFromJson and reads its id, name and firstGuideSku.
 */
package app.trip.model;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import app.data.FeatureItem;

/** A trip as shown in the trip lists. */
public class TripInfo {

    /**
     * TripDownload uses this id as the ZVOYAGE.ZIDMTRIP key and to decide which local trips are
     * still listed by the server.
     */
    public int id;
    public String name;
    public int groupId;
    public String firstGuideSku;
    public String travelHeaderUrl;
    public LocalDateTime[] dates;
    public int creatorId;
    public String identifier;
    public String bookingStatus;
    /** Encrypted travellers JSON. */
    public String travelers;

    public boolean canEdit;
    public boolean userUpdated;
    public int dsMainTrip;
    public OffsetDateTime[] roleDates;
    public OffsetDateTime[] mainDates;
    public String roleName;
    public int travelType;
    public boolean hasCreateTravel;
    public boolean hasBeforeDocument;
    public boolean hasAfterDocument;
    public boolean canOnlineCheckIn;
    public FeatureItem ancillaryInfo;
    public boolean canEditItinerary;
    public int voyageId;
    public boolean hasLordaDex;
    public String cruiseGeoPoint;
    public boolean readOnly;
}
