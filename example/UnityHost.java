/*
 * Replays a script of plug-in calls on a Robolectric activity and prints what results. The file
 * named by the system property "calls" is read line by line: the first word picks the action and
 * the rest of the line is its argument. Unknown words are invoked by reflection as a static
 * Analytics method taking one String. After the script, the main looper is idled repeatedly so the
 * analytics SDK can finish its work.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.ralretor.ga.Analytics;
import com.unity3d.player.UnityPlayer;
import com.zenmebex.FullScreen.FullScreen;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Does Unity's part and makes the calls in the file that the property "calls" names. */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plug-in finds its activity through this field, so it is set before any scripted call
        // runs.
        UnityPlayer.currentActivity = activity;
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Sends Robolectric's log, including the SDK's dry-run hit lines, to standard output.
        ShadowLog.stream = System.out;
        View decor = activity.getWindow().getDecorView();

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // The limit of 2 keeps any spaces inside the argument, so JSON passes whole; a line
            // with no space leaves no call[1] for the cases that read it.
            String[] call = line.split(" ", 2);
            switch (call[0]) {
                case "trackingPreference":
                    // parseBoolean gives true only for "true" in any letter case, so any other
                    // text stores false.
                    PreferenceManager.getDefaultSharedPreferences(activity).edit()
                            .putBoolean(call[0], Boolean.parseBoolean(call[1])).commit();
                    break;
                case "systemBars":
                    // Clears the flags as if the bars came back, then dispatches the change so
                    // anything listening can react before the flags are printed.
                    decor.setSystemUiVisibility(0);
                    decor.dispatchSystemUiVisibilityChanged(0);
                    System.out.println("flags: 0x" + Integer.toHexString(decor.getSystemUiVisibility()));
                    break;
                case "makeFullScreen":
                    FullScreen.makeFullScreen();
                    System.out.println("flags: 0x" + Integer.toHexString(decor.getSystemUiVisibility()));
                    break;
                default:
                    // getMethod throws NoSuchMethodException when Analytics has no public method
                    // of that name taking one String.
                    Analytics.class.getMethod(call[0], String.class).invoke(null, call[1]);
            }
        }
        // Thirty rounds of idling, each followed by a 100 ms sleep, give about three seconds in
        // all.
        for (int i = 0; i < 30; i++, Thread.sleep(100)) { // hits leave from the SDK's own thread
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
