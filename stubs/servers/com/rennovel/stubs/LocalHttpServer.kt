// Stand-in plumbing: the small HTTP server on 127.0.0.1 that every replacement of an outside server
// in stubs/servers (cloud API, prayer times, geocoding) is built on. Not part of the app.
package com.rennovel.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

/** A handler's answer, or thrown as [HttpError] from anywhere inside a handler. */
class HttpReply(val status: Int, val body: ByteArray, val contentType: String)

class HttpError(status: Int, error: String, message: String) : RuntimeException(message) {
    val reply = jsonReply(status, mapOf("success" to false, "error" to error, "message" to message))
}

val gson = Gson()

fun jsonReply(status: Int, body: Any): HttpReply =
    HttpReply(status, gson.toJson(body).toByteArray(), "application/json; charset=utf-8")

class HttpRequest(val method: String, val path: String, val query: Map<String, String>,
                  private val exchange: HttpExchange, val body: ByteArray) {
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun json(): JsonObject = runCatching { JsonParser.parseString(String(body)).asJsonObject }.getOrNull()
        ?: throw HttpError(400, "invalid_json", "Body must be a JSON object")

    class Part(val name: String, val fileName: String?, val contentType: String?, val data: ByteArray)

    /** The parts of a multipart/form-data body, by field name. */
    fun multipart(): Map<String, Part> {
        val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) throw HttpError(400, "invalid_multipart", "Body must be multipart/form-data")
        val text = String(body, Charsets.ISO_8859_1) // one char per byte, so indexes are byte offsets
        return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { chunk ->
            val headerEnd = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val headers = chunk.substring(0, headerEnd)
            val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
            val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: return@mapNotNull null
            val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            val type = headers.lines().firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
            name to Part(name, fileName, type, chunk.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }
}

/**
 * Routes by method and path; a path ending in "/" followed by "*" matches every path under it.
 * Requests are handled one at a time on the server's thread, so handlers need no locking.
 */
class LocalHttpServer(port: Int) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val routes = LinkedHashMap<String, (HttpRequest) -> HttpReply>()
    val port: Int get() = server.address.port

    fun route(method: String, path: String, handler: (HttpRequest) -> HttpReply) {
        routes["$method $path"] = handler
    }

    private fun handlerFor(method: String, path: String) = routes["$method $path"]
        ?: routes.entries.firstOrNull { (key, _) ->
            key.endsWith("/*") && key.startsWith("$method ") && path.startsWith(key.substringAfter(' ').dropLast(1))
        }?.value

    fun start(): LocalHttpServer {
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.path
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val request = HttpRequest(exchange.requestMethod, path, query, exchange, exchange.requestBody.readBytes())
            val handler = handlerFor(exchange.requestMethod, path)
                ?: throw HttpError(404, "not_found", "No route ${exchange.requestMethod} $path")
            handler(request)
        } catch (error: HttpError) {
            error.reply
        } catch (error: Throwable) {
            error.printStackTrace()
            jsonReply(500, mapOf("success" to false, "error" to "server_error", "message" to error.toString()))
        }
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }
}
