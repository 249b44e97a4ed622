/*
 * Models one alarm that rings either at a fixed clock time ("at") or at an offset from a sun or
 * moon event such as "sr" or "mz", in the time zone and location of a ClockEntry. An Alarm is
 * built from a database cursor row, restored from a Parcel, or created fresh for a zone.
 * computeNextTime sends "at" alarms to calculateForTime. Other event types go to
 * calculateForEvent, which asks buildEventContact for successive LocalContact results until one
 * falls in the future on an allowed weekday. The Parcel read order in the Parcel constructor must
 * match the write order in writeToParcel field for field.
 */
package com.garvatec.android.alarm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.garvatec.android.R;
import com.garvatec.android.poly.ClockEntry;
import com.garvatec.android.poly.FixedZone;
import com.garvatec.android.poly.LocalZone;
import com.garvatec.android.poly.UserDatabase;

import java.security.InvalidParameterException;
import java.util.Set;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;
import name.raltelio.common.astro.LocalContact;
import name.raltelio.common.astro.position.MoonPosition;
import name.raltelio.common.astro.body.Sun;
import name.raltelio.common.geo.NamedPlace;
import name.raltelio.common.spacetime.DateTimeUtility;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;

/**
 * Model of a single alarm. It can be read from a database cursor and passed around as a parcelable.
 */
public final class Alarm implements Parcelable {
    private static final BaseApp.LogState debugConfig = BaseApp.LOG_STATE;

    public int alarmId;
    public int hour, minute;
    public boolean vibrate;
    public String eventType; // "at" means "at a fixed time".
    /**
     * Added to the event's time by calculateForEvent, so a negative value rings before the event;
     * toString shows it in whole minutes.
     */
    public long offsetMillis;
    /**
     * An empty set makes the alarm one-shot: the cursor constructor then keeps the stored trigger
     * time instead of computing a new one.
     */
    public DaysOfWeek repeatDays;
    public boolean enabled;
    public String label;
    public Uri soundUri;
    /**
     * Both loading constructors fall back to createDefaultZone when no stored zone is found, so it
     * is non-null after them.
     */
    public ClockEntry zone;

    public long nextTriggerMillis;

	public static final Parcelable.Creator<Alarm> CREATOR
	= new Parcelable.Creator<Alarm>() {
		public Alarm createFromParcel(final Parcel in) {
			return new Alarm(in);
		}

		public Alarm[] newArray(final int size) {
			return new Alarm[size];
		}
	};

    /**
     * Restores an alarm from a parcel. If the stored zone can't be loaded, a default zone is used.
     */
    public Alarm(final Parcel parcelIn) {
        // Reads in the same sequence writeToParcel writes; reordering either side shifts every
        // later field.
        alarmId = parcelIn.readInt();
        eventType = parcelIn.readString();
        offsetMillis = parcelIn.readLong();
        hour = parcelIn.readInt();
        minute = parcelIn.readInt();
        repeatDays = new DaysOfWeek(parcelIn.readInt());
        nextTriggerMillis = parcelIn.readLong();
        enabled = parcelIn.readInt() == 1;
        vibrate = parcelIn.readInt() == 1;
        label = parcelIn.readString();
        setSoundUri(parcelIn.readString());
        final int zoneId = parcelIn.readInt();
        // writeToParcel stores 0 when the zone was null, and loadZone's result for that id is
        // replaced by the default zone if it returns null.
        zone = UserDatabase.Companion.getInstance(BaseApp.appContext).loadZone(BaseApp.appContext, zoneId);
		if(zone == null) {
			zone = createDefaultZone(BaseApp.appContext);
		}
    }

	private void setSoundUri(final String soundUriString) {
		// Null or empty means the alarm is silent, and soundUri stays null, which
		// getSoundUriString writes back as null.
		if (TextUtils.isEmpty(soundUriString)) {
			if (debugConfig.enabled) Log.v("Alarm", "Alarm " + alarmId + " is marked as silent");
			soundUri = null;
		} else {
			try {
				this.soundUri = Uri.parse(soundUriString);
			} catch (final Exception ex) {
				// A string that fails to parse falls back to the system alarm sound rather than
				// leaving the alarm silent.
				this.soundUri = getDefaultSoundUri();
			}
		}
	}

	public static ClockEntry createDefaultZone(final Context context) {
		return new FixedZone(context, 0,
				DateTimeUtility.defaultTimeZone().getID(),
				new NamedPlace());
	}

	private Uri getDefaultSoundUri() {
		Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		if (defaultUri == null) defaultUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
		return defaultUri;
	}

	public long getNextTriggerMillis() {
		// Recomputes from the current time on each call and does not read the nextTriggerMillis
		// field; for event alarms this also overwrites hour and minute.
		return computeNextTime().getMillis();
	}

	public boolean isRepeating() {
        return repeatDays.hasDays();
    }

