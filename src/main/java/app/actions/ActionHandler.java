/*
 * Runs one trip-related action per task, chosen by the integer type, which selects one branch in
 * each of the three overridden methods. For a given type, the doInBackground branch queries the
 * local SQL database, calls an HTTP endpoint or builds an Intent, and returns a plain Object. The
 * matching onPostExecute branch casts that Object back to the expected class and then shows a
 * dialog or chat, launches an activity, queries Firestore or starts a file upload. For some types,
 * onPreExecute shows a loading indicator that the matching onPostExecute branch later hides. All
 * three methods share the activity field, and almost every onPostExecute branch checks that it is
 * still usable before touching it.
 */
package app.actions;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.util4.AppHelper;
import app.chat.ChatDialog;
import app.chat.ChatFragments;
import app.chat.FullScreenChatDialog;
import app.chat.TravellerOverviewDialogs;
import app.util.MapAppUtils;
import app.storage.FileStorage;
import fragments.FragmentUtils;
import config.ApiConfig;
import config.Formats;
import app.content.ContentType;
import app.util5.DatabaseQuery;
import app.util5.SqlDatabase;
import dialogs.DialogHelper;
import dialogs.FragmentHelper;
import app.holder.AccountThreadListener;
import chat.ZendeskChatRunnable;
import app.datepicker.IntentHelper;
import app.journal.JournalDate;
import app.loading.LoadingIndicator;
import app.logging.LogConfig;
import trips.DeepLinkMessage;
import model.GroupInfo;
import app.model.AncillaryItem;
import network.HttpClient;
import network.HttpResponse;
import app.trip.query.TripQueries;
import tasks.AsyncTask;
import tasks.EventBus;
import app.tasks.TokenPair;
import app.text.AppInfo;
import app.text.PathBuilder;
import app.time.AppUtils;
import app.data.ColumnLoader;
import app.trip.DestinationOpener;
import app.trip.DestinationRecord;
import app.trip.DestinationStore;
import app.trip.GroupRepository;
import app.trip.JournalQueries;
import app.trip.TravelerQueries;
import app.trip.VoyageHelper;
import common.AnalyticsTracker;
import app.common.AuthHelper;
import common.S3ClientFactory;
import common.StringUtils;

import com.acis.guides.R;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.google.firebase.firestore.FirebaseFirestore;
import com.velbevik.dao.model.container.travel.TravelItemType;
import com.velbevik.dao.model.container.travel.TravelListUtils;
import com.velbevik.view.browse.list.guide.GuideBrowserListActivity;
import com.velbevik.view.journal.GuideTripJournalTravelActivity;
import com.velbevik.view.travel.destination.GuideAboutYourTripActivity;
import com.velbevik.view.travel.trip.activity.TripActivity;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Runs one of several trip actions chosen by {@code type}: doInBackground loads the data and onPostExecute acts on the
 * result with the activity.
 */
public final class ActionHandler extends AsyncTask {

    /**
     * Selects the branch in doInBackground, onPostExecute and onPreExecute. Values 0 to 18 have
     * their own branches in the first two methods. Any other value, 19 included, reaches their
     * default branch, which shares the trip journal.
     */
    public final int type;
    /**
     * Kept for the whole task. Most background branches use only its application context, but case
     * 16 passes the activity itself to SqlDatabase.getInstance, and case 18 reads string resources
     * from it.
     */
    public final FragmentActivity activity;

    /**
     * Stores both values without any check. An unknown type is not rejected here; it simply falls
     * through to the default branches.
     */
    public ActionHandler(int actionType, FragmentActivity activity) {
        this.type = actionType;
        this.activity = activity;
    }

