/*
 * Plain holder pairing a feature id with its affiliate id and sub-id, all set by the constructor.
 */
package app.data;

/** A trip feature (an ancillary of the voyage's group): its id and affiliate ids. */
public class FeatureItem {

    public int id;
    public String affiliateId;
    public String affiliateSubId;

    public FeatureItem(int id, String affiliateId, String affiliateSubId) {
        this.id = id;
        this.affiliateId = affiliateId;
        this.affiliateSubId = affiliateSubId;
    }
}
