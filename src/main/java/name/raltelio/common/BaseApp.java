/*
 * Application subclass that, when the process starts, fills static fields other classes read (the
 * logging switch, the debuggable state, an ARC device flag) and tracks the version code and
 * first-run time in the default SharedPreferences. Build-based device flags are set at class load,
 * but logState, isArcDevice and the version fields hold real values only after onCreate has run.
 * onCreate reads the stored previous version, calls onFirstRun or onUpgrade, writes both
 * preferences back through one editor, and then starts file cleanup on a separate thread.
 */
package name.raltelio.common;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/** Application base class: device flags, logging switch, preferences and version tracking. */
public class BaseApp extends Application {
	/**
	 * Shared, mutable logging switch; its enabled field is false until onCreate sets it from the
	 * enable_logging preference.
	 */
	static public final LogState logState = new LogState();
	/** Other names callers use for logState. */
	static public final LogState DOLOG = logState, LOG_STATE = logState, LOG_CONFIG = logState, debugOptions = logState;
	/**
	 * Assigned the Application in onCreate, as appContext is; null before that.
	 */
	static public Context instance;
	/** The application context, set in onCreate. */
	static public Context appContext;
	static public int currentVersion = 0;
	/**
	 * previousVersion stays 0 on first run, when no previous_app_version is stored yet.
	 */
	static public int previousVersion = 0;
	/**
	 * Milliseconds since the epoch, taken by the first onCreate that found no first_run
	 * preference.
	 */
	static public long firstRunTime;
	static public boolean debuggable;
	/** Same as debuggable, under the names callers use. */
	static public boolean isDebug, DEBUG;
	protected ResourcePrefs prefs;
	/**
	 * Chosen by SDK level because Context.MODE_WORLD_READABLE throws SecurityException from API 24
	 * on; 0 is MODE_PRIVATE.
	 */
	@SuppressLint("WorldReadableFiles")
	static public int prefsMode = Build.VERSION.SDK_INT < 24 ? MODE_WORLD_READABLE : 0;
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(
				getPreferencesName(context), prefsMode);
	}
	public static SharedPreferences getSharedPrefs(Context context) {
		return getPreferences(context);
	}
	/**
	 * Same file name PreferenceManager uses for its default preferences, so getPreferences reads
	 * the app's default shared preferences.
	 */
	static public String getPreferencesName(Context context) {
		return context.getPackageName() +"_preferences";
	}


	@Deprecated
	static final public int sdkVersion = android.os.Build.VERSION.SDK_INT;
	static final public int SDK_VERSION = sdkVersion;

	/**
	 * Matched on Build string prefixes and suffixes; for example a PRODUCT of "sdk_phone_x86" sets
	 * isEmulator through startsWith("sdk").
	 */
	static public final boolean
	isEmulator = android.os.Build.PRODUCT.startsWith("sdk") || android.os.Build.PRODUCT.endsWith("sdk") || android.os.Build.PRODUCT.endsWith("x86"),
	isNook = android.os.Build.MODEL.startsWith("NOOK")
			|| android.os.Build.MODEL.startsWith("BNRV") || android.os.Build.MODEL.startsWith("BNTV"),
	isNookApi14 = isNook && sdkVersion >= 14/*ICE_CREAM_SANDWICH*/,
	isAmazon = android.os.Build.MANUFACTURER.equals("Amazon"),
	isAmazonApi14 = isAmazon && sdkVersion >= 14/*ICE_CREAM_SANDWICH*/,
	isAmazonApi17 = isAmazon && sdkVersion >= 17/*JELLY_BEAN_MR1*/,
	isBlackBerry = android.os.Build.PRODUCT.startsWith("BlackBerry"),
	isGlass = android.os.Build.PRODUCT.startsWith("glass");

	/**
	 * Set in onCreate from the ARC device-management system feature; false until then.
	 */
	static public boolean isArcDevice = false;

	public BaseApp() {}

	public String[] getChangelogItems() {
		return getResources().getStringArray(ArrayIds.changelog_items);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		appContext = this;
		debuggable = isDebuggableBuild();
		isDebug = DEBUG = debuggable;

		PackageManager localPackageManager = getPackageManager();
		isArcDevice = localPackageManager.hasSystemFeature("org.chromium.arc.device_management");

		if (android.os.Build.VERSION.SDK_INT >= 20) {
			int uiModeType = getResources().getConfiguration().uiMode & 6;
		}

		// Created before the synchronized block because every read below goes through prefs.
		prefs = new ResourcePrefs(this);

		synchronized(this) {
			// Defaults to debuggable, so debug builds log unless the preference turns it off.
			logState.enabled = prefs.getBoolean("enable_logging", debuggable);
			if (logState.enabled)
				Log.d("BaseApp", "onCreate");
			// One editor collects both writes; nothing is saved until apply at the end of the
			// block.
			SharedPreferences.Editor ed = prefs.edit();
			try {
				currentVersion =
						localPackageManager.getPackageInfo(getPackageName(), 0).versionCode;
				previousVersion = prefs.getInt("previous_app_version", 0);
				// A stored 0 means no earlier launch: stored 0 calls onFirstRun; stored 5 with
				// current 7 calls onUpgrade(5, 7); an equal or higher stored value calls neither.
				if (previousVersion == 0)
					onFirstRun();
				else if (previousVersion < currentVersion)
					onUpgrade(previousVersion, currentVersion);
				// Written on every launch; if getPackageInfo throws, this is skipped and the
				// stored value stays as it was.
				ed.putInt("previous_app_version", currentVersion);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			firstRunTime = prefs.getLong("first_run", 0L);
			// Only a launch finding no first_run stores one, so later launches keep the original
			// time.
			if (firstRunTime == 0) {
				firstRunTime = System.currentTimeMillis();	// "now"
				ed.putLong("first_run", firstRunTime);
			}
			// apply writes asynchronously, but the static fields are already updated, so readers
			// in this process see the new values at once.
			ed.apply();
		}
		// clean up files on a background thread
		new Thread( () -> new FileOperations(this, null).clearByName(FileLocations.Default.get(this), "") ).start();
	}

	private boolean isDebuggableBuild() {
		return ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	}

	protected void onFirstRun() {
	}   


	/** Override as appropriate */
	protected void onUpgrade(int previousVersion, int currentVersion) {
	}
	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/** Returns the application object, cast to the class named in the manifest. */
	static public BaseApp getInstance(Context callingContext) throws ClassNotFoundException {
		// Throws ClassNotFoundException if the manifest class cannot be loaded, and
		// ClassCastException if the application object is not of that class or not a BaseApp.
		return (BaseApp) Class.forName(callingContext.getApplicationInfo().className).cast(callingContext.getApplicationContext());
	}

	/**
	 * Adds nothing to LogFlag; it is the declared type of logState and its aliases.
	 */
	static public class LogState extends LogFlag {
	}

	/** The logging switch; isEnabled, isDebug and getValue read the same flag. */
	static public class LogFlag {
		public boolean enabled;
		public boolean isEnabled() { return enabled; }
		public boolean isDebug() { return enabled; }
		public boolean getValue() { return enabled; }
	}
}
