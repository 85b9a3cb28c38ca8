/*
 * Mutable model with a no-argument constructor; every field starts at 0 or null.
 */
package app.model;

/** An ancillary service of the trip (booking page, chat, ...): its key, link and partner id. */
public class AncillaryItem {

    public int id;
    public String key;
    public String url;
    public String affiliateId;

    public AncillaryItem() {
    }
}
