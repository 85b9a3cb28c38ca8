/*
 * An immutable holder for one limit on content-URI-trigger workers. The no-argument constructor
 * uses 8, and the other constructor stores any value without checking it.
 */
package work;

/**
 * The content-URI-trigger worker limit that WorkManager 2.9's Configuration carries
 * (getContentUriTriggerWorkersLimit); the WorkManager used here (2.8) has no such setting.
 */
public final class WorkConfig {

    /** WorkManager's default limit. */
    public static final int DEFAULT_CONTENT_URI_TRIGGERS_LIMIT = 8;

    public final int contentUriTriggersLimit;

    public WorkConfig() {
        this(DEFAULT_CONTENT_URI_TRIGGERS_LIMIT);
    }

    public WorkConfig(int contentUriTriggersLimit) {
        this.contentUriTriggersLimit = contentUriTriggersLimit;
    }
}
