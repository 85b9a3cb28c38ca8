/*
 * Static helpers for screens: lifecycle checks on activities and fragments, argument readers with
 * defaults, inflation, ViewModel and activity-result launcher access, a one-second guard against
 * double launches, saved sign-in info and a check for a pending trip sync. Many methods are thin
 * aliases of others. The largest part, fetchAndMerge, writes a server voyage JSON into the trip
 * tables inside one transaction. It builds on upsert (update, else insert), mergeItem (upsert plus
 * one ZTI_RELATION link per item) and insertItem (delete, rewrite, link), and calls
 * fillDestinationGuides once the destinations are written.
 */
package fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.util5.SqlDatabase;

/** Checks on the state of activities and fragments, and small view helpers. */
public final class FragmentUtils {

    private FragmentUtils() {
    }

    /** True when the activity is missing, finishing or destroyed. */
    public static boolean isActivityInvalid(Activity activity) {
        // The null check comes first, so the other calls never run on null.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static boolean isActivityFinishing(Activity activity) {
        // Unlike isActivityInvalid, this does not look at isDestroyed.
        return activity == null || activity.isFinishing();
    }

    /** True when the fragment is missing, not added, detached or its activity is gone. */
    public static boolean isFragmentInvalid(Fragment fragment) {
        // Each check guards the next: a null fragment returns true before any method is called on
        // it.
        return fragment == null || !fragment.isAdded() || fragment.isDetached()
                || isActivityInvalid(fragment.getActivity());
    }

    /** True when the fragment cannot be used: invalid, or being removed. */
    public static boolean isFragmentUnavailable(Fragment fragment) {
        // isFragmentInvalid already returns true for null, so isRemoving is never called on null.
        return isFragmentInvalid(fragment) || fragment.isRemoving();
    }

    public static Context getContext(Fragment fragment) {
        return fragment == null ? null : fragment.getContext();
    }

    /** Inflates a layout into the parent's context without attaching it. */
    public static View inflate(ViewGroup parent, int layoutId) {
        // attachToRoot is false: the parent only supplies the layout params, and the caller adds
        // the view itself.
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    }

    /** Offline map package recorded for the guide SKU on its trip destination, or null. */
    public static String getOfflinePackageName(Context context, String guideSku) {
        // Only rows whose ZSKPKG is neither null nor empty qualify, and at most one row is read;
        // the cursor is closed when the block ends.
        try (Cursor cursor = SqlDatabase.getInstance(context).rawQuery(
                "select ZTI_DESTINATION.ZSKPKG from ZTI_DESTINATION where ZTI_DESTINATION.ZGUIDESKU=? "
                        + "and ifnull(ZTI_DESTINATION.ZSKPKG,'')!='' limit 1",
                new String[]{guideSku})) {
            if (cursor != null && cursor.moveToFirst()) {
                String packages = cursor.getString(0);
                // ZSKPKG holds comma-separated package names (fetchAndMerge stores map_packages
                // there). Only the first is returned: "a,b" gives "a", and a value with no comma
                // comes back whole.
                int comma = packages.indexOf(',');
                return comma >= 0 ? packages.substring(0, comma) : packages;
            }
        }
        return null;
    }

