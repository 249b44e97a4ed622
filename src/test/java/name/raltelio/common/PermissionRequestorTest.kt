/*
 * Runs PermissionRequestor as an activity with a rationale extra. The rationale dialog it shows
 * then either leads to a location permission request or ends the activity. The first test answers
 * the request by calling onRequestPermissionsResult directly and collects what the activity posts
 * on the default EventBus, using the test object itself as subscriber. The second test cancels the
 * dialog and checks that no request was made.
 */
package name.raltelio.common

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.garvatec.android.AppTestRunner
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class PermissionRequestorTest {
    /**
     * Filled only while this object is registered on the bus, which is just around the result
     * callback.
     */
    private val results = mutableListOf<PermissionResult>()
    @Subscribe fun onEvent(result: PermissionResult) { results += result }

    @Test
    fun promptShowsRationaleRequestsLocationAndPostsTheAnswer() {
        val app = RuntimeEnvironment.getApplication()
        val fine = Manifest.permission.ACCESS_FINE_LOCATION
        // Before any prompt, fine location is not marked as requested.
        assertFalse(PermissionRequestor.isPermissionRequested(app, fine))
        val intent = Intent(app, PermissionRequestor::class.java)
            .putExtra("rationale", app.getString(R.string.location_rationale))
        val controller = Robolectric.buildActivity(PermissionRequestor::class.java, intent).setup()
        val activity = controller.get()
        // Lets the rationale dialog post and show before it is fetched.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Showing the rationale is already enough to mark the permission as requested.
        assertTrue(PermissionRequestor.isPermissionRequested(app, fine))

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(PermissionRequestor.LOCATION_REQUEST_CODE, request.requestCode)
        // Fine and coarse location are requested together, in that order, under the location
        // request code.
        assertEquals(listOf(fine, Manifest.permission.ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())

        // Registered only around the callback, and unregistered in finally, so the default bus
        // holds no test object once the test ends, even if the callback throws.
        EventBus.getDefault().register(this)
        try {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        } finally {
            EventBus.getDefault().unregister(this)
        }
        // Both permissions were granted, yet exactly one event arrives, and it names fine
        // location.
        assertEquals(fine, results.single().permissionName)
        assertEquals(PackageManager.PERMISSION_GRANTED, results.single().result)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cancellingTheRationaleEndsThePromptWithoutRequest() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, PermissionRequestor::class.java).putExtra("rationale", "why")
        val activity = Robolectric.buildActivity(PermissionRequestor::class.java, intent).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The negative button closes the rationale; idling lets the activity finish.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        // A cancelled rationale leaves no permission request on record.
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
        // other permissions get their own request codes
        assertTrue(PermissionRequestor.requestCodeFor(Manifest.permission.CAMERA) != PermissionRequestor.LOCATION_REQUEST_CODE)
    }
}
