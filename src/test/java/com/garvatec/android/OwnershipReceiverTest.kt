package com.garvatec.android

import android.app.Activity
import android.os.Looper
import android.preference.PreferenceManager
import com.android.billingclient.api.StandInStore
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OwnershipReceiverTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<CachedOwnership.OwnershipEvent>()
    @Subscribe fun onEvent(event: CachedOwnership.OwnershipEvent) { events += event }

    @Before fun freshStore() {
        StandInStore.clear()
        CachedOwnership.instance = null
    }

    @After fun unpaid() = AppSingletons.reset(app)

    @Test
    fun levelChangeReachesOwnershipReceiver() {
        EventBus.getDefault().register(this)
        try {
            // only this test's own call makes the store answer owned
            StandInStore.setOwned("subs", "10_year", System.currentTimeMillis())
            val ownership = ChannelCache.getInstance(app)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(ownership.isAllowed(-9))
            assertFalse(ownership.isLocationCountAllowed(11))
            assertEquals(listOf(10), events.map { e -> (1..20).last { e.allows(it) } })
            // the receiver stored the new level under its hex key
            assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("a", false))
        } finally {
            EventBus.getDefault().unregister(this)
        }
    }

    @Test
    fun purchaseScreenOpensOnTheFeatureAsked() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        OwnershipReceiver.openPurchaseScreen(activity, -9)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("com.garvatec.android.ACTION_SHOW_PITCH", started.action)
        assertEquals(PurchaseActivity::class.java.name, started.component!!.className)
        assertEquals(-9, started.getIntExtra("starting_tab", 0))
    }
}
