/*
 * The tests' receiver for what the library posts: an HTTP server on 127.0.0.1 that keeps each
 * post's URI and body. Every test uses its one package name and key.
 */
package com.torretor.report

import com.sun.net.httpserver.HttpServer
import com.torretor.report.business.helper.AESHelper
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

object EventReceiver {
    const val PACKAGE = "com.example.app"
    const val KEY = "0123456789abcdef"

    class Post(val uri: String, val body: String, val json: JSONObject) {
        val ext: JSONObject get() = json.getJSONObject("data").getJSONObject("ext")
    }

    private val posts = LinkedBlockingQueue<Pair<String, String>>()

    /** The status every post is answered with. */
    @Volatile
    var status = 200

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            posts.add(exchange.requestURI.toString() to exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val answer = "received".toByteArray()
            exchange.sendResponseHeaders(status, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}"

    /** Points GlobalConfig at this receiver, as AdReportManager.init does, without the rest of init. */
    fun configure() {
        GlobalConfig.PACKAGE_NAME = PACKAGE
        GlobalConfig.KEY_AES = KEY
        GlobalConfig.URL_EVENT = url
    }

    fun initLibrary() {
        AdReportManager.init(RuntimeEnvironment.getApplication(), PACKAGE, KEY, url)
    }

    /**
     * Waits up to ten seconds for a post whose JSON, decrypted where it is encrypted, matches;
     * the posts passed over stay for later calls.
     */
    fun await(match: (JSONObject) -> Boolean): Post {
        val deadline = System.currentTimeMillis() + 10_000
        val passedOver = mutableListOf<Pair<String, String>>()
        try {
            while (true) {
                val (uri, body) = posts.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                    ?: throw AssertionError("no matching post within ten seconds")
                val json = JSONObject(AESHelper.decrypt(body))
                if (match(json)) return Post(uri, body, json)
                passedOver.add(uri to body)
            }
        } finally {
            posts.addAll(passedOver)
        }
    }

    fun awaitAction(action: String): Post = await { it.optJSONObject("data")?.optString("action") == action }
}
