/*
 * Static helpers for account calls, background work, local database updates, menu binding, weather
 * requests and tracing. Account calls serialize a JSON payload to UTF-8, encrypt it with a key
 * built from three string resources and send it Base64-encoded in the X-mTrip-Dict header. Login
 * runs buildLoginRequest, then verifyLogin, then saveUserSession, which stores the profile,
 * groups, ancillaries and journal ownership. saveExcludedPois resolves skus to guide ids with
 * collectGuideIds and lets restoreExcludedPois reset visibility before it writes the new exclusion
 * rows. Work helpers start or cancel WorkManager jobs by unique name or worker id, and the class
 * also implements ProgressSink with abstract font and motion callbacks.
 */
package app.util2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.os.Trace;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkManager;

import analytics.ActionLog;
import callbacks.IndexedCallback;
import androidx.core.util.Preconditions;
import com.acis.guides.R;
import com.velbevik.dao.model.container.travel.TravelListUtils;
import com.velbevik.view.browse.list.favorite.workers.FavoriteLoadWorker;
import com.velbevik.view.browse.list.favorite.workers.FavoriteSaveWorker;
import com.velbevik.view.expense.workers.ExpenseWorker;
import com.velbevik.workers.BaseWorker;
import com.velbevik.workers.app.CancelDownloadWorker;
import com.velbevik.workers.app.DeleteTravelDataWorker;
import com.velbevik.workers.app.DownloadWorker;
import com.velbevik.workers.app.LoadSuggestedItineraryWorker;
import com.velbevik.workers.app.NotificationBindingWorker;
import com.velbevik.workers.app.SaveItineraryWorker;
import com.velbevik.workers.app.SyncGuideWorker;
import com.velbevik.workers.app.SyncJournalPictureWorker;
import com.velbevik.workers.app.SyncJournalWorker;
import com.velbevik.workers.app.SyncUserReviewWorker;
import com.velbevik.workers.travel.EventVisitWorker;
import com.velbevik.workers.travel.FlightAlarmWorker;
import com.velbevik.workers.travel.PeriodicTripSyncWorker;
import com.velbevik.workers.travel.ScheduledNotificationWorker;
import com.velbevik.workers.travel.TravelWorker;
import com.velbevik.workers.travel.UserReviewWorker;

import androidx.core.content.ContextCompat;
import config.ApiConfig;
import app.util.MapAppUtils;
import db.BatchWriter;
import db.ColumnSets;
import app.util5.SqlDatabase;
import db.SqlJoins;
import kotlinx.coroutines.Deferred;

import com.google.common.util.concurrent.ListenableFuture;
import entries.ExcludedPoi;
import fetch.FetchResult;
import listenable.DeferredFutureTask;
import menu.MenuCallback;
import menuclick.MenuItemClickListener;
import menuitems.MenuEntry;
import motion.MotionState;
import network.HttpClient;
import network.HttpHeader;
import network.HttpResponse;
import netutil.NetworkUtils;
import android.util.Pair;
import progress.ProgressSink;
import push.PushNotifications;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import settings.AlarmScheduler;
import settings.AppSettings;
import workstate.RunState;
import tasks.UserSessionTask;
import app.text.PathBuilder;
import common.AnalyticsTracker;
import utils.Base64Utils;
import app.common.DeviceInfo;
import tools.FontProvider;
import app.common.CryptoUtils;
import common.StringUtils;
import app.common.LocationChecks;
import tools.LoginTracker;
import app.common.AuthHelper;
import user.AncillaryStore;
import user.GroupInfo;
import app.common.UserProfile;
import weather.LocationMode;
import weather.WeatherType;
import weatherlocation.WeatherLocation;
import weatherquery.WeatherArgs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.builders.SetBuilder;

/**
 * Abstract only because of the three callback methods at the end; every helper is static and can
 * be called without an instance.
 */
public abstract class GuideUtils implements ProgressSink {
    /**
     * Reflection results cached by isTraceEnabled below API 29; both fields are filled together
     * the first time the method is null.
     */
    public static long traceTagApp;
    public static Method isTagEnabledMethod;

