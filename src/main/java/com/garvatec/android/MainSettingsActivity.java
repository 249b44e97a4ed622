/*
 * Hosts the main settings screen: the activity puts a MainPreferencesFragment in R.id.content, and
 * any preference that names a fragment is swapped into that same container on the back stack. The
 * toolbar's up button pops that stack before it finishes the activity. The main fragment removes
 * entries the device can't use, gates two entries behind ChannelCache ownership checks, and keeps
 * the watch sync client connected between its own onStart and onStop. Download settings are edited
 * in a dialog that restores a snapshot on cancel. Each time the activity stops, it re-initialises
 * TerraFileOps from preferences, updates all widgets and refreshes the wallpaper.
 */
package com.garvatec.android;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.garvatec.android.ar.ARFragment;
import com.garvatec.android.license.GlobeLiveWallpaper;
import com.garvatec.android.license.MapLiveWallpaper;
import com.garvatec.android.widget.BaseWidgetProvider;

import name.raltelio.common.BaseApp;
import name.raltelio.common.FeatureCheck;
import name.raltelio.common.FileOperations;
import name.raltelio.common.ResourcePrefs;
import name.raltelio.common.Utility;
import name.raltelio.common.preference.PreferenceFragmentBase;

/**
 * {@link AppCompatActivity} that handles the main preferences of GarvaTec.
 */
public class MainSettingsActivity extends AppCompatActivity
		implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback
{
	/**
	 * Mirrors BaseApp's log state; every Log.d call in this activity and its fragment is guarded
	 * by its enabled flag.
	 */
	public static final BaseApp.LogState debugConfig = BaseApp.logState;
	private static final String TAG = "MainSettingsActivity";

	/**
	 * Installs R.id.toolbar as the action bar only when the layout has one, and shows the up arrow
	 * except on Arc devices.
	 */
	public static void setupToolbar(AppCompatActivity activity) {
		Toolbar bar = activity.findViewById(R.id.toolbar);
		if (bar != null) {
			activity.setSupportActionBar(bar);
			if(!BaseApp.isArcDevice)
				activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(debugConfig.enabled) Log.d(TAG, "onCreate");

		setContentView(R.layout.activity_secondary);
		setupToolbar(this);

		// After a configuration change, the retained fragment is already in R.id.content and is
		// reused instead of a new one being built.
		Fragment pref = getSupportFragmentManager().findFragmentById(R.id.content);
		if(pref == null)
			pref = new MainPreferencesFragment();

		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.replace(R.id.content, pref);
		trans.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			// Up behaves like back: with an empty back stack the activity finishes, otherwise the
			// last sub-screen pushed by onPreferenceStartFragment is popped.
			if(getSupportFragmentManager().getBackStackEntryCount() == 0)
				finish();
			else
				getSupportFragmentManager().popBackStack();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStop()
	{
		if(debugConfig.enabled) Log.d(TAG, "onStop");

		// Runs on every stop, including when the wallpaper picker, purchase screen or a system
		// settings page opened from here covers this activity, not only when settings are left.
		TerraFileOps.Companion.initFromPrefs(this);
		BaseWidgetProvider.Companion.updateAll(this);
		WallpaperHelper.INSTANCE.refreshWallpaper(this);
		super.onStop();
	}

	@Override
	public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref)
	{
		Bundle args = pref.getExtras();
		// Instantiates the class named by the preference's fragment attribute and passes the
		// preference extras as its arguments. The alarm click calls this directly, so the "alarm"
		// preference needs a fragment class set.
		Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(this.getClassLoader(), pref.getFragment());
		fragment.setArguments(args);
		fragment.setTargetFragment(caller, 0);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content, fragment);
		// Pushed on the back stack so back and the up button return to the screen that launched
		// it.
		transaction.addToBackStack(null);
		transaction.commit();
		return true;
	}

