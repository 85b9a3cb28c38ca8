/*
 * Keeps the local expense tables in step with the server for one user and voyage, and reads them
 * back for display. syncExpenses runs one pass inside a single database transaction. It stores the
 * pulled expenses through saveExpense, deletes synced rows the server no longer lists, and
 * replaces categories, translations and payment modes. It then walks the local expenses from
 * queryExpenses to fetch missing receipt images and to push new or newer expenses. Rows are read
 * through the shared columns list plus two translation subqueries, and readExpense maps them by
 * the aliases these produce. ZLOCALID ties a row to the server's answer, and a positive ZIDMTRIP
 * marks it as already pushed.
 */
package app.expense;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import app.trip.query.TripQueries;

import app.util.MapAppUtils;

import app.util3.AppUtils;

import app.util5.SelectBuilder;
import app.util5.SqlDatabase;

import config.ApiConfig;
import config.Formats;

import currency.Currency;

import download.ImageDownloadListener;

import network.HttpClient;
import network.HttpResponse;

import java.io.File;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import settings.AppSettings;

import app.storage.FileStorage;

import task.SyncTask;

import common.StringUtils;

import app.expenseform.ExpenseFormFragment;

/**
 * Has only static members, and each takes its database or context as an argument, so calls share
 * no instance state.
 */
public abstract class ExpenseSync extends MapAppUtils {

    /**
     * Select list shared by queryExpenses and findExpenseByLocalId. ZIDMTRIP, ZNAME and similar
     * names exist in several joined tables, so each joined value gets a unique alias. readExpense
     * reads by these aliases, so renaming one here means renaming it there too.
     */
    public static final String[] columns = {
            "ZEXPENSE.Z_PK",
            "ZDATE",
            "ZUPDATEAT",
            "ZAMOUNT",
            "ZCURRENCYID",
            "ZEXPENSECATEGORYID",
            "ZEXPENSEPAYMENTMODEID",
            "ZLOCALID",
            "ZVENDOR",
            "ZIMAGEFILENAME",
            "ZNOTE",
            "ZEXPENSE.ZVOYAGEID",
            "ZUSERID",
            "ZIMAGEURL",
            "ZEXPENSECATEGORIES.zname as ZEXPENSECATEGORIES_zname",
            "ZPAYMENTMODES.zsymbol as ZPAYMENTMODES_zsymbol ",
            "ZPAYMENTMODES.zname as ZPAYMENTMODES_zname",
            "ZCURRENCY.ZRATE as ZCURRENCY_ZRATE",
            "ZCURRENCY.ZSYMBOL as ZCURRENCY_ZSYMBOL",
            "ZCURRENCY.ZLONGNAME as ZCURRENCY_ZLONGNAME",
            "ZCURRENCY.ZNAME as ZCURRENCY_ZNAME",
            "ZCURRENCY.ZIDMTRIP as ZCURRENCY_ZIDMTRIP",
            "ZEXPENSE.ZIDMTRIP as ZEXPENSE_ZIDMTRIP",
            "ZEXPENSE.ZUPDATEAT as ZEXPENSE_ZUPDATEAT"
    };