	/**
	 * @return String representation of the alarm formatted as "Alarm N, h:m in zone"
	 */
	@Override
	@SuppressLint("DefaultLocale")
	public String toString() {
		String s = "Alarm " + this.alarmId + ", ";
		if(eventType.equals("at")) {
			s += this.hour + ":" + this.minute;
		} else {
			s += String.format("%s +%d min", eventType,offsetMillis / (60 * 1000));
		}
		s += " in " + zone;
		return s;
	}

	public int describeContents() { return 0; }

	public void writeToParcel(final Parcel p, final int flags) {
		p.writeInt(alarmId);
        p.writeString(eventType);
		p.writeLong(offsetMillis);
		p.writeInt(hour);
		p.writeInt(minute);
		p.writeInt(repeatDays.getMask());
		p.writeLong(nextTriggerMillis);
        p.writeInt(enabled ? 1 : 0);
		p.writeInt(vibrate ? 1 : 0);
		p.writeString(label);
		p.writeString(getSoundUriString());
		try {
			// A null zone is written as id 0, which the Parcel constructor later resolves through
			// loadZone or the default zone.
			p.writeInt(zone.getClockId());
		} catch(final NullPointerException ex) {
			p.writeInt(0);
		}
	}

	public DateTime computeNextTime() {
		if("at".equals(eventType)) {
			return calculateForTime(hour, minute, repeatDays, zone);
		} else {
			final DateTime event = calculateForEvent(eventType, offsetMillis, repeatDays, zone);
			// Event alarms have no fixed clock time, so the computed event's hour and minute are
			// copied into the fields for display and storage.
			hour = event.getHourOfDay();
			minute = event.getMinuteOfHour();
			return event;
		}
	}

	String getSoundUriString() {
	    if (soundUri == null) {
	        return null;
        } else {
	        return soundUri.toString();
        }
    }

	public CharSequence getLabel(final Context c) {
		if (!TextUtils.isEmpty(label)) {
			return label;
		}
		return c.getString(R.string.app_alarm);
	}
	/**
	 * Finds the next occurrence of hour:minute in the entry's zone, or the local zone when it has
	 * none. Example: if it is now 14:30, a 14:30 or 09:00 alarm moves to tomorrow, while 15:00
	 * stays today.
	 */
	public static DateTime calculateForTime(final int hour, final int minute, final DaysOfWeek daysOfWeek,
			final ClockEntry zoneEntry) {
		final MutableDateTime dt;
		if(zoneEntry == null || zoneEntry.getZone() == null) {
			dt = new MutableDateTime(LocalZone.Companion.getTimeZone(null));
		} else {
			dt = new MutableDateTime(zoneEntry.getZone());
		}
		// Handle times that crossed midnight.
		final int targetHour = dt.getHourOfDay();
		final int targetMinute = dt.getMinuteOfHour();
		// Equal minutes count as past, so an alarm set for the current minute rings tomorrow, not
		// immediately.
		if (hour < targetHour || hour == targetHour && minute <= targetMinute) {
			dt.addDays(1);
		}
		// The time is set after the day advance so that the date chosen above is kept.
		dt.setTime(hour, minute, 0, 0);

		// Moves forward to the next selected weekday, if any are selected.
		final int days = daysOfWeek.daysUntilNext(dt);
		if (days > 0) {
            dt.addDays(days);
        }
		return new DateTime(dt);
	}
    /**
     * Reads columns by fixed position: 0 id, 1 event type, 2 offset, 3 hour, 4 minute, 5 day mask,
     * 6 stored trigger, 7 enabled, 8 vibrate, 9 label, 10 sound. Only the zone id is read by the
     * name "geozone_id", defaulting to 0.
     */
    public Alarm(final Context context, final Cursor c) {
        alarmId = c.getInt(0);
        enabled = (c.getInt(7) == 1);
        eventType = c.getString(1);
        offsetMillis = c.getLong(2);
        hour = c.getInt(3);
        minute = c.getInt(4);
        vibrate = c.getInt(8) == 1;
        label = c.getString(9);
        this.repeatDays = new DaysOfWeek(c.getInt(5));
        setSoundUri(c.getString(10));
		final int zoneId = Utility.getIntOr(c, "geozone_id", 0);
		zone = UserDatabase.Companion.getInstance(context).loadZone(context, zoneId);
		if(zone == null) {
			zone = createDefaultZone(context);
		}
		// Repeating alarms get a fresh trigger time from the current clock; one-shot alarms keep
		// the time stored in the row.
		if(repeatDays.isEmpty()) {
			nextTriggerMillis = c.getLong(6);
		} else {
			nextTriggerMillis = getNextTriggerMillis();
		}
    }