	/**
	 * Keys starting with "globe" pick GlobeLiveWallpaper and any other key picks MapLiveWallpaper.
	 * The class is inner rather than static because it needs the activity to start intents and
	 * show dialogs.
	 */
	public class WallpaperChangeListener implements Preference.OnPreferenceChangeListener
	{
		@Override
		public boolean onPreferenceChange(Preference pref, Object wallpaperToggle) {
			if(debugConfig.enabled) Log.d(TAG, "wallpaperListener called with: " + "pref = [" + pref + "], newValue = [" + wallpaperToggle + "]");
			// Without live wallpaper support nothing is launched or cleared, but returning true
			// still lets the toggle's new value be stored.
			if(Utility.hasLiveWallpaper(MainSettingsActivity.this)) {
				if((boolean)wallpaperToggle) {

					String wallpaperClass;
					if (pref.getKey().startsWith("globe"))
						wallpaperClass = GlobeLiveWallpaper.class.getName();
					else
						wallpaperClass = MapLiveWallpaper.class.getName();
					// The component extra asks the system picker to preselect this app's wallpaper
					// service.
					Intent wallpaperSettings = new Intent(
							WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
							.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
									new ComponentName(getPackageName(),
											wallpaperClass));
					launchWallpaperPicker(wallpaperSettings);
				} else {
					// Switching off never opens the picker; WallpaperHelper clears the wallpaper
					// directly.
					WallpaperHelper.INSTANCE.clearWallpaper(MainSettingsActivity.this, false);
				}
			}
			return true;
		}

		private void launchWallpaperPicker(Intent wallpaperSettings) {
			// Any exception from startActivity, not only ActivityNotFoundException, ends in a
			// dialog with just a Close button.
			try {
				MainSettingsActivity.this.startActivity(
						wallpaperSettings);
			} catch (Exception e) {
				AlertDialog.Builder builder =
						new AlertDialog.Builder(MainSettingsActivity.this);
				builder.setMessage(R.string.cant_open_lwp_picker);
				builder.setNegativeButton(R.string.close,
						null);
				builder.show();
			}
		}
	}

	/**
	 * All fields are set in onAttach, which runs before onCreatePreferences. Because
	 * setRetainInstance keeps the instance, onAttach runs again with each new activity and
	 * replaces them.
	 */
	public static class MainPreferencesFragment extends PreferenceFragmentBase
	{
		private MainSettingsActivity activity;
		private PrefSyncService.SyncClient prefSync;
		private Resources resources;
		private ResourcePrefs prefs;
		private Preference intervalPreference;
		private ChannelCache ownership;

