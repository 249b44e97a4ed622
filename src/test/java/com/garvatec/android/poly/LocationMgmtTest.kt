/*
 * Tests the clock management screen: rows shown in display order, a drag that reorders the rows
 * and saves the new order, a tap that opens the editor, and a delete confirmed in the editor. The
 * clocks are cleared before and after the test, so only the two added clocks are listed.
 * savedOrder reads the names back in the order storage returns them.
 */
package com.garvatec.android.poly

import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.garvatec.android.AppTestRunner
import com.garvatec.android.R
import name.raltelio.common.geo.LocationUtils
import name.raltelio.common.geo.NamedPlace
import com.garvatec.android.poly.PlacesTesting.waitFor
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class LocationMgmtTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun noClocks() = PlacesTesting.clearClocks(app)

    @After
    fun dropClocks() {
        PlacesTesting.clearClocks(app)
    }

    /**
     * Every place sits at 0,0; only the name, the zone and the display order matter here.
     */
    private fun addClock(name: String, zone: String, order: Long) =
        FixedZone(app, null, zone, NamedPlace(name, LocationUtils.createLocation(0.0, 0.0, "test")))
            .apply { displayOrder = order; save(app) }.clockId!!

    /**
     * Reads placename row by row until moveToNext returns false, which gives the names in the
     * order queryAllZones returns them. use closes the cursor.
     */
    private fun savedOrder(): List<String?> = UserDatabase.getInstance(app).queryAllZones().use { c ->
        generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow("placename")) else null }.toList()
    }

    @Test
    fun dragReordersAndSavesTapEditsDeleteRemoves() {
        val paris = addClock("Paris", "Europe/Paris", 1)
        addClock("Lima", "America/Lima", 2)
        val controller = Robolectric.buildActivity(LocationMgmtActivity::class.java).setup()
        val activity = controller.get()
        val list = activity.findViewById<RecyclerView>(android.R.id.list)
        // measure(0, 0) passes UNSPECIFIED specs with size 0, and layout then gives the list
        // 1000×2000 px.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // The toolbar's add icon is a placeholder that shows on the white toolbar.
        val add = shadowOf(activity).optionsMenu.findItem(R.id.menu_add_submenu).icon as android.graphics.drawable.GradientDrawable
        // Compares the icon's fill color with white. color is nullable, and the !! fails the test
        // if it is unset.
        assertTrue(add.color!!.defaultColor != android.graphics.Color.WHITE)
        waitFor { list.childCount == 2 }
        assertEquals("Paris", list.getChildAt(0).findViewById<TextView>(R.id.label).text.toString())

        // Drag Paris by its handle below Lima; the new order is saved when the row is put down.
        val first = list.findViewHolderForAdapterPosition(0)!!
        val second = list.findViewHolderForAdapterPosition(1)!!
        val now = SystemClock.uptimeMillis()
        first.itemView.findViewById<android.view.View>(R.id.handle)
            .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // A TouchCallback built on the list's adapter: onMove swaps the two rows, and clearView
        // ends the drag, which is where the order is written.
        val callback = DragSupport.TouchCallback(list.adapter as LocationMgmtAdapter)
        callback.onMove(list, first, second)
        callback.clearView(list, first)
        assertEquals(listOf("Lima", "Paris"), savedOrder())

        // A tap on a row opens the place editor for that clock.
        waitFor { list.childCount == 2 }
        // After the drag, position 1 holds Paris.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val edit = shadowOf(activity).nextStartedActivity
        assertEquals(EditClockDialog::class.java.name, edit.component?.className)
        // The clock's id travels as the int extra clock_luid. The default -1 would fail the
        // comparison with Paris's id.
        assertEquals(paris, edit.getIntExtra("clock_luid", -1))

        // Delete from the editor, confirmed in its dialog: the clock is gone and the list follows.
        val editor = Robolectric.buildActivity(EditClockDialog::class.java, edit).setup().get()
        editor.findViewById<android.view.View>(R.id.delete_place).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until the list shows one row before storage is checked.
        waitFor { list.adapter?.itemCount == 1 }
        assertNull(UserDatabase.getInstance(app).loadZone(app, paris))
        assertEquals(listOf("Lima"), savedOrder())
        // Confirming the delete also finishes the editor.
        assertTrue(editor.isFinishing)
    }
}
