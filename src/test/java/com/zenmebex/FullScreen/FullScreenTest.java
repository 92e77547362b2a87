/*
 * Checks that makeFullScreen applies the immersive flags to whichever activity
 * UnityPlayer.currentActivity holds at the call, and that the flags come back after the bars are
 * shown.
 */
package com.zenmebex.FullScreen;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullScreenTest {

    private static final int IMMERSIVE = 0x1706; // the six flags that makeFullScreen sets

    /**
     * Each call replaces UnityPlayer.currentActivity with a new activity and returns its decor
     * view.
     */
    private static View startActivity() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        return UnityPlayer.currentActivity.getWindow().getDecorView();
    }

    @Test
    public void makeFullScreenKeepsCurrentActivityImmersive() {
        startActivity();
        FullScreen.makeFullScreen();
        View decor = startActivity(); // Unity's activity created again
        FullScreen.makeFullScreen();
        // The second call must act on the new activity's decor, not the first one's.
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        decor.setSystemUiVisibility(0); // the player swipes the bars back
        // Dispatching delivers the change so the plug-in can react and set the six flags again.
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }
}
