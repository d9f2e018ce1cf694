/*
 * Robolectric tests of AdReportManager's public calls, judged by what reaches EventReceiver. Each
 * test makes a report, awaits the matching post by its action, and compares the decrypted JSON's
 * path or ext fields, or reads back the stored channel state. setUp initialises the library
 * against the receiver before each test.
 */
package com.torretor.report

import com.adjust.sdk.AdjustAttribution
import com.torretor.report.business.ads.EventAdjustInit
import com.torretor.report.utils.SharedPrefsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdReportManagerTest {

    @Before
    fun setUp() {
        EventReceiver.initLibrary()
        // Takes one app_start post off the shared queue. This is the one this init sends, unless
        // an earlier one is still waiting.
        EventReceiver.awaitAction("app_start")
    }

    @Test
    fun initPostsAnEncryptedAppStartToThePackageEndpoint() {
        EventReceiver.initLibrary()
        val post = EventReceiver.awaitAction("app_start")
        // Init posts to the receiver's URL with the path exampsp and the package as the pkg query.
        // A body that does not open with a brace is the encrypted form, which await decrypted to
        // get json.
        assertEquals("/exampsp?pkg=com.example.app", post.uri)
        assertFalse(post.body.startsWith("{"))
        assertEquals("android", post.json.getJSONObject("bp").getString("com.example.app_13"))
    }

    @Test
    fun adRevenueIsPostedInMicros() {
        AdReportManager.reportAdRevenue("unit-r", 1.5)
        val ext = EventReceiver.awaitAction("ad_price").ext
        assertEquals("unit-r", ext.getString("ad_unit"))
        // 1.5 becomes 1,500,000, because the revenue goes out in micros as a whole number. The
        // currency is USD.
        assertEquals(1_500_000L, ext.getLong("valueMicros"))
        assertEquals("USD", ext.getString("currencyCode"))
    }

    @Test
    fun adShowClickAndPullCarryUnitAndType() {
        AdReportManager.reportAdShow("unit-s", "banner")
        AdReportManager.reportAdClick("unit-c", "native")
        AdReportManager.reportAdPull("unit-p", "reward")
        // awaitAction leaves posts that don't match in the queue, so the three posts can arrive in
        // any order.
        for ((action, unit, type) in listOf(
            Triple("ad_show", "unit-s", "banner"),
            Triple("ad_click", "unit-c", "native"),
            Triple("ad_pull", "unit-p", "reward"))) {
            val ext = EventReceiver.awaitAction(action).ext
            assertEquals(unit, ext.getString("ad_unit"))
            assertEquals(type, ext.getString("ad_type"))
        }
    }

    @Test
    fun levelStartCarriesLevelIdAndCount() {
        AdReportManager.reportLevelStart("level-7", 7)
        val ext = EventReceiver.awaitAction("level_start").ext
        assertEquals("level-7", ext.getString("levelId"))
        assertEquals(7, ext.getInt("level_count"))
    }

    @Test
    fun customEventUsesTheNameAsActionWithEmptyExt() {
        AdReportManager.reportCustomEvent("tutorial_done")
        // The name alone becomes the action, and ext is an empty object.
        assertEquals(0, EventReceiver.awaitAction("tutorial_done").ext.length())
    }

    @Test
    fun appStartCanBeReportedAgain() {
        AdReportManager.reportAppStart()
        assertEquals(0, EventReceiver.awaitAction("app_start").ext.length())
    }

    @Test
    fun channelStateFollowsAttributionAndReset() {
        // A network that is not organic marks the user as a channel user and as ready, and keeps
        // the network name. The reset brings back not-channel, not-ready and Organic, read here
        // through both AdReportManager and EventAdjustInit.
        EventAdjustInit.onAttributionChanged(AdjustAttribution().apply { network = "Facebook Installs" })
        assertTrue(AdReportManager.isChannelUser())
        assertTrue(AdReportManager.isChannelReady())
        assertEquals("Facebook Installs", AdReportManager.getChannelNetwork())

        AdReportManager.resetChannelConfigToDefaults()
        assertFalse(AdReportManager.isChannelUser())
        assertFalse(EventAdjustInit.isChannelReady())
        assertEquals("Organic", EventAdjustInit.getChannelNetwork())
    }

    @Test
    fun storedAttributionSurvivesInitAndAnIncompleteStoreGetsDefaults() {
        // Init reads back attribution that was stored before it. A store missing is_channel_ready
        // is treated as incomplete, and init falls back to not-channel and Organic.
        EventAdjustInit.onAttributionChanged(AdjustAttribution().apply { network = "Google Ads" })
        EventReceiver.initLibrary()
        assertTrue(AdReportManager.isChannelUser())
        assertEquals("Google Ads", AdReportManager.getChannelNetwork())

        // commit writes synchronously, so the next init already sees that the key is gone.
        SharedPrefsManager.getPrefsForInit()!!.edit().remove("is_channel_ready").commit()
        EventReceiver.initLibrary()
        assertFalse(AdReportManager.isChannelUser())
        assertEquals("Organic", AdReportManager.getChannelNetwork())
    }
}