    /**
     * Returns a cursor over the expenses of the given user that belong to the voyage marked main
     * in ZTI_TRIPROLE_RELATION, sorted by the chosen key. The caller must close the cursor.
     */
    public static Cursor queryExpenses(int userId, QueryOrder order, SqlDatabase db) {

        String orderSql;
        switch (order) {
            case PAYMENT_METHOD:
                // Each order uses the translated label when one exists and otherwise the base
                // name, then breaks ties by remote id and row id, newest first.
                orderSql = "  case when ZPAYMENTMODES_TRANSLATION not null then ZPAYMENTMODES_TRANSLATION else ZPAYMENTMODES_zname end asc " +
                        ", case when ZEXPENSECATEGORIES_TRANSLATION not null then ZEXPENSECATEGORIES_TRANSLATION else ZEXPENSECATEGORIES_zname end asc" +
                        ", ZEXPENSE.ZIDMTRIP desc" +
                        ", ZEXPENSE.Z_PK desc ";
                break;
            case CURRENCY:
                orderSql = " ZCURRENCY_ZNAME asc " +
                        ", case when ZEXPENSECATEGORIES_TRANSLATION not null then ZEXPENSECATEGORIES_TRANSLATION else ZEXPENSECATEGORIES_zname end asc " +
                        ", ZEXPENSE.ZIDMTRIP desc" +
                        ", ZEXPENSE.Z_PK desc ";
                break;
            case TYPE:
                orderSql = " case when ZEXPENSECATEGORIES_TRANSLATION not null then ZEXPENSECATEGORIES_TRANSLATION else ZEXPENSECATEGORIES_zname end asc " +
                        ", ZEXPENSE.ZIDMTRIP desc " +
                        ", ZEXPENSE.Z_PK desc ";
                break;
            case DATE:
                orderSql = "ZDATE desc " +
                        ", case when ZEXPENSECATEGORIES_TRANSLATION not null then ZEXPENSECATEGORIES_TRANSLATION else ZEXPENSECATEGORIES_zname end asc" +
                        ", ZEXPENSE.ZIDMTRIP desc" +
                        ", ZEXPENSE.Z_PK desc ";
                break;
            default:
                orderSql = null;
                break;
        }
        // The translation subqueries refer to ZEXPENSECATEGORIES and ZPAYMENTMODES by name, so the
        // from clause below must join both tables under these names.
        String columnNamesByTranslation = buildTranslationColumns(db.context);

        // The join on zismain=1 together with the where clause keeps only expenses whose voyage is
        // the main one. userId is an int, so concatenating it adds only digits.
        String SELECT = "select  "
                + columnNamesByTranslation
                +
                " from ZEXPENSE "
                +
                " left join ZEXPENSECATEGORIES on ZEXPENSECATEGORIES.ZIDMTRIP= ZEXPENSECATEGORYID "
                + " left join ZCURRENCY on ZCURRENCY.ZIDMTRIP= ZCURRENCYID "
                + " left join ZPAYMENTMODES ON ZPAYMENTMODES.ZIDMTRIP= ZEXPENSEPAYMENTMODEID "
                + " left join  ZTI_TRIPROLE_RELATION on ZTI_TRIPROLE_RELATION.zismain=1 "
                + " where  ZEXPENSE.ZVOYAGEID=ZTI_TRIPROLE_RELATION.ZVOYAGEID  "
                + " and ZEXPENSE.ZUSERID =" + userId
                + "  order by "
                + orderSql;
        return db.rawQuery(SELECT, null);
    }

    /**
     * Builds the select list: the shared columns plus two correlated subqueries that pick the
     * category and payment mode name in the app's current language. When no translation row
     * matches, a subquery yields null, and both the sort cases and readExpense then fall back to
     * the untranslated name.
     */
    public static String buildTranslationColumns(Context context) {
        String currentLanguage = AppSettings.getLanguage(context);
        String[] translations = new String[2];
        translations[0] = "(select ztranslation.zname from ztranslation "
                + " left join zguide ON zguide.zisselected=1 "
                + " where  ztranslation.zmodelid=ZEXPENSECATEGORIES.ZIDMTRIP "
                + " and ztranslation.zlanguage ='"
                + currentLanguage + "' "
                + " and ZMODELTYPE= '"
                + ModelType.EXPENSE_CATEGORIES.getName()
                + "' ) as ZEXPENSECATEGORIES_TRANSLATION ";

        translations[1] = "(select ztranslation.zname from ztranslation "
                + " left join zguide ON zguide.zisselected=1 "
                + " where  ztranslation.zmodelid=ZPAYMENTMODES.ZIDMTRIP "
                + " and ztranslation.zlanguage ='"
                + currentLanguage + "'"
                + " and ZMODELTYPE= '"
                + ModelType.PAYMENT_METHOD.getName()
                + "' )  as ZPAYMENTMODES_TRANSLATION";

        return SelectBuilder.join(SelectBuilder.concat(columns, translations));
    }

