package app.viewcompat;

/** Marker of callbacks that may be attached to clickable views. */
public interface ClickableCallback {
}
