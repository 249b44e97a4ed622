/*
 * Edits one alarm through a preference screen and saves each change through the scheduler as soon
 * as it is made. The activity passes the "_id" extra, and "geozone_id" if present, to the fragment
 * as arguments, then wires the dialog buttons. Positive returns the built alarm as a result.
 * Negative and back call saveAlarmOnExit, which restores the alarm as it was when editing began,
 * or deletes one that was inserted during the session. Neutral asks before deleting. The fragment
 * loads or creates the alarm and fills the preferences; on each change it posts a save, then
 * refreshes the time summary and countdown. The static originalAlarm keeps the first loaded alarm
 * across fragment recreation until finish clears it.
 */
package com.garvatec.android.alarm.ui;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.garvatec.android.ClockHelper;
import com.garvatec.android.R;
import com.garvatec.android.alarm.Alarm;
import com.garvatec.android.alarm.AlarmScheduler;
import com.garvatec.android.alarm.AlarmTextFormatter;
import com.garvatec.android.alarm.ui.pref.OffsetPreference;
import com.garvatec.android.alarm.ui.pref.RepeatPreference;
import com.garvatec.android.poly.ClockEntry;
import com.garvatec.android.poly.LocalZone;
import com.garvatec.android.poly.TimeChangeBus;
import com.garvatec.android.poly.UserDatabase;

import name.raltelio.common.BaseApp;
import name.raltelio.common.dialog.DeviceVibrator;
import name.raltelio.common.dialog.TitledDialogBuilder;
import name.raltelio.common.preference.CancelEventListFragment;
import name.raltelio.common.preference.PreferenceFragmentBase;
import name.raltelio.common.spacetime.TimeChangeReceiver;

import java.security.InvalidParameterException;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

public class AlarmConfigActivity extends AppCompatActivity {
	/**
	 * Shared logging switch; each Log call here is guarded by its enabled flag.
	 */
	public static final BaseApp.LogState debugSettings = BaseApp.logState;

	private View rootView;
	private AlarmConfigFragment fragment;
	
	@Override
	public void finish() {
		if (debugSettings.enabled) Log.d("AlarmConfigActivity", "finish");
		// Clears the static snapshot so that the next editing session captures its own alarm in
		// the fragment's onCreate; otherwise a later session would restore this one on exit.
		AlarmConfigFragment.originalAlarm = null;
		super.finish();
	}
	
