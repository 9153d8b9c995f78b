package it.mm.android.relaxcountryside;

import android.app.Application;

/**
 * Application of the app. It holds the preferences, the analytics and the store, which every
 * screen reads through these static fields.
 */
public class RelaxApplication extends Application {
    public static Preferences preferences;
    public static Analytics analytics;
    public static Store store;

    @Override
    public void onCreate() {
        super.onCreate();

        preferences = new Preferences(this);
        analytics = new Analytics();
        store = new Store(this);
    }
}
