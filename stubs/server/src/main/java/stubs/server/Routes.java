// Part of the stand-in for the app's servers (see StubServer): the endpoints the app calls, with
// the methods, paths, headers and bodies it sends and reads.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubs.server.StubServer.Call;
import stubs.server.StubServer.Reply;

final class Routes {
    private final StubServer server;
    private final Store store;

    Routes(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
        accountApi();
        travelerApi();
        voyageApi();
        flightApi();
        objectStorage();
    }

    /** The account API under /v1 (ApiConfig.BASE_URL). */
    private void accountApi() {
        server.route("POST", "/v1/user", call -> {
            JSONObject user = call.json().getJSONObject("user");
            String email = user.optString("email");
            if (email.isEmpty() || user.optString("password").isEmpty()) {
                return Reply.error(422, "Email and password are required");
            }
            if (store.user(email) != null) {
                return Reply.error(422, "This email is already registered");
            }
            Store.User created = store.addUser(email, user.optString("password"));
            created.firstName = user.optString("first_name");
            created.lastName = user.optString("last_name");
            created.username = user.optString("nickname", email);
            return Reply.json(201, authData(created));
        });
        server.route("POST", "/v1/user/auth", call -> {
            JSONObject auth = call.json().optJSONObject("auth_request");
            Store.User user = auth == null ? null : store.user(auth.optString("email"));
            if (user == null || !user.password.equals(auth.optString("password"))) {
                return Reply.error(401, "Invalid email or password");
            }
            return Reply.json(200, authData(user));
        });
        server.route("GET", "/v1/user/guides", call -> {
            Store.User user = store.userByToken(call.header("user-auth-token"));
            if (user == null || !user.uuid.equals(call.header("uuid"))) {
                return Reply.error(401, "Not authenticated");
            }
            return Reply.json(200, new JSONObject().put("guides", StubServer.toArray(user.guides)));
        });
        server.route("POST", "/v1/user/request_user_password_reset", call -> {
            Store.User user = store.user(call.json().optString("email"));
            if (user == null) {
                return Reply.error(404, "No account with this email");
            }
            user.passwordResets++;
            return Reply.json(200, new JSONObject().put("result", new JSONObject().put("message", "sent")));
        });
        // The encrypted-dictionary calls: the X-mTrip-Dict header holds the request.
        server.route("POST", "/v1/create_new_user_account", call -> {
            JSONObject dict = new JSONObject(server.decode(call.header("X-mTrip-Dict")));
            String email = dict.optString("email");
            if (store.user(email) != null) {
                return Reply.error(409, "This email is already registered");
            }
            Store.User user = store.addUser(email, dict.optString("password"));
            user.username = dict.optString("username", email);
            return Reply.json(201, user.profile());
        });
        server.route("POST", "/v1/verify_user_login(_without_password)?", call -> {
            JSONObject dict = new JSONObject(server.decode(call.header("X-mTrip-Dict")));
            Store.User user = store.user(dict.optString("user_name_or_email", dict.optString("email")));
            if (user == null) {
                return Reply.error(404, "Unknown account");
            }
            boolean withPassword = call.match.group(1) == null;
            if (withPassword && !user.password.equals(dict.optString("user_password"))) {
                return Reply.error(401, "Wrong password");
            }
            JSONObject profile = user.profile().put("group_infos_array", new JSONArray());
            return Reply.json(user.confirmed || withPassword ? 200 : 202, profile);
        });
        server.route("POST", "/v1/send_reset_password", call -> {
            Store.User user = store.user(new JSONObject(server.decode(call.header("X-mTrip-Dict"))).optString("email"));
            if (user == null) {
                return Reply.empty(404);
            }
            user.passwordResets++;
            return Reply.empty(200);
        });
        server.route("POST", "/v1/resend_user_confirmation", call -> {
            Store.User user = store.user(new JSONObject(server.decode(call.header("X-mTrip-Dict"))).optString("email"));
            if (user == null) {
                return Reply.empty(404);
            }
            user.confirmationMails++;
            return Reply.empty(200);
        });
        server.route("POST", "/v1/save_user_itinerary", call -> {
            JSONObject dict = new JSONObject(server.decode(call.header("X-mTrip-Dict")));
            String data = StubServer.formFields(call).get("user_data[data]");
            if (data == null) {
                return Reply.error(400, "user_data[data] is missing");
            }
            JSONObject itinerary = new JSONObject(server.decode(data));
            Store.User user = store.userById(dict.optInt("user_id", dict.optInt("id")));
            JSONObject trip = itinerary.optJSONObject("trip");
            int tripId = trip != null && trip.optInt("trip_id") > 0 ? trip.optInt("trip_id") : store.nextId();
            JSONObject userPoiIds = new JSONObject();
            JSONArray pois = itinerary.optJSONArray("user_pois");
            for (int i = 0; pois != null && i < pois.length(); i++) {
                JSONObject poi = pois.optJSONObject(i);
                String local = poi == null ? null : poi.optString("id_local", poi.optString("idlocal", null));
                if (local != null) {
                    userPoiIds.put(local, store.nextId());
                }
            }
            itinerary.put("trip_id", tripId);
            if (user != null) {
                user.itineraries.add(itinerary);
            }
            return Reply.json(200, new JSONObject().put("trip_id", tripId)
                    .put("trip_url", "https://" + call.header("Host") + "/trips/" + tripId)
                    .put("user_poi_ids", userPoiIds));
        });
    }

