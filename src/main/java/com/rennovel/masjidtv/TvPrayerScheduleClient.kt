/*
 * Fetches prayer times for the seven days starting from a given date, makes one HTTP request per
 * calendar month those days touch, and turns the JSON into a list of LocalPrayerDay plus a
 * timezone and a server clock reference. fetchSevenDays drives the flow: it calls fetchMonth for
 * each month in order, fetchMonth calls parseDay for each entry, and parseDay uses normalizeTime
 * and buildHijriDateLabel. The Dhuha time is added afterwards from sunrise. The class keeps no
 * fields, so every call starts fresh. A failed request, a bad API code or a missing day throws
 * IllegalStateException rather than returning a partial week.
 */
package com.rennovel.masjidtv

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

class TvPrayerScheduleClient {
    // today is the device's date; a test gives another to reach a week across two months.
    fun fetchSevenDays(latitude: Double, longitude: Double, today: LocalDate = LocalDate.now()): TvPrayerScheduleResult {
        // Holds today through today+6, in order; the result keeps this order.
        val requiredDates = (0 until DAYS_TO_KEEP).map { today.plusDays(it.toLong()) }
        // The seven-day window may span two calendar months
        val targetMonths = linkedSetOf(
            YearMonth.from(today),
            YearMonth.from(today.plusDays((DAYS_TO_KEEP - 1).toLong())),
        )

        // Days from every fetched month go into one list; a later month overrides an earlier one
        // only in the values below.
        val rawCells = mutableListOf<PrayerApiDay>()
        var resolvedTimezone = DEFAULT_TIMEZONE
        var resolvedServerEpochMs = 0L
        // If no month reports a positive server time, this capture time is returned with the
        // device clock.
        var resolvedServerCapturedAtMs = System.currentTimeMillis()

        // A linked set keeps months in date order and collapses them when the week fits in one
        // month: starting on day 10 gives one request, while starting on day 28 of a 31-day month
        // runs to day 3 of the next month and gives two.
        targetMonths.forEach { month ->
            val monthResult = fetchMonth(
                year = month.year,
                month = month.monthValue,
                latitude = latitude,
                longitude = longitude,
            )
            // A blank timezone never replaces an earlier value, so the last non-blank month
            // timezone wins.
            if (monthResult.timezone.isNotBlank()) {
                resolvedTimezone = monthResult.timezone
            }
            // Server time and capture time are updated together so they stay a matching pair from
            // the same response.
            if (monthResult.serverEpochMs > 0L) {
                resolvedServerEpochMs = monthResult.serverEpochMs
                resolvedServerCapturedAtMs = monthResult.capturedAtMs
            }
            rawCells += monthResult.days
        }

        // If two entries share a date, associateBy keeps the last one.
        val byDate = rawCells.associateBy { it.date }
        // Entries outside the window are ignored; only a gap inside the seven days fails the call.
        val missingDate = requiredDates.firstOrNull { !byDate.containsKey(it) }
        if (missingDate != null) {
            throw IllegalStateException("prayer_schedule_incomplete")
        }

        // BASIC_ISO_DATE yields the yyyyMMdd digits, so read as a number a later start date gives
        // a larger version.
        val todayCode = today.format(DateTimeFormatter.BASIC_ISO_DATE).toLong()
        val days = requiredDates.map { date ->
            val source = byDate.getValue(date)
            // All seven days share one prayerVersion, the start date's code, not their own dates.
            LocalPrayerDay(
                dateKey = date.toString(),
                dateLabel = source.dateLabel,
                hijriDateLabel = source.hijriDateLabel,
                timezone = source.timezone.ifBlank { resolvedTimezone },
                imsak = source.imsak,
                fajr = source.fajr,
                sunrise = source.sunrise,
                dhuha = calculateDhuhaFromSunrise(source.sunrise),
                dhuhr = source.dhuhr,
                asr = source.asr,
                maghrib = source.maghrib,
                isha = source.isha,
                prayerVersion = todayCode,
                updatedAtMs = System.currentTimeMillis(),
            )
        }

        // With the device clock as fallback, serverEpochMs is never zero.
        val finalServerEpochMs = if (resolvedServerEpochMs > 0L) {
            resolvedServerEpochMs
        } else {
            System.currentTimeMillis()
        }

        return TvPrayerScheduleResult(
            days = days,
            timezone = resolvedTimezone.ifBlank { DEFAULT_TIMEZONE },
            serverEpochMs = finalServerEpochMs,
            capturedAtMs = resolvedServerCapturedAtMs,
            prayerVersion = todayCode,
        )
    }

