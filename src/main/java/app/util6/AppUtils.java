/*
 * Gathers static helpers that keep no state between calls: device and platform checks (camera,
 * location, connectivity, screen size, and permissions combined with app ops), integer math with
 * an explicit RoundingMode, locale choice, and toasts, snackbars and dialogs. Several helpers work
 * against the local SqlDatabase. One path imports user POIs and pictures from JSON and then queues
 * a unique download job; others read favorites and deleted objects into a JSON request, or build
 * the cursors and SQL text that list POIs, trips and download status. Image type and orientation
 * are found by letting a list of parsers read the same rewound stream in turn. Language entries
 * are fetched through chains of Bolts tasks, one per language plus one for the main entry. Loops
 * that may run inside a worker check its running flag and stop early once it turns false.
 */
package app.util6;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Insets;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MediatorLiveData;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.acis.guides.R;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.velbevik.dao.model.container.travel.TravelListUtils;
import com.velbevik.workers.BaseWorker;
import com.velbevik.workers.app.DownloadWorker;
import com.velbevik.workers.app.SaveItineraryWorker;

import app.datepicker.LanguageHelper;
import app.trip.query.TripQueries;
import app.ui.ArrayPool;
import app.util.MapAppUtils;
import app.util4.AppHelper;
import app.util5.AppDatabase;
import app.util5.DatabaseQuery;
import app.util5.ResultListener;
import app.util5.SelectBuilder;
import app.util5.SqlDatabase;
import appinfo.AppInfo;
import appops.AppOpsCompat;
import appops.AppOpsCompat29;
import channels.ChannelScope;
import channels.Failure;
import channels.SuspendBlock;
import channels.SuspendRunnable;
import codes.CityCodes;
import app.common.AuthHelper;
import app.common.FlagStore;
import common.S3ClientFactory;
import common.StringUtils;
import continuations.EntryCompletion;
import continuations.EntryTask;
import coroutines.CoroutineBuilders;
import entries.EntryCache;
import entries.LanguageEntry;
import entries.LanguageInfo;
import flow.Flow;
import fragments.FragmentUtils;
import app.geo.GeoPoint;
import imageparse.ImageParser;
import imagestream.RewindableInputStream;
import mapping.Mapper;
import metadata.MetadataBlock;
import observe.ObservedSource;
import observers.FlowObserver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.data.PictureQueries;
import app.data.UserPoiQueries;
import result.FlagHolder;
import settings.AppSettings;
import shared.SharedUtils;
import snackbar.SnackbarBuilder;
import workimpl.WorkContinuationImpl;
import workimpl.WorkManagerImpl;
import workstate.RunState;
import zipenums.FileMode;
import zipio.ArchiveReader;
import zipio.SingleArchiveReader;
import zipio.SplitArchiveReader;
import zipio.SplitRandomAccessFile;
import zipmodel.ArchiveSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.RoundingMode;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Abstract, and holds almost only static methods; the two instance methods near the end cast this
 * to WorkManagerImpl and so work only on such an object.
 */
public abstract class AppUtils {

    public static boolean uploadUserPicture(Context context, String imageFileName){
        boolean uploaded;
        if(StringUtils.isNullOrEmpty(imageFileName)){
            return false;
        }
        try {
            // The remote key and the local path from TripQueries.getStoragePath use the same file
            // name, so one name identifies the picture in both places.
            uploaded = S3ClientFactory.uploadFile("user_pictures/"+ AuthHelper.getUserId(context)+"/"+imageFileName,
                    new File(TripQueries.getStoragePath(context,imageFileName)), CannedAccessControlList.PublicRead, context);
        } catch (Exception e) {
            uploaded = false;
        }
        return uploaded;
    }

    /**
     * Passes only when both the signed-in user id and the given id are above zero; a user id of 0
     * or below fails whatever id is passed.
     */
    public static boolean isUserAndIdValid(int id, Context context) {
        return AuthHelper.getUserId(context) > 0 && id > 0 ;
    }

