/*
 * Delivers one-time events. Each Event records its creation time, and the observer records its own
 * start time. onChanged drops events created before the observer started, and drops a repeat of
 * the Event it delivered last. Values that are not Events reach the handler on every change; null
 * values are dropped.
 */
package observers;

import android.os.SystemClock;

import androidx.lifecycle.Observer;

/**
 * Observes a stream of one-time events: events that were already there when it started observing
 * are skipped, each newer one goes to the handler once.
 */
public class EventObserver implements Observer<Object> {

    /** Gets the events. */
    public interface Handler {
        void onEvent(Object content);
    }

    /** One event; {@link #time} tells old events from new ones. */
    public static class Event {
        public final Object content;
        public final long time;

        public Event(Object content) {
            this.content = content;
            this.time = SystemClock.elapsedRealtime();
        }
    }

    private final Handler handler;
    private final long since;
    private Event last;

    public EventObserver(Handler handler) {
        this.handler = handler;
        this.since = SystemClock.elapsedRealtime();
    }

    @Override
    public void onChanged(Object value) {
        if (value instanceof Event) {
            Event event = (Event) value;
            // Example: an event stamped at 1000 ms is skipped by an observer that started at 1200
            // ms. The identity check stops the same Event instance from being delivered twice in a
            // row.
            if (event.time < since || event == last) {
                return;
            }
            last = event;
            handler.onEvent(event.content);
        } else if (value != null) {
            handler.onEvent(value);
        }
    }
}
