/*
 * Opens the purchase screen, and stores each ownership event broadcast to this receiver as a true
 * flag in default shared preferences.
 */
package com.garvatec.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class OwnershipReceiver extends BroadcastReceiver
{
	/**
	 * tab may be null, as the manage_subs entry passes; if PurchaseActivity can't be started, a
	 * toast is shown instead.
	 */
	public static void openPurchaseScreen(Activity activity, Integer tab)
	{
		try {
			activity.startActivity(new Intent("com.garvatec.android.ACTION_SHOW_PITCH")
									   .setClassName(activity, "com.garvatec.android.PurchaseActivity")
            .putExtra("starting_tab", tab));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.cant_load_purchase_items, Toast.LENGTH_LONG).show();
		}
	}

	@SuppressLint("ApplySharedPref")
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final CachedOwnership.OwnershipEvent event =
			(CachedOwnership.OwnershipEvent) intent.getSerializableExtra(CachedOwnership.OwnershipEvent.class.getCanonicalName());
		// Intents without the event extra are ignored.
		if (event != null) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			final PrefSyncService.SyncClient psc = new PrefSyncService.SyncClient(context, prefs);
			psc.connect();
			SharedPreferences.Editor editor = prefs.edit();
			// The key is the level in hex, with negatives in two's complement: level -5 is stored
			// as "fffffffb".
			editor.putBoolean(Integer.toHexString(event.level), true);
			HandheldApp.refreshServices(context);
			// commit writes synchronously, so the flag is saved before the sync client disconnects
			// and onReceive returns.
			editor.commit();
			psc.disconnect();
		}
	}

}