    /**
     * Writes one expense row. A date, currency, category or payment mode that is null is left out
     * of the values, not written as a zero id. For a pulled expense with a remote id, a row
     * already stored under the same local id is updated or kept in place of inserting a second
     * row.
     */
    public static boolean saveExpense(Expense expense, boolean isPulling, SqlDatabase db) {

        ContentValues values = new ContentValues();

        if (expense.date != null)
            values.put("ZDATE", expense.date.toEpochSecond());

        if (expense.updatedAt != null)
            values.put("ZUPDATEAT", expense.updatedAt.toEpochSecond());

        values.put("ZAMOUNT", expense.amount);


        if (expense.currency != null)
            values.put("ZCURRENCYID", expense.currency.id);

        if (expense.category != null)
            values.put("ZEXPENSECATEGORYID", expense.category.id);

        if (expense.paymentMode != null)
            values.put("ZEXPENSEPAYMENTMODEID", expense.paymentMode.id);

        values.put("ZLOCALID", expense.localId);

        values.put("ZVENDOR", expense.vendor);

        values.put("ZIMAGEFILENAME", expense.imageFileName);
        values.put("ZIMAGEURL", expense.imageUrl);

        values.put("ZNOTE", expense.note);

        values.put("ZVOYAGEID", expense.voyageId);
        values.put("ZUSERID", expense.userId);

        values.put("ZIDMTRIP", expense.remoteId);

        // A stored row whose update time is null is kept as it is, and true is still returned.
        if (expense.remoteId > 0 && isPulling) {
            Expense oldExpense = findExpenseByLocalId(expense.localId, db);
            if (oldExpense != null) {
                // A stored copy is only overwritten when it is older than the pulled one.
                if (oldExpense.updatedAt != null && oldExpense.updatedAt.isBefore(expense.updatedAt)) {
                    return db.update("ZEXPENSE", "ZLOCALID like ?", values, new String[]{expense.localId}) > 0;
                }
                return true;
            }
        }

        // Any other expense gets a new row, including a pulled one whose local id is not stored
        // yet.
        long id = db.insert("ZEXPENSE", values);
        return id > 0;
    }

    /**
     * Saves an expense made in the app (the expense form): a new one gets its local id and its
     * update time here, so the next sync can push it and match the server's answer to its row.
     */
    public static boolean save(Expense expense, boolean isPulling, SqlDatabase db) {
        if (StringUtils.isEmpty(expense.localId)) {
            expense.localId = java.util.UUID.randomUUID().toString();
        }
        if (expense.updatedAt == null) {
            expense.updatedAt = OffsetDateTime.now();
        }
        return saveExpense(expense, isPulling, db);
    }

    /**
     * Stores one category from the server for a voyage: its voyage relation, its translations and
     * its own row. A missing "id" becomes -1 in all three places. The result reflects only the
     * final category insert.
     */
    public static boolean saveCategory(int voyageId, JSONObject category, SqlDatabase db) {
        ContentValues relation = new ContentValues();
        relation.put("ZEXPENSECATEGORY", StringUtils.optInt(-1, "id", category));
        relation.put("ZVOYAGEID", voyageId);
        relation.put("ZACTIVE", category.optBoolean("active") ? 1 : 0);
        // Each sync lists the categories again: the earlier copies are replaced, not duplicated.
        db.delete("ZPMCRELATION", "ZEXPENSECATEGORY=? and ZVOYAGEID=?", new String[]{String.valueOf(StringUtils.optInt(-1, "id", category)), String.valueOf(voyageId)});
        db.insert("ZPMCRELATION", relation);

        // When "translations" is absent, the translations already stored for this category are
        // left untouched.
        JSONObject translations = category.optJSONObject("translations");
        if (translations != null)
            saveTranslations(translations, StringUtils.optInt(-1, "id", category), ModelType.EXPENSE_CATEGORIES, db);

        ContentValues values = new ContentValues();
        values.put("ZIDMTRIP", StringUtils.optInt(-1, "id", category));
        values.put("ZACTIVE", category.optBoolean("active") ? 1 : 0);
        values.put("ZNAME", category.optString("name"));
        values.put("ZSYMBOL", StringUtils.toSymbol(category.optInt("symbol")));

        // Deleting by ZIDMTRIP before inserting keeps one row per category id, even though
        // saveCategory runs on every sync.
        db.delete("ZEXPENSECATEGORIES", "ZIDMTRIP=?", new String[]{String.valueOf(StringUtils.optInt(-1, "id", category))});
        long rowId = db.insert("ZEXPENSECATEGORIES", values);
        return rowId > 0;
    }

