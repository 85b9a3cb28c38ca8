/*
 * Plain data holder for one voyage's trip-role data. Its public fields are set directly by the
 * code that reads the row.
 */
package voyage;

import com.velbevik.dao.model.container.travel.TravelRoles;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

/** One voyage's trip-role row: role, update times, dates, booking status and tracking flags. */
public class VoyageSummary {

    public boolean shouldUpdate;
    public int voyageId;
    public TravelRoles role;
    public OffsetDateTime timestamp;
    public OffsetDateTime lastUpdate;
    public boolean hasDestinations;
    public LocalDateTime[] tripRange;
    public String bookingStatus;
    public boolean allowTravellersTracking;
    public boolean promptTravellers;

    /** The role the voyage is held under (read as "roles" by the voyage fetch). */
    public TravelRoles getRoles() {
        return role;
    }

    /** How many trip-role rows this summary stands for: 1 once read from a row with a role, else 0. */
    public int getCount() {
        // A freshly created summary has no role yet, so it counts as 0 until role is set.
        return role != null ? 1 : 0;
    }
}
