/*
 * A process-wide singleton that only writes each event id to the Android log at info level, under
 * the tag EventTracker. Tests read that tag to see whether an event was tracked.
 */
package app.ecg.util;

import android.util.Log;

/**
 * Records tracked event ids in the log. Nothing is sent anywhere.
 */
public final class EventTracker {
    private static final EventTracker INSTANCE = new EventTracker();

    private EventTracker() {
    }

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void track(int eventId) {
        Log.i("EventTracker", "tracked event " + eventId);
    }
}
