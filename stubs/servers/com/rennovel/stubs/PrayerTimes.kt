// Stand-in for the prayer-times service (TvPrayerScheduleClient's https://api.aladhan.com/v1): a small
// replacement of its calendar endpoint, GET /v1/calendar/{year}/{month}?latitude=&longitude=&method=20,
// answering the fields the client reads. Not part of the app. The astronomy is the Maven package
// com.batoulapps.adhan:adhan's, the Hijri date java.time's HijrahDate (Umm al-Qura).
package com.rennovel.stubs

import com.batoulapps.adhan.CalculationParameters
import com.batoulapps.adhan.Coordinates
import com.batoulapps.adhan.data.DateComponents
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.chrono.HijrahDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import java.util.Date
import java.util.Locale

class PrayerTimesApi(port: Int = 0) {
    private val server = LocalHttpServer(port)
    val port: Int get() = server.port

    init {
        server.route("GET", "/v1/calendar/*") { request ->
            val (year, month) = request.path.removePrefix("/v1/calendar/").split('/').map { it.toIntOrNull() }
                .takeIf { it.size == 2 && it[0] != null && it[1] in 1..12 }
                ?: throw HttpError(400, "invalid_date", "Use /v1/calendar/{year}/{month}")
            val latitude = request.query["latitude"]?.toDoubleOrNull()?.takeIf { it in -90.0..90.0 }
                ?: throw HttpError(400, "invalid_latitude", "latitude is required")
            val longitude = request.query["longitude"]?.toDoubleOrNull()?.takeIf { it in -180.0..180.0 }
                ?: throw HttpError(400, "invalid_longitude", "longitude is required")
            // Method 20 is Indonesia's Kementerian Agama (KEMENAG): Fajr at 20 degrees, Isha at 18.
            if (request.query["method"] != "20") throw HttpError(400, "invalid_method", "Only method 20 (KEMENAG) is served here")
            val parameters = CalculationParameters(20.0, 18.0)
            val zone = zoneFor(latitude, longitude)
            val days = YearMonth.of(year!!, month!!).let { ym -> (1..ym.lengthOfMonth()).map { ym.atDay(it) } }
            jsonReply(200, mapOf("code" to 200, "status" to "OK",
                "data" to days.map { day(it, Coordinates(latitude, longitude), parameters, zone) }))
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop()

    private fun day(date: LocalDate, coordinates: Coordinates, parameters: CalculationParameters, zone: ZoneId): Map<String, Any> {
        val times = com.batoulapps.adhan.PrayerTimes(coordinates, DateComponents(date.year, date.monthValue, date.dayOfMonth), parameters)
        val format = DateTimeFormatter.ofPattern("HH:mm (z)", Locale.US).withZone(zone)
        fun time(value: Date) = format.format(value.toInstant())
        val hijri = HijrahDate.from(date)
        return mapOf(
            "timings" to mapOf(
                // As the real service does by default, Imsak is ten minutes before Fajr.
                "Imsak" to time(Date(times.fajr.time - 10 * 60_000)), "Fajr" to time(times.fajr),
                "Sunrise" to time(times.sunrise), "Dhuhr" to time(times.dhuhr), "Asr" to time(times.asr),
                "Maghrib" to time(times.maghrib), "Isha" to time(times.isha),
            ),
            "date" to mapOf(
                "readable" to date.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US)),
                "gregorian" to mapOf("date" to date.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))),
                "hijri" to mapOf(
                    "day" to "%02d".format(hijri.get(ChronoField.DAY_OF_MONTH)),
                    "month" to mapOf("number" to hijri.get(ChronoField.MONTH_OF_YEAR)),
                    "year" to hijri.get(ChronoField.YEAR).toString(),
                ),
            ),
            "meta" to mapOf("timezone" to zone.id, "method" to mapOf("id" to 20)),
        )
    }

    companion object {
        /**
         * The service finds the zone from the coordinates: here Indonesia's three zones by longitude
         * (roughly), elsewhere whole hours from the longitude.
         */
        fun zoneFor(latitude: Double, longitude: Double): ZoneId = when {
            latitude !in -11.5..6.5 || longitude !in 94.0..141.5 -> ZoneOffset.ofHours(Math.round(longitude / 15).toInt())
            longitude < 114.5 -> ZoneId.of("Asia/Jakarta")
            longitude < 127.0 -> ZoneId.of("Asia/Makassar")
            else -> ZoneId.of("Asia/Jayapura")
        }
    }
}
