package expense;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import app.util5.SqlDatabase;
import screens.SimpleViews;

/** The user's expenses on the main trip, newest first, with a total per currency. */
public class ExpenseDialog extends DialogFragment {

    static final String QUERY = "select ZEXPENSE.ZDATE, ZEXPENSE.ZAMOUNT, ZEXPENSE.ZVENDOR, ZEXPENSE.ZNOTE, "
            + "ZCURRENCY.ZNAME, ZEXPENSECATEGORIES.ZNAME from ZEXPENSE "
            + "left join ZEXPENSECATEGORIES on ZEXPENSECATEGORIES.ZIDMTRIP=ZEXPENSE.ZEXPENSECATEGORYID "
            + "left join ZCURRENCY on ZCURRENCY.ZIDMTRIP=ZEXPENSE.ZCURRENCYID "
            + "left join ZTI_TRIPROLE_RELATION on ZTI_TRIPROLE_RELATION.zismain=1 "
            + "where ZEXPENSE.ZVOYAGEID=ZTI_TRIPROLE_RELATION.ZVOYAGEID and ZEXPENSE.ZUSERID=? "
            + "order by ZEXPENSE.ZDATE desc, ZEXPENSE.Z_PK desc";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = SimpleViews.column(requireContext());
        SimpleViews.title(column, getString(R.string.Expenses));
        SimpleViews.button(column, getString(R.string.Close), v -> dismiss());
        DateTimeFormatter dateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
        Map<String, Double> totals = new LinkedHashMap<>();
        LinearLayout rows = new LinearLayout(requireContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        String userId = String.valueOf(AuthHelper.getUserId(requireContext()));
        try (Cursor cursor = SqlDatabase.getInstance(requireContext()).rawQuery(QUERY, new String[]{userId})) {
            while (cursor != null && cursor.moveToNext()) {
                double amount = cursor.getDouble(1);
                String currency = cursor.isNull(4) ? "" : cursor.getString(4);
                StringBuilder text = new StringBuilder();
                if (!cursor.isNull(0)) {
                    text.append(Instant.ofEpochSecond(cursor.getLong(0)).atZone(ZoneId.systemDefault())
                            .toLocalDate().format(dateFormat)).append("  ");
                }
                text.append(String.format(Locale.getDefault(), "%.2f %s", amount, currency));
                for (int column2 : new int[]{5, 2, 3}) {
                    if (!cursor.isNull(column2) && !cursor.getString(column2).isEmpty()) {
                        text.append("\n").append(cursor.getString(column2));
                    }
                }
                SimpleViews.text(rows, text);
                Double total = totals.get(currency);
                totals.put(currency, (total == null ? 0 : total) + amount);
            }
        }
        if (totals.isEmpty()) {
            SimpleViews.text(column, getString(R.string.No_expense_yet));
        }
        for (Map.Entry<String, Double> total : totals.entrySet()) {
            SimpleViews.text(column, String.format(Locale.getDefault(), "%s: %.2f %s",
                    getString(R.string.Total), total.getValue(), total.getKey()));
        }
        column.addView(rows);
        return SimpleViews.scroll(column);
    }
}
