package it.mm.android.relaxcountryside;

import android.util.Log;

/**
 * Event log of the app. No analytics service is reachable here, so every event is written to the
 * Android log.
 */
public class Analytics {
    private static final String TAG = "RelaxAnalytics";

    public void logEvent(String event, String value) {
        Log.i(TAG, event + ": " + value);
    }
}
