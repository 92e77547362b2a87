/*
 * Checks the Analytics plug-in under Robolectric by calling its static entry points with JSON
 * strings. It then inspects the GoogleAnalytics singleton and the dry-run hits the SDK logs under
 * the "GAv4" tag. Before each test, setUp installs a fresh activity as UnityPlayer.currentActivity
 * and grants it network permissions. The hit helper polls the log and also idles the main looper
 * so the SDK can make progress. Expected hits are awaited with many tries before absent ones are
 * checked with a single try, so earlier hits have had time to appear.
 */
package com.ralretor.ga;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Dry run makes the SDK log hits instead of sending them, which is what hit reads.
     */
    private static final String INIT = "{\"propertyId\":\"UA-1-1\",\"isDryRun\":true}";
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /** The dry-run hit holding part, polled for tries times 50 ms; null if none came. */
    private static String hit(String part, int tries) throws InterruptedException {
        // With tries 1 the log is scanned once, followed by one 50 ms sleep; with 100, polling
        // lasts up to about five seconds.
        for (int i = 0; i < tries; i++, Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle(); // the SDK binds to its service there
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
                // Returns the first matching message, so part should match only one hit.
                if (item.msg.startsWith("Dry run") && item.msg.contains(part)) return item.msg;
            }
        }
        return null;
    }

    private boolean optOutAfterStoring(boolean trackingPreference) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("trackingPreference", trackingPreference).commit();
        // Reads the opt-out flag right after the commit with no looper idling in between, so the
        // change must already have reached the SDK.
        return GoogleAnalytics.getInstance(activity).getAppOptOut();
    }

    @Test
    public void initializeTrackerAndSendView() throws Exception {
        Analytics.initializeTracker(INIT);
        Analytics.sendView("Title");
        String hit = hit("cd=Title", 100);
        assertTrue(hit, hit.contains("t=screenview") && hit.contains("tid=UA-1-1"));

        // Re-initializing without isDryRun must turn dry run off on the singleton.
        Analytics.initializeTracker("{\"propertyId\":\"UA-1-1\"}");
        assertFalse(GoogleAnalytics.getInstance(activity).isDryRunEnabled());
        // Malformed JSON must not throw, since nothing here catches it.
        Analytics.initializeTracker("{bad");
    }

    @Test
    public void sendEventCarriesValueOnlyWhenGiven() throws Exception {
        Analytics.initializeTracker(INIT);
        Analytics.sendEvent("{\"category\":\"c\",\"action\":\"a\",\"label\":\"with\",\"value\":7}");
        Analytics.sendEvent("{\"label\":\"none\"}");
        Analytics.sendEvent("{\"label\":\"zero\",\"value\":0}");
        Analytics.sendEvent("{\"label\":\"bad\"");
        // The logged parameters appear in alphabetical order, each followed by a comma and a
        // space.
        assertTrue(hit("el=with", 100).contains("ea=a, ec=c, el=with, ev=7,"));
        assertFalse(hit("el=none", 100).contains("ev="));
        // A value of 0 is still sent, so the presence of the key decides, not a nonzero value.
        assertTrue(hit("el=zero", 100).contains("ev=0,"));
        // A malformed event sends nothing; one try is enough because the earlier hits were already
        // awaited.
        assertNull(hit("el=bad", 1));
    }

    @Test
    public void trackingPreferenceOptsOutAtStartAndOnChange() throws Exception {
        // Stored before initializeTracker, so the starting preference is what initialization
        // reads.
        optOutAfterStoring(true);
        Analytics.initializeTracker(INIT);
        assertTrue(GoogleAnalytics.getInstance(activity).getAppOptOut());
        assertFalse(optOutAfterStoring(false));
        // The preference listener must still fire after garbage collection, since
        // SharedPreferences holds change listeners only weakly.
        System.gc();
        assertTrue(optOutAfterStoring(true));

        Analytics.sendView("OptedOut");
        optOutAfterStoring(false);
        Analytics.sendView("OptedIn");
        assertNotNull(hit("cd=OptedIn", 100));
        // OptedOut was sent before OptedIn, so once OptedIn has appeared, a missing OptedOut means
        // that view was dropped.
        assertNull(hit("cd=OptedOut", 1));
    }
}
