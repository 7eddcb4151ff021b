/*
 * Lets the user view and change the prayer schedule kept on the paired TV through
 * TvLocalControlClient. muatJadwal reads the schedule and passes the JSON to renderSchedule and
 * loadAdjustmentValues, which fill in the times, iqomah minutes, offsets and method radios. The
 * offset, method, iqomah and simulation buttons each send one request. The loading flag allows one
 * request at a time, and the controls stay disabled until that request's finally block runs. After
 * an offset or method change the schedule is read again, so the shown values come from the TV's
 * reply rather than a local guess.
 */
package com.rennovel.masjidremote

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.rennovel.masjidremote.data.session.SessionManager
import com.rennovel.masjidremote.databinding.LayoutJadwalShalatBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows today's prayer schedule as the paired TV computes it, with its offsets and iqomah minutes.
 */
class Code_jadwal_shalat : AppCompatActivity() {
    /**
     * Inflated only after the logged-in check in onCreate, so a logged-out launch never touches
     * it.
     */
    internal lateinit var binding: LayoutJadwalShalatBinding
    private lateinit var session: SessionManager
    internal lateinit var client: TvLocalControlClient
    // Iqomah minutes per prayer key as the TV last reported or accepted them.
    internal val iqomahValues = mutableMapOf<String, Int>()
    /**
     * True while a request to the TV runs. mulaiKirim and muatJadwal set it, their finally blocks
     * clear it, and the click guards and radio listeners read it.
     */
    internal var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionManager(this)
        // Returns before binding is inflated when the user is logged out.
        if (!session.isLoggedIn) return finish()
        binding = LayoutJadwalShalatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The client is tied to the mosque id stored in the session.
        client = TvLocalControlClient(this, session.mosqueId)

        window.statusBarColor = Color.parseColor("#061321")
        window.navigationBarColor = Color.parseColor("#061321")

