/*
 * Sets up Joda time-zone support at startup. On upgrade, it moves old location settings from the
 * app's own preferences into DeviceLocation's store and then deletes the old keys. In onUpgrade
 * the base class handler runs first, while in onCreate the Joda setup comes before the base class.
 */
package name.raltelio.common.spacetime;

import android.content.SharedPreferences;
import android.util.Log;

import net.danlew.android.joda.JodaTimeAndroid;

import name.raltelio.common.BaseApp;
import name.raltelio.common.ResourcePrefs;
import name.raltelio.common.geo.DeviceLocation;

public class SpaceTimeApp extends BaseApp {

   @Override
   protected void onUpgrade(int oldVersion, int newVersion) {
      super.onUpgrade(oldVersion, newVersion);

      if (logState.enabled) {
         Log.d("SpaceTimeApp", "onUpgrade");
      }

      ResourcePrefs prefs = this.prefs;
      SharedPreferences.Editor editor = DeviceLocation.getPrefs(this).edit();

      // Move old location settings to the DeviceLocation preferences.
      if (prefs.contains("location_coarse") || prefs.contains("location_fine")) {
         // Both old keys default to true when missing. coarse false with fine true gives
         // location_auto true and location_gps_only true. Both true gives auto true and gps_only
         // false. If only location_coarse = false exists, fine defaults to true, which gives the
         // first result.
         boolean auto = prefs.getBoolean("location_coarse", true);
         boolean gps_only = prefs.getBoolean("location_fine", true);
         editor.putBoolean("location_auto", auto || gps_only)
                 .putBoolean("location_gps_only", gps_only && !auto);
      }
      if (prefs.contains("location_manual")) {
         editor.putBoolean("location_manual", prefs.getBoolean("location_manual", true));
      }
      if (prefs.contains("provider")) {
         editor.putString("provider", prefs.getString("provider", null));
      }
      if (prefs.contains("latitude")) {
         editor.putString("latitude", prefs.getString("latitude", null));
      }
      if (prefs.contains("longitude")) {
         editor.putString("longitude", prefs.getString("longitude", null));
      }
      // Written when either old key exists, with locality as the fallback name.
      if (prefs.contains("placename") || prefs.contains("locality")) {
         editor.putString("placename", prefs.getString("placename", prefs.getString("locality", null)));
      }
      // Every old value has been read by this point, so clearing the keys below loses nothing that
      // was copied.
      editor.apply();

      // Runs on every upgrade with no version check. location_auto, adminArea, countryCode and
      // countryName are dropped here without being copied.
      prefs.edit().remove("location_coarse")
              .remove("location_fine")
              .remove("location_auto")
              .remove("location_manual")
              .remove("provider")
              .remove("placename")
              .remove("locality")
              .remove("adminArea")
              .remove("countryCode")
              .remove("countryName")
              .remove("latitude")
              .remove("longitude")
              .apply();
   }

   @Override
   public void onCreate() {
      JodaTimeAndroid.init(this);        // enable JoDa time zone routines
      super.onCreate();
      if (logState.enabled) {
         Log.d("SpaceTimeApp", "onCreate");
      }
   }
}
