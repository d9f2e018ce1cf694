/*
 * Holds mutable process-wide settings, filled by AdReportManager.init and
 * EventAdjustInit.initAdjust.
 */
package com.torretor.report

object GlobalConfig {
    var PACKAGE_NAME: String = ""
    var KEY_AES: String = ""
    var URL_EVENT: String = ""
    var ADJUST_APP_TOKEN: String = ""
}
