/*
 * Shows a settings row whose slider reads and sets the volume of the stream in
 * AlarmScheduler.platformLevel, and plays a looping alarm sound as a sample after the user lets go
 * of the slider. Each bind builds a new MediaPlayer with the default alarm ringtone, or the
 * bundled fallbackring resource if that fails, and sets the slider's range and position from
 * AudioManager. While the slider is attached to a window, a content observer on system settings
 * rereads the volume on any change. The player is freed when the preference is detached.
 */
package com.garvatec.android.alarm.ui.pref;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.garvatec.android.R;
import com.garvatec.android.alarm.AlarmScheduler;
import com.garvatec.android.alarm.alert.Klaxon;

import name.raltelio.common.BaseApp;

public class VolumePreference extends Preference {
    static private final BaseApp.LogState logFlags = BaseApp.logState;

    public VolumePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Before API level N this is always true; from N on it is false while the interruption filter
     * is INTERRUPTION_FILTER_NONE, which disables the slider.
     */
    private boolean canAdjustVolume() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
                areNotificationsAllowed();
    }

    @TargetApi(Build.VERSION_CODES.N)
    private boolean areNotificationsAllowed() {
        NotificationManager notificationManager = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager.getCurrentInterruptionFilter() !=
                android.app.NotificationManager.INTERRUPTION_FILTER_NONE;
    }

    private void updateSliderEnabled() {
        volumeSlider.setEnabled(canAdjustVolume());
    }

    /**
     * Assigned in onBindViewHolder, so updateSliderEnabled must not run before the first bind.
     */
    private SeekBar volumeSlider;
    /**
     * One player per bind: an earlier one is released on rebind and on detach.
     */
    private MediaPlayer player;

    @Override
    public void onDetached() {
        // Setting the field to null keeps a later detach or bind from touching a player that was
        // already released.
        if(player != null) {
            if(player.isPlaying()) player.stop();
            player.reset();
            player.release();
            player = null;
        }
        super.onDetached();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        final Context context = getContext();
        final AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Rebinding would otherwise leave the previous player holding its media resources.
        if(player != null) player.release();
        player = new MediaPlayer();
        player.setLooping(true);
        player.setAudioStreamType(AudioManager.STREAM_ALARM);
        try {
            player.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            player.prepare();
        } catch (Exception e) {
            Log.w("AlarmVolumePreference", "Using the fallback ringtone");
            try {
                // A failed setDataSource or prepare can leave the player in a state that takes no
                // new source, so it is reset to idle before the bundled sound is handed to
                // Klaxon.setRawDataSource.
                player.reset();
                Klaxon.setRawDataSource(context.getResources(),player, R.raw.fallbackring);
            } catch (Exception ex) {
                Log.e("AlarmVolumePreference", "Failed to play fallback ringtone", ex);
            }
        }

        holder.itemView.setClickable(false);
        volumeSlider = (SeekBar) holder.findViewById(R.id.alarm_volume_slider);
        // From P the floor is the stream's own minimum volume; on O to O_MR1 it is 1; below O the
        // SeekBar has no setMin, so its range starts at 0.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            volumeSlider.setMin(audioManager.getStreamMinVolume(AlarmScheduler.platformLevel));
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            volumeSlider.setMin(1);
        }
        volumeSlider.setMax(audioManager.getStreamMaxVolume(AlarmScheduler.platformLevel));
        volumeSlider.setProgress(audioManager.getStreamVolume(AlarmScheduler.platformLevel));
        updateSliderEnabled();
        // The observer is built on the slider's handler and, on each change, reads the stream
        // volume back into the slider.
        final ContentObserver observer = new ContentObserver(volumeSlider.getHandler()) {
            @Override public void onChange(boolean selfChange) {
                volumeSlider.setProgress(audioManager.getStreamVolume(AlarmScheduler.platformLevel));
            }
        };
        // Registering on attach and unregistering on detach ties the observer's lifetime to the
        // slider being on screen.
        volumeSlider.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                context.getContentResolver().registerContentObserver(
                        Settings.System.CONTENT_URI, true, observer);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                context.getContentResolver().unregisterContentObserver(observer);
            }
        });
        volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Only changes made by the user's touch write the volume, so the setProgress calls
                // from the observer and from bind are not written back. Flag 0 shows no system
                // volume UI and plays no sound.
                if(b) audioManager.setStreamVolume(AlarmScheduler.platformLevel, progress, 0);
                updateSliderEnabled();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // No new sample starts while one is already playing or when the slider is at 0.
                if (player.isPlaying() || seekBar.getProgress() == 0 ) return;
                // Start the player and stop it again after three seconds
                player.start();
                // After 3000 ms the player is stopped and prepared again, because a stopped
                // MediaPlayer must be prepared before it can start again. A failure here is logged
                // only when logging is on.
                seekBar.postDelayed(() -> {
                    try {
                        if (player.isPlaying()) {
                            player.stop();
                            player.prepare();
                        }
                    } catch(Exception e) {
                        if(logFlags.enabled) Log.e("AlarmVolumePreference", "Exception stopping player", e);
                    }
                }, 3000);
            }
        });
    }
}
