// Part of the stand-in for the app's servers (see StubServer): what it has received, in memory.
package stubs.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class Store {

    /** An account of the backend. */
    public static final class User {
        public int id;
        public String uuid = UUID.randomUUID().toString();
        public String token = UUID.randomUUID().toString().replace("-", "");
        public String email;
        public String password;
        public String username = "";
        public String firstName = "";
        public String lastName = "";
        public String loginMode = "password";
        public boolean confirmed;
        public int passwordResets;
        public int confirmationMails;
        public boolean bplus;
        /** The user's travel group and its ancillaries ({id, type, url, is_custom, ...}), sent with each login. */
        public int groupId;
        public final org.json.JSONArray ancillaries = new org.json.JSONArray();
        public final List<JSONObject> guides = new ArrayList<>();
        public final List<JSONObject> itineraries = new ArrayList<>();
        /** Ids of the voyages the user travels on (created or joined). */
        public final List<Integer> trips = new ArrayList<>();
        /** The user's own places by their shared id, each with its "pictures". */
        public final Map<Integer, JSONObject> userPois = new LinkedHashMap<>();

        JSONObject profile() {
            return new JSONObject().put("id", id).put("authentication_token", token).put("email", email)
                    .put("username", username).put("first_name", firstName).put("last_name", lastName)
                    .put("phone", "").put("urlname", username).put("avatar", "").put("metadata", "")
                    .put("identifier", uuid).put("group_id", groupId).put("ancillaries", ancillaries);
        }
    }

    private final AtomicInteger ids = new AtomicInteger(1000);
    public final Map<String, User> usersByEmail = new LinkedHashMap<>();
    /** Items of each voyage by collection (activities, accommodations, transports, destinations, cruises, visits, expenses). */
    public final Map<Integer, Map<String, Map<Integer, JSONObject>>> voyages = new LinkedHashMap<>();
    /** Guides that a booking code imports. */
    public final Map<String, JSONObject> bookings = new LinkedHashMap<>();
    /** Uploaded objects by bucket/key. */
    public final Map<String, byte[]> objects = new LinkedHashMap<>();
    /** Flight schedules in the provider's shape. */
    public final List<JSONObject> flights = new ArrayList<>();
    /** Currencies every guide archive carries ({id, name, long_name, symbol, rate}). */
    public final List<JSONObject> currencies = new ArrayList<>();
    /** Places each guide (by sku) leaves out, and the place corrections users sent. */
    public final Map<String, List<Integer>> excludedPois = new LinkedHashMap<>();
    public final List<JSONObject> poiCorrections = new ArrayList<>();
    /**
     * Guide content by sku: {id, subjects: [ids], bounding_box: {minlatitude, maxlatitude, minlongitude,
     * maxlongitude, centerlatitude, centerlongitude, minzoom}, cities: [{id, name, pois: [{id, id_share, id_local,
     * name, subject, latitude, longitude, pictures: [{id, uri}]}]}]}; while guideGate is set, the guides list and
     * the guide archives wait for it.
     */
    public final Map<String, JSONObject> guideContent = new LinkedHashMap<>();
    public volatile java.util.concurrent.CountDownLatch guideGate;
    /** While set, the guides list (GET /v1/user/guides) answers 503. */
    public volatile boolean guidesDown;
    /** While set, a voyage's answer (GET /VOYAGE), once made, waits for a permit of it (at most 10 s). */
    public volatile java.util.concurrent.Semaphore voyageGate;
    /** Current weather by place ("lat,lon" as the app sends them, 4 decimals), in the weather service's shape. */
    public final Map<String, JSONObject> weather = new LinkedHashMap<>();
    public final Map<String, String> chatTokens = new LinkedHashMap<>();
    /** Voyages by id: name, dates, type and the other fields of GET /VOYAGE. */
    public final Map<Integer, JSONObject> voyageInfo = new LinkedHashMap<>();
    /** Places the place search finds ({id, name, address, phone, latitude, longitude, utc_offset, city}). */
    public final List<JSONObject> places = new ArrayList<>();
    /** Airlines of the flight-schedule provider ({fs, iata, icao, name, active}). */
    public final List<JSONObject> airlines = new ArrayList<>();
    /** Trip documents by id, and the tokens of their links (token to document id). */
    public final Map<Integer, Document> documents = new LinkedHashMap<>();
    public final Map<String, Integer> documentLinks = new LinkedHashMap<>();
    /** Articles by id ({title, body}; body is HTML). */
    public final Map<Integer, JSONObject> articles = new LinkedHashMap<>();
    /** Chat messages by conversation ({from, text, at}). */
    public final Map<String, List<JSONObject>> chats = new LinkedHashMap<>();
    /** Expense reports sent by mail, and single-sign-on sessions opened (token to user id). */
    public final List<JSONObject> reports = new ArrayList<>();
    public final Map<String, Integer> ssoSessions = new LinkedHashMap<>();
    /** Multipart uploads in progress: upload id to "bucket/key" and its parts by number. */
    public final Map<String, String> uploadTargets = new LinkedHashMap<>();
    public final Map<String, Map<Integer, byte[]>> uploadParts = new LinkedHashMap<>();

    /** A document of a trip: its file name, type and bytes. */
    public static final class Document {
        public final String name;
        public final String contentType;
        public final byte[] data;

        public Document(String name, String contentType, byte[] data) {
            this.name = name;
            this.contentType = contentType;
            this.data = data;
        }
    }

    public synchronized int nextId() {
        return ids.incrementAndGet();
    }

    public synchronized User addUser(String email, String password) {
        User user = new User();
        user.id = nextId();
        user.email = email;
        user.password = password;
        usersByEmail.put(email.toLowerCase(), user);
        return user;
    }

    public synchronized User user(String email) {
        return email == null ? null : usersByEmail.get(email.toLowerCase());
    }

    public synchronized User userById(int id) {
        for (User user : usersByEmail.values()) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    /** The user of an "Authorization: Bearer TOKEN" or a bare token. */
    public synchronized User userByToken(String authorization) {
        if (authorization == null) {
            return null;
        }
        String token = authorization.startsWith("Bearer ") ? authorization.substring(7) : authorization;
        for (User user : usersByEmail.values()) {
            if (user.token.equals(token.trim())) {
                return user;
            }
        }
        return null;
    }

    public synchronized Map<Integer, JSONObject> items(int voyage, String collection) {
        return voyages.computeIfAbsent(voyage, v -> new LinkedHashMap<>())
                .computeIfAbsent(collection, c -> new LinkedHashMap<>());
    }

    public synchronized void addBooking(String code, JSONObject guide) {
        bookings.put(code.toUpperCase(), guide);
    }

    /** The traveller of a booking: the user with these names who holds the booking's guide, or null. */
    public synchronized User bookingTraveller(String code, String firstName, String lastName) {
        JSONObject booking = bookings.get(code.toUpperCase());
        for (User user : usersByEmail.values()) {
            if (booking != null && user.guides.contains(booking) && user.firstName.equalsIgnoreCase(firstName)
                    && user.lastName.equalsIgnoreCase(lastName)) {
                return user;
            }
        }
        return null;
    }

    /** An item with this id in any voyage's collection, or null. */
    public synchronized JSONObject findItem(String collection, int id) {
        for (Map<String, Map<Integer, JSONObject>> voyage : voyages.values()) {
            Map<Integer, JSONObject> items = voyage.get(collection);
            if (items != null && items.containsKey(id)) {
                return items.get(id);
            }
        }
        return null;
    }

    public synchronized List<JSONObject> chat(String conversation) {
        return chats.computeIfAbsent(conversation, c -> new ArrayList<>());
    }
}