    private fun fetchMonth(
        year: Int,
        month: Int,
        latitude: Double,
        longitude: Double,
    ): PrayerApiMonthResult {
        // Coordinates are encoded so signs and decimal points pass safely in the query string.
        val encodedLat = URLEncoder.encode(latitude.toString(), "UTF-8")
        val encodedLng = URLEncoder.encode(longitude.toString(), "UTF-8")
        val url = URL(
            "${ServerUrls.of(API_BASE_URL)}/calendar/$year/$month" +
                "?latitude=$encodedLat" +
                "&longitude=$encodedLng" +
                "&method=$CALCULATION_METHOD_ID",
        )
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
        }
        return try {
            // Reading responseCode sends the request; anything outside 2xx throws before the body
            // is read.
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IllegalStateException("prayer_api_http_$code")
            }
            // Taken after the response arrives, so it lines up closely with the server's Date
            // header.
            val captureStartMs = System.currentTimeMillis()
            // Prefer the server's Date header as the reference clock
            val headerDateMs = connection.date
            // getDate returns 0 when the header is missing or unparsable, and then the local
            // capture time is used.
            val finalServerEpochMs = if (headerDateMs > 0L) headerDateMs else captureStartMs
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(body)
            // The JSON body carries its own status code, which must be 200 even when HTTP
            // succeeded.
            if (root.optInt("code", 0) != 200) {
                throw IllegalStateException("prayer_api_invalid_response")
            }