    /** The traveller API under /v1/travelers. */
    private void travelerApi() {
        server.route("GET", "/v1/travelers/get_user_login_mode", call -> {
            Store.User user = store.user(call.query.get("email"));
            if (user == null) {
                return Reply.error(404, "Unknown account");
            }
            return Reply.json(200, new JSONObject().put("login_mode", user.loginMode));
        });
        server.route("POST", "/v1/travelers/activate_bplus", call -> {
            JSONObject body = call.json();
            Store.User user = store.user(body.optString("username"));
            if (user == null || !user.password.equals(body.optString("password"))) {
                return Reply.json(200, new JSONObject().put("result_type", "invalid").put("error_code", "1"));
            }
            user.bplus = body.optBoolean("activate");
            return Reply.json(200, new JSONObject().put("result_type", "valid").put("code", user.id));
        });
        server.route("POST", "/v1/travelers/(\\d+)/guides/import/([^/]+)", call -> {
            Store.User user = store.userByToken(call.header("Authorization"));
            JSONObject guide = store.bookings.get(call.group(2).toUpperCase());
            if (user == null || user.id != call.intGroup(1)) {
                return Reply.error(401, "Not authenticated");
            }
            if (guide == null) {
                return Reply.error(404, "Unknown booking code");
            }
            user.guides.add(guide);
            return Reply.json(200, guide);
        });
        server.route("GET", "/v1/travelers/claire_token", call -> {
            Store.User user = store.userByToken(call.header("Authorization"));
            if (user == null) {
                return Reply.error(401, "Not authenticated");
            }
            String token = UUID.randomUUID().toString();
            store.chatTokens.put(token, user.id + ":" + call.query.get("guide_id"));
            return Reply.text(200, token);
        });
        server.route("GET", "/v1/travelers/(\\d+)/(obt_sso_link|voyage_approvals)", call -> {
            Store.User user = store.userByToken(call.header("Authorization"));
            if (user == null || user.id != call.intGroup(1)) {
                return Reply.error(401, "Not authenticated");
            }
            return Reply.text(200, "https://" + call.header("Host") + "/travelers/" + user.id + "/" + call.group(2)
                    + "?token=" + user.token);
        });
    }

