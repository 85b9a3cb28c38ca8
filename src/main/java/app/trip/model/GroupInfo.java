/*
 * Holds a trip's group: a fixed id plus a mutable name and active flag.
 */
package app.trip.model;

/** The group of a trip. */
public class GroupInfo {

    public final int groupId;
    public String groupName;
    public boolean active;

    public GroupInfo(int groupId) {
        this.groupId = groupId;
    }
}