    /**
     * The runtime class of the returned value depends on type: a String, an Intent, a
     * DeepLinkMessage, an Integer, an AncillaryItem, a TokenPair, whatever the query helpers
     * return, or null. Most network and query branches swallow errors and return "" or null, so
     * onPostExecute sees a sentinel instead of an exception. Case 17 and the plain helper calls
     * have no such guard, so their exceptions leave this method.
     */
    @Override
    public final Object doInBackground() {
        switch (type) {
            case 0: {
                Context context = activity.getApplicationContext();
                // The name joins a fixed prefix, the signed-in user id and the current epoch
                // milliseconds. For example, user 7 at millisecond 1234 gives
                // "debug_info_41_7_1234". Two exports made in different milliseconds therefore get
                // different names.
                String fileName = "debug_info_41_" + AuthHelper.getUserId(context) + "_" + AppUtils.currentEpochMillis();
                // The debug info (the app's database folder) is compressed into that file here.
                StringUtils.zip(context.getDatabasePath(app.util5.AppDatabase.NAME).getParent(),
                        FileStorage.getConfig(context).basePath + "/" + fileName);
                // When no file exists at this path, the name is cleared to "". onPostExecute treats an empty
                // name as a failed compress and uploads nothing.
                if (!StringUtils.existsAt(FileStorage.getConfig(context).rootDir,
                        FileStorage.getConfig(context).basePath + "/" + fileName)) {
                    fileName = "";
                }
                // Only the bare name is returned, not the full path. onPostExecute rebuilds the
                // path from basePath to find the file, and it uses the same name in the upload
                // key.
                return fileName;
            }

            case 1: {
                Context context = activity.getApplicationContext();
                Uri emailUri = Uri.fromParts("mailto", "support@mail.example", null);
                // A SENDTO intent with a mailto Uri is matched only by apps that handle that
                // scheme, so the chooser offers email apps rather than every sharing target.
                Intent intent = new Intent("android.intent.action.SENDTO", emailUri);
                String guideLabel = context.getString(R.string.Guide);
                // appName is read from a static field right after getInstance(context) runs, and
                // the return value of that call is not used. Keep these two lines in this order.
                AppInfo.getInstance(context);
                String appName = AppInfo.appName;
                String subject = guideLabel + " " + appName;
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                String supportInfo = ActivityLauncher.buildSupportInfo(context);
                // The support details follow four newlines here and eighteen more added on the
                // next line, so the body opens with a run of empty lines above them.
                String emailBody = "  \n\n\n\n" + supportInfo;
                intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n" + emailBody);
                return intent;
            }

            case 2: {
                SqlDatabase db = SqlDatabase.getInstance(activity.getApplicationContext());
                // The left join keeps the main trip-role row even when no voyage matches. In that
                // case the description comes back null, and onPostExecute stops on a null or empty
                // text.
                String sql = "select ZVOYAGE.ZDESCRIPTION FROM  ZTI_TRIPROLE_RELATION  " +
                        "left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  " +
                        "WHERE  ZTI_TRIPROLE_RELATION.zismain=1 ";
                // Only the first row's description is used. Any error returns null, and onPostExecute then
                // opens nothing.
                try (Cursor cursor = db.rawQuery(sql, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } catch (Throwable ignored) {
                }
                return null;
            }

            case 3: {
                Context context = activity.getApplicationContext();
                SqlDatabase db = SqlDatabase.getInstance(context);
                AncillaryItem item = ColumnLoader.loadAncillaryItem("booking_page", false, db);
                // With no booking_page item, onPostExecute receives null and stops.
                if (item == null) return null;
                String url = item.url;
                // The message carries a fixed id and takes the item's URL as its link.
                // onPostExecute passes it on to handleMenuItem, except for one specific link value
                // that it ignores.
                DeepLinkMessage msg = new DeepLinkMessage(89423);
                msg.link = url;
                return msg;
            }

            case 4: {
                Context context = activity.getApplicationContext();
                SqlDatabase db = SqlDatabase.getInstance(context);
                // This voyage id ends up as the guide_id query parameter below.
                int voyageId = TripQueries.getMainVoyageId(db);
                String chatHost = "api.service.example";
                HttpResponse rsp;
                try {
                    Locale locale = Formats.locale;
                    // Formatting with Formats.locale instead of the device default means the %d
                    // digits follow that locale. For example, voyage 12 gives "guide_id=12".
                    String url = String.format(locale, "https://%s/v1/travelers/claire_token?guide_id=%d", chatHost, voyageId);
                    rsp = HttpClient.request("GET", url, network.RequestHeaders.of(context, false), "", true, context);
                } catch (Exception e) {
                    StringUtils.logException(e, LogConfig.forContext(context), "getToken ");
                    rsp = null;
                }
                String token = null;
                // Only a successful response supplies a token. Otherwise the result stays null,
                // and onPostExecute shows the cannot-connect error.
                if (HttpResponse.isSuccessful(rsp)) {
                    // The body is cast to String and used as the token. A successful response with
                    // an empty body leaves the token empty, and the check below then skips the URL
                    // lookup.
                    token = (String) rsp.body;
                }
                String urlTemplate = null;
                if (!StringUtils.isNullOrEmpty(token)) {
                    AncillaryItem item = ColumnLoader.loadAncillaryItem("claire_chat", false, db);
                    // A missing item or a null url becomes "" so replace() always has a string,
                    // and onPostExecute then shows the cannot-connect error. The token is put in place of
                    // the "---claire_token---" marker.
                    urlTemplate = StringUtils.nullToDefault(item == null ? null : item.url, "");
                    // String.replace is literal and replaces every occurrence, so a template
                    // without the marker comes back unchanged, and one with the marker twice gets
                    // the token in both places.
                    urlTemplate = urlTemplate.replace("---claire_token---", token);
                }
                return urlTemplate;
            }

            case 5: {
                Context context = activity.getApplicationContext();
                SqlDatabase db = SqlDatabase.getInstance(context);
                int voyageId = TripQueries.getMainVoyageId(db);
                String chatHost = "api.service.example";
                Locale locale = Formats.locale;
                // This branch makes no network call and only builds the address. String.format
                // never returns an empty string here, so onPostExecute always gets a non-empty URL
                // for this type and opens it in an authorized web view.
                String url = String.format(locale, "https://%s/v1/travelers/mitel_chat?voyage_id=%d", chatHost, voyageId);
                return url;
            }

            case 6: {
                Context context = activity.getApplicationContext();
                SqlDatabase db = SqlDatabase.getInstance(context);
                int voyageId = TripQueries.getMainVoyageId(db);
                String protocol = "https";
                String result = "";
                try {
                    Locale locale = Formats.locale;
                    String url = String.format(locale, "%s://%s/%d/other_travellers_overview",
                            protocol, ApiConfig.host, voyageId);
                    HttpResponse rsp = HttpClient.request("GET", url, network.RequestHeaders.of(context, false), "", true, context);
                    // A failed call, an empty body or any exception leaves "". onPostExecute then stops early
                    // without opening a dialog.
                    if (HttpResponse.isSuccessful(rsp) && !StringUtils.isNullOrEmpty((String) rsp.body)) {
                        result = (String) rsp.body;
                    }
                } catch (Exception ignored) {
                }
                return result;
            }

            case 7: {
                Context context = activity.getApplicationContext();
                String protocol = "https";
                String host = "api.service.example";
                String result = "";
                try {
                    Locale locale = Formats.locale;
                    // This endpoint is keyed by the signed-in user id instead of the main voyage
                    // id. Otherwise it uses the same fallback to "" as case 6.
                    int userId = AuthHelper.getUserId(context);
                    String url = String.format(locale, "%s://%s/v1/travelers/%d/obt_sso_link",
                            protocol, host, userId);
                    HttpResponse rsp = HttpClient.request("GET", url, network.RequestHeaders.of(context, false), "", true, context);
                    if (HttpResponse.isSuccessful(rsp) && !StringUtils.isNullOrEmpty((String) rsp.body)) {
                        result = (String) rsp.body;
                    }
                } catch (Exception ignored) {
                }
                return result;
            }

            case 8: {
                Context context = activity.getApplicationContext();
                SqlDatabase db = SqlDatabase.getInstance(context);
                int voyageId = TripQueries.getMainVoyageId(db);
                String protocol = "https";
                String result = "";
                try {
                    Locale locale = Formats.locale;
                    // The response body is used as a chat URL. onPostExecute shows it with
                    // ChatFragments.showChat when it is non-empty.
                    String url = String.format(locale, "%s://%s/%d/tracking",
                            protocol, ApiConfig.host, voyageId);
                    HttpResponse rsp = HttpClient.request("GET", url, network.RequestHeaders.of(context, false), "", true, context);
                    if (HttpResponse.isSuccessful(rsp) && !StringUtils.isNullOrEmpty((String) rsp.body)) {
                        result = (String) rsp.body;
                    }
                } catch (Exception ignored) {
                }
                return result;
            }

            case 9: {
                SqlDatabase db = SqlDatabase.getInstance(activity.getApplicationContext());
                DestinationRecord record = null;
                try {
                    // The query picks destinations of the main trip that have a guide id above
                    // zero, ordered by destination rowid. Only the first row is read below, so the
                    // earliest such destination wins.
                    String sql = "select  ZTI_DESTINATION.zguidesku as ZTIDES_ZGUIDESKU " +
                            ",ZTI_DESTINATION.ZID as ZTIDES_ZID " +
                            ",zvoyage.zidmtrip as  ZVOYAGE_ZIDMTRIP " +
                            ",ZTI_TRIPROLE_RELATION.ZTRAVELTYPE as  ZVOYAGE_ZTRAVELTYPE" +
                            ", zvoyage.ZMAINTRIP as  ZDS_ZMAINTRIP FROM  ZTI_TRIPROLE_RELATION " +
                            " left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID " +
                            DatabaseQuery.tripItemJoin(TravelItemType.DESTINATION) +
                            " left join ZTI_DESTINATION ON ZTI_DESTINATION.ZID = ZTI_RELATION.ZTRIPITEMID " +
                            " where  ZTI_TRIPROLE_RELATION.zismain=1  and ZTI_DESTINATION.ZGUIDEID>0 " +
                            "order by  ZTI_DESTINATION.rowid asc";
                    try (Cursor cursor = db.rawQuery(sql, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            DestinationRecord found = new DestinationRecord();
                            found.guideSku = MapAppUtils.getStringColumn("ZTIDES_ZGUIDESKU", cursor);
                            found.destinationId = MapAppUtils.getIntColumn("ZTIDES_ZID", cursor);
                            found.voyageId = MapAppUtils.getIntColumn("ZVOYAGE_ZIDMTRIP", cursor);
                            // The values of these two columns are read and then discarded; only
                            // sku, destination id and voyage id go into the record.
                            MapAppUtils.getIntColumn("ZVOYAGE_ZTRAVELTYPE", cursor);
                            MapAppUtils.getIntColumn("ZDS_ZMAINTRIP", cursor);
                            record = found;
                        }
                    }
                } catch (Throwable ignored) {
                }
                // With no destination, the current one is cleared and the list reloaded. doInBackground
                // returns null on both paths, and onPostExecute launches the journal activity either way.
                if (record == null) {
                    DestinationStore.current = null;
                    DestinationStore.refreshDestinations(db);
                    return null;
                }
                int voyageId = record.voyageId;
                int destId = record.destinationId;
                // This call runs on the background thread and finishes before onPostExecute
                // launches the journal activity.
                DestinationOpener.openDestination(record.guideSku, voyageId, destId, -1, false, db);
                return null;
            }

            case 10: {
                Context context = activity.getApplicationContext();
                SqlDatabase db = SqlDatabase.getInstance(context);
                // The value is returned as is. onPostExecute casts it to Boolean, so this helper's
                // result has to stay a Boolean.
                return TripQueries.hasAnyVoyage(db);
            }

            case 11: {
                Context context = activity.getApplicationContext();
                SqlDatabase db = SqlDatabase.getInstance(context);
                AncillaryItem ancItem = ColumnLoader.loadAncillaryItem("zendesk_chat_account", false, db);
                Integer result;
                // The codes mean: 500 when the item is missing, 501 when it has no affiliateId,
                // 200 otherwise. onPostExecute shows the code in the error text, for example "(501)".
                if (ancItem == null) {
                    result = 500;
                } else if (StringUtils.isNullOrEmpty(ancItem.affiliateId)) {
                    result = 501;
                } else {
                    activity.getApplicationContext();
                    result = 200;
                }
                return result;
            }

            case 12: {
                Context context = activity.getApplicationContext();
                SqlDatabase db = SqlDatabase.getInstance(context);
                // The main voyage's group wins, even when it has no group data
                try {
                    // The subquery built for the signed-in user fills a third column, which
                    // readVoyageSummary reads along with the group and trip ids.
                    String voyageSql = " SELECT  ZVOYAGE.zgroupid   as  ZVOYAGE_ZGROUPID " +
                            ", ZVOYAGE.ZIDMTRIP as ZVOYAGE_ZIDMTRIP " +
                            ",  ( " + app.trip.data.TripQueries.buildGroupInfoQuery(AuthHelper.getUserId(db.context)) +
                            " ) as  ZVOYAGE_ZGROUPINFO_DATA" +
                            " FROM  ZTI_TRIPROLE_RELATION  " +
                            "left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  " +
                            "WHERE   ZTI_TRIPROLE_RELATION.zismain=1 ";
                    try (Cursor cursor = db.rawQuery(voyageSql, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            // A main-trip row is returned from here even if its group columns are
                            // empty, and the ZGROUPINFO lookup below then never runs. onPostExecute casts
                            // this value to GroupInfo.
                            return TripQueries.readVoyageSummary(cursor);
                        }
                    }
                } catch (Throwable ignored) {
                }
                // This fallback is reached only when the main-trip query finds no row or throws.
                // It then takes the first ZGROUPINFO row belonging to the user.
                GroupInfo groupInfo = null;
                try {
                    // The user id is an int joined into the SQL text. The coalesce makes the name
                    // column "" rather than null when a group has no name.
                    String sql = "SELECT coalesce(ZGROUPINFO.ZNAME,'')  as ZGROUPINFO_ZNAME, ZGROUPINFO.ZGROUPID as ZGROUPINFO_ZGROUPID " +
                            "FROM ZGROUPINFO WHERE  zgroupinfo.zuser=" + AuthHelper.getUserId(db.context);
                    try (Cursor cursor = db.rawQuery(sql, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            GroupInfo found = new GroupInfo();
                            found.groupId = MapAppUtils.getIntColumn("ZGROUPINFO_ZGROUPID", cursor);
                            // The inner object is built from the group id, and its name is set
                            // afterwards, so onPostExecute can read both the id and the name from
                            // one GroupInfo.
                            found.groupInfo = new dao.GroupInfo(found.groupId);
                            found.groupInfo.name = MapAppUtils.getStringColumn("ZGROUPINFO_ZNAME", cursor);
                            groupInfo = found;
                        }
                    }
                } catch (Throwable ignored) {
                }
                return groupInfo;
            }

            case 13: {
                Context context = activity.getApplicationContext();
                SqlDatabase db = SqlDatabase.getInstance(context);
                // A missing item is returned as null. Unlike case 3, onPostExecute still opens the
                // dialog, with an empty URL.
                return ColumnLoader.loadAncillaryItem("booking_page", false, db);
            }

            case 14: {
                Context context = activity.getApplicationContext();
                SqlDatabase db = SqlDatabase.getInstance(context);
                // The value is passed through as is, and onPostExecute reads it as a String URL
                // for the group chat dialog.
                return GroupRepository.loadGroups(-1, db);
            }

            case 15: {
                Context context = activity.getApplicationContext();
                SqlDatabase db = SqlDatabase.getInstance(context);
                String tripTitle = DestinationOpener.getTripTitle(db);
                Integer destId = TripQueries.findMainDestinationId(db);
                // The key holds the trip title and the value holds the destination id, which may
                // be null when no main destination is found. onPostExecute casts them back in the
                // same roles.
                return new TokenPair(tripTitle, destId);
            }

            case 16: {
                // This branch is the only one that hands the activity itself, not its application
                // context, to SqlDatabase.getInstance.
                SqlDatabase db = SqlDatabase.getInstance(activity);
                return TravelerQueries.queryTravelers(db);
            }

            case 17: {
                Context context = activity.getApplicationContext();
                String protocol = "https";
                String host = "api.service.example";
                Locale locale = Formats.locale;
                int userId = AuthHelper.getUserId(context);
                String url = String.format(locale, "%s://%s/v1/travelers/%d/voyage_approvals",
                        protocol, host, userId);
                // With no try around this request, a thrown exception is not turned into a null
                // result the way cases 4 and 6 to 8 handle it.
                HttpResponse rsp = HttpClient.request("GET", url, network.RequestHeaders.of(context, false), "", true, context);
                // A successful response's body is returned as the approval URL; any other gives
                // null, and onPostExecute opens nothing. This branch has no try, so a thrown exception leaves doInBackground.
                return HttpResponse.isSuccessful(rsp) ? (String) rsp.body : null;
            }

            case 18: {
                Context context = activity.getApplicationContext();
                SqlDatabase db = SqlDatabase.getInstance(context);
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/html");
                StringBuilder sb = new StringBuilder("https://");
                int journalId = VoyageHelper.getJournalId(db);
                String domain = StringUtils.normalizeHost(db.context);
                String dom = journalId > 0 ? domain + "/journal/" + journalId : domain;
                sb.append(dom);
                String url = sb.toString();
                String viaMsg = StringUtils.buildSendVia(db);
                String htmlTemplate = "<p>&nbsp;</p> <div class=\"table bloc\" style=\"background: white; display: table; border-collapse: separate; background-color:white; padding: 10px; margin: 4px; border: solid 1px #CCC; -webkit-border-radius: 6px 6px 6px 6px; -moz-border-radius: 6px 6px 6px 6px; -ms-border-radius: 6px 6px 6px 6px; -o-border-radius: 6px 6px 6px 6px; border-radius: 6px 6px 6px 6px; -webkit-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -moz-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -ms-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -o-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); font-family: Helvetica,Sans-serif;color:#333132; \" bgcolor=\"#FFFFFF\"> " +
                        "<div class=\"tr\"><div class=\"td\" style=\"float:left;\" ><a href=\"TRIP_JOURNAL_LINK_TAG\" style=\"color:#0877BF; font-weight:bold;font-size:15px; text-decoration:none;\">TRIP_NAME_TAG</a></div> </div> " +
                        "<div class=\"tr\" style=\"clear:both;\"><div class=\"tr\"> <div class=\"td\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\"><a href=\"TRIP_JOURNAL_LINK_TAG\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\">TRIP_JOURNAL_LINK_TAG</a></div> </div> </div>" +
                        "</div> " +
                        "<p style=\"color:#CCC;font-size:11px; font-family:Arial, Helvetica, sans-serif; clear:both;\">SEND_VIA_TAG  </p>";
                // replaceAll swaps every occurrence of each tag. The link tag appears three times:
                // twice as an href and once as visible text.
                String html = htmlTemplate.replaceAll("TRIP_JOURNAL_LINK_TAG", url)
                        .replaceAll("TRIP_NAME_TAG", activity.getString(R.string.My_trip_dashboard))
                        .replaceAll("SEND_VIA_TAG", viaMsg);
                // The HTML is wrapped by StringUtils.toHtmlBody before it goes into EXTRA_TEXT.
                // The intent type was already set to text/html above.
                intent.putExtra(Intent.EXTRA_TEXT, StringUtils.toHtmlBody(html, false, null, null));
                intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.Check_out_my_trip_dashboard__));
                return intent;
            }

            default: {
                Context context = activity.getApplicationContext();
                SqlDatabase db = SqlDatabase.getInstance(context);
                int journalId = VoyageHelper.getJournalId(db);
                String domain = StringUtils.normalizeHost(db.context);
                if (journalId > 0) {
                    domain = domain + "/journal/" + journalId;
                }
                ArrayList<JournalDate> journalDates = new ArrayList<>();
                // The cursor is walked from its start with moveToNext, and a null cursor yields an
                // empty list. The try-with-resources closes it whatever happens in the loop.
                try (Cursor cursor = JournalQueries.queryJournalEntries(db)) {
                    // This is the fallback date for rows whose date text cannot be parsed. It is
                    // built once, before the loop, from the start of the current UTC day.
                    LocalDate today = AppUtils.todayStartUtc().toLocalDate();
                    JournalDate todayDate = new JournalDate(today);
                    while (cursor != null && cursor.moveToNext()) {
                        try {
                            String dateStr = MapAppUtils.getStringColumn("date_journal", cursor);
                            // LocalDate.parse accepts only the ISO year-month-day form. A null or
                            // differently formatted value throws, and the catch below adds today's
                            // date instead, at most once.
                            JournalDate jd = new JournalDate(LocalDate.parse(dateStr));
                            jd.journalId = MapAppUtils.getIntColumn("ZJOURNALENTRY_ZJOURNALIDSHARE", cursor);
                            // Duplicates are detected through JournalDate's equals. Insertion
                            // order is kept, so the first and last dates follow the cursor's row
                            // order, not calendar order.
                            if (!journalDates.contains(jd)) {
                                journalDates.add(jd);
                            }
                        } catch (Exception e) {
                            if (!journalDates.contains(todayDate)) {
                                journalDates.add(todayDate);
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
                JournalDate firstDate = null;
                JournalDate lastDate = null;
                // Both dates stay null when no row was read, and the date-range logic below then
                // produces "".
                if (!journalDates.isEmpty()) {
                    firstDate = journalDates.get(0);
                    // lastDate is the final entry; with a single date it is firstDate itself.
                    lastDate = (JournalDate) TravelListUtils.getItem(journalDates.size() - 1, journalDates);
                }
                // The scheme is added only now, so the journal-path check above works on the bare
                // host.
                domain = "https://" + domain;
                String htmlTemplate = "<p>&nbsp;</p> <div class=\"table bloc\" style=\"background: white; display: table; border-collapse: separate; background-color:white; padding: 10px; margin: 4px; border: solid 1px #CCC; -webkit-border-radius: 6px 6px 6px 6px; -moz-border-radius: 6px 6px 6px 6px; -ms-border-radius: 6px 6px 6px 6px; -o-border-radius: 6px 6px 6px 6px; border-radius: 6px 6px 6px 6px; -webkit-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -moz-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -ms-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -o-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); font-family: Helvetica,Sans-serif;color:#333132; \" bgcolor=\"#FFFFFF\"> " +
                        "<div class=\"tr\"><div class=\"td\" style=\"float:left;\" ><a href=\"TRIP_JOURNAL_LINK_TAG\" style=\"color:#0877BF; font-weight:bold;font-size:15px; text-decoration:none;\">TRIP_NAME_TAG</a></div><div class=\"td\" style=\"color:#999;font-size:12px;clear:both;\">TRIP_DATE_TAG</div> </div> " +
                        "<div class=\"tr\" style=\"clear:both;\"><div class=\"tr\"> <div class=\"td\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\"><a href=\"TRIP_JOURNAL_LINK_TAG\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\">TRIP_JOURNAL_LINK_TAG</a></div> </div> </div>" +
                        "</div> " +
                        "<p style=\"color:#CCC;font-size:11px; font-family:Arial, Helvetica, sans-serif; clear:both;\">SEND_VIA_TAG  </p>";
                // The trip name uses the literal String.replace, while the other tags go through
                // replaceAll.
                String html = htmlTemplate.replaceAll("TRIP_JOURNAL_LINK_TAG", domain)
                        .replace("TRIP_NAME_TAG", VoyageHelper.getTripInfo(false, db).name);
                String dateRange = "";
                // This compares references, not equals. When both names hold the same object, only
                // the first date is shown. Example: two or more dates give "<first> | <last>", one
                // date gives "<first>", while an empty list leaves the tag replaced by "".
                if (lastDate != null && firstDate != lastDate) {
                    StringBuilder sb = new StringBuilder();
                    String dateFmt = "";
                    if (firstDate != null && firstDate.date != null) {
                        dateFmt = firstDate.date.format(StringUtils.getDateFormatter(context));
                    }
                    sb.append(dateFmt).append(" | ");
                    dateFmt = "";
                    if (lastDate != null && lastDate.date != null) {
                        dateFmt = lastDate.date.format(StringUtils.getDateFormatter(context));
                    }
                    sb.append(dateFmt);
                    dateRange = sb.toString();
                } else if (lastDate != null) {
                    String dateFmt = "";
                    if (firstDate != null && firstDate.date != null) {
                        dateFmt = firstDate.date.format(StringUtils.getDateFormatter(context));
                    }
                    dateRange = dateFmt;
                }
                // The date-range text built above replaces the single TRIP_DATE_TAG in the header.
                html = html.replaceAll("TRIP_DATE_TAG", dateRange);
                String viaMsg = StringUtils.buildSendVia(db);
                html = html.replaceAll("SEND_VIA_TAG", viaMsg);
                // The same SEND intent as in case 18, with a different subject resource and an
                // extra date line in the HTML.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/html");
                intent.putExtra(Intent.EXTRA_TEXT, StringUtils.toHtmlBody(html, false, null, null));
                intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.My_Trip_Journal));
                return intent;
            }
        }
    }

    /**
     * Each branch casts the result to the class that the same type's doInBackground branch
     * returns. If those two sides stop matching, the cast throws ClassCastException on the main
     * thread.
     */
    @Override
    public final void onPostExecute(Object result) {
        switch (type) {
            case 0: {
                String fileName = (String) result;
                // Each onPostExecute branch checks the activity first, because the result can arrive after it
                // is no longer usable.
                if (FragmentUtils.isUnusable(activity)) return;
                // The indicator is hidden before the name is checked, so it goes away on both the
                // error path and the upload path.
                LoadingIndicator.hide(activity);
                if (StringUtils.isNullOrEmpty(fileName)) {
                    AppHelper.showErrorText(" can't compress ", activity);
                    return;
                }
                Context context = activity.getApplicationContext();
                ObjectMetadata metadata = new ObjectMetadata();
                metadata.setContentType("application/zip");
                // The transfer utility is built here with an S3 client from S3ClientFactory and
                // the application context.
                TransferUtility transferUtility = TransferUtility.builder()
                        .s3Client(S3ClientFactory.create(context))
                        .context(context)
                        .build();
                // The object key is the fixed "debug_test/" prefix plus the same file name used
                // locally. For example, "debug_info_41_7_1234" becomes
                // "debug_test/debug_info_41_7_1234".
                String s3Key = PathBuilder.concat("debug_test/", fileName);
                StringBuilder pathBuilder = new StringBuilder();
                // The local path is basePath, "/" and the name, the same path the zip was written
                // to and checked in doInBackground.
                String filePath = PathBuilder.joinPath(
                        FileStorage.getConfig(context).basePath, "/", fileName, pathBuilder);
                // The upload carries the zip content type set above. Its progress and outcome go
                // to UploadListener, which gets the activity and the file name.
                transferUtility.upload("cdn.storage.example", s3Key, new File(filePath), metadata, null)
                        .setTransferListener(new UploadListener(activity, fileName));
                break;
            }

            case 1: {
                Intent emailIntent = (Intent) result;
                if (FragmentUtils.isUnusable(activity)) return;
                // doInBackground always builds an Intent for this type, so the null check only
                // guards against a changed background branch.
                if (emailIntent == null) return;
                activity.startActivity(emailIntent);
                break;
            }

            case 2: {
                String text = (String) result;
                if (FragmentUtils.isUnusable(activity)) return;
                if (StringUtils.isNullOrEmpty(text)) return;
                String title = activity.getString(R.string.About_your_trip);
                // The About-your-trip screen opens only when isLaunchBlocked reports false;
                // otherwise nothing happens.
                if (!FragmentUtils.isLaunchBlocked(activity)) {
                    Context context = activity.getApplicationContext();
                    Intent intent = new Intent(context, GuideAboutYourTripActivity.class);
                    // These extra keys tie this code to the launched activity. Renaming one here
                    // means changing it wherever GuideAboutYourTripActivity reads it.
                    intent.putExtra("title_key", title);
                    intent.putExtra("KY_TEXT", text);
                    ActivityLauncher.launchIntent(activity, intent, false);
                }
                break;
            }

            case 3: {
                DeepLinkMessage deepLinkMessage = (DeepLinkMessage) result;
                if (FragmentUtils.isUnusable(activity)) return;
                if (deepLinkMessage == null) return;
                if ("app://book_new_trip".equalsIgnoreCase(deepLinkMessage.link)) return;
                LoadingIndicator.hide(activity);
                app.trip.data.TripQueries.handleMenuItem(false, deepLinkMessage, activity);
                break;
            }

            case 4: {
                String claireUrl = (String) result;
                if (FragmentUtils.isUnusable(activity)) return;
                // The indicator is hidden before the URL check, so both the error message and the
                // chat path leave it hidden.
                LoadingIndicator.hide(activity);
                if (StringUtils.isNullOrEmpty(claireUrl)) {
                    AppHelper.showErrorStringRes(R.string.Cannot_connect_to_chat, activity);
                } else {
                    Context context = activity.getApplicationContext();
                    // An analytics event is logged only when there is a URL, just before the chat
                    // is shown.
                    AnalyticsTracker.logEvent(context, "Claire-chat");
                    ChatFragments.showChat(activity.getSupportFragmentManager(), claireUrl);
                }
                break;
            }

            case 5: {
                String mitelUrl = (String) result;
                if (FragmentUtils.isUnusable(activity)) return;
                if (StringUtils.isNullOrEmpty(mitelUrl)) return;
                LoadingIndicator.hide(activity);
                // The URL goes to the authorized web view helper with a false flag. The indicator
                // is hidden just before it.
                app.trip.data.TripQueries.openAuthorizedWebView(mitelUrl, false, activity);
                break;
            }

            case 6: {
                String allowedUrl = (String) result;
                if (FragmentUtils.isUnusable(activity)) return;
                // The finally hides the indicator on the early return inside the try, after a
                // successful dialog and if showDialog throws.
                try {
                    if (StringUtils.isNullOrEmpty(allowedUrl)) return;
                    Context context = activity.getApplicationContext();
                    AnalyticsTracker.logEvent(context, "Other-travellers-overview");
                    TravellerOverviewDialogs.showDialog(activity.getSupportFragmentManager(), allowedUrl);
                } finally {
                    LoadingIndicator.hide(activity);
                }
                break;
            }

            case 7: {
                String ssoUrl = (String) result;
                if (FragmentUtils.isUnusable(activity)) return;
                try {
                    if (StringUtils.isNullOrEmpty(ssoUrl)) return;
                    Context context = activity.getApplicationContext();
                    AnalyticsTracker.logEvent(context, "OBT");
                    // The SSO link is shown in the same traveller-overview dialog as case 6; only
                    // the analytics event name differs.
                    TravellerOverviewDialogs.showDialog(activity.getSupportFragmentManager(), ssoUrl);
                } finally {
                    LoadingIndicator.hide(activity);
                }
                break;
            }

            case 8: {
                String leaderChatUrl = (String) result;
                if (FragmentUtils.isUnusable(activity)) return;
                if (StringUtils.isNullOrEmpty(leaderChatUrl)) return;
                try {
                    Context context = activity.getApplicationContext();
                    AnalyticsTracker.logEvent(context, "Tour-leader");
                    // The tracking URL is shown through the same chat helper as cases 4 and 17.
                    // The finally block hides the indicator even if showChat throws.
                    ChatFragments.showChat(activity.getSupportFragmentManager(), leaderChatUrl);
                } finally {
                    LoadingIndicator.hide(activity);
                }
                break;
            }

            case 9: {
                if (FragmentUtils.isUnusable(activity)) return;
                if (!FragmentUtils.isLaunchBlocked(activity)) {
                    // The journal activity opens whether or not doInBackground found a
                    // destination, since that branch always returns null.
                    ActivityLauncher.launchActivity(activity, GuideTripJournalTravelActivity.class, true);
                }
                break;
            }

            case 10: {
                Boolean hasConnectivity = (Boolean) result;
                if (FragmentUtils.isUnusable(activity)) return;
                // Because of the short-circuit, the network check and its message run only when
                // the background value is false. Its return value then decides whether the trip
                // opens.
                if (hasConnectivity || AppHelper.checkNetworkOrShowLater(
                        R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_downloading_your_guides,
                        activity)) {
                    TripActivity.openTrip(false, activity);
                }
                break;
            }

            case 11: {
                Integer statusCode = (Integer) result;
                if (FragmentUtils.isUnusable(activity)) return;
                if (statusCode == null) return;
                if (statusCode == 200) {
                    if (FragmentUtils.isUnusable(activity)) return;
                    // When the status is 200, a chat runnable built with the activity is posted to
                    // the event bus instead of being run here.
                    EventBus.post(new ZendeskChatRunnable(0, activity, true));
                } else {
                    String desc = statusCode.toString();
                    // getContext and getFragmentManager may come back null. In that case the error
                    // dialog is skipped silently.
                    Context context = FragmentUtils.getContext(activity);
                    if (context == null) return;
                    FragmentManager fm = FragmentUtils.getFragmentManager(activity);
                    if (fm == null) return;
                    String okButton = context.getString(R.string.OK);
                    // For example, a status of 500 gives the error text followed by a newline and
                    // "(500)".
                    String errorMsg = context.getString(R.string.An_error_has_occured__please_try_later)
                            + "\n(" + StringUtils.nullToDefault(desc, "") + ")";
                    // The message dialog is shown with a fixed id and an OK button from resources.
                    DialogHelper.showMessage(56600, okButton, errorMsg, fm);
                }
                break;
            }

            case 12: {
                GroupInfo groupInfo = (GroupInfo) result;
                FragmentActivity act = activity;
                if (FragmentUtils.isUnusable(act)) return;
                if (groupInfo == null) return;
                // Whether the host is a TripActivity is worked out here and passed to the
                // listener, which runs later.
                boolean isTripActivity = act instanceof TripActivity;
                FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                Context context = act.getApplicationContext();
                int userId = AuthHelper.getUserId(context);
                dao.GroupInfo info = groupInfo.groupInfo;
                // The name falls back to "" when the inner object or its name is missing, so the
                // listener never gets a null name.
                String name = info == null ? "" : StringUtils.nullToDefault(info.name, "");
                // Firestore equality filters are type-sensitive, so groupId is compared as a
                // number and userId as a string. Documents that store either field with the other
                // type will not match.
                firestore.collection("apps/acis_guides/account_threads")
                        .whereEqualTo("groupId", Integer.valueOf(groupInfo.groupId))
                        .whereEqualTo("userId", String.valueOf(userId))
                        .get()
                        .addOnCompleteListener(new AccountThreadListener(
                                act, groupInfo, isTripActivity, name, userId));
                break;
            }

            case 13: {
                AncillaryItem bookingItem = (AncillaryItem) result;
                if (FragmentUtils.isUnusable(activity)) return;

                // A null item or an empty URL leaves "", and the full-screen dialog still opens.
                String url = "";
                if (bookingItem != null && !StringUtils.isNullOrEmpty(bookingItem.url)) {
                    url = bookingItem.url;
                }

                FragmentManager fm = activity.getSupportFragmentManager();
                String tag = FullScreenChatDialog.class.toString() + "-1";
                // Before the new dialog is shown, any earlier dialog under the same tag, built
                // from the class name plus "-1", is dismissed.
                FragmentHelper.dismissByTag(fm, tag);

                FullScreenChatDialog dialog = new FullScreenChatDialog();
                dialog.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen);
                // createArgs is positional. Here the URL goes in the second argument with the
                // third set to true, while case 14 puts its URL in the fourth argument.
                dialog.setArguments(ChatFragments.createArgs(
                        -1, url, true, null, null, false,
                        -18, null, false, -1, false, false, null, false, false));
                dialog.show(fm, tag);
                break;
            }

            case 14: {
                String groupUrl = (String) result;
                if (FragmentUtils.isUnusable(activity)) return;
                // An empty group URL opens nothing.
                if (StringUtils.isNullOrEmpty(groupUrl)) return;

                FragmentManager fm = activity.getSupportFragmentManager();
                String tag = ChatDialog.class.toString() + "-1";
                FragmentHelper.dismissByTag(fm, tag);

                ChatDialog dialog = new ChatDialog();
                dialog.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen);
                // Compared with case 13, the URL is in the fourth argument, the second is "", and
                // the twelfth flag is true.
                dialog.setArguments(ChatFragments.createArgs(
                        -1, "", false, groupUrl, "", false,
                        -18, null, false, -1, false, true, null, false, false));
                dialog.show(fm, tag);
                break;
            }

            case 15: {
                TokenPair voyagePair = (TokenPair) result;
                if (FragmentUtils.isUnusable(activity)) return;
                if (voyagePair == null) return;
                Context context = activity.getApplicationContext();
                // The key must be the trip title String and the value the destination Integer,
                // matching the TokenPair built in doInBackground.
                FragmentUtils.saveLoginInfo((String) voyagePair.key, (Integer) voyagePair.value, false, context);
                break;
            }

            case 16: {
                // The background value is read as an Integer id. A null or an id below 1 opens
                // nothing.
                Integer userId = (Integer) result;
                if (userId == null || userId < 1) return;
                // The list opens for that id with content type GUIDE, using the activity as the
                // host.
                GuideBrowserListActivity.openList(userId, ContentType.GUIDE, activity);
                break;
            }

            case 17: {
                String approvalUrl = (String) result;
                if (FragmentUtils.isUnusable(activity)) return;
                // The indicator is hidden before the URL check, so an empty result still clears
                // it.
                LoadingIndicator.hide(activity);
                if (StringUtils.isNullOrEmpty(approvalUrl)) return;
                Context context = activity.getApplicationContext();
                AnalyticsTracker.logEvent(context, "Approval Request");
                // The approval URL is shown through the same chat helper as cases 4 and 8.
                ChatFragments.showChat(activity.getSupportFragmentManager(), approvalUrl);
                break;
            }

            case 18: {
                Intent shareIntent = (Intent) result;
                if (FragmentUtils.isUnusable(activity)) return;
                LoadingIndicator.hide(activity);
                // No null check is needed, since doInBackground always returns an Intent for this type.
                IntentHelper.launch(shareIntent, activity);
                break;
            }

            default: {
                Intent journalIntent = (Intent) result;
                if (FragmentUtils.isUnusable(activity)) return;
                if (journalIntent == null) return;
                // Unlike case 18, the indicator is hidden only after the null check.
                LoadingIndicator.hide(activity);
                IntentHelper.launch(journalIntent, activity);
                break;
            }
        }
    }

    /**
     * The step run before doInBackground varies only by type and does not use the result.
     */
    @Override
    public void onPreExecute() {
        // These types show the loading indicator before the work starts; onPostExecute hides it. Types 18
        // and 19 show it with message 56300, and all others do nothing.
        switch (type) {
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 17:
                // These types each have an onPostExecute branch that calls LoadingIndicator.hide
                // in at least one of its paths.
                LoadingIndicator.show(activity);
                break;

            case 18:
            case 19:
                // Type 19 reaches the default branch in the other two methods. So both it and type
                // 18 end in a branch that hides the indicator before launching the share intent.
                LoadingIndicator.showMessage(56300, activity);
                break;

            default:
                break;
        }
    }
}
