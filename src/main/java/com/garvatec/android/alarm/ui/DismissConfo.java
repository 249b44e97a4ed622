/*
 * Asks the user to confirm dismissing notified alarms whose ids arrive in the "_id" int array
 * extra. With no ids it closes at once. With one id, the message includes the alarm text built
 * from the "intent.extra.alarm" parcel; with several, a generic message is shown. Deactivate
 * disables every listed alarm through the scheduler, and cancel only closes.
 */
package com.garvatec.android.alarm.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Bundle;

import com.garvatec.android.R;
import com.garvatec.android.alarm.Alarm;
import com.garvatec.android.alarm.AlarmScheduler;

/**
 * Confirms dismissal and deactivates the notified alarms.
 */
public class DismissConfo extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		final int[] ids = intent.getIntArrayExtra("_id");
		// The application context is kept for the scheduler call made later in the click listener.
		final Context context = this.getApplicationContext();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(ids.length) {
		case 0:
			finish();
			return;
		case 1:
			builder.setTitle(R.string.dismiss_single_title);
			try {
				builder.setMessage(
						getString(R.string.dismiss_single_message,
								AlarmNotifications.buildAlarmText(this, (Alarm) intent.getParcelableExtra("intent.extra.alarm"),
										AlarmNotifications.NotifTextStyle.SHOW_REPEAT)
						)
				);
			} catch (BadParcelableException ignored) {}
			break;
		default:
			builder.setMessage(R.string.dismiss_multi_message);
		}

		builder.setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					DismissConfo.this.finish();
				}
			}
		);

		builder.setPositiveButton(R.string.deactivate, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AlarmScheduler.setAlarmsEnabled(context, ids, false);
					dialog.cancel();
					DismissConfo.this.finish();
				}
			}
		);
		
		builder.create().show();
	}
}
