package com.garvatec.android.alarm;

import android.content.Context;

import java.util.List;

/**
 * The alarm look-ups the clock list calls by these names; AlarmScheduler does the work.
 */
public final class AlarmUtility {
	private AlarmUtility() {}

	public static List<Integer> getAlarmIds(Context context, int zoneId) {
		return AlarmScheduler.getAlarmIds(context, zoneId);
	}

	public static Alarm getAlarm(Context context, int alarmId) {
		return AlarmScheduler.getAlarm(context, alarmId);
	}
}
