package name.raltelio.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks for location permission from anywhere: started with the "rationale" extra, it shows the
 * rationale, makes the request and posts the answer as a {@link PermissionResult} on the EventBus.
 * The static helpers do the same on an activity the caller already has; that activity's
 * onRequestPermissionsResult gets the answer.
 */
public class PermissionRequestor extends AppCompatActivity {
	public static final int LOCATION_REQUEST_CODE = 1;
	private static final String MARK_PREFIX = "prompted_";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity already has its request pending.
		if (savedInstanceState == null)
			showRationaleAndRequest(this, getIntent().getStringExtra("rationale"));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An interrupted request delivers empty arrays
		if (permissions.length > 0 && grantResults.length > 0)
			EventBus.getDefault().post(new PermissionResult(permissions[0], grantResults[0]));
		finish();
	}

	/** The request code used for permission: one for location (fine or coarse), one per other permission. */
	public static int requestCodeFor(String permission) {
		if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)
				|| Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission))
			return LOCATION_REQUEST_CODE;
		// FragmentActivity takes only the lower 16 bits of a request code.
		return 2 + (permission.hashCode() & 0x7ff0);
	}

	/** Whether a prompt for permission has been shown before. */
	public static boolean isRequestMarked(SharedPreferences prefs, String permission) {
		return prefs.getBoolean(MARK_PREFIX + permission, false);
	}

	public static boolean isPermissionRequested(Context context, String permission) {
		return isRequestMarked(PreferenceManager.getDefaultSharedPreferences(context), permission);
	}

	private static void markRequest(Context context, String permission) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(MARK_PREFIX + permission, true).apply();
	}

	public static void showRationaleAndRequest(Activity activity, String rationale) {
		showRationaleAndRequest(activity, rationale, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** Shows the rationale; OK makes the request, cancel drops it. */
	public static void showRationaleAndRequest(final Activity activity, String rationale, final String permission) {
		markRequest(activity, permission);
		new AlertDialog.Builder(activity)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> request(activity, permission))
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
				.setOnCancelListener(dialog -> {
					if (activity instanceof PermissionRequestor)
						activity.finish();
				})
				.show();
	}

	/** Shows the rationale first only when the system says it is due (after an earlier refusal). */
	public static void requestWithRationale(Activity activity, String rationale, String permission) {
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
			showRationaleAndRequest(activity, rationale, permission);
		else
			request(activity, permission);
	}

	private static void request(Activity activity, String permission) {
		markRequest(activity, permission);
		// From API 31 fine location is granted only when asked together with coarse.
		String[] permissions = Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)
				? new String[]{permission, Manifest.permission.ACCESS_COARSE_LOCATION}
				: new String[]{permission};
		ActivityCompat.requestPermissions(activity, permissions, requestCodeFor(permission));
	}
}
