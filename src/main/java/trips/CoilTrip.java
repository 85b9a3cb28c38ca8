package trips;

/** A trip screen with an action waiting for the user's confirmation. */
public interface CoilTrip {

    /** The user confirmed the pending action: carry it out. */
    void onActionConfirmed();
}
