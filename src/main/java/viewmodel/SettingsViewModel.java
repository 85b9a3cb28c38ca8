/*
 * Holds the settings screen's location mode in one LiveDataSource that is created lazily.
 * setLocationMode always creates it. getLiveData(false) lets a caller check for it without
 * creating it. removeObserver acts only when both the value and the observer exist.
 */
package viewmodel;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

/** State of the settings screen: the location-tracking mode, observed by the screen. */
public class SettingsViewModel extends ViewModel {

    private LiveDataSource locationMode;

    /** The location-mode value; created (empty) on first use when create is set, else maybe null. */
    public Object getLiveData(boolean create) {
        if (locationMode == null && create) {
            locationMode = new LiveDataSource(null);
        }
        return locationMode;
    }

    public void setLocationMode(int mode) {
        ((LiveDataSource) getLiveData(true)).setValue(mode);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void removeObserver(Observer observer) {
        if (locationMode != null && observer != null) {
            locationMode.removeObserver(observer);
        }
    }
}
