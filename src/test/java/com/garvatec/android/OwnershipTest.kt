package com.garvatec.android

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.LinearLayout
import android.widget.TextView
import com.android.billingclient.api.StandInStore
import com.garvatec.android.license.purchase.PurchaseCardBinding
import com.garvatec.android.widget.ResizableClockWidget
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class OwnershipTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<CachedOwnership.OwnershipEvent>()
    @Subscribe fun onEvent(event: CachedOwnership.OwnershipEvent) { events += event }

    @After fun unpaid() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun purchaseScreenPitchesTheUpgradesAndAnOwnedItemReachesOwnershipReceiver() {
        val ownership = ChannelCache.getInstance(app)
        idle()
        // a screen that lacks alarms (-9) opens the purchase screen on that feature
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        OwnershipReceiver.openPurchaseScreen(host, -9)
        val pitch = shadowOf(host).nextStartedActivity
        assertEquals("com.garvatec.android.ACTION_SHOW_PITCH", pitch.action)
        val screen = Robolectric.buildActivity(PurchaseActivity::class.java, pitch).setup().get()
        idle()
        val area = screen.findViewById<LinearLayout>(R.id.purchase_area)
        val cards = (0 until area.childCount).map { area.getChildAt(it) }.filter { it.findViewById<TextView>(R.id.buy) != null }
            .map { PurchaseCardBinding.bind(it) }
        assertEquals(listOf("Plus", "Premium", "Unlimited"), cards.map { it.label.text.toString() })
        assertEquals(listOf("XXX 0.00", "XXX 0.00", "XXX 0.00"), cards.map { it.price.text.toString() })
        assertEquals(listOf("Renews every 12 months", "Renews every 12 months", "One-time purchase"),
            cards.map { it.period.text.toString() })
        assertEquals(listOf(R.string.pitch_from_5, R.string.pitch_locations_10, R.string.pitch_alarms).map { app.getString(it) },
            listOf(cards[1].feature0, cards[1].feature1, cards[1].feature2).map { it.text.toString() })
        // the first card that brings alarms is the one marked
        assertEquals(app.getColor(R.color.purchase_card_highlight), cards[1].card.cardBackgroundColor.defaultColor)

        // the stand-in store is unpaid: the flow ends without a purchase and alarms stay locked
        cards[1].buy.performClick()
        idle()
        assertFalse(ownership.isAllowed(-9))
        assertEquals(3, area.childCount - 1)

        // only this test's own call makes the store answer owned; the next check finds level 10
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(5, ComponentName(app, ResizableClockWidget::class.java))
        EventBus.getDefault().register(this)
        StandInStore.setOwned("subs", "10_year")
        OwnershipChecker.refresh(app)
        idle()
        assertTrue(ownership.isAllowed(-4) && ownership.isAllowed(-5) && ownership.isAllowed(-9))
        assertTrue(ownership.isLocationCountAllowed(10))
        assertFalse(ownership.isLocationCountAllowed(11))
        assertEquals(listOf(10), events.map { e -> (1..20).last { e.allows(it) } })
        // OwnershipReceiver stored the level under its hex key and refreshes the widgets off the main thread
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("a", false))
        val end = System.currentTimeMillis() + 5000
        while (shadowOf(app).broadcastIntents.none { it.action == "app.terratime.action.CLOCK_WIDGET_UPDATE" }
            && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "app.terratime.action.CLOCK_WIDGET_UPDATE" })
    }

    @Test
    fun levelComesFromTheItemCodeNumber() {
        assertEquals(5, CachedOwnership.levelOf("5_year"))
        assertEquals(10, CachedOwnership.levelOf("10_year"))
        assertEquals(Int.MAX_VALUE - 1, CachedOwnership.levelOf("n_lifetime"))
        assertEquals(Int.MAX_VALUE - 1, CachedOwnership.levelOf("upgrade"))
        assertEquals(Int.MAX_VALUE, CachedOwnership.levelOf("play"))
        assertEquals(0, CachedOwnership.levelOf("pro_year"))
        // an owned 5-level subscription, remembered from an earlier run, counts before the store answers
        name.raltelio.common.BaseChannel.putCached(app, "widget_hash_" + "5_year".hashCode() + 12,
            System.currentTimeMillis() - 86400000L)
        CachedOwnership.instance = null // the cache reads remembered items when built; the app's start built one before
        val ownership = ChannelCache.getInstance(app)
        assertTrue(ownership.isAllowed(5))
        assertFalse(ownership.isAllowed(6))
    }

    @Test
    fun unpaidStoreKeepsEveryGateAtTheFreeLevel() {
        val ownership = ChannelCache.getInstance(app)
        idle()
        // level 3 at least: three places, no more
        assertTrue(ownership.isLocationCountAllowed(3))
        assertFalse(ownership.isLocationCountAllowed(4))
        assertFalse(ownership.isAllowed(-4))      // ads and cross-promotion stay
        assertFalse(ownership.isOwned(-5))        // no online imagery
        assertFalse(Licensing.get(app).hasFeature(-9))   // no alarms
        // asking again (as the main screen does on every start) changes nothing
        OwnershipChecker.refresh(app)
        idle()
        assertFalse(TerraTimeOwnership.getInstance(app).isAllowed(-4))
    }
}