    /** Items of a voyage: https://HOST/VOYAGE/COLLECTION[/ID]. */
    private void voyageApi() {
        server.route("GET", "/(\\d+)/(activities|accommodations|transports|expenses)", call -> {
            int voyage = call.intGroup(1);
            String collection = call.group(2);
            List<JSONObject> items = new ArrayList<>(store.items(voyage, collection).values());
            if ("expenses".equals(collection)) {
                return Reply.json(200, new JSONObject().put("expense", StubServer.toArray(items))
                        .put("expense_categories", values(voyage, "expense_categories"))
                        .put("payment_modes", values(voyage, "payment_modes")));
            }
            return Reply.json(200, new JSONObject().put(collection, StubServer.toArray(items)));
        });
        server.route("POST", "/(\\d+)/(activities|accommodations|transports|expenses)", call -> {
            JSONObject item = call.json();
            int id = store.nextId();
            String now = Instant.now().toString();
            item.put("id", id).put("voyage_id", call.intGroup(1)).put("created_at", now).put("updated_at", now);
            store.items(call.intGroup(1), call.group(2)).put(id, item);
            return Reply.json(201, item);
        });
        server.route("PUT", "/(\\d+)/(activities|accommodations|transports|expenses)/(\\d+)", call -> {
            Map<Integer, JSONObject> items = store.items(call.intGroup(1), call.group(2));
            JSONObject item = items.get(call.intGroup(3));
            if (item == null) {
                return Reply.error(404, "Not found");
            }
            JSONObject update = call.json();
            for (java.util.Iterator<String> keys = update.keys(); keys.hasNext(); ) {
                String key = keys.next();
                item.put(key, update.get(key));
            }
            item.put("updated_at", Instant.now().toString());
            return Reply.json(200, item);
        });
        server.route("DELETE", "/(\\d+)/(activities|accommodations|transports|expenses)/(\\d+)", call -> {
            JSONObject removed = store.items(call.intGroup(1), call.group(2)).remove(call.intGroup(3));
            return removed == null ? Reply.error(404, "Not found") : Reply.json(200, removed);
        });
        server.route("GET", "/(\\d+)/other_travellers_overview", call -> {
            JSONArray travellers = new JSONArray();
            for (Store.User user : store.usersByEmail.values()) {
                for (JSONObject guide : user.guides) {
                    if (guide.optInt("voyage_id") == call.intGroup(1)) {
                        travellers.put(new JSONObject().put("id", user.id).put("first_name", user.firstName)
                                .put("last_name", user.lastName));
                    }
                }
            }
            return travellers.length() == 0 ? Reply.empty(204) : Reply.json(200, travellers);
        });
        server.route("GET", "/(\\d+)/tracking", call ->
                Reply.text(200, "https://" + call.header("Host") + "/" + call.intGroup(1) + "/tracking/chat"));
    }

    /** The flight-schedule API: a flight it holds gives its schedule, an unknown one nothing. */
    private void flightApi() {
        server.route("GET", "/flex/schedules/rest/v1/json/flight/([^/]+)/([^/]+)/departing/(\\d+)/(\\d+)/(\\d+)", call -> {
            if (call.query.get("appId") == null || call.query.get("appKey") == null) {
                return Reply.json(200, new JSONObject().put("error", new JSONObject().put("httpStatusCode", 400)
                        .put("errorMessage", "appId and appKey are required")));
            }
            String day = String.format("%04d-%02d-%02d", call.intGroup(3), call.intGroup(4), call.intGroup(5));
            JSONArray found = new JSONArray();
            for (JSONObject flight : store.flights) {
                if (flight.optString("carrierFsCode").equalsIgnoreCase(call.group(1))
                        && flight.optString("flightNumber").equals(call.group(2))
                        && flight.optString("departureTime").startsWith(day)) {
                    found.put(flight);
                }
            }
            return found.length() == 0 ? Reply.empty(404) : Reply.json(200, new JSONObject().put("scheduledFlights", found));
        });
    }

    /** S3-style uploads: PUT /BUCKET/KEY stores, GET gives it back. */
    private void objectStorage() {
        server.route("PUT", "/([^/]+)/(.+)", call -> {
            store.objects.put(call.group(1) + "/" + call.group(2), call.body);
            Reply reply = Reply.empty(200);
            reply.headers.put("ETag", "\"" + StubServer.md5Hex(call.body) + "\"");
            return reply;
        });
        server.route("GET", "/([^/]+)/(.+)", call -> {
            byte[] data = store.objects.get(call.group(1) + "/" + call.group(2));
            return data == null ? Reply.empty(404) : new Reply(200, data, "application/octet-stream");
        });
    }

    private JSONArray values(int voyage, String collection) {
        return StubServer.toArray(new ArrayList<>(store.items(voyage, collection).values()));
    }

    private static JSONObject authData(Store.User user) {
        return new JSONObject().put("auth_data", new JSONObject().put("uuid", user.uuid)
                .put("user_auth_token", user.token)).put("user", new JSONObject().put("id", user.id));
    }
}