    /**
     * Prepares a host fragment: every child fragment it attaches (a fragment named in its
     * layout) receives the host's arguments when it has none of its own.
     */
    public static void init(final Fragment host) {
        // Registered on the host's child manager with recursive false, so only direct children get
        // the arguments, not their own children.
        host.getChildFragmentManager().registerFragmentLifecycleCallbacks(
                new androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentPreAttached(androidx.fragment.app.FragmentManager fm, Fragment child,
                                                      Context context) {
                        if (child.getArguments() == null && host.getArguments() != null) {
                            // The child gets a new Bundle built from the host's, not the host's
                            // Bundle object itself.
                            child.setArguments(new android.os.Bundle(host.getArguments()));
                        }
                    }
                }, false);
    }

    /** True when the fragment is not (or no longer) attached to an activity. */
    public static boolean isNotAttached(Fragment fragment) {
        // Any of these means the fragment has no usable activity right now.
        return fragment == null || !fragment.isAdded() || fragment.getActivity() == null;
    }

    /** True when the fragment is detached or its activity is gone. */
    public static boolean isDetached(Fragment fragment) {
        // isNotAttached runs first, so the later calls never see a null fragment.
        return isNotAttached(fragment) || fragment.isDetached() || isActivityInvalid(fragment.getActivity());
    }

    /** True when the fragment can't be used any more, or its view is gone. */
    public static boolean isUnavailable(Fragment fragment) {
        // A null view means the fragment's view has not been created yet or has already been
        // destroyed.
        return isFragmentUnavailable(fragment) || fragment.getView() == null;
    }

    public static boolean isActivityGone(FragmentActivity activity) {
        return isActivityInvalid(activity);
    }

    /** Opens the guides screen as the new root of the task. */
    public static void openGuides(FragmentActivity activity) {
        if (isActivityInvalid(activity)) {
            return;
        }
        android.content.Intent intent = new android.content.Intent();
        // The activity is named by a string, so this class does not need its type.
        intent.setClassName(activity, "com.velbevik.view.container.GuidesActivity");
        // NEW_TASK with CLEAR_TASK removes every activity from the task, so the guides screen
        // becomes its root. finish then ends the calling activity too.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** Int argument, -1 when absent. */
    public static int getInt(android.os.Bundle args, String key) {
        // A stored -1 cannot be told apart from a missing key.
        return args == null ? -1 : args.getInt(key, -1);
    }

    public static int getIntArg(android.os.Bundle args, String key) {
        return getInt(args, key);
    }

    public static boolean getBooleanArg(android.os.Bundle args, String key) {
        // False when the bundle is null or the key is missing.
        return args != null && args.getBoolean(key, false);
    }

    public static String getStringArg(android.os.Bundle args, String key) {
        return args == null ? null : args.getString(key);
    }

    /**
     * The app injects no members into its fragments: the services they need are fetched from
     * their activity with {@link #getService}. Kept as the fragments' single entry point.
     */
    public static void injectMembers(Fragment fragment) {
    }

    /** The activity-scoped service (a ViewModel) of the given class, created on first use. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object getService(Class serviceClass, FragmentActivity activity) {
        // For the same activity and class, this returns the same instance until the activity is
        // finally destroyed.
        return new androidx.lifecycle.ViewModelProvider(activity).get(serviceClass);
    }

    /** The fragment-scoped view model of the given class. */
    public static <T extends androidx.lifecycle.ViewModel> T getViewModel(Class<T> modelClass, Fragment fragment) {
        // Scoped to the fragment, so the model is cleared together with the fragment, not with its
        // activity.
        return new androidx.lifecycle.ViewModelProvider(fragment).get(modelClass);
    }

    /** Registers an activity-result launcher for the factory's contract and callback. */
    public static launcher.ResultLauncher registerLauncher(settingslisteners.ResultCallbackFactory factory, Fragment fragment) {
        // The factory serves as both the contract's source and the result callback.
        // registerForActivityResult has to be called before the fragment is created, so this has
        // to run during initialization, onAttach or onCreate.
        return new launcher.ResultLauncher(fragment.registerForActivityResult(factory.getContract(), factory));
    }

    public static void unregister(launcher.ResultLauncher launcher) {
        if (launcher != null) {
            launcher.unregister();
        }
    }

    /** The context of a screen: a fragment's (null when detached) or the activity itself. */
    public static Context getContext(androidx.lifecycle.LifecycleOwner owner) {
        // Fragment is tested first because a fragment is not a Context; an activity is one.
        if (owner instanceof Fragment) {
            return ((Fragment) owner).getContext();
        }
        return owner instanceof Context ? (Context) owner : null;
    }

    /** The manager a screen shows its dialogs in: a fragment's parent manager (null when not added) or the activity's. */
    public static androidx.fragment.app.FragmentManager getFragmentManager(androidx.lifecycle.LifecycleOwner owner) {
        if (owner instanceof Fragment) {
            Fragment fragment = (Fragment) owner;
            // getParentFragmentManager throws when the fragment is not associated with a manager,
            // so a fragment that is not added gets null instead.
            return fragment.isAdded() ? fragment.getParentFragmentManager() : null;
        }
        if (owner instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) owner;
            // A destroyed activity gives null instead of its manager.
            return activity.isDestroyed() ? null : activity.getSupportFragmentManager();
        }
        return null;
    }

    /** Asks for the permissions through a launcher registered for a multiple-permissions request. */
    public static void requestPermissions(String[] permissions, launcher.ResultLauncher launcher) {
        // Does nothing when no launcher was registered.
        if (launcher != null) {
            launcher.launch(permissions);
        }
    }

    /** Starts the intent through a launcher registered for an activity result; nothing without both. */
    public static void launch(android.content.Intent intent, launcher.ResultLauncher launcher) {
        if (intent != null && launcher != null) {
            launcher.launch(intent);
        }
    }

    // ---- members used by app/actions/ActionHandler and app/ui/MultiCallback ----

    /** True when the activity can no longer show anything (missing, finishing or destroyed). */
    public static boolean isUnusable(FragmentActivity activity) {
        return isActivityInvalid(activity);
    }

    /** True when the fragment is gone: not added, detached, or its activity is invalid. */
    public static boolean isGone(Fragment fragment) {
        return isFragmentInvalid(fragment);
    }

    /**
     * The time of the last allowed launch, on the elapsedRealtime clock; 0 means none yet. It is
     * static, so one double-tap window covers all activities, and it is only touched inside the
     * synchronized method.
     */
    private static long lastLaunchAt;

    /**
     * True when another screen was started from a menu less than a second ago (a double tap), or
     * the activity is leaving; otherwise the launch is recorded and false returned.
     */
    public static synchronized boolean isLaunchBlocked(FragmentActivity activity) {
        if (isActivityInvalid(activity)) {
            return true;
        }
        long now = android.os.SystemClock.elapsedRealtime();
        // elapsedRealtime is not affected by changes to the wall clock. Example: with the last
        // launch at 5000 ms, a tap at 5600 is blocked (600 < 1000), while one at 6200 passes and
        // is recorded. A blocked tap does not move the time, so the second always counts from the
        // last allowed launch.
        if (lastLaunchAt != 0 && now - lastLaunchAt < 1000) {
            return true;
        }
        lastLaunchAt = now;
        return false;
    }

    /**
     * Remembers the trip to sign in to again: its title and main destination id, kept in the
     * "login_info" preferences (written at once when commitNow).
     */
    public static void saveLoginInfo(String tripTitle, Integer destinationId, boolean commitNow, Context context) {
        // Uses the application context, so the write does not depend on the calling screen. A null
        // title is stored as "" and a null id as -1.
        android.content.SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences("login_info", Context.MODE_PRIVATE).edit()
                .putString("trip_title", tripTitle == null ? "" : tripTitle)
                .putInt("destination_id", destinationId == null ? -1 : destinationId);
        if (commitNow) {
            // commit writes to disk before returning; apply updates memory at once and writes in
            // the background.
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /** Same as {@link #getStringArg(android.os.Bundle, String)}. */
    public static String getStringArgument(android.os.Bundle args, String key) {
        return getStringArg(args, key);
    }

    /** The fragment's context, null when it is not attached. */
    public static Context getContextOrNull(Fragment fragment) {
        return getContext(fragment);
    }

    // ----- used by app.trip.query.TripQueries -----

    /** Inflates the layout without a parent. */
    public static View inflateView(int layoutId, Context context) {
        // With a null root, the layout params declared on the layout's root element are dropped.
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    /** Same as {@link #inflateView}. */
    public static View inflateLayout(int layoutId, Context context) {
        return inflateView(layoutId, context);
    }

    /** True when the fragment is not attached to an activity (or is being removed). */
    public static boolean isFragmentDetached(Fragment fragment) {
        // Unlike isFragmentInvalid, this checks isRemoving but not isDetached or whether the
        // activity is destroyed.
        return fragment == null || !fragment.isAdded() || fragment.isRemoving() || fragment.getActivity() == null;
    }

    /** True while the trip sync (GuideUtils' unique travel work) is queued or running. */
    public static boolean hasPendingSync(FragmentActivity activity) {
        if (activity == null) {
            return false;
        }
        try {
            // The unique work name is GuideUtils' class name with "::2009_2001" added. get()
            // blocks the calling thread until WorkManager answers.
            java.util.List<androidx.work.WorkInfo> infos = androidx.work.WorkManager.getInstance(activity.getApplicationContext())
                    .getWorkInfosForUniqueWork(app.util2.GuideUtils.class.getName().concat("::2009_2001")).get();
            for (androidx.work.WorkInfo info : infos) {
                // isFinished is true only for succeeded, failed and cancelled work, so enqueued,
                // blocked or running work counts as pending.
                if (!info.getState().isFinished()) {
                    return true;
                }
            }
        } catch (Exception | LinkageError e) {
            // Any failure, including WorkManager classes missing at run time (a LinkageError),
            // counts as no pending sync.
            return false;
        }
        return false;
    }

    /**
     * Writes a server voyage ({"voyage": {"transports", "destinations", "accommodations", "activities",
     * "cruises", "visits"}}) into the trip item rows of the voyage for the role: ZTI_TRANSPORT (with the
     * traveller's user infos), ZTI_DESTINATION (with its guide, map packages and map box; the first is the
     * role's current one), each stay as a place with its ZACCOMMODATION / ZTI_ACCOMMODATION rows and
     * main-screen visit, ZTI_ACTIVITY and ZTI_CRUISE (item JSON encrypted in ZDATA), and their ZTI_RELATION
     * links; transports and stays keep their virtual-card flag ("has_vc"). The itinerary's visits go in
     * ZVISIT, linked by ZTI_VISIT_RELATION. With replaceLinks the role's old links, user infos and visits
     * are removed first.
     * Returns -10 when merged, -1 when the body holds no voyage, -2 on a database error.
     */
    public static int fetchAndMerge(int voyageId, com.velbevik.dao.model.container.travel.TravelRoles role,
                                    boolean replaceLinks, org.json.JSONObject body, app.callback.ResultCallback callback,
                                    SqlDatabase db) {
        // A null body, or a body without a "voyage" object, returns -1 before the database is
        // touched.
        org.json.JSONObject voyage = body == null ? null : body.optJSONObject("voyage");
        if (voyage == null) {
            return -1;
        }
        // The voyage and role ids, in that order, as arguments for the deletes below.
        String[] link = {String.valueOf(voyageId), String.valueOf(role.id)};
        // Everything below is one transaction: either all the rows are written or, on a failure,
        // none.
        db.beginTransaction();
        try {
            if (replaceLinks) {
                db.delete("ZTI_RELATION", "zvoyageid=? and ZTRIPROLEID=?", link);
                db.delete("ZTI_USER_INFO", "ZTRAVELID=? and ZTRIPROLEID=?", link);
                db.delete("ZTI_VISIT_RELATION", "ZVOYAGEID=? and ZTRIPROLEID=?", link);
                // Removes visits that no relation points to any more. ifnull(…, 0) keeps a NULL
                // ZVISITPK out of the NOT IN list; in SQL, one NULL there would make NOT IN match
                // no row, so nothing would be deleted.
                db.delete("ZVISIT", "Z_PK NOT IN (SELECT ifnull(ZVISITPK, 0) FROM ZTI_VISIT_RELATION)");
            }
            // The trip's start, passed along as a one-element array to dayNumber and to
            // insertTripsItem.
            java.time.LocalDateTime[] trip = {app.time.DateUtils.parseLocalDateTime(voyage.optString("start_date"))};
            org.json.JSONArray transports = voyage.optJSONArray("transports");
            for (int i = 0; transports != null && i < transports.length(); i++) {
                org.json.JSONObject item = transports.optJSONObject(i);
                // Entries that are not objects, or whose id is missing (read as -1) or 0, are
                // skipped.
                if (item == null || item.optInt("id", -1) < 1) {
                    continue;
                }
                android.content.ContentValues values = new android.content.ContentValues();
                values.put("ZID", item.optInt("id"));
                values.put("ZVOYAGEID", voyageId);
                values.put("ZTRANSPORT_TYPE", item.optString("transport_type"));
                values.put("ZDEPARTURE_IATA", item.optString("departure_iata"));
                values.put("ZARRIVAL_IATA", item.optString("arrival_iata"));
                values.put("ZDEPARTURE_CITY", item.optString("departure_city"));
                values.put("ZARRIVAL_CITY", item.optString("arrival_city"));
                values.put("ZAIRLINE_COMPANY", item.optString("airline_company"));
                values.put("ZSTARTDATE", app.time.DateUtils.parseEpochSecond(item.optString("start_date")));
                values.put("ZENDDATE", app.time.DateUtils.parseEpochSecond(item.optString("end_date")));
                // is_linked counts as true when absent; has_vc as false.
                values.put("ZISLINKED", item.optBoolean("is_linked", true) ? 1 : 0);
                values.put("ZHASVC", item.optBoolean("has_vc") ? 1 : 0);
                // The whole transport JSON is also kept, encrypted through the database's
                // columnDecoder.
                values.put("ZDATA", db.columnDecoder.encrypt(item.toString()));
                mergeItem("ZTI_TRANSPORT", item.optInt("id"), values,
                        com.velbevik.dao.model.container.travel.TravelItemType.TRANSPORT, voyageId, role, db);
                // This is a plain insert, so each merge adds another user-info row for the
                // transport; only replaceLinks removes the earlier ones. user_infos defaults to
                // "{}" when absent.
                db.execSQL("INSERT INTO ZTI_USER_INFO (ZTRAVELID, ZTRIPITEMID, ZTRIPROLEID, ZTRIPTYPEID, ZDATA) VALUES (?, ?, ?, 2, ?)",
                        new Object[]{voyageId, item.optInt("id"), role.id, db.columnDecoder.encrypt(item.optString("user_infos", "{}"))});
            }
            org.json.JSONArray destinations = voyage.optJSONArray("destinations");
            for (int i = 0; destinations != null && i < destinations.length(); i++) {
                org.json.JSONObject item = destinations.optJSONObject(i);
                if (item == null || item.optInt("id", -1) < 1) {
                    continue;
                }
                android.content.ContentValues values = new android.content.ContentValues();
                values.put("ZID", item.optInt("id"));
                values.put("ZVOYAGEID", voyageId);
                values.put("ZGUIDESKU", item.optString("guide_sku"));
                // A missing coordinate is stored as -500.
                values.put("ZLATITUDE", item.optDouble("latitude", -500));
                values.put("ZLONGITUDE", item.optDouble("longitude", -500));
                values.put("ZSTARTDATE", app.time.DateUtils.parseEpochSecond(item.optString("start_date")));
                values.put("ZENDDATE", app.time.DateUtils.parseEpochSecond(item.optString("end_date")));
                // The destination's day of the trip, computed from its own start and the trip's
                // start.
                values.put("ZDAYNUMBER", helpers.AppUtils.dayNumber(app.time.DateUtils.parseLocalDateTime(item.optString("start_date")), trip));
                values.put("ZGUIDEID", item.optInt("guide_id", -1));
                // A missing guide_name is stored as null; a missing guide_id as -1, which
                // fillDestinationGuides later treats as having no guide.
                values.put("ZGUIDENAME", item.optString("guide_name", null));
                // Stored as given; getOfflinePackageName later reads the part before the first
                // comma.
                values.put("ZSKPKG", item.optString("map_packages"));
                mergeItem("ZTI_DESTINATION", item.optInt("id"), values,
                        com.velbevik.dao.model.container.travel.TravelItemType.DESTINATION, voyageId, role, db);
                org.json.JSONObject box = item.optJSONObject("bounding_box");
                if (box != null) {
                    android.content.ContentValues bounds = new android.content.ContentValues();
                    bounds.put("ZMODELTYPE", "Destination");
                    bounds.put("ZMODELID", item.optInt("id"));
                    // optDouble without a fallback gives NaN for a missing key, so the center can
                    // be NaN even when the box exists.
                    bounds.put("ZCENTERLATITUDE", item.optDouble("latitude"));
                    bounds.put("ZCENTERLONGITUDE", item.optDouble("longitude"));
                    for (String column : new String[]{"MINLATITUDE", "MAXLATITUDE", "MINLONGITUDE", "MAXLONGITUDE", "MINZOOM"}) {
                        // Each JSON key is the lower-cased column name: "MINZOOM" is read from
                        // "minzoom" and stored as "ZMINZOOM".
                        bounds.put("Z" + column, box.optDouble(column.toLowerCase(java.util.Locale.ROOT)));
                    }
                    // The model type is fixed in the where clause, so each destination has at most
                    // one box row of its own.
                    upsert("ZBOUNDINGBOX", "ZMODELTYPE='Destination' and ZMODELID=?", item.optInt("id"), bounds, db);
                }
                // The first array entry becomes the role's current destination; if that entry was
                // skipped above, no destination is set as current.
                if (i == 0) {
                    db.execSQL("UPDATE ZTI_TRIPROLE_RELATION SET ZCURRENT_DESTINATIONID=? WHERE ZVOYAGEID=? and ZTRIPROLEID=?",
                            new Object[]{item.optInt("id"), voyageId, role.id});
                }
            }
            // Runs after all destinations are written, so the new rows that lack a guide id can
            // take one from ZGUIDE.
            fillDestinationGuides(db);
            org.json.JSONArray stays = voyage.optJSONArray("accommodations");
            for (int i = 0; stays != null && i < stays.length(); i++) {
                org.json.JSONObject item = stays.optJSONObject(i);
                android.content.ContentValues values = new android.content.ContentValues();
                values.put("ZIDMTRIP", item.optInt("id"));
                values.put("ZNAME", item.optString("name"));
                values.put("ZPOI", item.optInt("id"));
                values.put("ZVOYAGEID", voyageId);
                // The stay's row in ZACCOMMODATION is found by its id; ZPOI points at the place
                // row with that same id.
                upsert("ZACCOMMODATION", "ZIDMTRIP=?", item.optInt("id"), values, db);
                // The same values are reused for the place row: the two columns that only
                // ZACCOMMODATION has are dropped, and share id 0 and the coordinates are added.
                values.remove("ZPOI");
                values.remove("ZVOYAGEID");
                values.put("ZIDSHARE", 0);
                values.put("ZLATITUDE", item.optDouble("latitude"));
                values.put("ZLONGITUDE", item.optDouble("longitude"));
                upsert("ZPOI", "ZIDSHARE=0 and ZIDMTRIP=?", item.optInt("id"), values, db);
                // Cleared again, so ZTI_ACCOMMODATION gets only the virtual-card flag besides what
                // insertItem writes.
                values.clear();
                values.put("ZHASVC", item.optBoolean("has_vc") ? 1 : 0);
                insertItem("ZTI_ACCOMMODATION", item, values,
                        com.velbevik.dao.model.container.travel.TravelItemType.ACCOMMODATION, voyageId, role, trip, db);
                // Copies whatever values holds under "zstartdate" and "zenddate" after insertItem.
                // ContentValues keys are case-sensitive, so a key missing under that spelling
                // gives null.
                db.execSQL("UPDATE ZACCOMMODATION SET ZSTARTDATE=?, ZENDDATE=? WHERE ZIDMTRIP=?",
                        new Object[]{values.get("zstartdate"), values.get("zenddate"), item.optInt("id")});
                values.clear();
                // The main-screen visit names the same place by its id, with share id 0.
                values.put("ZPOIIDMTRIP", item.optInt("id"));
                values.put("ZPOIIDSHARE", 0);
                insertItem("ZTI_MAINSCREENVISIT", item, values,
                        com.velbevik.dao.model.container.travel.TravelItemType.MAIN_SCREEN_VISIT, voyageId, role, trip, db);
            }
            org.json.JSONArray activities = voyage.optJSONArray("activities");
            for (int i = 0; activities != null && i < activities.length(); i++) {
                // Each activity and each cruise gets a fresh, empty ContentValues, so no column
                // carries over from one item to the next.
                insertItem("ZTI_ACTIVITY", activities.optJSONObject(i), new android.content.ContentValues(),
                        com.velbevik.dao.model.container.travel.TravelItemType.ACTIVITY, voyageId, role, trip, db);
            }
            org.json.JSONArray cruises = voyage.optJSONArray("cruises");
            for (int i = 0; cruises != null && i < cruises.length(); i++) {
                insertItem("ZTI_CRUISE", cruises.optJSONObject(i), new android.content.ContentValues(),
                        com.velbevik.dao.model.container.travel.TravelItemType.CRUISE, voyageId, role, trip, db);
            }
            // the itinerary's visits, in the user's main itinerary (the one the upload sends), each naming its place by its ids
            org.json.JSONArray visits = voyage.optJSONArray("visits");
            for (int i = 0; visits != null && i < visits.length(); i++) {
                org.json.JSONObject item = visits.optJSONObject(i);
                android.content.ContentValues values = new android.content.ContentValues();
                // Every visit goes into the trip whose pk DestinationStore.load(true, db) returns.
                values.put("ZTRIP", app.data.DestinationStore.load(true, db).pk);
                values.put("ZDAYNUMBER", item.optInt("day_number"));
                values.put("ZORDERINPERIOD", item.optInt("order_in_period"));
                values.put("ZPERIODTYPE", item.optInt("period_type_id"));
                values.put("ZPOI", item.optInt("poi_id"));
                values.put("ZPOIIDSHARE", item.optInt("user_poi_id"));
                values.put("ZPOIIDLOCAL", item.optString("poi_local_id"));
                values.put("ZCOMMENTS", item.optString("comments", null));
                // The id of the new ZVISIT row becomes ZVISITPK, which links the visit to this
                // voyage and role; the cleanup in the replaceLinks step relies on that link.
                db.execSQL("INSERT INTO ZTI_VISIT_RELATION (ZVOYAGEID, ZTRIPROLEID, ZVISITPK) VALUES (?, ?, ?)",
                        new Object[]{voyageId, role.id, db.insert("ZVISIT", values)});
            }
            // Only reached when no exception was thrown; endTransaction in finally then commits,
            // and otherwise rolls back.
            db.setTransactionSuccessful();
        } catch (RuntimeException e) {
            // A runtime failure, such as an SQLException, rolls the whole merge back, and -2 is
            // returned after the finally block ends the transaction.
            return -2;
        } finally {
            db.endTransaction();
        }
        // -10 means the voyage was merged.
        return -10;
    }

    private static void mergeItem(String table, int id, android.content.ContentValues values,
                                  com.velbevik.dao.model.container.travel.TravelItemType type, int voyageId,
                                  com.velbevik.dao.model.container.travel.TravelRoles role, SqlDatabase db) {
        // The item row is updated or inserted by its id. A link is then added only when none
        // exists for this voyage, role, item and type, so merging the same voyage twice adds no
        // duplicate links.
        upsert(table, "ZID=?", id, values, db);
        String[] args = {String.valueOf(voyageId), String.valueOf(role.id), String.valueOf(id), String.valueOf(type.id)};
        try (Cursor cursor = db.rawQuery("select z_pk from ZTI_RELATION where zvoyageid=? and ZTRIPROLEID=? and ZTRIPITEMID=? and ZTRIPTYPEID=?", args)) {
            if (cursor != null && cursor.moveToFirst()) {
                return;
            }
        }
        android.content.ContentValues relation = new android.content.ContentValues();
        relation.put("zvoyageid", voyageId);
        relation.put("ZTRIPROLEID", role.id);
        relation.put("ZTRIPITEMID", id);
        relation.put("ZTRIPTYPEID", type.id);
        db.insert("ZTI_RELATION", relation);
    }

    /**
     * A destination the server gives no guide for takes the guide of its sku on the device (the
     * trip sync and the guides download run side by side: whichever ends last fills it). Returns
     * how many destinations got their guide.
     */
    public static int fillDestinationGuides(SqlDatabase db) {
        // The subqueries match each destination's own ZGUIDESKU against ZGUIDE. Only rows with a
        // null, zero or negative guide id and a sku known in ZGUIDE change. The compiled statement
        // is closed when the block ends.
        try (android.database.sqlite.SQLiteStatement update = db.getDatabase().compileStatement("UPDATE ZTI_DESTINATION SET"
                + " ZGUIDEID=(SELECT ZIDMTRIP FROM ZGUIDE WHERE ZSKU=ZGUIDESKU), ZGUIDENAME=(SELECT ZNAME FROM ZGUIDE WHERE"
                + " ZSKU=ZGUIDESKU) WHERE ifnull(ZGUIDEID,0)<1 AND ZGUIDESKU IN (SELECT ZSKU FROM ZGUIDE)")) {
            return update.executeUpdateDelete();
        }
    }

    /** Updates the table's row with the id (where names it), else inserts the values. */
    private static void upsert(String table, String where, int id, android.content.ContentValues values, SqlDatabase db) {
        // Every row matching where is updated; only when none matches is a new row inserted with
        // the same values.
        if (db.update(table, where, values, new String[]{String.valueOf(id)}) < 1) {
            db.insert(table, values);
        }
    }

    /** Writes the item anew as insertTripsItem does (day of the trip, JSON in ZDATA, extra values) and links it. */
    private static void insertItem(String table, org.json.JSONObject item, android.content.ContentValues values,
                                   com.velbevik.dao.model.container.travel.TravelItemType type, int voyageId,
                                   com.velbevik.dao.model.container.travel.TravelRoles role, java.time.LocalDateTime[] trip,
                                   SqlDatabase db) {
        // The old row is deleted first, so the item is written anew rather than merged;
        // mergeItem's upsert then updates that new row.
        db.delete(table, "ZID=?", new String[]{item.optString("id")});
        app.trip.data.TripQueries.insertTripsItem(true, voyageId, item.optInt("id"), trip, item, item, table, values, db);
        mergeItem(table, item.optInt("id"), values, type, voyageId, role, db);
    }

    /** The activity-scoped view model of the class (created on first use). */
    public static Object obtain(Class<? extends androidx.lifecycle.ViewModel> modelClass, FragmentActivity activity) {
        // The same lookup as getService, but it only accepts ViewModel subclasses.
        return new androidx.lifecycle.ViewModelProvider(activity).get(modelClass);
    }
}
