// Stand-in: the diagnostics server that DiagSender posts to (https://diag.rentezo.example/api/report).
// stubs/hosts points that name at 127.0.0.2, where this server listens through StubHttps. It keeps
// every report it accepts and answers {"code": "..."} with a code of its own making; anything that
// is not a report's JSON gets HTTP 400.
package ru.rentezo.stubs

import com.sun.net.httpserver.HttpExchange
import java.security.SecureRandom
import java.util.Collections
import org.json.JSONObject

class DiagServer : AutoCloseable {
    /** Принятые отчёты, в порядке прихода. */
    val reports: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())

    /** Коды, выданные на эти отчёты, в том же порядке. */
    val codes: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val random = SecureRandom()
    private val server = StubHttps.listen("127.0.0.2").apply {
        createContext("/api/report") { handle(it) }
        start()
    }

    private fun handle(exchange: HttpExchange) = exchange.use {
        if (it.requestMethod != "POST") return it.answer(405, """{"error": "POST only"}""")
        val report = runCatching { JSONObject(it.requestBody.readBytes().toString(Charsets.UTF_8)) }
            .getOrNull()
        // A report carries its layout version and the install it came from.
        if (report == null || !report.has("schema") || report.optString("installId").isBlank()) {
            return it.answer(400, """{"error": "not a report"}""")
        }
        val code = (1..8).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
        reports += report
        codes += code
        it.answer(200, JSONObject().put("code", code).toString())
    }

    private fun HttpExchange.answer(status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)

    private companion object {
        const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
