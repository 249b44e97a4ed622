package com.garvatec.android.alarm;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.garvatec.android.alarm.alert.AlarmReceiver;
import com.garvatec.android.alarm.ui.AlarmConfigActivity;
import com.garvatec.android.alarm.ui.AlarmNotifications;
import com.garvatec.android.poly.PolyDatabaseHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import name.raltelio.common.BaseApp;
import name.raltelio.common.ResourcePrefs;
import name.raltelio.common.geo.DeviceLocation;
import name.raltelio.common.geo.LocationDelegate;
import name.raltelio.common.geo.NamedPlace;

/**
 * The log calls in this class run only when this shared flag is enabled.
 */
public class AlarmScheduler {
	private static final BaseApp.LogState debugFlags = BaseApp.logState;
	
	// Alarm scheduling capability of the platform
	public static int platformLevel;
	static {
		// Amazon is checked first, so the Nook flags never matter on Amazon devices. Every
		// non-Nook device gets the same level as a Nook on API 14.
		if (BaseApp.isAmazon) {
			if (BaseApp.isAmazonApi17) platformLevel = 5;
			else platformLevel = 3; 
		} else if (!BaseApp.isNook || BaseApp.isNookApi14) {
			platformLevel = 4;
		} else platformLevel = 2;
	}
	
	/**
	 * Set by scheduleNext only when the next alarm's type is not "at", just before location
	 * updates are requested.
	 */
	public static NamedPlace lastLocation = null;
	
    /**
	 * Inserts an alarm and schedules the next alert.
	 * @param context context of the caller
	 * @param alarm the prepared Alarm DAO
	 * @return next trigger time (may be in the past)
	 */
	public static long insertAlarm(Context context, Alarm alarm) {
		ContentValues values = toContentValues(context, alarm);
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(AlarmProvider.alarmContentUri, values);
        // From here on the alarm carries the row id the provider assigned, so later lookups,
        // snoozes and alerts use that id.
        alarm.alarmId = (int) ContentUris.parseId(uri);
		long time = alarm.getNextTriggerMillis();
		// Clears any snooze whose time is later than this alarm's next trigger. The snooze of the
		// alarm itself is not cancelled here.
		if (alarm.enabled)
			clearSnoozeIfExpired(context, time);
        scheduleNext(context);
        return time;
    }

	private static ContentValues toContentValues(Context context, Alarm alarm) {
		// The capacity matches the eleven columns put below.
		ContentValues values = new ContentValues(11);
		long time = 0;
		// Repeating alarms store alarm_time 0. Their next time is worked out from hour, minute and
		// days_of_week, not from the stored value.
		if (!alarm.isRepeating()) {
			time = alarm.getNextTriggerMillis();
		}
		values.put("enabled", alarm.enabled ? 1 : 0);
		values.put("type", alarm.eventType);
		values.put("alarm_offset", alarm.offsetMillis);
		values.put("hour", alarm.hour);
		values.put("minute", alarm.minute);
		values.put("alarm_time", time);
		values.put("days_of_week", alarm.repeatDays.getMask());
		values.put("vibrate", alarm.vibrate);
		values.put("label", alarm.label);
		values.put("geozone_id", alarm.zone.getClockId());
		values.put("sound", alarm.getSoundUriString());
		return values;
	}

	public static Alarm getAlarm(Context context, int alarmId) {
        ContentResolver resolver = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(AlarmProvider.alarmContentUri, alarmId);
		Cursor c = resolver.query(uri, PolyDatabaseHelper.AlarmTable.PROJECTION, null, null, null);
		Alarm alarm = null;
		if (c!=null) {
			if (c.moveToFirst()) {
				alarm = new Alarm(context, c);
			}
			c.close();
		}
		return alarm;
	}

    /**
     * Re-arms the alert for an active snooze, if there is one.
     * @return true if a snoozed alarm was found and scheduled, false otherwise
     */
    private static boolean applySnooze(Context context) {
    	SharedPreferences prefs = BaseApp.getPreferences(context);
		// -1 means no snooze is recorded.
		int id = prefs.getInt("snooze_id", -1);
		if (id == -1)
			return false;

		// If snooze_id is present but snooze_time is missing, the alert is set for -1, which is
		// already in the past.
		long snoozeTime = prefs.getLong("snooze_time", -1);

		Alarm alarm = getAlarm(context, id);
		// A snooze for a deleted alarm is left in the preferences. It is skipped here, and normal
		// scheduling runs instead.
		if (alarm==null)
			return false;
		// The snooze time replaces the computed trigger time on this in-memory copy only. The row
		// is not updated.
		alarm.nextTriggerMillis = snoozeTime;
		setAlert(context, alarm, snoozeTime);
		return true;
	}

