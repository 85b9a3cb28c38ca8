package observe;

import androidx.lifecycle.MutableLiveData;

/** A value source that observers follow. */
public class ObservedSource extends MutableLiveData<Object> {
}