    /**
     * Replaces every stored translation of one model: all rows for the id and type are deleted,
     * then one row is inserted per language key with a non-empty text. An empty object therefore
     * only deletes. The same ContentValues is reused, and each put overwrites the previous
     * language's keys.
     */
    public static void saveTranslations(JSONObject translations, int modelId, ModelType type, SqlDatabase database) {
        ContentValues values = new ContentValues();
        database.delete("ZTRANSLATION", "ZMODELID=? and ZMODELTYPE=?", new String[]{String.valueOf(modelId), type.getName()});
        Iterator<String> iterator = translations.keys();
        while (iterator.hasNext()) {
            String languageCode = iterator.next();
            String translation = translations.optString(languageCode);
            if (StringUtils.isEmpty(translation)) {
                continue;
            }
            values.put("ZLANGUAGE", languageCode);
            values.put("ZMODELTYPE", type.getName());
            values.put("ZMODELID", modelId);
            values.put("ZNAME", translation);
            database.insert("ZTRANSLATION", values);
        }
    }

    /**
     * Uploads the receipt image, then POSTs the expense to the voyage's expenses endpoint. A
     * failed request is swallowed and yields false. A body that is not JSON throws a JSONException
     * to the caller.
     */
    public static boolean pushNewExpense(int voyageId, Expense expense, DateTimeFormatter formatter, SqlDatabase db, Context context) throws org.json.JSONException {
        ExpenseFormFragment.uploadImage(expense.userId, voyageId, expense.imageFileName, null, context);
        JSONObject object = expense.toJson(formatter);
        HttpResponse response = null;
        try {
            response = HttpClient.request("POST",
                    String.format(Formats.LOCALE, "%s://%s/%d/expenses", "https", ApiConfig.HOST, voyageId),
                    network.RequestHeaders.of(context, true),
                    object,
                    true,
                    context);
        } catch (Throwable t) {
        }
        // On success, the server's id and update time are written to the row with the same local
        // id. From then on the row has a positive ZIDMTRIP, so later syncs treat it as known and
        // compare update times for it.
        if (response != null && response.isSuccessful()) {
            JSONObject body = new JSONObject((String) response.body);
            ContentValues values = new ContentValues();
            JSONObject item = body.optJSONObject("expense");

            values.put("ZIDMTRIP", StringUtils.optInt(-1, "id", item));
            if (item != null) {
                try {
                    // The update time is stored only when it parses. A bad value leaves ZUPDATEAT
                    // as the app set it.
                    OffsetDateTime createdAt = app.time.DateUtils.parseUtcDateTime(item.optString("updated_at"));
                    if (createdAt != null)
                        values.put("ZUPDATEAT", AppUtils.toEpochSeconds(createdAt));
                } catch (Exception e) {
                }
            }

            db.update("ZEXPENSE", "ZLOCALID like ?", values, new String[]{String.valueOf(expense.localId)});

            return true;
        }
        return false;
    }

