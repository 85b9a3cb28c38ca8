/*
 * Shows the add-accommodation screen as a full-screen dialog fragment. show builds it with the POI
 * id in its arguments, onCreate and onCreateView prepare and inflate its layout, and onViewCreated
 * reports the screen to analytics.
 */
package accommodation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.acis.guides.R;

import common.AnalyticsTracker;
import common.StringUtils;

import dialogs.FragmentHelper;

import fragments.FragmentUtils;

public class AddAccommodationDialog extends FragmentHelper {
    public static void show(int poi_id, FragmentManager fm) {
        // Uses the same class-name tag that show uses below, so an instance already under that tag
        // is dealt with before the new one is added.
        dismissExisting(fm, AddAccommodationDialog.class.toString());
        AddAccommodationDialog addAccommodationDialog = new AddAccommodationDialog();
        addAccommodationDialog.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle b = new Bundle();
        // This is the same key that FormTaskCallback's type 0 branch reads from its fragment's
        // arguments.
        b.putInt("ID_POI_KEY", poi_id);
        addAccommodationDialog.setArguments(b);
        addAccommodationDialog.show(fm, AddAccommodationDialog.class.toString());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentUtils.init(this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StringUtils.prepareDialog(this);
        return inflater.inflate(R.layout.add_accommodation_dialog, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Logged each time the view is created, so a recreated view reports the screen again.
        AnalyticsTracker.trackScreen(getContext(), "Add accommodation");
    }
}
