/*
 * Tests of the helpers on their own, with setUp pointing GlobalConfig at EventReceiver instead of
 * running a full init. They cover the diagnostics posts, doPost's answer to a status other than
 * 200, and AESHelper's round trip. They also cover how AESHelper handles bodies it cannot decrypt
 * and calls from several threads, and the state SharedPrefsManager keeps and clears.
 */
package com.torretor.report

import com.torretor.report.business.helper.AESHelper
import com.torretor.report.business.helper.NewComUtils
import com.torretor.report.utils.EventReportTester
import com.torretor.report.utils.SharedPrefsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    @Before
    fun setUp() {
        EventReceiver.configure()
    }

    @Test
    fun diagnosticsPostANetworkCheckAndAnEncryptedTestEvent() {
        // NewComUtils.context is lateinit, so it is set before the diagnostics run.
        NewComUtils.init(RuntimeEnvironment.getApplication())
        EventReportTester.runAllTests()
        // The network check is posted to the bare URL. Its JSON and the test event's JSON carry
        // their fields at the top level, not under data.
        val check = EventReceiver.await { it.optString("test") == "network" }
        assertEquals("/", check.uri)
        val event = EventReceiver.await { it.optString("action") == "test_event" }
        assertFalse(event.body.startsWith("{"))
        assertEquals("test_value", event.json.getJSONObject("ext").getString("test_param"))

        val report = EventReportTester.generateTestReport()
        assertTrue(report, report.contains("Package: ${EventReceiver.PACKAGE}"))
        assertTrue(report, report.contains("URL: ${EventReceiver.url}"))
    }

    @Test
    fun doPostGivesNullForAnAnswerOtherThan200() {
        // EventReceiver is one object shared by all tests, so the status goes back to 200 in
        // finally even when the assertion fails.
        EventReceiver.status = 500
        try {
            assertNull(NewComUtils.doPost(EventReceiver.url, "{}"))
        } finally {
            EventReceiver.status = 200
        }
    }

    @Test
    fun payloadsRoundTripAndTamperedOnesComeBackUnchanged() {
        val json = """{"data":{"action":"x"}}"""
        val encrypted = AESHelper.encrypt(json)
        assertNotEquals(json, encrypted)
        assertEquals(json, AESHelper.decrypt(encrypted))

        // Swapping the character at index 20 between A and B always changes it. decrypt then gives
        // the text back as it came instead of throwing, which EventReceiver.await relies on for
        // plain posts.
        val tampered = encrypted.replaceRange(20, 21, if (encrypted[20] == 'A') "B" else "A")
        assertEquals(tampered, AESHelper.decrypt(tampered))
    }

    @Test
    fun reportsEncryptedOnSeveralThreadsEachDecryptToTheirOwnPayload() {
        val payloads = (0 until 2000).map { """{"data":{"action":"event_$it"}}""" }
        val encrypted = arrayOfNulls<String>(payloads.size)
        // Thread k encrypts indexes k, k+4, k+8 and so on, so each slot is written by only one
        // thread. join makes those writes visible before the checks.
        val threads = (0 until 4).map { first ->
            Thread { for (i in first until payloads.size step 4) encrypted[i] = AESHelper.encrypt(payloads[i]) }
        }
        threads.forEach { it.start() }
        threads.forEach { it.join() }
        payloads.forEachIndexed { i, json -> assertEquals(json, AESHelper.decrypt(encrypted[i]!!)) }
    }

    @Test
    fun storedStateIsKeptAndCleared() {
        SharedPrefsManager.init(RuntimeEnvironment.getApplication())
        SharedPrefsManager.setInitialized(true)
        SharedPrefsManager.setAdjustToken("token-1")
        SharedPrefsManager.setNetworkType("wifi")
        SharedPrefsManager.setLastAppStartTime(1234L)
        // The count reads 2 after these two increments. clear brings it back to 0, along with the
        // flag and the token.
        SharedPrefsManager.incrementAppStartCount()
        SharedPrefsManager.incrementAppStartCount()
        assertTrue(SharedPrefsManager.isInitialized())
        assertEquals("token-1", SharedPrefsManager.getAdjustToken())
        assertEquals("wifi", SharedPrefsManager.getNetworkType())
        assertEquals(1234L, SharedPrefsManager.getLastAppStartTime())
        assertEquals(2, SharedPrefsManager.getAppStartCount())

        SharedPrefsManager.clear()
        assertFalse(SharedPrefsManager.isInitialized())
        assertNull(SharedPrefsManager.getAdjustToken())
        assertEquals(0, SharedPrefsManager.getAppStartCount())
    }
}
