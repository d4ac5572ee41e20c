/*
 * Keeps the application context in a static field, set in onCreate, so code without a Context can
 * reach it. It also builds one analytics tracker from the tracking id resource on first request
 * and returns that same tracker on every later call.
 */
package at.belnetia.castcontroller.android;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: gives static access to its context and holds the one analytics tracker.
 */
public class CastBrowserApp extends Application {
    private static Context appContext;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
        }
        return mTracker;
    }
}
