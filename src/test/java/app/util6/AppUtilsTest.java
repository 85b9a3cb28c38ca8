/*
 * Tests AppUtils data and network helpers on a fresh SqlDatabase per test. The cases cover
 * uploading a user picture to a stub S3 server, importing user POIs with pictures and queueing a
 * download, and building the upload payload of deleted objects and favourites. They also cover
 * sorting POI lists, fetching guide text only when stale, download-status flags, suggested
 * itineraries in the app language, and locale parsing. Network tests point clients at StubBackend.
 */
package app.util6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;

import androidx.work.Data;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.velbevik.workers.BaseWorker;
import com.velbevik.workers.app.DownloadWorker;
import com.velbevik.workers.app.SaveItineraryWorker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import app.common.AuthHelper;
import app.trip.query.TripQueries;
import app.util5.SqlDatabase;
import appinfo.AppInfo;
import bolts.Task;
import entries.EntryCache;
import entries.LanguageEntry;
import common.S3ClientFactory;
import settings.AppSettings;
import stubs.server.StubServer;
import testsupport.Db;
import testsupport.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private Application app;
    /**
     * Replaced in setUp, so no test sees another test's rows.
     */
    private SqlDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = Db.fresh();
    }

    /**
     * Returns the first column of the first row as a string, for queries that yield a single
     * value.
     */
    private String column(String sql) {
        return DatabaseUtils.stringForQuery(db.getDatabase(), sql, null);
    }

    @Test
    public void uploadsAUserPictureToS3() throws Exception {
        StubServer server = StubBackend.start();
        // The endpoint is a static field; pointing it at the stub server makes uploads land in the
        // server's in-memory store.
        S3ClientFactory.endpoint = "https://" + server.hostAndPort();
        AuthHelper.setUserId(app, 31);
        // The picture is written at the storage path for its name, which is where the upload finds
        // it.
        File picture = new File(TripQueries.getStoragePath(app, "p1.jpg"));
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), new byte[]{7, 8, 9});

        assertTrue(AppUtils.uploadUserPicture(app, "p1.jpg"));
        // The object key is the bucket, then user_pictures/, then the user id 31 set above, then
        // the file name.
        assertArrayEquals(new byte[]{7, 8, 9},
                server.store().objects.get(S3ClientFactory.bucket + "/user_pictures/31/p1.jpg"));
        // An empty name and a name with no stored file both return false instead of throwing.
        assertFalse(AppUtils.uploadUserPicture(app, ""));
        assertFalse(AppUtils.uploadUserPicture(app, "missing.jpg"));
    }

    @Test
    public void importsUserPoisWithPicturesAndQueuesTheDownload() throws Exception {
        JSONArray pois = new JSONArray().put(new JSONObject().put("id", 501).put("name", "My place").put("guide_id", 10)
                .put("pictures", new JSONArray()
                        .put(new JSONObject().put("user_poi_id", 501).put("image_file_name", "a.jpg").put("is_main", true)
                                .put("date_picture", "2026-01-01"))
                        .put(new JSONObject().put("user_poi_id", 501).put("image_file_name", "b.jpg").put("position", 3))));
        // a.jpg is marked main and has no position; it ends up at position 1 and becomes the POI's
        // default image. b.jpg keeps its explicit position 3.
        AppUtils.importPicturesJson(pois, () -> true, app);

        assertEquals("My place|a.jpg", column("select ZNAME || '|' || ZDEFAULTIMAGEFILENAME from ZPOI where ZIDSHARE=501"));
        assertEquals("a.jpg:1,b.jpg:3", column("select group_concat(ZIMAGEFILENAME || ':' || ZPOSITION)"
                + " from (select * from ZPICTURE where ZPOIIDSHARE=501 and ZGUIDE=10 order by ZIMAGEFILENAME)"));
        // The download is queued as unique work named from the worker class and the app id, so
        // exactly one entry is expected.
        String name = BaseWorker.getUniqueName(app, DownloadWorker.class, AppInfo.getInstance(app).id);
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().size());
    }

    @Test
    public void uploadPayloadGetsDeletedObjectsAndFavourites() throws Exception {
        SaveItineraryWorker worker = new SaveItineraryWorker(app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null));
        JSONObject param = new JSONObject();
        // With empty tables, the deleted-objects key is left out entirely, while favourites is
        // written as an empty array.
        AppUtils.putDeletedObjects(param, worker, db);
        AppUtils.putFavorites(param, worker, db);
        assertFalse(param.has("user_deleted_objects"));
        assertEquals(0, param.getJSONArray("user_favorites").length());

        db.execSQL("insert into ZDELETEDOBJECTS (ZOBJECTSHAREID, ZOBJECTCLASS) values (5, 'Visit'), (3, 'UserPoi')");
        // Each favourite row sets one kind of id: trip id 7, share id 8 or local id 'loc-1'. The
        // fourth row has ZFAVORITE 0 and is left out.
        db.execSQL("insert into ZPOI (ZIDMTRIP, ZIDSHARE, ZIDLOCAL, ZFAVORITE) values (7, 0, '', 1), (0, 8, '', 1),"
                + " (0, 0, 'loc-1', 1), (9, 0, '', 0)");
        AppUtils.putDeletedObjects(param, worker, db);
        AppUtils.putFavorites(param, worker, db);
        // Deleted objects come out ordered by id, 3 before 5, and each favourite carries a key
        // matching the id kind it has.
        assertEquals("[{\"id\":3,\"object_class\":\"UserPoi\"},{\"id\":5,\"object_class\":\"Visit\"}]",
                param.getJSONArray("user_deleted_objects").toString());
        assertEquals("[{\"poi_id\":7},{\"user_poi_id\":8},{\"poi_local_id\":\"loc-1\"}]",
                param.getJSONArray("user_favorites").toString());
        // createResult puts the given mode under KEY_MODE in the output data.
        assertEquals(122, SaveItineraryWorker.createResult(122).getOutputData().getInt("KEY_MODE", 0));
    }

    @Test
    public void placeListsSortedByNameOrRating() {
        db.execSQL("insert into ZGUIDE (ZIDMTRIP, ZISSELECTED, ZSUBJECTCONF) values (10, 1, 5)");
        db.execSQL("insert into ZCITY (ZIDMTRIP, ZGUIDE) values (100, 10)");
        db.execSQL("insert into ZSUBJECT (ZIDMTRIP, ZTYPE, ZISACTIVE) values (50, 'museum', 1)");
        db.execSQL("insert into ZSUBJECTCONFITEM (ZSUBJECT, ZSUBJECTCONF) values (50, 5)");
        // Of the four POIs, the hidden one and the inactive one are left out, so two names remain.
        db.execSQL("insert into ZPOI (ZIDMTRIP, ZCITY, ZSUBJECT, ZISACTIVE, ZHIDDEN, ZIDSHARE, ZNAME, ZRATING) values"
                + " (1, 100, 50, 1, 0, 0, 'b-Museum', 4), (2, 100, 50, 1, 0, 0, 'A-Gallery', 2),"
                + " (3, 100, 50, 1, 1, 0, 'Hidden', 5), (4, 100, 50, 0, 0, 0, 'Closed', 5)");
        assertEquals("A-Gallery;b-Museum;", names(AppUtils.getPoiCursor(50, true, false, "name", null, null, null, false, null, db)));
        // Sorting by name puts A-Gallery first. Sorting by rating puts the 4-rated b-Museum before
        // the 2-rated one, so ratings run high to low.
        assertEquals("b-Museum;A-Gallery;", names(AppUtils.getPoiCursor(50, true, false, "rating", null, null, null, false, null, db)));
        // The "ac_date" sort yields no rows for this data but still returns the full 27-column
        // projection.
        try (Cursor byDate = AppUtils.getPoiCursor(50, true, false, "ac_date", null, null, null, false, null, db)) {
            assertEquals(0, byDate.getCount());
            assertEquals(27, byDate.getColumnCount());
        }
    }

    private static String names(Cursor cursor) {
        StringBuilder names = new StringBuilder();
        // The cursor is closed after reading; ZA_ZNAME is the aliased POI name column.
        try (Cursor rows = cursor) {
            while (rows.moveToNext()) {
                names.append(rows.getString(rows.getColumnIndexOrThrow("ZA_ZNAME"))).append(';');
            }
        }
        return names.toString();
    }

    @Test
    public void guideTextIsFetchedOnlyWhenStale() throws Exception {
        StubServer server = StubBackend.start();
        server.store().objects.put("guides/oslo_fr.json", "{\"pois\":[]}".getBytes("UTF-8"));
        // The entry's timestamp of 200 is what the cached value is compared against to decide
        // staleness.
        LanguageEntry entry = new LanguageEntry("https://" + server.hostAndPort() + "/guides/oslo_fr.json", 200);
        HashMap<String, Long> cached = new HashMap<>();

        // With an empty cache the entry counts as stale, so the body is downloaded and returned.
        Task<String> fetched = AppUtils.fetchEntryTask(entry, 7, "oslo", "trip", "fr", -1, -1, false, "poi", cached);
        assertEquals("{\"pois\":[]}", fetched.getResult());
        // A cached 200 under the same key matches the entry's timestamp, so nothing is fetched and
        // the result is an empty string.
        cached.put(EntryCache.buildKey(7, "trip", "fr", -1, -1, false, "oslo"), 200L);
        assertEquals("", AppUtils.fetchEntryTask(entry, 7, "oslo", "trip", "fr", -1, -1, false, "poi", cached).getResult());
        // A null entry faults the task instead of throwing.
        assertTrue(AppUtils.fetchEntryTask(null, 7, "oslo", "trip", "fr", -1, -1, false, "poi", cached).isFaulted());
        // Timestamp 300 is newer than the cached 200, so a fetch is attempted, and the missing
        // object makes the task fault.
        entry.timestamp = 300;
        entry.url = "https://" + server.hostAndPort() + "/guides/missing.json";
        assertTrue(AppUtils.fetchEntryTask(entry, 7, "oslo", "trip", "fr", -1, -1, false, "poi", cached).isFaulted());
    }

    @Test
    public void downloadStatusFlagsPerDataFile() {
        db.execSQL("insert into ZGUIDE (ZIDMTRIP, ZSKU) values (10, 'oslo')");
        db.execSQL("insert into ZDATADOWNLOAD (ZFILE, ZSKU, ZLANGUAGE) values ('main', 'oslo', 'en'), ('languages', 'oslo', 'fr')");
        // The generated SQL refers to zguide and zcity, so the test supplies that join. Flag names
        // end in the id 7.
        try (Cursor flags = db.rawQuery("select " + AppUtils.buildDownloadStatusSql(7, "'en'", true, true)
                + " from zguide left join zcity on zcity.zguide=zguide.zidmtrip", null)) {
            assertTrue(flags.moveToFirst());
            assertEquals(1, flags.getInt(flags.getColumnIndexOrThrow("HAS_MAIN_7")));
            // The languages row exists only for 'fr', so it reads 0 for 'en', and with no
            // subject-conf row that flag is 0 too.
            assertEquals(0, flags.getInt(flags.getColumnIndexOrThrow("HAS_LANGUAGES_7")));
            assertEquals(0, flags.getInt(flags.getColumnIndexOrThrow("HAS_SUBJECT_CONF_7")));
        }
    }

    @Test
    public void suggestedItinerariesInTheAppLanguage() {
        // Setting the app language to fr decides which ZTRIPINFO name is used for each trip.
        AppSettings.setLanguageCode(app, "fr");
        db.execSQL("insert into ZGUIDE (ZIDMTRIP, ZISSELECTED) values (10, 1)");
        // Only active template trips are listed: 'Mine' is not a template and 'Off' is inactive.
        db.execSQL("insert into ZTRIP (ZGUIDE, ZISTEMPLATE, ZISACTIVE, ZIDSHARE, ZNAME, ZUPDATEDAT) values"
                + " (10, 1, 1, 1, 'Old', 100), (10, 1, 1, 2, 'Day in Oslo', 200), (10, 0, 1, 3, 'Mine', 300), (10, 1, 0, 4, 'Off', 400)");
        db.execSQL("insert into ZTRIPINFO (ZTRIPIDSHARE, ZLANGUAGE, ZNAME) values (2, 'fr', 'Journée à Oslo'), (1, 'de', 'Alt')");
        StringBuilder names = new StringBuilder();
        try (Cursor trips = AppUtils.queryTripCursor(db)) {
            while (trips.moveToNext()) {
                names.append(trips.getString(trips.getColumnIndexOrThrow("ZTRIPINFO_ZNAME"))).append(';');
            }
        }
        // Trip 2 takes its French name. Trip 1 has only a German info row, so it falls back to its
        // own name 'Old'. Here they come with the higher ZUPDATEDAT first.
        assertEquals("Journée à Oslo;Old;", names.toString());
    }

    @Test
    public void localesForGuideLanguages() {
        Locale device = Locale.getDefault();
        // The default locale is process-wide and 'en' maps to it, so the test pins it to UK and
        // restores it in finally.
        Locale.setDefault(Locale.UK);
        try {
            // nb maps to the no_NO locale, and other codes become a bare language locale.
            assertEquals(new Locale("no", "NO"), AppUtils.parseLocale("nb"));
            assertEquals(new Locale("fr"), AppUtils.parseLocale("fr"));
            assertEquals(Locale.UK, AppUtils.parseLocale("en"));
            assertEquals(Locale.UK, AppUtils.localeForLanguage("en"));
            assertEquals(new Locale("de"), AppUtils.localeForLanguage("de"));
        } finally {
            Locale.setDefault(device);
        }
    }
}
