package preferences;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.acis.guides.R;
import com.velbevik.view.settings.app.GeneralSettingsFragment;

import dialogs.FragmentHelper;
import screens.SimpleViews;

/** The app settings (GeneralSettingsFragment) in a full-screen dialog. */
public class SettingsDialog extends FragmentHelper {

    public static void show(FragmentManager fragmentManager) {
        showFullScreen(new SettingsDialog(), fragmentManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = SimpleViews.column(requireContext());
        SimpleViews.title(column, getString(R.string.Settings));
        SimpleViews.button(column, getString(R.string.Close), v -> dismiss());
        FrameLayout host = new FrameLayout(requireContext());
        host.setId(R.id.settingsDialogContainer);
        column.addView(host, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return column;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getChildFragmentManager().findFragmentById(R.id.settingsDialogContainer) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.settingsDialogContainer, new GeneralSettingsFragment())
                    .commitNow();
        }
    }
}