            val dataArray = root.optJSONArray("data") ?: JSONArray()
            val days = mutableListOf<PrayerApiDay>()
            var timezone = ""
            for (index in 0 until dataArray.length()) {
                // Entries that are not objects or fail parseDay are skipped, so the month can come
                // back short; fetchSevenDays finds any gap.
                val item = dataArray.optJSONObject(index) ?: continue
                val parsed = parseDay(item) ?: continue
                days += parsed
                if (timezone.isBlank() && parsed.timezone.isNotBlank()) {
                    timezone = parsed.timezone
                }
            }
            PrayerApiMonthResult(
                days = days,
                timezone = timezone,
                serverEpochMs = finalServerEpochMs,
                capturedAtMs = captureStartMs,
            )
        } finally {
            // Runs on success and on every throw above, so each connection is released.
            connection.disconnect()
        }
    }

    private fun parseDay(item: JSONObject): PrayerApiDay? {
        // A day without a Gregorian date in dd-MM-yyyy form, or without timings, is dropped as
        // null.
        val dateObj = item.optJSONObject("date") ?: return null
        val gregorian = dateObj.optJSONObject("gregorian") ?: return null
        val dateKey = gregorian.optString("date")
        val parsedDate = runCatching {
            LocalDate.parse(dateKey, DateTimeFormatter.ofPattern("dd-MM-yyyy"))
        }.getOrNull() ?: return null
        val hijriLabel = buildHijriDateLabel(dateObj.optJSONObject("hijri"))

        val timings = item.optJSONObject("timings") ?: return null
        val meta = item.optJSONObject("meta")
        return PrayerApiDay(
            date = parsedDate,
            dateLabel = dateObj.optString("readable", parsedDate.toString()),
            timezone = meta?.optString("timezone").orEmpty(),
            imsak = normalizeTime(timings.optString("Imsak")),
            fajr = normalizeTime(timings.optString("Fajr")),
            sunrise = normalizeTime(timings.optString("Sunrise")),
            dhuhr = normalizeTime(timings.optString("Dhuhr")),
            asr = normalizeTime(timings.optString("Asr")),
            maghrib = normalizeTime(timings.optString("Maghrib")),
            isha = normalizeTime(timings.optString("Isha")),
            hijriDateLabel = hijriLabel,
        )
    }

    // Dhuha is taken as 30 minutes after sunrise
    private fun calculateDhuhaFromSunrise(sunriseTime: String): String {
        // normalizeTime already yields "--:--" for unusable values, so that placeholder passes
        // straight through.
        if (sunriseTime.isBlank() || sunriseTime == "--:--") return "--:--"
        return try {
            val fmtInput = DateTimeFormatter.ofPattern("H:mm")
            val fmtOutput = DateTimeFormatter.ofPattern("HH:mm")
            // Because normalizeTime outputs two-digit hours, "H:mm" accepts its output. LocalTime
            // wraps past midnight, so "05:50" becomes "06:20" and "23:45" becomes "00:15".
            LocalTime.parse(sunriseTime, fmtInput)
                .plusMinutes(30)
                .format(fmtOutput)
        } catch (_: Exception) {
            "--:--"
        }
    }

    private fun buildHijriDateLabel(hijriObj: JSONObject?): String {
        if (hijriObj == null) return ""
        val day = hijriObj.optString("day").trim()
        val year = hijriObj.optString("year").trim()
        val monthObj = hijriObj.optJSONObject("month")
        val monthNumber = monthObj?.optInt("number", 0) ?: 0
        // A missing day or year, or a month number outside 1..12, gives an empty label rather than
        // a partial one.
        if (day.isBlank() || year.isBlank() || monthNumber !in 1..12) return ""

        val monthName = when (monthNumber) {
            1 -> "Muharram"
            2 -> "Safar"
            3 -> "Rabiul Awal"
            4 -> "Rabiul Akhir"
            5 -> "Jumadil Awal"
            6 -> "Jumadil Akhir"
            7 -> "Rajab"
            8 -> "Syaban"
            9 -> "Ramadan"
            10 -> "Syawal"
            11 -> "Zulkaidah"
            12 -> "Zulhijah"
            else -> ""
        }
        // For example, day "1", month 9 and a year value give "1 Ramadan <year> H".
        return "$day $monthName $year H"
    }

    // Extracts the first HH:mm from values such as "04:31 (WIB)"
    private fun normalizeTime(raw: String): String {
        // Word boundaries and the hour range mean a one-digit hour such as "4:31", or a value such
        // as "24:10", does not match and gives "--:--".
        val match = Regex("\\b([01]\\d|2[0-3]):([0-5]\\d)\\b").find(raw)
        return match?.value ?: "--:--"
    }

    /**
     * One parsed API day; every time field is either HH:mm or "--:--".
     */
    private data class PrayerApiDay(
        val date: LocalDate,
        val dateLabel: String,
        val timezone: String,
        val imsak: String,
        val fajr: String,
        val sunrise: String,
        val dhuhr: String,
        val asr: String,
        val maghrib: String,
        val isha: String,
        val hijriDateLabel: String,
    )

    /**
     * One month's parsed days with the first non-blank timezone and the clock pair taken from that
     * response.
     */
    private data class PrayerApiMonthResult(
        val days: List<PrayerApiDay>,
        val timezone: String,
        val serverEpochMs: Long,
        val capturedAtMs: Long,
    )

    companion object {
        private const val API_BASE_URL = "https://api.aladhan.com/v1"
        private const val CALCULATION_METHOD_ID = 20
        private const val DEFAULT_TIMEZONE = "Asia/Jakarta"
        private const val DAYS_TO_KEEP = 7
        /**
         * Per-request limits; two months can take up to twice these times.
         */
        private const val CONNECT_TIMEOUT_MS = 15000
        private const val READ_TIMEOUT_MS = 20000
    }
}
