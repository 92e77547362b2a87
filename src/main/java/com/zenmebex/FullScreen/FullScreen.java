package com.zenmebex.FullScreen;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.unity3d.player.UnityPlayer;

/**
 * This class provides utility methods for achieving Full Screen mode. 
 */

public class FullScreen {
	
	//place holder for the view we want to change	
	private static View MAIN_VIEW;

	/**
	 * Unity's current activity, read on each call.
	 */
	private static Activity UNITY_ACTIVITY;
	
	public static void makeFullScreen() {
		// Immersive mode exists from API level 19 on; on older versions the call does nothing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			// Set before posting so both the runnable and the listener use the same view.
			UNITY_ACTIVITY = UnityPlayer.currentActivity;
			MAIN_VIEW = UNITY_ACTIVITY.getWindow().getDecorView();
			
			//apply immersive flags on the UI thread
			UNITY_ACTIVITY.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MAIN_VIEW.setSystemUiVisibility((View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_FULLSCREEN));
				}
			});

			//re-apply the flags whenever the system bars come back
			UNITY_ACTIVITY.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
					new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							// The fullscreen bit clears when the bars reappear, so the same flags
							// are set again.
							if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
								MAIN_VIEW.setSystemUiVisibility((View.SYSTEM_UI_FLAG_LAYOUT_STABLE
										| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
										| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
										| View.SYSTEM_UI_FLAG_FULLSCREEN));
							}
						}
					});					
		}
	}
}
