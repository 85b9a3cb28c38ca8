/*
 * Holds the backend's scheme, host and account API base URL as mutable static fields, read from
 * system properties when the class loads, and rewrites URLs of other hosts through route. Each
 * uppercase field is a copy taken once at load, so only setHost keeps it in step with its
 * lowercase twin; assigning one field directly leaves the other as it was.
 */
package config;

/**
 * Hosts of the app's backend. They are settings: the system properties "api.host" and
 * "api.scheme" override the defaults, so a run can point the app at a local server.
 */
public final class ApiConfig {

    public static String scheme = System.getProperty("api.scheme", "https");
    public static String host = System.getProperty("api.host", "backend.example");
    public static String HOST = host;
    /** Base of the account API; request paths such as "/user/auth" are appended to it. */
    public static String baseUrl = scheme + "://" + host + "/v1";
    public static String BASE_URL = baseUrl;

    private ApiConfig() {
    }

    /** Points every host field at the given host. */
    public static void setHost(String newScheme, String newHost) {
        scheme = newScheme;
        host = newHost;
        HOST = newHost;
        // baseUrl was concatenated once at class load and does not follow later changes to scheme
        // or host, so it is rebuilt here.
        baseUrl = newScheme + "://" + newHost + "/v1";
        BASE_URL = baseUrl;
    }

    /**
     * Other hosts that the code names in its URLs, each pointed elsewhere by the setting
     * "api.routes" (host=otherHost:port,...), so a run can send them to a local server.
     */
    public static String route(String url) {
        String routes = System.getProperty("api.routes", "");
        for (String pair : routes.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && url != null && url.startsWith("https://" + pair.substring(0, eq) + "/")) {
                return "https://" + pair.substring(eq + 1) + url.substring(8 + eq);
            }
        }
        return url;
    }

    /**
     * Host of the flight-schedule API (a setting like the others: the system property
     * "flight.api.host" points it at a local server).
     */
    public static String flightScheduleHost = System.getProperty("flight.api.host", "api.flightstats.com");
}
