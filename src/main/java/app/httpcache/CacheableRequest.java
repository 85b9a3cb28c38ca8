package app.httpcache;

/** A request that may have a cached response. */
public interface CacheableRequest {

    /** The cached response, or null. */
    CacheEntry getCacheEntry();
}
