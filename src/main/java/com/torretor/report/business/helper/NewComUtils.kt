/*
 * Holds the application context for the helpers and posts event bodies over HTTP. doPost runs on
 * the caller's thread; a failed connection throws, so callers tell the causes apart.
 */
package com.torretor.report.business.helper

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL

object NewComUtils {
    private const val TIMEOUT_MS = 15000

    lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }

    /**
     * Posts data as the request body and returns the response body on status 200, null otherwise.
     */
    fun doPost(url: String, data: String): String? {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.outputStream.use { it.write(data.toByteArray(Charsets.UTF_8)) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return null
            }
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
