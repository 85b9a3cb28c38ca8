package model;

/** The group of a voyage. */
public class GroupInfo {

    public int voyageId;
    public int groupId;
    public dao.GroupInfo groupInfo;

    public GroupInfo() {
    }
}