    /**
     * True only when the caller runs on the thread that owns the main looper, which is the UI
     * thread.
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Returns the HTTP status code of the request, or -1 when building the payload, encrypting it
     * or executing the call throws, since every Throwable is swallowed.
     */
    public static int resendUserConfirmation(Context context, String email) {
        int responseCode = -1;
        try {
            String url = ApiConfig.baseUrl + "/resend_user_confirmation";
            JSONObject payload = new JSONObject();
            payload.put("device_type", DeviceInfo.get(context).deviceType);
            payload.put("udid", DeviceInfo.getUdid(context));
            payload.put("guide_id", 651);
            payload.put("email", email);
            // The whole JSON text is encrypted, so the server must decrypt the header before it
            // can read any field.
            byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
            byte[] encrypted = CryptoUtils.encryptBytes(CryptoUtils.buildKey(context.getString(R.string.GNVBOAKREWQGTEQO_sk),
                    context.getString(R.string.GNVBOAKREWQGTEQO_em),
                    context.getString(R.string.GNVBOAKREWQGTEQO_ss)), bytes);
            Request.Builder builder = HttpClient.newRequest();
            builder.url(url);
            // The encrypted payload travels in a header, not in a body, so the request needs no
            // body.
            builder.header("X-mTrip-Dict", Base64Utils.encode(encrypted));
            Request request = builder.build();
            try {
                OkHttpClient client = NetworkUtils.createClient(60000L, 60000L);
                Response response = client.newCall(request).execute();
                try {
                    responseCode = response.code();
                } finally {
                    response.close();
                }
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
        ActionLog log = new ActionLog();
        log.putString("action", "Resend password");
        log.putInt(responseCode, "response_code");
        log.putString("method", "Resend password");
        // Only the analytics tracker is flushed here; the log built above is not passed to it.
        AnalyticsTracker.flush(context);
        return responseCode;
    }

    /**
     * Runs a full travel sync with documents, expenses, forced download and the add-item flag all
     * on, and with the REPLACE policy, so any sync already queued under the shared name is
     * replaced.
     */
    public static WorkContinuation scheduleTripSync(Context context, boolean downloadTripList) {
        return scheduleTravelSync(true, true, true, true, false, downloadTripList, true, context);
    }

    /**
     * guideIds is a comma-separated id list placed straight into three statements. The first
     * update unhides active excluded POIs whose category belongs to the guide's subject
     * configuration. The second hides those whose category is outside it. Then the guide's
     * exclusion rows are deleted.
     */
    public static void restoreExcludedPois(String guideIds, SqlDatabase db) {
        db.execSql(TravelListUtils.concat5("update zpoi set zhidden=0 where  zhidden=1 and zpoi.zidmtrip in( select ZEXCLUDEDPOI.ZPOIID from ZEXCLUDEDPOI  where    ZEXCLUDEDPOI.ZGUIDEID in (",
                guideIds,
                ")  AND ZPOI.ZISACTIVE = 1   AND zpoi.ZHIDDEN  = 1    AND zpoi.zcategory IN (                SELECT zsubjectconfcategoryitem.ZCATEGORY                  FROM ZGUIDE                   LEFT JOIN zsubjectconfcategoryitem ON zsubjectconfcategoryitem.zsubjectconf = zguide.zsubjectconf                 WHERE ZGUIDE.ZIDMTRIP in(",
                guideIds, ")            ) ) "), null);
        // The StringBuilder argument holds the opening of the update statement; the two string
        // arguments hold its category filter and closing parentheses.
        db.execSql(PathBuilder.joinPath(") )  and zpoi.zidmtrip>0  AND ZPOI.ZISACTIVE = 1  AND zpoi.ZHIDDEN  = 0  and zpoi.zcategory not in  (               SELECT zsubjectconfcategoryitem.ZCATEGORY                FROM ZGUIDE                     left join zsubjectconfcategoryitem on zsubjectconfcategoryitem.zsubjectconf=zguide.zsubjectconf                 WHERE ZGUIDE.ZIDMTRIP in(",
                guideIds, ") )",
                new StringBuilder("update zpoi set zhidden=1 where  zhidden=0 and zpoi.zidmtrip in( select ZEXCLUDEDPOI.ZPOIID from ZEXCLUDEDPOI  where    ZEXCLUDEDPOI.ZGUIDEID in (")
                .append(guideIds)), null);
        // Clearing the old rows here means that only the rows saveExcludedPois writes next remain
        // for these guides.
        db.delete("ZEXCLUDEDPOI", " ZEXCLUDEDPOI.ZGUIDEID in(" + guideIds + ")", null);
    }

    /**
     * Parses response.body as JSON and copies its fields into the stored profile. Missing string
     * fields become empty strings, and a missing id becomes 0. An existing session's user data is
     * cleared first, so values from a previous user are not kept. With a null db only the profile,
     * the push task and the analytics id are handled.
     */
    public static void saveUserSession(HttpResponse response, SqlDatabase db, Context context) throws JSONException {
        if (AuthHelper.hasSession(context)) {
            AppSettings.clearUserData(context);
        }
        UserProfile session = AuthHelper.getInstance(context).loadProfile(context);
        JSONObject json = new JSONObject((String) response.body);
        session.authToken = json.optString("authentication_token");
        session.phone = json.optString("phone");
        session.firstName = json.optString("first_name");
        session.lastName = json.optString("last_name");
        session.setUsername(context, json.optString("username"));
        session.email = json.optString("email");
        session.urlName = json.optString("urlname");
        session.avatarUrl = json.optString("avatar");
        session.metadata = json.optString("metadata");
        session.needResetPassword = json.optBoolean("need_reset_password");
        session.id = json.optInt("id");
        session.identifier = json.optString("identifier");
        session.status = 2;
        // A missing array gives null here, and it is passed on to saveGroups unchanged.
        JSONArray groups = json.optJSONArray("group_infos_array");
        if (db != null) {
            GroupInfo.saveGroups(groups, session.id, db);
        }
        AuthHelper.getInstance(context).saveProfile(session, context);
        PushNotifications.runAsync(new UserSessionTask(session, 3), context);
        // The database steps below need a database; without one only the session is kept.
        if (db == null) {
            AnalyticsTracker.setUserId(context, String.valueOf(session.id));
            return;
        }
        if (json.has("ancillaries")) {
            // The group id defaults to 0 when the response has no group_id.
            AncillaryStore.saveAncillaries(json.optJSONArray("ancillaries"), json.optInt("group_id"), new IndexedCallback(26), db);
        }
        // ifnull makes a NULL user id count the same as -1, so every journal without an owner is
        // given to the signed-in user.
        db.execSql(" update ZJOURNAL  set  ZUSERID=" + session.id + " where  ifnull(ZUSERID,-1)=-1 ", null);
        AnalyticsTracker.setUserId(context, String.valueOf(session.id));
    }

    /**
     * Same request scheme as resendUserConfirmation with a different endpoint. Failures after the
     * request is built are logged, while failures while building it are swallowed. Returns -1 when
     * no response arrived.
     */
    public static int sendPasswordReset(Context context, String email) {
        int responseCode = -1;
        try {
            String url = ApiConfig.baseUrl + "/send_reset_password";
            JSONObject payload = new JSONObject();
            payload.put("device_type", DeviceInfo.get(context).deviceType);
            payload.put("udid", DeviceInfo.getUdid(context));
            payload.put("email", email);
            payload.put("guide_id", 651);
            byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
            byte[] encrypted = CryptoUtils.encryptBytes(CryptoUtils.buildKey(context.getString(R.string.GNVBOAKREWQGTEQO_sk),
                    context.getString(R.string.GNVBOAKREWQGTEQO_em),
                    context.getString(R.string.GNVBOAKREWQGTEQO_ss)), bytes);
            Request.Builder builder = HttpClient.newRequest();
            builder.url(url);
            builder.header("X-mTrip-Dict", Base64Utils.encode(encrypted));
            Request request = builder.build();
            try {
                OkHttpClient client = NetworkUtils.createClient(60000L, 60000L);
                Response response = client.newCall(request).execute();
                try {
                    responseCode = response.code();
                } finally {
                    response.close();
                }
            } catch (Throwable e) {
                StringUtils.logException(e, true);
            }
        } catch (Throwable ignored) {
        }
        ActionLog log = new ActionLog();
        log.putString("action", "Reset password");
        log.putInt(responseCode, "response_code");
        log.putString("method", "Reset password");
        AnalyticsTracker.flush(context);
        return responseCode;
    }

    /**
     * Cancels each travel, download, sync and favorite worker by its id, cancels the alarm for
     * 2002, drops pending network calls, and then queues CancelDownloadWorker. A null context
     * returns at once. Any exception stops the sequence silently, so the workers after the failing
     * step stay scheduled.
     */
    public static void cancelAllWork(boolean shouldRefreshLayout, LifecycleOwner owner, Observer observer, Context context) {
        if (context == null) {
            return;
        }
        try {
            BaseWorker.cancel(2020, context, DownloadWorker.class);
            BaseWorker.cancel(2004, context, EventVisitWorker.class);
            BaseWorker.cancel(2006, context, FlightAlarmWorker.class);
            BaseWorker.cancel(2002, context, ScheduledNotificationWorker.class);
            AlarmScheduler.cancel(2002, -1L, context);
            BaseWorker.cancel(2003, context, UserReviewWorker.class);
            BaseWorker.cancel(2001, context, ExpenseWorker.class);
            BaseWorker.cancel(1268940, context, PeriodicTripSyncWorker.class);
            BaseWorker.cancel(2009, context, TravelWorker.class);
            BaseWorker.cancel(2005, context, FavoriteSaveWorker.class);
            BaseWorker.cancel(2007, context, FavoriteLoadWorker.class);
            BaseWorker.cancel(2012, context, DeleteTravelDataWorker.class);
            BaseWorker.cancel(2018, context, LoadSuggestedItineraryWorker.class);
            BaseWorker.cancel(2013, context, NotificationBindingWorker.class);
            BaseWorker.cancel(2019, context, SaveItineraryWorker.class);
            BaseWorker.cancel(2011, context, SyncGuideWorker.class);
            BaseWorker.cancel(2016, context, SyncJournalWorker.class);
            BaseWorker.cancel(20167, context, SyncJournalPictureWorker.class);
            BaseWorker.cancel(2014, context, SyncUserReviewWorker.class);
            NetworkUtils.cancelPendingCalls();
            Data.Builder data = new Data.Builder();
            data.putBoolean("shouldRefreshLayout", shouldRefreshLayout);
            // REPLACE keeps only the newest cleanup job when cancellation is requested several
            // times in a row.
            OneTimeWorkRequest work = BaseWorker.enqueueUnique(2022, false, "", CancelDownloadWorker.class, data.build(), false, ExistingWorkPolicy.REPLACE, context);
            // The observer is attached only when both owner and observer are given; with either
            // one null the work still runs unobserved.
            if (owner != null && observer != null) {
                WorkManager.getInstance(context).getWorkInfoByIdLiveData(work.getId()).observe(owner, observer);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * json maps each guide sku to an array of POI ids. The early return on an empty object keeps
     * restoreExcludedPois from resetting anything. Both loops stop once task.isRunning() turns
     * false; commit still runs for the entries already added. Any exception, including a bad id,
     * ends the method before commit.
     */
    public static void saveExcludedPois(RunState task, JSONObject json, SqlDatabase db) {
        if (json == null) {
            return;
        }
        try {
            Iterator<String> keys = json.keys();
            if (!keys.hasNext()) {
                return;
            }
            // collectGuideIds gets its own fresh iterator because keys is still needed for the
            // write loop.
            Pair guides = collectGuideIds(json.keys(), task, db);
            restoreExcludedPois((String) guides.first, db);
            BatchWriter writer = BatchWriter.create(db.context);
            while (keys.hasNext() && task.isRunning()) {
                String sku = keys.next();
                if (StringUtils.isEmpty(sku)) {
                    continue;
                }
                // A sku whose value is not an array gives null, and the inner loop's null check
                // then skips it.
                JSONArray poiIds = json.optJSONArray(sku);
                Integer guideIdValue = (Integer) ((HashMap) guides.second).get(sku);
                // skus without a local guide are skipped
                if (guideIdValue == null) {
                    continue;
                }
                int guideId = guideIdValue;
                for (int i = 0; poiIds != null && i < poiIds.length() && task.isRunning(); i++) {
                    ExcludedPoi entry = new ExcludedPoi();
                    entry.guideId = guideId;
                    Object value = poiIds.get(i);
                    int poiId;
                    // Numbers are truncated, e.g. 12.7 becomes 12. Strings such as "42" are
                    // parsed, and anything else throws a JSONException.
                    if (value instanceof Number) {
                        poiId = ((Number) value).intValue();
                    } else {
                        try {
                            poiId = Integer.parseInt(value.toString());
                        } catch (Exception e) {
                            throw new JSONException("Value " + value + " at " + i + " of type " + value.getClass().getName() + " cannot be converted to int", e);
                        }
                    }
                    entry.poiId = poiId;
                    writer.add(entry, false);
                }
            }
            writer.commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Okta sign-in sends only the token. Every other credential is empty, so buildLoginRequest
     * leaves those fields out, and the login type "okta" selects the password endpoint.
     */
    public static int loginWithOkta(String oktaToken, SqlDatabase db, FragmentActivity activity) {
        return login("", "", "", "", "", "", "", "okta", "", "", oktaToken, db, activity);
    }

    /**
     * Returns the server status with two remappings. Passwordless types (booking_id,
     * name_booking_id, birthday) turn a 202 or a confirmation-needed reply into 230 before the
     * success check. A saved profile that must reset its password turns the code into 240. Any
     * exception returns -1 and tracks the response code, or -501 when no response arrived.
     */
    public static int login(String email, String password, String firstName, String lastName, String bookingReference,
            String userId, String authToken, String loginType, String auth0Token, String azureToken, String oktaToken,
            SqlDatabase db, Context context) {
        HttpResponse response = null;
        int fallbackCode = -501;
        int code;
        try {
            JSONObject request = buildLoginRequest(email, password, firstName, lastName, bookingReference, userId,
                    authToken, auth0Token, azureToken, oktaToken, context);
            boolean withoutPassword = "booking_id".equalsIgnoreCase(loginType)
                    || "name_booking_id".equalsIgnoreCase(loginType)
                    || "birthday".equalsIgnoreCase(loginType);
            response = verifyLogin(loginType, request, context);
            if (withoutPassword && (response.code == 202 || response.needsConfirmation())) {
                response.code = 230;
            }
            if (response.isSuccessful()) {
                // buildLoginRequest clears the pending flag, so it is set again only when push
                // info was really sent and the login succeeded.
                if (request.has("push_notification_info")) {
                    AppSettings.setPushInfoPending(context, true);
                }
                saveUserSession(response, db, context);
                // the account has to choose a new password first
                if (AuthHelper.getInstance(context).loadProfile(context).needResetPassword) {
                    response.code = 240;
                }
            }
            code = response.code;
        } catch (Throwable e) {
            try {
                StringUtils.logException(e, true);
            } finally {
                if (response != null) {
                    response.isSuccessful();
                }
                LoginTracker.trackLogin(context, response != null ? response.code : fallbackCode, loginType);
            }
            return -1;
        }
        LoginTracker.trackLogin(context, code, loginType);
        return code;
    }

    /**
     * Wraps the Deferred in a DeferredFutureTask resolver and passes it through getFuture, so a
     * resolver failure fails the future instead of throwing.
     */
    public static ListenableFuture<Object> asListenableFuture(Deferred<?> deferred) {
        return getFuture(new DeferredFutureTask(deferred, "Deferred.asListenableFuture", 11));
    }

    /**
     * Every call uses the same unique name, built from the class name plus "::2009_2001", so only
     * one travel sync chain exists at a time. With replace false the KEEP policy leaves a pending
     * chain in place and the new inputs are dropped. The returned continuation has already been
     * enqueued.
     */
    public static WorkContinuation scheduleTravelSync(boolean syncDocument, boolean syncExpense, boolean forceDownload,
            boolean onAddItem, boolean keyAi3, boolean downloadTripList, boolean replace, Context context) {
        WorkManager scheduler = WorkManager.getInstance(context);
        String uniqueName = GuideUtils.class.getName().concat("::2009_2001");
        ExistingWorkPolicy policy = replace ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP;
        Data.Builder data = new Data.Builder();
        data.putBoolean("FORCE_DL", forceDownload);
        data.putBoolean("download_trip_list", downloadTripList);
        data.putBoolean("ON_ADD_ITEM", onAddItem);
        data.putBoolean("syncDocument", syncDocument);
        data.putBoolean("syncExpense", syncExpense);
        data.putBoolean("KEY_AI3", keyAi3);
        data.putBoolean("isPeriodWorker", false);
        WorkContinuation chain = scheduler.beginUniqueWork(uniqueName, policy, BaseWorker.createRequest(2009, true, TravelWorker.class, data.build()));
        chain.enqueue();
        return chain;
    }

    /**
     * When the set is empty, the shared empty set is returned, not the builder passed in.
     */
    public static SetBuilder buildSet(SetBuilder builder) {
        // build() marks the builder read-only and returns the shared empty set when it is empty.
        return (SetBuilder) builder.build();
    }

    /**
     * Shows up to maxItems entries: 3 on large screens, otherwise the resource count. When there
     * are more entries than slots, the last slot becomes "More". For example, 7 entries and 4
     * slots give 3 entries and a More row tagged with R.string.More; 4 entries and 4 slots give 4
     * entries. A null group does nothing, and an empty list hides it.
     */
    public static void bindMenu(ArrayList list, MenuCallback callback, ViewGroup group) {
        if (group == null) {
            return;
        }
        if (StringUtils.isEmptyList(list)) {
            group.setVisibility(View.GONE);
            return;
        }
        int size = list.size();
        int maxItems;
        if (DeviceInfo.isLargeScreen(group.getResources())) {
            maxItems = 3;
        } else {
            maxItems = group.getResources().getInteger(R.integer.voyage_menu_item_count);
        }
        int count = Math.min(size, maxItems);
        Context context = group.getContext();
        String language = AppSettings.getLocale(context).getLanguage();
        Typeface iconFont = FontProvider.getIconFont(context);
        Typeface symbolFont = FontProvider.getSymbolFont(context);
        // One listener is shared by all rows; each row's tag is the MenuEntry, or R.string.More
        // for the overflow row.
        MenuItemClickListener clickListener = new MenuItemClickListener(callback, count, list, 2);
        ColorStateList highlightColors = ContextCompat.getColorStateList(context, R.drawable._txt_icon_main_color);
        ColorStateList defaultColors = ContextCompat.getColorStateList(context, R.drawable._txt_icon_dark_gray_color);
        // After removing all views, getChildAt always returns null, so every slot is inflated and
        // gets the listener again.
        group.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        // The height grows as rows are measured, starting at 20. Each label gets the tallest
        // height seen so far, so earlier rows are not raised when a later label is taller.
        int textHeight = 20;
        int index = 0;
        while (index < count && inflater != null) {
            View child = group.getChildAt(index);
            if (child == null) {
                child = inflater.inflate(R.layout.voyage_menu_item_layout, group, false);
                child.setOnClickListener(clickListener);
                group.addView(child);
            }
            TextView label = (TextView) child.findViewById(R.id.itemText1);
            if (index != count - 1 || size <= maxItems) {
                MenuEntry entry = (MenuEntry) list.get(index);
                child.setTag(entry);
                label.setText(entry.getTitle(language));
                // measure(0, 0) passes UNSPECIFIED specs, giving the label's natural height for
                // its text.
                label.measure(0, 0);
                textHeight = Math.max(textHeight, label.getMeasuredHeight());
                label.getLayoutParams().height = textHeight;
                TextView icon = (TextView) child.findViewById(R.id.itemIcon1);
                icon.setTypeface(iconFont);
                icon.setText(entry.icon);
                // Only the entry that links to book_new_trip is drawn in the highlight colors;
                // every other entry uses the gray list.
                boolean isBookNewTrip = "mtrip://book_new_trip".equalsIgnoreCase(entry.link);
                icon.setTextColor(isBookNewTrip ? highlightColors : defaultColors);
                label.setTextColor(isBookNewTrip ? highlightColors : defaultColors);
                index++;
                continue;
            }
            // the last slot becomes a "More" entry when there are more items than slots
            label.setText(group.getContext().getString(R.string.More));
            TextView icon = (TextView) child.findViewById(R.id.itemIcon1);
            icon.setTypeface(symbolFont);
            icon.setText("I");
            child.setTag(Integer.valueOf(R.string.More));
            label.measure(0, 0);
            int max = Math.max(textHeight, label.getMeasuredHeight());
            label.getLayoutParams().height = max;
            break;
        }
        group.setVisibility(View.VISIBLE);
    }

    /**
     * Throws IllegalStateException when called off the main thread.
     */
    public static void assertMainThread() {
        Preconditions.checkState(isMainThread(), "Not in application's main thread");
    }

    /**
     * Closes the latest Trace.beginSection on the calling thread, so it must be paired with a
     * begin on that same thread.
     */
    public static void endTraceSection() {
        Trace.endSection();
    }

    /**
     * Queues the main DownloadWorker under a unique name from BaseWorker.getUniqueName with
     * "main_loader". With keyAi3 true a running download is replaced; otherwise an existing one is
     * kept and this request is dropped.
     */
    public static void startMainDownload(Context context, boolean keyAi3) {
        Data.Builder data = new Data.Builder();
        data.putBoolean("KEY_AI4", false);
        data.putBoolean("KEY_AI3", keyAi3);
        data.putInt("KEY_AI5", 232);
        OneTimeWorkRequest request = BaseWorker.createRequest(2020, true, DownloadWorker.class, data.build());
        WorkManager.getInstance(context)
                .enqueueUniqueWork(BaseWorker.getUniqueName(context, DownloadWorker.class, "main_loader"), keyAi3 ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP, request);
    }

    /**
     * Returns a cursor of active tour subjects linked to poiId through ZPOIRELATION.ztopoi,
     * limited to selected guides and tag 202. light picks a smaller column set and a join string
     * without the picture and trip joins. The full form adds the lowest price category as
     * ZA_ZPRICECAT. The caller owns and closes the cursor.
     */
    public static Cursor queryToursForPoi(int poiId, String sortKey, String filter, boolean light, SqlDatabase db) {
        String[] columns = light ? ColumnSets.tourColumnsLight : ColumnSets.withColumn(ColumnSets.tourColumns, "min(zpoipricecategory.zprice) AS ZA_ZPRICECAT");
        String language = AppSettings.getLanguageCode(db.context);
        StringBuilder builder = new StringBuilder(" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip left join ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ");
        TravelListUtils.appendAreaJoins("ZPOI.ZCATEGORY", language, "ZPOI.ZCITYAREA", language, builder);
        String fullJoins = builder.append(SqlJoins.translationJoin("ZPOI.ZIDMTRIP", language))
                .append(" LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip  left join zpicture ON ZPOI.zpicture>0 AND ZPOI.zpicture = zpicture.zidmtrip  LEFT JOIN ztrip ON ztrip.zismain=1")
                .append(SqlJoins.tripJoins(false, false))
                .append(" LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip  AND MODELTAGTO.ZMODELIDSHARE = zpoi.zidshare  AND MODELTAGTO.zmodeltype ='poi'  LEFT JOIN ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND ZTAGCONFITEM.ztag = MODELTAGTO.ztag  LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip ")
                .toString();
        String lightJoins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip left join ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                + SqlJoins.cityAreaJoin("ZPOI.ZCITYAREA", language) + SqlJoins.translationJoin("ZPOI.ZIDMTRIP", language)
                + " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip  LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip  AND MODELTAGTO.ZMODELIDSHARE = zpoi.zidshare  AND MODELTAGTO.zmodeltype ='poi'  LEFT JOIN ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND ZTAGCONFITEM.ztag = MODELTAGTO.ztag  LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip ";
        String groupBy = ColumnSets.groupByClause(sortKey, db.context.getString(R.string.Others), light);
        // A clause that does not start with "group by" is prefixed, e.g. " order by x" becomes
        // "group by _id  order by x", so one row per tour is returned.
        String groupClause = !groupBy.trim().startsWith("group by") ? "group by _id ".concat(groupBy) : groupBy;
        return db.query("zsubject", light ? lightJoins : fullJoins, columns,
                app.common.StringBuilders.concat(TravelListUtils.concatWithId(poiId,
                " zguide.zisselected=1  AND ZTAGCONFITEM.ztag > 0   and TAGTO.ZISSELECTED=1  AND zsubject.zisactive=1 AND zsubject.ztype='tour' AND ZPOIRELATION.ztopoi =",
                " AND MODELTAGTO.ztag=202 AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND zpoi.ZHIDDEN  = 0  "),
                StringUtils.isEmpty(filter) ? "" : " AND " + SqlJoins.filterClause(filter), groupClause), new String[0], null);
    }

    /**
     * Always sends device type, language, udid, guide id 651 and the ancillaries flag. The other
     * fields are added only when non-empty. The push-pending flag is cleared here, and login sets
     * it again only after a successful reply that carried push info.
     */
    public static JSONObject buildLoginRequest(String email, String password, String firstName, String lastName,
            String bookingReference, String userId, String authToken, String auth0Token, String azureToken,
            String oktaToken, Context context) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("device_type", DeviceInfo.get(context).deviceType);
        request.put("language", AppSettings.toLanguageCode(AppSettings.getLocale(context).getLanguage()));
        request.put("udid", DeviceInfo.getUdid(context));
        request.put("guide_id", 651);
        request.put("with_ancillaries", true);
        AppSettings.setPushInfoPending(context, false);
        JSONObject pushInfo = PushNotifications.getPushInfo(context);
        if (pushInfo != null) {
            request.put("push_notification_info", pushInfo);
        }
        if (!StringUtils.isEmpty(firstName)) {
            request.put("first_name", firstName);
        }
        if (!StringUtils.isEmpty(lastName)) {
            request.put("last_name", lastName);
        }
        if (!StringUtils.isEmpty(bookingReference)) {
            request.put("booking_reference", bookingReference);
        }
        if (!StringUtils.isEmpty("")) {
            request.put("birthday", "");
        }
        if (!StringUtils.isEmpty(userId)) {
            request.put("id", userId);
        }
        if (!StringUtils.isEmpty(authToken)) {
            request.put("authentication_token", authToken);
        }
        if (!StringUtils.isEmpty(auth0Token)) {
            request.put("auth0_token", auth0Token);
        }
        if (!StringUtils.isEmpty(azureToken)) {
            request.put("azure_token_2", azureToken);
        }
        if (!StringUtils.isEmpty(oktaToken)) {
            request.put("okta_token", oktaToken);
        }
        if (!StringUtils.isEmpty("")) {
            request.put("wti_cognito_token", "");
        }
        if (!StringUtils.isEmpty(email)) {
            // An Azure login sends the address under "email"; every other login uses
            // "user_name_or_email".
            request.put(StringUtils.isEmpty(azureToken) ? "user_name_or_email" : "email", email);
        }
        if (!StringUtils.isEmpty(password)) {
            request.put("user_password", password);
        }
        return request;
    }

    /**
     * Loads through appcompat's shared ResourceManagerInternal instead of Context.getDrawable.
     */
    public static Drawable getDrawable(Context context, int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    /**
     * The completer fields are set before the resolver runs, so it may complete the future at
     * once. A non-null tag from attachCompleter replaces the resolver's class as the completer's
     * tag.
     */
    public static ListenableFuture<Object> getFuture(CallbackToFutureAdapter.Resolver<Object> resolver) {
        // CallbackToFutureAdapter.getFuture does these steps: the completer's tag starts as the
        // resolver's class, and a resolver exception fails the returned future instead of being
        // thrown, so callers always get a future.
        return CallbackToFutureAdapter.getFuture(resolver);
    }

    /**
     * Quotes each sku and joins them with commas, e.g. a and b'c become 'a','b''c'. It then looks
     * up matching guides and returns a Pair: first is a comma-separated id string such as "12,34",
     * second maps each sku to its guide id. With no skus it returns an empty string and an empty
     * map without a query. A query failure is swallowed, and what was gathered so far is returned.
     */
    public static Pair collectGuideIds(Iterator iterator, RunState task, SqlDatabase db) {
        String guideIds = "";
        String skus = "";
        while (iterator.hasNext() && task.isRunning()) {
            // quotes are doubled so each sku stays one SQL string literal
            skus = app.common.StringBuilders.concat(app.common.StringBuilders.concat(skus, "'"), ((String) iterator.next()).replace("'", "''"), "'");
            if (iterator.hasNext()) {
                skus = app.common.StringBuilders.concat(skus, ",");
            }
        }
        HashMap map = new HashMap<>();
        try {
            Cursor cursor = null;
            if (!StringUtils.isEmpty(skus)) {
                cursor = db.rawQuery("select  zguide.zidmtrip as _ID, zguide.zsku as ZGUIDE_zsku from zguide where zsku in("
                        + skus + ")", null);
            }
            if (cursor != null) {
                try {
                    while (cursor.moveToNext() && task.isRunning()) {
                        int guideId = MapAppUtils.getIntColumn("_ID", cursor);
                        map.put(MapAppUtils.getStringColumn("ZGUIDE_zsku", cursor), guideId);
                        guideIds = guideIds + guideId;
                        // isLast keeps a comma from being added after the final id.
                        if (!cursor.isLast()) {
                            guideIds = guideIds + ",";
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception ignored) {
        }
        return new Pair(guideIds, map);
    }

    public static void traceCaller() {
        // Index 1 of a new Throwable's stack trace is the frame of the method that called
        // traceCaller.
        StackTraceElement element = new Throwable().getStackTrace()[1];
        element.getFileName();
        element.getLineNumber();
        element.getMethodName();
    }

    public static void traceCallerLine() {
        // As in traceCaller, index 1 is the caller's frame; only its file and line are read.
        StackTraceElement element = new Throwable().getStackTrace()[1];
        element.getFileName();
        element.getLineNumber();
    }

    /**
     * Returns "UNKNOWN" for -1, the resource entry name for a known id, and a "?"-prefixed form of
     * the number when the lookup throws.
     */
    public static String getResourceName(int resId, Context context) {
        try {
            if (resId != -1) {
                return context.getResources().getResourceEntryName(resId);
            }
            return "UNKNOWN";
        } catch (Exception e) {
            return app.common.StringBuilders.prefixed(resId, "?");
        }
    }

    /**
     * Any failure, including a view with no id, returns "UNKNOWN".
     */
    public static String getViewIdName(View view) {
        try {
            return view.getContext().getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "UNKNOWN";
        }
    }

    /**
     * Only -1 is special-cased; an id that does not resolve throws NotFoundException to the
     * caller.
     */
    public static String getStateName(int stateId, MotionLayout layout) {
        return stateId == -1 ? "UNDEFINED" : layout.getContext().getResources().getResourceEntryName(stateId);
    }

    /**
     * Passwordless login types post to verify_user_login_without_password, and all others post to
     * verify_user_login. The request uses the same encrypted header as the account calls above.
     * Crypto exceptions reach the caller, and login catches them.
     */
    public static HttpResponse verifyLogin(String loginType, JSONObject request, Context context) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        String url = !"birthday".equalsIgnoreCase(loginType) && !"booking_id".equalsIgnoreCase(loginType)
                && !"name_booking_id".equalsIgnoreCase(loginType)
                ? app.common.StringBuilders.concat(ApiConfig.baseUrl, "/verify_user_login")
                : app.common.StringBuilders.concat(ApiConfig.baseUrl, "/verify_user_login_without_password");
        byte[] bytes = request.toString().getBytes(StandardCharsets.UTF_8);
        String encoded = Base64Utils.encode(CryptoUtils.encryptBytes(CryptoUtils.buildKey(context.getString(R.string.GNVBOAKREWQGTEQO_sk),
                context.getString(R.string.GNVBOAKREWQGTEQO_em), context.getString(R.string.GNVBOAKREWQGTEQO_ss)),
                bytes));
        return HttpClient.post(url, new HttpHeader("X-mTrip-Dict", encoded), null, true, context);
    }

    /**
     * The endpoint depends on the type: current conditions, an hourly forecast, or a 5-day daily
     * forecast; any other type uses the bare base path. Only coordinate locations are supported,
     * and other modes or invalid coordinates return a failed FetchResult without a network call.
     */
    public static FetchResult buildWeatherRequest(WeatherArgs args) {
        WeatherType type = (WeatherType) args.type;
        String language = (String) args.language;
        WeatherLocation location = (WeatherLocation) args.location;
        String url;
        if (type == WeatherType.CURRENT_CONDITIONS) {
            url = "https://api.openweathermap.org/data/2.5/weather?";
        } else if (type == WeatherType.FORECAST_LIGHT_DETAIL) {
            url = "https://api.openweathermap.org/data/2.5/forecast/hourly?";
        } else if (type == WeatherType.FORECAST_FULL_DETAIL) {
            url = "https://api.openweathermap.org/data/2.5/forecast/daily?cnt=5&";
        } else {
            url = "https://api.openweathermap.org/data/2.5/";
        }
        LocationMode mode = location.mode;
        if (mode == LocationMode.LOCATION_COORDINATE) {
            try {
                if (!LocationChecks.isValid(location)) {
                    FetchResult result = new FetchResult(8, false);
                    result.error = new IllegalArgumentException("Invalid weather location");
                    result.success = false;
                    return result;
                }
                // Locale.US keeps the decimal point a dot on every device, and %.4f rounds, e.g.
                // 48.85661 becomes 48.8566.
                url = url + new Formatter(Locale.US)
                        .format("lat=%.4f&lon=%.4f", Double.valueOf(location.latitude), Double.valueOf(location.longitude));
                url = url + "&mode=json&units=imperial&appid=YOUR_OPENWEATHERMAP_APP_ID";
                if (!StringUtils.isEmpty(language)) {
                    url = url + "&lang=" + language;
                }
            } catch (Throwable ignored) {
            }
        } else {
            FetchResult result = new FetchResult(8, false);
            result.error = new IllegalArgumentException("Unknown type " + mode);
            result.success = false;
            return result;
        }
        return NetworkUtils.fetch(url, 10000, null, false, 10000);
    }

    /**
     * API 29 and later use the public Trace.isEnabled. Earlier versions look up TRACE_TAG_APP and
     * isTagEnabled by reflection once and cache them. Lookup failures give false, while an
     * exception thrown by isTagEnabled itself is rethrown, unwrapped if it is a RuntimeException
     * and wrapped otherwise.
     */
    public static boolean isTraceEnabled() {
        if (Build.VERSION.SDK_INT >= 29) {
            return Trace.isEnabled();
        }
        boolean enabled;
        try {
            if (isTagEnabledMethod == null) {
                traceTagApp = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                Class[] parameterTypes = {long.class};
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", parameterTypes);
            }
            enabled = (Boolean) isTagEnabledMethod.invoke(null, traceTagApp);
        } catch (Exception e) {
            if (e instanceof InvocationTargetException) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new RuntimeException(cause);
            }
            enabled = false;
        }
        return enabled;
    }

    /**
     * Input source constants combine device bits with class bits, so every bit of source must be
     * set; matching a single shared class bit would also accept other devices.
     */
    public static boolean isFromSource(MotionEvent event, int source) {
        return (event.getSource() & source) == source;
    }

    /**
     * Subclasses receive font loading failures here with the reason code.
     */
    public abstract void onFontFailed(int reason);

    /**
     * Subclasses receive the loaded typeface and whether it came from the cache.
     */
    public abstract void onFontLoaded(Typeface typeface, boolean fromCache);

    /**
     * Subclasses apply the given motion state at the x, y position.
     */
    public abstract void applyMotion(MotionState state, float x, float y);

    /**
     * Always reports support, so progress is always sent to this sink.
     */
    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * Nothing is held here, so clearing has no work to do.
     */
    @Override
    public void clear() {}
}
