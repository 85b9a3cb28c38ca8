/*
 * Four callbacks, one for each outcome of a permission request, including a permission that was
 * already granted before asking.
 */
package permission;

/** Outcome of a permission request that may go through an explanation dialog. */
public interface PermissionDialogListener {

    void onGranted();

    void onAlreadyGranted();

    /** The explanation dialog was closed without asking. */
    void onDismissed();

    void onDenied();
}