    /**
     * Hides the keyboard attached to the token's window. A null token or a gone activity returns
     * early, and any exception from the input method service is swallowed, so callers need no try
     * block.
     */
    public static void hideSoftInput(IBinder token, int flags, FragmentActivity activity) {
        if(token == null){
            return;
        }
        if(FragmentUtils.isActivityGone(activity)){
            return;
        }
        try {
            // The ternary keeps a null activity from reaching getSystemService even if it passed
            // the check above.
            InputMethodManager inputMethodManager = (InputMethodManager) (activity == null ? null : activity.getSystemService(Context.INPUT_METHOD_SERVICE));
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(token, flags);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Hides the keyboard for the focused view's window. HIDE_NOT_ALWAYS leaves open a keyboard
     * that the user explicitly requested, as the platform defines that flag; when no view has
     * focus nothing happens.
     */
    public static void hideKeyboard(FragmentActivity activity){
        if(FragmentUtils.isActivityGone(activity)){
            return;
        }
        try {
            View currentFocusedView = activity.getCurrentFocus();
            if (currentFocusedView != null) {
                hideSoftInput(currentFocusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, activity);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Each element of pictures is a user POI object with an optional pictures array. A POI is
     * saved after its pictures so that the default image name picked from them is stored with it.
     * workerBoolean is polled before every POI, every picture and every save, so a stopped worker
     * leaves a partial import and skips queuing the download. A null array returns at once; a bad
     * element is skipped, and the loop goes on to the next.
     */
    public static void importPicturesJson(JSONArray pictures, RunState workerBoolean, Application application) {
        if(pictures == null){
            return;
        }
        int userPoisAndPictures = pictures.length();
        SqlDatabase sqlDatabase = SqlDatabase.getInstance(application);
        for(int u = 0 ; u < userPoisAndPictures && workerBoolean.isRunning() ; u++){
            try {
                JSONObject json = pictures.getJSONObject(u);
                // The POI is parsed first so each of its pictures can copy its guideId.
                UserPoiQueries userPoiQueries = UserPoiQueries.fromJson(json);
                JSONArray picturesArray = json.optJSONArray("pictures");
                if(picturesArray != null){
                    // a failing picture does not keep the user poi from being saved
                    try {
                        int picturesSize = picturesArray.length();
                        for(int p = 0 ; p < picturesSize && workerBoolean.isRunning() ; p++){
                            PictureQueries pictureQueries = new PictureQueries();
                            JSONObject pictureJson = picturesArray.getJSONObject(p);
                            // Missing ids become -1 here, not the 0 that plain optInt would give,
                            // so 0 and absent stay distinct.
                            pictureQueries.poiId = StringUtils.optIntOrDefault(-1,"poi_id",pictureJson);
                            pictureQueries.userPoiId = StringUtils.optIntOrDefault(-1,"user_poi_id",pictureJson);
                            pictureQueries.guideId = userPoiQueries.guideId;
                            // The date is assigned only when the parse gives non-null, so a
                            // missing or unparsable date_picture leaves the initial date of the
                            // new PictureQueries.
                            OffsetDateTime date = app.time.DateUtils.parseUtcDateTime(pictureJson.optString("date_picture"));
                            if(date != null){
                                pictureQueries.date = date;
                            }
                            pictureQueries.userId = pictureJson.optInt("user_id");
                            pictureQueries.imagePath = pictureJson.optString("image_path");
                            pictureQueries.imageFileName = pictureJson.optString("image_file_name");
                            // org.json's optDouble returns NaN for a missing key, so a picture
                            // without coordinates stores NaN, not 0.
                            pictureQueries.latitude = pictureJson.optDouble("latitude");
                            pictureQueries.longitude  = pictureJson.optDouble("longitude");
                            // With a position key the value is used as given; without it, is_main
                            // maps to 1 when true and 0 otherwise. Example: {"is_main": true} with
                            // no position gives position 1.
                            if(pictureJson.has("position")){
                                pictureQueries.position = pictureJson.optInt("position");
                            }else{
                                boolean isMain = pictureJson.optBoolean("is_main");
                                pictureQueries.position = isMain ? 1 : 0;
                            }
                            PictureQueries.save(pictureQueries,false,sqlDatabase);
                            // The default image follows the same split: with a position key the
                            // picture at position 0 becomes the POI's default; without it, the
                            // picture with is_main true does, even though that picture was stored
                            // at position 1. When several pictures match, the last one in array
                            // order wins.
                            if(pictureJson.has("position")){
                                if(pictureQueries.position == 0){
                                    userPoiQueries.defaultImageFileName = pictureQueries.imageFileName;
                                }
                            }else{
                                boolean isMain = pictureJson.optBoolean("is_main");
                                if(isMain){
                                    userPoiQueries.defaultImageFileName = pictureQueries.imageFileName;
                                }

                            }
                        }
                    } catch (Exception ignored) {

                    }
                }

                // Skipped once the worker stops, so a POI whose pictures were cut short is not
                // written.
                if(workerBoolean.isRunning()){
                    UserPoiQueries.saveUserPoi(userPoiQueries,false,false,false,sqlDatabase);
                }
            } catch (Exception ignored) {

            }
        }
        try {
                // Closes the AppDatabase instance for the database's context after the loop; a
                // failure here is ignored so the download step below still runs.
                AppDatabase.getInstance(sqlDatabase.context).close();
        } catch (Exception ignored) {

        }
        // Queues a DownloadWorker under a unique name built from the app id with KEEP, so while
        // work under that name is still pending or running, this request is dropped instead of
        // replacing it.
        if(workerBoolean.isRunning()) {
            String appId = AppInfo.getInstance(application).id;
            OneTimeWorkRequest downloadWorker = BaseWorker.createRequest(2020,
                    true,DownloadWorker.class,
                    DownloadWorker.buildInputData(appId,-1,
                            true,false,false));
            WorkManagerImpl.getInstance(application).enqueueUniqueWork(BaseWorker.getUniqueName(application,DownloadWorker.class,
                    appId),
                    ExistingWorkPolicy.KEEP,downloadWorker);
        }

    }

    /**
     * A NameNotFoundException from the package lookup means the package is absent. A null context
     * or an empty name returns false without a lookup. On Android 11 and later, package visibility
     * rules can hide an installed package from this lookup.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if(context == null || StringUtils.isNullOrEmpty(packageName)){
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;

        }

    }

    /**
     * FEATURE_CAMERA covers a back-facing camera only, so when it is missing the camera id list
     * decides. Any listed camera (a front-only device, for instance) gives true, and an empty list
     * or a CameraAccessException gives false. When the feature is present the method returns true
     * without asking CameraManager.
     */
    public static boolean hasCamera(Context context){
        if(context == null){
            return false;
        }
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) == false) {
            CameraManager manager;
            try {
                manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                if(manager == null){
                    return false;
                }
                return manager.getCameraIdList().length > 0 ;
            } catch (CameraAccessException e1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs both the compass sensor and the location feature. Unlike the checks around it there is
     * no null guard, so a null context throws.
     */
    public static boolean hasCompassAndLocation(Context context){
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS) &&  context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
    }


    /**
     * Moves date into the device's default zone and compares its calendar day with today minus
     * one. LocalDate.now() uses the same zone, so both sides agree. Example: 23:30 local time on
     * the day before today gives true, and 00:10 today gives false.
     */
    public static boolean isYesterday(@NonNull Date date) {
        return getZonedDateTime(date).toLocalDate().isEqual(LocalDate.now().minusDays(1));
    }

    /**
     * Any failure, such as the setting being absent or a null context, reports disabled instead of
     * throwing.
     */
    public static boolean isLocationModeEnabled(Context context){
        boolean result = false;
        try {
            int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            result = mode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Location counts as available only when location mode is on and at least one of the coarse or
     * fine location permissions is granted.
     */
    public static boolean isLocationAvailable(Context context){
        boolean isLocationModeEnabled = isLocationModeEnabled(context);
        boolean hasCoarseLocation = StringUtils.hasPermissionGranted(context,Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean hasFineLocation = StringUtils.hasPermissionGranted(context,Manifest.permission.ACCESS_FINE_LOCATION);
        return isLocationModeEnabled && (hasCoarseLocation || hasFineLocation);
    }

    /**
     * Small means under 350dp wide, or under 450dp when the font scale is 1.5 or more. Example:
     * 400dp at font scale 1.5 is small; 400dp at 1.3 is not.
     */
    public static boolean isSmallScreen(Resources resources) {
        boolean small = resources.getConfiguration().screenWidthDp < 350
                || (resources.getConfiguration().screenWidthDp < 450 &&
                resources.getConfiguration().fontScale >= 1.5);

        return small;
    }

    /**
     * Android 10 is API level 29, Q.
     */
    public static boolean isAtLeastAndroid10() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Android 12 is API level 31, S.
     */
    public static boolean isAtLeastAndroid12() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Android 13 is API level 33, TIRAMISU.
     */
    public static boolean isAtLeastAndroid13() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Checks in three stages. The active network must report connected. Then any network with the
     * internet or validated capability gives true. If none has either, the active network is
     * checked again and must have both. A null context or a missing ConnectivityManager gives
     * false.
     */
    public static boolean hasInternetConnection(Context context) {
        if(context == null){
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm == null){
            return false;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if(!isConnected) {
            return false;
        }
        // getAllNetworks also lists networks other than the active one, so a second usable network
        // is enough to pass.
        Network[] allNetworks = cm.getAllNetworks();
        for (Network network : allNetworks) {
            NetworkCapabilities capabilities = null;
            try {
                capabilities = cm.getNetworkCapabilities(network);
            } catch (Exception ignored) {

            }
            // Either capability is enough at this stage, unlike the stricter check at the end; a
            // network whose capabilities lookup threw is simply skipped.
            if (capabilities != null && (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))) {
                return true;
            }
            Objects.toString(network);
        }
        // Fallback when no listed network matched. getConnectivityManager repeats the service
        // lookup, and any exception here leaves the capabilities null, which gives false.
        NetworkCapabilities networkCapabilities = null;
        try {
            ConnectivityManager connectivityManager = getConnectivityManager(context);
            Network network = connectivityManager == null ? null : connectivityManager.getActiveNetwork();
            networkCapabilities = network == null ? null : connectivityManager.getNetworkCapabilities(network);
        } catch (Exception ignored) {
        }
        if(networkCapabilities == null){
            return false;
        }
        if(!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)){
            return false;
        }
        if(!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)){
            return false;
        }
        return true;
    }



    /**
     * The answer comes from the R.bool.isRtl resource value, not from any view's layout direction.
     * A null context gives false.
     */
    public static boolean isRtl(Context context){
        if(context == null){
            return false;
        }
        return context.getResources().getBoolean(R.bool.isRtl);
    }


    /**
     * Base-2 logarithm of an int with the chosen rounding; x must be above 0. FLOOR is 31 minus
     * the leading zero count, and CEILING is 32 minus the leading zeros of x-1. Example: x=10 has
     * 28 leading zeros, so FLOOR gives 3; 9 also has 28, so CEILING gives 4; x=8 gives 3 both
     * ways.
     */
    public static int log2(int x, RoundingMode mode) {
        if (x <= 0) {
            throw new IllegalArgumentException("x (" + x + ") must be > 0");
        }
        switch (mode) {
            case UNNECESSARY:
                // x & (x-1) is zero only for powers of two, so UNNECESSARY accepts exact powers
                // only and then returns the floor, which equals the exact result.
                if (!((x > 0) & ((x & (x - 1)) == 0))) {
                    throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
                }
                // fall through
            case DOWN:
            case FLOOR:
                // Example: x=1 has 31 leading zeros, giving 0.
                return (32 - 1) - Integer.numberOfLeadingZeros(x);
            case UP:
            case CEILING:
                // Subtracting 1 first keeps exact powers from rounding up: x=8 gives 7, which has
                // 29 leading zeros, and 32-29=3.
                return 32 - Integer.numberOfLeadingZeros(x - 1);
            case HALF_DOWN:
            case HALF_UP:
            case HALF_EVEN:
                // Since sqrt(2) is irrational, log2(x) - logFloor cannot be exactly 0.5
                int leadingZeros = Integer.numberOfLeadingZeros(x);
                // Example: x=6 has 29 leading zeros, so logFloor is 2; the constant shifted right
                // by 29 gives 5, and 5-6 is negative, so its sign bit adds 1 and the result is 3.
                // x=5 gives 5-5=0, adds nothing and returns 2.
                int cmp = 0xB504F333;
                // floor(2^(logFloor + 0.5))
                int logFloor = (31 - leadingZeros);
                // adds 1 when cmp >>> leadingZeros is below x (branch free)
                int logX = logFloor + (((cmp >>> leadingZeros) - x) >>> 31);
                return logX;
            default:
                throw new AssertionError();
        }
    }

    /**
     * Reads a big-endian table at the buffer's position: 4 skipped bytes, an unsigned 16-bit block
     * count capped at 100, then 6 more skipped bytes. Next come 16-byte entries (id, skipped word,
     * 32-bit address, skipped word), scanned for one block id. At that block's address it skips 12
     * bytes, reads a record count, and scans 12-byte records for either of two ids. The first
     * match yields a MetadataBlock; if none matches, IOException is thrown.
     */
    public static MetadataBlock readMetadataHeader(MappedByteBuffer buffer)
            throws IOException {

        MetadataBlock metadataBlock;
        // The duplicate has its own position and byte order, so the reads and the order change
        // below leave the caller's buffer untouched.
        ByteBuffer buff = buffer.duplicate();
        buff.order(ByteOrder.BIG_ENDIAN);
        buff.position(buff.position()+4);
        // The mask reads the short as unsigned, 0 to 65535, before the cap of 100 is applied.
        int numBlocks = buff.getShort() & 0xFFFF;
        if (numBlocks > 100) {
            throw new IOException(
                    "Cannot read metadata.");
        }
        buff.position(buff.position()+6);
        long curBlockAddress = -1;
        boolean found = false;
        for (int i = 0; i < numBlocks; i++) {
            int curBlockId = buff.getInt();
            buff.position(buff.position()+4);

            // The address is masked into a long so values of 2^31 or more stay positive.
            curBlockAddress = buff.getInt() & 0xFFFFFFFFL;
            buff.position(buff.position()+4);
            if (1835365473 == curBlockId){
                found = true;
                break;
            }

        }
        // Without this reset, curBlockAddress would still hold the last entry's address after a
        // full scan that found nothing.
        if (!found) {
            curBlockAddress = -1;
        }
        if (curBlockAddress != -1) {
            // Moves forward to the block's absolute address, the same as position(curBlockAddress)
            // while the address fits in an int.
            int skip = (int)(curBlockAddress - buff.position());
            buff.position(buff.position()+skip);
            buff.position(buff.position()+12);
            long numRecords = buff.getInt() & 0xFFFFFFFFL;

            // Each record is 12 bytes: a 4-byte id, a 4-byte address relative to the block start,
            // and a 4-byte tag.
            for (int i = 0; i < numRecords; i++) {
                int blockId = buff.getInt();
                long address = buff.getInt() & 0xFFFFFFFFL;
                // skip 4 bytes = tag
                buff.getInt();
                if ((1164798569 == blockId)
                        || (1701669481 == blockId)) {

                    // Record addresses are relative to the block, so the block's address is added
                    // to reach the record.
                    buff.position((int)(curBlockAddress + address));
                    metadataBlock = new MetadataBlock();
                    // The data inside the record is little-endian, unlike the tables read so far.
                    buff.order(ByteOrder.LITTLE_ENDIAN);
                    // Absolute getInt reads leave the position alone. The first word is a length,
                    // and start is the position plus that length; the int at start is subtracted
                    // from start to give offset, where a 16-bit type is read. Example: position
                    // 1000, length 24 and the value 8 at 1024 give start 1024 and offset 1016.
                    int length = buff.getInt(buff.position());
                    int base = buff.position() + length;
                    // The block keeps the duplicate, now little-endian, so later reads through
                    // metadataBlock.buffer use that order.
                    metadataBlock.buffer = buff;
                    metadataBlock.start = base;
                    metadataBlock.offset = metadataBlock.start - buff.getInt(base);
                    metadataBlock.type  = ((ByteBuffer) metadataBlock.buffer).getShort(metadataBlock.offset);
                    return   metadataBlock;
                }
            }
        }


        throw new IOException(
                "Cannot read metadata.");
    }

    /**
     * Copies every ZDELETEDOBJECTS row, ordered by share id, into {id, object_class} objects and
     * puts them under user_deleted_objects only when at least one was read. A stopped worker or a
     * failing query ends reading early and keeps what was collected, so only the final put can
     * throw the declared JSONException.
     */
    public static void putDeletedObjects(JSONObject param, SaveItineraryWorker saveItineraryWorker, SqlDatabase sqlDatabase) throws JSONException {
        JSONArray deletedObjects = new JSONArray();
        try(Cursor cursor = sqlDatabase.query("ZDELETEDOBJECTS", SelectBuilder.DELETED_OBJECT_COLUMNS, null, null, "ZOBJECTSHAREID")) {
            // The null check covers a query that returns no cursor; the loop then adds nothing.
            while(cursor != null && cursor.moveToNext()){
                if(!saveItineraryWorker.isRunning()){
                    break;
                }
                JSONObject object = new JSONObject();
                object.put("id",  MapAppUtils.getIntColumn("ZDELETEDOBJECTS_ZOBJECTSHAREID",cursor));
                object.put("object_class",  MapAppUtils.getStringColumn("ZDELETEDOBJECTS_ZOBJECTCLASS",cursor));
                deletedObjects.put(object);
            }
        } catch (Exception e) {

        }
        if(deletedObjects.length() > 0){
            param.put("user_deleted_objects",deletedObjects);
        }
    }

    /**
     * Builds user_favorites from the POIs with zfavorite=1. Unlike putDeletedObjects, the key is
     * put even when the array is empty, so the request then carries an empty list. A stopped
     * worker or a query failure keeps the rows read so far.
     */
    public static void putFavorites(JSONObject param, BaseWorker portalSyncWorker, SqlDatabase sqlDatabase) throws JSONException {
        JSONArray favorites = new JSONArray();
        try(Cursor cursor = sqlDatabase.query("ZPOI",
                SelectBuilder.POI_ID_COLUMNS,
                "zfavorite=1",
                null, null)) {
            while(cursor != null && cursor.moveToNext()){
                if(!portalSyncWorker.isRunning()){
                    break;
                }
                JSONObject object = new JSONObject();
                int poiId = MapAppUtils.getIntColumn("ZA_ZIDMTRIP",cursor);
                int sharedId = MapAppUtils.getIntColumn("ZA_ZIDSHARE",cursor);
                String localId = MapAppUtils.getStringColumn("ZA_ZIDLOCAL",cursor);
                // The first positive id names the POI: poi_id, then user_poi_id, then a non-empty
                // local id as poi_local_id. Example: poiId 0 and sharedId 17 give
                // {"user_poi_id":17}. A row with none of these still adds an empty object.
                if(poiId > 0 ){
                    object.put("poi_id",poiId);
                }else if(sharedId > 0){
                    object.put("user_poi_id",sharedId);
                }else if(!StringUtils.isNullOrEmpty(localId)) {
                    object.put("poi_local_id",localId);
                }
                favorites.put(object);
            }
        } catch (Exception e) {

        }
        param.put("user_favorites",favorites);
    }

    /**
     * The string lookup sits outside the guarded call, so an unknown id throws
     * Resources.NotFoundException to the caller.
     */
    public static void showSnackbar(View view,int stringId){
        String msg = view.getResources().getString(stringId);
        showSnackbarText(view, msg);
    }

    /**
     * Any failure while building or showing the snackbar is swallowed, and the message is then
     * simply not shown.
     */
    public static void showSnackbarText(View view, String msg) {
        try {
            SnackbarBuilder.make(view,msg).show();
        } catch (Exception ignored) {

        }
    }

    /**
     * A null context returns before the resource lookup; showToast itself has no such guard.
     */
    public static void showToastResource(int resId, Context context, int length) {
        if(context == null){
            return;
        }
        showToast(context, length, context.getString(resId));
    }
    public static void showToast(Context context, int length, String msg) {
        // The toast is made with the application context, so it holds no reference to the caller's
        // activity.
        Context applicationContext = context.getApplicationContext();
        Toast.makeText(applicationContext, msg, length).show();
    }

    public static boolean isNullOrEmpty(String str){
        return str == null || str.isEmpty();
    }

    /**
     * initialSize plus additionalSize for every index past the first; indexes 0 and 1 both give
     * initialSize. Example: 10, 4 and i=3 give 10 + 4*2 = 18.
     */
    public static float computeOffset(float initialSize, float additionalSize, int i) {
        return initialSize + (additionalSize * Math.max(0, i - 1));
    }

    /*
     * Tries to send the element right away and falls back to a blocking
     * send when that fails.
     */
    public static final void runBlockingSuspend(SuspendBlock block, Object p) {
        // The block must be a ChannelScope; any other SuspendBlock fails this cast with
        // ClassCastException.
        Object result = ((ChannelScope) block).channel.trySend(p);
        // Only a Failure result takes the blocking path, which hands the same block and element to
        // a SuspendRunnable; any other result ends the call.
        if(result instanceof Failure){
            CoroutineBuilders.runBlocking(new SuspendRunnable(block,p,null));
        }
    }

    /**
     * For i above 0 returns start plus half of end; for 0 or below returns start. Example: start
     * 8, end 20 and i=2 give 18.
     */
    public static float computeCenteredOffset(float start, float end, int i) {
        float length;
        if(i > 0){
            length = (end/2);
            length += start;
        }else{
            length = start;
        }
        return length;
    }

    /**
     * For i above 0 returns half the current width plus additionalSize; otherwise initialSize. So
     * initialSize plays no part in the first case and additionalSize none in the second. Example:
     * initialSize 5, additionalSize 8, width 100 and i=1 give 58, and i=0 gives 5.
     */
    public static float computeCenteredOffsetWide(float initialSize, float additionalSize, float currentWidth, int i) {
        float length;
        if(i > 0){
            length = (currentWidth/2);
            length += additionalSize;
        }else{
            length = initialSize;
        }
        return length;
    }

    /**
     * Uses the device's default zone at the time of the call, so the same Date can give a
     * different local time after the zone changes.
     */
    public static ZonedDateTime getZonedDateTime(@NonNull Date date){
        return ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }
    /**
     * A requirement below 1 skips the check and reports true. Otherwise free space on external
     * storage, in whole megabytes, must exceed the requirement by more than 1. Example: 2048 free
     * blocks of 4096 bytes give 8 MB; requiring 6 leaves 2 and passes, while requiring 7 leaves 1
     * and fails.
     */
    public static boolean hasEnoughStorage(long minStorageSpaceInM) {
        boolean hasEnoughStorage = true;
        if(minStorageSpaceInM >= 1){
            StatFs sfs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long blockSize = sfs.getBlockSizeLong();
            // Integer division rounds the free space down to whole megabytes before the
            // comparison.
            long availableMBytes = (blockSize * sfs.getFreeBlocksLong()) / (1024*1024);
            long remains = availableMBytes - minStorageSpaceInM;
            hasEnoughStorage = remains >1;
        }
        return hasEnoughStorage;
    }

    /**
     * Combines a runtime permission check with its matching app op. It returns PERMISSION_DENIED
     * when the permission itself is denied or the uid has no packages. It returns
     * PERMISSION_GRANTED when there is no op for the permission or the op mode is allowed. Any
     * other op mode gives -2.
     */
    public static int checkOpPermission(int pid, int uid, @NonNull Context context, @NonNull String permission, @Nullable String packageName) {
        int permissionToOpCode;
        int mode = context.checkPermission(permission, pid, uid);
        if(mode == PackageManager.PERMISSION_DENIED){
            return PackageManager.PERMISSION_DENIED;
        }
        int sdk = Build.VERSION.SDK_INT;
        // permissionToOp gives null for permissions that have no app op, and then the permission
        // check alone decides.
        String op = AppOpsCompat.permissionToOp(permission);
        if (op == null) {//no AppOps for this permission
            return PackageManager.PERMISSION_GRANTED;
        }
        // With no package given, the first package listed for the uid is used, so a uid shared by
        // several packages is checked for that one only.
        if(packageName == null){
            String[] packageNames =  context.getPackageManager().getPackagesForUid(uid);
            if(packageNames == null || packageNames.length <= 0){
                return PackageManager.PERMISSION_DENIED;
            }
            packageName = packageNames[0];
        }
        int currentUid = android.os.Process.myUid();
        String name = context.getPackageName();
        // When the process checks itself on Android 10 or later, the op is checked for the
        // binder's calling uid first and, only if allowed, again for uid with this context's
        // package, so both must pass.
        if(currentUid == uid && Objects.equals(name, packageName)){
            if( sdk >= Build.VERSION_CODES.Q) {
                final AppOpsManager appOpsManager = AppOpsCompat29.getAppOpsManager(context);
                permissionToOpCode = AppOpsCompat29.checkOpNoThrow(appOpsManager, op, Binder.getCallingUid(), packageName);
                if(permissionToOpCode == AppOpsManager.MODE_ALLOWED){
                    permissionToOpCode = AppOpsCompat29.checkOpNoThrow(appOpsManager, op, uid, AppOpsCompat29.getPackageName(context));
                }
            }else{
                // Older platforms, and any other uid or package, use a single noteOp with the
                // resolved package name.
                final AppOpsManager appOpsManager = AppOpsCompat.getService(context, AppOpsManager.class);
                permissionToOpCode = AppOpsCompat.noteOp(appOpsManager, op, packageName);
            }
        }else{
            final AppOpsManager appOpsManager = AppOpsCompat.getService(context,AppOpsManager.class);
            permissionToOpCode = AppOpsCompat.noteOp(appOpsManager, op, packageName);
        }
        // -2: denied by the app op
        return (permissionToOpCode != AppOpsManager.MODE_ALLOWED) ? -2 : PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Passes this process's own pid, uid and package, so on Android 10 and later the two-step self
     * check in checkOpPermission is the branch taken.
     */
    public static int checkOwnPermission(@NonNull Context context,@NonNull String permission){
        return checkOpPermission(android.os.Process.myPid(),android.os.Process.myUid(),context,permission,context.getPackageName());
    }

    /**
     * Two ints summed as longs can't overflow, so the sum is exact, and a change on the cast back
     * to int shows an overflow. Example: Integer.MAX_VALUE + 1 is 2147483648 as a long but
     * -2147483648 as an int, so it throws.
     */
    public static int checkedAdd( int a, int b) {
        long result = (long) a + b;
        if (result != (int) result) {
            throw new ArithmeticException(
                    "overflow: checkedAdd(" + a + ", " + b + ")");
        }
        return (int) result;
    }

    /**
     * When the language matches the device's, ignoring case, the device's country is kept;
     * otherwise the locale has a language only. Example: on an en_US device, "en" gives en_US and
     * "fr" gives fr with no country.
     */
    public static Locale localeForLanguage(String language){
        Locale defaultLocale = Locale.getDefault();
        if(defaultLocale.getLanguage().equalsIgnoreCase(language)){
            Locale result = new Locale(language, defaultLocale.getCountry());
            return result;
        }
        Locale newLocale = new Locale(language);
        return newLocale;
    }

    /**
     * The reader is picked by file name. A name ending in .zip.001 gets a SplitArchiveReader over
     * a SplitRandomAccessFile that spans the part files from getSplitFiles, and that branch reads
     * neither multiPart nor the volume size. Any other name gets a SingleArchiveReader on the file
     * alone. Both open in read mode, and the RandomAccessFile throws if the file can't be opened.
     */
    public static ArchiveReader openArchiveFile(ArchiveSource source) throws IOException {
        String name = source.file.getName();
        if(name.endsWith(".zip.001")){
            File file = source.file;
            SplitArchiveReader splitReader = new SplitArchiveReader();
            String mode = FileMode.READ.getValue();
            File[] files = SharedUtils.getSplitFiles(file);
            splitReader.randomAccessFile = new SplitRandomAccessFile(file, mode, files);
            return splitReader;
        }
        File file = source.file;
        boolean multiPart = source.multiPart;
        // volumeSize becomes lastSplitNumber. For a multi-part source it is also the starting
        // split number; otherwise the reader starts at split 0.
        int volumeSize = source.options.volumeSize;
        SingleArchiveReader reader = new SingleArchiveReader();
        reader.currentSplitNumber = 0;
        reader.singleByteBuffer = new byte[1];
        String mode = FileMode.READ.getValue();
        reader.randomAccessFile = new RandomAccessFile(file, mode);
        reader.file = file;
        reader.multiPart = multiPart;
        reader.lastSplitNumber = volumeSize;
        if(multiPart){
            reader.currentSplitNumber = volumeSize;
        }
        return reader;
    }

    /**
     * Creates a MediatorLiveData fed from owner through a FlowObserver that receives the flow, the
     * mapper, a lock and the live data itself. The lock is new on every call, so it is shared only
     * within this one observer. MediatorLiveData watches its sources only while it has an active
     * observer, so nothing reaches the observer until the result is observed.
     */
    public static MediatorLiveData observeFlowOnce(ObservedSource owner, Mapper mapper, Flow flow){
        final Object FLOW_LOCK = new Object();
        final MediatorLiveData liveData = new MediatorLiveData();
        FlowObserver observer = new FlowObserver(flow,          FLOW_LOCK,mapper , liveData);
        liveData.addSource(owner,
               observer);

        return liveData;
    }

    /**
     * Integer division with the chosen rounding. A null mode throws NullPointerException and q=0
     * throws ArithmeticException. Exact quotients return at once; otherwise the truncated quotient
     * moves one step away from zero, by signum, when the mode calls for it. Example: -7/2
     * truncates to -3 with rem -1 and signum -1, so FLOOR gives -4 and CEILING keeps -3.
     */
    public static int divide(int p, int q, RoundingMode mode) {
        if (mode == null) {
            throw new NullPointerException();
        }
        if (q == 0) {
            throw new ArithmeticException("/ by zero");
        }
        // Java division truncates toward zero, and rem takes p's sign, for example -1 for -7/2.
        int div = p / q;
        int rem = p - q * div; // equal to p % q

        if (rem == 0) {
            return div;
        }

        /*
         * Normal Java division rounds towards 0, consistently with RoundingMode.DOWN. We just have
         * to deal with the cases where rounding towards 0 is wrong, which typically depends on the
         * sign of p / q.
         *
         * signum is 1 if p and q are both nonnegative or both negative, and -1 otherwise.
         */
        final int signum = 1 | ((p ^ q) >> (Integer.SIZE - 1));
        boolean increment;
        switch (mode) {
            case UNNECESSARY:
                // rem is nonzero once past the early return, so this case throws whenever it is
                // reached.
                if (rem != 0) {
                    throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
                }
                // fall through
            case DOWN:
                increment = false;
                break;
            case UP:
                increment = true;
                break;
            case CEILING:
                increment = signum > 0;
                break;
            case FLOOR:
                increment = signum < 0;
                break;
            case HALF_EVEN:
            case HALF_DOWN:
            case HALF_UP:
                // Example: 7/2 gives div 3 and rem 1, and 1-(2-1)=0 is exactly half, so HALF_UP
                // gives 4, HALF_DOWN 3, and HALF_EVEN 4 because 3 is odd. For 8/3, rem 2 gives
                // 2-(3-2)=1, above half, so every half mode gives 3.
                int absRem = Math.abs(rem);
                int cmpRemToHalfDivisor = absRem - (Math.abs(q) - absRem);
                // subtracting two nonnegative ints can't overflow
                // cmpRemToHalfDivisor has the same sign as compare(abs(rem), abs(q) / 2).
                if (cmpRemToHalfDivisor == 0) { // exactly on the half mark
                    increment = (mode == RoundingMode.HALF_UP | (mode == RoundingMode.HALF_EVEN & (div & 1) != 0));
                } else {
                    increment = cmpRemToHalfDivisor > 0; // closer to the UP value
                }
                break;
            default:
                throw new AssertionError();
        }
        return increment ? div + signum : div;
    }


    /**
     * Empty in-memory cursor with the 27 columns used by the date-sorted path of getPoiCursor.
     * Each row added must list its values in this order, starting with _id. MatrixCursor.addRow
     * throws IllegalArgumentException when a row's length differs from the column count.
     */
    public static MatrixCursor createPoiColumnsCursor() {
        String [] poiColumns = new String[]{
                "_id",
                "ZA_ZNAME",
                "ZA_ZRATING",
                "ZA_ZPICTURE",
                "ZA_ZPRICERANGE",
                "ZCATEGORY_ZNAME",
                "ZA_ZDISTANCE",
                "ZA_ZUSEDINTRIP",
                "ZSUBJECT_ZIDMTRIP",
                "ZA_ZIDMTRIP",
                "ZA_ZFAVORITE",
                "ZCITYAREA_ZNAME",
                "ZA_ZMUNICIPALITY",
                "ZA_ZFEATURED",
                "ZSYMBOL",
                "ZSHOW_PICTURE",
                "ZSUBJECT_ZTYPE",
                "ZA_ZPICTURE_IDMTRIP",
                "ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD",
                "ZA_MAINCOLOR",
                "ZCITY_ZSKU",
                "IS_SECTION_TYPE",
                "KEY_SEPARATOR_ID",
                "KEY_SEPARATOR_NAME",
                "KEY_TRUE_POSITION_ON_HEADER_MODE",
                "ZA_ZLATITUDE",
                "ZA_ZLONGITUDE",
        };
        return new MatrixCursor(poiColumns);
    }

    /**
     * Can return null; hasInternetConnection checks for that before use.
     */
    public static ConnectivityManager getConnectivityManager(Context context){
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Picks a query by sort key, ignoring case: "distance", "ac_date" or "trip_dates", and any
     * other key, which goes to buildPoiQuery. With a known location, distance sorting queries
     * around that point. The date keys build rows in memory, and only for them can the result be
     * an empty cursor with columns only.
     */
    public static Cursor getPoiCursor(int subjectTripId, boolean showDistance, boolean fromSubject, String sortKey, OffsetDateTime rangeStart, OffsetDateTime rangeEnd, String tripCitySku, boolean limit, Location location, SqlDatabase sqlDatabase) {

        if("distance".equalsIgnoreCase(sortKey)){
            // With no location given but location mode on and permission granted, distance
            // ordering is left to queryPoisWithOrder with the "distance" key.
            if(location == null && isLocationAvailable(sqlDatabase.context)){
                return UserPoiQueries.queryPoisWithOrder(subjectTripId, tripCitySku, "distance", fromSubject,limit,sqlDatabase);
            }else if(location == null){
                // With no location and none obtainable, it falls back to popularityRank order
                // through buildPoiQuery.
                return buildPoiQuery("popularityRank",subjectTripId,tripCitySku,limit,showDistance,fromSubject,sqlDatabase);
            }else {
                return UserPoiQueries.queryPoisWithLocation(subjectTripId,tripCitySku, new GeoPoint(location), fromSubject, limit, sqlDatabase) ;
            }
        }else if("ac_date".equalsIgnoreCase(sortKey) || "trip_dates".equalsIgnoreCase(sortKey)){
            MatrixCursor poisCursor = createPoiColumnsCursor();
            // A missing start or end returns the empty column-only cursor.
            if(rangeStart != null &&  rangeEnd != null){

                ArrayList<UserPoiQueries> userPois = new ArrayList<>();
                // try-with-resources closes the period cursor. Any exception is swallowed, leaving
                // poisCursor with whatever rows were added before it, possibly none.
                try(Cursor cursor = UserPoiQueries.queryPoisInPeriod(subjectTripId,tripCitySku,sortKey,rangeStart,rangeEnd,location, limit, sqlDatabase)) {
                    boolean startOnTripDate = FlagStore.getInstance(sqlDatabase.context).enabled;
                    double duration = SharedUtils.daysBetweenRounded(rangeStart,rangeEnd);
                    while(cursor != null && cursor.moveToNext()){
                        UserPoiQueries userPoi = UserPoiQueries.fromCursor(duration,rangeStart,rangeEnd,startOnTripDate,cursor, limit, sqlDatabase);
                        // Rows with no trip date are dropped, which also keeps the sort comparator
                        // below from meeting a null.
                        if(userPoi.tripDate != null){
                            userPois.add(userPoi);
                        }
                    }
                    //sort
                    userPois.sort((lhs, rhs) -> Long.compare(lhs.tripDate.getLong(ChronoField.EPOCH_DAY),rhs.tripDate.getLong(ChronoField.EPOCH_DAY)));

                    // Rows come out by day; POIs on the same day keep their cursor order, as
                    // List.sort is stable.
                    for(UserPoiQueries userPoiQueries : userPois){
                        poisCursor.addRow(userPoiQueries.toRow());
                    }
                } catch (Exception ignored) {

                }
            }
            return poisCursor;
        }else{
            return buildPoiQuery(sortKey,subjectTripId,tripCitySku,limit,showDistance,fromSubject,sqlDatabase);
        }
    }

    /**
     * Returns a task that is already complete: a load runs synchronously on the calling thread. An
     * entry with a URL whose cache key is stale for its timestamp is loaded, and the task holds
     * its text or its error. An entry with a URL that is not stale yields "". A null entry, or one
     * without a URL, yields an error naming the request. Any exception on the way also becomes the
     * task's error.
     */
    public static Task<String> fetchEntryTask(LanguageEntry entry,
                                               int locationId,
                                               String citySku,
                                               String tripSku,
                                               String languageCode,
                                               int prevCityId,
                                               int prevTripId,
                                               boolean hasSubjectChanged,
                                               String modelType,
                                               HashMap<String,Long> cachedTimestamps){
        TaskCompletionSource<String> completionSource = new TaskCompletionSource<>();
        try{
            if(entry != null && (!StringUtils.isNullOrEmpty(entry.url) && EntryCache.isStale(
                    EntryCache.buildKey(locationId, tripSku, languageCode, prevCityId, prevTripId, hasSubjectChanged,citySku),
                    entry.timestamp,
                    cachedTimestamps))){
                FlagHolder task = LanguageHelper.loadEntry(entry.url,modelType);
                if(task.isSuccess()){
                    completionSource.setResult((String) task.value);
                }else{
                    // A failed holder must carry an Exception; any other error type fails this
                    // cast, and the catch below then sets the ClassCastException as the task's
                    // error.
                    completionSource.setError((Exception) task.error);
                }
            }else if( entry != null && (!StringUtils.isNullOrEmpty(entry.url))){
               completionSource.setResult("");
            }else{
                // Built by string concatenation, so a null entry appears in the message as "null".
                completionSource.setError( new Exception("entry "+entry+" for : "+tripSku+"|"+languageCode+"|id:"+locationId+" sku: "+citySku+" city: "+prevCityId+" subject: "+prevTripId ));
            }
        }catch (Exception e){
            completionSource.setError(e);
        }
        return completionSource.getTask();
    }

    /**
     * Starts one task chain per language code, plus one for the main entry, and waits on none of
     * them. A code's chain runs fetchTask on success, then an EntryTask for that code. The main
     * chain runs storeTask on success, then EntryCompletion, then the EntryTask from
     * createPoiCallback. onSuccessTask is skipped after an error, while continueWithTask runs
     * either way, so the EntryTask steps run even when fetching failed. A null languageCodes array
     * throws here before any chain starts.
     */
    public static void fetchLanguageEntries(LanguageInfo info, String citySku, String tripSku, String[] languageCodes, String modelType,
                                            HashMap<String, Long> cachedTimestamps,
                                            Continuation fetchTask,
                                            Continuation storeTask,
                                            ResultListener listener){

        for (String code : languageCodes){//for each code, execute the entries data tasks
            LanguageEntry entry = null;
            // A null info, a missing map, an empty code or an unknown code leaves entry null, so
            // that code's fetch ends in an error.
            if(info != null && info.urlLanguages != null && !StringUtils.isNullOrEmpty(code)){
                if(info.urlLanguages.containsKey(code)){
                    entry = info.urlLanguages.get(code);
                }
            }
            // Previous city and trip ids of -1 and an unchanged subject go into both the cache key
            // and the EntryTask; a null info gives -1 as the location id.
            fetchEntryTask(entry, (info != null ? info.id : -1), citySku, tripSku, code, -1, -1,false,modelType,cachedTimestamps)
                    .onSuccessTask(fetchTask)
                    .continueWithTask(new EntryTask(entry, (info != null ? info.id : -1),code,false,-1,-1,tripSku,citySku,cachedTimestamps,listener));

        }
        //fetch main poi language
        fetchEntryTask((info != null ? info.urlMain : null), (info != null ? info.id : -1), citySku, tripSku, null, -1, -1, false,modelType,cachedTimestamps)
                .onSuccessTask(storeTask)
                .continueWithTask(new EntryCompletion(listener))
                .continueWithTask(createPoiCallback(info,(info != null ? info.id : -1),citySku,tripSku,-1,-1,false,cachedTimestamps,listener));
    }

    /**
     * With showDistance false this only delegates, passing fromSubject on.
     */
    public static Cursor buildPoiQuery(String sortKey, int tripPrimaryId, String citySku, boolean limit, boolean showDistance, boolean fromSubject, SqlDatabase db) {
        // Builds a raw join starting from zsubject, with the language code from AppSettings in the
        // category and id clauses.
        if(showDistance){
            String language = AppSettings.getLanguageCode(db.context);
            // With limit, the limited columns are used, or the special ones for keys CityCodes
            // marks as special. Without it, the full POI columns plus the minimum price as
            // ZA_ZPRICECAT are used, which need the price join that only the full FROM text has.
            String[] columns = limit ? CityCodes.isSpecialCode(sortKey)
                    ? SelectBuilder.LIMITED_SPECIAL_COLUMNS : SelectBuilder.LIMITED_COLUMNS :SelectBuilder.buildColumns(SelectBuilder.POI_LIST_COLUMNS,"min(zpoipricecategory.zprice) AS ZA_ZPRICECAT");
            StringBuilder builder = new StringBuilder(" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip  AND MODELTAGTO.ZMODELIDSHARE = zpoi.zidshare  AND MODELTAGTO.zmodeltype ='poi'  LEFT JOIN ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND ZTAGCONFITEM.ztag = MODELTAGTO.ztag  LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip  left join ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ");
           TravelListUtils.appendCategoryClause("ZPOI.ZCATEGORY", language, "ZPOI.ZCITYAREA", language, builder);
           String zpoiFrom = builder
                   .append(DatabaseQuery.buildZidClause("ZPOI.ZIDMTRIP", language))
                   .append(" LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip  left join zpicture ON ZPOI.zpicture>0 AND ZPOI.zpicture = zpicture.zidmtrip  LEFT JOIN ztrip ON ztrip.zismain=1")
                   .append(DatabaseQuery.buildDefaultOrder(false, false)).toString();

             String zpoiFromNoCategories = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip  AND MODELTAGTO.ZMODELIDSHARE = zpoi.zidshare  AND MODELTAGTO.zmodeltype ='poi'  LEFT JOIN ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND ZTAGCONFITEM.ztag = MODELTAGTO.ztag  LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip "
                     + DatabaseQuery.buildCityAreaClause("ZPOI.ZCITYAREA", language)
                     + DatabaseQuery.buildZidClause("ZPOI.ZIDMTRIP", language);

            // When the clause from buildGroupBy does not start with "group by", rows are grouped
            // by _id first. Example: " order by name" becomes " group by _id  order by name".
            String groupBy = SelectBuilder.buildGroupBy(sortKey, db.context.getString(R.string.Others), limit);
            if(!groupBy.trim().startsWith("group by")){
                groupBy =" group by _id ".concat(groupBy);
            }

            // The unlimited query uses the full join with categories, prices, pictures, the main
            // trip and the default order; the limited one omits those joins.
            String zpoiQuery = !limit ? zpoiFrom : zpoiFromNoCategories;
            // the group by clause is appended to the selection
            String selection = new StringBuilder(" zguide.zisselected=1 ")
                            .append(DatabaseQuery.buildSubjectFilter(tripPrimaryId,"zsubject.zidmtrip"))
                            .append(" AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND zpoi.ZHIDDEN  = 0  ")
                            .append( (StringUtils.isNullOrEmpty(citySku) ? "" :" AND "+ DatabaseQuery.buildSearchFilter(citySku))).append(" AND case when (")
                            .append(AppHelper.buildTagQuery(tripPrimaryId,-1,false,true))
                            .append(" )>          0 then    TAGTO .ZISSELECTED = 1  else  1=1  end ")
                            .append(groupBy).toString();
            // The selection asks for a selected guide, the subject filter, active and visible
            // POIs, an optional search filter on citySku, and a selected tag only when the tag
            // query counts above zero. The group clause rides at its end, so no selection
            // arguments are bound.
            return db.queryRows("zsubject",
                    zpoiQuery,
                    columns,
                    selection,
                    new String[0],
                    null);
        } else {
            return UserPoiQueries.queryPoisWithOrder(tripPrimaryId,citySku,sortKey,fromSubject,limit,db);
        }
    }

    /**
     * Tries each parser in list order on the same stream and returns the first orientation other
     * than -1. A null stream, or no parser finding one, gives -1.
     */
    public static int readImageOrientation(ArrayList<ImageParser> parsers, @Nullable InputStream is, ArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return -1;
        }

        // A stream without mark support is wrapped in a RewindableInputStream that takes buffers
        // from byteArrayPool, so reset below can rewind it.
        if (!is.markSupported()) {
            is = new RewindableInputStream(is, byteArrayPool);
        }

        // The mark allows 5242880 bytes (5 MiB) of reading; a parser reading further may make
        // reset fail with IOException.
        is.mark(5242880);
        final int parserCount = parsers.size();
        for (int i = 0; i < parserCount; i++) {
            final ImageParser parser = parsers.get(i);
            try {
                int orientation = parser.getOrientation(is, byteArrayPool);
                if (orientation != -1) {
                    return orientation;
                }
            } finally {
                // reset runs in finally, so every parser starts from the beginning, and a parser's
                // exception still propagates after the rewind.
                is.reset();
            }
        }


        return -1;
    }

    /**
     * A null or empty language gives English through localeForLanguage, so an English device keeps
     * its country. A language that differs from the device's gives a language-only locale. The
     * device's own language returns the device locale unchanged, country and variant included.
     * Example: on a de_DE device, "de" gives de_DE and "fr" gives fr.
     */
    public static Locale parseLocale(String language) {
        Locale deviceLocale = Locale.getDefault();
        try{
            if(StringUtils.isNullOrEmpty(language)){
                Locale result = localeForLanguage("en");
                return result;
            }
            // Four codes, each matched ignoring case, all map to the locale no_NO.
            if("nn".equalsIgnoreCase(language) || "nb_NO".equalsIgnoreCase(language) ||"no".equalsIgnoreCase(language) || "nb".equalsIgnoreCase(language)){
                Locale result = new Locale("no","NO");
                return result;
            }

            if(!language.equalsIgnoreCase(deviceLocale.getLanguage())){
                Locale newLocale = new Locale(language);
                return newLocale;
            }
        }catch (Exception e){
            // Any exception falls back to the same English rule as an empty language.
            return localeForLanguage("en");

        }
        return deviceLocale;

    }

    /**
     * Builds the EntryTask that ends the main-entry chain in fetchLanguageEntries. Its entry is
     * info's main entry, or null when info is null, and its language code is null, matching the
     * main fetch.
     */
    public static EntryTask createPoiCallback(LanguageInfo info, Integer locationId, String citySku,String tripSku, int prevCityId, int prevTripId, boolean hasSubjectChanged, HashMap<String, Long> cachedTimestamps,ResultListener listener){
        LanguageEntry entry = info != null ? info.urlMain : null;//allow entry to be null
        return new EntryTask(entry,locationId,null,hasSubjectChanged,prevCityId,prevTripId,tripSku,citySku,cachedTimestamps,listener);
    }

    /**
     * Returns the screen size in pixels, at least 300 wide and 500 high, on a copy of the resource
     * metrics. Without a WindowManager the size is exactly 300 by 500. Android 11 and later use
     * the window bounds minus the system bar insets, counted even when the bars are hidden.
     * Example: bounds of 1080x2400 with insets of 80 at the top and 48 at the bottom give
     * 1080x2272.
     */
    public static DisplayMetrics getScreenMetrics(Context c) {
        // A copy: the resources' own metrics are shared by the whole app.
        DisplayMetrics dm = new DisplayMetrics();
        dm.setTo(c.getResources().getDisplayMetrics());
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            dm.widthPixels = 300;
            dm.heightPixels = 500;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = wm.getCurrentWindowMetrics();
            WindowInsets windowInsets = metrics.getWindowInsets();
            Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

            Rect bounds = metrics.getBounds();
            dm.widthPixels = Math.max(300, bounds.width() - insets.left - insets.right);
            dm.heightPixels = Math.max(500, bounds.height() - insets.top - insets.bottom);
        } else {
            // Before Android 11, the default display's metrics overwrite the whole copy, not just
            // its size, before the minimums are applied.
            wm.getDefaultDisplay().getMetrics(dm);

            dm.widthPixels = Math.max(300, dm.widthPixels );
            dm.heightPixels = Math.max(500, dm.heightPixels );
        }
        return dm;
    }

    public static String buildDownloadStatusSql(int subjectTripId, String skipUrlCondition, boolean hasSubjectChanged,boolean loadData) {
        // Most tests allow rows in the given language or with an empty language. A count compared
        // with ==1 or ==2 is true only for exactly that many matching rows, so three matches give
        // 0 just like one match in a ==2 test.
        StringBuilder field = new StringBuilder(" (select count(zfile) from ZDATADOWNLOAD where ZDATADOWNLOAD.ZFILE='main' and ZDATADOWNLOAD.ZSKU=zguide.zsku  and ((ZDATADOWNLOAD.zlanguage=");
        field.append(skipUrlCondition);
        field.append(") or ZDATADOWNLOAD.ZLANGUAGE = '')  )==1 as HAS_MAIN_");
        field.append(subjectTripId);
        // With loadData true, the only flags left are HAS_MAIN, HAS_SUBJECT_CONF and
        // HAS_LANGUAGES, plus HAS_POI_POPULARITIES and HAS_CITIES when hasSubjectChanged is false.
        field.append(loadData ? "" :
                " , ( select count(zfile) from ZDATADOWNLOAD where ZDATADOWNLOAD.ZFILE='language_conf'  and ZDATADOWNLOAD.zidmtrip=zguide.zlanguageconf  and ( ZDATADOWNLOAD.ZSKU=zguide.zsku or ZDATADOWNLOAD.ZSKU = '') and ( ZDATADOWNLOAD.zlanguage="
                        + skipUrlCondition + " or ZDATADOWNLOAD.zlanguage = '')  )==1 as HAS_LANGUAGE_CONF_" + subjectTripId);
        // In SQLite, == binds tighter than OR, so the price category flag is also true when the
        // guide's conf id is below 1; the tag and period type flags below work the same way.
        field.append(loadData ? "" :
                ",zguide.ZPRICECATEGORYCONF<1 or (select count(zfile) from ZDATADOWNLOAD where ZDATADOWNLOAD.ZFILE='price_category_conf'  and zguide.ZPRICECATEGORYCONF=ZDATADOWNLOAD.zidmtrip and ( ZDATADOWNLOAD.ZSKU=zguide.zsku or ZDATADOWNLOAD.ZSKU = '') and ((ZDATADOWNLOAD.zlanguage="
                        + skipUrlCondition + ") or ZDATADOWNLOAD.ZLANGUAGE = '') )==2 as HAS_PRICE_CATEGORY_CONF_" + subjectTripId);
        // Screen item conf is left out when the subject has changed as well as when loadData is
        // set.
        field.append(!hasSubjectChanged && !loadData ?
                ",(select count(zfile) from ZDATADOWNLOAD where ZDATADOWNLOAD.ZFILE='screen_item_conf' and zguide.ZSCREENITEMCONF=ZDATADOWNLOAD.zidmtrip  and ( ZDATADOWNLOAD.ZSKU=zguide.zsku or ZDATADOWNLOAD.ZSKU = '') and ((ZDATADOWNLOAD.zlanguage="
                        + skipUrlCondition + ") or ZDATADOWNLOAD.ZLANGUAGE = '') )==1 as HAS_SCREEN_ITEM_CONF_" + subjectTripId : "");
        field.append(loadData ? "" :
                ",zguide.ztagconf<1 or (select count(zfile) from ZDATADOWNLOAD where ZDATADOWNLOAD.ZFILE='tag_conf' and zguide.ztagconf=ZDATADOWNLOAD.zidmtrip  and ( ZDATADOWNLOAD.ZSKU=zguide.zsku or ZDATADOWNLOAD.ZSKU = '') and ((ZDATADOWNLOAD.zlanguage="
                        + skipUrlCondition + ") or ZDATADOWNLOAD.ZLANGUAGE = '') )==2 as HAS_TAG_CONF_" + subjectTripId);
        field.append(loadData ? "" :
                ",(select count(zfile) from ZDATADOWNLOAD where ZDATADOWNLOAD.ZFILE='sort_key_conf' and zguide.zsortkeyconf=ZDATADOWNLOAD.zidmtrip and ( ZDATADOWNLOAD.ZSKU=zguide.zsku or ZDATADOWNLOAD.ZSKU = '') and ((ZDATADOWNLOAD.zlanguage="
                        + skipUrlCondition + ") or ZDATADOWNLOAD.ZLANGUAGE = '')) ==2 as HAS_SORT_KEY_CONF_" + subjectTripId);
        field.append(loadData ? "" :
                ", zguide.zperiodtypeconf<1 or (select count(zfile) from ZDATADOWNLOAD where ZDATADOWNLOAD.ZFILE='period_type_conf' and zguide.zperiodtypeconf=ZDATADOWNLOAD.zidmtrip  and ( ZDATADOWNLOAD.ZSKU=zguide.zsku or ZDATADOWNLOAD.ZSKU = '') and ((ZDATADOWNLOAD.zlanguage="
                        + skipUrlCondition + ") or ZDATADOWNLOAD.ZLANGUAGE = ''))==2 as HAS_PERIOD_TYPE_CONF_" + subjectTripId);
        // The subject conf expression is chained outside the ternary, so HAS_SUBJECT_CONF appears
        // whatever loadData is, and the id appended next ends its alias.
        field.append(loadData ? "" :
                ",(select count(zfile) from ZDATADOWNLOAD where ZDATADOWNLOAD.ZFILE='article_category_conf' and zguide.zarticlecategoryconf=ZDATADOWNLOAD.zidmtrip and ( ZDATADOWNLOAD.ZSKU=zguide.zsku or ZDATADOWNLOAD.ZSKU = '') and ((ZDATADOWNLOAD.zlanguage="
                        + skipUrlCondition + ") or ZDATADOWNLOAD.ZLANGUAGE = '') )==2 as HAS_ARTICLE_CATEGORY_CONF_" + subjectTripId)
                .append(",(select count(zfile) from ZDATADOWNLOAD where ZDATADOWNLOAD.ZFILE='subject_conf' and zguide.zsubjectconf=ZDATADOWNLOAD.zidmtrip  and ( ZDATADOWNLOAD.ZSKU=zguide.zsku or ZDATADOWNLOAD.ZSKU = '') and ((ZDATADOWNLOAD.zlanguage=")
                .append(skipUrlCondition)
                .append(") or ZDATADOWNLOAD.ZLANGUAGE = ''))==2 as HAS_SUBJECT_CONF_");
        field.append(subjectTripId);
        // HAS_LANGUAGES, chained outside the ternary, is also always present and matches only the
        // exact language, with no empty-language fallback.
        field.append(loadData ? "" :
                ",(select count(zfile) from ZDATADOWNLOAD where ZDATADOWNLOAD.ZFILE='preview_pois' and ZDATADOWNLOAD.ZSKU=zguide.zsku and ((ZDATADOWNLOAD.zlanguage="
                        + skipUrlCondition + ") or ZDATADOWNLOAD.ZLANGUAGE = '') )==1 as HAS_PREVIEW_POIS_" + subjectTripId)
                .append(",(select count(zfile) from ZDATADOWNLOAD where ZDATADOWNLOAD.ZFILE='languages' and ZDATADOWNLOAD.ZSKU=zguide.zsku and (ZDATADOWNLOAD.zlanguage=")
                .append(skipUrlCondition)
                .append(") )==1 as HAS_LANGUAGES_");
        // HAS_POI_POPULARITIES compares the downloads for this city with the number of active
        // subjects in the guide's subject conf, and HAS_CITIES needs twice that number. Both are
        // left out when the subject has changed.
        return field.append(subjectTripId)
                .append(loadData ? "" :
                        ",(select count(zfile) from ZDATADOWNLOAD where ZDATADOWNLOAD.ZFILE='currency' and ( ZDATADOWNLOAD.ZSKU=zguide.zsku or ZDATADOWNLOAD.ZSKU = '') and ((ZDATADOWNLOAD.zlanguage="
                                + skipUrlCondition + ") or ZDATADOWNLOAD.ZLANGUAGE = '') )==1 as HAS_CURRENCY_" + subjectTripId)
                .append(!loadData && !hasSubjectChanged ?
                        ",(select count(zfile) from ZDATADOWNLOAD where ZDATADOWNLOAD.ZFILE='guide_pois' and ( ZDATADOWNLOAD.ZSKU=zguide.zsku or ZDATADOWNLOAD.ZSKU = '') and ((ZDATADOWNLOAD.zlanguage="
                                + skipUrlCondition + ") or ZDATADOWNLOAD.ZLANGUAGE = '') )==2 as HAS_GUIDE_POIS_" + subjectTripId : "")
                .append(loadData ? "" :
                        ",(select count(zfile) from ZDATADOWNLOAD where ZDATADOWNLOAD.ZFILE='poi_relations' and ( ZDATADOWNLOAD.ZSKU=zguide.zsku or ZDATADOWNLOAD.ZSKU = '') and ((ZDATADOWNLOAD.zlanguage="
                                + skipUrlCondition + ") or ZDATADOWNLOAD.ZLANGUAGE = '') )==1 as HAS_POI_RELATIONS_" + subjectTripId)
                .append(loadData ? "" :
                        ",(select count(zfile) from ZDATADOWNLOAD where ZDATADOWNLOAD.ZFILE='street_names' and ( ZDATADOWNLOAD.ZSKU=zguide.zsku or ZDATADOWNLOAD.ZSKU = '') and ((ZDATADOWNLOAD.zlanguage="
                                + skipUrlCondition + ") or ZDATADOWNLOAD.ZLANGUAGE = '') )==1 as HAS_STREET_NAMES_" + subjectTripId)
                .append(loadData ? "" :
                        ",(select count(zfile) from ZDATADOWNLOAD where ZDATADOWNLOAD.ZFILE='station_names' and ( ZDATADOWNLOAD.ZSKU=zguide.zsku or ZDATADOWNLOAD.ZSKU = '') and ((ZDATADOWNLOAD.zlanguage="
                                + skipUrlCondition + ") or ZDATADOWNLOAD.ZLANGUAGE = '') )==1 as HAS_STATION_NAMES_" + subjectTripId)
                .append(hasSubjectChanged ? "" :
                        " ,(select count(zfile) from ZDATADOWNLOAD left join zsubject on zsubject.zidmtrip=ZDATADOWNLOAD.zsubject  where ZDATADOWNLOAD.ZFILE='poi_popularities' and ZDATADOWNLOAD.zcityid=zcity.zidmtrip  and zsubject.zisactive=1 ) == (select count(ZSUBJECTCONFITEM.zsubject) from ZSUBJECTCONFITEM left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  where ZSUBJECTCONFITEM.zsubjectconf=zguide.zsubjectconf and zsubject.zisactive=1 ) as HAS_POI_POPULARITIES_"
                                + subjectTripId)
                .append(!hasSubjectChanged ?
                        " ,(select count(zfile) from ZDATADOWNLOAD  left join zsubject on zsubject.zidmtrip=ZDATADOWNLOAD.zsubject  where ZDATADOWNLOAD.ZFILE='cities' and ZDATADOWNLOAD.zcityid=zcity.zidmtrip  and zsubject.zisactive=1  and (ZDATADOWNLOAD.zlanguage="
                                + skipUrlCondition
                                + " or ZDATADOWNLOAD.ZLANGUAGE = '' )  ) == ( (select count(ZSUBJECTCONFITEM.zsubject) from ZSUBJECTCONFITEM  left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  where ZSUBJECTCONFITEM.zsubjectconf=zguide.zsubjectconf and zsubject.zisactive=1 )*2) as HAS_CITIES_"
                                + subjectTripId : "")
                .toString();

    }

    /**
     * Lists the active template trips of the selected guide, newest update first. Each row has a
     * name taken from the ZTRIPINFO row in the app language, or else the trip's own name.
     * DEFAULTPICTURE is the first non-accommodation visit picture by day, period position and
     * order in the period, and DEFAULTIDMTRIP is the picture id from a similar ordering, with a
     * null day number sorted as -1. Each picture field is built by appendPictureField with a
     * suggested-picture subquery passed as its second argument.
     */
    public static Cursor queryTripCursor(SqlDatabase sqlDatabase) {
        StringBuilder builder = new StringBuilder(" SELECT ZTRIP.z_pk AS _id, coalesce (ZTRIPINFO.ZNAME,ztrip.zname) as ZTRIPINFO_ZNAME,ZTRIP.ZDURATION as ZTRIP_ZDURATION,ZTRIPINFO.ZTHEME as ZTRIPINFO_ZTHEME,ZTRIPINFO.ZDESC as ZTRIPINFO_ZDESC,ztrip.z_pk,(SELECT ");
        //first picture of the trip
        TravelListUtils.appendPictureField("zpicture.zimagefilename",
                " (select PICTURESUGGESTED.zimagefilename from zpicture PICTURESUGGESTED  where   ZPOI.ZIDMTRIP>0 and  ZPOI.ZIDMTRIP=PICTURESUGGESTED.ZPOI  order by  PICTURESUGGESTED.zposition asc, PICTURESUGGESTED.zdate asc limit 1  ) ",
                " AS ZA_ZPICTURE FROM zvisit  LEFT JOIN ZPOI ON ZVISIT.ztrip = ztrip.z_pk  AND ZPOI.ZISACTIVE=1 AND zpoi.ZHIDDEN = 0 AND ZPOI.zidmtrip=ZVISIT.ZPOI  LEFT JOIN zperiodtype ON zvisit.zperiodtype=zperiodtype.zidmtrip LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip left join zpicture   on ZPOI.zpicture=zpicture.zidmtrip  WHERE  zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM.ZPERIODTYPECONF AND zperiodtype.ZISACCOMMODATION  = 0  AND ZVISIT.ztrip=ztrip.z_pk AND ifnull(ZA_ZPICTURE, '')!='' order by zvisit.ZDAYNUMBER  asc,ZPERIODTYPECONFITEM.zposition asc,zvisit.ZORDERINPERIOD asc  LIMIT 1) AS DEFAULTPICTURE,(SELECT zpicture.zidmtrip FROM zvisit LEFT JOIN ZPOI ON ZVISIT.ztrip = ztrip.z_pk  AND ZPOI.ZISACTIVE=1 AND zpoi.ZHIDDEN = 0 AND ZPOI.zidmtrip=ZVISIT.ZPOI  LEFT JOIN zperiodtype ON zvisit.zperiodtype=zperiodtype.zidmtrip LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip left join zpicture   on ZPOI.zpicture=zpicture.zidmtrip  WHERE zperiodtype.ZISACCOMMODATION  = 0  AND ZVISIT.ztrip=ztrip.z_pk AND ifnull( ",
                builder);
        TravelListUtils.appendPictureField("zpicture.zimagefilename",
                " (select PICTURESUGGESTED.zimagefilename from zpicture PICTURESUGGESTED  where ZPOI.ZIDMTRIP>0 and ZPOI.ZIDMTRIP=PICTURESUGGESTED.ZPOI  order by  PICTURESUGGESTED.zposition asc, PICTURESUGGESTED.zdate asc  limit 1  ) ",
                " ,'') != '' order by ifnull(zvisit.ZDAYNUMBER,-1) asc ,ZPERIODTYPECONFITEM.zposition asc ,zvisit.ZORDERINPERIOD asc  LIMIT 1) AS DEFAULTIDMTRIP  , ztrip.zidshare as ztrip_zidshare  FROM ZTRIP left join zguide ON zguide.zisselected=1  LEFT JOIN zcity city ON city.zguide = zguide.zidmtrip   LEFT JOIN ZTRIPINFO ON ZTRIPINFO.ZTRIPIDSHARE=ztrip.zidshare AND ZTRIPINFO.ZLANGUAGE='",
                builder);
        // The language code is spliced between quotes in the text, since rawQuery gets no
        // arguments.
        builder.append(AppSettings.getLanguageCode(sqlDatabase.context))
                .append("' WHERE  ztrip.zguide=zguide.zidmtrip AND ZTRIP.zistemplate=1 AND ZTRIP.zisactive=1 order by ZTRIP.ZUPDATEDAT desc");

        // The cursor is returned open; closing it is the caller's job.
        Cursor cursor = sqlDatabase.rawQuery(builder.toString(), null);
        return cursor;
    }

    /**
     * Same mark-and-reset pattern as readImageOrientation, but it asks each parser for the image
     * type and returns the first one other than UNKNOWN, or UNKNOWN when none matches or the
     * stream is null.
     */
    public static ImageType getImageTypeFromStream(ArrayList<ImageParser> parsers, @Nullable InputStream is, ArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return ImageType.UNKNOWN;
        }

        if (!is.markSupported()) {
            is = new RewindableInputStream(is, byteArrayPool);
        }

        is.mark(5242880);
        final int parserCount = parsers.size();
        for (int i = 0; i < parserCount; i++) {
            final ImageParser parser = parsers.get(i);
            try {
                final ImageType type = parser.getType(is);
                if (type != ImageType.UNKNOWN) {
                    return type;
                }
            } finally {

                is.reset();
            }
        }

        return ImageType.UNKNOWN;
    }

    public static ImageType getImageTypeFromBuffer(ArrayList<ImageParser> parsers, ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageType.UNKNOWN;
        }


        // No mark is needed here: position is set to 0 after every parser, so each starts at the
        // beginning, and the buffer ends at 0 on return or exception whatever its position on
        // entry. The cast to Buffer calls Buffer.position(int), not the ByteBuffer override that
        // newer JDKs add.
        final int parserCount = parsers.size();
        for (int i = 0; i < parserCount; i++) {
            final ImageParser parser = parsers.get(i);
            try {
                final ImageType type = parser.getType(byteBuffer);
                if (type != ImageType.UNKNOWN) {
                    return type;
                }
            } finally {
                ((Buffer) byteBuffer).position(0);
            }
        }

        return ImageType.UNKNOWN;
    }

    /**
     * Works only when this object is a WorkManagerImpl; otherwise the cast throws
     * ClassCastException. It wraps the single request in a continuation for the unique name and
     * policy without enqueuing it.
     */
    public WorkContinuationImpl beginUniqueWork(String uniqueWorkName, ExistingWorkPolicy existingWorkPolicy, OneTimeWorkRequest request) {
        List list = Collections.singletonList(request);
        WorkManagerImpl workManager = (WorkManagerImpl) this;
        if (list.isEmpty()) {
            throw new IllegalArgumentException("beginUniqueWork needs at least one OneTimeWorkRequest.");
        }
        return new WorkContinuationImpl(workManager, uniqueWorkName, existingWorkPolicy, list, null);
    }

    public void enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy existingWorkPolicy, OneTimeWorkRequest request) {
        List list = Collections.singletonList(request);
        WorkManagerImpl workManager = (WorkManagerImpl) this;
        // Same continuation as beginUniqueWork, enqueued at once; under KEEP, an existing pending
        // job with the same name is left in place.
        new WorkContinuationImpl(workManager, uniqueWorkName, existingWorkPolicy, list, null).enqueue();
    }

    /**
     * Shows an error dialog over the fragment with the message as given. A fragment that is not
     * added to an activity shows nothing.
     */
    public static void showError(String message, Fragment fragment) {
        if (fragment == null || FragmentUtils.isActivityGone(fragment.getActivity())) {
            return;
        }
        // requireActivity is reached only after the check above, and the OK button has no
        // listener, so tapping it just dismisses the dialog.
        new androidx.appcompat.app.AlertDialog.Builder(fragment.requireActivity())
                .setTitle(R.string.An_error_has_occurred)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Error logging is on in debuggable builds of the app. */
    public static boolean isLoggingEnabled(Context context) {
        // A null context reports false; otherwise the debuggable flag of the application info
        // decides.
        return context != null
                && (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
