/*
 * Preference screen where the user either follows the live clock or picks a fixed date and time.
 * The picked value lives in a static MutableDateTime that the nested picker dialog reads and
 * writes directly. The framework calls onViewCreated first, which loads the preferences and wires
 * the activity's buttons, and then onActivityCreated, which loads the starting value. While the
 * fragment is resumed, a broadcast receiver keeps the value on "now" whenever following the clock
 * is switched on. OK returns the value as the activity result and Cancel returns nothing.
 */
package name.raltelio.common.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Locale;

import name.raltelio.common.dialog.TitledDialogBuilder;
import name.raltelio.common.spacetime.resources.BooleanRes;
import name.raltelio.common.spacetime.resources.StringRes;
import name.raltelio.common.spacetime.resources.StringResources;

import net.danlew.android.joda.DateUtils;

import org.joda.time.MutableDateTime;

/**
 * Preference screen for choosing a date and time, or for following the current time.
 * The chosen value is returned through the hosting activity's result.
 */
public class DateTimeConfigFragment extends PreferenceFragment implements View.OnClickListener {
  /**
   * Because it is static, every instance of this fragment and the picker dialog share one value,
   * so a second live instance would overwrite the first.
   */
  protected static MutableDateTime dateTime;
  protected int formatFlags;
  // Zero-padded hours when the 24-hour format is in use
  protected int timeFormatFlags = 4;
  protected TwoStatePreference useCurrentPref;
  protected Preference timePref;
  protected Preference datePref;
  private TimeFormatter formatter;
  /**
   * Registered in onResume and unregistered in onPause. On each tick, time change or zone change
   * it moves the value to now, but only while "use current" is checked, and then refreshes the
   * summaries.
   */
  private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (useCurrentPref.isChecked()) {
        dateTime.setMillis(System.currentTimeMillis());
        updateSummaries();
      }

    }
  };

  /**
   * Dialog that edits the shared dateTime. It pauses the target fragment while open so the tick
   * receiver stops moving the value underneath the picker.
   */
  public static class DateTimePickerFragment extends DialogFragment implements
    TimePickerDialog.OnTimeSetListener,
    DatePickerDialog.OnDateSetListener {
    /**
     * The id is kept in the arguments bundle, which the framework restores when it recreates the
     * dialog, rather than in a field.
     */
    public static DateTimePickerFragment newInstance(int id) {
      DateTimePickerFragment f = new DateTimePickerFragment();
      Bundle args = new Bundle();
      args.putInt("id", id);
      f.setArguments(args);
      return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      Bundle args = getArguments();
      int id = args.getInt("id");

      // Pause the parent while the picker is shown
      getTargetFragment().onPause();

      // Id 1 opens the time picker, which follows the system 12/24-hour setting. Any other id,
      // such as the 0 that showPicker passes for the date, opens the date picker.
      if (id == 1) {
        return new TimePickerDialog(getActivity(), this, DateTimeConfigFragment.dateTime.getHourOfDay(),
          DateTimeConfigFragment.dateTime.getMinuteOfHour(),
          DateFormat.is24HourFormat(getActivity()));
      } else {
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
          DateTimeConfigFragment.dateTime.getYear(),
          DateTimeConfigFragment.dateTime.getMonthOfYear() - 1,
          DateTimeConfigFragment.dateTime.getDayOfMonth());
        // The lower bound comes from getMinDate, which returns 0, the epoch. A subclass can
        // override it to narrow the range.
        dialog.getDatePicker().setMinDate(getMinDate());
        return dialog;
      }
    }

    protected long getMinDate() {
      return 0L;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month,
                          int day) {
      try {
        // Adds the 1 back to get from the picker month to the Joda month. If Joda rejects the
        // value with an exception, showError reports it and the old value is kept.
        dateTime.setDate(year, month + 1, day);
      } catch (Exception ex) {
        showError(ex);
      }

      // Resume the parent
      getTargetFragment().onResume();
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
      try {
        dateTime.setHourOfDay(hour);
        dateTime.setMinuteOfHour(minute);
      } catch (Exception ex) {
        showError(ex);
      }

      // Resume the parent
      getTargetFragment().onResume();
    }

    /**
     * Shows only the text between the first and second colon of the exception message. For "a: b:
     * c" the dialog shows "b". A message with no colon, or any non-English default locale, gets
     * the generic toast instead.
     */
    private void showError(Exception ex) {
      String[] parts = ex.getMessage().split(":");
      if (parts.length == 1 ||
        !Locale.ENGLISH.getLanguage().equals(Locale.getDefault().getLanguage())) {
        Toast.makeText(getActivity(), StringResources.invalid_date_time, Toast.LENGTH_LONG).show();
      } else {
        String msg = parts[1].trim();
        new TitledDialogBuilder(getActivity())
          .setTitle(StringResources.invalid_date_time)
          .setMessage(msg)
          .setPositiveButton(StringResources.ok, null)
          .create()
          .show();
      }
    }
  }

  protected String getDateSummary() {
    return DateUtils.formatDateTime(getActivity(), dateTime, formatFlags);
  }

  protected String getTimeSummary() {
    return formatter.formatTime(dateTime, timeFormatFlags);
  }

  /**
   * Greys out the date and time rows while the value follows the clock, so they can be edited only
   * when a fixed value is chosen.
   */
  public void updateSummaries() {
    timePref.setSummary(getTimeSummary());
    timePref.setEnabled(!useCurrentPref.isChecked());

    datePref.setSummary(getDateSummary());
    datePref.setEnabled(!useCurrentPref.isChecked());
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    formatter = new TimeFormatter(getActivity());
    formatFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
    if (getResources().getBoolean(BooleanRes.is_large)) {
      formatFlags |= DateUtils.FORMAT_SHOW_WEEKDAY;
    }

    // The starting value is taken from the saved state first, then from the launching intent's
    // extras, and otherwise from an empty bundle, so a missing key reads as 0.
    if ((savedInstanceState == null) && (getActivity() != null)) {
      savedInstanceState = getActivity().getIntent().getExtras();
    }
    if (savedInstanceState == null) {
      savedInstanceState = new Bundle();
    }
    long value = savedInstanceState.getLong("name.raltelio.common.date_time_value", 0L);

    // A value of 0 means "follow the current time". The same 0 is written by onSaveInstanceState
    // when that option is on.
    if (value == 0L) {
      useCurrentPref.setChecked(true);
      dateTime = new MutableDateTime();
    } else {
      useCurrentPref.setChecked(false);
      dateTime = new MutableDateTime(value);
    }
    updateSummaries();
  }

  @Override
  public void onClick(View view) {
    Activity activity = getActivity();
    if (view.getId() == R.id.positive_button) {
      Bundle bundle = new Bundle();
      onSaveInstanceState(bundle);
      Intent data = new Intent().putExtras(bundle);
      activity.setResult(Activity.RESULT_OK, data);
      activity.finish();
    } else if (view.getId() == R.id.negative_button) {
      activity.setResult(Activity.RESULT_CANCELED);
      activity.finish();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    try {
      getActivity().unregisterReceiver(timeTickReceiver);
    } catch (Exception ignored) {
    }
  }

  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
    if (preference == useCurrentPref) {
      if (((TwoStatePreference) preference).isChecked()) {
        dateTime.setMillis(System.currentTimeMillis());
      }
      updateSummaries();
    } else if (preference == datePref) {
      showPicker(0);
    } else if (preference == timePref) {
      showPicker(1);
    }
    return super.onPreferenceTreeClick(screen, preference);
  }

  @Override
  public void onResume() {
    super.onResume();
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_TIME_TICK);
    filter.addAction(Intent.ACTION_TIME_CHANGED);
    filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    getActivity().registerReceiver(timeTickReceiver, filter, null, null);

    updateSummaries();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (useCurrentPref.isChecked()) {
      outState.putLong("name.raltelio.common.date_time_value", 0L);
    } else {
      dateTime.setSecondOfMinute(0);
      dateTime.setMillisOfSecond(0);
      outState.putLong("name.raltelio.common.date_time_value", dateTime.getMillis());
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    addPreferencesFromResource(StringRes.date_time_config);

    useCurrentPref = (TwoStatePreference) findPreference("use_current");
    timePref = findPreference("time");
    datePref = findPreference("date");

    View btn = getActivity().findViewById(R.id.positive_button);
    if (btn != null) {
      btn.setOnClickListener(this);
    }

    btn = getActivity().findViewById(R.id.negative_button);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
  }

  /**
   * Setting this fragment as the target lets the dialog pause and resume it around the pick.
   */
  public void showPicker(int id) {
    DateTimePickerFragment picker = DateTimePickerFragment.newInstance(id);
    picker.setTargetFragment(this, 0);
    picker.show(getFragmentManager(), "date_time_picker");
  }
}
