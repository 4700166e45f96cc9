// Stand-in: the update site (download.app-cdn.example, 127.0.0.3 through stubs/hosts). It answers
// /api/latest with the version described in a folder and serves that folder's APK, with Range.
package ru.rentezo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.util.Properties

/**
 * Serves what [dir] holds: `latest.properties` (versionCode, versionName, apk = the APK's file
 * name in [dir]) and that APK. Both are read on every request, so changing the files changes the
 * answers.
 */
class UpdateServer(private val dir: File) {
    private val server: HttpsServer = StubHttps.listen("127.0.0.3")

    init {
        server.createContext("/api/latest") { ex -> ex.use { latest(it) } }
        server.createContext("/apk/") { ex -> ex.use { apk(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun latest(ex: HttpExchange) {
        val p = Properties().apply { File(dir, "latest.properties").reader().use { load(it) } }
        val json = """{"versionCode":${p.getProperty("versionCode").toInt()},""" +
            """"versionName":"${p.getProperty("versionName")}",""" +
            """"apkUrl":"https://download.app-cdn.example/apk/${p.getProperty("apk")}"}"""
        val body = json.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun apk(ex: HttpExchange) {
        val file = File(dir, ex.requestURI.path.removePrefix("/apk/"))
        if (!file.isFile) {
            ex.sendResponseHeaders(404, -1)
            return
        }
        val bytes = file.readBytes()
        // Only the open-ended form the app sends: "bytes=N-".
        val from = ex.requestHeaders.getFirst("Range")
            ?.removePrefix("bytes=")?.removeSuffix("-")?.toIntOrNull() ?: 0
        ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        if (from > 0) {
            ex.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
            ex.sendResponseHeaders(206, (bytes.size - from).toLong())
        } else {
            ex.sendResponseHeaders(200, bytes.size.toLong())
        }
        ex.responseBody.write(bytes, from, bytes.size - from)
    }

    private inline fun HttpExchange.use(block: (HttpExchange) -> Unit) {
        try {
            block(this)
        } finally {
            close()
        }
    }
}
