/*
 * Builds a five-prayer JSON body and posts it off the main thread. On success it caches the values
 * and re-renders the screen from a fresh schedule fetch. Every path ends by restoring the UI.
 */
package com.rennovel.masjidremote

import android.view.View
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Sends the new iqomah values to the TV, then reloads the schedule from it.
internal suspend fun Code_jadwal_shalat.runIqomahUpdate(values: Map<String, Int>) {
        try {
            // Prayers missing from values are sent as 0, so a map holding only fajr=10 sends zeros
            // for the other four.
            val body = JSONObject()
                .put("fajr", values["fajr"] ?: 0)
                .put("dhuhr", values["dhuhr"] ?: 0)
                .put("asr", values["asr"] ?: 0)
                .put("maghrib", values["maghrib"] ?: 0)
                .put("isha", values["isha"] ?: 0)

            val response = withContext(Dispatchers.IO) { updateIqomahResponse(body) }

            // A missing success field counts as failure, which leaves the cache untouched.
            if (response.optBoolean("success", false)) {
                // The cache is replaced rather than merged, and only after the TV accepts the
                // update.
                iqomahValues.clear()
                iqomahValues.putAll(values)

                val refreshed = withContext(Dispatchers.IO) { refreshIqomahSchedule() }

                if (refreshed.optBoolean("success", false)) {
                    // The same refreshed response feeds both the schedule view and the adjustment
                    // values.
                    renderSchedule(refreshed)
                    loadAdjustmentValues(refreshed)
                    Toast.makeText(this, "Iqomah diperbarui. Jadwal TV sudah di-refresh.", Toast.LENGTH_SHORT).show()
                } else {
                    showError("Gagal mengambil data jadwal shalat dari TV.")
                }
            } else {
                showError("Gagal memperbarui Iqomah ke TV.")
            }
        } catch (_: Exception) {
            // Any exception gets the same message as a rejected update.
            showError("Gagal memperbarui Iqomah ke TV.")
        } finally {
            // Runs on every path, so loading, progress and controls reset even after errors.
            loading = false
            binding.progressPrayer.visibility = View.GONE
            setInteractiveEnabled(true)
        }
    }
