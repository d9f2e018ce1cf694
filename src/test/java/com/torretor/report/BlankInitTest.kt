package com.torretor.report

import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Runs in a sandbox of its own (another instrumentation config), where no test has initialised the library. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.torretor.report.blank"])
class BlankInitTest {

    @Test
    fun blankArgumentsLeaveReportsThrowing() {
        AdReportManager.init(RuntimeEnvironment.getApplication(), EventReceiver.PACKAGE, EventReceiver.KEY, " ")
        assertThrows(IllegalStateException::class.java) { AdReportManager.reportAppStart() }
        assertThrows(IllegalStateException::class.java) { AdReportManager.reportAdShow("unit", "banner") }
    }
}
