/*
 * Tests ExpenseSync against a fresh database for each test, and in the first test against a stub
 * backend as well. The full sync pulls server JSON and saves or overwrites expenses. It deletes
 * local rows the server no longer lists, POSTs rows never pushed and PUTs rows edited locally. It
 * also stores categories, payment modes and translations, and downloads receipts into the trip
 * folder. Other tests cover the stop callback, overwriting by update time, lookup by local id,
 * sort orders, sums converted between currencies and translated labels.
 */
package app.expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

import app.storage.FileStorage;
import app.trip.query.TripQueries;
import app.util5.SqlDatabase;
import config.ApiConfig;
import currency.Currency;
import network.HttpClient;
import network.HttpResponse;
import settings.AppSettings;
import stubs.server.StubServer;
import testsupport.Db;
import testsupport.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class ExpenseSyncTest {
    /**
     * Every row inserted here uses this user and voyage.
     */
    private static final int USER = 7, VOYAGE = 4242;
    private Context context;
    private SqlDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = Db.fresh();
        // The only trip relation in the database marks VOYAGE as main.
        db.execSQL("insert into ZTI_TRIPROLE_RELATION (ZISMAIN, ZVOYAGEID) values (1, " + VOYAGE + ")");
    }

    /**
     * Inserts a raw ZEXPENSE row with bound values in column order. A remoteId of 0 in ZIDMTRIP
     * stands for a row the server has never seen.
     */
    private void expenseRow(String localId, int remoteId, double amount, int currency, int category, int payment,
                            long date, long updatedAt) {
        db.execSQL("insert into ZEXPENSE (ZLOCALID, ZIDMTRIP, ZAMOUNT, ZCURRENCYID, ZEXPENSECATEGORYID,"
                        + " ZEXPENSEPAYMENTMODEID, ZDATE, ZUPDATEAT, ZUSERID, ZVOYAGEID) values (?,?,?,?,?,?,?,?,?,?)",
                new Object[]{localId, remoteId, amount, currency, category, payment, date, updatedAt, USER, VOYAGE});
    }

    /**
     * The table and the condition are pasted into the SQL as given, so callers pass literal SQL
     * fragments.
     */
    private long count(String table, String where) {
        return DatabaseUtils.longForQuery(db.getDatabase(), "select count(*) from " + table + " where " + where, null);
    }

    @Test
    public void syncPullsSavesDeletesPushesAndDownloadsReceipts() throws Exception {
        StubServer server = StubBackend.start();
        // Points the API at the stub server and marks the device online before any request.
        ApiConfig.setHost("https", server.hostAndPort());
        StubBackend.online(context);
        // The receipt is three bytes long, so the final length check proves the downloaded file
        // came from this object.
        server.store().objects.put("receipts/r1.jpg", new byte[]{1, 2, 3});
        Map<Integer, JSONObject> items = server.store().items(VOYAGE, "expenses");
        // Clearing the store leaves exactly the two server expenses defined below.
        items.clear();
        // 901 is new to the device and carries no local_id, so it is stored under the generated
        // local id remote_901.
        items.put(901, new JSONObject().put("id", 901).put("amount", 12.5).put("currency_id", 1)
                .put("expense_category_id", 5).put("payment_mode_id", 9).put("date", "2026-01-02")
                .put("updated_at", "2026-01-03T10:00:00Z")
                .put("image_url", "https://" + server.hostAndPort() + "/receipts/r1.jpg"));
        // 902 matches local row loc-upd, but its update time is older than the local copy's.
        items.put(902, new JSONObject().put("id", 902).put("local_id", "loc-upd").put("amount", 1)
                .put("expense_category_id", 5).put("updated_at", "2026-01-01T00:00:00Z"));
        server.store().items(VOYAGE, "expense_categories").put(5, new JSONObject().put("id", 5)
                .put("name", "Food").put("active", true).put("translations", new JSONObject().put("fr", "Nourriture")));
        server.store().items(VOYAGE, "payment_modes").put(9, new JSONObject().put("id", 9)
                .put("name", "Cash").put("symbol", 36).put("translations", new JSONObject().put("fr", "Espèces")));
        // Local rows: one the server no longer lists, one never pushed, one edited after the server's copy.
        expenseRow("gone", 555, 3, 1, 5, 9, 1_700_000_000L, 1_700_000_000L);
        // ZIDMTRIP 0 marks this row as never pushed, so the sync has to POST it.
        expenseRow("loc-new", 0, 40, 1, 5, 9, 1_700_000_000L, 1_700_000_000L);
        // Its update time is the largest of the three rows, so the local edit wins over the
        // server's copy.
        expenseRow("loc-upd", 902, 99, 1, 5, 9, 1_700_000_000L, 1_800_000_000L);

        HttpResponse fetched = HttpClient.fetchExpenses(VOYAGE, context);
        assertTrue(fetched.isSuccessful());
        // The stop check returns true, so the sync runs to completion and reports success.
        assertTrue(ExpenseSync.syncExpenses(USER, VOYAGE, new JSONObject((String) fetched.body), () -> true, context));

        assertEquals(1, count("ZEXPENSE", "ZIDMTRIP=901 and ZLOCALID='remote_901' and ZAMOUNT=12.5"));
        // Row gone is deleted because id 555 is missing from the server list.
        assertEquals(0, count("ZEXPENSE", "ZLOCALID='gone'"));
        assertEquals(1, count("ZEXPENSECATEGORIES", "ZIDMTRIP=5 and ZNAME='Food' and ZACTIVE=1"));
        assertEquals(1, count("ZPMCRELATION", "ZEXPENSECATEGORY=5 and ZVOYAGEID=" + VOYAGE));
        // The payment mode's numeric symbol is stored as a one-character string.
        assertEquals(1, count("ZPAYMENTMODES", "ZIDMTRIP=9 and ZNAME='Cash' and ZSYMBOL='$'"));
        // One French translation comes from the category and one from the payment mode.
        assertEquals(2, count("ZTRANSLATION", "ZLANGUAGE='fr'"));
        // The new expense was POSTed and got the server's id; the edited one was PUT.
        long newId = DatabaseUtils.longForQuery(db.getDatabase(), "select ZIDMTRIP from ZEXPENSE where ZLOCALID='loc-new'", null);
        assertTrue(newId > 0);
        // The server item stored under the new id carries local_id loc-new, which links the POSTed
        // copy to the local row.
        assertEquals("loc-new", items.get((int) newId).getString("local_id"));
        // The server's 902 now holds the local amount 99, so the PUT sent the newer local copy.
        assertEquals(99, items.get(902).getDouble("amount"), 0);
        // An update of an expense the server does not know fails.
        Expense unknown = ExpenseSync.findExpenseByLocalId("loc-upd", db);
        // A remote id the server does not have makes the PUT fail, and pushExpenseUpdate returns
        // false.
        unknown.remoteId = 999_999;
        assertFalse(ExpenseSync.pushExpenseUpdate(VOYAGE, unknown, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE, context));
        // The missing receipt is downloaded into the trip folder.
        File receipt = new File(FileStorage.getInstance(context).getDirectory(USER, VOYAGE), "r1.jpg");
        // The receipt downloads in the background, so the test polls up to 100 times at 100 ms
        // intervals, about ten seconds in all.
        for (int i = 0; i < 100 && !receipt.exists(); i++) {
            Thread.sleep(100);
        }
        assertEquals(3, receipt.length());
    }

    @Test
    public void stoppedSyncSavesNothing() throws Exception {
        JSONObject json = new JSONObject().put("expense", new org.json.JSONArray()
                .put(new JSONObject().put("id", 1).put("amount", 5).put("updated_at", "2026-01-01T00:00:00Z")));
        // A stop check that returns false aborts the sync: it returns false and saves no expense.
        assertFalse(ExpenseSync.syncExpenses(USER, VOYAGE, json, () -> false, context));
        assertEquals(0, count("ZEXPENSE", "1"));
    }

    @Test
    public void aCategoryWithoutTranslationsIsSavedWithTheRestOfTheSync() throws Exception {
        JSONObject json = new JSONObject().put("expense", new org.json.JSONArray()
                        .put(new JSONObject().put("id", 1).put("amount", 5).put("updated_at", "2026-01-01T00:00:00Z")))
                .put("expense_categories", new org.json.JSONArray().put(new JSONObject().put("id", 5).put("name", "Food")));
        // A category without a translations key does not stop the sync; both the expense and the
        // category are saved.
        assertTrue(ExpenseSync.syncExpenses(USER, VOYAGE, json, () -> true, context));
        assertEquals(1, count("ZEXPENSE", "ZIDMTRIP=1"));
        assertEquals(1, count("ZEXPENSECATEGORIES", "ZIDMTRIP=5 and ZNAME='Food'"));
    }

    @Test
    public void pullOverwritesOnlyOlderStoredCopies() throws Exception {
        expenseRow("a", 11, 1, 1, 0, 0, 0, 1_700_000_000L);
        // The assertions show row a overwritten and row b kept, so the incoming update time lies
        // between the two stored ones.
        expenseRow("b", 12, 1, 1, 0, 0, 0, 1_900_000_000L);
        JSONObject base = new JSONObject().put("amount", 8).put("updated_at", "2027-01-01T00:00:00Z");
        // Copying base through toString gives each call its own object, so adding id and local_id
        // never changes base.
        assertTrue(ExpenseSync.saveExpense(new Expense(VOYAGE, USER, new JSONObject(base.toString())
                .put("id", 11).put("local_id", "a")), true, db));
        assertTrue(ExpenseSync.saveExpense(new Expense(VOYAGE, USER, new JSONObject(base.toString())
                .put("id", 12).put("local_id", "b")), true, db));
        assertEquals(8, ExpenseSync.findExpenseByLocalId("a", db).amount, 0);
        assertEquals(1, ExpenseSync.findExpenseByLocalId("b", db).amount, 0);
        // Both an empty local id and an unknown one give null rather than a row.
        assertNull(ExpenseSync.findExpenseByLocalId("", db));
        assertNull(ExpenseSync.findExpenseByLocalId("c", db));
    }

    @Test
    public void listsSumsAndTranslatesLabels() throws Exception {
        AppSettings.setLanguageCode(context, "fr");
        // Rates are 2 for EUR and 4 for USD, and the sum below uses them to convert.
        db.execSQL("insert into ZCURRENCY (ZIDMTRIP, ZNAME, ZRATE) values (1, 'EUR', 2), (2, 'USD', 4)");
        ExpenseSync.saveCategory(VOYAGE, new JSONObject().put("id", 5).put("name", "Taxi").put("active", true)
                .put("translations", new JSONObject().put("fr", "Course")), db);
        // Category 6 is inactive and has only an empty German translation, so its French label
        // falls back to the name Bus.
        ExpenseSync.saveCategory(VOYAGE, new JSONObject().put("id", 6).put("name", "Bus").put("active", false)
                .put("translations", new JSONObject().put("de", "")), db);
        db.execSQL("insert into ZPAYMENTMODES (ZIDMTRIP, ZNAME, ZSYMBOL) values (8, 'Card', 'C'), (9, 'Cash', '$')");
        db.execSQL("insert into ZTRANSLATION (ZLANGUAGE, ZMODELID, ZMODELTYPE, ZNAME) values ('fr', 8, 'payment_modes', 'Carte')");
        expenseRow("x", 1, 10, 1, 5, 8, 300, 1);   // Course / Carte / EUR
        expenseRow("y", 2, 5, 2, 6, 9, 100, 1);    // Bus / Cash / USD
        expenseRow("z", 3, 1, 2, 5, 8, 200, 1);    // Course / Carte / USD

        // DATE lists the newest first: x (300), z (200), y (100).
        assertEquals("x,z,y", localIds(QueryOrder.DATE));
        // TYPE groups by the translated category, Bus before Course, so y comes first and then the
        // two Course rows.
        assertEquals("y,z,x", localIds(QueryOrder.TYPE));
        // PAYMENT_METHOD puts the Carte rows z and x before Cash row y.
        assertEquals("z,x,y", localIds(QueryOrder.PAYMENT_METHOD));
        // CURRENCY puts the EUR row x before the USD rows y and z.
        assertEquals("x,y,z", localIds(QueryOrder.CURRENCY));
        Expense x = ExpenseSync.findExpenseByLocalId("x", db);
        assertEquals("Course", x.category.displayName);
        assertEquals("Carte", x.paymentMode.displayName);
        assertEquals("EUR", x.currency.name);

        Currency usd = new Currency();
        usd.id = 2;
        usd.rate = 4;
        try (Cursor sum = ExpenseSync.sumExpensesInCurrency(VOYAGE, USER, usd, db)) {
            assertTrue(sum.moveToFirst());
            // Summed in USD at rate 4: the 10 EUR of x become 10 × 4 / 2 = 20, plus 5 and 1
            // already in USD, giving 26.
            assertEquals(10 * 4 / 2.0 + 5 + 1, sum.getDouble(0), 1e-9);
        }
        // Labels for category 6 and payment mode 8: Bus with no French translation, Carte
        // translated, and the stored symbol C.
        try (Cursor labels = ExpenseSync.queryTranslatedLabels(6, 8, db)) {
            assertTrue(labels.moveToFirst());
            assertEquals("Bus", labels.getString(0));
            assertEquals("Carte", labels.getString(1));
            assertEquals("C", labels.getString(2));
        }
        try (Cursor categories = TripQueries.queryExpenseCategories(VOYAGE, db)) {
            assertNotNull(categories);
            assertTrue(categories.moveToFirst());
            // The query returns the inactive category too, and its name column holds the
            // translated label, so category 5 (Taxi) reads as Course.
            assertEquals("Bus", categories.getString(categories.getColumnIndexOrThrow("ZEXPENSECATEGORIES_ZNAME")));
            assertTrue(categories.moveToNext());
            assertEquals("Course", categories.getString(categories.getColumnIndexOrThrow("ZEXPENSECATEGORIES_ZNAME")));
            assertFalse(categories.moveToNext());
        }
    }

    /**
     * Joins the local ids in cursor order with commas, building each row through readExpense, so a
     * sort order can be checked as one string.
     */
    private String localIds(QueryOrder order) {
        StringBuilder ids = new StringBuilder();
        try (Cursor cursor = ExpenseSync.queryExpenses(USER, order, db)) {
            while (cursor.moveToNext()) {
                ids.append(ids.length() > 0 ? "," : "").append(ExpenseSync.readExpense(cursor).localId);
            }
        }
        return ids.toString();
    }
}
