package com.torretor.report.business.ads

import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustEvent

object EventAdjustReport {

    private const val TAG = "MyAdTrackingSDK"

    /**
     * 上报 Adjust 事件（根据 token 和 adUnitId）
     * @param eventToken 事件 token
     * @param adUnit 广告单元 ID
     * @param value 收益金额（大于 0 时才设置收益）
     */
    @JvmStatic
    fun ReportAdjustEvent(eventToken: String, adUnit: String, value: Double) {
        try {
            val adjustEvent = AdjustEvent(eventToken).apply {
                // 添加回调参数
                addCallbackParameter("ad_unit", adUnit)
                // 如果有收益，也可以设置收益
                if (value > 0.0) {
                    setRevenue(value, "USD")
                }
            }
            Adjust.trackEvent(adjustEvent)
            Log.d(TAG, "直接 Adjust 事件上报成功: $eventToken")
        } catch (e: Exception) {
            Log.e(TAG, "直接 Adjust 事件上报失败: ${e.message}", e)
        }
    }

    /**
     * 单独上报 AdjustAdRevenue 事件
     * @param eventToken 事件 token
     * @param adUnit 广告单元 ID
     * @param revenue 收益（USD）
     */
    @JvmStatic
    fun ReportAdjustAdRevenue(eventToken: String, adUnit: String, revenue: Double) {
        try {
            Log.d(TAG, "开始上报 AdjustAdRevenue: eventToken=$eventToken, adUnit=$adUnit, revenue=$revenue")

            // 使用 "applovin_max_sdk" 作为广告源
            val adjustAdRevenue = AdjustAdRevenue("applovin_max_sdk").apply {
                setRevenue(revenue, "USD")  // 设置收益和货币
                addCallbackParameter("ad_unit", adUnit)
                addCallbackParameter("event_token", eventToken)
                addCallbackParameter("ad_type", "interstitial")
            }
            Adjust.trackAdRevenue(adjustAdRevenue)
            Log.d(TAG, "AdjustAdRevenue 上报调用完成: revenue=$revenue USD, network=applovin_max_sdk, eventToken=$eventToken")

        } catch (e: Exception) {
            Log.e(TAG, "AdjustAdRevenue 上报失败: ${e.message}", e)
            e.printStackTrace()
        }
    }
}
