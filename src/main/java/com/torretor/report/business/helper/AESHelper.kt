/*
 * Encrypts and decrypts strings with AES in GCM mode, using a key built from GlobalConfig.KEY_AES.
 * encrypt produces Base64 text of a 12-byte random IV followed by the ciphertext and its 16-byte
 * tag, and decrypt reads that same layout back. Both methods share one lazily created Cipher and
 * key and are @Synchronized, so calls are serialized. On any failure both return their input
 * unchanged, so a caller cannot tell failure from success by the return type alone.
 */
package com.torretor.report.business.helper

import android.util.Base64
import com.torretor.report.GlobalConfig
import com.torretor.report.utils.LogEx
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/GCM 加密解密工具
 */
object AESHelper {
    private const val TAG = "AESHelper"
    // GCM使用12字节IV，GCM Spec使用128位认证标签
    // GCM标签长度 = 128 bits = 16 bytes，所以最小长度 = 12 + 16 = 28
    private const val GCM_IV_LENGTH = 12  // bytes
    /**
     * Expressed in bits as GCMParameterSpec expects; decrypt divides it by 8 to get the 16 tag
     * bytes.
     */
    private const val GCM_TAG_LENGTH = 128  // bits

    /**
     * One Cipher is reused by both methods; each call re-inits it, so it must not be used by two
     * threads at once.
     */
    private val cipher by lazy {
        Cipher.getInstance("AES/GCM/NoPadding")
    }

    private val secretKey by lazy {
        LogEx.logDebug(TAG, "创建AES密钥...")
        // The key is the UTF-8 bytes of the config string. AES accepts only 16, 24 or 32 bytes,
        // and any other length makes cipher.init throw, which the callers catch. Being lazy, the
        // key is fixed at first use even if the config value changes later.
        val keyBytes = GlobalConfig.KEY_AES.toByteArray(Charsets.UTF_8)
        LogEx.logDebug(TAG, "密钥字节长度: ${keyBytes.size}")
        SecretKeySpec(keyBytes, "AES")
    }

