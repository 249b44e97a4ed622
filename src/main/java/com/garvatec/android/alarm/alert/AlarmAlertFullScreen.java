/*
 * A variant of the alarm alert that keeps the same snooze, dismiss and after-stop handling. When
 * full-screen mode is supported it dims the system bars to low profile. At creation it locks the
 * screen orientation to the one in effect at that moment.
 */
package com.garvatec.android.alarm.alert;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import com.garvatec.android.R;
import com.garvatec.android.alarm.Alarm;

import name.raltelio.common.BaseApp;
import name.raltelio.common.dialog.ScreenMetrics;

/**
 * Alarm Alert Full Screen. This activity is the full screen version of the alarm alert.
 *
 */
public class AlarmAlertFullScreen extends AlarmAlert {
    
    private static final BaseApp.LogState logConfig = BaseApp.logState;


    @Override
    @TargetApi(16)
    protected void displayAlert(Alarm alarm) {
        // Runs after super has inflated the layout, because layout_root exists only once that is
        // done.
        super.displayAlert(alarm);
        if (Alerter.fullScreenSupported) {
            findViewById(R.id.layout_root)
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
 
    }
    
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    @TargetApi(9)
    public void onCreate(Bundle bundle) {
        if (logConfig.enabled) Log.d("AlarmAlertFullScreen", "AlarmAlertFullScreen.onCreate");
        super.onCreate(bundle);
        
        Intent intent = getIntent();
        String action = intent.getAction();
        // A launch with ACTION_DONE closes straight away and skips the orientation lock.
        if (Klaxon.ACTION_DONE.equals(action)) {
            finish();
            return;
        }

        // Lock the orientation to the current one
        Context context = this;
        ScreenMetrics metrics = ScreenMetrics.get(context);
        // Wider than tall counts as landscape. Rotation 0 or 90 locks LANDSCAPE, and 180 or 270
        // locks REVERSE_LANDSCAPE; for example, 1920 by 1080 at ROTATION_270 gives reverse
        // landscape.
        if (metrics.getWidth() > metrics.getHeight()) {
            if (metrics.getRotation() <= Surface.ROTATION_90) {
                if (logConfig.enabled) Log.v("AlarmAlertFullScreen", "AlarmAlertFullScreen locking orientation to SCREEN_ORIENTATION_LANDSCAPE");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                if (logConfig.enabled) Log.v("AlarmAlertFullScreen", "AlarmAlertFullScreen locking orientation to SCREEN_ORIENTATION_REVERSE_LANDSCAPE");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        } else {
            // For portrait, rotation 0 or 270 locks PORTRAIT, and 90 or 180 locks
            // REVERSE_PORTRAIT.
            if (metrics.getRotation() == Surface.ROTATION_0 ||
                metrics.getRotation() == Surface.ROTATION_270) {
                if (logConfig.enabled) Log.v("AlarmAlertFullScreen", "AlarmAlertFullScreen locking orientation to SCREEN_ORIENTATION_PORTRAIT");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                if (logConfig.enabled) Log.v("AlarmAlertFullScreen", "AlarmAlertFullScreen locking orientation to SCREEN_ORIENTATION_REVERSE_PORTRAIT");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
        }
    }


}
