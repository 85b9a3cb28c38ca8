/*
 * Enumerates the kinds of place information a user may correct.
 */
package types;

/** Kind of place information a user can correct. */
public enum InfoType {
    CONTACT_INFOS,
    OPENING_HOURS,
    PRICING_INFOS,
    TRANSPORT_INFOS
}
