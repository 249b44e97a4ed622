package com.garvatec.android

import android.app.Application
import android.os.Looper
import com.android.billingclient.api.StandInStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OwnershipTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun freshStore() {
        StandInStore.clear()
        CachedOwnership.instance = null
    }

    @After fun unpaid() = StandInStore.clear()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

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
