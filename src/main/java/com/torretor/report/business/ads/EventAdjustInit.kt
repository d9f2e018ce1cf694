/*
 * Sets up the Adjust SDK and turns its attribution results into stored channel state and a
 * reported event. initAdjust registers this object for both the attribution-read and
 * attribution-changed callbacks. Either callback goes through handleAttributionResult, which marks
 * the channel as ready, classifies the user as channel or organic from the network name, saves
 * both to SharedPrefsManager and sends an adjust_attribution event. The static getters then read
 * back what was stored. initAdjust does not check AdReportManager's init state.
 */
package com.torretor.report.business.ads

import android.content.Context
import android.util.Log

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.adjust.sdk.OnAttributionChangedListener
import com.adjust.sdk.OnAttributionReadListener
import com.torretor.report.GlobalConfig
import com.torretor.report.business.helper.EventUtils
import com.torretor.report.utils.LogEx
import com.torretor.report.utils.SharedPrefsManager

import kotlin.jvm.JvmStatic

import org.json.JSONObject

/**
 * 广告归因追踪
 * 提供 Adjust 初始化和归因结果处理功能
 */
object EventAdjustInit : OnAttributionChangedListener, OnAttributionReadListener {

    private const val TAG = "MyAdTrackingSDK"
    private const val ADJUST_TIMEOUT = 10000L // 10秒超时

    private var isCallbackTriggered = false

    /**
     * 初始化 Adjust SDK
     * @param context Application 上下文
     * @param appToken Adjust 应用 Token
     * @param isProduction 是否为生产环境
     */
    @JvmStatic
    fun initAdjust(context: Context, appToken: String,isProduction: Boolean) {
        // Calls SharedPrefsManager.init itself instead of relying on AdReportManager.init. Any
        // exception during setup is logged and swallowed.
        try {
            // 初始化 SharedPrefsManager
            SharedPrefsManager.init(context)
            
            GlobalConfig.ADJUST_APP_TOKEN = appToken
            
            // When isProduction is false, the sandbox environment is used.
            val environment = if(isProduction) AdjustConfig.ENVIRONMENT_PRODUCTION else AdjustConfig.ENVIRONMENT_SANDBOX
            Log.d(TAG, "开始初始化 Adjust SDK: appToken=$appToken, environment=$environment")
            
            val adjustConfig = AdjustConfig(context, appToken, environment)
            adjustConfig.setLogLevel(LogLevel.INFO)
            adjustConfig.setOnAttributionChangedListener(this)

            // Attribution is requested after initSdk, which the SDK needs before it answers. Its
            // result comes back through onAttributionRead, and later changes come through
            // onAttributionChanged, which is set on the config. So handleAttributionResult can run
            // more than once, and each run sends another attribution event.
            Adjust.initSdk(adjustConfig)
            Adjust.getAttribution(this)

            Log.d(TAG, "Adjust SDK 初始化成功")
            
        } catch (e: Exception) {
            Log.e(TAG, "Adjust SDK 初始化失败: ${e.message}", e)
        }
    }

    /**
     * Adjust 归因变化回调
     */
    override fun onAttributionChanged(attribution: AdjustAttribution) {
        LogEx.logDebug(TAG, "Adjust归因回调: network=${attribution.network}")
        handleAttributionResult(attribution)
    }

    /**
     * Adjust 归因读取回调
     */
    override fun onAttributionRead(attribution: AdjustAttribution) {
        LogEx.logDebug(TAG, "Adjust归因读取回调: network=${attribution.network}")
        handleAttributionResult(attribution)
    }

    /**
     * 处理归因结果
     */
    private fun handleAttributionResult(attribution: AdjustAttribution?) {
        // 设置渠道配置已加载
        SharedPrefsManager.setIsChannelReady(true)

        // 获取渠道信息
        val channel = attribution?.network
        // The channel-ready flag has already been set to true, even when attribution is null. A
        // null network means an organic user. A network containing "organic" in any case, e.g.
        // "organic_search", is also organic. Any other non-null network counts as a channel user.
        val isChannelUser = channel != null &&
                !channel.contains("Organic", ignoreCase = true)

        // 保存到 SharedPreferences
        SharedPrefsManager.setIsChannelUser(isChannelUser)
        // A null network is stored as "Organic", so the getters' own fallback is not needed after
        // a callback has run.
        SharedPrefsManager.setChannelNetwork(channel ?: "Organic")

        LogEx.logDebug(TAG, "渠道用户判断结果: isChannelUser=$isChannelUser, network=$channel")

        // 上报归因结果
        reportAttributionResult(isChannelUser, channel)
    }

    /**
     * 上报归因结果
     */
    private fun reportAttributionResult(isChannelUser: Boolean, channel: String?) {
        // Sends through EventUtils.sendCustomEvent, not the CustomEventUtils path that AdjustEvent
        // uses, but builds the same data/ext/action/bp shape. channel_type is derived from
        // is_channel_user: true gives "channel" and false gives "organic".
        try {
            val attribution = JSONObject().apply {
                put("attribution", channel ?: "Organic")
                put("is_channel_user", isChannelUser)
                put("channel_type", if (isChannelUser) "channel" else "organic")
            }

            val extData = JSONObject().apply {
                put("ext", attribution)
                put("action", "adjust_attribution")
            }

            val customEventData = JSONObject().apply {
                put("data", extData)
                put("bp", EventUtils.buildDeviceInfo())
            }

            EventUtils.sendCustomEvent(customEventData.toString())

            // "Success" here only means sendCustomEvent returned without throwing.
            LogEx.logDebug(TAG, "归因结果上报成功: $attribution")

        } catch (e: Exception) {
            LogEx.logError(TAG, "上报归因结果失败: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 检查是否是渠道用户
     * @return true表示渠道用户，false表示自然用户
     */
    @JvmStatic
    fun isChannelUser(): Boolean {
        // Reads the same stored values as AdReportManager's accessors. @JvmStatic lets Java
        // callers use these as static methods.
        return SharedPrefsManager.isChannelUser()
    }

    /**
     * 获取渠道信息
     * @return 渠道名称
     */
    @JvmStatic
    fun getChannelNetwork(): String {
        return SharedPrefsManager.getChannelNetwork() ?: "Organic"
    }

    /**
     * 检查渠道配置是否已加载
     * @return true表示配置已加载
     */
    @JvmStatic
    fun isChannelReady(): Boolean {
        // Within this code, only handleAttributionResult sets the ready flag to true. Before any
        // callback runs, its value comes from whatever SharedPrefsManager holds, such as the
        // defaults written by resetToDefaults.
        return SharedPrefsManager.isChannelReady()
    }
}
