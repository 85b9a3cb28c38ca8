/*
 * A MutableLiveData of Integer whose constructor sets the starting value, which may be null.
 */
package viewmodel;

import androidx.lifecycle.MutableLiveData;

/** Observable value of the settings screens (the stored location-tracking mode). */
public class LiveDataSource extends MutableLiveData<Integer> {

    public LiveDataSource(Integer value) {
        super(value);
    }
}
