/*
 * A service that plays and vibrates a firing alarm and manages how it ends. onStartCommand either
 * passes dismiss and snooze actions to the static helpers or starts ringing. To ring, it stops any
 * earlier sound, records lastStartTime and schedules auto-silence. It then picks a sound source
 * from the call state and ringer mode, falling back to a bundled ringtone on error. The static
 * dismiss sends a local klaxon_dismiss broadcast, which the running service answers with
 * stopAlarm. A shared KlaxonHandler times auto-silence and a once-per-second call check.
 * showMissedNotification and snooze post notifications keyed by the alarm id.
 */
package com.garvatec.android.alarm.alert;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.garvatec.android.R;
import com.garvatec.android.alarm.Alarm;
import com.garvatec.android.alarm.AlarmScheduler;
import com.garvatec.android.alarm.AlarmTextFormatter;
import com.garvatec.android.alarm.ui.AlarmActivity;
import com.garvatec.android.alarm.ui.AlarmNotifications;

import java.io.IOException;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;

import org.joda.time.DateTime;

/**
 * Alarm Klaxon. Plays alarm sound.
 */
public class Klaxon extends Service {

    /**
     * Intent actions shared with AlarmAlert and AlarmReceiver; AlarmAlert.onNewIntent also matches
     * ACTION_ALARM and ACTION_DONE.
     */
    public static final String ACTION_ALARM = "com.garvatec.android.alarm.ALARM_ALERT";

    public static final String ACTION_DISMISS = "com.garvatec.android.alarm.ALARM_DISMISS";

    public static final String ACTION_SNOOZE = "com.garvatec.android.alarm.ALARM_SNOOZE";

    public static final String ACTION_DONE = "com.garvatec.android.alarm.ALARM_DONE";

    private static final BaseApp.LogState logConfig = BaseApp.logState;

    /**
     * onStartCommand repeats this from index 0, giving 500 ms of wait then 500 ms of vibration in
     * a loop until cancel.
     */
    private static final long[] vibratePattern = new long[] { 500, 500 };

    /**
     * Static so every message post and removal goes through one handler; each new service instance
     * replaces it in onCreate.
     */
    private static KlaxonHandler handler;

    /**
     * Time ringing last started. It is static so showMissedNotification can report the minutes
     * rung and dismiss can ignore calls within 500 ms of a start; it stays 0 until the first
     * start.
     */
    private static long lastStartTime = 0;


    /**
     * Alarm-stream volume read before playback; zero makes startRinging skip playback.
     */
    private int streamVolume;
    /**
     * Set only when ringing forced the ringer into normal mode; stopRinging then restores
     * originalRingerMode.
     */
    private boolean ringerChanged;
    private int originalRingerMode;

    private SharedPreferences preferences;

    /**
     * Delivers timing messages to the service. onMessage receives the Klaxon or null, and the
     * application context kept here is used when the service is gone.
     */
    private static class KlaxonHandler extends Utility.WeakHandler<Klaxon> {

        private Context appContext;

        KlaxonHandler(Klaxon referent) {
            super(referent);
            appContext = referent.getApplicationContext();
        }

        @Override
        public void onMessage(Klaxon klaxon, Message msg) {
            switch (msg.what) {
                case MSG_AUTO_SILENCE:
                    if (logConfig.enabled) Log.i("AlarmKlaxon", "*********** Alarm killer triggered ***********");
                    Alarm alarm = (Alarm)msg.obj;
                    // With no live service only the broadcast dismiss can end the alarm; otherwise
                    // the service stops its own sound directly.
                    if (klaxon == null) {
                        // Service is gone, nothing to tear down
                        showMissedNotification(appContext, alarm);
                        dismiss(appContext, alarm);
                    } else {
                        showMissedNotification(appContext, alarm);
                        klaxon.stopAlarm();
                    }
                    break;
                case MSG_NUDGE_KLAXON:
                    // While the phone is idle, the check posts itself again every NUDGE_DELAY ms.
                    // Any other call state ends the alarm as missed.
                    if (klaxon.telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                        sendMessageDelayed(obtainMessage(MSG_NUDGE_KLAXON, klaxon.alarm),
                                NUDGE_DELAY);
                    } else {
                        // A call came in: report the alarm as missed and stop
                        showMissedNotification(klaxon, (Alarm)msg.obj);
                        // Stopping the service runs onDestroy, which stops the sound and
                        // vibration.
                        klaxon.stopSelf();
                    }
                    break;
            }
            
        }

    }

    protected Alarm alarm;

