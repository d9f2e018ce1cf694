/*
 * Builds a per-package endpoint from GlobalConfig.URL_EVENT and posts an encrypted event payload
 * to it on a background thread through NewComUtils.doPost, logging every outcome. It also
 * assembles a JSON description of the device. That JSON takes a persisted random UUID and a stored
 * "gid" value from the "device_info" SharedPreferences, and version data from the package manager.
 * Each helper catches its own exceptions and returns a fallback, so buildDeviceInfo still fills
 * all eleven keys when a lookup fails.
 */
package com.torretor.report.business.helper

import android.content.Context
import android.os.Build
import com.torretor.report.GlobalConfig
import com.torretor.report.utils.LogEx
import java.io.IOException
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

object EventUtils {
    private val TAG=EventUtils::class.java.simpleName
    /**
     * Read once when the object is first used, so a later change to GlobalConfig.PACKAGE_NAME
     * would not reach the URL or the JSON keys.
     */
    private val pkg=GlobalConfig.PACKAGE_NAME
    //构建完整的事件URL
    private fun buildEventUrl(): String {
        return try {
            val baseUrl = GlobalConfig.URL_EVENT
            // A blank base yields an empty string rather than a fallback, and doPost then receives
            // "" as its URL.
            if (baseUrl.isBlank()) {
                LogEx.logDebug(TAG, "URL_EVENT为空，使用默认URL")
                return ""
            }
            // Keeps only lowercase letters, so dots, digits and uppercase are dropped before
            // slicing.
            val lowerCaseString = pkg.filter { it.isLowerCase() }//提取出所有小写字母
            // Slices only when pkg has 9+ characters and at least 8 lowercase letters; otherwise the
            // first five letters are kept. Example: "com.example.app" filters to "comexampleapp",
            // and slicing 3 until 8 gives "examp".
            val trimmedString = if (pkg.length >= 9 && lowerCaseString.length >= 8) {
                lowerCaseString.substring(3, 8)  // 截取第4到第8个字符 (索引3-7)
            } else {
                // For example, "a.bc" (4 chars) filters to "abc", which is kept whole.
                lowerCaseString.take(5)  //取前5个小写字母，不足时取全部
            }
            // With the example above this gives "<base>/exampsp", and the query then makes
            // "<base>/exampsp?pkg=com.example.app".
            val url = "$baseUrl/${trimmedString}sp"
            // 添加必要的参数
            val finalUrl = url + "?pkg=" + pkg
            LogEx.logDebug(TAG, "构建的URL: $finalUrl")
            finalUrl
        } catch (e: Exception) {
            // The fallback is the raw base URL, without the path segment or the pkg query.
            LogEx.logDebug(TAG, "构建URL失败: ${e.message}")
            // 回退到原始URL
            GlobalConfig.URL_EVENT
        }
    }

    /**
     * 发送自定义事件上报
     *
     * @param encryptedData 加密后的数据
     */
    fun sendCustomEvent(encryptedData: String) {
        // These logs run on the caller's thread; only the URL building and the post run in the
        // background.
        LogEx.logDebug(TAG, "=== 开始自定义事件上报 ===")
        LogEx.logDebug(TAG, "Package Name: $pkg")
        LogEx.logDebug(TAG, "Event URL: ${GlobalConfig.URL_EVENT}")
        LogEx.logDebug(TAG, "Encrypted Data Length: ${encryptedData.length}")
        LogEx.logDebug(TAG, "Encrypted Data Preview: ${if (encryptedData.length > 50) encryptedData.substring(0, 50) + "..." else encryptedData}")

        // A new thread is started on every call, and the method returns at once with no result,
        // retry or callback for the caller.
        Thread {
            try {
                val url = buildEventUrl()

                // 打印完整的请求参数
                LogEx.logDebug(TAG, "=== 请求参数 ===")
                LogEx.logDebug(TAG, "Request URL: $url")
                LogEx.logDebug(TAG, "Request Data: $encryptedData")
                LogEx.logDebug(TAG, "Request Data Length: ${encryptedData.length}")

                // A null result is treated as failure and is only logged; nothing is kept for
                // resending.
                val response = NewComUtils.doPost(url, encryptedData)

                if (response != null) {
                    LogEx.logDebug(TAG, "=== 上报成功 ===")
                    LogEx.logDebug(TAG, "Response: $response")
                    LogEx.logDebug(TAG, "Response Length: ${response.length}")
                } else {
                    LogEx.logDebug(TAG, "=== 上报失败 ===")
                    LogEx.logDebug(TAG, "Response is null - 可能的原因:")
                    LogEx.logDebug(TAG, "1. 网络连接失败")
                    LogEx.logDebug(TAG, "2. 服务器返回非200状态码")
                    LogEx.logDebug(TAG, "3. 请求超时")
                    LogEx.logDebug(TAG, "4. URL格式错误")
                }
            } catch (e: Exception) {
                LogEx.logDebug(TAG, "=== 上报异常 ===")
                LogEx.logDebug(TAG, "Exception Type: ${e.javaClass.simpleName}")
                LogEx.logDebug(TAG, "Exception Message: ${e.message}")
                LogEx.logDebug(TAG, "Exception Stack Trace:")
                e.printStackTrace()

                // 分析异常原因
                when (e) {
                    is UnknownHostException -> {
                        LogEx.logDebug(TAG, "原因分析: 无法解析主机名，请检查URL是否正确")
                        LogEx.logDebug(TAG, "建议: 检查网络连接和URL格式")
                    }
                    is ConnectException -> {
                        LogEx.logDebug(TAG, "原因分析: 连接被拒绝，服务器可能未启动或端口错误")
                        LogEx.logDebug(TAG, "建议: 检查服务器状态和端口配置")
                    }
                    is SocketTimeoutException -> {
                        LogEx.logDebug(TAG, "原因分析: 请求超时")
                        LogEx.logDebug(TAG, "建议: 检查网络连接或增加超时时间")
                    }
                    is ProtocolException -> {
                        LogEx.logDebug(TAG, "原因分析: HTTP协议错误")
                        LogEx.logDebug(TAG, "建议: 检查请求方法和头部设置")
                    }
                    is IOException -> {
                        LogEx.logDebug(TAG, "原因分析: IO异常")
                        LogEx.logDebug(TAG, "建议: 检查网络连接和数据格式")
                    }
                    else -> {
                        LogEx.logDebug(TAG, "原因分析: 其他异常")
                        LogEx.logDebug(TAG, "建议: 查看详细堆栈信息")
                    }
                }
            }
        }.start()
    }

