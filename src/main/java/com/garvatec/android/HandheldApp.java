/*
 * Application class for the handheld app. It imports settings once from a signature-matching
 * sibling package, migrates old time-zone preferences into a saved clock on upgrade, and makes
 * sure some saved clock matches the device's location or zone. A process lifecycle observer starts
 * location updates and time-change listening when the app comes to the foreground and stops them
 * when it goes to the background. While location permission is missing and not yet requested, it
 * listens on EventBus for a grant and then creates a local-time clock if none is saved. Time-zone
 * changes are rebroadcast as clock changes for a device-zone local clock.
 */
package com.garvatec.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.garvatec.android.globe.GlobeUI;
import com.garvatec.android.poly.ClockEntry;
import com.garvatec.android.poly.FixedZone;
import com.garvatec.android.poly.LocalZone;
import com.garvatec.android.poly.TimeChangeBus;
import com.garvatec.android.poly.UserDatabase;
import com.garvatec.android.widget.ClockWidgetProvider;
import com.garvatec.android.widget.ResizableGlobeWidget;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Defaults;
import name.raltelio.common.PermissionRequestor;
import name.raltelio.common.PermissionResult;
import name.raltelio.common.geo.DeviceLocation;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.geo.NamedPlace;
import name.raltelio.common.spacetime.DateTimeUtility;
import name.raltelio.common.spacetime.TimeChangeReceiver;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTimeZone;

public class HandheldApp extends DaylightApplication implements LocationUtils.PlaceListener, LifecycleObserver, TimeChangeReceiver.TimeChangeListener {

  /**
   * Registered in onEnterForeground and unregistered in onEnterBackground; it delivers
   * onTimeChanged to this object.
   */
  private TimeChangeBus timeChangeBus = new TimeChangeBus(this, 2);

  public static void refreshServices(final Context context) {
    if (BaseApp.logState.enabled)
      Log.d("HandheldApp", "refreshServices");

    // Each call refreshes widgets and wallpaper on a new named thread, off the caller's thread.
    Thread thread = new Thread(null, () -> {
      ClockWidgetProvider.Companion.refreshAll(context);
      ResizableGlobeWidget.Companion.refreshAll(context);
      WallpaperHelper.INSTANCE.refreshWallpaper(context);
    }, "HandheldApp");
    thread.start();
  }

  @Override
  protected void onUpgrade (int oldVersion, int newVersion) {
    super.onUpgrade (oldVersion, newVersion);
    if (BaseApp.logState.enabled)
      Log.d("HandheldApp", "onUpgrade");

    if (oldVersion < 60900) {
      SharedPreferences prefs = this.prefs;
      SharedPreferences deviceLocation = DeviceLocation.getPrefs(this);
      SharedPreferences.Editor dlocEditor = deviceLocation.edit();

      // Auto location counts only if the old auto time-zone setting was also on; for example,
      // provider auto with timezone_auto false yields a fixed clock.
      boolean usingAuto = LocationUtils.isSameProvider("auto", deviceLocation.getString("provider", null));
      boolean autoTimezone = prefs.getBoolean("timezone_auto", true);
      if (usingAuto && !autoTimezone) usingAuto = false;
      dlocEditor.apply();

      NamedPlace deviceLocObject = DeviceLocation.getInstance(this);

      if (!usingAuto && deviceLocObject.hasLocation()) {
        // The old manual zone ID is used only when auto time zone was off; otherwise null is
        // passed.
        String autoZoneId = autoTimezone ? null : prefs.getString("timeZoneID", null);
        ClockEntry deviceClock = new FixedZone(this, 1, autoZoneId, deviceLocObject);
        deviceClock.save (this);
        ClockHelper.setSelectedId (this, deviceClock.getClockId());
      }

      // The old keys are removed after they are read, so this migration reads them only once.
      prefs.edit()
        .remove("timezone_auto")
        .remove("timeZoneID")
        .apply();
      reconcileZone();
    }
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);

