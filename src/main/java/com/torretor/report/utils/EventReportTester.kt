/*
 * Provides manual diagnostic routines for the event-reporting path, which report through debug
 * logs rather than return values. runAllTests calls them in a fixed order: configuration check,
 * AES round trip, a raw POST to the event URL, then a full encrypt-and-send of a synthetic event.
 * Nothing is caught here, so an exception in one step stops all the steps after it.
 * generateTestReport is separate and only snapshots configuration into a string.
 */
package com.torretor.report.utils

import com.torretor.report.GlobalConfig
import com.torretor.report.business.helper.AESHelper
import com.torretor.report.business.helper.EventUtils
import com.torretor.report.business.helper.NewComUtils

import org.json.JSONObject

/**
 * 事件上报测试工具类
 */
object EventReportTester {
    private const val TAG = "EventReportTester"

    /**
     * 测试事件上报配置
     */
    fun testConfiguration() {
        LogEx.logDebug(TAG, "=== 配置参数测试 ===")
        LogEx.logDebug(TAG, "Package Name: ${GlobalConfig.PACKAGE_NAME}")
        LogEx.logDebug(TAG, "AES Key: ${if (GlobalConfig.KEY_AES.isNotBlank()) "已配置" else "未配置"}")
        LogEx.logDebug(TAG, "Event URL: ${GlobalConfig.URL_EVENT}")
        
        // Collects every blank setting before logging, so all problems appear in one pass instead
        // of stopping at the first.
        val issues = mutableListOf<String>()
        
        if (GlobalConfig.PACKAGE_NAME.isBlank()) {
            issues.add("Package Name为空")
        }
        if (GlobalConfig.KEY_AES.isBlank()) {
            issues.add("AES Key为空")
        }
        if (GlobalConfig.URL_EVENT.isBlank()) {
            issues.add("Event URL为空")
        }
        
        if (issues.isEmpty()) {
            LogEx.logDebug(TAG, "配置参数验证通过")
        } else {
            LogEx.logDebug(TAG, "配置参数问题:")
            issues.forEach { LogEx.logDebug(TAG, "- $it") }
        }
    }

    /**
     * 测试AES加密功能
     */
    fun testAESEncryption() {
        LogEx.logDebug(TAG, "=== AES加密测试 ===")
        
        val testData = "{\"action\":\"test\",\"ext\":{\"test\":\"value\"}}"
        LogEx.logDebug(TAG, "测试数据: $testData")
        
        val encrypted = AESHelper.encrypt(testData)
        LogEx.logDebug(TAG, "加密结果: $encrypted")
        
        // Unchanged output is treated as failed encryption, so decryption is only attempted when
        // the ciphertext differs from the input.
        if (encrypted != testData) {
            LogEx.logDebug(TAG, "AES加密测试通过")
            
            // 测试解密
            val decrypted = AESHelper.decrypt(encrypted)
            LogEx.logDebug(TAG, "解密结果: $decrypted")
            
            // The round trip passes only when decryption restores the exact original text.
            if (decrypted == testData) {
                LogEx.logDebug(TAG, "AES解密测试通过")
            } else {
                LogEx.logDebug(TAG, "AES解密测试失败")
            }
        } else {
            LogEx.logDebug(TAG, "AES加密测试失败")
        }
    }

    /**
     * 测试网络连接
     */
    fun testNetworkConnection() {
        LogEx.logDebug(TAG, "=== 网络连接测试 ===")
        
        if (GlobalConfig.URL_EVENT.isBlank()) {
            LogEx.logDebug(TAG, "跳过网络测试 - URL未配置")
            // Returns early so doPost is never called with a blank URL.
            return
        }
        
        val testData = "{\"test\":\"network\"}"
        // Sends plain JSON without encryption, so this checks reachability only. Any non-null
        // response counts as a pass, whatever its content.
        val response = NewComUtils.doPost(GlobalConfig.URL_EVENT, testData)
        
        if (response != null) {
            LogEx.logDebug(TAG, "网络连接测试通过")
            LogEx.logDebug(TAG, "服务器响应: $response")
        } else {
            LogEx.logDebug(TAG, "网络连接测试失败")
        }
    }

    /**
     * 测试完整的事件上报流程
     */
    fun testFullEventReport() {
        LogEx.logDebug(TAG, "=== 完整事件上报测试 ===")
        
        val testEvent = JSONObject().apply {
            put("action", "test_event")
            put("ext", JSONObject().apply {
                put("test_param", "test_value")
                // The timestamp makes each test event differ from call to call.
                put("timestamp", System.currentTimeMillis())
            })
        }
        
        LogEx.logDebug(TAG, "测试事件数据: $testEvent")
        
        // 加密事件数据
        val encryptedData = AESHelper.encrypt(testEvent.toString())
        LogEx.logDebug(TAG, "事件加密完成")
        
        // 发送到自定义服务器
        EventUtils.sendCustomEvent(encryptedData)
        LogEx.logDebug(TAG, "事件上报请求已发送")
    }

    /**
     * 运行所有测试
     */
    fun runAllTests() {
        LogEx.logDebug(TAG, "开始运行所有测试...")
        
        testConfiguration()
        testAESEncryption()
        testNetworkConnection()
        testFullEventReport()
        
        LogEx.logDebug(TAG, "所有测试完成")
    }

    /**
     * 生成测试报告
     */
    fun generateTestReport(): String {
        val sb = StringBuilder()
        sb.appendLine("=== 事件上报测试报告 ===")
        // The time is written as raw epoch milliseconds.
        sb.appendLine("时间: ${System.currentTimeMillis()}")
        sb.appendLine("Package: ${GlobalConfig.PACKAGE_NAME}")
        sb.appendLine("URL: ${GlobalConfig.URL_EVENT}")
        // Only whether the key is set is reported, never its value.
        sb.appendLine("AES Key: ${if (GlobalConfig.KEY_AES.isNotBlank()) "已配置" else "未配置"}")
        return sb.toString()
    }
}
