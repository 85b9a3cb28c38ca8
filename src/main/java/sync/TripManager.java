/*
 * Turns the voyage-refreshed broadcast into a LiveData stream. One process-wide instance registers
 * a receiver for TripSync.ACTION_VOYAGE_REFRESHED and posts each voyage id, wrapped in an
 * EventObserver.Event, to updates. getUpdates and getTrips return the same object.
 */
package sync;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.store.TripSync;
import observers.EventObserver;

/**
 * Trip updates of the app: an event (the voyage id) each time a voyage's rows are rewritten, as
 * app.store.TripSync announces it.
 */
public final class TripManager {

    /**
     * Created by get on first use, under get's class lock.
     */
    private static TripManager instance;

    private final MutableLiveData<Object> updates = new MutableLiveData<>();

    private TripManager(Context context) {
        // The receiver is not kept in a field, so it stays registered for as long as the
        // application context lives.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // postValue works from any thread. When several broadcasts arrive before the main
                // thread dispatches, observers see only the last one. A broadcast without the
                // extra gives -1.
                updates.postValue(new EventObserver.Event(intent.getIntExtra(TripSync.EXTRA_VOYAGE_ID, -1)));
            }
        };
        register(context, receiver, new IntentFilter(TripSync.ACTION_VOYAGE_REFRESHED));
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            // 4 = Context.RECEIVER_NOT_EXPORTED: only the app's own broadcasts
            context.registerReceiver(receiver, filter, 4);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static synchronized TripManager get(Context context) {
        if (instance == null) {
            // Using the application context keeps the registration from being tied to the screen
            // that first called get.
            instance = new TripManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Trip update events (EventObserver.Event holding the voyage id). */
    public LiveData<Object> getUpdates() {
        return updates;
    }

    /** Same as {@link #getUpdates()}. */
    public LiveData<Object> getTrips() {
        return updates;
    }
}
