/*
 * Custom Application that initialises Firebase before other components run and lazily creates
 * analytics trackers, caching one per enum value.
 */
package com.prirovio.profittill.main;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.prirovio.profittill.R;

import java.util.HashMap;

/** The Application: starts the default FirebaseApp and holds one analytics Tracker per name. */
public class GoogleAnalyticsTracker extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }

    /**
     * Synchronized so two threads asking at once create one tracker; every name uses the same
     * tracking id resource.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId)));
        }
        return mTrackers.get(trackerId);
    }
}
