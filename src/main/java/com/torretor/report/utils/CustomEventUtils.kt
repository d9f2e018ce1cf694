/*
 * Encrypts a caller-supplied event string with AESHelper and passes the result to
 * EventUtils.sendCustomEvent, logging each stage at debug level. The single entry point runs on
 * the caller's thread and returns nothing. Any Exception is caught and only logged, so callers get
 * no failure signal.
 */
package com.torretor.report.utils

import com.torretor.report.GlobalConfig
import com.torretor.report.business.helper.AESHelper
import com.torretor.report.business.helper.EventUtils

/**
 * 自定义事件上报工具类
 */
object CustomEventUtils {
    private const val TAG = "CustomEventUtils"

    /**
     * 上报自定义事件
     * 
     * @param eventData 事件数据JSON字符串
     */
    fun trackCustomEvent(eventData: String) {
        LogEx.logDebug(TAG, "=== 开始自定义事件上报 ===")
        LogEx.logDebug(TAG, "Event Data: $eventData")
        LogEx.logDebug(TAG, "Event Data Length: ${eventData.length}")
        // Logs only whether the event URL is set, never the URL itself.
        LogEx.logDebug(TAG, "Custom URL Configured: ${GlobalConfig.URL_EVENT.isNotBlank()}")
        
        try {
            // 直接上报到自定义服务器
            LogEx.logDebug(TAG, "--- 上报到自定义服务器 ---")
            
            // 加密事件数据
            LogEx.logDebug(TAG, "开始AES加密...")
            // Encryption runs inside the try block, so an exception here skips the send entirely.
            val encryptedData = AESHelper.encrypt(eventData)
            LogEx.logDebug(TAG, "AES加密完成")
            LogEx.logDebug(TAG, "加密数据长度: ${encryptedData.length}")
            // The preview is capped at 50 characters plus an ellipsis; for example, a
            // 120-character ciphertext logs only its first 50.
            LogEx.logDebug(TAG, "加密数据预览: ${if (encryptedData.length > 50) encryptedData.substring(0, 50) + "..." else encryptedData}")
            
            // 验证加密结果
            if (encryptedData == eventData) {
                LogEx.logDebug(TAG, "警告: 加密失败，返回原始数据")
                LogEx.logDebug(TAG, "可能原因: AES密钥配置错误或加密过程异常")
            } else {
                LogEx.logDebug(TAG, "加密验证通过")
            }
            
            // 上报到自定义服务器
            LogEx.logDebug(TAG, "调用EventUtils.sendCustomEvent...")
            EventUtils.sendCustomEvent(encryptedData)
            
            LogEx.logDebug(TAG, "=== 自定义事件上报流程完成 ===")
            
        } catch (e: Exception) {
            LogEx.logDebug(TAG, "=== 自定义事件上报异常 ===")
            LogEx.logDebug(TAG, "Exception Type: ${e.javaClass.simpleName}")
            LogEx.logDebug(TAG, "Exception Message: ${e.message}")
            LogEx.logDebug(TAG, "Exception Stack Trace:")
            e.printStackTrace()
            
            // 详细分析异常原因
            when (e) {
                is IllegalArgumentException -> {
                    LogEx.logDebug(TAG, "异常分析: 参数错误")
                    LogEx.logDebug(TAG, "可能原因: 事件数据格式错误、URL格式错误")
                }
                is NullPointerException -> {
                    LogEx.logDebug(TAG, "异常分析: 空指针异常")
                    LogEx.logDebug(TAG, "可能原因: 配置参数未初始化、对象未正确创建")
                }
                is SecurityException -> {
                    LogEx.logDebug(TAG, "异常分析: 安全异常")
                    LogEx.logDebug(TAG, "可能原因: 缺少网络权限、加密密钥问题")
                }
                else -> {
                    LogEx.logDebug(TAG, "异常分析: 其他异常")
                    LogEx.logDebug(TAG, "建议: 检查配置参数和网络权限")
                }
            }
        }
    }
}