    @Synchronized
    fun encrypt(content: String): String {
        LogEx.logDebug(TAG, "=== 开始AES加密 ===")
        LogEx.logDebug(TAG, "原始数据长度: ${content.length}")
        LogEx.logDebug(TAG, "原始数据预览: $content")
        
        try {
            val aesKey = GlobalConfig.KEY_AES
            LogEx.logDebug(TAG, "AES密钥长度: ${aesKey.length}")
            
            // A blank key skips encryption and returns the plaintext as is.
            if (aesKey.isBlank()) {
                LogEx.logDebug(TAG, "错误: AES密钥为空")
                return content
            }
            
            // A fresh random IV for each call, because GCM must never reuse an IV with the same
            // key.
            val iv = ByteArray(GCM_IV_LENGTH)
            SecureRandom().nextBytes(iv)
            LogEx.logDebug(TAG, "IV生成完成，长度: ${iv.size}")

            val plainBytes = content.toByteArray(Charsets.UTF_8)
            LogEx.logDebug(TAG, "原始数据字节长度: ${plainBytes.size}")

            val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
            LogEx.logDebug(TAG, "GCM参数创建完成")

            cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec)
            LogEx.logDebug(TAG, "加密器初始化完成")

            val cipherText = cipher.doFinal(plainBytes)
            LogEx.logDebug(TAG, "加密完成，加密数据长度: ${cipherText.size}")

            // 检查加密数据长度是否正确（原始数据 + 16字节GCM标签）
            val expectedLength = plainBytes.size + 16
            // doFinal appends the tag, so a 10-byte input must give 26 bytes.
            if (cipherText.size != expectedLength) {
                LogEx.logDebug(TAG, "错误: 加密数据长度不正确")
                LogEx.logDebug(TAG, "期望长度: $expectedLength, 实际长度: ${cipherText.size}")
                throw IllegalStateException("Encryption failed")
            }

            // IV then ciphertext: for a 10-byte input, 12 + 26 = 38 bytes, which Base64 turns into
            // 52 characters.
            val message = ByteArray(GCM_IV_LENGTH + cipherText.size)
            System.arraycopy(iv, 0, message, 0, GCM_IV_LENGTH)
            System.arraycopy(cipherText, 0, message, GCM_IV_LENGTH, cipherText.size)

            LogEx.logDebug(TAG, "消息组装完成，总长度: ${message.size}")

            val result = Base64.encode(message, Base64.NO_WRAP).toString(Charsets.UTF_8)

            LogEx.logDebug(TAG, "Base64编码完成")
            LogEx.logDebug(TAG, "最终加密数据长度: ${result.length}")
            LogEx.logDebug(TAG, "最终加密数据预览: ${if (result.length > 50) result.substring(0, 50) + "..." else result}")
            LogEx.logDebug(TAG, "=== AES加密成功 ===")

            return result

        } catch (e: Exception) {
            LogEx.logDebug(TAG, "=== AES加密失败 ===")
            LogEx.logDebug(TAG, "Exception Type: ${e::class.java.simpleName}")
            LogEx.logDebug(TAG, "Exception Message: ${e.message}")
            LogEx.logDebug(TAG, "Exception Stack Trace:")
            e.printStackTrace()
            
            // 分析可能的加密问题
            when (e) {
                is IllegalArgumentException -> {
                    LogEx.logDebug(TAG, "加密失败分析: 参数错误")
                    LogEx.logDebug(TAG, "可能原因: 密钥格式错误、数据格式错误")
                }
                is SecurityException -> {
                    LogEx.logDebug(TAG, "加密失败分析: 安全异常")
                    LogEx.logDebug(TAG, "可能原因: 缺少加密权限、密钥长度不正确")
                }
                is IllegalStateException -> {
                    LogEx.logDebug(TAG, "加密失败分析: 状态异常")
                    LogEx.logDebug(TAG, "可能原因: 加密器未正确初始化、数据长度验证失败")
                }
                else -> {
                    LogEx.logDebug(TAG, "加密失败分析: 其他异常")
                    LogEx.logDebug(TAG, "建议: 检查密钥配置和加密算法支持")
                }
            }
            
            // 如果加密失败，返回原始数据
            LogEx.logDebug(TAG, "返回原始数据（加密失败）")
            // Returns the plaintext on failure.
            return content
        }
    }

    @Synchronized
    fun decrypt(content: String): String {
        LogEx.logDebug(TAG, "=== 开始AES解密 ===")
        LogEx.logDebug(TAG, "加密数据长度: ${content.length}")

        try {
            // Puts back '+' characters that became spaces, for example after URL query decoding.
            // Malformed Base64 throws and falls through to the catch.
            val decoded = Base64.decode(content.replace(" ", "+"), Base64.NO_WRAP)
            LogEx.logDebug(TAG, "Base64解码完成，字节长度: ${decoded.size}")

            // 验证数据长度
            require(decoded.size >= GCM_IV_LENGTH + GCM_TAG_LENGTH / 8)

            // The IV is read in place from the first 12 bytes.
            val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH, decoded, 0, GCM_IV_LENGTH)

            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)

            // Decrypts everything after the IV, tag included. A wrong key or altered data fails
            // tag verification and throws, so the input is returned unchanged.
            val decryptedText = cipher.doFinal(decoded, GCM_IV_LENGTH, decoded.size - GCM_IV_LENGTH)
            val result = decryptedText.toString(Charsets.UTF_8)

            LogEx.logDebug(TAG, "=== AES解密成功 ===")
            LogEx.logDebug(TAG, "解密数据长度: ${result.length}")

            return result

        } catch (e: Exception) {
            LogEx.logDebug(TAG, "=== AES解密失败 ===")
            LogEx.logDebug(TAG, "Exception: ${e.message}")
            // 如果解密失败，返回原始数据
            return content
        }
    }
}
