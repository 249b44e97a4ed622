package com.garvatec.android

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import com.android.billingclient.api.StandInStore
import com.garvatec.android.license.purchase.PurchaseCardBinding
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PurchaseScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun freshStore() {
        StandInStore.clear()
        CachedOwnership.instance = null
    }

    @After fun unpaid() = StandInStore.clear()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun pitchShowsACardPerUpgradeAndTheFlowEndsWithoutAPurchase() {
        val ownership = ChannelCache.getInstance(app)
        idle()
        val intent = Intent("com.garvatec.android.ACTION_SHOW_PITCH")
            .setClassName(app, "com.garvatec.android.PurchaseActivity").putExtra("starting_tab", -9 as Int?)
        val screen = Robolectric.buildActivity(PurchaseActivity::class.java, intent).setup().get()
        idle()
        val area = screen.findViewById<LinearLayout>(R.id.purchase_area)
        val cards = (0 until area.childCount).map { area.getChildAt(it) }.filter { it.findViewById<TextView>(R.id.buy) != null }
            .map { PurchaseCardBinding.bind(it) }
        assertEquals(listOf("Plus", "Premium", "Unlimited"), cards.map { it.label.text.toString() })
        assertEquals(listOf("Renews every 12 months", "Renews every 12 months", "One-time purchase"),
            cards.map { it.period.text.toString() })
        assertEquals(app.getString(R.string.pitch_alarms), cards[1].feature2.text.toString())
        cards[1].buy.performClick()
        idle()
        assertFalse(ownership.isAllowed(-9))
        assertEquals(3, area.childCount - 1)
    }
}
