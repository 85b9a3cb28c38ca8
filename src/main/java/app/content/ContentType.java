/*
 * Lists three content kinds, whose order sets each constant's ordinal.
 */
package app.content;

/** Kinds of content a browse list shows. */
public enum ContentType {
    GUIDE,
    DESTINATION,
    ACTIVITY;
}
