/*
 * Wraps the vibrator service, looked up once per instance, so callers can ask whether the device
 * can vibrate.
 */
package name.raltelio.common.dialog;

import android.content.Context;
import android.os.Vibrator;

/** The device's vibrator. */
public class DeviceVibrator {
	private final Vibrator vibrator;

	private DeviceVibrator(Context context) {
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public static DeviceVibrator getInstance(Context context) {
		return new DeviceVibrator(context);
	}

	/** @return true when the device can vibrate */
	public boolean hasVibrator() {
		// False also when the service lookup gave null.
		return vibrator != null && vibrator.hasVibrator();
	}
}
