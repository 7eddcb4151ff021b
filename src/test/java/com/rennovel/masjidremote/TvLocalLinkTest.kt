package com.rennovel.masjidremote

import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.rennovel.masjidremote.data.session.SessionManager
import com.rennovel.masjidremote.model.AuthResponse
import com.rennovel.masjidremote.model.Mosque
import com.rennovel.masjidremote.model.User
import com.rennovel.masjidtv.TvDisplayActivity
import com.rennovel.stubs.StoredPlayer
import com.rennovel.stubs.StoredUser
import com.rennovel.stubs.localControlToken
import org.json.JSONObject
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** The TV display and the remote in one sandbox, talking over 127.0.0.1 with the cloud replacement. */
@RunWith(RobolectricTestRunner::class)
class TvLocalLinkTest {
    private val cloud = TestCloud.api
    /**
     * A new OWNER and mosque for each test instance; the TV is paired to this mosque.
     */
    private val owner = TestCloud.masjidBaru("OWNER").single()
    // The rule closes the TV after each test, which frees the local API's fixed port.
    @get:Rule val tv = createAndroidComposeRule<TvDisplayActivity>()

    /** Runs the main looper until the condition holds: replies reach the screens through it. */
    private fun tunggu(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        // The default of 20 s can be raised, as remoteTerhubung does for network discovery.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // check throws IllegalStateException once the deadline passes, failing the test with
            // "timed out".
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives server threads time to answer between looper passes.
            Thread.sleep(20)
        }
    }

    // A dialog's show listener runs from the main looper, after show() returns.
    private fun tungguDialog() {
        tunggu { ShadowDialog.getLatestDialog()?.isShowing == true }
        // One more idle after the dialog shows lets its show listener run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun teksTv(): List<String> {
        fun semua(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::semua)
        // Reads every Text value in the unmerged Compose tree, so text inside merged nodes is
        // still seen.
        return semua(tv.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
    }

    private fun kodeDiTv(): String {
        // The first six-digit text on the TV is taken as its activation code.
        tunggu { teksTv().any { it.matches(Regex("\\d{6}")) } }
        return teksTv().first { it.matches(Regex("\\d{6}")) }
    }

    private fun masukSebagai(user: StoredUser) {
        val session = cloud.issueSession(user)
        val mosque = cloud.mosqueOf(user)
        // Unlike saveTokens, this also stores the user's name and role and the mosque's id, code
        // and name in the session.
        SessionManager(RuntimeEnvironment.getApplication()).saveAuthResponse(AuthResponse(
            access_token = session.access_token, refresh_token = session.refresh_token,
            user = User(user.full_name, user.role), mosque = Mosque(mosque.id, mosque.code, mosque.name)))
    }

    /** Pairs the TV on the cloud as an owner's activation would, and waits until the TV shows the mosque. */
    private fun pasangkanTv(): StoredPlayer {
        val kode = kodeDiTv()
        // The code must match exactly one player record, or single() fails.
        val player = cloud.store.players.single { it.activation_code == kode }
        player.mosque_id = owner.mosque_id
        player.status = "ACTIVE"
        // The TV showing the mosque name confirms that it picked up the changed record.
        tunggu { "Masjid Al-Ikhlas" in teksTv() }
        return player
    }

    /** Opens the TV player screen and waits until it has reached the TV on the local network. */
    private fun remoteTerhubung(): Code_tv_player {
        masukSebagai(owner)
        val remote = Robolectric.buildActivity(Code_tv_player::class.java).setup().get()
        // Discovery on the local network gets 30 s, more than the default wait.
        tunggu(30_000) { remote.findViewById<TextView>(R.id.tvLocalStatus).text == "TV ditemukan di jaringan lokal" }
        return remote
    }

    private fun getDariTv(player: StoredPlayer, path: String): JSONObject {
        val connection = URL("http://127.0.0.1:8765$path").openConnection() as HttpURLConnection
        // The TV's API takes the player's local control token as a bearer token.
        connection.setRequestProperty("Authorization", "Bearer " + localControlToken(player))
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    private fun View.semua(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).semua() } } ?: emptyList())

    /**
     * Matches on a text prefix, so a button whose label has more text after it is still found;
     * first() takes the earliest match in tree order.
     */
    private fun Dialog.tombol(teks: String) = window!!.decorView.semua().first { it is TextView && it.text.startsWith(teks) }

    @Test fun tvPairsWithTheCodeTheOwnerEntersAndShowsTheMosque() {
        val kode = kodeDiTv()
        masukSebagai(owner)
        val remote = Robolectric.buildActivity(Code_tv_player::class.java).setup().get()
        // The pairing form must be shown before the code can be entered.
        tunggu { remote.findViewById<View>(R.id.containerPairing).isShown }

        remote.findViewById<EditText>(R.id.etPairingCode).setText(kode)
        remote.findViewById<View>(R.id.btnPairing).performClick()

        // The title changes once the pairing reply is handled, and the TV then shows the mosque
        // name.
        tunggu { remote.findViewById<TextView>(R.id.tvPairingTitle).text == "TV sudah terhubung" }
        tunggu { "Masjid Al-Ikhlas" in teksTv() }
    }

    @Test fun remoteFindsThePairedTvAndSetsTemplate2() {
        val player = pasangkanTv()
        val remote = remoteTerhubung()
        // Position 1 is checked by default for a newly paired TV.
        assertEquals(true, remote.findViewById<RadioButton>(R.id.radioPosition1).isChecked)

        remote.findViewById<View>(R.id.radioPosition2).performClick()

        tunggu { ShadowToast.getTextOfLatestToast() == "Template Posisi 2 diterapkan" }
        // The TV's own status confirms the template, reported as the string "2".
        assertEquals("2", getDariTv(player, "/v1/status").getString("template"))
    }

    @Test fun runningTextChangesAreSavedOnTheTv() {
        val player = pasangkanTv()
        remoteTerhubung()
        val screen = Robolectric.buildActivity(Code_running_text::class.java).setup().get()
        // A hidden loading indicator marks the end of each load or save.
        val selesai = { !screen.findViewById<View>(R.id.progressLoading).isShown }
        tunggu(condition = selesai)

        fun tambah(teks: String, jadwal: List<Pair<Int, Int>>) {
            screen.findViewById<View>(R.id.btnTambah).performClick()
            tungguDialog()
            val editor = ShadowDialog.getLatestDialog() as AlertDialog
            editor.window!!.decorView.semua().filterIsInstance<EditText>().single().setText(teks)
            // The schedule section is opened only when times are given.
            if (jadwal.isNotEmpty()) {
                editor.tombol("Schedule").performClick()
                // zip pairs Mulai with the first time and Selesai with the second; a list with
                // only one time would set only Mulai.
                listOf("Mulai", "Selesai").zip(jadwal).forEach { (tombol, waktu) ->
                    editor.tombol(tombol).performClick()
                    val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
                    picker.updateTime(waktu.first, waktu.second)
                    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                    // Each picker must close before the next button is tapped, so that
                    // getLatestDialog finds the new picker.
                    tunggu { !picker.isShowing }
                }
            }
            editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            tunggu(condition = selesai)
        }
        tambah("Info parkir di halaman belakang", emptyList())
        tambah("Kajian Dhuha", listOf(8 to 0, 9 to 0))
        // The fast speed option; the TV later reports it as speed 100.
        screen.findViewById<View>(R.id.rbCepat).performClick()
        tunggu(condition = selesai)
        val cards = screen.findViewById<ViewGroup>(R.id.containerRunningText)
        // Each card's first plain text is the running text itself.
        fun tampil() = (0 until cards.childCount).map { i -> cards.getChildAt(i).semua().first { it.javaClass == TextView::class.java }.let { (it as TextView).text.toString() } }
        // The card's index is found by its text, so the test does not depend on card order.
        // Tapping the card selects it for deletion.
        cards.getChildAt(tampil().indexOf("Info parkir di halaman belakang")).performClick()
        screen.findViewById<View>(R.id.btnHapus).performClick()
        tungguDialog()
        val konfirmasi = ShadowDialog.getLatestDialog() as AlertDialog
        konfirmasi.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits both for the dialog to close and for the delete request to finish.
        tunggu { !konfirmasi.isShowing && selesai() }

        val onTv = getDariTv(player, "/v1/running-text")
        val items = onTv.getJSONArray("items").let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
        val kajian = items.single { it.getString("text_content") == "Kajian Dhuha" }
        // Only the scheduled item is checked: the picker's 8:00 and 9:00 come back as "08:00" and
        // "09:00".
        assertEquals(listOf(100, "08:00", "09:00"), listOf(onTv.getInt("speed"), kajian.getString("starts_at"), kajian.getString("ends_at")))
        screen.findViewById<View>(R.id.btnRefresh).performClick()
        tunggu(condition = selesai)
        // After a refresh, the screen lists exactly the TV's items in the same order, and neither
        // list holds the deleted text.
        assertEquals(items.map { it.getString("text_content") }, tampil())
        assertEquals(false, "Info parkir di halaman belakang" in tampil())
    }
}