    // Installed after super.attachBaseContext, when the base context is available.
    MultiDex.install (this);
  }

  @Override
  protected void onFirstRun () {
    super.onFirstRun ();

    SharedPreferences.Editor prefs_edit = prefs.edit ();
    // Both gyro preferences get the same value from the globe's threshold check.
    boolean advanced = GlobeUI.configureGyroThreshold (this);
    prefs_edit.putBoolean ("globe_gyro", advanced).
      putBoolean("camera_gyro", advanced);
    prefs_edit.apply();

    reconcileZone();
  }

  @Override
  public void onCreate () {
    super.onCreate ();
    if (BaseApp.logState.enabled)
      Log.d("HandheldApp", "onCreate");

    // The flag is set whether or not a copy succeeded, so the import is tried only once per
    // install. The second package is tried only if copying from the first failed.
    if (!prefs.getBoolean ("settings_import_completed", false)) {
      PackageManager pm = getPackageManager ();

      /* Import settings from a previously installed package */
      if (!copyPreferences (pm, "com.garvatec.android"))
        copyPreferences (pm, "net.terratime.lite");

      prefs.edit ().putBoolean ("settings_import_completed", true).apply ();
    }

    Defaults.sampleRate = 20000;

    // Registers for process-wide ON_START and ON_STOP, which call onEnterForeground and
    // onEnterBackground.
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
  }

  /**
   * Use the ProcessLifecycleOwner for major on-off events
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  public void onEnterBackground() {
    if (BaseApp.logState.enabled)
      Log.d("HandheldApp","onEnterBackground");

    // Undoes what onEnterForeground set up: location updates, time-change listening and EventBus
    // registration.
    DeviceLocation.stopUpdates(this, this, 1);
    timeChangeBus.unregister(this);
    EventBus.getDefault().unregister(this);
  }

  /**
   * Called when the app as a whole comes to the foreground
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void onEnterForeground() {
    if (BaseApp.logState.enabled)
      Log.d("HandheldApp","onEnterForeground");

    if (DeviceLocation.hasLocationPermission(this)) {
      DeviceLocation.refresh (this);
    } else if (!PermissionRequestor.isRequestMarked (prefs, Manifest.permission.ACCESS_FINE_LOCATION)) {
      LocalZone local_zone = LocalZone.load (this);
      // Without location permission and before any request is marked, a local clock that is a user
      // place or whose zone differs from the device zone becomes a fixed clock.
      if (local_zone != null && (local_zone.isUserPlace () || local_zone.getZone () != DateTimeUtility.defaultTimeZone ()))
        local_zone.convertToFixed (this);

      // Checked first because EventBus throws when an already registered subscriber registers
      // again.
      if (!EventBus.getDefault ().isRegistered (this))
        EventBus.getDefault ().register (this);
    }

    timeChangeBus.register(this);
    DeviceLocation.startUpdates(this, this, 1);

  }

  @Subscribe
  public void onEvent (PermissionResult result) {
    if ((result.getPermissionName ().equals (Manifest.permission.ACCESS_FINE_LOCATION) ||
        result.getPermissionName ().equals (Manifest.permission.ACCESS_COARSE_LOCATION)) &&
        (result.getResult () == PackageManager.PERMISSION_GRANTED)) {
      UserDatabase db = UserDatabase.Companion.getInstance (this);
      // A grant creates the local-time clock only when no clocks exist, so existing clocks are
      // left as they are.
      if (db.countZones () == 0) // No clocks saved yet
        LocalZone.Companion.create(this)
          .save(this);
    }
  }

  private void reconcileZone() {
    DeviceLocation currentLocation = DeviceLocation.getInstance(this);
    DateTimeZone currentZone = DateTimeUtility.defaultTimeZone();

    // Reconcile the Local Time clock with the device location
    boolean hasZone = false;
    // Try-with-resources closes the cursor even when the loop ends early on a match.
    try (Cursor zones = UserDatabase.Companion.getInstance (this).queryAllZones ()) {
      while (zones.moveToNext ()) {
        ClockEntry clocky = UserDatabase.fromCursor (this, zones,
          null);
        // && binds tighter than ||, so a location match counts only when the device location's
        // provider is auto; the first two tests stand alone.
        if (clocky.isCurrentLocation() ||
            currentZone.equals(clocky.getZone()) ||
            currentLocation.isSameLocation(clocky.getLocation()) &&
            LocationUtils.isSameProvider(currentLocation.getProvider(),"auto")) {
          hasZone = true;
          break;
        }
      }
    }
    // With no matching clock, a manual device location is cleared, a new local-time clock is saved
    // and the device location is reset.
    if (!hasZone) {
      if (LocationUtils.isSameProvider("manual", currentLocation.getProvider()))
        currentLocation.clear();
      LocalZone.create(this).save(this);
      currentLocation.resetLocation();
    }
  }

  @Override
  public void onLocationChanged(NamedPlace update) {
    // Only logs; location updates are started and stopped by the lifecycle methods.
    if (BaseApp.logState.enabled)
      Log.d("HandheldApp", "onLocationChanged, " + update);
  }

  private boolean copyPreferences(PackageManager pm, String other_id) {
    // Copies only from a package whose signature matches this one; false means nothing was copied.
    if (pm.checkSignatures(getPackageName(), other_id) == PackageManager.SIGNATURE_MATCH) {
      Context legacy_context;
      try {
        legacy_context = createPackageContext (other_id, 0);
      } catch (PackageManager.NameNotFoundException ignore) {
        return false;   /* It's not installed */
      }

      // The other package's preferences are read under this app's preference-file name.
      SharedPreferences payload = legacy_context.getSharedPreferences (BaseApp.getPreferencesName (this), MODE_PRIVATE);

      // Copy every preference of the other package into ours
      SharedPreferences.Editor mine = BaseApp.getPreferences (this).edit ();
      Map<String,?> entries = payload.getAll ();
      for (String key : entries.keySet ()) {
        Object o = entries.get (key);
        if (o != null) {
          Class<?> v = o.getClass ();

          // Dispatches on the value's simple class name; values of types not listed are skipped.
          switch (v.getSimpleName ()) {
            case "String":
              mine.putString (key, (String) o);
              break;

            case "Integer":
              mine.putInt (key, (Integer) o);
              break;

            case "Long":
              mine.putLong (key, (Long) o);
              break;

            case "Float":
              mine.putFloat (key, (Float) o);
              break;

            case "Boolean":
              mine.putBoolean (key, (Boolean) o);
              break;

            case "Array":
              Set<String> newSet = new HashSet<> ();
              Collections.addAll (newSet, (String[]) o);
              mine.putStringSet (key, newSet);
              break;

            case "HashSet":
              @SuppressWarnings("unchecked")
              Set<String> storedSet = (Set<String>) o;
              // A fresh HashSet is stored rather than the set returned by getAll.
              mine.putStringSet (key, new HashSet<> (storedSet));
              break;
          }
        }
      }
      mine.apply ();
      // Returns true even when the other package had no preferences.
      return true;
    }
    return false;
  }

  @Override
  public void onTimeChanged(String action, Bundle extras) {
    if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
      LocalZone local_zone = LocalZone.load (this);
      // Only a saved local clock that follows the device zone triggers the clock-changed
      // broadcast.
      if (local_zone != null && local_zone.isDeviceZone()) {
        TimeChangeBus.broadcast(HandheldApp.this,
          new Intent("app.terratime.action.CLOCK_CHANGED")
            .putExtra("clock_luid", 0));
      }
    }
  }

  @Override
  public String[] getChangelogItems() {
    // The package name selects the free or the pro changelog array.
    return getPackageName().equals("com.garvatec.android") ?
      getResources().getStringArray(R.array.changelog_items_free) :
      getResources().getStringArray(R.array.changelog_items_pro);
  }
}
