/*
 * Entry point for the event-reporting library: init checks its three string arguments, prepares
 * shared preferences and channel defaults, stores the values in GlobalConfig, initializes
 * NewComUtils and then sends an app-start event. Every report method calls checkInitialized first
 * and then passes its arguments to AdjustEvent, so init must finish its setup without throwing
 * before any report is made. The channel accessors at the end read SharedPrefsManager directly and
 * do not depend on init.
 */
package com.torretor.report

import android.content.Context

import com.torretor.report.business.ads.AdjustEvent
import com.torretor.report.business.helper.NewComUtils
import com.torretor.report.utils.EventReportTester
import com.torretor.report.utils.LogEx
import com.torretor.report.utils.SharedPrefsManager

object AdReportManager {

    /**
     * Only init sets this, and only after SharedPrefsManager, the channel defaults, GlobalConfig
     * and NewComUtils are all set up; nothing here sets it back to false.
     */
    private var isInitialized = false

    /**
     * Blank arguments are collected and logged together before returning early, so isInitialized
     * stays false and later report calls throw IllegalStateException. Only the key's length is
     * logged, never its value.
     */
    fun init(context: Context, packageName: String, keyAes: String, urlEvent: String) {
        LogEx.logDebug("AdReportManager", "=== 开始初始化事件上报库 ===")
        LogEx.logDebug("AdReportManager", "Package Name: $packageName")
        LogEx.logDebug("AdReportManager", "Event URL: $urlEvent")
        LogEx.logDebug("AdReportManager", "AES Key Length: ${keyAes.length}")
        
        // 校验参数
        val errors = mutableListOf<String>()
        
        if (packageName.isBlank()) {
            errors.add("Package Name为空")
        }
        
        if (keyAes.isBlank()) {
            errors.add("AES Key为空")
        }
        
        if (urlEvent.isBlank()) {
            errors.add("Event URL为空")
        }
        
        // 输出校验结果
        if (errors.isNotEmpty()) {
            LogEx.logError("AdReportManager", "初始化参数问题:")
            errors.forEach { error ->
                LogEx.logError("AdReportManager", "- $error")
            }
            return
        }
        
        // The order of steps matters: SharedPrefsManager must be initialized before
        // setChannelConfigDefaults reads it, and isInitialized must be true before reportAppStart,
        // whose checkInitialized would throw otherwise. Exceptions from any step are caught below
        // and not rethrown.
        try {
            // 初始化SharedPrefsManager
            SharedPrefsManager.init(context)

            // 在SDK初始化之前，设置渠道配置默认值（如果SharedPrefsManager已初始化）
            setChannelConfigDefaults()

            // 设置全局配置
            GlobalConfig.PACKAGE_NAME = packageName
            GlobalConfig.KEY_AES = keyAes
            GlobalConfig.URL_EVENT = urlEvent
            
            LogEx.logDebug("AdReportManager", "全局配置设置完成")
            LogEx.logDebug("AdReportManager", "渠道配置默认值: ${SharedPrefsManager.getDefaultValues()}")

            // 初始化NewComUtils
            NewComUtils.init(context)

            LogEx.logDebug("AdReportManager", "NewComUtils初始化完成")

            // Adjust SDK需要外部初始化
            isInitialized = true
            LogEx.logDebug("AdReportManager", "=== 事件上报库初始化完成 ===")

            // Test the configuration
            EventReportTester.testConfiguration()

            // 初始化完成后立即上报应用启动事件
            reportAppStart()
            
        } catch (e: Exception) {
            LogEx.logError("AdReportManager", "初始化失败: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 在SDK初始化之前，设置渠道配置默认值（如果SharedPrefsManager已初始化）
     */
    private fun setChannelConfigDefaults() {
        // hasExistingConfig is true when the prefs are unavailable or when all three channel keys
        // exist, so defaults are written only when prefs exist and at least one key is missing;
        // for example, a store holding only channel_network gets reset. An exception while checking
        // also triggers resetToDefaults, and an exception from that call goes on to init's catch
        // block.
        try {
            val prefsForInit = SharedPrefsManager.getPrefsForInit()
            // 未初始化或渠道配置完整时跳过；缺少任一项时重置为默认值
            val hasExistingConfig = prefsForInit == null ||
                    (prefsForInit.contains("is_channel_ready") &&
                     prefsForInit.contains("channel_network") &&
                     prefsForInit.contains("is_channel_user"))

            if (!hasExistingConfig) {
                LogEx.logDebug("AdReportManager", "设置渠道配置默认值...")
                SharedPrefsManager.resetToDefaults()
                LogEx.logDebug("AdReportManager", "渠道配置默认值设置完成")
            } else {
                LogEx.logDebug("AdReportManager", "渠道配置已存在，跳过默认值设置")
            }
        } catch (e: Exception) {
            LogEx.logError("AdReportManager", "设置默认值失败: ${e.message}")
            // 出错时重置为默认值
            SharedPrefsManager.resetToDefaults()
        }
    }

    /**
     * Called first by every report method; it throws rather than returning, so a skipped or failed
     * init shows up on the first report.
     */
    private fun checkInitialized() {
        if (!isInitialized) {
            throw IllegalStateException("AdReportManager not initialized. Call init() first.")
        }
    }

    fun reportAdRevenue(adUnitId: String, revenue: Double, currency: String = "USD") {
        checkInitialized()
        LogEx.logDebug("AdReportManager", "上报广告收入: unitId=$adUnitId, revenue=$revenue, currency=$currency")
        // Revenue is turned into whole micros by truncation, e.g. 1.5 becomes 1500000. AdjustEvent
        // divides by one million again, but only for its log line.
        AdjustEvent.eventAdjust(adUnitId, (revenue * 1_000_000).toLong())  // 转换为微单位
    }

    /**
     * init also calls this when it finishes, so calling it from app code sends a second app-start
     * event.
     */
    fun reportAppStart() {
        checkInitialized()
        LogEx.logDebug("AdReportManager", "上报应用启动事件")
        AdjustEvent.trackAppStart()
    }

    fun reportAdShow(adUnitId: String, adType: String) {
        checkInitialized()
        LogEx.logDebug("AdReportManager", "上报广告展示: unitId=$adUnitId, type=$adType")
        AdjustEvent.trackAdShow(adUnitId, adType)
    }

    fun reportAdClick(adUnitId: String, adType: String) {
        checkInitialized()
        LogEx.logDebug("AdReportManager", "上报广告点击: unitId=$adUnitId, type=$adType")
        AdjustEvent.trackAdClick(adUnitId, adType)
    }

    fun reportAdPull(adUnitId: String, adType: String) {
        checkInitialized()
        LogEx.logDebug("AdReportManager", "上报广告拉取: unitId=$adUnitId, type=$adType")
        AdjustEvent.trackAdPull(adUnitId, adType)
    }

    fun reportLevelStart(levelId: String, levelCount: Int) {
        checkInitialized()
        LogEx.logDebug("AdReportManager", "上报关卡开始: levelId=$levelId, count=$levelCount")
        AdjustEvent.trackLevelStart(levelId, levelCount)
    }

    /**
     * The event name is used directly as the payload's action, with an empty ext object.
     */
    fun reportCustomEvent(eventName: String) {
        checkInitialized()
        LogEx.logDebug("AdReportManager", "自定义事件: =$eventName")
        AdjustEvent.trackCustomEvent(eventName)
    }

    /**
     * 检查是否为渠道用户
     */
    fun isChannelUser(): Boolean {
        // These channel queries skip checkInitialized, so they can be called before init or after
        // a failed init. Their results depend only on what SharedPrefsManager holds.
        return SharedPrefsManager.isChannelUser()
    }

    /**
     * 获取渠道网络
     */
    fun getChannelNetwork(): String {
        // Falls back to "Organic" when no network is stored, the same value the attribution
        // handler writes for a null network.
        return SharedPrefsManager.getChannelNetwork() ?: "Organic"
    }

    /**
     * 检查渠道配置是否已加载
     */
    fun isChannelReady(): Boolean {
        return SharedPrefsManager.isChannelReady()
    }

    /**
     * 强制重置渠道配置为默认值
     */
    fun resetChannelConfigToDefaults() {
        // Unlike setChannelConfigDefaults, this resets without any check and overwrites any
        // attribution result already stored.
        SharedPrefsManager.resetToDefaults()
        LogEx.logDebug("AdReportManager", "渠道配置已重置为默认值")
    }
}
