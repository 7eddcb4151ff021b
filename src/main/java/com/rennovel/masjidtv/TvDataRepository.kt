/*
 * Mirrors a player-sync JSON response into TvLocalDatabase and builds TvDisplayData for the screen
 * from what was stored. mirrorPlayerSync runs one save step per area (profile, prayer data,
 * running texts, template, runtime, clock) and records revision numbers last. The read side either
 * overlays local values onto display data already built elsewhere (mergeSafeLocalDataIntoDisplay)
 * or builds display data from local storage alone (buildTvDisplayDataFromLocal). Both read paths
 * estimate the current server time from the stored clock pair and use it to pick today's prayer
 * day and the running texts that are active. Playlist files are recorded separately through
 * mirrorLocalPlaylist and clearLocalPlaylist.
 */
package com.rennovel.masjidtv

import java.io.File
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/**
 * Every read and write goes through the injected database, and the class keeps no state of its
 * own. Each sync step reads the current stored row and falls back to it for fields the response
 * leaves out.
 */
class TvDataRepository(
    private val database: TvLocalDatabase
) {
    /**
     * Returns counts and flags read back from the database after all writes, not values taken from
     * the response.
     */
    fun mirrorPlayerSync(response: JSONObject): LocalSyncMirrorResult {
        // Every step accepts the payload either wrapped in a "data" object or at the top level. A
        // step whose section is missing returns without writing.
        saveMosqueProfileFromPlayerSync(response)
        savePrayerDataFromPlayerSync(response)
        saveRunningTextsFromPlayerSync(response)
        saveTemplateFromPlayerSync(response)
        saveRuntimeFromPlayerSync(response)
        saveClockFromPlayerSync(response)
        // Versions are saved last, so the earlier steps resolve their version fallbacks against
        // the revisions stored by the previous sync.
        saveVersionsFromPlayerSync(response)
        // Runs after the running-text step, so it works on the list that step has just stored. It
        // only runs once a profile exists to take the name from.
        if (database.isMosqueProfileReady()) {
            database.ensureWelcomeRunningText(database.getMosqueProfile().name)
        }

        return LocalSyncMirrorResult(
            profileReady = database.isMosqueProfileReady(),
            prayerDays = database.getPrayerDays().size,
            runningTexts = database.getRunningTexts().size,
            template = database.getTemplateSettings().selectedTemplate,
            playlistItems = database.getMediaItems().size
        )
    }

    /**
     * Returns null without saving when there is no mosque object, or when neither an id nor a name
     * can be found in the response or the stored profile.
     */
    fun saveMosqueProfileFromPlayerSync(response: JSONObject): LocalMosqueProfile? {
        // The profile may sit under any of three keys. The first one present wins.
        val root = response.optJSONObject("data") ?: response
        val mosque = root.optJSONObject("mosque")
            ?: root.optJSONObject("profile")
            ?: root.optJSONObject("mosque_profile")
            ?: return null
        // The stored profile supplies the fallback for every field the response leaves blank or
        // out.
        val existing = database.getMosqueProfile()
        // cleanText turns the text "null" into an empty string, so a JSON null field counts as
        // blank and the next candidate is used.
        val publicId = firstNonBlank(
            cleanText(mosque.optString("public_id")),
            cleanText(mosque.optString("mosque_public_id")),
            cleanText(mosque.optString("id")),
            existing.mosquePublicId
        )
        val name = firstNonBlank(
            cleanText(mosque.optString("name")),
            cleanText(root.optString("mosque_name")),
            existing.name
        )
        // Address, city and province are combined. The stored address is kept only when all three
        // are blank.
        val address = buildDisplayAddress(mosque, existing.address)
        // Latitude and longitude accept a number or a numeric string. Anything else keeps the
        // stored coordinate.
        val latitude = parseNullableDouble(mosque.opt("latitude")) ?: existing.latitude
        val longitude = parseNullableDouble(mosque.opt("longitude")) ?: existing.longitude
        // The logo URL is taken whenever the key exists, so a present key with a null or blank
        // value clears the stored URL.
        val remoteLogoUrl = if (mosque.has("logo_url")) cleanText(mosque.optString("logo_url")) else existing.logoUrl
        // A changed logo URL invalidates the cached local logo file.
        val logoLocalPath =
            if (remoteLogoUrl == existing.logoUrl) existing.logoLocalPath
            else ""
        val profileVersion = mosque.optLong("profile_version", 0L)
        val rootVersion = root.optLong("profile_version", 0L)
        val revisions = response.optJSONObject("revisions")
        // Takes the first positive value among the mosque object, the root, the "profile" revision
        // and the stored version. For example, 0, 0, 7, 3 gives 7.
        val version = firstPositiveLong(
            profileVersion,
            rootVersion,
            revisions?.optLong("profile", 0L) ?: 0L,
            existing.profileVersion
        )
        if (publicId.isBlank() && name.isBlank()) {
            return null
        }

        return LocalMosqueProfile(
            mosquePublicId = publicId,
            name = name,
            address = address,
            latitude = latitude,
            longitude = longitude,
            logoUrl = remoteLogoUrl,
            logoLocalPath = logoLocalPath,
            profileVersion = version,
            updatedAtMs = System.currentTimeMillis()
        ).also(database::saveMosqueProfile)
    }

    /**
     * Prayer days, calculation adjustments and iqomah settings are saved independently, and all of
     * them are stamped with the same resolved prayer version.
     */
    private fun savePrayerDataFromPlayerSync(response: JSONObject) {
        val root = response.optJSONObject("data") ?: response
        val version = resolveVersion(response, "prayer", database.getConfigVersions().prayerVersion)
        val schedule = root.optJSONObject("prayer_schedule")
        if (schedule != null) {
            val mosque = root.optJSONObject("mosque")
            // The schedule's timezone takes priority over the mosque's. If both are blank, the
            // fixed default zone is used.
            val timezone = firstNonBlank(
                cleanText(schedule.optString("timezone")),
                cleanText(mosque?.optString("timezone")),
                "Asia/Jakarta"
            )
            val days = schedule.optJSONArray("days")
            if (days != null) {
                val mappedDays = mutableListOf<LocalPrayerDay>()
                for (i in 0 until days.length()) {
                    // Entries that are not objects, or that have no date, are skipped.
                    val day = days.optJSONObject(i) ?: continue
                    val dateKey = cleanText(day.optString("date"))
                    if (dateKey.isBlank()) {
                        continue
                    }
                    // Times may be nested under "times" or sit directly on the day object.
                    val times = day.optJSONObject("times") ?: day
                    mappedDays += LocalPrayerDay(
                        dateKey = dateKey,
                        dateLabel = firstNonBlank(
                            cleanText(day.optString("date_label")),
                            cleanText(day.optString("label"))
                        ),
                        hijriDateLabel = firstNonBlank(
                            cleanText(day.optString("hijri_date_label")),
                            database.getPrayerDay(dateKey)?.hijriDateLabel.orEmpty()
                        ),
                        timezone = timezone,
                        imsak = readPrayerTime(times, "imsak"),
                        fajr = readPrayerTime(times, "fajr"),
                        sunrise = readPrayerTime(times, "sunrise"),
                        dhuha = readPrayerTime(times, "dhuha"),
                        dhuhr = readPrayerTime(times, "dhuhr"),
                        asr = readPrayerTime(times, "asr"),
                        maghrib = readPrayerTime(times, "maghrib"),
                        isha = readPrayerTime(times, "isha"),
                        prayerVersion = version,
                        updatedAtMs = System.currentTimeMillis()
                    )
                }
                // An empty or fully skipped days array leaves the stored days untouched instead of
                // wiping them.
                if (mappedDays.isNotEmpty()) {
                    database.replacePrayerDays(mappedDays)
                }
            }
        }

        // Each adjustment field keeps its stored value when its key is absent or null. The
        // settings may arrive under either of two keys.
        val adjustments = root.optJSONObject("prayer_settings") ?: root.optJSONObject("prayer_adjustments")
        if (adjustments != null) {
            val current = database.getPrayerAdjustments()
            database.savePrayerAdjustments(
                LocalPrayerAdjustments(
                    calculationMethod = firstNonBlank(
                        cleanText(adjustments.optString("calculation_method")),
                        current.calculationMethod
                    ),
                    asrMethod = firstNonBlank(
                        cleanText(adjustments.optString("asr_method")),
                        current.asrMethod
                    ),
                    imsakMinutesBeforeFajr = intIfPresent(adjustments, "imsak_minutes_before_fajr", current.imsakMinutesBeforeFajr),
                    fajr = intIfPresent(adjustments, "fajr_adjustment", current.fajr),
                    sunrise = intIfPresent(adjustments, "sunrise_adjustment", current.sunrise),
                    dhuha = intIfPresent(adjustments, "dhuha_adjustment", current.dhuha),
                    dhuhr = intIfPresent(adjustments, "dhuhr_adjustment", current.dhuhr),
                    asr = intIfPresent(adjustments, "asr_adjustment", current.asr),
                    maghrib = intIfPresent(adjustments, "maghrib_adjustment", current.maghrib),
                    isha = intIfPresent(adjustments, "isha_adjustment", current.isha),
                    prayerVersion = version,
                    updatedAtMs = System.currentTimeMillis()
                )
            )
        }

        val iqomah = root.optJSONObject("iqomah_settings")
        if (iqomah != null) {
            val current = database.getIqomahSettings()
            database.saveIqomahSettings(
                LocalIqomahSettings(
                    fajr = intIfPresent(iqomah, "fajr_minutes", current.fajr).coerceIn(0, 60),
                    dhuhr = intIfPresent(iqomah, "dhuhr_minutes", current.dhuhr).coerceIn(0, 60),
                    asr = intIfPresent(iqomah, "asr_minutes", current.asr).coerceIn(0, 60),
                    maghrib = intIfPresent(iqomah, "maghrib_minutes", current.maghrib).coerceIn(0, 60),
                    isha = intIfPresent(iqomah, "isha_minutes", current.isha).coerceIn(0, 60),
                    countdownEnabled = booleanIfPresent(iqomah, "countdown_enabled", current.countdownEnabled),
                    prayerVersion = version,
                    updatedAtMs = System.currentTimeMillis()
                )
            )
        }
    }

    private fun saveRunningTextsFromPlayerSync(response: JSONObject) {
        val root = response.optJSONObject("data") ?: response
        // A missing array leaves running texts untouched. A present but empty array replaces the
        // stored list with an empty one.
        val runningTexts = root.optJSONArray("running_texts") ?: return
        val version = resolveVersion(response, "running_text", database.getConfigVersions().runningTextVersion)
        val settingsJson = root.optJSONObject("running_text_settings")
        val currentSettings = database.getRunningTextSettings()
        // The global speed applies to every item that has no speed of its own.
        val speed = if (settingsJson != null) {
            intIfPresent(settingsJson, "speed", currentSettings.speed)
        } else {
            currentSettings.speed
        }
        val items = mutableListOf<LocalRunningTextItem>()
        for (i in 0 until runningTexts.length()) {
            val item = runningTexts.optJSONObject(i) ?: continue
            val textContent = cleanText(item.optString("text_content"))
            if (textContent.isBlank()) {
                continue
            }
            items += LocalRunningTextItem(
                id = firstNonBlank(cleanText(item.optString("id")), "running-$i"),
                textContent = textContent,
                sortOrder = intIfPresent(item, "sort_order", i),
                speed = intIfPresent(item, "speed", speed),
                startsAt = cleanText(item.optString("starts_at")),
                endsAt = cleanText(item.optString("ends_at")),
                isActive = booleanIfPresent(item, "is_active", true),
                runningTextVersion = version,
                updatedAtMs = System.currentTimeMillis()
            )
        }

        database.replaceRunningTexts(
            LocalRunningTextSettings(
                speed = speed,
                runningTextVersion = version,
                updatedAtMs = System.currentTimeMillis()
            ),
            items
        )
    }

    private fun saveTemplateFromPlayerSync(response: JSONObject) {
        val root = response.optJSONObject("data") ?: response
        val template = root.optJSONObject("template_settings") ?: return
        // A blank template selection returns without saving, so the stored template stays in
        // place.
        val selectedTemplate = cleanText(template.optString("selected_template")).ifBlank { return }
        database.saveTemplateSettings(
            LocalTemplateSettings(
                selectedTemplate = selectedTemplate,
                templateVersion = resolveVersion(response, "template", database.getConfigVersions().templateVersion),
                updatedAtMs = System.currentTimeMillis()
            )
        )
    }

    private fun saveRuntimeFromPlayerSync(response: JSONObject) {
        val root = response.optJSONObject("data") ?: response
        val runtime = root.optJSONObject("runtime") ?: return
        val prayerTest = runtime.optJSONObject("prayer_test")
        // A runtime object without "prayer_test" saves a default state carrying only the
        // timestamp, replacing any stored test. A missing runtime object changes nothing.
        if (prayerTest == null) {
            database.saveRuntimeState(LocalRuntimeState(updatedAtMs = System.currentTimeMillis()))
            return
        }

        database.saveRuntimeState(
            LocalRuntimeState(
                prayerTestCommandId = cleanText(prayerTest.optString("command_id")),
                prayerTestStage = cleanText(prayerTest.optString("stage")).uppercase(Locale.ROOT),
                prayerTestPrayerKey = firstNonBlank(
                    cleanText(prayerTest.optString("prayer_key")).lowercase(Locale.ROOT),
                    "dhuhr"
                ),
                prayerTestDisplayMode = firstNonBlank(
                    cleanText(prayerTest.optString("display_mode")).uppercase(Locale.ROOT),
                    "NORMAL"
                ),
                prayerTestSimulateFriday = prayerTest.optBoolean("simulate_friday", false),
                prayerTestStartedAtEpochMs = parseInstantMs(prayerTest.optString("started_at")),
                prayerTestExpiresAtEpochMs = parseInstantMs(prayerTest.optString("expires_at")),
                updatedAtMs = System.currentTimeMillis()
            )
        )
    }

    private fun saveClockFromPlayerSync(response: JSONObject) {
        val root = response.optJSONObject("data") ?: response
        // The server time is looked for under data first, then at the top level. Text that does
        // not parse as an instant yields 0.
        val serverEpochMs = parseInstantMs(
            firstNonBlank(
                cleanText(root.optString("server_time")),
                cleanText(response.optString("server_time"))
            )
        )
        // Without a usable server time the stored clock is left as it was.
        if (serverEpochMs <= 0L) {
            return
        }
        val schedule = root.optJSONObject("prayer_schedule")
        val mosque = root.optJSONObject("mosque")
        // The stored clock timezone is reused before the default zone when the response carries
        // none.
        val timezone = firstNonBlank(
            cleanText(schedule?.optString("timezone")),
            cleanText(mosque?.optString("timezone")),
            database.getClockState().timezone,
            "Asia/Jakarta"
        )
        // The server epoch is paired with the local capture time. The read side adds the local
        // time elapsed since capture to estimate the current server time.
        val now = System.currentTimeMillis()
        database.saveClockState(
            LocalClockState(
                serverEpochMs = serverEpochMs,
                serverCapturedAtMs = now,
                timezone = timezone,
                updatedAtMs = now
            )
        )
    }

    private fun saveVersionsFromPlayerSync(response: JSONObject) {
        val current = database.getConfigVersions()
        // Revisions may sit at the top level or under data. The top-level object wins.
        val revisions = response.optJSONObject("revisions") ?: response.optJSONObject("data")?.optJSONObject("revisions")
        val data = response.optJSONObject("data") ?: response
        val playlist = data.optJSONObject("playlist")
        database.saveConfigVersions(
            LocalConfigVersions(
                profileVersion = revisionOrCurrent(revisions, "profile", current.profileVersion),
                prayerVersion = revisionOrCurrent(revisions, "prayer", current.prayerVersion),
                runningTextVersion = revisionOrCurrent(revisions, "running_text", current.runningTextVersion),
                templateVersion = revisionOrCurrent(revisions, "template", current.templateVersion),
                playlistVersion = firstPositiveLong(
                    revisions?.optLong("playlist", 0L) ?: 0L,
                    playlist?.optLong("version", 0L) ?: 0L,
                    playlist?.optLong("playlist_version", 0L) ?: 0L,
                    current.playlistVersion
                ),
                configVersion = firstPositiveLong(
                    response.optLong("config_version", 0L),
                    data.optLong("config_version", 0L),
                    current.configVersion
                ),
                updatedAtMs = System.currentTimeMillis()
            )
        )
    }

    /**
     * Records the playlist files prepared on the device. The response is optional and supplies
     * only the playlist id, name and version.
     */
    fun mirrorLocalPlaylist(
        response: JSONObject?,
        items: List<LocalPlaylistItem>,
        playlistVersion: Long,
        complete: Boolean
    ) {
        val root = response?.optJSONObject("data") ?: response
        val playlist = root?.optJSONObject("playlist")
        // An explicit positive playlistVersion argument outranks anything in the response.
        val resolvedPlaylistVersion = firstPositiveLong(
            playlistVersion,
            playlist?.optLong("version", 0L) ?: 0L,
            playlist?.optLong("playlist_version", 0L) ?: 0L,
            database.getConfigVersions().playlistVersion
        )
        val mediaItems = items.map { item ->
            val file = File(item.localPath)
            LocalMediaItem(
                id = item.id,
                mediaType = item.mediaType,
                localPath = item.localPath,
                sizeBytes = if (file.exists()) file.length() else 0L,
                durationSeconds = item.durationSeconds,
                sortOrder = item.sortOrder,
                isActive = true,
                playlistVersion = resolvedPlaylistVersion,
                updatedAtMs = System.currentTimeMillis()
            )
        }
        database.replaceMediaPlaylist(
            LocalPlaylistState(
                playlistId = firstNonBlank(
                    cleanText(playlist?.optString("id")),
                    cleanText(playlist?.optString("playlist_id"))
                ),
                playlistName = firstNonBlank(
                    cleanText(playlist?.optString("name")),
                    cleanText(playlist?.optString("playlist_name"))
                ),
                playlistVersion = resolvedPlaylistVersion,
                complete = complete,
                updatedAtMs = System.currentTimeMillis()
            ),
            mediaItems
        )
        // Config versions are re-read after the playlist write and only updated when a positive
        // version was resolved. Otherwise the stored playlist version stays.
        val current = database.getConfigVersions()
        if (resolvedPlaylistVersion > 0) {
            database.saveConfigVersions(
                current.copy(
                    playlistVersion = resolvedPlaylistVersion,
                    updatedAtMs = System.currentTimeMillis()
                )
            )
        }
    }

    /**
     * Empties the media playlist and resets the playlist version in both the playlist state and
     * the config versions to 0.
     */
    fun clearLocalPlaylist() {
        database.replaceMediaPlaylist(
            LocalPlaylistState(
                playlistVersion = 0L,
                complete = false,
                updatedAtMs = System.currentTimeMillis()
            ),
            emptyList()
        )
        val current = database.getConfigVersions()
        database.saveConfigVersions(
            current.copy(
                playlistVersion = 0L,
                updatedAtMs = System.currentTimeMillis()
            )
        )
    }

    /**
     * Only entries whose file exists and is non-empty are returned. Entries with equal sortOrder
     * keep their database order, because sortedBy is stable.
     */
    fun getLocalPlaylistItems(): List<LocalPlaylistItem> {
        return database.getMediaItems()
            .filter { it.localPath.isNotBlank() && File(it.localPath).exists() && File(it.localPath).length() > 0L }
            .map {
                LocalPlaylistItem(
                    id = it.id,
                    mediaType = it.mediaType,
                    localPath = it.localPath,
                    durationSeconds = it.durationSeconds,
                    sortOrder = it.sortOrder
                )
            }
            .sortedBy { it.sortOrder }
    }

    fun getMosqueProfile(): LocalMosqueProfile {
        return database.getMosqueProfile()
    }

    fun isMosqueProfileReady(): Boolean {
        return database.isMosqueProfileReady()
    }

    /**
     * True only when a ready profile and at least one prayer day are stored.
     */
    fun hasLocalOperationalSnapshot(): Boolean {
        return database.isMosqueProfileReady() && database.getPrayerDays().isNotEmpty()
    }

    /**
     * Overlays local values onto display data built elsewhere. Profile fields replace the incoming
     * ones only when a ready profile has a non-blank value, while iqomah settings, layout mode,
     * timezone and running-text speed always come from local storage.
     */
    fun mergeSafeLocalDataIntoDisplay(legacy: TvDisplayData): TvDisplayData {
        val profile = database.getMosqueProfile()
        val hasLocalProfile = database.isMosqueProfileReady()
        // A cached logo file is used only if it still exists on disk. Otherwise the remote logo
        // URL is used.
        val localLogoPath = profile.logoLocalPath
            .takeIf { it.isNotBlank() && File(it).exists() }
            ?: profile.logoUrl

        val clockState = database.getClockState()
        val capturedAtMs = System.currentTimeMillis()
        // Estimate the current server time from the last captured server clock.
        val effectiveServerEpochMs = if (clockState.serverEpochMs > 0 && clockState.serverCapturedAtMs > 0) {
            // For example, a server epoch of 1,000,000 captured at local 900,000 gives 1,060,000
            // at local 960,000. If the device clock has gone backwards, the negative elapsed time
            // is clamped to 0.
            clockState.serverEpochMs + (capturedAtMs - clockState.serverCapturedAtMs).coerceAtLeast(0L)
        } else {
            // Without a stored clock, the incoming pair is extrapolated the same way. Failing
            // that, device time is used.
            if (legacy.serverEpochMs > 0) {
                legacy.serverEpochMs + (capturedAtMs - legacy.serverCapturedAtMs).coerceAtLeast(0L)
            } else {
                capturedAtMs
            }
        }
        val runningTexts = database.getRunningTexts()
            .filter { it.isActive && isTextActiveAt(it, effectiveServerEpochMs, clockState.timezone) }
            .sortedBy { it.sortOrder }
            .map { it.textContent }
            .filter { it.isNotBlank() }

        val template = database.getTemplateSettings()
        // Only the selection "1" picks the bottom layout. Every other value, including blank,
        // gives the right-hand layout.
        val layoutMode = if (template.selectedTemplate == "1") "CINEMATIC_BOTTOM" else "CLASSIC_RIGHT"
        val adjustments = database.getPrayerAdjustments()
        val iqomah = database.getIqomahSettings()
        val runtime = database.getRuntimeState()
        // A stored prayer test is used only while its expiry is still ahead of device time.
        // Otherwise the incoming test is kept.
        val prayerTest = if (
            runtime.prayerTestCommandId.isNotBlank() &&
            runtime.prayerTestStartedAtEpochMs > 0 &&
            runtime.prayerTestExpiresAtEpochMs > System.currentTimeMillis()
        ) {
            TvPrayerTestCommand(
                commandId = runtime.prayerTestCommandId,
                stage = runtime.prayerTestStage,
                prayerKey = runtime.prayerTestPrayerKey,
                displayMode = runtime.prayerTestDisplayMode,
                simulateFriday = runtime.prayerTestSimulateFriday,
                startedAtEpochMs = runtime.prayerTestStartedAtEpochMs,
                expiresAtEpochMs = runtime.prayerTestExpiresAtEpochMs
            )
        } else {
            null
        }
        val firstPrayerDay = database.getPrayerDays().firstOrNull()
        val timezone = firstNonBlank(
            cleanText(clockState.timezone),
            firstPrayerDay?.timezone.orEmpty(),
            legacy.timezone,
            "Asia/Jakarta"
        )
        // Today's key is the ISO date (yyyy-MM-dd) in the resolved zone. An invalid zone id falls
        // back to the default zone instead of throwing.
        val today = Instant.ofEpochMilli(effectiveServerEpochMs)
            .atZone(runCatching { ZoneId.of(timezone) }.getOrElse { ZoneId.of("Asia/Jakarta") })
            .toLocalDate()
            .toString()
        // When no row exists for today, the first stored day is shown instead.
        val day = database.getPrayerDay(today) ?: firstPrayerDay
        val prayers = if (day != null) {
            // Imsak is not in this list. It is carried separately in imsakTime.
            listOf(
                TvPrayerDisplayItem("fajr", "Subuh", adjustPrayerTime(day.fajr, adjustments.fajr)),
                TvPrayerDisplayItem("sunrise", "Syuruq", adjustPrayerTime(day.sunrise, adjustments.sunrise)),
                TvPrayerDisplayItem("dhuha", "Dhuha", adjustPrayerTime(day.dhuha, adjustments.dhuha)),
                TvPrayerDisplayItem("dhuhr", "Dzuhur", adjustPrayerTime(day.dhuhr, adjustments.dhuhr)),
                TvPrayerDisplayItem("asr", "Ashar", adjustPrayerTime(day.asr, adjustments.asr)),
                TvPrayerDisplayItem("maghrib", "Maghrib", adjustPrayerTime(day.maghrib, adjustments.maghrib)),
                TvPrayerDisplayItem("isha", "Isya", adjustPrayerTime(day.isha, adjustments.isha))
            )
        } else {
            emptyList()
        }

        return legacy.copy(
            mosqueName = if (hasLocalProfile && profile.name.isNotBlank()) profile.name else legacy.mosqueName,
            logoUrl = if (hasLocalProfile && localLogoPath.isNotBlank()) localLogoPath else legacy.logoUrl,
            addressLine = if (hasLocalProfile && profile.address.isNotBlank()) profile.address else legacy.addressLine,
            timezone = timezone,
            layoutMode = layoutMode,
            prayerDateKey = day?.dateKey.orEmpty().ifBlank { legacy.prayerDateKey },
            prayers = prayers.ifEmpty { legacy.prayers },
            imsakTime = day?.imsak.orEmpty().ifBlank { legacy.imsakTime },
            fajrIqomahAfterAdzanMinutes = iqomah.fajr,
            dhuhrIqomahAfterAdzanMinutes = iqomah.dhuhr,
            asrIqomahAfterAdzanMinutes = iqomah.asr,
            maghribIqomahAfterAdzanMinutes = iqomah.maghrib,
            ishaIqomahAfterAdzanMinutes = iqomah.isha,
            iqomahCountdownEnabled = iqomah.countdownEnabled,
            prayerTest = prayerTest ?: legacy.prayerTest,
            runningTexts = runningTexts.ifEmpty { legacy.runningTexts },
            runningTextSpeed = database.getRunningTextSettings().speed,
            serverEpochMs = if (clockState.serverEpochMs > 0) clockState.serverEpochMs else legacy.serverEpochMs,
            serverCapturedAtMs = if (clockState.serverCapturedAtMs > 0) clockState.serverCapturedAtMs else legacy.serverCapturedAtMs
        )
    }

    /**
     * Builds display data from local storage alone. Missing values become "--:--", a blank name
     * becomes "Masjid", and the clock falls back to device time.
     */
    fun buildTvDisplayDataFromLocal(liveModeActive: Boolean = false): TvDisplayData {
        val profile = database.getMosqueProfile()
        val clockState = database.getClockState()
        val timezone = firstNonBlank(
            cleanText(clockState.timezone),
            database.getPrayerDays().firstOrNull()?.timezone.orEmpty(),
            "Asia/Jakarta"
        )
        val capturedAtMs = System.currentTimeMillis()
        val effectiveServerEpochMs = if (clockState.serverEpochMs > 0 && clockState.serverCapturedAtMs > 0) {
            clockState.serverEpochMs + (capturedAtMs - clockState.serverCapturedAtMs).coerceAtLeast(0L)
        } else {
            capturedAtMs
        }
        val today = Instant.ofEpochMilli(effectiveServerEpochMs)
            .atZone(runCatching { ZoneId.of(timezone) }.getOrElse { ZoneId.of("Asia/Jakarta") })
            .toLocalDate()
            .toString()
        // When no row exists for today, the first stored day is used. With no days at all, every
        // prayer shows "--:--".
        val day = database.getPrayerDay(today) ?: database.getPrayerDays().firstOrNull()
        val adjustments = database.getPrayerAdjustments()
        val prayers = listOf(
            TvPrayerDisplayItem("fajr", "Subuh", adjustPrayerTime(day?.fajr ?: "--:--", adjustments.fajr)),
            TvPrayerDisplayItem("sunrise", "Syuruq", adjustPrayerTime(day?.sunrise ?: "--:--", adjustments.sunrise)),
            TvPrayerDisplayItem("dhuha", "Dhuha", adjustPrayerTime(day?.dhuha ?: "--:--", adjustments.dhuha)),
            TvPrayerDisplayItem("dhuhr", "Dzuhur", adjustPrayerTime(day?.dhuhr ?: "--:--", adjustments.dhuhr)),
            TvPrayerDisplayItem("asr", "Ashar", adjustPrayerTime(day?.asr ?: "--:--", adjustments.asr)),
            TvPrayerDisplayItem("maghrib", "Maghrib", adjustPrayerTime(day?.maghrib ?: "--:--", adjustments.maghrib)),
            TvPrayerDisplayItem("isha", "Isya", adjustPrayerTime(day?.isha ?: "--:--", adjustments.isha))
        )
        val runningTexts = database.getRunningTexts()
            .filter { it.isActive && isTextActiveAt(it, effectiveServerEpochMs, clockState.timezone) }
            .sortedBy { it.sortOrder }
            .map { it.textContent }
            .filter { it.isNotBlank() }
        val template = database.getTemplateSettings()
        val iqomah = database.getIqomahSettings()
        val runtime = database.getRuntimeState()
        // Requires only a command id and positive start and expiry timestamps.
        val prayerTest = if (
            runtime.prayerTestCommandId.isNotBlank() &&
            runtime.prayerTestStartedAtEpochMs > 0L &&
            runtime.prayerTestExpiresAtEpochMs > 0L
        ) {
            TvPrayerTestCommand(
                commandId = runtime.prayerTestCommandId,
                stage = runtime.prayerTestStage,
                prayerKey = runtime.prayerTestPrayerKey,
                displayMode = runtime.prayerTestDisplayMode,
                simulateFriday = runtime.prayerTestSimulateFriday,
                startedAtEpochMs = runtime.prayerTestStartedAtEpochMs,
                expiresAtEpochMs = runtime.prayerTestExpiresAtEpochMs
            )
        } else {
            null
        }
        val layoutMode = if (template.selectedTemplate == "1") "CINEMATIC_BOTTOM" else "CLASSIC_RIGHT"

        return TvDisplayData(
            mosqueName = profile.name.ifBlank { "Masjid" },
            logoUrl = profile.logoLocalPath.takeIf { it.isNotBlank() && File(it).exists() } ?: profile.logoUrl,
            addressLine = profile.address,
            timezone = timezone,
            layoutMode = layoutMode,
            prayerDateKey = day?.dateKey.orEmpty(),
            hijriDateLabel = day?.hijriDateLabel.orEmpty(),
            prayers = prayers,
            imsakTime = adjustPrayerTime(day?.fajr ?: "--:--", -adjustments.imsakMinutesBeforeFajr),
            fajrIqomahAfterAdzanMinutes = iqomah.fajr,
            dhuhrIqomahAfterAdzanMinutes = iqomah.dhuhr,
            asrIqomahAfterAdzanMinutes = iqomah.asr,
            maghribIqomahAfterAdzanMinutes = iqomah.maghrib,
            ishaIqomahAfterAdzanMinutes = iqomah.isha,
            iqomahCountdownEnabled = iqomah.countdownEnabled,
            liveModeActive = liveModeActive,
            prayerTest = prayerTest,
            runningTexts = runningTexts,
            runningTextSpeed = database.getRunningTextSettings().speed,
            serverEpochMs = if (clockState.serverEpochMs > 0) clockState.serverEpochMs else capturedAtMs,
            serverCapturedAtMs = if (clockState.serverCapturedAtMs > 0) clockState.serverCapturedAtMs else capturedAtMs
        )
    }

    /**
     * A bound of 0, meaning blank or unparseable, is open. Both bounds are inclusive. The remote
     * schedules a daily window as "HH:mm", read at the mosque's time of day; it may pass midnight.
     */
    private fun isTextActiveAt(item: LocalRunningTextItem, epochMs: Long, timezone: String): Boolean {
        // The ISO parse accepts "HH:mm" or "HH:mm:ss". Full timestamps fail here and fall through
        // to the instant check below.
        val dailyStart = runCatching { LocalTime.parse(item.startsAt) }.getOrNull()
        val dailyEnd = runCatching { LocalTime.parse(item.endsAt) }.getOrNull()
        // The daily window applies only when both ends parse. If only one parses, the instant
        // check runs, where a time-only text parses as 0 and leaves that bound open.
        if (dailyStart != null && dailyEnd != null) {
            val time = Instant.ofEpochMilli(epochMs)
                .atZone(runCatching { ZoneId.of(timezone) }.getOrElse { ZoneId.of("Asia/Jakarta") })
                .toLocalTime()
            // For a window from 22:00 to 02:00, start is after end, so 23:30 and 01:00 match while
            // 12:00 does not.
            return if (dailyStart <= dailyEnd) time in dailyStart..dailyEnd else time >= dailyStart || time <= dailyEnd
        }
        val starts = parseInstantMs(item.startsAt)
        val ends = parseInstantMs(item.endsAt)
        return (starts <= 0 || epochMs >= starts) && (ends <= 0 || epochMs <= ends)
    }

    /**
     * Returns "--:--" for blank or placeholder input. Unparseable text is returned trimmed but
     * otherwise unchanged.
     */
    private fun adjustPrayerTime(raw: String, minutesDelta: Int): String {
        val cleanRaw = raw.trim()
        if (cleanRaw.isBlank() || cleanRaw == "--:--") {
            return "--:--"
        }
        return try {
            // "H:mm" accepts one- or two-digit hours, and the output is always zero-padded: "4:30"
            // with -10 gives "04:20".
            val formatter = DateTimeFormatter.ofPattern("H:mm")
            LocalTime.parse(cleanRaw, formatter)
                .plusMinutes(minutesDelta.toLong())
                .format(DateTimeFormatter.ofPattern("HH:mm"))
        } catch (_: Exception) {
            cleanRaw
        }
    }

    private fun readPrayerTime(times: JSONObject, key: String): String {
        // A time may be an object with a "time" field or a plain string. Numbers and other types
        // yield "--:--".
        val value = times.opt(key)
        if (value is JSONObject) {
            return cleanText(value.optString("time")).ifBlank { "--:--" }
        }
        return cleanText(value as? String)
            .takeUnless { it.isBlank() || it == "null" }
            ?: "--:--"
    }

    /**
     * A revision under the top-level object outranks one under data. Values of 0 or less fall
     * through to the stored fallback.
     */
    private fun resolveVersion(response: JSONObject, key: String, fallback: Long): Long {
        val root = response.optJSONObject("data") ?: response
        return firstPositiveLong(
            response.optJSONObject("revisions")?.optLong(key, 0L) ?: 0L,
            root.optJSONObject("revisions")?.optLong(key, 0L) ?: 0L,
            fallback
        )
    }

    private fun revisionOrCurrent(revisions: JSONObject?, key: String, current: Long): Long {
        // A present key with a negative value, or with a value optLong cannot read as a number,
        // keeps the current version.
        return if (revisions?.has(key) == true) revisions.optLong(key, current).takeIf { it >= 0L } ?: current else current
    }

    private fun intIfPresent(json: JSONObject, key: String, fallback: Int): Int {
        // A present but null key counts as absent. optInt also reads numeric strings and falls
        // back on anything else.
        return if (json.has(key) && !json.isNull(key)) json.optInt(key, fallback) else fallback
    }

    private fun booleanIfPresent(json: JSONObject, key: String, fallback: Boolean): Boolean {
        return if (json.has(key) && !json.isNull(key)) json.optBoolean(key, fallback) else fallback
    }

    /**
     * City and province are appended only if no earlier part already contains them, ignoring case.
     * An address "X Road, Y" with city "y" drops the city.
     */
    private fun buildDisplayAddress(mosque: JSONObject, fallback: String): String {
        val address = cleanText(mosque.optString("address"))
        val city = cleanText(mosque.optString("city"))
        val province = cleanText(mosque.optString("province"))
        val parts = mutableListOf<String>()
        if (address.isNotBlank()) {
            parts += address
        }
        if (city.isNotBlank() && parts.none { it.contains(city, ignoreCase = true) }) {
            parts += city
        }
        if (province.isNotBlank() && parts.none { it.contains(province, ignoreCase = true) }) {
            parts += province
        }
        return parts.takeIf { it.isNotEmpty() }?.joinToString(", ") ?: fallback
    }

    private fun cleanText(value: String?): String {
        // JSON null read through optString comes back as the text "null". It is mapped to an empty
        // string so callers treat it as blank.
        return value?.trim()?.takeUnless { it.equals("null", ignoreCase = true) }.orEmpty()
    }

    private fun firstNonBlank(vararg values: String): String {
        // Returns an empty string when every value is blank.
        return values.firstNotNullOfOrNull { value -> value.takeIf { it.isNotBlank() } } ?: ""
    }

    private fun parseNullableDouble(value: Any?): Double? {
        return when (value) {
            is Number -> value.toDouble()
            is String -> value.trim().takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }?.toDoubleOrNull()
            else -> null
        }
    }

    /**
     * Expects an ISO-8601 instant. Blank or unparseable text yields 0, which callers treat as
     * absent or as an open bound.
     */
    private fun parseInstantMs(value: String?): Long {
        val clean = cleanText(value)
        if (clean.isBlank()) {
            return 0L
        }
        return try {
            Instant.parse(clean).toEpochMilli()
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * Returns 0 when no value is positive, which callers treat as "no version".
     */
    private fun firstPositiveLong(vararg values: Long): Long {
        return values.firstOrNull { it > 0L } ?: 0L
    }
}
