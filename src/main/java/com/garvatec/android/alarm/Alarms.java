package com.garvatec.android.alarm;

import android.content.Context;

import java.util.List;

/**
 * The alarm operations the place management calls by these names; AlarmScheduler does the work.
 */
public final class Alarms {
	private Alarms() {}

	public static List<Integer> getAlarmIDs(Context context, int zoneId) {
		return AlarmScheduler.getAlarmIds(context, zoneId);
	}

	public static void deleteAlarm(Context context, int alarmId) {
		AlarmScheduler.deleteAlarm(context, alarmId);
	}
}