	/**
	 * <p>Calculate the next trigger date, given an event type and offset.</p>
	 * <p>The search starts now, or at the next selected day of the week if any days are set, and steps
	 * forward until the event time plus offset lies in the future on a selected day.</p>
	 * <p>If the zone has no time zone, the local zone is used and the current time is returned.</p>
	 * @param eventType event name
	 * @param offsetMillis offset time in millis
	 * @param daysOfWeek days of interest. May be an empty set.
	 * @param zoneEntry zone in which calculation is made
	 * @return joda-time DateTime for event time and date
	 */
	public static DateTime calculateForEvent(final String eventType, final long offsetMillis,
			final DaysOfWeek daysOfWeek, final ClockEntry zoneEntry) {
		final MutableDateTime dt;
		final DateTimeZone zone = zoneEntry.getZone();
		Location loc = null;
		if(zone == null) {
			dt = new MutableDateTime(LocalZone.Companion.getTimeZone(null));
		} else {
			dt = new MutableDateTime(zoneEntry.getZone());
			loc = zoneEntry.getLocation();
		}
		// Without a location or an event type no search is possible, so the current time in the
		// chosen zone is returned.
		if(loc == null || eventType == null)
			return new DateTime(dt);
		final long increment;
		// Sets the step size for the search below: 24 hours for the sun types and 25 hours for the
		// moon types.
		switch(eventType) {
			case "sr":
			case "ss":
			case "sn":
			case "sz":
				// increment 24 hours at a time
				increment = 24 * DateUtils.HOUR_IN_MILLIS;
				break;
			case "mr":
			case "ms":
			case "mn":
			case "mz":
				// increment 25 hours at a time
				increment = 25 * DateUtils.HOUR_IN_MILLIS;
				break;
			default:
				throw new InvalidParameterException("Invalid type passed to Alarm.calculateForEvent:" + eventType);
		}
		final long now = System.currentTimeMillis();
		long testMillis = now;
		final Set<Integer> repeatDays = daysOfWeek.getDays();
		// Jumps ahead to about a day before the next allowed weekday. Example: daysUntilNext 3
		// adds 2 × 24 h, and the loop then searches forward from there.
		if(!repeatDays.isEmpty()) {
			dt.setMillis(testMillis);
			final int daysUntilNext = daysOfWeek.daysUntilNext(dt);
			final long daysInMillis = (daysUntilNext - 1) * 24L * DateUtils.HOUR_IN_MILLIS;
			testMillis += daysInMillis;
		}
		// Ends only when a candidate qualifies; each failed try moves the search start forward by
		// one increment.
		while(true) {
			final LocalContact eventContact = buildEventContact(eventType, loc, testMillis);
			dt.setMillis(eventContact.getTime() + offsetMillis);
			// The candidate must be strictly after now and, when days are set, fall on one of
			// them, using Joda day-of-week numbers 1 (Monday) to 7 (Sunday).
			if(dt.getMillis() > now && (repeatDays.isEmpty() || repeatDays.contains(dt.getDayOfWeek()))) {
				break;
			}
			testMillis += increment;
		}
		return new DateTime(dt);
	}

    /**
     * Creates an unsaved alarm: id -1, "at" type set to the current hour and minute in the entry's
     * zone, vibration on, the default sound, and no repeat days.
     */
    public Alarm(final ClockEntry entry) {
        alarmId = -1;
        eventType = "at";
        offsetMillis = 0;
        vibrate = true;
        repeatDays = new DaysOfWeek();
		soundUri = getDefaultSoundUri();

		zone = entry;
		final DateTime now = new DateTime(entry.getZone());
		hour = now.getHourOfDay();
		minute = now.getMinuteOfHour();
    }

	/**
	 * Maps an event type to a body class, angle and search point, then builds a LocalContact
	 * starting at millis for that location. Rise and set types share one angle and differ only in
	 * search point (6 or 7). "sz" and "sn" use +π/2 and −π/2 with search point 4. Unknown types
	 * throw.
	 */
	public static LocalContact buildEventContact(final String eventType, final Location loc,
												 final long millis) {
		Class<? extends name.raltelio.common.astro.position.OrbitalPosition> type;
		final double angle;
		final int searchPoint;
		switch(eventType) {
			case "sr":
				type = Sun.class;
				angle = -0.0145444099;
				searchPoint = 6;
				break;
			case "ss":
				type = Sun.class;
				angle = -0.0145444099;
				searchPoint = 7;
				break;
			case "sz":
				type = Sun.class;
				angle = Math.PI / 2d;
				searchPoint = 4;
				break;
			case "sn":
				type = Sun.class;
				angle = -Math.PI / 2d;
				searchPoint = 4;
				break;
			case "mr":
				type = MoonPosition.class;
				angle = -0.0145444099;
				searchPoint = 6;
				break;
			case "ms":
				type = MoonPosition.class;
				angle = -0.0145444099;
				searchPoint = 7;
				break;
			case "mz":
				type = MoonPosition.class;
				angle = Math.PI / 2d;
				searchPoint = 4;
				break;
			case "mn":
				type = MoonPosition.class;
				angle = -Math.PI / 2d;
				searchPoint = 4;
				break;
			default:
				throw new InvalidParameterException("Invalid type passed to Alarm.calculateForEvent:" + eventType);
		}
		return new LocalContact(type, angle, millis, loc, searchPoint);
	}
}
