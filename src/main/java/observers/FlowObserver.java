/*
 * Relays each change of an observed source to two outputs, the flow and the live data, both
 * receiving the same mapped value. The lock is supplied by the caller and may be shared. Holding
 * it keeps the mapping and both deliveries of one value from interleaving with those of another
 * value.
 */
package observers;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import flow.Flow;
import mapping.Mapper;

/**
 * Maps each value of an observed source, hands it to the flow and sets it on the live data,
 * one value at a time under the lock.
 */
public class FlowObserver implements Observer<Object> {

    private final Flow flow;
    private final Object lock;
    private final Mapper mapper;
    private final MutableLiveData<Object> liveData;

    @SuppressWarnings("unchecked")
    public FlowObserver(Flow flow, Object lock, Mapper mapper, MutableLiveData liveData) {
        this.flow = flow;
        this.lock = lock;
        this.mapper = mapper;
        this.liveData = liveData;
    }

    @Override
    public void onChanged(Object value) {
        synchronized (lock) {
            Object mapped = mapper.map(value);
            flow.emit(mapped);
            // setValue must run on the main thread, which is where LiveData calls onChanged.
            liveData.setValue(mapped);
        }
    }
}
