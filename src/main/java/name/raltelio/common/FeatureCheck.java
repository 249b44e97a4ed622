/*
 * Answers whether the device has a feature, applying fixed answers for particular devices before
 * asking PackageManager. hasFeature checks Nook, BlackBerry, one Archos product and emulator cases
 * in turn; only on non-emulators does it reach the reflective hasSystemFeature call, whose Method
 * is looked up once at class load. The PackageManager is cached in a static field on first use.
 */
package name.raltelio.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Method;

/** Feature checks via PackageManager.hasSystemFeature, with overrides
 * for devices and emulators that report features incorrectly.
 */
public class FeatureCheck {
	private static PackageManager packageManager;
	static private Method hasSystemFeatureMethod;
	static {
		try {
			hasSystemFeatureMethod = PackageManager.class
					.getMethod("hasSystemFeature", String.class);
		} catch (NoSuchMethodException nsme) {
			hasSystemFeatureMethod = null;
		}
	}

	static public boolean hasFeature(Context context, String androidFeature) {
		if ( BaseApp.isNook ) {
			// On a Nook each listed feature reports missing, except network location on API 14 and
			// later.
			if ( androidFeature.equals("android.hardware.camera")
					|| androidFeature.equals("android.hardware.location")
					|| androidFeature.equals("android.hardware.location.gps")
					|| androidFeature.equals("android.hardware.location.network")
					|| androidFeature.equals("android.hardware.bluetooth")
					|| androidFeature.equals("android.hardware.telephony")
					|| androidFeature.equals("android.hardware.telephony.cdma")
					|| androidFeature.equals("android.hardware.telephony.gsm") )
				return BaseApp.isNookApi14 && androidFeature.equals("android.hardware.location.network");
		}
		if ( BaseApp.isBlackBerry ) {
			if ( androidFeature.equals("android.hardware.location.network") )
				return false;
		}
		if(Build.PRODUCT.equals("Archos 70 Internet Tablet")) {
			if ( androidFeature.equals("android.hardware.location.gps")
					|| androidFeature.equals("android.hardware.sensor.compass") )
				return false;
		}
		// Emulators get true for any feature not named here, because the PackageManager branch
		// sits in the else.
		if ( BaseApp.isEmulator ) {
			if ( androidFeature.equals("android.hardware.sensor.compass") )
				return false;
			if ( androidFeature.equals("android.hardware.location.network")
					|| androidFeature.equals("android.hardware.location.gps") )
				return true;
		}
		else {
			if (BaseApp.isAmazonApi14 && androidFeature.equals("android.hardware.location.network"))
				return true;
			// passive is answered from the SDK level alone: true from API 8 on.
			if (androidFeature.equals("passive"))
				return BaseApp.sdkVersion >= 8;
			if (hasSystemFeatureMethod != null) {
				try {
					if (packageManager == null)
						packageManager = context.getPackageManager();
					// Any exception from reflection, including one thrown inside hasSystemFeature,
					// is reported below as the feature being absent.
					Boolean has = (Boolean) hasSystemFeatureMethod.invoke(
							packageManager, androidFeature);
					return has;
				}
				catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		// Reached on emulators, by any feature the device rules above don't decide, and on other
		// devices when hasSystemFeature was not found by reflection.
		return true; // assume supported
	}
}
