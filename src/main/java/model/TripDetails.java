package model;

import java.time.LocalDateTime;

import app.data.FeatureItem;

/** A trip's role, dates, sharing and group, as read for the trip screens. */
public class TripDetails {

    public String roleName;
    public String bookingStatus;
    public LocalDateTime[] dates;
    public LocalDateTime[] dateRange;
    public String publicUrl;
    public FeatureItem shareFlightStatus;
    public dao.GroupInfo groupInfo;
    public boolean allowTravellersTracking;
    public boolean promptBeforeTracking;

    public boolean hasGroupInfo() {
        return groupInfo != null;
    }
}
