/*
 * Persists reporting state in one private SharedPreferences file: an init flag, an Adjust token,
 * launch count and time, network type, and channel attribution. init must run first. Until then
 * prefs is null, every setter silently does nothing, and every getter returns its fallback (false,
 * 0, 0L or null). Writes use apply, so they are queued to disk asynchronously while later reads in
 * the same process already see them. getDefaultValues drives resetToDefaults, and its values
 * differ from the getters' own fallbacks.
 */
package com.torretor.report.utils

import android.content.Context
import android.content.SharedPreferences

object SharedPrefsManager {
    private const val PREFS_NAME = "ad_event_prefs"
    
    // 配置参数相关
    private const val KEY_IS_INITIALIZED = "is_initialized"
    private const val KEY_ADJUST_TOKEN = "adjust_token"
    private const val KEY_APP_START_COUNT = "app_start_count"
    private const val KEY_LAST_APP_START_TIME = "last_app_start_time"
    private const val KEY_NETWORK_TYPE = "network_type"
    
    // 渠道数据相关
    private const val KEY_IS_CHANNEL_READY = "is_channel_ready"
    private const val KEY_IS_CHANNEL_USER = "is_channel_user"
    private const val KEY_CHANNEL_NETWORK = "channel_network"
    
    /**
     * Null until init; holds the single handle that every accessor goes through.
     */
    private var prefs: SharedPreferences? = null

    /**
     * 初始化SharedPreferences
     */
    fun init(context: Context) {
        // Calling init again just re-fetches the file by the same name and replaces the handle.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * 获取SharedPreferences实例
     */
    private val prefsInstance: SharedPreferences?
        get() = prefs

    /**
     * 设置初始化状态
     */
    fun setInitialized(initialized: Boolean) {
        prefsInstance?.edit()?.putBoolean(KEY_IS_INITIALIZED, initialized)?.apply()
    }

    /**
     * 获取初始化状态
     */
    fun isInitialized(): Boolean {
        return prefsInstance?.getBoolean(KEY_IS_INITIALIZED, false) ?: false
    }

    /**
     * 设置Adjust Token
     */
    fun setAdjustToken(token: String) {
        prefsInstance?.edit()?.putString(KEY_ADJUST_TOKEN, token)?.apply()
    }

    /**
     * 获取Adjust Token
     */
    fun getAdjustToken(): String? {
        // Returns null both before init and when no token has ever been stored.
        return prefsInstance?.getString(KEY_ADJUST_TOKEN, null)
    }

    /**
     * 增加App启动次数（自动计数）
     */
    fun incrementAppStartCount() {
        // The count is read and then written back plus one, so a stored 3 becomes 4. Before init,
        // the read gives 0 and the write is skipped.
        val currentCount = getAppStartCount()
        prefsInstance?.edit()?.putInt(KEY_APP_START_COUNT, currentCount + 1)?.apply()
    }

    /**
     * 获取App启动次数
     */
    fun getAppStartCount(): Int {
        return prefsInstance?.getInt(KEY_APP_START_COUNT, 0) ?: 0
    }

    /**
     * 设置最后一次App启动时间
     */
    fun setLastAppStartTime(time: Long) {
        prefsInstance?.edit()?.putLong(KEY_LAST_APP_START_TIME, time)?.apply()
    }

    /**
     * 获取最后一次App启动时间
     */
    fun getLastAppStartTime(): Long {
        // A result of 0L means either that no time was ever recorded or that init has not run.
        return prefsInstance?.getLong(KEY_LAST_APP_START_TIME, 0L) ?: 0L
    }

    /**
     * 设置网络类型（自定义存储）
     */
    fun setNetworkType(networkType: String) {
        prefsInstance?.edit()?.putString(KEY_NETWORK_TYPE, networkType)?.apply()
    }

    /**
     * 获取网络类型（自定义存储）
     */
    fun getNetworkType(): String? {
        return prefsInstance?.getString(KEY_NETWORK_TYPE, null)
    }

    /**
     * 设置渠道数据是否准备完成
     */
    fun setIsChannelReady(ready: Boolean) {
        prefsInstance?.edit()?.putBoolean(KEY_IS_CHANNEL_READY, ready)?.apply()
    }

    /**
     * 获取渠道数据是否准备完成
     */
    fun isChannelReady(): Boolean {
        return prefsInstance?.getBoolean(KEY_IS_CHANNEL_READY, false) ?: false
    }

    /**
     * 设置是否是渠道用户
     */
    fun setIsChannelUser(isChannelUser: Boolean) {
        prefsInstance?.edit()?.putBoolean(KEY_IS_CHANNEL_USER, isChannelUser)?.apply()
    }

    /**
     * 获取是否是渠道用户
     */
    fun isChannelUser(): Boolean {
        return prefsInstance?.getBoolean(KEY_IS_CHANNEL_USER, false) ?: false
    }

    /**
     * 设置渠道网络信息
     */
    fun setChannelNetwork(network: String) {
        prefsInstance?.edit()?.putString(KEY_CHANNEL_NETWORK, network)?.apply()
    }

    /**
     * 获取渠道网络信息
     */
    fun getChannelNetwork(): String? {
        return prefsInstance?.getString(KEY_CHANNEL_NETWORK, null)
    }

    /**
     * 获取默认值
     */
    fun getDefaultValues(): Map<String, Any> {
        // These are reset values, not the getters' fallbacks. After resetToDefaults,
        // getAdjustToken and getNetworkType return an empty string instead of null, and
        // getChannelNetwork returns Organic.
        return mapOf(
            KEY_IS_INITIALIZED to false,
            KEY_ADJUST_TOKEN to "",
            KEY_APP_START_COUNT to 0,
            KEY_LAST_APP_START_TIME to 0L,
            KEY_NETWORK_TYPE to "",
            KEY_IS_CHANNEL_READY to false,
            KEY_IS_CHANNEL_USER to false,
            KEY_CHANNEL_NETWORK to "Organic"
        )
    }

    /**
     * 获取SharedPreferences实例（供外部使用）
     */
    fun getPrefsForInit(): SharedPreferences? {
        // Exposes the raw handle, or null before init, so callers can bypass the typed accessors.
        return prefsInstance
    }

    /**
     * 重置所有配置参数为默认值
     */
    fun resetToDefaults() {
        // All defaults go into one editor and a single apply, so the reset is written together.
        // The when picks the typed put that matches each value's runtime type.
        prefsInstance?.edit()?.apply {
            getDefaultValues().forEach { (key, value) ->
                when (value) {
                    is Boolean -> putBoolean(key, value)
                    is String -> putString(key, value)
                    is Int -> putInt(key, value)
                    is Long -> putLong(key, value)
                }
            }
        }?.apply()
    }

    /**
     * 清除所有数据
     */
    fun clear() {
        // Removes every key, so afterwards the getters fall back to their own null, false or 0
        // values, not to getDefaultValues.
        prefsInstance?.edit()?.clear()?.apply()
    }
}
