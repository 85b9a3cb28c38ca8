/*
 * A dialog listing the signed-in user's expenses on the trip marked main, with a total per
 * currency above the rows. onCreateView builds the buttons, a container for the report fragment
 * and the list area, then fills the list through showExpenses. The expense form dialog calls
 * showExpenses again when it is dismissed, so the list is rebuilt from the database each time.
 * showReport adds the report fragment into its container at most once.
 */
package expense;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.acis.guides.R;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.common.AuthHelper;
import app.trip.query.TripQueries;
import app.util5.SqlDatabase;
import expenses.ExpenseReportFragment;
import screens.SimpleViews;

/**
 * The user's expenses on the main trip, newest first, with a total per currency. Add opens the
 * expense form (ExpenseFormDialog); the report of the trip (ExpenseReportFragment) shows below.
 */
public class ExpenseDialog extends DialogFragment {

    /**
     * Columns by index are 0 date (epoch seconds), 1 amount, 2 vendor, 3 note, 4 currency name and
     * 5 category name; showExpenses reads them by position, so reordering the select list breaks
     * it. The trip relation is joined on zismain=1 and matched in the where clause, so only
     * expenses of the main trip's voyage appear. The single ? is the user id. When dates tie, Z_PK
     * decides and the newest row comes first.
     */
    static final String QUERY = "select ZEXPENSE.ZDATE, ZEXPENSE.ZAMOUNT, ZEXPENSE.ZVENDOR, ZEXPENSE.ZNOTE, "
            + "ZCURRENCY.ZNAME, ZEXPENSECATEGORIES.ZNAME from ZEXPENSE "
            + "left join ZEXPENSECATEGORIES on ZEXPENSECATEGORIES.ZIDMTRIP=ZEXPENSE.ZEXPENSECATEGORYID "
            + "left join ZCURRENCY on ZCURRENCY.ZIDMTRIP=ZEXPENSE.ZCURRENCYID "
            + "left join ZTI_TRIPROLE_RELATION on ZTI_TRIPROLE_RELATION.zismain=1 "
            + "where ZEXPENSE.ZVOYAGEID=ZTI_TRIPROLE_RELATION.ZVOYAGEID and ZEXPENSE.ZUSERID=? "
            + "order by ZEXPENSE.ZDATE desc, ZEXPENSE.Z_PK desc";

    /**
     * This is the container that showExpenses rebuilds. It stays null until onCreateView has run,
     * so showExpenses must not be called before then.
     */
    private LinearLayout list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = SimpleViews.column(requireContext());
        SimpleViews.title(column, getString(R.string.Expenses));
        SimpleViews.button(column, getString(R.string.Add_an_expense), v -> ExpenseFormDialog.show(getChildFragmentManager()));
        SimpleViews.button(column, getString(R.string.Send_expense_report), v -> showReport());
        SimpleViews.button(column, getString(R.string.Close), v -> dismiss());
        FrameLayout host = new FrameLayout(requireContext());
        // This id lets showReport find the report fragment and place it inside this container.
        host.setId(R.id.expenseReportContainer);
        column.addView(host);
        list = new LinearLayout(requireContext());
        list.setOrientation(LinearLayout.VERTICAL);
        column.addView(list);
        showExpenses();
        return SimpleViews.scroll(column);
    }

    /** Fills the list: the total per currency, then the expenses (again once the form closed). */
    void showExpenses() {
        // Clearing first makes each call replace the list instead of appending to it.
        list.removeAllViews();
        LinearLayout column = list;
        DateTimeFormatter dateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
        // A LinkedHashMap keeps currencies in the order they first appear, so the currency of the
        // newest expense comes first.
        Map<String, Double> totals = new LinkedHashMap<>();
        // Rows are collected in a separate layout so that the totals, which are added to the list
        // later, appear above them.
        LinearLayout rows = new LinearLayout(requireContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        String userId = String.valueOf(AuthHelper.getUserId(requireContext()));
        try (Cursor cursor = SqlDatabase.getInstance(requireContext()).rawQuery(QUERY, new String[]{userId})) {
            // A null cursor yields an empty list.
            while (cursor != null && cursor.moveToNext()) {
                double amount = cursor.getDouble(1);
                // A missing currency becomes the empty string, so all such expenses share one
                // total.
                String currency = cursor.isNull(4) ? "" : cursor.getString(4);
                StringBuilder text = new StringBuilder();
                if (!cursor.isNull(0)) {
                    // The date is stored as epoch seconds and shown in the device's zone and
                    // locale; a null date leaves out the date prefix.
                    text.append(Instant.ofEpochSecond(cursor.getLong(0)).atZone(ZoneId.systemDefault())
                            .toLocalDate().format(dateFormat)).append("  ");
                }
                text.append(String.format(Locale.getDefault(), "%.2f %s", amount, currency));
                // Category, vendor and note each add a line, in that order, when they are present
                // and not empty.
                for (int column2 : new int[]{5, 2, 3}) {
                    if (!cursor.isNull(column2) && !cursor.getString(column2).isEmpty()) {
                        text.append("\n").append(cursor.getString(column2));
                    }
                }
                SimpleViews.text(rows, text);
                Double total = totals.get(currency);
                // Example: rows of 10.50 EUR and 4.25 EUR give a EUR total of 14.75.
                totals.put(currency, (total == null ? 0 : total) + amount);
            }
        }
        // When there are no rows at all, the empty message shows instead of totals.
        if (totals.isEmpty()) {
            SimpleViews.text(column, getString(R.string.No_expense_yet));
        }
        for (Map.Entry<String, Double> total : totals.entrySet()) {
            SimpleViews.text(column, String.format(Locale.getDefault(), "%s: %.2f %s",
                    getString(R.string.Total), total.getValue(), total.getKey()));
        }
        column.addView(rows);
    }

    /** Shows the report of the main trip below the buttons. */
    void showReport() {
        // Only the first press adds a report; later presses find it already in the container and
        // do nothing.
        if (getChildFragmentManager().findFragmentById(R.id.expenseReportContainer) == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.expenseReportContainer,
                    ExpenseReportFragment.newInstance(TripQueries.getCurrentVoyageId(SqlDatabase.getInstance(requireContext())))).commit();
        }
    }
}
