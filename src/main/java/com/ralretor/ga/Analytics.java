/*
 * Bridges Unity calls to Google Analytics: a JSON or typed initializer creates one shared Tracker,
 * applies the stored opt-out preference and listens for later changes to it, and the view and
 * event senders then send hits through that Tracker. initializeTracker must run before sendView or
 * sendEvent, because both use the static tracker directly. The JSON entry points parse their
 * arguments and print parse failures instead of throwing them.
 */
package com.ralretor.ga;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {
	
	/**
	 * Shared by every send method and replaced on each initializeTracker call.
	 */
	private static Tracker mTracker;
	/**
	 * Key in the default SharedPreferences whose true value opts the app out of tracking.
	 */
	private static final String TRACKING_PREF_KEY = "trackingPreference";
	// SharedPreferences holds its listeners only weakly.
	private static SharedPreferences.OnSharedPreferenceChangeListener mPrefListener;
	
	public static void initializeTracker(String jsonParams) {
        try {
            JSONObject json = new JSONObject(jsonParams);
            String propertyId = json.optString("propertyId", null);

            // Without a propertyId no tracker is created and no error is raised.
            if (propertyId != null) {
                Log.d("Unity", "Initializing Analytics with property id: " + propertyId);

                // optBoolean gives false when the key is absent, so hits go out for real unless
                // isDryRun is set.
                boolean isDryRun = json.optBoolean("isDryRun");
                initializeTracker(propertyId, isDryRun);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	
	public static void initializeTracker(String GAPropertyId, boolean isDryRun) {

        // Get the singleton instance of GoogleAnalytics and create a new Tracker
        final Context context = UnityPlayer.currentActivity;
        GoogleAnalytics gAnalytics = GoogleAnalytics.getInstance(context);
        // A repeat call replaces the tracker, and the sends then use only the newest one.
        mTracker = gAnalytics.newTracker(GAPropertyId);

        // Optional dry run logging
        gAnalytics.setDryRun(isDryRun);

        // Logger level
        gAnalytics.getLogger()
        .setLogLevel(Logger.LogLevel.INFO);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Google Analytics keeps no opt-out between launches: apply the stored one.
        gAnalytics.setAppOptOut(prefs.getBoolean(TRACKING_PREF_KEY, false));

            // Opt out of tracking when the user's tracking preference changes
            mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
                    if (key.equals(TRACKING_PREF_KEY)) {
                        // A missing value reads as false, which keeps tracking on.
                        GoogleAnalytics.getInstance(context).setAppOptOut(sp.getBoolean(key, false));
                    }
                }
            };
            // The static field keeps a strong reference so the listener is not collected; a repeat
            // call registers another listener and overwrites the field.
            prefs.registerOnSharedPreferenceChangeListener(mPrefListener);
    }
	
	/**
	 * The screen name stays set on the tracker, so it also applies to hits sent after this one.
	 */
	public static void sendView(String name) {
        Log.d("Unity", "Sending Analytics view: " + name);
        
        // Set screen name.
        mTracker.setScreenName(name);

        // Send a screen view.
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }
	
	public static void sendEvent(String jsonParams) {
        try {
            JSONObject json = new JSONObject(jsonParams);
            String category = json.optString("category", null);
            String action = json.optString("action", null);
            String label = json.optString("label", null);
            long value = json.optLong("value");

            // optLong gives 0 when the key is absent, so has() tells a real zero from no value:
            // {"value":0} sends 0, while {} sends no value.
            boolean hasValue = json.has("value");

            sendEvent(category, action, label, value, hasValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	
	public static void sendEvent(String category, String action, String label, long value, boolean hasValue) {
        Log.d("Unity", "Sending Analytics event: " + category + ", " + action + ", " + label + ", " + value);

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

        // Null fields stay unset on the builder rather than being sent as text.
        if(category != null) {
            builder.setCategory(category);
        }

        if(action != null) {
            builder.setAction(action);
        }

        if(label != null) {
            builder.setLabel(label);
        }

        if(hasValue) {
            builder.setValue(value);
        }

        mTracker.send(builder.build());
    }
}
