/*
 * Plain holder of one accommodation reservation's display texts, filled field by field with no
 * checks; any field may stay null.
 */
package booking;

/** One reservation of an accommodation, as texts ready to show. */
public class AccommodationReservation {
    public String checkInDate;
    public String checkOutDate;
    public String reservationNumber;
    public String roomType;
    public String information;
    public String notes;
    public String checkInTime;
    public String checkOutTime;
    public String remarks;
    public String comments;
}