	@Override	
	public void onBackPressed() {
		// Back behaves like the negative button: the snapshot is restored and no result is set.
		fragment.saveAlarmOnExit();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (debugSettings.enabled) Log.d("AlarmConfigActivity", "onCreate");
		
		setContentView(R.layout.preference_based_dialog);
		
		rootView = findViewById(R.id.layout_root);
		rootView.setBackgroundResource(R.color.preference_dialog_background);
		
		// Edits are already saved by the preference listeners; this only hands the current values
		// back under the "alarm" extra with RESULT_OK.
		findViewById(R.id.positive_button).setOnClickListener(v -> {
			Intent response = new Intent();
			response.putExtra("alarm", fragment.buildAlarm());
			setResult(RESULT_OK, response);
			finish();
		});
		
		findViewById(R.id.negative_button).setOnClickListener(v -> {
			fragment.saveAlarmOnExit();
			setResult(RESULT_CANCELED);
			finish();
		});
		
		View deleteButton = findViewById(R.id.neutral_button);
		deleteButton.setVisibility(View.VISIBLE);
		deleteButton.setOnClickListener(v -> fragment.showDeleteConfirmation());
		((TextView)findViewById(R.id.neutral_label)).setText(R.string.delete);

		
		// A fragment restored by the fragment manager after recreation is reused; either way it
		// gets fresh arguments and is put into R.id.content.
		fragment = (AlarmConfigFragment)getSupportFragmentManager().findFragmentById(R.id.content);
		if (fragment == null)
			fragment = new AlarmConfigFragment();
		Intent intent = getIntent();
		Bundle extras = new Bundle(1);
		// -1 marks a new alarm, and loadAlarmFromArgs checks for that value.
		extras.putInt("_id", intent.getIntExtra("_id", -1));
		if (intent.hasExtra("geozone_id"))
			extras.putInt("geozone_id", intent.getIntExtra("geozone_id", -1));
		fragment.setArguments(extras);
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content, fragment);
		transaction.commit();
	}
	
	/**
	 * Returns text for the time left until millis, or null when millis is 0 (no trigger). The text
	 * comes from one of the R.array.alarm_set format strings, filled with the day, hour and minute
	 * parts.
	 */
	static String formatCountdown(Context context, long millis) {
		if (millis == 0L) return null;
		
		// Integer division truncates, so 90,061,000 ms left gives hours 25 and minutes 1501 % 60 =
		// 1, then days 1 and hours 1.
		long delta = millis - System.currentTimeMillis();
		long hours = delta / (60 * 60 * 1000);
		long minutes = (delta / (60 * 1000) ) % 60;
		final long days = hours / 24;
		hours = hours % 24;
		boolean hasDays = days > 0;
		boolean hasHours = hours > 0;
		boolean hasMinutes = minutes > 0;
		// With under an hour left, the dropped seconds are rounded up, so 4 min 30 s shows as 5
		// minutes. With under one minute left, minutes stays 0 and every flag is false.
		if (!hasDays && !hasHours && minutes >= 1) {
			minutes++;
		}
		String daysStr = "";
		if (days != 0) {
			if (days == 1)
				daysStr = context.getString(R.string.day);
			else
				daysStr = context.getString(R.string.days, Long.toString(days));
		}
		String minutesStr = "";
		if (minutes != 0) {
			if (minutes == 1)
				minutesStr = context.getString(R.string.minute);
			else
				minutesStr = context.getString(R.string.minutes, Long.toString(minutes));
		}
		String hoursStr = "";
		if (hours != 0) {
			if (hours == 1)
				hoursStr = context.getString(R.string.hour);
			else
				hoursStr = context.getString(R.string.hours, Long.toString(hours));
		}

		// Bit 0 stands for days, bit 1 for hours and bit 2 for minutes, so indexes run from 0 to
		// 7; 1 day, 0 hours and 5 minutes gives 1|4 = 5.
		int arrayIndex = 0;
		if (hasDays) arrayIndex |= 1;
		if (hasHours) arrayIndex |= 2;
		if (hasMinutes) arrayIndex |= 4;
		String[] strings = context.getResources().getStringArray(R.array.alarm_set);
		String message = String.format(strings[arrayIndex], daysStr, hoursStr, minutesStr);
		
		return message;
	}

	/**
	 * Offset, ringtone, repeat and vibrate use this class as their change listener. The label,
	 * enabled, type and location lambdas run their own checks first and then also end in
	 * onPreferenceChange.
	 */
	public static class AlarmConfigFragment extends PreferenceFragmentBase implements Preference.OnPreferenceChangeListener, TimePickerDialog.OnTimeSetListener{
		/**
		 * The clock the alarm belongs to; replaced when the location preference changes.
		 */
		private ClockEntry zone = null;
		private EditTextPreference labelPreference;
		private TwoStatePreference enabledPreference;
		private Preference timePreference;
		private ListPreference typePreference;
		private OffsetPreference offsetPreference;
		private ListPreference locationPreference;
		private RepeatPreference repeatPreference;
		private Preference ringtonePreference;
		private CheckBoxPreference vibratePreference;
		/**
		 * Static so it survives fragment recreation. It is set on the first load in onCreate, read
		 * by saveAlarmOnExit and cleared by the activity's finish.
		 */
		private static Alarm originalAlarm = null;
		
		/**
		 * Stays -1 until the first save inserts the alarm; saveAlarm then stores the new id here.
		 */
		private int alarmId;
		/**
		 * For event types, refreshTimeSummary and updateNextFireTime overwrite this with the
		 * computed event time.
		 */
		private LocalTime time;
		private Uri ringtoneUri;
		
		/**
		 * Defers work until the current preference callback has returned, so a changed preference
		 * already holds its new value when buildAlarm reads it.
		 */
		private static final Handler handler = new Handler();
		
		private TimeChangeReceiver.TimeChangeListener timeChangeListener = (intentType, intent) -> {
			if (AlarmConfigActivity.debugSettings.enabled) Log.d("AlarmConfigActivity", "timeListener: " + intentType);
			switch(intentType) {
				case Intent.ACTION_TIME_TICK:
				case Intent.ACTION_TIME_CHANGED:
					Alarm alarm = buildAlarm();
					// Skipped while no type is chosen, as happens for a new alarm while the type
					// dialog is still open.
					if (alarm.eventType != null) {
						long millis = alarm.computeNextTime().getMillis();
						refreshTimeSummary();
						updateTimeDisplay(millis);
					}
					break;
				case "app.terratime.action.CLOCK_CHANGED":
				case "app.terratime.action.CLOCK_DELETED":
					int zoneCount = UserDatabase.Companion.getInstance(getContext()).countZones();
					// A location can be chosen only when more than one zone exists; with no zones,
					// the type and offset preferences are hidden.
					locationPreference.setEnabled(zoneCount > 1);
					if (zoneCount == 0) {
						typePreference.setVisible(false);
						offsetPreference.setVisible(false);
					} else {
						typePreference.setVisible(true);
						offsetPreference.setVisible(true);
						UserDatabase.Companion.getInstance(getContext()).refreshLocationPref(getContext(), locationPreference, String.valueOf(zone.getClockId()));
					}
					break;
			}
		};

		/**
		 * Registered in onStart and unregistered in onStop, so ticks and clock broadcasts are
		 * handled only while the fragment is started.
		 */
		private TimeChangeBus timeChangeBus = new TimeChangeBus(timeChangeListener, 65535);

		/**
		 * Copies the current preference values into a new Alarm; used for saving, for the positive
		 * result and for recomputing on time ticks. The alarmId copy lets saveAlarm choose between
		 * insert and update.
		 */
		private Alarm buildAlarm() {
			Alarm alarm = null;
			try {
				alarm = new Alarm(zone);
			} catch (InvalidParameterException ignored) {}
			
			alarm.alarmId = alarmId;
			alarm.enabled = enabledPreference.isChecked();
			alarm.eventType = typePreference.getValue();
			alarm.offsetMillis = offsetPreference.getOffsetMillis();
			alarm.hour = time.getHourOfDay();
			alarm.minute = time.getMinuteOfHour();
			alarm.repeatDays = repeatPreference.getDays();
			alarm.vibrate = vibratePreference.isChecked();
			alarm.label = labelPreference.getText();
			alarm.soundUri = getRingtoneUri();
			alarm.zone = zone;
			return alarm;
		}
		
		private void showDeleteConfirmation() {
			AlertDialog.Builder builder = new TitledDialogBuilder(getContext());
			builder.setMessage(getString(R.string.delete_alarm_confirm));
			builder.setPositiveButton(R.string.delete,
					(dialog, which) -> {
						// Deletes by the current alarmId and finishes without setting a result or
						// restoring the snapshot.
						AlarmScheduler.deleteAlarm(getContext(), alarmId);
						getActivity().finish();
					});
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		}

		/**
		 * For id -1, the zone is taken from the first source that yields one: the given geozone
		 * id, the selected place, the local zone, the first stored zone, then a default zone.
		 * Vibrate starts on unless the ringer is silent. Exceptions thrown here are caught by
		 * onCreate.
		 */
		private Alarm loadAlarmFromArgs() {
			Bundle args = getArguments();
			int id = args.getInt("_id", -1);
			if (debugSettings.enabled) Log.d("AlarmConfigActivity", "loadAlarmFromArgs, alarm id = "+id);
			if (id == -1) {
				UserDatabase db = UserDatabase.Companion.getInstance(getContext());
				if (args.containsKey("geozone_id"))
					zone = db.loadZone(getContext(), args.getInt("geozone_id", -1));
				if (zone == null)
					zone = ClockHelper.getSelectedPlace(getContext());
				if (zone == null)
					zone = LocalZone.load(getContext());
				if (zone == null) {
					// try-with-resources closes the cursor even when fromCursor throws.
					try (Cursor z= db.queryAllZones()) {
						if (z.moveToFirst()) zone = UserDatabase.Companion.fromCursor(getContext(), z, null);
					}
				}
				if (zone == null)
					zone = Alarm.createDefaultZone(getContext());
				Alarm alarm = new Alarm(zone);
				AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
				alarm.vibrate = am.getRingerMode() != AudioManager.RINGER_MODE_SILENT;
				return alarm;
			}
			Alarm alarm = AlarmScheduler.getAlarm(getContext(), id);
			return alarm;
		}
		
		/**
		 * Throws away the session's autosaved edits. A snapshot with id -1 means the alarm was
		 * new, so the row inserted under the current alarmId is deleted; otherwise the snapshot is
		 * written back over the saved changes.
		 */
		private void saveAlarmOnExit() {
			if (originalAlarm.alarmId == -1)
				AlarmScheduler.deleteAlarm(getContext(), alarmId);
			else saveAlarm(originalAlarm);
		}
		
		/**
		 * Sends the current hour and minute and, unless the zone is the current location, its
		 * short name; the result comes back in onActivityResult under request code 28.
		 */
		private void showTimePicker() {
			Bundle bundle =  new Bundle(3);
			bundle.putInt("hour", time.getHourOfDay());
			bundle.putInt("minute", time.getMinuteOfHour());
			if (!zone.isCurrentLocation())
				bundle.putString("name", zone.getShortName(getContext(), System.currentTimeMillis()));
			Intent intent = new Intent(getContext(), TimePickerActivity.class).putExtras(bundle);
			this.startActivityForResult(intent, 28);
			getActivity().overridePendingTransition(R.anim.settings_enter, R.anim.settings_exit);
		}
		
		/**
		 * Event-based types are allowed only for user places; for any other zone the type is
		 * forced to "at" and locked.
		 */
		private void updateTypeState() {
			if (zone.isUserPlace()) typePreference.setEnabled(true);
			else {
				typePreference.setValue("at");
				typePreference.setEnabled(false);
			}
			applyAlarmType(typePreference.getValue(), enabledPreference.isChecked());
		}
		
		
		private void refreshTimeSummary() {
			DateTime nextEvent;
			// For "at", this gives the next occurrence of the chosen time, taking repeat days and
			// zone into account.
			if ("at".equals(typePreference.getValue()))
				nextEvent = Alarm.calculateForTime(time.getHourOfDay(), time.getMinuteOfHour(), repeatPreference.getDays(), zone);
			else {
				// For an event, the time is taken from the next event with the offset applied, so
				// the picker and the saved hour and minute follow the event.
				nextEvent = Alarm.calculateForEvent(typePreference.getValue(), offsetPreference.getOffsetMillis(), repeatPreference.getDays(), zone);
				if (nextEvent.getMillis() == 0)
					timePreference.setSummary((CharSequence)null);
				else time = nextEvent.toLocalTime();
				
			}
			String summary = AlarmTextFormatter.formatTimeShort(getContext(), nextEvent)
					+ " " + AlarmTextFormatter.describeAlarmTime(getContext(), typePreference.getValue(), zone, nextEvent.getMillis(), true);
			if (debugSettings.enabled) Log.v("AlarmConfigActivity", "updateTime " + summary);
			timePreference.setSummary(summary);
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Cancelled pickers or results without data are ignored.
			if (resultCode == Activity.RESULT_OK && data != null) {
				switch (requestCode) {
					case 28:
						onTimeSet(null, data.getIntExtra("hour", 0), data.getIntExtra("minute", 0));
						break;
					case 27:
						// A null picked URI means the silent choice; it is stored as null and
						// still passed on, so a save runs.
						Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
						if (uri != null) setRingtone(uri);
						else setRingtone(null);
						onPreferenceChange(ringtonePreference, uri);
						break;
					default:
						super.onActivityResult(requestCode, resultCode, data);
				}
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			String noneValue = getString(R.string.none);
			
			Alarm alarm;
			try {
				// If loading fails, the alarm list is brought to the front and this editor closes.
				alarm = loadAlarmFromArgs();
			} catch (Exception e) {
				Intent intent = new Intent(this.getContext(), AlarmActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				getActivity().finish();
				return;
			}
			// Only the first load sets the snapshot, so a recreated fragment keeps restoring the
			// alarm as it was at the start.
			if (originalAlarm == null) originalAlarm = alarm;
			populatePreferences(alarm);
			// A new alarm at a user place opens the type dialog, posted so it runs after creation;
			// cancelling it closes the activity through the type listener. Any other new alarm
			// goes straight to the time picker.
			if (alarmId == -1) {	
				if (zone.isUserPlace()) {
					typePreference.setValue(null);
					handler.post(() -> typePreference.getPreferenceManager().showDialog(typePreference));
				} else {
					showTimePicker();
				}
			} else {
				if (alarm.eventType.equals("at") || zone.isUserPlace()) {
					refreshTimeSummary();
					updateTimeDisplay(alarm.nextTriggerMillis);
				}
				repeatPreference.setEvent(zone);
			}
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// The preference fields assigned here are used by populatePreferences and by every
			// listener.
			setPreferencesFromResource(R.xml.alarm_config, rootKey);
			labelPreference = findPreference("label");
			labelPreference.setOnPreferenceChangeListener((preference, o) -> {
				String newValue = (String)o;
				preference.setSummary(newValue);
				// The summary always follows the input, but a save runs only when the text
				// actually differs.
				if (newValue != null && !newValue.equals(labelPreference.getText()))
					return onPreferenceChange(preference, o);
				else return true;
			});
			labelPreference.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES));
			enabledPreference = findPreference("enabled");
			enabledPreference.setOnPreferenceChangeListener((preference, o) -> {
				Boolean newEnabled = (Boolean) o;
				// Turning on an event-based alarm is refused unless the zone is a user place.
				if (newEnabled && !typePreference.getValue().equals("at")
						&& !zone.isUserPlace()) {
					return false;
				}
				// The new value is not stored yet, so the countdown is computed from the argument
				// rather than from the preference.
				updateNextFireTime(newEnabled);
				return onPreferenceChange(preference, o);
			});
			typePreference = findPreference("type");
			typePreference.setOnPreferenceChangeListener((preference, o) -> {
				// A null value is treated as a cancelled event selection; for a new alarm that
				// closes the editor.
				if (o == null) {
					//cancel event selection
					if (alarmId == -1) getActivity().finish();
					return false;
				}
				
				if (o.equals("at") && alarmId == -1)
					showTimePicker();
				if (!o.equals("at") && !zone.isUserPlace())
					return false;
				applyAlarmType(o.toString(), enabledPreference.isChecked());
				return onPreferenceChange(preference, o);
			});
			offsetPreference = findPreference("offset");
			offsetPreference.setOnPreferenceChangeListener(this);

			timePreference = findPreference("time");

			locationPreference = findPreference("location");
			UserDatabase db = UserDatabase.Companion.getInstance(getContext());
			int zoneCount = db.countZones();
			if (zoneCount == 0) {
				typePreference.setVisible(false);
				offsetPreference.setVisible(false);
			} else if (zoneCount == 1) {
				locationPreference.setEnabled(false);
			}
			locationPreference.setOnPreferenceChangeListener((preference, o) -> {
				try {
					// Location values are clock ids as strings. If parsing or loading fails, the
					// zone stays unchanged, but the save still runs.
					int id = Integer.parseInt(o.toString());
					zone = db.loadZone(getContext(), id);
					updateTypeState();
				} catch (Exception e) {}
				return onPreferenceChange(preference, o);
			});
			
			ringtonePreference = findPreference("ringtone");
			ringtonePreference.setOnPreferenceChangeListener(this);
			repeatPreference = findPreference("setRepeat");
			repeatPreference.setOnPreferenceChangeListener(this);
			vibratePreference = findPreference("vibrate");
			// On devices without a vibrator the preference is removed from the screen and gets no
			// listener.
			if (DeviceVibrator.getInstance(getContext()).hasVibrator())
				vibratePreference.setOnPreferenceChangeListener(this);
			else getPreferenceScreen().removePreference(vibratePreference);
		}

		@Override
		public void onDisplayPreferenceDialog(Preference preference) {
			// The type preference opens CancelEventListFragment, whose result reaches the type
			// listener above.
			if (preference == typePreference) {
				CancelEventListFragment fragment = CancelEventListFragment.Companion.newInstance(preference.getKey());
				fragment.setTargetFragment(this, 0);
				fragment.show(getFragmentManager(), "AlarmConfigActivity");
			} else
				super.onDisplayPreferenceDialog(preference);
		}

		@Override
		public boolean onPreferenceChange (Preference preference, Object o) {
			// Returns true at once so the preference stores its value. The posted work then turns
			// the alarm on for any change except to enabled itself, saves, and refreshes the
			// summary for the fields that move the trigger time.
			handler.post(() -> {
				if (preference != enabledPreference)
					enabledPreference.setChecked(true);
				long millis = saveAlarm(null);
				if (preference == typePreference || preference == offsetPreference
						|| preference == locationPreference || preference == repeatPreference) {
					refreshTimeSummary();
					updateTimeDisplay(millis);
				}
			});
			return true;
		}

		@Override
		public boolean onPreferenceTreeClick (Preference preference) {
			if (preference == timePreference) showTimePicker();
			else if (preference == ringtonePreference) {
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
				// Default and silent are offered. The current URI is preselected, or the default
				// notification URI when none is set.
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_ALARM_ALERT_URI);
				Uri existingUri = getRingtoneUri();
				if (existingUri == null) {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
				} else {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);
				}
				this.startActivityForResult(intent, 27);
				return true;
			}
			
			return super.onPreferenceTreeClick(preference);
		}
		
		@Override
		public void onStart() {
			if (debugSettings.enabled) Log.d("AlarmConfigActivity", "onStart");
			super.onStart();
			timeChangeBus.register(getContext());
			// Only on SDK versions below 16, the vibrate summary shows whether ringer vibration is
			// off in the system.
			if (BaseApp.SDK_VERSION < 16) {
				AudioManager am = (AudioManager) this.getActivity().getSystemService(Context.AUDIO_SERVICE);
				if (am.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER))
					vibratePreference.setSummary((CharSequence) null);
				else vibratePreference.setSummary(R.string.disabled_in_system);
			}
		}
		
		@Override
		public void onStop() {
			if (debugSettings.enabled) Log.d("AlarmConfigActivity", "onStop");
			timeChangeBus.unregister(getContext());
			super.onStop();
		}

		@Override
		public void onTimeSet(TimePicker timePicker, int hour, int minute) {
			// Negative hour or minute values leave everything unchanged.
			if (hour >= 0 && minute >= 0) {
				time = new LocalTime(hour, minute);
				refreshTimeSummary();
				// Picking a time turns the alarm on and saves; the countdown uses the millis the
				// scheduler returns.
				enabledPreference.setChecked(true);
				updateTimeDisplay(saveAlarm(null));
			}
		}
		
		private long saveAlarm(Alarm alarm) {
			long millis;
			// A null argument saves the current preference values; saveAlarmOnExit passes the
			// snapshot instead.
			if (alarm == null) alarm = buildAlarm();
			if (alarm.alarmId == -1) {
				millis = AlarmScheduler.insertAlarm(getContext(), alarm);
				// The new id is read back from the alarm after the insert and written into the
				// arguments, so a recreated fragment loads the saved row instead of creating
				// another one.
				alarmId = alarm.alarmId;
				getArguments().putInt("_id", alarmId);
			}
			else millis = AlarmScheduler.updateAlarm(getContext(), alarm);
			return millis;
		}
		
		/**
		 * "at" enables the time and disables the offset, and the event types do the reverse. For
		 * an event type, enabled stays on only at a user place.
		 */
		private void applyAlarmType(String newType, boolean enabled) {
			if ("at".equals(newType)) {
				enabledPreference.setChecked(enabled);
				offsetPreference.setEnabled(false);
				timePreference.setEnabled(true);
			} else {
				enabledPreference.setChecked(enabled && zone.isUserPlace());
				offsetPreference.setEnabled(true);
				timePreference.setEnabled(false);
			}
		}

		private void populatePreferences(Alarm alarm) {
			alarmId = alarm.alarmId;
			// The zone must be set before updateTypeState and the location lookup below, since
			// both read it.
			zone = alarm.zone;
			labelPreference.setText(alarm.label);
			labelPreference.setSummary(alarm.label);
			typePreference.setValue(alarm.eventType);
			offsetPreference.setOffsetMillis(alarm.offsetMillis);
			time = new LocalTime(alarm.hour, alarm.minute);
			repeatPreference.setDays(alarm.repeatDays);
			vibratePreference.setChecked(alarm.vibrate);
			
			updateTypeState();
			// The location list is filled from the database when it is empty; otherwise the
			// alarm's clock id is only selected.
			if (locationPreference.getEntryValues() == null || locationPreference.getEntryValues().length == 0)
				UserDatabase.Companion.getInstance(getContext())
						.refreshLocationPref(getContext(), locationPreference, String.valueOf(alarm.zone.getClockId()));
			else
				locationPreference.setValue(String.valueOf(alarm.zone.getClockId()));
			
			setRingtone(alarm.soundUri);
			// Comes last to restore the alarm's own enabled state, because updateTypeState used
			// the preference's current checked value.
			applyAlarmType(alarm.eventType, alarm.enabled);		
		}

		void setRingtone(Uri uri) {
			ringtoneUri = uri;
			// If a URI cannot be resolved to a ringtone, the previous summary stays.
			if (uri == null) ringtonePreference.setSummary(R.string.silent_alarm_summary);
			else {
				Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);
				if (ringtone != null)
					ringtonePreference.setSummary(ringtone.getTitle(getContext()));
			}
		}

		private void updateTimeDisplay(long millis) {
			setTimeSummary(millis, enabledPreference.isChecked());
		}
		
		private void setTimeSummary(long millis, boolean enabled) {
			// formatCountdown returns null for 0 millis, which clears the summary.
			if (enabled)
				enabledPreference.setSummary(formatCountdown(getContext(), millis));
			else // placeholder of em spaces when disabled
				enabledPreference.setSummary("\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\n");
		}
		
		Uri getRingtoneUri() {
			return ringtoneUri;
		}
		
		/**
		 * Uses the same calculation as refreshTimeSummary but only sets the countdown, and takes
		 * the enabled state as an argument because the enabled listener calls it before its value
		 * is stored.
		 */
		private void updateNextFireTime(boolean enabled) {
			long millis;
			if ("at".equals(typePreference.getValue()))
				millis = Alarm.calculateForTime(time.getHourOfDay(), time.getMinuteOfHour(), repeatPreference.getDays(), zone).getMillis();
			else {
				DateTime nextEvent = Alarm.calculateForEvent(typePreference.getValue(), offsetPreference.getOffsetMillis(), repeatPreference.getDays(), zone);
				time = nextEvent.toLocalTime();
				millis = nextEvent.getMillis();
			}

			setTimeSummary(millis, enabled);
		}
	}

}