    /**
     * Each call rereads preferences and package info, because nothing is cached between calls.
     */
    fun buildDeviceInfo(): JSONObject {
        // 获取系统时区信息（如 Asia/Shanghai）
        val timeZone = TimeZone.getDefault().id
        
        // 获取设备UUID（如果SharedPreferences中没有，则生成新的）
        val deviceUUID = getDeviceUUID()
        
        // 获取广告ID
        val advertisingId = getAdvertisingId()
        
        // Keys are pkg followed by "_" and a number, so every key changes with the package name.
        return JSONObject().apply {
            // 设备型号
            put("${pkg}_3", Build.MODEL)
            // 设备品牌/制造商
            put("${pkg}_4", Build.MANUFACTURER)
            // Android版本号
            put("${pkg}_5", Build.VERSION.RELEASE)
            // 应用版本名
            put("${pkg}_8", getAppVersionName())
            // 设备唯一标识（UUID）
            put("${pkg}_9", deviceUUID)
            // 广告标识符
            put("${pkg}_10", advertisingId)
            // 操作系统类型
            put("${pkg}_13", "android")
            // 应用版本号（versionCode）
            put("${pkg}_14", getAppVersionCode())
            // 应用商店来源
            put("${pkg}_15", "google")
            // 应用构建类型
            put("${pkg}_24", getBuildType())
            // 用户时区
            put("${pkg}_34", timeZone)
        }
    }
    
    //获取设备 ID
    private fun getDeviceUUID(): String {
        return try {
            val sharedPreferences = NewComUtils.context.getSharedPreferences("device_info", Context.MODE_PRIVATE)
            
            // 尝试从SharedPreferences获取UUID
            val savedUUID = sharedPreferences.getString("uuid", null)
            
            // Once a UUID is stored, later calls return the same value, which keeps the identifier
            // stable across launches.
            if (savedUUID != null) {
                return savedUUID
            }
            
            // 如果没有保存的UUID，生成新的并保存
            val newUUID = UUID.randomUUID().toString()
            
            // apply() writes asynchronously, and the new value is returned without waiting for the
            // write.
            sharedPreferences.edit().putString("uuid", newUUID).apply()

            newUUID
        } catch (e: Exception) {
            // A UUID made here is not saved, so repeated failures give a different identifier on
            // each call.
            LogEx.logDebug(TAG, "获取UUID失败: ${e.message}")
            // 如果出错，返回新的UUID
            UUID.randomUUID().toString()
        }
    }
    
    //获取广告标识符
    private fun getAdvertisingId(): String {
        return try {
            val sharedPreferences = NewComUtils.context.getSharedPreferences("device_info", Context.MODE_PRIVATE)
            // The "gid" entry is only read here; if nothing has stored it, the field is sent as an
            // empty string.
            sharedPreferences.getString("gid", "") ?: ""
        } catch (e: Exception) {
            LogEx.logDebug(TAG, "获取广告ID失败: ${e.message}")
            ""
        }
    }

    private fun getAppVersionName(): String {
        return try {
            val context = NewComUtils.context
            // The !! turns a null versionName into an exception, which the catch maps to "1.0.0".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName!!
        } catch (e: Exception) {
            LogEx.logDebug(TAG, "获取应用版本名失败: ${e.message}")
            "1.0.0"
        }
    }

    private fun getAppVersionCode(): Int {
        return try {
            val context = NewComUtils.context
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: Exception) {
            LogEx.logDebug(TAG, "获取应用版本号失败: ${e.message}")
            // Any failure reading the package info reports version code 1.
            1
        }
    }

    private fun getBuildType(): String {
        // Always returns "release" whatever the actual build variant is.
        return "release"
    }
}
