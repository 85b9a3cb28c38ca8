/*
 * Plain data object for one trip expense, with public fields for the expense form and for syncing.
 * The JSON constructor reads one server item and fills in defaults for missing keys. It gives
 * items created on other devices a stable "remote_" local id. toJson writes the same keys back,
 * wrapped under "expense", and writes missing values as JSON null.
 */
package app.expense;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

import currency.Currency;

/**
 * An expense of a trip (fields as ExpenseSync stores them; the expense form fills the same
 * fields). The server-JSON constructor and toJson are ExpenseSync's.
 */
public class Expense {

    public String localId;
    public int remoteId;
    public int voyageId;
    public int userId;
    public double amount;
    public Currency currency;
    public NamedItem category;
    public NamedItem paymentMode;
    public OffsetDateTime date;
    public OffsetDateTime updatedAt;
    public String vendor;
    public String note;
    public String imageFileName;
    public String imageUrl;

    public Expense() {
    }

    /**
     * An expense as the server lists it (one item of "expense"): id, local_id, amount,
     * currency_id, expense_category_id, payment_mode_id, date, updated_at, vendor, note,
     * image_file_name, image_url. One made on another device has no local_id: it gets
     * "remote_<id>", so later pulls find its row again.
     */
    public Expense(int voyageId, int userId, JSONObject json) {
        this.voyageId = voyageId;
        this.userId = userId;
        // A null item is read as an empty object, so every field takes its default: ids and amount
        // 0, text and dates null.
        if (json == null) {
            json = new JSONObject();
        }
        remoteId = json.optInt("id", 0);
        localId = text(json, "local_id");
        // The remote_ id is derived only when the server gave a positive id. For example, id 42
        // with no local_id gets "remote_42", while id 0 leaves localId as it came.
        if ((localId == null || localId.isEmpty()) && remoteId > 0) {
            localId = "remote_" + remoteId;
        }
        amount = json.optDouble("amount", 0.0);
        // Only the ids are filled in here; names, symbols and display names stay unset until
        // something else looks them up.
        currency = new Currency();
        currency.id = json.optInt("currency_id", 0);
        category = new NamedItem(json.optInt("expense_category_id", 0));
        paymentMode = new NamedItem(json.optInt("payment_mode_id", 0));
        date = app.time.DateUtils.parseUtcDateTime(text(json, "date"));
        updatedAt = app.time.DateUtils.parseUtcDateTime(text(json, "updated_at"));
        vendor = text(json, "vendor");
        note = text(json, "note");
        imageFileName = text(json, "image_file_name");
        imageUrl = text(json, "image_url");
    }

    private static String text(JSONObject json, String key) {
        // isNull is true for absent keys and for JSON null, so both give null rather than the text
        // "null".
        return json.isNull(key) ? null : json.optString(key, null);
    }

    /**
     * The request body of a push: {"expense": {...}} with the fields the server lists (see the
     * JSON constructor); the date is written with the formatter, the update time as ISO-8601.
     */
    public JSONObject toJson(DateTimeFormatter formatter) {
        JSONObject item = new JSONObject();
        try {
            // id is sent only once the server has assigned one; local_id is always sent so the
            // server can match the row.
            if (remoteId > 0) {
                item.put("id", remoteId);
            }
            item.put("local_id", localId);
            item.put("user_id", userId);
            item.put("voyage_id", voyageId);
            item.put("amount", amount);
            // Missing references are written as explicit JSON null, so the body always has every
            // key.
            item.put("currency_id", currency == null ? JSONObject.NULL : currency.id);
            item.put("expense_category_id", category == null ? JSONObject.NULL : category.id);
            item.put("payment_mode_id", paymentMode == null ? JSONObject.NULL : paymentMode.id);
            item.put("date", date == null ? JSONObject.NULL : formatter.format(date));
            item.put("updated_at", updatedAt == null ? JSONObject.NULL
                    : DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(updatedAt));
            item.put("vendor", vendor == null ? JSONObject.NULL : vendor);
            item.put("note", note == null ? JSONObject.NULL : note);
            item.put("image_file_name", imageFileName == null ? JSONObject.NULL : imageFileName);
            item.put("image_url", imageUrl == null ? JSONObject.NULL : imageUrl);
            // The item is wrapped under "expense", the shape a push expects.
            return new JSONObject().put("expense", item);
        } catch (JSONException e) {
            // put rejects a NaN or infinite amount with JSONException, and that surfaces here as
            // an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
