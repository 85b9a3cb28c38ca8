package poidetail;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.acis.guides.R;

import java.time.OffsetDateTime;

import app.common.AuthHelper;
import app.data.PictureQueries;
import app.trip.data.TripQueries;
import app.util5.SqlDatabase;
import dialogs.FragmentHelper;
import dialogs.PictureSuggestionDialog;
import launcher.ResultLauncher;
import poi.Poi;
import screens.SimpleViews;
import tasks.EventBus;

/** A place's name and information, with the "report a problem" menu. */
public class PoiDetailFragment extends FragmentHelper {

    static final String KEY_POI = "poi_id";
    /** Request code of the report menu. */
    public static final int REPORT_REQUEST_CODE = 84;
    /** The report menu entries, as string resources. */
    static final int[] REPORT_ITEMS = {R.string.Suggest_a_picture, R.string.Description, R.string.Location_on_Map,
            R.string.Address___Contact, R.string.Opening_Hours, R.string.Prices, R.string.Transport, R.string.Closed,
            R.string.Others};

    private Poi poi;
    private ResultLauncher mediaPermission;
    private ActivityResultLauncher<String> pickPicture;

    public static void show(int poiId, FragmentManager fragmentManager) {
        String tag = PoiDetailFragment.class.toString();
        dismissByTag(fragmentManager, tag);
        PoiDetailFragment fragment = new PoiDetailFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_POI, poiId);
        fragment.setArguments(args);
        fragment.show(fragmentManager, tag);
    }

    public int getPoiId() {
        return requireArguments().getInt(KEY_POI, -1);
    }

    public SqlDatabase getDatabase() {
        return SqlDatabase.getInstance(requireContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityResultLauncher<String> launcher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), granted -> {
                    if (Boolean.TRUE.equals(granted) && isAdded()) {
                        PictureSuggestionDialog.show(false, getChildFragmentManager());
                    }
                });
        mediaPermission = new ResultLauncher(launcher);
        pickPicture = registerForActivityResult(new ActivityResultContracts.GetContent(), this::addPicture);
    }

    /** The user's own picture of the place: copied to the app's storage and saved to be uploaded. */
    void addPicture(Uri uri) {
        if (uri == null || !isAdded()) {
            return;
        }
        Context context = requireContext().getApplicationContext();
        PictureQueries picture = new PictureQueries();
        picture.poiId = getPoiId();
        picture.userId = AuthHelper.getUserId(context);
        picture.date = OffsetDateTime.now();
        picture.imageFileName = "picture_" + picture.poiId + "_" + System.currentTimeMillis() + ".jpg";
        EventBus.executeInBackground(() -> {
            if (app.trip.query.TripQueries.copyUriToLocal(picture.imageFileName, uri, context)) {
                PictureQueries.save(picture, true, SqlDatabase.getInstance(context));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        poi = loadPoi(getPoiId());
        LinearLayout column = SimpleViews.column(requireContext());
        SimpleViews.title(column, poi.name == null ? "" : poi.name);
        String hours = poi.getOpeningHours(getContext(), getDatabase());
        if (hours != null) {
            SimpleViews.text(column, getString(R.string.Opening_Hours) + "\n" + hours);
        }
        String prices = poi.getPricingInfo(getContext(), getDatabase());
        if (prices != null) {
            SimpleViews.text(column, getString(R.string.Prices) + "\n" + prices);
        }
        SimpleViews.button(column, getString(R.string.Add_a_picture), v -> pickPicture.launch("image/*"));
        SimpleViews.button(column, getString(R.string.Report_a_problem), v -> showReportMenu());
        SimpleViews.button(column, getString(R.string.Close), v -> dismiss());
        return SimpleViews.scroll(column);
    }

    /** The place from ZPOI: its name, in the app language when translated. */
    Poi loadPoi(int poiId) {
        Poi loaded = new Poi(poiId);
        try (Cursor cursor = getDatabase().rawQuery("select coalesce(POITRANSLATION.zname, ZPOI.ZNAME) from ZPOI "
                + "left join ZTRANSLATION POITRANSLATION on POITRANSLATION.ZMODELTYPE='poi' and POITRANSLATION.zlanguage=? "
                + "and POITRANSLATION.zmodelid=ZPOI.ZIDMTRIP where ZPOI.ZIDMTRIP=? limit 1",
                new String[]{settings.AppSettings.getLanguageCode(requireContext()), String.valueOf(poiId)})) {
            if (cursor != null && cursor.moveToFirst()) {
                loaded.name = cursor.getString(0);
                loaded.textHeader = loaded.name;
            }
        }
        return loaded;
    }

    void showReportMenu() {
        String[] labels = new String[REPORT_ITEMS.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getString(REPORT_ITEMS[i]);
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.Report_a_problem)
                .setItems(labels, (dialog, which) -> TripQueries.onPoiReportItemSelected(
                        REPORT_ITEMS[which], REPORT_REQUEST_CODE, poi, mediaPermission, this))
                .show();
    }
}
