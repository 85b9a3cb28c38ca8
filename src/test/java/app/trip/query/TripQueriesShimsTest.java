/*
 * Checks the TripQueries helpers that follow okhttp's status-line parsing and Volley's 304
 * handling, plus a stream-to-bytes copy, character interleaving and two SQL fragment builders.
 * Each test calls the static helpers directly and compares their results with the libraries' known
 * behaviour. The SQL test builds its own in-memory table, because the fragments name fixed columns
 * and compare a stamp in seconds.
 */
package app.trip.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.protocol.HttpProtocol;
import app.http.ParsedStatusLine;
import app.httpcache.CacheEntry;
import app.httpcache.HeaderPair;
import app.httpcache.NetResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** okhttp's status-line parsing and Volley's 304 response, as reproduced in TripQueries. */
@RunWith(RobolectricTestRunner.class)
public class TripQueriesShimsTest {

    @Test
    public void statusLinesParsedAsOkHttp() throws Exception {
        // A full line splits into protocol, numeric code and the message that follows the code's
        // trailing space.
        ParsedStatusLine ok = TripQueries.parseStatusLine("HTTP/1.1 404 Not Found");
        assertEquals(HttpProtocol.HTTP_1_1, ok.protocol);
        assertEquals(404, ok.code);
        assertEquals("Not Found", ok.message);
        // When a line ends right after the code, the message is empty rather than null.
        ParsedStatusLine old = TripQueries.parseStatusLine("HTTP/1.0 200");
        assertEquals(HttpProtocol.HTTP_1_0, old.protocol);
        assertEquals("", old.message);
        // An ICY status line is accepted and reported as HTTP/1.0.
        ParsedStatusLine icy = TripQueries.parseStatusLine("ICY 200 OK");
        assertEquals(HttpProtocol.HTTP_1_0, icy.protocol);
        assertEquals(200, icy.code);
        // Rejected are an unknown minor version, HTTP/2, a short or non-numeric code, no space
        // after the code, a missing code and other protocols; each one must throw
        // ProtocolException whose message quotes the whole line.
        for (String bad : new String[]{"HTTP/1.2 200 OK", "HTTP/2 200", "HTTP/1.1 20", "HTTP/1.1 2x0 OK",
                "HTTP/1.1 200OK", "HTTP/1.1", "SPDY 200"}) {
            try {
                TripQueries.parseStatusLine(bad);
                fail(bad);
            } catch (Exception expected) {
                assertTrue(expected instanceof ProtocolException);
                assertEquals("Unexpected status line: " + bad, expected.getMessage());
            }
        }
    }

    @Test
    public void notModifiedMergesCachedHeadersAsVolley() {
        List<HeaderPair> fresh = Collections.singletonList(new HeaderPair("ETag", "new"));
        // With no cached entry the supplier returns null, so the 304 response carries null data
        // and only the fresh headers.
        NetResponse none = TripQueries.notModifiedResponse(() -> null, 12, fresh);
        assertEquals(304, none.statusCode);
        assertNull(none.data);
        assertEquals(fresh, none.headers);

        CacheEntry listed = new CacheEntry();
        listed.data = new byte[]{4, 2};
        // Cached headers are merged with the fresh ones by case-insensitive name. Fresh ETag
        // replaces the cached etag, cached-only Date is appended after it, the body comes from the
        // cache and the network time is passed through.
        listed.headerList = Arrays.asList(new HeaderPair("etag", "old"), new HeaderPair("Date", "d"));
        NetResponse merged = TripQueries.notModifiedResponse(() -> listed, 34, fresh);
        assertTrue(merged.notModified);
        assertEquals(34, merged.networkTimeMs);
        assertArrayEquals(new byte[]{4, 2}, merged.data);
        assertEquals(Arrays.asList("ETag=new", "Date=d"), names(merged.headers));

        CacheEntry mapped = new CacheEntry();
        // When the entry has only a headerMap, that map is merged the same way, and ETAG still
        // counts as the same name as ETag.
        mapped.headerMap = Map.of("ETAG", "old", "Age", "5");
        NetResponse fromMap = TripQueries.notModifiedResponse(() -> mapped, 1, fresh);
        assertEquals(Arrays.asList("ETag=new", "Age=5"), names(fromMap.headers));
    }

    @Test
    public void streamBytesInterleaveAndSqlFragments() throws Exception {
        byte[] data = new byte[3000];
        new java.util.Random(5).nextBytes(data);
        // 3000 random bytes read through a 4096-byte pool, with 10 as the second argument, must
        // come back whole and unchanged.
        assertArrayEquals(data, TripQueries.readStreamToBytes(new java.io.ByteArrayInputStream(data), 10,
                new com.android.volley.toolbox.ByteArrayPool(4096)));
        // Characters alternate starting from the first string, so the first may be equal in length
        // or one longer; "ab" with "abc" is refused.
        assertEquals("abcde", TripQueries.interleave("ace", "bd"));
        assertEquals("abcd", TripQueries.interleave("ac", "bd"));
        try {
            TripQueries.interleave("ab", "abc");
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // A null path opens a throwaway in-memory database.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE ZTI_TRIPROLE_RELATION (ZTRIPROLEID INTEGER, ZSTAMP INTEGER)");
        long now = System.currentTimeMillis() / 1000;
        for (int role = 1; role <= 7; role++) {
            // Role r is stamped r times 40000 seconds before now, so roles 1 and 2 are under one
            // day old and role 3 onward are older.
            db.execSQL("INSERT INTO ZTI_TRIPROLE_RELATION VALUES (?, ?)", new Object[]{role, now - role * 40000L});
        }
        List<Integer> kept = new ArrayList<>();
        try (android.database.Cursor c = db.rawQuery("select R.ZTRIPROLEID from ZTI_TRIPROLE_RELATION R where "
                + TripQueries.buildExcludeRolesClause("R") + " order by 1", null)) {
            while (c.moveToNext()) {
                kept.add(c.getInt(0));
            }
        }
        // Only the rows with role ids 6 and 7 pass the exclude clause built for alias R.
        assertEquals(Arrays.asList(6, 7), kept);
        try (android.database.Cursor c = db.rawQuery("select count(*) from ZTI_TRIPROLE_RELATION where ZSTAMP > "
                + TripQueries.getOneDayAgoClause(), null)) {
            c.moveToFirst();
            assertEquals(2, c.getInt(0));
        }
    }

    /**
     * Renders headers as name=value so that the order and the exact name case can be asserted
     * together.
     */
    private static List<String> names(List<HeaderPair> headers) {
        List<String> out = new ArrayList<>();
        for (HeaderPair h : headers) {
            out.add(h.name + "=" + h.value);
        }
        return out;
    }
}
