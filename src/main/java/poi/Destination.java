package poi;

import java.time.OffsetDateTime;

/** A destination (city stay) of a trip. */
public class Destination {
    public int id;
    public String name;
    public OffsetDateTime startDate;
    public OffsetDateTime endDate;
    public OffsetDateTime createdAt;
    public OffsetDateTime updatedAt;
    public boolean isFromTrip;
    public int guideId;
    public int type;
    public int state;
    public long durationMillis;
}
