/*
 * Builds event payloads and sends them as JSON strings. Each track method puts its own fields into
 * an ext object, pairs it with an action name under data, adds device info under bp from
 * EventUtils.buildDeviceInfo, and passes the serialized string to
 * CustomEventUtils.trackCustomEvent. Only eventAdjust does this on a new background thread; the
 * other methods run on the caller's thread. Every failure is caught and logged, so callers never
 * see an exception. Nothing here calls the Adjust SDK itself.
 */
package com.torretor.report.business.ads

import com.torretor.report.business.helper.EventUtils
import com.torretor.report.utils.CustomEventUtils
import com.torretor.report.utils.LogEx

import org.json.JSONObject

/**
 * 自定义事件上报类
 * 提供统一的事件跟踪功能，通过自定义事件API上报
 */
object AdjustEvent {

    /**
     * 跟踪广告收益
     * @param adUnitId 广告单元ID
     * @param valueMicros 收益值 (微单位)
     */
    fun eventAdjust(adUnitId: String?, valueMicros: Long) {
        // Each revenue event gets a new thread and nothing waits on it, so the method returns
        // before the event is sent, and its order relative to other events is not fixed. A null
        // adUnitId makes the thread end without sending anything.
        Thread {
            if (adUnitId != null) {
                // revenue only appears in the log line; the payload carries the raw valueMicros,
                // e.g. 1500000 for a revenue of 1.5.
                val revenue = valueMicros.toDouble() / 1000000.0
                try {
                    LogEx.logDebug("AdjustEvent", "Track ad revenue: unitId=$adUnitId, revenue=$revenue")

                    // 使用自定义事件API上报广告收益
                    val adUnit = JSONObject().apply {
                        put("ad_unit", adUnitId)
                        put("valueMicros", valueMicros)
                        // The currency code is a constant in every revenue payload.
                        put("currencyCode", "USD")
                    }

                    val extData = JSONObject().apply {
                        put("ext", adUnit)
                        put("action", "ad_price")
                    }

                    // The resulting JSON is
                    // {"data":{"ext":{"ad_unit":…,"valueMicros":…,"currencyCode":"USD"},"action":"ad_price"},"bp":{device
                    // info}}. The other track methods use the same outer shape with a different
                    // ext and action.
                    val customEventData = JSONObject().apply {
                        put("data", extData)
                        put("bp", EventUtils.buildDeviceInfo())
                    }

                    CustomEventUtils.trackCustomEvent(customEventData.toString())

                } catch (e: Exception) {
                    // The failure is swallowed and the thread ends with no retry.
                    LogEx.logDebug("AdjustEvent", "Track ad revenue failed: ${e.message}")
                }
            }
        }.start()
    }

    /**
     * 跟踪应用启动事件
     */
    fun trackAppStart() {
        // Runs on the caller's thread. ext is an empty object because app start has no extra
        // fields.
        try {
            // 使用自定义事件API上报应用启动
            val extData = JSONObject().apply {
                put("ext", JSONObject())
                put("action", "app_start")
            }

            val customEventData = JSONObject().apply {
                put("data", extData)
                put("bp", EventUtils.buildDeviceInfo())
            }

            CustomEventUtils.trackCustomEvent(customEventData.toString())

        } catch (e: Exception) {
            LogEx.logDebug("AdjustEvent", "Track app start failed: ${e.message}")
        }
    }

    /**
     * 跟踪广告展示事件
     * @param adUnitId 广告单元ID
     * @param adType 广告类型
     */
    fun trackAdShow(adUnitId: String, adType: String) {
        try {
            // 使用自定义事件API上报广告展示
            val adUnit = JSONObject().apply {
                put("ad_unit", adUnitId)
                put("ad_type", adType)
            }

            val extData = JSONObject().apply {
                put("ext", adUnit)
                // Show, click and pull events carry the same ext fields, ad_unit and ad_type, and
                // differ only in the action string: ad_show, ad_click or ad_pull.
                put("action", "ad_show")
            }

            val customEventData = JSONObject().apply {
                put("data", extData)
                put("bp", EventUtils.buildDeviceInfo())
            }

            CustomEventUtils.trackCustomEvent(customEventData.toString())

        } catch (e: Exception) {
            LogEx.logDebug("AdjustEvent", "Track ad show failed: ${e.message}")
        }
    }

    /**
     * 跟踪广告点击事件
     * @param adUnitId 广告单元ID
     * @param adType 广告类型
     */
    fun trackAdClick(adUnitId: String, adType: String) {
        try {
            // 使用自定义事件API上报广告点击
            val adUnit = JSONObject().apply {
                put("ad_unit", adUnitId)
                put("ad_type", adType)
            }

            val extData = JSONObject().apply {
                put("ext", adUnit)
                put("action", "ad_click")
            }

            val customEventData = JSONObject().apply {
                put("data", extData)
                put("bp", EventUtils.buildDeviceInfo())
            }

            CustomEventUtils.trackCustomEvent(customEventData.toString())

        } catch (e: Exception) {
            LogEx.logDebug("AdjustEvent", "Track ad click failed: ${e.message}")
        }
    }

    /**
     * 跟踪广告拉取事件
     * @param adUnitId 广告单元ID
     * @param adType 广告类型
     */
    fun trackAdPull(adUnitId: String, adType: String) {
        try {
            // 使用自定义事件API上报广告拉取
            val adUnit = JSONObject().apply {
                put("ad_unit", adUnitId)
                put("ad_type", adType)
            }

            val extData = JSONObject().apply {
                put("ext", adUnit)
                put("action", "ad_pull")
            }

            val customEventData = JSONObject().apply {
                put("data", extData)
                put("bp", EventUtils.buildDeviceInfo())
            }

            CustomEventUtils.trackCustomEvent(customEventData.toString())

        } catch (e: Exception) {
            LogEx.logDebug("AdjustEvent", "Track ad pull failed: ${e.message}")
        }
    }

    /**
     * 跟踪关卡开始事件
     * @param levelId 关卡ID
     * @param levelCount 当前关卡数
     */
    fun trackLevelStart(levelId: String, levelCount: Int) {
        // The keys levelId and level_count are sent exactly as written, so renaming either one
        // changes the JSON that is sent.
        try {
            // 使用自定义事件API上报关卡开始
            val level = JSONObject().apply {
                put("levelId", levelId)
                put("level_count", levelCount)
            }

            val extData = JSONObject().apply {
                put("ext", level)
                put("action", "level_start")
            }

            val customEventData = JSONObject().apply {
                put("data", extData)
                put("bp", EventUtils.buildDeviceInfo())
            }

            CustomEventUtils.trackCustomEvent(customEventData.toString())

        } catch (e: Exception) {
            LogEx.logDebug("AdjustEvent", "Track level start failed: ${e.message}")
        }
    }

    /**
     * 跟踪自定义事件
     * @param eventName 事件名称
     */
    fun trackCustomEvent(eventName: String) {
        // eventName is used unchanged as the action. A caller passing "ad_show" gets the same
        // action as trackAdShow, but with an empty ext and no ad_unit or ad_type.
        try {
            val extData = JSONObject().apply {
                put("ext", JSONObject())
                put("action", eventName)
            }

            val customEventData = JSONObject().apply {
                put("data", extData)
                put("bp", EventUtils.buildDeviceInfo())
            }

            CustomEventUtils.trackCustomEvent(customEventData.toString())

        } catch (e: Exception) {
            // Unlike the other methods, this logs under the CustomEvent tag.
            LogEx.logDebug("CustomEvent", "report CustomEvent failed: ${e.message}")
        }
    }
}
