/*
 * Runs the TV's local command server on its fixed port with a fresh database and a player id of
 * player-1, and sends it JSON requests. The controlToken field is computed once from the player
 * token that init gives the server, and requests carry it by default. A null token sends no
 * Authorization header. The cases cover authentication, a repeated request id, and the validation
 * of running text before anything is saved.
 */
package com.rennovel.masjidtv

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class TvRemoteCommandServerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val database = TvLocalDatabase(app)
    private val server = TvRemoteCommandServer(app, database, { "player-1" }, {}, {})
    private val playerToken = "p".repeat(40)
    /**
     * The hex SHA-256 of the fixed prefix joined to the player token's own hex SHA-256.
     */
    private val controlToken = sha256Hex("masjid-tv-local-control-v1|" + sha256Hex(playerToken))

    init {
        server.syncControlCredential(playerToken)
        server.start()
    }

    // The port is fixed: every test frees it.
    @After fun stopServer() = server.stop()

    private fun sha256Hex(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    /** The status code and the JSON answer of one request to the TV's local API. */
    private fun request(method: String, path: String, body: String? = null, token: String? = controlToken): Pair<Int, JSONObject> {
        val connection = URL("http://127.0.0.1:${TvRemoteCommandServer.PORT}$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        // A null token leaves the header off, which is how the unauthenticated cases are sent.
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        // Only requests with a body set doOutput and the JSON content type, so GET calls send
        // nothing.
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return connection.responseCode to JSONObject(stream.bufferedReader().readText())
    }

    /**
     * Reduces an answer to its status and error code, the code being empty when the JSON has no
     * error field.
     */
    private fun Pair<Int, JSONObject>.error() = first to second.optString("error")

    @Test fun onlyTheRemoteWithTheLocalControlTokenIsServed() {
        // Health answers without a token, while status refuses both a missing token and the hash
        // of another value.
        assertEquals(200, request("GET", "/v1/health", token = null).first)
        assertEquals(401 to "local_unauthorized", request("GET", "/v1/status", token = null).error())
        assertEquals(401 to "local_unauthorized", request("GET", "/v1/status", token = sha256Hex("lain")).error())
        // player-1 comes from the lambda passed to the server's constructor.
        assertEquals("player-1", request("GET", "/v1/status").second.getString("player_id"))
    }

    @Test fun aRepeatedRequestIdIsAppliedOnce() {
        val first = request("PUT", "/v1/template", """{"request_id":"template-0001","selected_template":"2"}""")
        // Same request id as the first call, but with a different template.
        val again = request("PUT", "/v1/template", """{"request_id":"template-0001","selected_template":"1"}""")

        assertEquals(200 to "2", first.first to first.second.getString("selected_template"))
        // The repeat still gets 200 and duplicate true, and it reports template 2, so the second
        // body's value is never applied.
        assertEquals(listOf(200, true, "2"), listOf(again.first, again.second.getBoolean("duplicate"), again.second.getString("selected_template")))
        assertEquals("2", database.getTemplateSettings().selectedTemplate)
    }

    @Test fun runningTextIsValidatedBeforeItIsSaved() {
        // 101 items, each carrying only a text.
        val tooMany = JSONArray().apply { repeat(101) { put(JSONObject().put("text_content", "teks $it")) } }
        assertEquals(400 to "invalid_json", request("PUT", "/v1/running-text", "{bukan json").error())
        // A six-character id is refused, while the twelve-character running ids below pass.
        assertEquals(422 to "invalid_request_id", request("PUT", "/v1/running-text", """{"request_id":"pendek"}""").error())
        // Speed 0 is refused with a valid id; the next request sends no speed and reaches the item
        // count check.
        assertEquals(422 to "invalid_running_text_speed", request("PUT", "/v1/running-text", """{"request_id":"running-0001","speed":0}""").error())
        assertEquals(422 to "too_many_running_text_items",
            request("PUT", "/v1/running-text", JSONObject().put("request_id", "running-0002").put("items", tooMany).toString()).error())

        // A blank text is left out; the rest replaces what the TV had.
        val saved = request("PUT", "/v1/running-text",
            """{"request_id":"running-0003","speed":25,"items":[{"id":"a","text_content":"Selamat datang"},{"id":"b","text_content":"  "}]}""")
        // Item b is whitespace only and is dropped, so item_count counts only a, and the speed of
        // 25 is stored with it.
        assertEquals(200 to 1, saved.first to saved.second.getInt("item_count"))
        assertEquals(listOf("a" to "Selamat datang"), database.getRunningTexts().map { it.id to it.textContent })
        assertEquals(25, database.getRunningTextSettings().speed)
    }
}
