// Part of the stand-in for the app's servers (see StubServer): the endpoints the app calls, with
// the methods, paths, headers and bodies it sends and reads.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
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
        voyages();
        flightApi();
        placesApi();
        weatherApi();
        guideArchives();
        pages();
        objectStorage();
    }

    /** The account API under /v1 (ApiConfig.BASE_URL). */
    private void accountApi() {
        server.route("GET", "/v1/excluded_pois", call -> {
            JSONObject answer = new JSONObject();
            for (String sku : call.query.getOrDefault("skus", "").split(",")) {
                if (!sku.isEmpty()) {
                    answer.put(sku, new JSONArray(store.excludedPois.getOrDefault(sku, new ArrayList<>())));
                }
            }
            return Reply.json(200, answer);
        });
        server.route("POST", "/v1/poi_corrections", call -> {
            JSONObject correction = call.json();
            if (!correction.has("poi_id")) {
                return Reply.error(422, "poi_id is required");
            }
            store.poiCorrections.add(correction);
            return Reply.json(201, correction);
        });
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
        server.route("POST", "/v1/user/sso_auth", call -> {
            JSONObject body = call.json();
            Store.User user = store.user(body.optString("email"));
            if (user == null) {
                return Reply.error(404, "No account with this email");
            }
            String provider = body.optString("provider");
            if (!user.loginMode.equalsIgnoreCase(provider) && !"sso".equalsIgnoreCase(user.loginMode)) {
                return Reply.error(403, "This account does not sign in with " + provider);
            }
            return Reply.json(200, authData(user));
        });
        server.route("GET", "/v1/user/guides", call -> {
            awaitGuideGate();
            if (store.guidesDown) {
                return Reply.error(503, "Service unavailable");
            }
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
            Store.User taken = store.user(email);
            // a taken e-mail: another user name 205; its own, the password decides (208 signed in, 203 wrong)
            if (taken != null && !taken.username.equals(dict.optString("username"))) {
                return Reply.error(205, "This email is already registered");
            } else if (taken != null) {
                return taken.password.equals(dict.optString("password")) ? Reply.json(208, taken.profile())
                        : Reply.json(203, new JSONObject().put("id", taken.id));
            }
            Store.User user = store.addUser(email, dict.optString("password"));
            user.username = dict.optString("username", email);
            return Reply.json(201, user.profile());
        });
        server.route("POST", "/v1/verify_user_login(_without_password)?", call -> {
            JSONObject dict = new JSONObject(server.decode(call.header("X-mTrip-Dict")));
            // An Okta login holds the token the Okta stand-in made from the login it signed in; a
            // booking login the booking code and the traveller's names.
            String okta = dict.optString("okta_token");
            Store.User user = okta.startsWith("okta.")
                    ? store.user(new String(java.util.Base64.getUrlDecoder().decode(okta.substring(5)), StandardCharsets.UTF_8))
                    : dict.has("booking_reference") ? store.bookingTraveller(dict.optString("booking_reference"),
                    dict.optString("first_name"), dict.optString("last_name"))
                    : store.user(dict.optString("user_name_or_email", dict.optString("email")));
            boolean withPassword = call.match.group(1) == null;
            if (user == null) {
                return Reply.error(withPassword ? 201 : 404, "Unknown account");
            }
            if (withPassword && !okta.startsWith("okta.") && !user.password.equals(dict.optString("user_password"))) {
                return Reply.error(203, "Wrong password");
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
            if (user == null) {
                user = store.userByToken(dict.optString("authentication_token", null));
            }
            JSONObject trip = itinerary.optJSONObject("trip");
            int tripId = trip != null && trip.optInt("id") > 0 ? trip.optInt("id") : store.nextId();
            JSONObject userPoiIds = new JSONObject();
            JSONArray pois = itinerary.optJSONArray("user_pois");
            for (int i = 0; pois != null && i < pois.length(); i++) {
                JSONObject poi = pois.optJSONObject(i);
                String local = poi == null ? null : poi.optString("id_local", poi.optString("idlocal", null));
                if (local != null) {
                    userPoiIds.put(local, store.nextId());
                }
                int id = local != null ? userPoiIds.getInt(local) : poi == null ? 0 : poi.optInt("id");
                if (user != null && id > 0) {
                    JSONObject kept = user.userPois.get(id);
                    user.userPois.put(id, new JSONObject(poi.toString()).put("id", id)
                            .put("pictures", kept == null ? new JSONArray() : kept.getJSONArray("pictures")));
                }
            }
            JSONArray pictures = itinerary.optJSONArray("user_poi_pictures");
            for (int i = 0; user != null && pictures != null && i < pictures.length(); i++) {
                JSONObject picture = pictures.getJSONObject(i);
                JSONObject poi = user.userPois.get(picture.has("user_poi_id") ? picture.getInt("user_poi_id")
                        : userPoiIds.optInt(picture.optString("poi_local_id"), 0));
                if (poi != null) {
                    picture.remove("poi_local_id");
                    JSONArray kept = poi.getJSONArray("pictures"); // one record a file: a record sent again replaces it
                    for (int k = kept.length() - 1; k >= 0; k--) {
                        if (kept.getJSONObject(k).optString("image_file_name").equals(picture.optString("image_file_name"))) {
                            kept.remove(k);
                        }
                    }
                    kept.put(picture.put("user_poi_id", poi.getInt("id")));
                }
            }
            itinerary.put("trip_id", tripId);
            if (user != null) {
                user.itineraries.add(itinerary);
            }
            return Reply.json(200, new JSONObject().put("trip_id", tripId)
                    .put("trip_url", "https://" + call.header("Host") + "/trips/" + tripId)
                    .put("user_poi_ids", userPoiIds)
                    .put("user_pois", new JSONArray(user == null ? new ArrayList<>() : user.userPois.values())));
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
        server.route("GET", "/v1/travelers/(\\d+)/chat_token", call -> {
            Store.User user = store.userByToken(call.header("Authorization"));
            if (user == null || user.id != call.intGroup(1)) {
                return Reply.error(401, "Not authenticated");
            }
            String token = UUID.randomUUID().toString();
            store.chatTokens.put(token, String.valueOf(user.id));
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
        // the pages of those links: the user's trips as stored
        server.route("GET", "/travelers/(\\d+)/(obt_sso_link|voyage_approvals)", call -> {
            Store.User user = store.userByToken(call.query.get("token"));
            if (user == null || user.id != call.intGroup(1)) {
                return Reply.error(401, "Not authenticated");
            }
            StringBuilder trips = new StringBuilder();
            for (int id : new ArrayList<>(user.trips)) {
                trips.append("<li>").append(escape(store.voyageInfo.getOrDefault(id, new JSONObject()).optString("name"))).append("</li>");
            }
            return html("<h1>" + call.group(2) + "</h1><p>" + escape(user.email) + "</p><ul>" + trips + "</ul>");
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
            String text = call.text().trim();
            if (!text.startsWith("[")) {
                return Reply.json(201, addItem(call.intGroup(1), call.group(2), call.json()));
            }
            // a batch (the activities sync sends a list)
            JSONArray batch = new JSONArray(text);
            JSONArray saved = new JSONArray();
            for (int i = 0; i < batch.length(); i++) {
                saved.put(addItem(call.intGroup(1), call.group(2), batch.getJSONObject(i)));
            }
            return Reply.json(201, saved);
        });
        server.route("POST", "/(\\d+)/activities/(\\d+)", call -> {
            JSONObject source = store.findItem("activities", call.intGroup(2));
            if (source == null) {
                return Reply.error(404, "Unknown activity");
            }
            JSONObject copy = new JSONObject(source.toString());
            copy.remove("id");
            return Reply.json(201, addItem(call.intGroup(1), "activities", new JSONObject().put("activities", copy)));
        });
        server.route("POST", "/(\\d+)/expenses/report", call -> {
            Store.User user = store.userByToken(call.header("Authorization"));
            if (user == null) {
                return Reply.error(401, "Not authenticated");
            }
            JSONObject body = call.json();
            if (!body.optString("email").contains("@")) {
                return Reply.error(422, "A valid email is required");
            }
            String receiptsKey = body.optString("receipts_key", "");
            byte[] receipts = receiptsKey.isEmpty() ? null : objectByKey(receiptsKey);
            if (!receiptsKey.isEmpty() && receipts == null) {
                return Reply.error(422, "The receipts were not uploaded");
            }
            JSONObject totals = new JSONObject();
            int count = 0;
            for (JSONObject expense : new ArrayList<>(store.items(call.intGroup(1), "expenses").values())) {
                String currency = String.valueOf(expense.opt("currency_id"));
                totals.put(currency, totals.optDouble(currency, 0) + expense.optDouble("amount", 0));
                count++;
            }
            JSONObject report = new JSONObject().put("voyage_id", call.intGroup(1)).put("user_id", user.id)
                    .put("email", body.optString("email")).put("language", body.optString("language"))
                    .put("expense_count", count).put("totals", totals).put("receipts_key", receiptsKey)
                    .put("receipts_bytes", receipts == null ? 0 : receipts.length).put("sent_at", Instant.now().toString());
            synchronized (store) {
                store.reports.add(report);
            }
            return Reply.json(200, new JSONObject().put("report", report));
        });
        server.route("PUT", "/(\\d+)/(activities|accommodations|transports|expenses)/(\\d+)", call -> {
            Map<Integer, JSONObject> items = store.items(call.intGroup(1), call.group(2));
            JSONObject item = items.get(call.intGroup(3));
            if (item == null) {
                return Reply.error(404, "Not found");
            }
            JSONObject body = call.json();
            String wrapper = wrapperKey(call.group(2), body);
            JSONObject update = wrapper == null ? body : body.getJSONObject(wrapper);
            for (java.util.Iterator<String> keys = update.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!"id".equals(key)) {
                    item.put(key, update.get(key));
                }
            }
            item.put("updated_at", Instant.now().toString());
            return Reply.json(200, wrapper == null ? item : new JSONObject().put(wrapper, item).put("voyage_id", call.intGroup(1)));
        });
        server.route("DELETE", "/(\\d+)/(activities|accommodations|transports|expenses)/(\\d+)", call -> {
            if (store.userByToken(call.header("Authorization")) == null) {
                return Reply.error(401, "Not authenticated");
            }
            JSONObject removed = store.items(call.intGroup(1), call.group(2)).remove(call.intGroup(3));
            return removed == null ? Reply.error(404, "Not found") : Reply.json(200, removed);
        });
        // The address of the overview page (ActionHandler kind 6 shows the body), and the page.
        server.route("GET", "/(\\d+)/other_travellers_overview", call -> travellers(call.intGroup(1)).isEmpty()
                ? Reply.empty(204)
                : Reply.text(200, "https://" + call.header("Host") + "/" + call.intGroup(1) + "/other_travellers_overview/page"));
        server.route("GET", "/(\\d+)/other_travellers_overview/page", call -> {
            StringBuilder list = new StringBuilder();
            for (Store.User user : travellers(call.intGroup(1))) {
                String name = (user.firstName + " " + user.lastName).trim();
                list.append("<li>").append(escape(name.isEmpty() ? user.email : name)).append("</li>");
            }
            return html("<h1>Other travellers</h1><ul>" + list + "</ul>");
        });
        server.route("GET", "/(\\d+)/tracking", call ->
                Reply.text(200, "https://" + call.header("Host") + "/" + call.intGroup(1) + "/tracking/chat"));
    }

    /** Voyages themselves: POST /voyages, GET/PUT/DELETE /VOYAGE. */
    private void voyages() {
        server.route("POST", "/voyages", call -> {
            Store.User user = store.userByToken(call.header("Authorization"));
            if (user == null) {
                return Reply.error(401, "Not authenticated");
            }
            String name = call.json().optString("name").trim();
            if (name.isEmpty()) {
                return Reply.error(422, "A name is required");
            }
            int id = store.nextId();
            String now = Instant.now().toString();
            JSONObject voyage = new JSONObject().put("id", id).put("name", name).put("creator_id", user.id)
                    .put("role", "traveler").put("created_at", now).put("updated_at", now);
            synchronized (store) {
                store.voyageInfo.put(id, voyage);
                user.trips.add(id);
            }
            return Reply.json(201, new JSONObject().put("voyage", voyage));
        });
        // The user's trips (the trip list download): each voyage as stored.
        server.route("GET", "/voyages", call -> {
            Store.User user = store.userByToken(call.header("Authorization"));
            if (user == null) {
                return Reply.error(401, "Not authenticated");
            }
            JSONArray voyages = new JSONArray();
            synchronized (store) {
                for (int id : user.trips) {
                    if (store.voyageInfo.containsKey(id)) {
                        voyages.put(store.voyageInfo.get(id));
                    }
                }
            }
            return Reply.json(200, new JSONObject().put("voyages", voyages));
        });
        server.route("GET", "/(\\d+)", call -> {
            int id = call.intGroup(1);
            JSONObject info = store.voyageInfo.get(id);
            if (info == null && !store.voyages.containsKey(id)) {
                return Reply.error(404, "Unknown voyage");
            }
            JSONObject voyage = info == null ? new JSONObject().put("id", id) : new JSONObject(info.toString());
            voyage.put("role", call.query.containsKey("role") ? call.query.get("role") : "traveler");
            String since = call.query.get("updated_since");
            for (String collection : new String[]{"activities", "accommodations", "transports", "destinations", "cruises", "visits"}) {
                JSONArray list = new JSONArray();
                for (JSONObject item : new ArrayList<>(store.items(id, collection).values())) {
                    if (since == null || updatedSince(item, Long.parseLong(since))) {
                        list.put(item);
                    }
                }
                voyage.put(collection, list);
            }
            java.util.concurrent.Semaphore gate = store.voyageGate; // the answer, ready, is held back
            if (gate != null) {
                gate.tryAcquire(10, java.util.concurrent.TimeUnit.SECONDS);
            }
            return Reply.json(200, new JSONObject().put("voyage", voyage));
        });
        server.route("PUT", "/(\\d+)", call -> {
            JSONObject voyage = store.voyageInfo.get(call.intGroup(1));
            if (store.userByToken(call.header("Authorization")) == null) {
                return Reply.error(401, "Not authenticated");
            }
            if (voyage == null) {
                return Reply.error(404, "Unknown voyage");
            }
            JSONObject update = call.json();
            for (java.util.Iterator<String> keys = update.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!"id".equals(key)) {
                    voyage.put(key, update.get(key));
                }
            }
            voyage.put("updated_at", Instant.now().toString());
            return Reply.json(200, new JSONObject().put("voyage", voyage));
        });
        server.route("DELETE", "/(\\d+)", call -> {
            int id = call.intGroup(1);
            if (store.userByToken(call.header("Authorization")) == null) {
                return Reply.error(401, "Not authenticated");
            }
            JSONObject removed;
            synchronized (store) {
                removed = store.voyageInfo.remove(id);
                if (removed == null) {
                    return Reply.error(404, "Unknown voyage");
                }
                store.voyages.remove(id);
                for (Store.User user : store.usersByEmail.values()) {
                    user.trips.remove(Integer.valueOf(id));
                }
            }
            return Reply.json(200, new JSONObject().put("voyage", removed));
        });
    }

    /** Web pages the app opens: chats, documents, articles, single-sign-on pages. */
    private void pages() {
        for (String method : new String[]{"GET", "POST"}) {
            server.route(method, "/v1/chat/([^/]+)", call -> {
                String user = call.query.containsKey("user") ? call.query.get("user") : call.header("X-Chat-User");
                String owner = user == null ? null : store.chatTokens.get(user);
                if (owner == null) {
                    return Reply.error(401, "Unknown chat user");
                }
                String userId = owner.split(":")[0];
                Store.User account = store.userById(Integer.parseInt(userId));
                return chatPage(call, "chat/" + call.group(1) + "/" + userId, account == null ? userId : account.email);
            });
            server.route(method, "/v1/travelers/mitel_chat", call -> {
                String voyage = call.query.get("voyage_id");
                if (voyage == null || !voyageKnown(Integer.parseInt(voyage))) {
                    return Reply.error(404, "Unknown voyage");
                }
                return chatPage(call, "voyage/" + voyage, sender(call));
            });
            server.route(method, "/(\\d+)/tracking/chat", call -> voyageKnown(call.intGroup(1))
                    ? chatPage(call, "tracking/" + call.intGroup(1), sender(call)) : Reply.error(404, "Unknown voyage"));
        }
        server.route("GET", "/v1/documents/(\\d+)/link", call -> {
            if (store.userByToken(call.header("Authorization")) == null) {
                return Reply.error(401, "Not authenticated");
            }
            if (!store.documents.containsKey(call.intGroup(1))) {
                return Reply.error(404, "Unknown document");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            store.documentLinks.put(token, call.intGroup(1));
            return Reply.json(200, new JSONObject().put("url", "https://" + call.header("Host") + "/v1/documents/"
                    + call.intGroup(1) + "?token=" + token));
        });
        server.route("GET", "/v1/documents/(\\d+)", call -> {
            Store.Document document = store.documents.get(call.intGroup(1));
            if (document == null) {
                return Reply.error(404, "Unknown document");
            }
            boolean allowed = store.userByToken(call.header("Authorization")) != null
                    || Integer.valueOf(call.intGroup(1)).equals(store.documentLinks.get(call.query.get("token")));
            if (!allowed) {
                return Reply.error(401, "Not authenticated");
            }
            Reply reply = new Reply(200, document.data, document.contentType);
            reply.headers.put("Content-Disposition", "inline; filename=\"" + document.name + "\"");
            return reply;
        });
        server.route("GET", "/v1/articles/(\\d+)", call -> {
            JSONObject article = store.articles.get(call.intGroup(1));
            if (article == null) {
                return Reply.error(404, "Unknown article");
            }
            return html("<h1>" + escape(article.optString("title")) + "</h1>" + article.optString("body"));
        });
        server.route("GET", "/(?:v1/)?travelers/(atriis|umbrella|certify|getthere)_sso_auth", call -> {
            Store.User user = store.userByToken(call.header("Authorization"));
            if (user == null) {
                return Reply.error(401, "Not authenticated");
            }
            String session = UUID.randomUUID().toString();
            store.ssoSessions.put(session, user.id);
            return html("<p>" + escape(call.group(1)) + ": signed in as " + escape(user.email) + "</p><p>Session "
                    + session + "</p>");
        });
    }

    /** While the store's guide gate is set, guide answers wait for it to open (at most 10 s). */
    private void awaitGuideGate() throws InterruptedException {
        java.util.concurrent.CountDownLatch gate = store.guideGate;
        if (gate != null) {
            gate.await(10, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    /**
     * A guide's content (held by sku) as the app downloads it: a zip of JSON files named after the
     * app's data files (main, subject_conf, cities, guide_pois with the places' pictures, currency), each holding
     * the rows of its tables by column. No content held for the guide: 404.
     */
    private void guideArchives() {
        server.route("GET", "/v1/guides/([^/]+)/[^/]+\\.zip", call -> {
            awaitGuideGate();
            JSONObject guide = store.guideContent.get(call.group(1));
            if (guide == null) {
                return Reply.error(404, "No content for this guide");
            }
            int id = guide.getInt("id");
            JSONArray subjects = new JSONArray();
            JSONArray confItems = new JSONArray();
            // (index loops and keys(): the app's tests run the stub on Android's org.json)
            for (int i = 0; i < guide.getJSONArray("subjects").length(); i++) {
                int subject = guide.getJSONArray("subjects").getInt(i);
                subjects.put(new JSONObject().put("ZIDMTRIP", subject).put("ZISACTIVE", 1));
                confItems.put(new JSONObject().put("ZSUBJECT", subject).put("ZSUBJECTCONF", id));
            }
            JSONArray cities = new JSONArray();
            JSONArray pois = new JSONArray();
            JSONArray pictures = new JSONArray();
            for (int i = 0; i < guide.getJSONArray("cities").length(); i++) {
                JSONObject city = guide.getJSONArray("cities").getJSONObject(i);
                cities.put(new JSONObject().put("ZIDMTRIP", city.getInt("id")).put("ZGUIDE", id).put("ZNAME", city.getString("name")));
                for (int j = 0; j < city.getJSONArray("pois").length(); j++) {
                    JSONObject poi = city.getJSONArray("pois").getJSONObject(j);
                    pois.put(new JSONObject().put("ZIDMTRIP", poi.getInt("id")).put("ZCITY", city.getInt("id"))
                            .put("ZSUBJECT", poi.getInt("subject")).put("ZNAME", poi.getString("name"))
                            .put("ZLATITUDE", poi.getDouble("latitude")).put("ZLONGITUDE", poi.getDouble("longitude"))
                            .put("ZISACTIVE", 1).put("ZHIDDEN", 0).put("ZIDSHARE", poi.optInt("id_share"))
                            .put("ZIDLOCAL", poi.optString("id_local")));
                    JSONArray held = poi.optJSONArray("pictures");
                    for (int k = 0; held != null && k < held.length(); k++) {
                        pictures.put(new JSONObject().put("ZIDMTRIP", held.getJSONObject(k).getInt("id")).put("ZPOI", poi.getInt("id"))
                                .put("ZURI", held.getJSONObject(k).getString("uri")).put("ZISSYNC", 0));
                    }
                }
            }
            JSONObject box = new JSONObject().put("ZIDMTRIP", id).put("ZMODELTYPE", "guide").put("ZMODELID", id);
            JSONObject bounds = guide.getJSONObject("bounding_box");
            for (java.util.Iterator<String> keys = bounds.keys(); keys.hasNext(); ) {
                String key = keys.next();
                box.put("Z" + key.toUpperCase(java.util.Locale.ROOT), bounds.get(key));
            }
            Map<String, JSONObject> files = new java.util.LinkedHashMap<>();
            files.put("main", new JSONObject().put("ZGUIDE", new JSONArray().put(new JSONObject().put("ZIDMTRIP", id)
                    .put("ZSUBJECTCONF", id).put("ZGUIDETYPE", "full"))).put("ZBOUNDINGBOX", new JSONArray().put(box)));
            files.put("subject_conf", new JSONObject().put("ZSUBJECT", subjects).put("ZSUBJECTCONFITEM", confItems));
            files.put("cities", new JSONObject().put("ZCITY", cities));
            files.put("guide_pois", new JSONObject().put("ZPOI", pois).put("ZPICTURE", pictures));
            JSONArray currencies = new JSONArray();
            for (JSONObject currency : new ArrayList<>(store.currencies)) {
                currencies.put(new JSONObject().put("ZIDMTRIP", currency.getInt("id")).put("ZNAME", currency.getString("name"))
                        .put("ZLONGNAME", currency.optString("long_name")).put("ZSYMBOL", currency.optString("symbol"))
                        .put("ZRATE", currency.optDouble("rate", 1)));
            }
            files.put("currency", new JSONObject().put("ZCURRENCY", currencies));
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
                for (Map.Entry<String, JSONObject> file : files.entrySet()) {
                    zip.putNextEntry(new java.util.zip.ZipEntry(file.getKey()));
                    zip.write(file.getValue().toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            return new Reply(200, bytes.toByteArray(), "application/zip");
        });
    }

    /** The weather service: the current weather stored for the place asked for, an unknown place "city not found". */
    private void weatherApi() {
        server.route("GET", "/data/2.5/weather", call -> {
            // Only a place stored under exactly the lat and lon strings sent is found, and appid
            // is never read; OpenWeatherMap answers 401 without a valid key and gives the current
            // weather for any valid coordinates.
            JSONObject weather = store.weather.get(call.query.get("lat") + "," + call.query.get("lon"));
            return weather == null ? Reply.json(404, new JSONObject().put("cod", "404").put("message", "city not found"))
                    : Reply.json(200, weather);
        });
    }

    /** The flight-schedule API: a flight it holds gives its schedule, an unknown one nothing. */
    private void flightApi() {
        server.route("GET", "/flex/airlines/rest/v1/json/active", call -> {
            // Any appId and appKey values pass here, as long as both are present; FlightStats
            // checks them against an account.
            if (call.query.get("appId") == null || call.query.get("appKey") == null) {
                return Reply.json(200, new JSONObject().put("error", new JSONObject().put("httpStatusCode", 400)
                        .put("errorMessage", "appId and appKey are required")));
            }
            JSONArray active = new JSONArray();
            for (JSONObject airline : new ArrayList<>(store.airlines)) {
                if (airline.optBoolean("active", true)) {
                    active.put(airline);
                }
            }
            return Reply.json(200, new JSONObject().put("airlines", active));
        });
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

    /** Place search (the Places stand-in): the places held whose name or address contains the typed text. */
    private void placesApi() {
        server.route("GET", "/places/search", call -> {
            String text = call.query.getOrDefault("query", "").trim().toLowerCase(java.util.Locale.ROOT);
            JSONArray found = new JSONArray();
            for (JSONObject place : new ArrayList<>(store.places)) {
                if (!text.isEmpty() && (place.optString("name").toLowerCase(java.util.Locale.ROOT).contains(text)
                        || place.optString("address").toLowerCase(java.util.Locale.ROOT).contains(text))) {
                    found.put(place);
                }
            }
            return Reply.json(200, new JSONObject().put("places", found));
        });
    }

    /**
     * S3-style uploads (path style): PUT /BUCKET/KEY stores, GET gives it back (also as the CDN
     * path /KEY); multipart: POST ?uploads, PUT ?partNumber&uploadId, POST ?uploadId, DELETE ?uploadId.
     */
    private void objectStorage() {
        // Neither this route nor the other bucket routes reads Authorization or checks a
        // signature, and the Content-Type sent with an object is not kept; S3 refuses unsigned
        // requests to a private bucket with 403 AccessDenied.
        server.route("PUT", "/([^/]+)/(.+)", call -> {
            byte[] data = awsChunkedDecode(call);
            String uploadId = call.query.get("uploadId");
            if (uploadId != null) {
                Map<Integer, byte[]> parts = store.uploadParts.get(uploadId);
                if (parts == null) {
                    return s3Error(404, "NoSuchUpload", "The specified upload does not exist");
                }
                synchronized (parts) {
                    // Any integer is taken as the part number; S3 accepts only 1 to 10000.
                    parts.put(Integer.parseInt(call.query.get("partNumber")), data);
                }
            } else {
                synchronized (store) {
                    store.objects.put(call.group(1) + "/" + call.group(2), data);
                }
            }
            Reply reply = Reply.empty(200);
            reply.headers.put("ETag", "\"" + StubServer.md5Hex(data) + "\"");
            return reply;
        });
        server.route("POST", "/([^/]+)/(.+)", call -> {
            String target = call.group(1) + "/" + call.group(2);
            if (call.query.containsKey("uploads")) {
                String uploadId = UUID.randomUUID().toString().replace("-", "");
                synchronized (store) {
                    store.uploadTargets.put(uploadId, target);
                    store.uploadParts.put(uploadId, new java.util.TreeMap<>());
                }
                return xml("<InitiateMultipartUploadResult><Bucket>" + escape(call.group(1)) + "</Bucket><Key>"
                        + escape(call.group(2)) + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
            }
            String uploadId = call.query.get("uploadId");
            Map<Integer, byte[]> parts = uploadId == null ? null : store.uploadParts.get(uploadId);
            if (parts == null || !target.equals(store.uploadTargets.get(uploadId))) {
                return s3Error(404, "NoSuchUpload", "The specified upload does not exist");
            }
            // joins the parts the completion lists, in its order
            java.io.ByteArrayOutputStream joined = new java.io.ByteArrayOutputStream();
            java.io.ByteArrayOutputStream digests = new java.io.ByteArrayOutputStream();
            java.util.regex.Matcher part = java.util.regex.Pattern.compile("<PartNumber>\\s*(\\d+)\\s*</PartNumber>")
                    .matcher(call.text());
            int count = 0;
            synchronized (parts) {
                // Only the part numbers are read from the completion body: the ETag given for each
                // part, their order and their sizes go unchecked, while S3 answers InvalidPart for
                // an ETag that does not match, InvalidPartOrder for numbers that do not ascend and
                // EntityTooSmall for a part under 5 MB other than the last.
                while (part.find()) {
                    byte[] data = parts.get(Integer.parseInt(part.group(1)));
                    if (data == null) {
                        return s3Error(400, "InvalidPart", "Part " + part.group(1) + " was not uploaded");
                    }
                    joined.write(data);
                    digests.write(java.security.MessageDigest.getInstance("MD5").digest(data));
                    count++;
                }
            }
            synchronized (store) {
                store.objects.put(target, joined.toByteArray());
                store.uploadParts.remove(uploadId);
                store.uploadTargets.remove(uploadId);
            }
            String etag = "\"" + StubServer.md5Hex(digests.toByteArray()) + "-" + count + "\"";
            return xml("<CompleteMultipartUploadResult><Location>https://" + escape(call.header("Host")) + "/"
                    + escape(target) + "</Location><Bucket>" + escape(call.group(1)) + "</Bucket><Key>"
                    + escape(call.group(2)) + "</Key><ETag>" + escape(etag) + "</ETag></CompleteMultipartUploadResult>");
        });
        server.route("DELETE", "/([^/]+)/(.+)", call -> {
            String uploadId = call.query.get("uploadId");
            synchronized (store) {
                if (uploadId != null) {
                    store.uploadTargets.remove(uploadId);
                    return store.uploadParts.remove(uploadId) == null
                            ? s3Error(404, "NoSuchUpload", "The specified upload does not exist") : Reply.empty(204);
                }
                store.objects.remove(call.group(1) + "/" + call.group(2));
            }
            return Reply.empty(204);
        });
        server.route("GET", "/([^/]+)/(.+)", call -> {
            byte[] data;
            synchronized (store) {
                data = store.objects.get(call.group(1) + "/" + call.group(2));
            }
            if (data == null) {
                data = objectByKey(call.group(1) + "/" + call.group(2));
            }
            // Always application/octet-stream and no ETag header; S3 gives back the Content-Type
            // stored with the object and its ETag.
            return data == null ? s3Error(404, "NoSuchKey", "The specified key does not exist")
                    : new Reply(200, data, "application/octet-stream");
        });
    }

    /** Stores an item (bare, or wrapped as {"expense": {...}} / {"activities": {...}}); answers in the same shape. */
    private JSONObject addItem(int voyage, String collection, JSONObject body) throws Exception {
        String wrapper = wrapperKey(collection, body);
        JSONObject item = wrapper == null ? body : body.getJSONObject(wrapper);
        String now = Instant.now().toString();
        Map<Integer, JSONObject> items = store.items(voyage, collection);
        JSONObject stored = item.optInt("id") > 0 ? items.get(item.optInt("id")) : null;
        if (stored != null) {
            // an item the voyage already holds (the activities sync sends their ids): updated
            for (java.util.Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                String key = keys.next();
                stored.put(key, item.get(key));
            }
            item = stored.put("updated_at", now);
        } else {
            int id = store.nextId();
            item.put("id", id).put("voyage_id", voyage).put("created_at", now).put("updated_at", now);
            items.put(id, item);
        }
        return wrapper == null ? item : new JSONObject().put(wrapper, item).put("voyage_id", voyage);
    }

    private static String wrapperKey(String collection, JSONObject body) {
        String singular = "activities".equals(collection) ? "activity" : collection.substring(0, collection.length() - 1);
        for (String key : new String[]{collection, singular}) {
            if (body.optJSONObject(key) != null) {
                return key;
            }
        }
        return null;
    }

    private static boolean updatedSince(JSONObject item, long epochSecond) {
        try {
            return java.time.OffsetDateTime.parse(item.optString("updated_at")).toEpochSecond() >= epochSecond;
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** The users who travel on the voyage. */
    private List<Store.User> travellers(int voyage) {
        List<Store.User> travellers = new ArrayList<>();
        synchronized (store) {
            for (Store.User user : store.usersByEmail.values()) {
                if (user.trips.contains(voyage)) {
                    travellers.add(user);
                }
            }
        }
        return travellers;
    }

    private boolean voyageKnown(int voyage) {
        return store.voyageInfo.containsKey(voyage) || store.voyages.containsKey(voyage);
    }

    /** An object stored under KEY in any bucket (the CDN serves the buckets' keys at its root). */
    private byte[] objectByKey(String key) {
        synchronized (store) {
            for (Map.Entry<String, byte[]> object : store.objects.entrySet()) {
                if (object.getKey().endsWith("/" + key) && object.getKey().indexOf('/') == object.getKey().length() - key.length() - 1) {
                    return object.getValue();
                }
            }
        }
        return null;
    }

    /** The body of an upload, without the aws-chunked framing when the client signed it in chunks. */
    private static byte[] awsChunkedDecode(Call call) {
        String hash = call.header("x-amz-content-sha256");
        if (hash == null || !hash.startsWith("STREAMING-")) {
            return call.body;
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int pos = 0;
        while (pos < call.body.length) {
            int lineEnd = pos;
            while (lineEnd + 1 < call.body.length && !(call.body[lineEnd] == '\r' && call.body[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            String header = new String(call.body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            // The chunk-signature after the size is skipped without being checked; S3 verifies
            // every chunk's signature and refuses the upload when one fails.
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(call.body, lineEnd + 2, size);
            pos = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    /** A chat page of the conversation: GET shows its messages and a form, POST (text=...) adds one. */
    private Reply chatPage(Call call, String conversation, String from) throws Exception {
        List<JSONObject> messages = store.chat(conversation);
        if ("POST".equals(call.method)) {
            String text = StubServer.parseQuery(call.text()).getOrDefault("text", "").trim();
            if (!text.isEmpty()) {
                synchronized (messages) {
                    messages.add(new JSONObject().put("from", from).put("text", text).put("at", Instant.now().toString()));
                }
            }
            Reply reply = Reply.empty(303);
            reply.headers.put("Location", call.exchange.getRequestURI().toString());
            return reply;
        }
        StringBuilder page = new StringBuilder("<ul>");
        synchronized (messages) {
            for (JSONObject message : messages) {
                page.append("<li><b>").append(escape(message.optString("from"))).append("</b>: ")
                        .append(escape(message.optString("text"))).append("</li>");
            }
        }
        return html(page.append("</ul><form method=\"post\"><input name=\"text\"><button>Send</button></form>").toString());
    }

    private String sender(Call call) {
        Store.User user = store.userByToken(call.header("Authorization"));
        return user == null ? "traveller" : user.email;
    }

    private static Reply html(String body) {
        return new Reply(200, ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    private static Reply xml(String body) {
        // No namespace is declared on the root element; S3 declares its document namespace on the
        // root of result documents such as InitiateMultipartUploadResult.
        return new Reply(200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8),
                "application/xml");
    }

    private static Reply s3Error(int status, String code, String message) {
        // Only Code and Message are given; S3's error documents also carry RequestId and HostId.
        Reply reply = xml("<Error><Code>" + code + "</Code><Message>" + escape(message) + "</Message></Error>");
        return new Reply(status, reply.body, reply.contentType);
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private JSONArray values(int voyage, String collection) {
        return StubServer.toArray(new ArrayList<>(store.items(voyage, collection).values()));
    }

    private static JSONObject authData(Store.User user) {
        return user.profile().put("auth_data", new JSONObject().put("uuid", user.uuid)
                .put("user_auth_token", user.token).put("user_id", user.id));
    }
}
