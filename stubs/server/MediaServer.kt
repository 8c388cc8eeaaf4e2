// Stand-in for the game's media-upload server and its image cloud, which cannot be had here. It
// listens on 127.0.0.1, answers the module's six calls in the Response envelope from what it was
// sent and what it holds, stores the images sent to its cloud and serves them back.
package server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class MediaServer(port: Int = 0) {
    // Settings.
    @Volatile var maxSize = 5L * 1024 * 1024
    @Volatile var ratioLimit: String? = null
    @Volatile var uploadLimit = 10
    @Volatile var blockReview = false
    @Volatile var cdnHost = "cdn.example"
    @Volatile var urlTemplate = "~original.image"

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val gson = Gson()
    private val images = ConcurrentHashMap<String, ByteArray>()
    private val uploadTokens = ConcurrentHashMap.newKeySet<String>()
    private val passedTokens = ConcurrentHashMap.newKeySet<String>()
    private val uploadCounts = ConcurrentHashMap<String, Int>()

    val url get() = "http://127.0.0.1:${http.address.port}/"

    init {
        api("upload_params") { query, _ ->
            if (query["image_token"].isNullOrEmpty()) fail(1, "no image token") else ok(uploadParams())
        }
        api("request_upload") { _, body ->
            val role = "${body["app_id"]}/${body["server_id"]}/${body["role_id"]}"
            if (uploadCounts.merge(role, 1, Int::plus)!! > uploadLimit) fail(-11004, "upload limit reached") else ok(uploadParams())
        }
        api("review") { _, body ->
            val uri = body.getAsJsonObject("config")["image_uri"].asString
            val passed = images.containsKey(uri) && !blockReview
            if (passed) {
                passedTokens.add(body["image_token"].asString)
            }
            ok(mapOf("passed" to passed))
        }
        api("fast_review") { _, body -> ok(mapOf("passed" to (body["image_token"]?.asString in passedTokens))) }
        api("image") { query, _ ->
            val uuid = query["uuid"] ?: ""
            if (images.containsKey(uuid)) ok(mapOf("url" to "${url}cloud/$uuid")) else fail(404, "no image $uuid")
        }
        api("images") { _, body ->
            ok(body.getAsJsonArray("uuids").map { it.asString }.filter { images.containsKey(it) }.associateWith { "${url}cloud/$it" })
        }
        http.createContext("/cloud/") { exchange -> exchange.use { cloud(it) } }
        http.start()
    }

    /** Keeps the image in the cloud and answers its uri. */
    fun put(bytes: ByteArray): String {
        val uri = UUID.randomUUID().toString()
        images[uri] = bytes
        return uri
    }

    fun stop() = http.stop(0)

    private fun cloud(exchange: HttpExchange) {
        if (exchange.requestMethod == "GET") {
            val bytes = images[exchange.requestURI.path.removePrefix("/cloud/")]
            reply(exchange, if (bytes == null) 404 else 200, bytes ?: ByteArray(0))
            return
        }
        val bytes = exchange.requestBody.readBytes()
        when {
            exchange.requestHeaders.getFirst("Authorization") !in uploadTokens -> reply(exchange, 403, ByteArray(0))
            !isImage(bytes) -> reply(exchange, 415, ByteArray(0))
            else -> reply(exchange, 200, gson.toJson(mapOf("uri" to put(bytes))).toByteArray())
        }
    }

    private fun isImage(bytes: ByteArray): Boolean {
        val head = bytes.take(12).map { it.toInt() and 0xff }
        fun starts(vararg magic: Int) = head.size >= magic.size && magic.indices.all { head[it] == magic[it] }
        return starts(0x89, 0x50, 0x4e, 0x47) || starts(0xff, 0xd8, 0xff) || starts(0x47, 0x49, 0x46) ||
                starts(0x42, 0x4d) || (starts(0x52, 0x49, 0x46, 0x46) && String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP")
    }

    private fun uploadParams(): Map<String, Any?> {
        val token = UUID.randomUUID().toString()
        uploadTokens.add(token)
        return mapOf("upload_url" to "${url}cloud/upload", "upload_token" to token, "max_size" to maxSize,
                "ratio_limit" to ratioLimit, "cdn_host" to cdnHost, "url_template" to urlTemplate)
    }

    private fun ok(data: Any?) = mapOf("code" to 0, "message" to "", "data" to data)

    private fun fail(code: Int, message: String) = mapOf("code" to code, "message" to message)

    private fun api(name: String, answer: (Map<String, String>, JsonObject) -> Map<String, Any?>) {
        http.createContext("/gsdk/media/$name") { exchange ->
            exchange.use {
                val query = (it.requestURI.rawQuery ?: "").split("&").filter { p -> p.contains("=") }.associate { p ->
                    val (key, value) = p.split("=", limit = 2)
                    key to URLDecoder.decode(value, "UTF-8")
                }
                val text = it.requestBody.readBytes().toString(Charsets.UTF_8)
                val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
                reply(it, 200, gson.toJson(answer(query, body)).toByteArray())
            }
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