        // The back action is not in setInteractiveEnabled's list, so this guard is what keeps the
        // screen open while a request runs.
        binding.actionDashboard.setOnClickListener { if (!loading) finish() }
        // Refresh re-reads the whole schedule; muatJadwal ignores the tap while another request
        // runs.
        binding.btnRefreshPrayer.setOnClickListener { muatJadwal() }
        // Each offset is sent under the name /v1/prayer-adjustments reads; imsak is its distance before fajr.
        listOf(
            Triple("imsak_minutes_before_fajr", binding.btnAdjImsakMinus, binding.btnAdjImsakPlus),
            Triple("fajr", binding.btnAdjFajrMinus, binding.btnAdjFajrPlus),
            Triple("sunrise", binding.btnAdjSunriseMinus, binding.btnAdjSunrisePlus),
            Triple("dhuha", binding.btnAdjDhuhaMinus, binding.btnAdjDhuhaPlus),
            Triple("dhuhr", binding.btnAdjDhuhrMinus, binding.btnAdjDhuhrPlus),
            Triple("asr", binding.btnAdjAsrMinus, binding.btnAdjAsrPlus),
            Triple("maghrib", binding.btnAdjMaghribMinus, binding.btnAdjMaghribPlus),
            Triple("isha", binding.btnAdjIshaMinus, binding.btnAdjIshaPlus),
        ).forEach { (key, minus, plus) ->
            minus.setOnClickListener { ubahAdjustment(key, -1) }
            plus.setOnClickListener { ubahAdjustment(key, 1) }
        }
        // Only these five prayers have iqomah buttons. Each tap goes through ubahIqomah, which
        // needs the TV's current value first.
        listOf(
            Triple("fajr", binding.btnIqFajrMinus, binding.btnIqFajrPlus),
            Triple("dhuhr", binding.btnIqDhuhrMinus, binding.btnIqDhuhrPlus),
            Triple("asr", binding.btnIqAsrMinus, binding.btnIqAsrPlus),
            Triple("maghrib", binding.btnIqMaghribMinus, binding.btnIqMaghribPlus),
            Triple("isha", binding.btnIqIshaMinus, binding.btnIqIshaPlus),
        ).forEach { (key, minus, plus) ->
            minus.setOnClickListener { ubahIqomah(key, -1) }
            plus.setOnClickListener { ubahIqomah(key, 1) }
        }
        // Each simulate button sends its prayer key to the TV through mulaiSimulasi.
        mapOf(
            "fajr" to binding.btnSimFajr, "dhuhr" to binding.btnSimDhuhr, "asr" to binding.btnSimAsr,
            "maghrib" to binding.btnSimMaghrib, "isha" to binding.btnSimIsha,
        ).forEach { (key, button) -> button.setOnClickListener { mulaiSimulasi(key) } }
        // loadAdjustmentValues ticks the radios while loading is true; only the user's choice is sent.
        binding.rgCalculationMethod.setOnCheckedChangeListener { _, id ->
            if (!loading) simpanAdjustment(JSONObject().put("calculation_method", if (id == binding.rbCalculationKemenag.id) "KEMENAG" else "SINGAPORE"))
        }
        // Any checked id other than the Hanafi radio sends STANDARD, just as any id other than
        // Kemenag sends SINGAPORE above.
        binding.rgAsrMethod.setOnCheckedChangeListener { _, id ->
            if (!loading) simpanAdjustment(JSONObject().put("asr_method", if (id == binding.rbAsrHanafi.id) "HANAFI" else "STANDARD"))
        }
        // Until this first load succeeds, the offset and iqomah buttons do nothing, because no
        // current value is known yet.
        muatJadwal()
    }

    /** Disables the controls while a change is sent to the TV; the sender enables them again. */
    private fun mulaiKirim(): Boolean {
        // A second tap while a request runs is ignored, so at most one request reaches the TV at a
        // time.
        if (loading) return false
        loading = true
        // A warning left by the previous request is hidden as the new one starts.
        binding.tvWarning.visibility = View.GONE
        binding.progressPrayer.visibility = View.VISIBLE
        setInteractiveEnabled(false)
        return true
    }

    /**
     * Called from the finally blocks, so the controls come back after a success, a refused change
     * or an exception alike.
     */
    private fun selesaiKirim() {
        loading = false
        binding.progressPrayer.visibility = View.GONE
        setInteractiveEnabled(true)
    }

    /**
     * getValue throws for an unknown key, but the keys only come from the fixed list wired up in
     * onCreate.
     */
    private fun ubahAdjustment(key: String, delta: Int) {
        val view = mapOf(
            "imsak_minutes_before_fajr" to binding.tvAdjImsak, "fajr" to binding.tvAdjFajr,
            "sunrise" to binding.tvAdjSunrise, "dhuha" to binding.tvAdjDhuha, "dhuhr" to binding.tvAdjDhuhr,
            "asr" to binding.tvAdjAsr, "maghrib" to binding.tvAdjMaghrib, "isha" to binding.tvAdjIsha,
        ).getValue(key)
        // Nothing to change until the TV has reported its offsets.
        val current = view.text.toString().toIntOrNull() ?: return
        // For example, if tvAdjFajr shows "2", a minus tap sends {"fajr": 1}. The label still
        // shows 2 until the TV's reply is read back.
        simpanAdjustment(JSONObject().put(key, current + delta))
    }

    /**
     * Sends only the changed values: the TV keeps the rest as they are, and checks the range itself.
     * The shown values change only after the TV accepts and is read again.
     */
    private fun simpanAdjustment(body: JSONObject) {
        if (!mulaiKirim()) return
        lifecycleScope.launch {
            try {
                // The request runs on the IO dispatcher; the coroutine then returns to the main
                // thread for the view updates below.
                val response = withContext(Dispatchers.IO) { updatePrayerAdjustmentsResponse(body) }
                if (response.optBoolean("success", false)) {
                    // A second read fetches the schedule with the change applied, and both the
                    // times and the offset labels are filled from it.
                    val refreshed = withContext(Dispatchers.IO) { refreshAdjustmentSchedule() }
                    if (refreshed.optBoolean("success", false)) {
                        renderSchedule(refreshed)
                        loadAdjustmentValues(refreshed)
                        Toast.makeText(this@Code_jadwal_shalat, "Penyesuaian jadwal disimpan ke TV.", Toast.LENGTH_SHORT).show()
                    } else {
                        // The change was saved but the fresh schedule could not be read, so the
                        // screen still shows the old values.
                        showError("Gagal mengambil data jadwal shalat dari TV.")
                    }
                } else {
                    // A reply without success set to true, including one with no success field,
                    // counts as a refusal.
                    showError("Gagal menyimpan penyesuaian jadwal ke TV.")
                }
            } catch (_: Exception) {
                showError("Gagal menyimpan penyesuaian jadwal ke TV.")
            } finally {
                // Runs after the catch too, so a thrown request never leaves the controls
                // disabled.
                selesaiKirim()
            }
        }
    }

    private fun ubahIqomah(key: String, delta: Int) {
        // For example, with fajr at 10, a plus tap passes a map with fajr at 11 and the other four
        // unchanged; iqomahValues itself is not written here.
        val current = iqomahValues[key] ?: return
        // The current value is checked before this, so a tap made before the TV has reported that
        // prayer neither sends anything nor disables the controls.
        if (!mulaiKirim()) return
        // runIqomahUpdate sends all five and re-enables the controls when done.
        lifecycleScope.launch { runIqomahUpdate(iqomahValues + (key to current + delta)) }
    }

    /**
     * Success only shows a toast; the schedule is not read again.
     */
    private fun mulaiSimulasi(prayerKey: String) {
        if (!mulaiKirim()) return
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { startSimulationResponse(prayerKey) }
                if (response.optBoolean("success", false)) {
                    Toast.makeText(this@Code_jadwal_shalat, "Simulasi shalat dimulai di TV.", Toast.LENGTH_SHORT).show()
                } else {
                    showError("Gagal memulai simulasi di TV.")
                }
            } catch (_: Exception) {
                showError("Gagal memulai simulasi di TV.")
            } finally {
                selesaiKirim()
            }
        }
    }

    /**
     * Does the same start and end steps as mulaiKirim and selesaiKirim, written inline.
     */
    private fun muatJadwal() {
        if (loading) return
        loading = true
        binding.tvWarning.visibility = View.GONE
        binding.progressPrayer.visibility = View.VISIBLE
        setInteractiveEnabled(false)
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { loadPrayerScheduleResponse() }
                if (response.optBoolean("success", false)) {
                    renderSchedule(response)
                    // The times and the offset labels are filled from the same reply.
                    loadAdjustmentValues(response)
                } else {
                    // The TV's own error text is shown when the reply carries one.
                    showError(response.optString("error", "Gagal mengambil data jadwal shalat dari TV."))
                }
            } catch (exception: Exception) {
                // An exception without a message falls back to the not-connected text.
                showError(exception.message ?: "TV belum terhubung.")
            } finally {
                loading = false
                binding.progressPrayer.visibility = View.GONE
                setInteractiveEnabled(true)
            }
        }
    }

    /**
     * Fills the times from the TV's "prayers" list by key; a prayer with iqomah_minutes also
     * updates iqomahValues. Keys the list leaves out keep their current text.
     */
    internal fun renderSchedule(schedule: JSONObject) {
        // The readable date_label is preferred. Without it the raw date is shown, and without
        // either the label is emptied, since optString returns "".
        binding.tvTodayDate.text = schedule.optString("date_label", schedule.optString("date"))
        val timeViews = mapOf(
            "imsak" to binding.tvTimeImsak, "fajr" to binding.tvTimeFajr,
            "sunrise" to binding.tvTimeSunrise, "dhuha" to binding.tvTimeDhuha,
            "dhuhr" to binding.tvTimeDhuhr, "asr" to binding.tvTimeAsr,
            "maghrib" to binding.tvTimeMaghrib, "isha" to binding.tvTimeIsha,
        )
        val iqomahViews = mapOf(
            "fajr" to binding.tvIqFajr, "dhuhr" to binding.tvIqDhuhr, "asr" to binding.tvIqAsr,
            "maghrib" to binding.tvIqMaghrib, "isha" to binding.tvIqIsha,
        )
        // A reply without a prayers list leaves every time and iqomah label as it was.
        val prayers = schedule.optJSONArray("prayers") ?: JSONArray()
        for (index in 0 until prayers.length()) {
            // Entries that are not objects are skipped. An entry without a key gets "" and matches
            // no view.
            val prayer = prayers.optJSONObject(index) ?: continue
            val key = prayer.optString("key")
            // For example, {"key": "fajr", "time": "04:35", "iqomah_minutes": 10} sets tvTimeFajr
            // to 04:35 and, below, tvIqFajr to "10 menit". A missing time shows "--:--".
            timeViews[key]?.text = prayer.optString("time", "--:--")
            // An absent or null iqomah_minutes keeps the value stored earlier, so a partial reply
            // does not wipe a known value.
            if (prayer.has("iqomah_minutes") && !prayer.isNull("iqomah_minutes")) {
                iqomahValues[key] = prayer.optInt("iqomah_minutes")
            }
            // A prayer without an iqomah label, such as sunrise, may still be stored in
            // iqomahValues but shows nothing.
            iqomahValues[key]?.let { iqomahViews[key]?.text = "$it menit" }
        }
    }

    /**
     * Shows the per-prayer offsets in minutes and the chosen methods; the imsak offset is its
     * distance before fajr.
     */
    internal fun loadAdjustmentValues(schedule: JSONObject) {
        // optInt returns 0 for a missing field, so an absent offset shows as 0 and becomes the
        // base for the next plus or minus.
        binding.tvAdjImsak.text = schedule.optInt("imsak_minutes_before_fajr").toString()
        binding.tvAdjFajr.text = schedule.optInt("fajr_adjustment").toString()
        binding.tvAdjSunrise.text = schedule.optInt("sunrise_adjustment").toString()
        binding.tvAdjDhuha.text = schedule.optInt("dhuha_adjustment").toString()
        binding.tvAdjDhuhr.text = schedule.optInt("dhuhr_adjustment").toString()
        binding.tvAdjAsr.text = schedule.optInt("asr_adjustment").toString()
        binding.tvAdjMaghrib.text = schedule.optInt("maghrib_adjustment").toString()
        binding.tvAdjIsha.text = schedule.optInt("isha_adjustment").toString()
        // Any value other than KEMENAG, including a missing one, ticks Singapore.
        if (schedule.optString("calculation_method") == "KEMENAG") {
            binding.rbCalculationKemenag.isChecked = true
        } else {
            binding.rbCalculationSingapore.isChecked = true
        }
        // Likewise, any asr_method other than HANAFI ticks Standard.
        if (schedule.optString("asr_method") == "HANAFI") {
            binding.rbAsrHanafi.isChecked = true
        } else {
            binding.rbAsrStandard.isChecked = true
        }
    }

    /**
     * The warning stays on screen until the next request hides it when it starts.
     */
    internal fun showError(message: String) {
        binding.tvWarning.text = message
        binding.tvWarning.visibility = View.VISIBLE
    }

    /**
     * Every control that sends to the TV is disabled while a request runs.
     */
    internal fun setInteractiveEnabled(enabled: Boolean) {
        // The back action is not in this list; its click guard checks loading instead.
        listOf(
            binding.btnRefreshPrayer,
            binding.btnAdjImsakMinus, binding.btnAdjImsakPlus, binding.btnAdjFajrMinus, binding.btnAdjFajrPlus,
            binding.btnAdjSunriseMinus, binding.btnAdjSunrisePlus, binding.btnAdjDhuhaMinus, binding.btnAdjDhuhaPlus,
            binding.btnAdjDhuhrMinus, binding.btnAdjDhuhrPlus, binding.btnAdjAsrMinus, binding.btnAdjAsrPlus,
            binding.btnAdjMaghribMinus, binding.btnAdjMaghribPlus, binding.btnAdjIshaMinus, binding.btnAdjIshaPlus,
            binding.btnIqFajrMinus, binding.btnIqFajrPlus, binding.btnIqDhuhrMinus, binding.btnIqDhuhrPlus,
            binding.btnIqAsrMinus, binding.btnIqAsrPlus, binding.btnIqMaghribMinus, binding.btnIqMaghribPlus,
            binding.btnIqIshaMinus, binding.btnIqIshaPlus,
            binding.btnSimFajr, binding.btnSimDhuhr, binding.btnSimAsr, binding.btnSimMaghrib, binding.btnSimIsha,
            binding.rbCalculationKemenag, binding.rbCalculationSingapore, binding.rbAsrStandard, binding.rbAsrHanafi,
        ).forEach { it.isEnabled = enabled }
    }
}
