/*
 * Shows and edits the running-text list and scroll speed of a TV, reached through
 * TvLocalControlClient for the mosque saved in the session. loadRunningText fetches the JSON on an
 * IO thread, parses it into `items` and draws one card per entry. Adding, editing, deleting and
 * changing the speed all change local state first, redraw it, and then call saveToTv, which sends
 * the whole list together with the speed. The `loading` and `busy` flags cover the fetch and the
 * save: both methods return early while either flag is set, and renderState disables the controls
 * so the two requests never run at the same time. Card selection is held as ids in `selectedIds`
 * and is trimmed after each load.
 */
package com.rennovel.masjidremote

import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.rennovel.masjidremote.data.session.SessionManager
import com.rennovel.masjidremote.databinding.LayoutRunningTextBinding

import java.util.Calendar
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class Code_running_text : AppCompatActivity() {
    private lateinit var binding: LayoutRunningTextBinding
    private lateinit var session: SessionManager
    /**
     * Created only after the login check passes, so it is uninitialized if onCreate finished
     * early.
     */
    internal lateinit var client: TvLocalControlClient
    private val items = mutableListOf<RunningTextItem>()
    /**
     * Ids of the checked cards; a linked set keeps them unique and in the order they were clicked.
     */
    private val selectedIds = linkedSetOf<String>()
    /**
     * Scroll speed sent to the TV. The radio buttons set only the three constants, but a load can
     * store any value from 1 to 300.
     */
    internal var speed = SPEED_NORMAL
    /**
     * True while a fetch is running; `busy` is true while a save is running.
     */
    private var loading = false
    private var busy = false

    /**
     * An empty startsAt and endsAt pair means the text is always shown. The editor writes times as
     * HH:mm, while loaded values keep whatever string the TV sent.
     */
    data class RunningTextItem(
        val id: String,
        val text: String,
        val sortOrder: Int,
        val startsAt: String,
        val endsAt: String,
        val isActive: Boolean,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionManager(this)
        /**
         * Ends onCreate before the binding is inflated, so no listener below is ever attached for
         * a logged-out user.
         */
        if (!session.isLoggedIn) return finish()
        binding = LayoutRunningTextBinding.inflate(layoutInflater)
        setContentView(binding.root)
        client = TvLocalControlClient(this, session.mosqueId)

        binding.actionDashboard.setOnClickListener { if (!busy && !loading) finish() }
        binding.btnRefresh.setOnClickListener { loadRunningText() }
        binding.btnTambah.setOnClickListener { if (!busy && !loading) showEditor(null) }
        binding.btnHapus.setOnClickListener { if (!busy && !loading) confirmDelete() }
        /**
         * Ignored while loading so that renderSpeed, which runs during a fetch, does not send the
         * loaded speed back to the TV.
         */
        binding.rgSpeed.setOnCheckedChangeListener { _, id ->
            if (loading || busy) return@setOnCheckedChangeListener
            val newSpeed = when (id) {
                binding.rbCepat.id -> SPEED_FAST
                binding.rbLambat.id -> SPEED_SLOW
                else -> SPEED_NORMAL
            }
            if (newSpeed != speed) {
                speed = newSpeed
                saveToTv()
            }
        }
        binding.rbNormal.isChecked = true
        loadRunningText()
    }

    private fun loadRunningText() {
        if (loading || busy) return
        loading = true
        binding.tvWarning.visibility = View.GONE
        // Shows the progress bar and disables the controls before the coroutine starts.
        renderState()
        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { client.fetchRunningText() }
                // A reply without a `success` field counts as a failure, and its `error` text
                // becomes the warning shown.
                if (!result.optBoolean("success", false)) {
                    throw IllegalStateException(result.optString("error", "Gagal memuat Running Text"))
                }
                // Clamped to 1..300, so 500 becomes 300. renderSpeed shows any value other than 25
                // or 100 as Normal but keeps the raw value, which the next save sends.
                speed = result.optInt("speed", SPEED_NORMAL).coerceIn(1, 300)
                val array = result.optJSONArray("items") ?: JSONArray()
                items.clear()
                for (index in 0 until array.length()) {
                    val value = array.optJSONObject(index) ?: continue
                    // Reads `text_content` and falls back to `text`. Entries whose text is blank
                    // after trimming are skipped.
                    val text = value.optString("text_content", value.optString("text")).trim()
                    if (text.isBlank()) continue
                    items.add(
                        RunningTextItem(
                            id = value.optString("id", "remote-$index").trim(),
                            text = text,
                            sortOrder = value.optInt("sort_order", index),
                            startsAt = value.optString("starts_at", "").trim().takeIf { it.isNotBlank() && !it.equals("null", true) }.orEmpty(),
                            endsAt = value.optString("ends_at", "").trim().takeIf { it.isNotBlank() && !it.equals("null", true) }.orEmpty(),
                            isActive = value.optBoolean("is_active", true),
                        ),
                    )
                }
                // Drops selections whose ids are no longer in the reloaded list.
                selectedIds.retainAll(items.map { it.id }.toSet())
                renderList()
                renderSpeed()
                binding.tvWarning.visibility = View.GONE
            } catch (exception: Exception) {
                binding.tvWarning.text = exception.message ?: "TV belum terhubung."
                binding.tvWarning.visibility = View.VISIBLE
                items.clear()
                selectedIds.clear()
                renderList()
            } finally {
                loading = false
                // Rendered again now that loading is false, so an empty list shows its empty state.
                renderList()
                renderState()
            }
        }
    }

    /**
     * Builds the add dialog (existing == null) or the edit dialog in code. The chosen times are
     * stored only in the two button labels and read back with extractTime when saving.
     */
    private fun showEditor(existing: RunningTextItem?) {
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                dp(20),
                dp(8),
                dp(20),
                dp(4),
            )
        }
        val textInput = EditText(this).apply {
            hint = "Isi running text"
            setText(existing?.text.orEmpty())
            minLines = 3
            gravity = Gravity.TOP
            setTextColor(Color.BLACK)
            setHintTextColor(Color.parseColor("#5F6368"))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dp(8).toFloat()
                setStroke(1, Color.parseColor("#B8B8B8"))
            }
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }
        content.addView(textInput, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(120)))

        val mode = TextView(this).apply {
            text = "Mode tayang"
            setTextColor(Color.BLACK)
            textSize = 15f
            setPadding(0, dp(12), 0, dp(4))
        }
        content.addView(mode)

        val group = RadioGroup(this).apply { orientation = LinearLayout.VERTICAL }
        val alwaysRadio = RadioButton(this).apply {
            text = "Selalu tayang"
            setTextColor(Color.BLACK)
        }
        val scheduleRadio = RadioButton(this).apply {
            text = "Schedule"
            setTextColor(Color.BLACK)
        }
        group.addView(alwaysRadio)
        group.addView(scheduleRadio)

        val startButton = MaterialButton(this).apply {
            // With no stored time the label has no HH:mm part, so extractTime returns "" for it.
            text = "Mulai: ${existing?.startsAt?.takeIf { it.isNotBlank() } ?: "Pilih waktu"}"
            isAllCaps = false
        }
        val endButton = MaterialButton(this).apply {
            text = "Selesai: ${existing?.endsAt?.takeIf { it.isNotBlank() } ?: "Pilih waktu"}"
            isAllCaps = false
        }
        content.addView(group)
        content.addView(startButton)
        content.addView(endButton)

        // The dialog opens in Schedule mode if either time is set.
        if (existing?.startsAt?.isNotBlank() == true || existing?.endsAt?.isNotBlank() == true) {
            scheduleRadio.isChecked = true
        } else {
            alwaysRadio.isChecked = true
        }
        // The time buttons can be pressed only in Schedule mode, here and through the listener
        // below.
        startButton.isEnabled = scheduleRadio.isChecked
        endButton.isEnabled = scheduleRadio.isChecked
        group.setOnCheckedChangeListener { _, id ->
            val enabled = id == scheduleRadio.id
            startButton.isEnabled = enabled
            endButton.isEnabled = enabled
        }

        // The positive button gets a null listener here; its real handler is attached in the show
        // listener.
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (existing == null) "Tambah Running Text" else "Edit Running Text")
            .setView(content)
            .setNegativeButton("Batal", null)
            .setPositiveButton("Simpan", null)
            .create()
        content.setBackgroundColor(Color.parseColor("#D9D9D9"))
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#D9D9D9")))
            // Looks up the platform dialog title view by name. A result of 0 means it was not
            // found, so the title colour is left as it is.
            val titleId = resources.getIdentifier("alertTitle", "id", "android")
            if (titleId != 0) {
                dialog.findViewById<TextView>(titleId)?.setTextColor(Color.BLACK)
            }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK)
            startButton.setTextColor(Color.BLACK)
            endButton.setTextColor(Color.BLACK)

            // Positive button is wired here so the dialog stays open on validation errors.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val value = textInput.text.toString().trim()
                if (value.isBlank()) {
                    textInput.error = "Teks wajib diisi"
                    return@setOnClickListener
                }
                if (value.length > 1000) {
                    textInput.error = "Maksimal 1000 karakter"
                    return@setOnClickListener
                }
                // Always mode saves empty times, which clears any schedule an edited item had.
                val start = if (scheduleRadio.isChecked) extractTime(startButton.text.toString()) else ""
                val end = if (scheduleRadio.isChecked) extractTime(endButton.text.toString()) else ""
                if (scheduleRadio.isChecked && (start.isBlank() || end.isBlank())) {
                    Toast.makeText(this, "Waktu mulai dan selesai wajib diisi", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // Used only in the add branch, where `existing` is null, so a new item always gets
                // a fresh UUID.
                val id = existing?.id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
                if (existing != null) {
                    // If no item with this id is left, nothing changes, yet the dialog still
                    // closes and the list is saved.
                    val index = items.indexOfFirst { it.id == existing.id }
                    if (index >= 0) {
                        items[index] = existing.copy(text = value, startsAt = start, endsAt = end)
                    }
                } else {
                    // A new item takes the next position: with 3 items its sortOrder is 3, and it
                    // is active.
                    items.add(RunningTextItem(id, value, items.size, start, end, true))
                }
                renderList()
                dialog.dismiss()
                // Called after the dialog closes. saveToTv still returns early if a fetch or save
                // is running.
                saveToTv()
            }
        }
        startButton.setOnClickListener { pickTime(startButton) }
        endButton.setOnClickListener { pickTime(endButton) }
        dialog.show()
    }

    /**
     * The picker starts at the current time, not at the time in the label, and uses a 24-hour
     * clock.
     */
    private fun pickTime(target: MaterialButton) {
        val now = Calendar.getInstance()
        TimePickerDialog(
            this,
            { _, hour, minute -> target.text = "Waktu: %02d:%02d".format(Locale.US, hour, minute) },
            now.get(Calendar.HOUR_OF_DAY),
            now.get(Calendar.MINUTE),
            true,
        ).show()
    }

    // Pulls the HH:mm part out of a time button label, or "" if none was picked.
    private fun extractTime(value: String): String = Regex("(\\d{2}:\\d{2})")
        .find(value)
        ?.groupValues
        ?.getOrNull(1)
        .orEmpty()

    /**
     * Does nothing when no card is checked; the message shows how many items will be removed.
     */
    private fun confirmDelete() {
        if (selectedIds.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle("Hapus Running Text?")
            .setMessage("${selectedIds.size} Running Text akan dihapus dari TV.")
            .setNegativeButton("Batal", null)
            .setPositiveButton("Hapus") { _, _ -> deleteSelected() }
            .show()
    }

    private fun deleteSelected() {
        if (selectedIds.isEmpty()) return
        items.removeAll { selectedIds.contains(it.id) }
        // Renumbers what is left: removing the middle one of three leaves sortOrder 0 and 1.
        items.forEachIndexed { index, item -> items[index] = item.copy(sortOrder = index) }
        selectedIds.clear()
        renderList()
        saveToTv()
    }

    /**
     * Sends the full list and the speed in one request. The `sort_order` field comes from list
     * position, not from the item's sortOrder. If the save fails, the local edits stay in place
     * and only a toast reports it.
     */
    private fun saveToTv() {
        if (loading || busy) return
        busy = true
        renderState()
        lifecycleScope.launch {
            try {
                val payload = JSONArray()
                items.forEachIndexed { index, item ->
                    payload.put(
                        JSONObject()
                            .put("id", item.id)
                            .put("text_content", item.text)
                            .put("sort_order", index)
                            .put("starts_at", item.startsAt)
                            .put("ends_at", item.endsAt)
                            .put("is_active", item.isActive),
                    )
                }
                // The network call runs on the IO dispatcher; the toasts and renderState below run
                // back on the main thread.
                val result = withContext(Dispatchers.IO) { client.updateRunningText(speed, payload) }
                if (!result.optBoolean("success", false)) {
                    throw IllegalStateException(result.optString("error", "Gagal menyimpan Running Text"))
                }
                Toast.makeText(this@Code_running_text, "Running Text berhasil diperbarui", Toast.LENGTH_SHORT).show()
            } catch (exception: Exception) {
                Toast.makeText(this@Code_running_text, exception.message ?: "Gagal menyimpan Running Text", Toast.LENGTH_LONG).show()
            } finally {
                busy = false
                renderState()
            }
        }
    }

    /**
     * Rebuilds every card from the start on each call. The empty-state text stays hidden while
     * loading, which is why the load's finally block calls this again.
     */
    private fun renderList() {
        binding.tvRunningTextCount.text = "Running Text (${items.size})"
        binding.containerRunningText.removeAllViews()
        binding.tvEmptyState.visibility = if (items.isEmpty() && !loading) View.VISIBLE else View.GONE
        items.forEach { binding.containerRunningText.addView(createCard(it)) }
        updateDeleteButton()
    }

    /**
     * Selected cards get a lighter background and a green border. Tapping the card or its checkbox
     * toggles the same id and redraws the whole list.
     */
    private fun createCard(item: RunningTextItem): View {
        val selected = selectedIds.contains(item.id)
        return MaterialCardView(this).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(105))
                .apply { bottomMargin = dp(8) }
            radius = dp(14).toFloat()
            cardElevation = 0f
            setCardBackgroundColor(Color.parseColor(if (selected) "#16364A" else "#102236"))
            strokeWidth = dp(1)
            strokeColor = Color.parseColor(if (selected) "#54D08C" else "#1B3A51")
            // Taps are ignored during a fetch or save, as are the checkbox and Edit taps below.
            setOnClickListener { if (!busy && !loading) toggle(item.id) }
            addView(
                LinearLayout(this@Code_running_text).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(8), dp(8), dp(8), dp(8))
                    addView(CheckBox(this@Code_running_text).apply {
                        isChecked = selected
                        isClickable = true
                        setOnClickListener { if (!busy && !loading) toggle(item.id) }
                        buttonTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#54D08C"))
                    }, LinearLayout.LayoutParams(dp(36), LinearLayout.LayoutParams.MATCH_PARENT))
                    addView(LinearLayout(this@Code_running_text).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(dp(10), 0, 0, 0)
                        addView(TextView(this@Code_running_text).apply {
                            text = item.text
                            setTextColor(Color.WHITE)
                            textSize = 14f
                            maxLines = 2
                            setTypeface(typeface, Typeface.BOLD)
                        })
                        addView(TextView(this@Code_running_text).apply {
                            // Shows "Selalu tayang" only when both times are empty; otherwise it
                            // shows both, even if one is blank.
                            text = if (item.startsAt.isBlank() && item.endsAt.isBlank()) {
                                "Selalu tayang"
                            } else {
                                "Schedule: ${item.startsAt} - ${item.endsAt}"
                            }
                            setTextColor(Color.parseColor("#9FB0C0"))
                            textSize = 10f
                            maxLines = 1
                            ellipsize = android.text.TextUtils.TruncateAt.END
                        })
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
                    addView(MaterialButton(this@Code_running_text).apply {
                        text = "Edit"
                        isAllCaps = false
                        minWidth = dp(62)
                        setOnClickListener { if (!busy && !loading) showEditor(item) }
                    }, LinearLayout.LayoutParams(dp(76), dp(48)))
                },
            )
        }
    }

    /**
     * add returns false when the id is already there, so a second tap removes it.
     */
    private fun toggle(id: String) {
        if (!selectedIds.add(id)) selectedIds.remove(id)
        renderList()
    }

    /**
     * The button is enabled only when something is selected and no request is running. The colour
     * list picks the first colour when not enabled (the negated attribute) and the second when
     * enabled.
     */
    private fun updateDeleteButton() {
        val enabled = selectedIds.isNotEmpty() && !busy && !loading
        binding.btnHapus.text = "Hapus (${selectedIds.size})"
        binding.btnHapus.isEnabled = enabled
        binding.btnHapus.backgroundTintList = android.content.res.ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf(android.R.attr.state_enabled)),
            intArrayOf(Color.parseColor("#17344A"), Color.parseColor("#1976D2")),
        )
    }

    /**
     * Checking a radio button here fires the speed listener. Callers run it while `loading` is
     * set, so the listener returns without saving.
     */
    private fun renderSpeed() {
        when (speed) {
            SPEED_SLOW -> binding.rbLambat.isChecked = true
            SPEED_FAST -> binding.rbCepat.isChecked = true
            else -> binding.rbNormal.isChecked = true
        }
    }

    /**
     * One flag check controls the progress bar and every action button; the delete button also
     * needs a selection.
     */
    private fun renderState() {
        val enabled = !loading && !busy
        binding.progressLoading.visibility = if (loading || busy) View.VISIBLE else View.GONE
        binding.btnTambah.isEnabled = enabled
        binding.btnRefresh.isEnabled = enabled
        binding.actionDashboard.isEnabled = enabled
        binding.rgSpeed.isEnabled = enabled
        binding.rbCepat.isEnabled = enabled
        binding.rbNormal.isEnabled = enabled
        binding.rbLambat.isEnabled = enabled
        updateDeleteButton()
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5
     * px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The three speeds the radio buttons map to; any other loaded value is shown as Normal.
     */
    companion object {
        private const val SPEED_SLOW = 25
        private const val SPEED_NORMAL = 50
        private const val SPEED_FAST = 100
    }
}
