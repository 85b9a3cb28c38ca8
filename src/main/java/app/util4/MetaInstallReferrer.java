/*
 * Immutable carrier for one install referrer record: the constructor copies its five values into
 * public final fields, and KEY is the fixed name this referrer kind is reported under.
 */
package app.util4;

/**
 * An install referrer read from the Meta install-referrer content provider: the store key it is
 * reported under, the raw referrer, the click time (from utm_content's "t"), whether the install
 * followed a click (else a view) and the provider's install timestamp.
 */
public final class MetaInstallReferrer {

    /** The key a Meta install referrer is reported under. */
    public static final String KEY = "meta_install_referrer";

    public final String appStore;
    public final String installReferrer;
    /**
     * Kept exactly as passed; this class converts no units and does not check it against
     * installTimestamp.
     */
    public final long clickTimestamp;
    public final boolean isClickThrough;
    public final long installTimestamp;

    /**
     * Arguments are stored as given: nulls and zero timestamps are accepted, so readers must check
     * them.
     */
    public MetaInstallReferrer(String appStore, String installReferrer, long clickTimestamp,
                               boolean isClickThrough, long installTimestamp) {
        this.appStore = appStore;
        this.installReferrer = installReferrer;
        this.clickTimestamp = clickTimestamp;
        this.isClickThrough = isClickThrough;
        this.installTimestamp = installTimestamp;
    }
}