    /**
     * Runs one full sync for a user and voyage from the pulled JSON. Each step checks
     * task.isRunning(), and a stop returns false before setTransactionSuccessful, so nothing from
     * the run is committed. A failed step clears ret but the run goes on, and the transaction is
     * still committed if the task is running at the end.
     */
    public static boolean syncExpenses(int userId, int voyageId, JSONObject json, SyncTask task, Context context) {
        SqlDatabase db = SqlDatabase.getInstance(context);
        try {
            db.beginTransaction();
            Cursor cursor = null;
            boolean ret = true;
            JSONArray list = json.optJSONArray("expense");
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", Formats.LOCALE);

            // Maps remote id to pulled expense, both for the delete step and to compare update
            // times when pushing. A repeated remote id keeps the later entry.
            SparseArray<Expense> map = new SparseArray<>();

            for (int i = 0; list != null && i < list.length() && task.isRunning(); i++) {
                Expense expense = new Expense(voyageId, userId, list.optJSONObject(i));
                map.put(expense.remoteId, expense);

                ret &= saveExpense(expense, true, db);
            }

            if (!task.isRunning()) {
                return false;
            }

            // Must run after the map is complete, because every synced row whose remote id is not
            // in it is deleted.
            deleteRemovedExpenses(userId, voyageId, map, db);

            list = json.optJSONArray("expense_categories");
            for (int i = 0; list != null && i < list.length() && task.isRunning(); i++) {
                JSONObject category = list.optJSONObject(i);
                ret &= saveCategory(voyageId, category, db);
            }

            if (!task.isRunning()) {
                return false;
            }

            list = json.optJSONArray("payment_modes");
            // This loop does not check isRunning per item; the check after it catches a stop.
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject paymentMode = list.optJSONObject(i);
                ret &= app.time.DateUtils.savePaymentMode(voyageId, paymentMode, db);
            }

            if (!task.isRunning()) {
                return false;
            }
            try {
                // The rows are read again after saving, so this loop sees the pulled data merged
                // with local edits.
                cursor = queryExpenses(userId, QueryOrder.TYPE, db);
                while (cursor != null && cursor.moveToNext() && task.isRunning()) {
                    Expense expense = readExpense(cursor);

                    // A receipt whose file is missing from the user's voyage directory is
                    // downloaded from its URL. The listener gets the task, so the download can
                    // follow the run.
                    if (FileStorage.isValidFileName(expense.imageFileName)) {
                        FileStorage storage = FileStorage.getInstance(context);
                        String path = storage.getDirectory(expense.userId, expense.voyageId);
                        String finalPath = path + "/" + expense.imageFileName;
                        File file = new File(finalPath);
                        if (!file.exists()) {
                            TripQueries.writeFile(expense.imageUrl, finalPath,
                                    new ImageDownloadListener(task, expense, context, finalPath), context);
                        }
                    }
                    if (!task.isRunning())
                        return false;


                    // Expenses without a remote id were created locally and are not on the server yet.
                    if (expense.remoteId < 1) {
                        ret &= pushNewExpense(voyageId, expense, dateTimeFormatter, db, context);
                        continue;
                    }

                    // An expense is pushed only if the server sent it in this run and the local
                    // copy is newer. For example, local updatedAt 12:05 against server 12:00 sends
                    // a PUT, and equal times send nothing.
                    Expense oldExpense = map.get(expense.remoteId);
                    if (oldExpense != null && expense.updatedAt.isAfter(oldExpense.updatedAt)) {
                        ret &= pushExpenseUpdate(voyageId, expense, dateTimeFormatter, context);
                    }
                }

            } catch (Exception e) {
                // The expenses after this one are not pushed: the run reports a failure.
                ret = false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // A stop during the last loop leaves the transaction unmarked, and endTransaction then
            // discards the whole run.
            if (task.isRunning())
                db.setTransactionSuccessful();
            return ret;

        } catch (Throwable t) {
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds an Expense from the current cursor row using the aliases from columns and
     * buildTranslationColumns. It does not move or close the cursor.
     */
    public static Expense readExpense(Cursor cursor) {

        Expense expense = new Expense();

        expense.category = new NamedItem(getIntColumn("ZEXPENSECATEGORYID", cursor));

        expense.category.name = getStringColumn("ZEXPENSECATEGORIES_zname", cursor);
        expense.category.displayName = getStringColumn("ZEXPENSECATEGORIES_TRANSLATION", cursor);
        // An empty translation falls back to the base name, so displayName is set whenever the
        // base name is.
        if (StringUtils.isEmpty(expense.category.displayName))
            expense.category.displayName = expense.category.name;

        expense.paymentMode = new NamedItem(getIntColumn("ZEXPENSEPAYMENTMODEID", cursor));
        expense.paymentMode.name = getStringColumn("ZPAYMENTMODES_zname", cursor);
        expense.paymentMode.displayName = getStringColumn("ZPAYMENTMODES_TRANSLATION", cursor);
        if (StringUtils.isEmpty(expense.paymentMode.displayName))
            expense.paymentMode.displayName = expense.paymentMode.name;

        expense.paymentMode.symbol = getStringColumn("ZPAYMENTMODES_zsymbol", cursor);

        expense.currency = new Currency();

        // Currency values come from the joined ZCURRENCY row, not from ZCURRENCYID in ZEXPENSE.
        expense.currency.id = getIntColumn("ZCURRENCY_ZIDMTRIP", cursor);
        expense.currency.name = getStringColumn("ZCURRENCY_ZNAME", cursor);
        expense.currency.symbol = getStringColumn("ZCURRENCY_ZSYMBOL", cursor);
        expense.currency.rate = getDoubleColumn("ZCURRENCY_ZRATE", cursor);
        expense.currency.longName = getStringColumn("ZCURRENCY_ZLONGNAME", cursor);

        expense.date = app.time.DateUtils.fromEpochSecond(getLongColumn("ZDATE", cursor));
        expense.updatedAt = app.time.DateUtils.fromEpochSecond(getLongColumn("ZEXPENSE_ZUPDATEAT", cursor));

        expense.voyageId = getIntColumn("ZVOYAGEID", cursor);
        expense.userId = getIntColumn("ZUSERID", cursor);

        expense.amount = getDoubleColumn("ZAMOUNT", cursor);

        // The aliased ZEXPENSE.ZIDMTRIP is read, because a bare ZIDMTRIP would be ambiguous across
        // the joined tables.
        expense.remoteId = getIntColumn("ZEXPENSE_ZIDMTRIP", cursor);

        expense.localId = getStringColumn("ZLOCALID", cursor);

        expense.vendor = getStringColumn("ZVENDOR", cursor);
        expense.imageUrl = StringUtils.normalize(getStringColumn("ZIMAGEURL", cursor));
        // When no file name is stored, the name is taken from the image URL, so pulled expenses
        // can still be matched to a local file.
        expense.imageFileName = StringUtils.firstNonEmpty(getStringColumn("ZIMAGEFILENAME", cursor),
                StringUtils.fileNameFromUrl(expense.imageUrl));

        expense.note = getStringColumn("ZNOTE", cursor);

        return expense;
    }

    /**
     * PUTs the local copy to the expense's remote id after uploading its image. It returns true
     * only for a successful response and does not change the database.
     */
    public static boolean pushExpenseUpdate(int voyageId, Expense expense, DateTimeFormatter formatter, Context context) {
        ExpenseFormFragment.uploadImage(expense.userId, voyageId, expense.imageFileName, null, context);
        int expenseId = expense.remoteId;
        JSONObject object = expense.toJson(formatter);
        HttpResponse response = null;
        try {
            response = HttpClient.request("PUT",
                    String.format(Formats.LOCALE, "%s://%s/%d/expenses/%d", "https", ApiConfig.HOST, voyageId, expenseId),
                    network.RequestHeaders.of(context, true),
                    object,
                    true,
                    context);
        } catch (Throwable t) {
        }
        return response != null && response.isSuccessful();
    }

    /**
     * Deletes this user's synced expenses in the voyage that the pulled list no longer contains.
     * Rows with ZIDMTRIP of 0 or less have not been pushed and are kept. For example, user 7,
     * voyage 3 and pulled ids 10 and 12 give "ZEXPENSE.ZIDMTRIP>0 and ZEXPENSE.ZUSERID=7 and
     * ZEXPENSE.ZVOYAGEID=3 and ZEXPENSE.ZIDMTRIP not IN (10,12)".
     */
    public static void deleteRemovedExpenses(int userId, int voyageId, SparseArray<Expense> expenses, SqlDatabase db) {

        StringBuilder where = new StringBuilder();
        where.append("ZEXPENSE.ZIDMTRIP>0  ");
        where.append(" and ZEXPENSE.ZUSERID=" + userId);
        where.append(" and ZEXPENSE.ZVOYAGEID=" + voyageId);
        where.append(" and ZEXPENSE.ZIDMTRIP not IN (");

        StringBuilder expenseIds = new StringBuilder();
        // The comma goes after every id but the last, giving "10,12" and not "10,12,".
        for (int i = 0; i < expenses.size(); i++) {
            Expense expense = expenses.valueAt(i);
            expenseIds.append(expense.remoteId);
            if (i < expenses.size() - 1)
                expenseIds.append(",");
        }

        where.append(expenseIds.toString());
        where.append(") ");

        db.delete("ZEXPENSE", where.toString(), null);
    }

    /**
     * Returns a one-row cursor with three scalar subqueries: the category label, the payment mode
     * label and the payment mode symbol for the given ids. Because ztranslation is left joined, a
     * missing translation still leaves a row for the base name.
     */
    public static Cursor queryTranslatedLabels(int categoryId, int paymentId, SqlDatabase database) {
        String language = AppSettings.getLanguage(database.context);
        String builder = "(select " + SelectBuilder.coalesce("ztranslation.zname", "ZEXPENSECATEGORIES.zname") +

                " from ZEXPENSECATEGORIES "
                + " left join zguide ON zguide.zisselected=1 "
                + " left join ztranslation on ztranslation.zmodelid=ZEXPENSECATEGORIES.zidmtrip "
                + " and ztranslation.zlanguage ='" + language + "' "
                + "and ztranslation.ZMODELTYPE= '" + ModelType.EXPENSE_CATEGORIES.getName() + "' "
                + " where ZEXPENSECATEGORIES.zidmtrip=" + categoryId
                + "   ) as ZEXPENSECATEGORIES_TRANSLATION";

        builder += " , "

                +
                "(select " + SelectBuilder.coalesce("ztranslation.zname", "ZPAYMENTMODES.zname") +
                " from ZPAYMENTMODES "
                + " left join zguide ON zguide.zisselected=1 "
                + " left join ztranslation on ztranslation.zmodelid=ZPAYMENTMODES.zidmtrip "
                + " and ztranslation.zlanguage ='" + language
                + "' and ztranslation.ZMODELTYPE= '" + ModelType.PAYMENT_METHOD.getName() + "' "
                + " where ZPAYMENTMODES.zidmtrip=" + paymentId
                + "   ) as ZPAYMENTMODES_TRANSLATION";

        // limit 1 keeps the subquery scalar even if several rows share the id. An unknown id gives
        // null.
        builder = builder + ", (select ZPAYMENTMODES.zsymbol from ZPAYMENTMODES where ZPAYMENTMODES.zidmtrip=" + paymentId + " limit 1 ) as ZPAYMENTMODES_zsymbol";

        builder = "select " + builder;

        return database.rawQuery(builder, null);
    }

    /**
     * Returns a one-row cursor with the user's voyage total, converted into the given currency.
     * Each amount in another currency becomes amount × target rate ÷ source rate: 100 at rate 2
     * into a currency at rate 1.5 gives 100 × 1.5 / 2 = 75.
     */
    public static Cursor sumExpensesInCurrency(int voyageId, int userId, Currency currency, SqlDatabase db) {
        String SELECT = " select "
                + " sum( "
                + " case "
                + " when zcurrency.zidmtrip!=" + currency.id
                + " then "
                + " ((zexpense.ZAMOUNT*" + currency.rate + " )/zcurrency.zrate) "
                + " else zexpense.ZAMOUNT "
                + " end) "
                + " from zexpense "
                + " left join zcurrency on zcurrency.zidmtrip=zexpense.ZCURRENCYID "
                + " where  zexpense.ZVOYAGEID=" + voyageId
                + " and zexpense.ZUSERID=" + userId;

        return db.rawQuery(SELECT, null);
    }

    /**
     * Returns the first expense stored under the local id, or null for an empty id, no match or
     * any failure. Unlike queryExpenses it has no main-voyage join, so it finds the row in any
     * voyage.
     */
    public static Expense findExpenseByLocalId(String id, SqlDatabase db) {
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        try {
            String SELECT = "select  " + buildTranslationColumns(db.context)
                    +
                    " from ZEXPENSE "
                    +
                    " left join ZEXPENSECATEGORIES on ZEXPENSECATEGORIES.ZIDMTRIP= ZEXPENSECATEGORYID "
                    + " left join ZCURRENCY on ZCURRENCY.ZIDMTRIP= ZCURRENCYID "
                    + " left join ZPAYMENTMODES ON ZPAYMENTMODES.ZIDMTRIP= ZEXPENSEPAYMENTMODEID "
                    + " where  ZLOCALID like ?";

            // The id is matched whole: a substring match would find "remote_55" for "remote_5".
            Cursor cursor = db.rawQuery(SELECT, new String[]{id});
            // The try-with-resources closes the cursor even when the loop returns on the first
            // row.
            try (cursor) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        return readExpense(cursor);
                    }
                }
            }
        } catch (Throwable throwable) {
        }
        return null;
    }

}