    /**
     * Registered at the end of each ringing start and removed in onDestroy. It receives the
     * klaxon_dismiss local broadcast sent by dismiss.
     */
    private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopAlarm();
        }
    };

    // Volume for alarms during a call
    private static final float IN_CALL_VOLUME = 0.125f;

    private MediaPlayer mediaPlayer;

    private TelephonyManager telephonyManager;

    private boolean ringing = false;

    private Vibrator vibrator;

    private void stopAlarm() {
        stopRinging();
        // Stop the service
        stopSelf();
    }

    private static final int MSG_AUTO_SILENCE = 1000;

    private static final int NUDGE_DELAY = 1000;

    private static final int MSG_NUDGE_KLAXON = 1001;

    /**
     * auto_silence holds minutes, default 2, and -1 disables it. Example: 2 posts MSG_AUTO_SILENCE
     * after 120000 ms. A value that is not a number throws NumberFormatException.
     */
    private void scheduleAutoSilence() {
        int timeout = Integer.parseInt(preferences
                .getString("auto_silence", "2"));
        if (timeout == -1) return;
        handler.sendMessageDelayed(handler.obtainMessage(MSG_AUTO_SILENCE, alarm), timeout * 60000L);
    }

    /**
     * Each step checks its own state, so repeated calls are harmless. It releases the player,
     * restores a forced ringer mode, cancels vibration and drops pending auto-silence and
     * call-check messages.
     */
    private void stopRinging() {
        if (logConfig.enabled) Log.d("AlarmKlaxon", "AlarmKlaxon.stopRinging");

        if (ringing) {
            ringing = false;
            if (logConfig.enabled) Log.i("AlarmKlaxon", "Alarm stopped");
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        if (ringerChanged) {
            audioManager.setRingerMode(originalRingerMode);
        }

        if (vibrator != null) {
            vibrator.cancel();
        }

        cancelKillerMessages();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Replaces the static handler that every send and removal in this class uses.
        handler = new KlaxonHandler(this);
    }

    @Override
    public void onDestroy() {
        if (logConfig.enabled) Log.d("AlarmKlaxon", "AlarmKlaxon.onDestroy");

        // Unregisters the receiver that onStartCommand registered, then releases sound and
        // vibration.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dismissReceiver);
        stopRinging();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts ringing and vibrating for the alarm in the intent, or dismisses or snoozes it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (logConfig.enabled) Log.d("AlarmKlaxon", "onStartCommand, flags=" + flags + ", startId=" + startId +
                ", intent=" + intent);

        // Read before the action checks, because the dismiss and snooze paths need it too.
        alarm = intent.getParcelableExtra("intent.extra.alarm");

        if (ACTION_DISMISS.equals(intent.getAction())) {
            dismiss(this, alarm);
            return START_NOT_STICKY;
        } else if (ACTION_SNOOZE.equals(intent.getAction())) {
            snooze(this, alarm);
            return START_NOT_STICKY;
        }

        String alertClass;
        // An explicit alertClass extra is used when present; otherwise a new Alerter supplies it.
        if (intent.hasExtra("intent.extra.alertClass")) {
            alertClass = intent.getStringExtra("intent.extra.alertClass");
        } else {
            Alerter alerter = Alerter.createAlerter(this);
            alertClass = alerter.alertClass;
        }
        
        // Run in the foreground on Android O and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AlarmNotifications.createChannelIfMissing(this, "channel_alarm_alert");
            Notification notification =
                    AlarmNotifications.buildAlertNotification(this, alertClass, alarm);
            // Uses the alarm id as the notification id for the foreground notification.
            startForeground(alarm.alarmId, notification);
        }

        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        preferences = BaseApp.getPreferences(getApplicationContext());

        /* Stop any prior alarms */
        stopRinging();

        /* Record start time for missed alarm reference */
        lastStartTime = System.currentTimeMillis();

        /* Schedule auto silence */
        scheduleAutoSilence();

        // The ringer mode is read once here and drives both the sound choice and the vibration
        // below.
        final AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // Amazon builds always behave as in normal ringer mode
        final int ringerMode = BaseApp.isAmazon ? AudioManager.RINGER_MODE_NORMAL : audioManager.getRingerMode();

        // With no sound URI there is no playback, and the ringer mode is left unchanged.
        if (alarm.soundUri == null) {
            ringerChanged = false;
        } else {
            mediaPlayer = new MediaPlayer();
            // On a playback error the player is released and cleared, so stopRinging later skips
            // it.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e("AlarmKlaxon", "Error occurred while playing audio.");
                mp.stop();
                mp.release();
                mediaPlayer = null;
                return true;
            });

            /* Check for volume 0 */
            streamVolume = audioManager.getStreamVolume(AlarmScheduler.platformLevel);

            /* Prepare to play alarm */
            try {
                boolean start;
                // Is the user in a call?
                if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                    /*
                     * Use the fallback ringtone in this case and diminish the
                     * volume
                     */
                    Log.v("AlarmKlaxon", "Using the in-call alarm");
                    // During a call the bundled fallback tone plays at one eighth volume, and no
                    // call check is started.
                    mediaPlayer.setVolume(IN_CALL_VOLUME, IN_CALL_VOLUME);
                    setRawDataSource(getResources(), mediaPlayer,
                            R.raw.fallbackring);
                    ringerChanged = false;
                    start = true;
                } else {
                    /* Provide the alert: play the alert tone specified */
                    mediaPlayer.setDataSource(this, alarm.soundUri);
                    // Check the ringer mode
                    if (ringerMode == AudioManager.RINGER_MODE_NORMAL || BaseApp.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                        // Watch for incoming calls while ringing
                        ringerChanged = false;
                        start = true;
                        // In normal mode, or in any mode on Lollipop and later, ringing starts at
                        // once and the once-per-second call check begins.
                        handler.sendMessageDelayed(
                                handler.obtainMessage(MSG_NUDGE_KLAXON, alarm), NUDGE_DELAY);
                    } else {
                        // pre-Lollipop, we have to manually override Silent mode
                        start = ringerChanged = preferences.getBoolean
                                    ("alarm_in_silent_mode",
                                            getResources().getBoolean(R.bool.alarm_in_silent_mode_default));
                        // The ringer is forced to normal only when the alarm_in_silent_mode
                        // setting allows it, with the old mode saved for stopRinging; otherwise
                        // nothing plays.
                        if (ringerChanged) {
                            originalRingerMode = ringerMode;
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        }
                    }
                }
                if (start) startRinging(mediaPlayer);
            } catch (Exception ex) {
                Log.w("AlarmKlaxon", "Using the fallback ringtone");
                // Fall back to the built-in ringtone
                try {
                    // Must reset the media player to clear the error state
                    mediaPlayer.reset();
                    // Any failure while setting up or starting, including with the in-call tone,
                    // retries once with the bundled ringtone; a second failure is only logged.
                    setRawDataSource(getResources(), mediaPlayer,
                            R.raw.fallbackring);
                    startRinging(mediaPlayer);
                } catch (Exception ex2) {
                    Log.e("AlarmKlaxon", "Failed to play fallback ringtone", ex2);
                }
            }
        }

        /*
         * Vibrate depending on the alarm settings.
         */
        if (alarm.vibrate && (ringerChanged || ringerMode != AudioManager.RINGER_MODE_SILENT)) {
            // Vibrates when the alarm asks for it and the device is not silent, or when the ringer
            // was forced to normal. For example, vibrate mode with vibration enabled still
            // vibrates.
            vibrator.vibrate(vibratePattern, 0);
        } else {
            vibrator.cancel();
        }
        
        // Listen for dismiss broadcasts
        LocalBroadcastManager.getInstance(this).registerReceiver(dismissReceiver, new IntentFilter("klaxon_dismiss"));

        // Set after every start path, including ones where nothing plays; a dismiss broadcast
        // still stops the service.
        ringing = true;
        return START_NOT_STICKY;
    }

    /**
     * Shows a notification that the alarm went unanswered.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void showMissedNotification(Context context, Alarm alarm) {
        // Minutes since ringing began, rounded: 150000 ms is 2.5 minutes, which rounds to 3.
        int minutes = (int)Math.round((System.currentTimeMillis() - lastStartTime) / 60000.0);
        /* Open AlarmActivity when tapped */
        Intent givers = new Intent(context, AlarmActivity.class);
        PendingIntent pendingOtherExtras = PendingIntent.getActivity(context, 0, givers, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AlarmNotifications.createChannelIfMissing(context, "channel_alarm_missed");
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_alarm_missed")
                .setSmallIcon(AlarmNotifications.getNotificationIcon())
                .setDefaults(4)
                .setContentIntent(pendingOtherExtras)
                .setContentTitle(alarm.getLabel(context))
                .setContentText((CharSequence) context.getString(R.string.alarm_alert_alert_silenced,
                        minutes))
                .setAutoCancel(true);
        // Lollipop and later get high priority; Honeycomb up to Lollipop get the large launcher
        // icon instead.
        if (BaseApp.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        } else if (BaseApp.sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        }
        /* Send the notification using the alarm id to easily identify the
         * correct notification.
         */
        ((NotificationManager)context.getSystemService(NOTIFICATION_SERVICE))
                .notify(alarm.alarmId, builder.build());
    }

    /**
     * Dismisses the alarm.
     * 
     * @param context application context
     * @param alarm to be dismissed.
     */
    public static void dismiss(Context context, Alarm alarm) {
        // The alert notification is cancelled whatever the time check below decides.
        Alerter.cancelNotification(context, alarm);
        // Only stop the klaxon if it has been ringing for more than half a second
        if (System.currentTimeMillis() - lastStartTime > 500) {
            // Within 500 ms of a start no broadcast is sent, so a dismiss arriving right after
            // ringing begins leaves the service ringing.
            if (logConfig.enabled) Log.d("AlarmKlaxon", "dismiss");
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("klaxon_dismiss"));
        }
    }

    /**
     * Snoozes the alarm.
     * 
     * @param context application context
     * @param alarm to be snoozed.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void snooze(Context context, Alarm alarm) {
        if (logConfig.enabled) Log.d("AlarmKlaxon", "snooze");
        // Ends the current ringing before scheduling the snooze.
        dismiss(context, alarm);

        String snooze = PreferenceManager.getDefaultSharedPreferences(context).getString("snooze_duration", "10");
        // Debuggable builds always snooze for one minute; other builds use snooze_duration in
        // minutes, default 10.
        int snoozeMinutes = BaseApp.debuggable ? 1 : Integer.parseInt(snooze);
        // Example: 10 minutes gives now plus 600000 ms.
        long snoozeTime = System.currentTimeMillis() + (1000 * 60 * snoozeMinutes);
        AlarmScheduler.snooze(context, alarm.alarmId, snoozeTime);

        CharSequence last = AlarmTextFormatter.formatTimeShort(context,
                new DateTime(snoozeTime));
        final String snoozeDescription = context
                .getString(R.string.alarm_notify_snooze_text, last);
        final String alarmLabel = context.getString(
                R.string.alarm_notify_snooze_label, alarm.getLabel(context));

        // Tapping the notification cancels the snooze
        final Intent cancelSnooze = new Intent(context, AlarmReceiver.class)
                .setAction("com.garvatec.android.alarm.CANCEL_SNOOZE")
                .putExtra("", alarm.alarmId);

        // Uses the alarm id as the request code, so each alarm gets its own cancel intent. Tapping
        // sends CANCEL_SNOOZE to AlarmReceiver, which clears the snooze through AlarmScheduler.
        PendingIntent broadcast = PendingIntent
                .getBroadcast(context, alarm.alarmId, cancelSnooze, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AlarmNotifications.createChannelIfMissing(context, "channel_alarm_snoozed");
        }
        // Ongoing, so it cannot be swiped away; it stays until tapped or replaced under the same
        // alarm id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_alarm_snoozed")
                .setSmallIcon(AlarmNotifications.getNotificationIcon())
                .setContentIntent(broadcast)
                .setContentTitle((CharSequence) alarmLabel)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentText((CharSequence) snoozeDescription);
        // Builds before Lollipop get the large icon instead of high priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder
                .setPriority(Notification.PRIORITY_HIGH);
        else builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        /* Send the notification using the alarm id to easily identify the
        * correct notification.
        */
        ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE))
                .notify(alarm.alarmId, builder.build());

        // Reports the snooze length in minutes, the same value passed to AlarmScheduler.
        String displayTime = context.getString(R.string.alarm_alert_snooze_set, snoozeMinutes);
        if (logConfig.enabled) Log.v("AlarmKlaxon", displayTime);
        Toast.makeText(context, displayTime, Toast.LENGTH_LONG).show();
    }

    // Do the common stuff when starting the alarm.
    private void startRinging(MediaPlayer mediaPlayer) throws IOException {
        if (logConfig.enabled) Log.d("AlarmKlaxon", "AlarmKlaxon.startRinging");

        // At zero alarm volume the player is never prepared or started, so nothing sounds.
        if (streamVolume != 0) {
            mediaPlayer.setAudioStreamType(AlarmScheduler.platformLevel);
            mediaPlayer.setLooping(true);
            // Prepares synchronously; an IOException here reaches the fallback handling in
            // onStartCommand.
            mediaPlayer.prepare();
            mediaPlayer.start();
        }
    }

    public static void setRawDataSource(Resources resources, MediaPlayer player, int resourceId)
            throws IOException {
        // Raw resources sit inside the package, so the descriptor's offset and length bound the
        // sound. The descriptor is closed once the player has its source; if it is null, no source
        // is set.
        AssetFileDescriptor afd = resources.openRawResourceFd(resourceId);
        if (afd != null) {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            afd.close();
        }
    }

    /**
     * Removes every pending auto-silence and call-check message from the shared handler.
     */
    private void cancelKillerMessages() {
        handler.removeMessages(MSG_AUTO_SILENCE);
        handler.removeMessages(MSG_NUDGE_KLAXON);
    }

}