    /**
     * A convenience wrapper for querying the Alarms in appropriate sequence.
     * @param context the context from which this is called
     * @return Cursor of ordered alarms (must be closed)
     */
    public static Cursor queryAlarms(Context context) {
        return context.getContentResolver().query(
        		AlarmProvider.alarmContentUri, 
        		PolyDatabaseHelper.AlarmTable.PROJECTION, 
        		null, null,
                "geozone_id ASC, alarm_time ASC");
    }

    /**
	 * Schedules the next alerting alarm.  An active snooze takes precedence.
	 * Location updates are requested when the next alarm is not of type "at",
	 * and a notification may be updated for advance warning.
	 * @param context context of the caller
	 */
    public static void scheduleNext(Context context) {
		// While a snooze is active, neither the regular alarms nor the location updates or advance
		// notification are touched.
		if (applySnooze(context))
			return;

    	LocationDelegate locDel = LocationDelegate.create(context);
		Alarm[] upcomingAlarms = getUpcomingAlarms(context);
		if (upcomingAlarms.length>0) {
			// The array is sorted by trigger time, so index 0 is the soonest alarm.
			setAlert(context, upcomingAlarms[0], upcomingAlarms[0].nextTriggerMillis);
			if (upcomingAlarms[0].eventType.equals("at")) {
				locDel.removeUpdates(AlarmInitReceiver.class);
			} else {
				// a copy: the device location moves on before AlarmInitReceiver compares a fix with it
				lastLocation = new NamedPlace(DeviceLocation.getInstance(context));
				locDel.requestUpdates(AlarmInitReceiver.class);
			}
		} else {
			cancelAlert(context);
			locDel.removeUpdates(AlarmInitReceiver.class);
		}
    	// The advance notification is refreshed or cleared only before Android O.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
		    if (upcomingAlarms.length>0 && new ResourcePrefs(context).getBoolean("alarm_notification", false))
		    	AlarmNotifications.updateNotification(context, upcomingAlarms);
		    else
		    	AlarmNotifications.clearNotification(context);
    	}
	}

    /**
     * Updates an alarm and schedules the next alert.
     * @param context context of the caller
     * @param alarm the changed Alarm instance
     * @return next trigger time (may be in the past)
     */
    public static long updateAlarm(Context context, Alarm alarm) {
        ContentValues values = toContentValues(context, alarm);
        ContentResolver resolver = context.getContentResolver();
		resolver.update(
                ContentUris.withAppendedId(AlarmProvider.alarmContentUri, alarm.alarmId), values, null, null);
		long time = alarm.getNextTriggerMillis();
		if (alarm.enabled) {
			// Editing an enabled alarm drops its own snooze. Then any other snooze later than the
			// new trigger is dropped too.
			cancelSnoozeFor(context, alarm.alarmId);
			clearSnoozeIfExpired(context, time);
		}
		scheduleNext(context);
		return time;
	}
    
    public static List<Integer> getAlarmIds(Context context, int zoneId) {
    	List<Integer> alarmIds = new ArrayList<Integer>();
		ContentResolver resolver = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(AlarmProvider.zoneContentUri, zoneId);
		Cursor c = null;
		try { 
			// A denied query yields no ids.
			c = resolver.query(uri, PolyDatabaseHelper.AlarmTable.PROJECTION, null, null, null);
		} catch (SecurityException e) {
			// A denied query yields no ids.
		}
		if (c!=null) {
			if (c.moveToFirst()) {
				do {
					// Column 0 of the projection is read as the alarm id.
					alarmIds.add(c.getInt(0));
				} while (c.moveToNext());
			}
			c.close();
		}
		return alarmIds;
	}
    
    /**
     * Delete one alarm by id.
     * @param context context from which this is invoked
     * @param alarmId id of the alarm to delete
     */
    public static void deleteAlarm(Context context, int alarmId) {
		// -1 is the "no alarm" id and is ignored. Deleting does not reschedule.
		if (alarmId==-1)
			return;
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(
				ContentUris.withAppendedId(AlarmProvider.alarmContentUri, alarmId), "", null);
    }

    /**
     * Enables or disables an alarm.
     * @param context the context in which this is called
     * @param id id of the alarm to (de)activate
     * @param enabled true if enabling, false if disabling
     */
    public static void setAlarmEnabled(Context context, final int id, final boolean enabled) {
       	applyAlarmEnabled(context, id, enabled);
    	scheduleNext(context);
    }
    
    private static void applyAlarmEnabled(Context context, final int id, final boolean enabled) {
		Alarm alarm = getAlarm(context, id);
		setAlarmState(context, alarm, enabled);
    }
    
    /**
     * Cancels the pending alert broadcast.
     * @param context the context in which this is called
     */
    private static void cancelAlert(Context context) {
    	// Request code 1, the action and the receiver class must match setAlert, or the cancel
    	// misses the pending alert. Extras play no part in the match.
    	PendingIntent pendingAlert = PendingIntent.getBroadcast(context, 1,
                new Intent("com.garvatec.android.alarm.ALARM_ALERT")
              		.setClass(context, AlarmReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);
    	AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingAlert);
    }
    
    /**
     * Enables or disables a set of alarms.
     * @param context the context in which this is called
     * @param ids array of ids of the alarms to (de)activate
     * @param enabled true if enabling, false if disabling
     */
    public static void setAlarmsEnabled(Context context, final int[] ids, final boolean enabled) {
    	// All rows are updated first, then the alert is rescheduled only once.
    	for (int id: ids)
    		applyAlarmEnabled(context, id, enabled);
    	scheduleNext(context);
    }
    
    /**
     * Disables enabled alarms without repeat days whose trigger time has passed.
     * @param context the context in which this is called
     */
    static void disableExpiredAlarms(Context context) {
		Cursor c = queryEnabledAlarms(context.getContentResolver());
		final long now = System.currentTimeMillis();
		if (c.moveToFirst()) {
			do {
				Alarm next = new Alarm(context, c);
				// Repeating alarms are left enabled even when their stored trigger time has
				// passed.
				if (next.repeatDays.isEmpty() && next.nextTriggerMillis < now) {
					if(debugFlags.enabled) Log.v("Alarms", "Disabling expired alarm set for " +
							new Date(next.nextTriggerMillis));
					setAlarmState(context, next, false);
				}
			} while (c.moveToNext());
		}
		c.close();
    }
    
    private static void setAlarmState(Context context, Alarm alarm, final boolean enabled) {
		// An id with no row, for example one already deleted, is a no-op.
		if (alarm==null)
			return;
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues(2);
		values.put("enabled", enabled ? 1 : 0);
		if (enabled) {
			// This keeps the same rule as toContentValues: a real time for one-off alarms, 0 for
			// repeating ones.
			values.put("alarm_time",
					alarm.repeatDays.isEmpty() ? alarm.getNextTriggerMillis() : 0);
		} else cancelSnoozeFor(context, alarm.alarmId);
		resolver.update(
					ContentUris.withAppendedId(AlarmProvider.alarmContentUri, alarm.alarmId), values, null, null);
    }

    /**
     * If the given alarm is snoozing, clear the snooze.  No effect on other alarms.
     * @param context the context in which this is called
     * @param alarmId id of the alarm
     */
	public static void cancelSnoozeFor(Context context, final int alarmId) {
		SharedPreferences prefs = BaseApp.getPreferences(context);
		int snoozeId = prefs.getInt("snooze_id", -1);
		// Other alarms' snoozes are left as they are.
		if (snoozeId!=-1 && snoozeId == alarmId)
			clearSnooze(context, prefs);
	}

    /**
     * Registers the alert with AlarmManager. AlarmReceiver receives it at the trigger time.
     * @param context the context in which this is called
     * @param alarm provides the id for the alert
     * @param trigger trigger time, millis
     */
    @TargetApi(21)
	private static void setAlert(Context context, Alarm alarm, final long trigger) {
		if(debugFlags.enabled) Log.v("Alarms", "** setAlert id " + alarm.alarmId + " at " + new Date(trigger));
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// There is only one request code, so only one alert is ever pending. Each call replaces
		// the previous one, and FLAG_UPDATE_CURRENT carries the new _id.
		PendingIntent pendingAlert = PendingIntent.getBroadcast(context, 1,
                new Intent("com.garvatec.android.alarm.ALARM_ALERT")
              		.setClass(context, AlarmReceiver.class)
            		.putExtra("_id", alarm.alarmId),
                    PendingIntent.FLAG_UPDATE_CURRENT);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			am.set(AlarmManager.RTC_WAKEUP, trigger, pendingAlert);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			am.setExact(AlarmManager.RTC_WAKEUP, trigger, pendingAlert);
		} else {
			// On Lollipop and later the alert is registered as an alarm clock, and this intent
			// opens the alarm's settings from the system alarm display.
			PendingIntent showIntent = PendingIntent.getActivity(context, 0, 
					new Intent()
		      		.setClass(context, AlarmConfigActivity.class)
					.putExtra("_id", alarm.alarmId),
					0);
			AlarmManager.AlarmClockInfo alarmInfo = new AlarmManager.AlarmClockInfo(trigger, showIntent);
			am.setAlarmClock(alarmInfo, pendingAlert);
		}
	}

	/**
	 * Record a snooze for the given id, or clear it.  In any case,
	 * initiate the scheduling of the next alarm.
	 * @param context the context from which this is called
	 * @param alarmId id of the alarm to be snoozed, or -1 to cancel snooze
	 * @param snoozeTime target time, millis
	 */
	public static void snooze(Context context, final int alarmId, final long snoozeTime) {
		SharedPreferences prefs = BaseApp.getPreferences(context);
		// -1 cancels the snooze instead of recording one.
		if (alarmId==-1)
			clearSnooze(context, prefs);
		else	
			prefs.edit()
				 .putInt("snooze_id", alarmId)
				 .putLong("snooze_time", snoozeTime)
				 .apply();
		scheduleNext(context); 
	}

	private static void clearSnooze(Context context, SharedPreferences prefs) {
    	int alarmId = prefs.getInt("snooze_id", -1);
    	if (alarmId!=-1) {
    		NotificationManager notificationMgr =
    				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    		// The snooze notification is posted under the alarm's id, so that id cancels it.
    		notificationMgr.cancel(alarmId);
    	}
    	prefs.edit()
    		 .remove("snooze_id")
    		 .remove("snooze_time")
    		 .apply();
    }

	/**
	 * Clears an active snooze when the given alarm time falls before the snooze time.
	 * @param context the context from which this is called
	 * @param alarmTime alarm time, millis
	 */
	private static void clearSnoozeIfExpired(Context context, long alarmTime) {
		SharedPreferences prefs = BaseApp.getPreferences(context);
		// With no snooze recorded the default 0 never exceeds a real time. If a snooze is set for
		// 07:10 and the alarm now fires at 07:05, the snooze is cleared.
		if (alarmTime < prefs.getLong("snooze_time", 0)) {
			clearSnooze(context, prefs);
		}
	}
	
    /**
     * Queries the enabled alarms.
     * @param cr the resolver to query
     * @return Cursor of enabled alarms (must be closed)
     */
    private static Cursor queryEnabledAlarms(ContentResolver cr) {
        return cr.query(AlarmProvider.alarmContentUri, PolyDatabaseHelper.AlarmTable.PROJECTION,
        		"enabled=1", null, null);
    }
    
    /**
     * Disables expired alarms and returns the remaining enabled ones.
     * @param context The context that needs the Alarm rows.
     * @return enabled alarms in the future, sorted by trigger time
     */
    private static Alarm[] getUpcomingAlarms(Context context) {
    	SortedMap<Long, Alarm> upcomingAlarms = new TreeMap<Long, Alarm>();
		final long now = System.currentTimeMillis();
    	Cursor c = queryEnabledAlarms(context.getContentResolver());
		if (c!=null) {
			if (c.moveToFirst()) {
				do {
					Alarm next = new Alarm(context, c);
					final long triggerTime = next.nextTriggerMillis;
					// Every enabled alarm whose trigger time has passed is disabled here and not
					// scheduled.
					if (triggerTime < now) {
						if(debugFlags.enabled) Log.v("Alarms", "Disabling expired alarm set for " +	new Date(next.nextTriggerMillis));
						setAlarmState(context, next, false);
					} else {
						// Keyed by trigger time, so of two alarms with the same time only the row
						// read last is kept.
						upcomingAlarms.put(triggerTime, next);
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		Alarm[] alarms = new Alarm[upcomingAlarms.size()];
		int i = 0;
		for (Alarm alarm: upcomingAlarms.values())
			alarms[i++] = alarm;
		return alarms;
    }
}