		/**
		 * The listener runs before the new value is stored, so the summary is built from the
		 * incoming value; returning true lets it be saved.
		 */
		private Preference.OnPreferenceChangeListener intervalChangeListener = (preference, value) -> {
            updateIntervalSummary((String)value);
            return true;
        };

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			activity.setTitle(R.string.settings_title);
		}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			// This cast throws if the fragment is attached to any activity other than
			// MainSettingsActivity.
			activity = (MainSettingsActivity)context;
			ownership = ChannelCache.getInstance(context);
			resources = getResources();
			prefs = new ResourcePrefs(context);
			prefSync = new PrefSyncService.SyncClient(context);
			// The filter is set on every new client before onStart can connect it.
			prefSync.filter = new ClockHelper.CombinedPrefSyncFilter();
		}

		@Override
		public void onCreate(final Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			if(debugConfig.enabled) Log.d(TAG, "onCreate");
			setRetainInstance(true);
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// Set before the XML is inflated, since inflation reads stored values from the shared
			// preferences.
			getPreferenceManager().setSharedPreferencesMode(BaseApp.prefsMode);
			setPreferencesFromResource(R.xml.settings_main, rootKey);

			// The XML must define "interval", or findPreference returns null and the next line
			// throws.
			intervalPreference = findPreference("interval");
			intervalPreference.setOnPreferenceChangeListener(intervalChangeListener);

			PreferenceGroup me = getPreferenceScreen();
			if(!ARFragment.isArSupported(activity))
				me.removePreferenceRecursively("ar");
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
						me.removePreferenceRecursively("system_notif");
			// getPackageInfo throws when the wearable companion package is absent, and only then
			// is watch sync removed.
			try {
				activity.getPackageManager().getPackageInfo("com.google.android.wearable.app", 0);
			} catch (PackageManager.NameNotFoundException e) {
				me.removePreferenceRecursively("watch_face_sync");
			}
			// Subscription management stays only when the package name is exactly
			// com.garvatec.android.
			if(!activity.getPackageName().equals("com.garvatec.android"))
				me.removePreferenceRecursively("manage_subs");
		}

		@Override
		public boolean onPreferenceTreeClick(Preference preference) {
			// Keyless preferences skip the switch, which would throw on a null key.
			if(TextUtils.isEmpty(preference.getKey()))
				return super.onPreferenceTreeClick(preference);
			switch(preference.getKey()) {
				case "data_downloads":
					// Owners of level -5 get the dialog; others get the purchase screen opened on
					// tab -5.
					if (ownership.isOwned(-5))
						showDataDialog();
					else
						OwnershipReceiver.openPurchaseScreen(activity, -5);
					break;
				case "alarm":
					// The same gate uses level -9. Returning true stops the framework from also
					// starting the alarm fragment on its own.
					if (ownership.isOwned(-9))
						activity.onPreferenceStartFragment(this, findPreference("alarm"));
					else
						OwnershipReceiver.openPurchaseScreen(activity, -9);
					return true;
				case "watch_face_sync":
					final PackageManager pm = activity.getPackageManager();
					final ComponentName cn = new ComponentName(activity, PrefSyncService.class);
					// The checkbox has already toggled when this runs, so isChecked is the new
					// state. Enabling turns PrefSyncService on before connecting and pushing all
					// preferences; disabling disconnects first and then turns it off.
					if (((CheckBoxPreference) preference).isChecked()) {
						pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
						prefSync.connect();
						prefSync.syncAll();
					} else {
						prefSync.disconnect();
						pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
					}
					// break rather than return, so the default handler also sees this click.
					break;
				case "manage_subs":
					OwnershipReceiver.openPurchaseScreen(activity, null);
					return true;
				case "system_datetime":
					try {
						// A missing handler shows a toast naming the preference title instead of
						// crashing.
						startActivity(new Intent(Settings.ACTION_DATE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					} catch (ActivityNotFoundException e) {
						Toast.makeText(activity, getString(R.string.action_na,
								preference.getTitle()),
								Toast.LENGTH_LONG).show();
					}
					return true;
				case "system_location":
					try {
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					} catch (ActivityNotFoundException e) {
						Toast.makeText(activity, getString(R.string.action_na,
								preference.getTitle()),
								Toast.LENGTH_LONG).show();
					}
					return true;
				case "system_notif":
					try {
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Before Lollipop this break leaves the switch without starting anything
						// and falls to the default handling.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
							break;
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
							// Below Oreo, the app_package and app_uid extras are sent alongside
							// EXTRA_APP_PACKAGE; from Oreo on, only EXTRA_APP_PACKAGE is sent.
							intent.putExtra("app_package", activity.getPackageName())
									.putExtra("app_uid", activity.getApplicationInfo().uid)
									.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
						} else {
							intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
						}
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(activity, getString(R.string.action_na,
								preference.getTitle()),
								Toast.LENGTH_LONG).show();
					}
					return true;
			}
			return super.onPreferenceTreeClick(preference);
		}

		@Override
		public void onResume() {
			if(debugConfig.enabled) Log.d(TAG, "onResume");
			super.onResume();
			// Redone on each resume, so a purchase made on the purchase screen updates the tags
			// once the user returns; a widget layout of 0 removes the upgrade tag.
			Preference pref = findPreference("alarm");
			if(pref != null) {
				if(ownership.isOwned(-9))
					pref.setWidgetLayoutResource(0);
				else
					pref.setWidgetLayoutResource(R.layout.upgrade_tag);
			}
			pref = findPreference("data_downloads");
			if(pref != null) {
				if(ownership.isOwned(-5)) {
					// Only owners get the computed data summary; others keep the summary from the
					// XML.
					pref.setSummary(buildDataSummary());
					pref.setWidgetLayoutResource(0);
				} else
					pref.setWidgetLayoutResource(R.layout.upgrade_tag);
			}
		}

		@Override
		public void onStart()
		{
			super.onStart();
			if(debugConfig.enabled) Log.d(TAG, "Fragment:onStart");
			// Connects only if watch sync is enabled, using the resource default when the key is
			// unset; onStop always disconnects.
			if(prefs.getBooleanOrResource("watch_face_sync", R.bool.pref_watch_face_sync_default))
				prefSync.connect();
			updateIntervalSummary(prefs.getString("interval",getString(R.string.pref_interval_default)));
		}

		@Override
		public void onStop()
		{
			if(debugConfig.enabled) Log.d(TAG, "onStop");
			prefSync.disconnect();
			super.onStop();
		}

		private void showDataDialog()
		{
			// Snapshots the current choice as letters. Doze is checked always, then dnd, so always
			// wins, and an unset always counts as 'a'. Network is checked wifi, then wifi_home
			// (default true), else 'a'. Example: always=false, dnd=true gives 'd'.
			final char doze = prefs.getBoolean("work_offline_always", true)
					? 'a'
					: prefs.getBoolean("work_offline_dnd", false)
						? 'd'
						: 'n';
			final char network = prefs.getBoolean("network_wifi", false)
					? 'w'
					: prefs.getBoolean("network_wifi_home", true) ? 'h' : 'a';

			// The title view is inflated without a parent and tinted with the theme's primary
			// colour.
			final TextView title = (TextView) LayoutInflater.from(activity).inflate(R.layout.alert_dialog_title, null);
			title.setText(R.string.pref_data_download_title);
			//noinspection deprecation
			title.setBackgroundColor(resources.getColor(R.color.theme_primary));

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCustomTitle(title);
			// Cancel, back or tapping outside all run the cancel listener, which writes the
			// snapshot back as six booleans with exactly one true per group. For example, doze 'd'
			// stores always=false, dnd=true and never=false.
			builder.setView(R.layout.data_settings_fragment)
					.setCancelable(true)
					.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
					.setOnCancelListener(dia -> prefs.edit()
							.putBoolean("work_offline_always", doze == 'a')
							.putBoolean("work_offline_dnd", doze == 'd')
							.putBoolean("work_offline_never", doze == 'n')
							.putBoolean("network_wifi", network == 'w')
							.putBoolean("network_wifi_home", network == 'h')
							.putBoolean("network_all", network == 'a')
							.apply())
					.setPositiveButton(R.string.ok, (dialog, which) -> {
						// OK keeps whatever is stored now and resets TerraFileOps before any files
						// are removed.
						TerraFileOps.Companion.reset();
						// Switching away from always-online drops the cached images
						if (doze == 'a' && (prefs.getBoolean("work_offline_dnd", false) || prefs.getBoolean("work_offline_never", false))) {
							final FileOperations clearTerraOps = new TerraFileOps(activity);
							clearTerraOps.clearByName("map_", "");
							clearTerraOps.clearByName("globe_", "");
							clearTerraOps.clearByName("surface_s_", "");
							clearTerraOps.clearByName("ice_s_", "");
							clearTerraOps.clearByName("clouds_s_", "");
						}
						// The summary is rebuilt from the stored flags, not from the snapshot.
						Preference pref = findPreference("data_downloads");
						pref.setSummary(buildDataSummary());
						dialog.dismiss();
					});
			builder.show();
		}

		private void updateIntervalSummary(String value) {
			intervalPreference.setSummary(getString(R.string.pref_interval_summary, value));
		}

		/**
		 * never is checked before dnd, and if neither is set only the always title is returned,
		 * with no network part. Otherwise it appends " / " and the wifi, all-networks or
		 * wifi-at-home title, in that order. Example: dnd=true and network_all=true gives the dnd
		 * title, " / ", then the all-networks title.
		 */
		private String buildDataSummary()
		{
			final String str;
			if (prefs.getBoolean("work_offline_never", false))
				str = getString(R.string.pref_work_offline_never_title);
			else if (prefs.getBoolean("work_offline_dnd", false))
				str = getString(R.string.pref_work_offline_dnd_title);
			else
				return getString(R.string.pref_work_offline_always_title);

			String newStr = str + " / ";
			if (prefs.getBoolean("network_wifi", false))
				newStr += getString(R.string.pref_network_wifi_title);
			else if (prefs.getBoolean("network_all", false))
				newStr += getString(R.string.pref_network_all_title);
			else
				newStr += getString(R.string.pref_network_wifi_home_title);
			return newStr;
		}
	}

	public static class DataSettingsFragment extends PreferenceFragmentCompat
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			// super.onCreate calls onCreatePreferences, so the screen is inflated before the
			// removals below.
			super.onCreate(savedInstanceState);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				getPreferenceScreen().removePreference(findPreference("work_offline_dnd"));
			// The networks group is removed on devices without telephony, and only if the XML
			// contains it.
			if (!FeatureCheck.hasFeature(getActivity(), PackageManager.FEATURE_TELEPHONY)) {
				Preference networks = findPreference("networks");
				if (networks != null)
					getPreferenceScreen().removePreference(networks);
			}
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.settings_data, rootKey);
		}
	}
}
