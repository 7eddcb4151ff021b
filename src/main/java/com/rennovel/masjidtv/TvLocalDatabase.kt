/*
 * Keeps the TV app's local state in one SQLite database: a key/value table, ten tables that each
 * hold a single row with id 1, and three list tables for prayer days, running texts and media
 * items. SQLiteOpenHelper builds the current schema and seeds the single rows in onCreate, or
 * walks the step-by-step chain in onUpgrade for an older file. After that, every read or write
 * goes through the typed save, get and replace methods. Single-row saves overwrite row 1 as a
 * whole. The replace methods swap a list table inside one transaction, so a failure leaves the
 * previous set in place. Reads map cursors through small column helpers, and getInstance lazily
 * creates one shared helper and returns it on later calls.
 */
package com.rennovel.masjidtv

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Hands the application context, not the caller's, to the helper, so a passed Activity is not kept
 * alive by the database object. The null factory selects the default cursor factory.
 */
class TvLocalDatabase(
    context: Context
) : SQLiteOpenHelper(
    context.applicationContext,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {
    /**
     * Runs on every connection open, before onCreate, onUpgrade or onOpen. Foreign key enforcement
     * is a per-connection SQLite setting, so it has to be switched on here and not only once at
     * creation.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.setForeignKeyConstraintsEnabled(true)
    }

    /**
     * Runs only for a brand-new file and builds the full version 5 schema directly, so none of the
     * migrate steps run on a fresh install. Any column added here also needs a matching onUpgrade
     * step and a DATABASE_VERSION bump, or existing installs never receive it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Free-form settings keyed by text. The primary key on meta_key is what lets putMeta
        // overwrite an existing key instead of adding a duplicate.
        db.execSQL(
            """
            CREATE TABLE local_meta (
                meta_key TEXT PRIMARY KEY NOT NULL,
                meta_value TEXT NOT NULL DEFAULT ''
            )
            """.trimIndent()
        )

        // CHECK (id = 1) limits the table to one row, so any insert with another id fails.
        // Latitude and longitude are the only columns here that accept NULL, which keeps "not set"
        // apart from a real 0.0.
        db.execSQL(
            """
            CREATE TABLE mosque_profile (
                id INTEGER PRIMARY KEY CHECK (id = 1),
                mosque_public_id TEXT NOT NULL DEFAULT '',
                name TEXT NOT NULL DEFAULT '',
                address TEXT NOT NULL DEFAULT '',
                latitude REAL NULL,
                longitude REAL NULL,
                logo_url TEXT NOT NULL DEFAULT '',
                logo_local_path TEXT NOT NULL DEFAULT '',
                profile_version INTEGER NOT NULL DEFAULT 0,
                updated_at_ms INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )

        // Times are stored as text, and '--:--' fills any time column left out of an insert.
        // getPrayerDays sorts on date_key as text, so keys order correctly only if they share one
        // fixed-width format.
        db.execSQL(
            """
            CREATE TABLE prayer_days (
                date_key TEXT PRIMARY KEY NOT NULL,
                date_label TEXT NOT NULL DEFAULT '',
                hijri_date_label TEXT NOT NULL DEFAULT '',
                timezone TEXT NOT NULL DEFAULT 'Asia/Jakarta',
                imsak TEXT NOT NULL DEFAULT '--:--',
                fajr TEXT NOT NULL DEFAULT '--:--',
                sunrise TEXT NOT NULL DEFAULT '--:--',
                dhuha TEXT NOT NULL DEFAULT '--:--',
                dhuhr TEXT NOT NULL DEFAULT '--:--',
                asr TEXT NOT NULL DEFAULT '--:--',
                maghrib TEXT NOT NULL DEFAULT '--:--',
                isha TEXT NOT NULL DEFAULT '--:--',
                prayer_version INTEGER NOT NULL DEFAULT 0,
                updated_at_ms INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )

        db.execSQL(
            """
            CREATE INDEX idx_prayer_days_date
            ON prayer_days(date_key)
            """.trimIndent()
        )

        // These defaults are what a seeded row holds, and what row 1 holds again after
        // clearMosqueData: method SINGAPORE, asr STANDARD, imsak offset 10, and 0 for every
        // per-prayer adjustment.
        db.execSQL(
            """
            CREATE TABLE prayer_adjustments (
                id INTEGER PRIMARY KEY CHECK (id = 1),
                calculation_method TEXT NOT NULL DEFAULT 'SINGAPORE',
                asr_method TEXT NOT NULL DEFAULT 'STANDARD',
                imsak_minutes_before_fajr INTEGER NOT NULL DEFAULT 10,
                fajr_adjustment INTEGER NOT NULL DEFAULT 0,
                sunrise_adjustment INTEGER NOT NULL DEFAULT 0,
                dhuha_adjustment INTEGER NOT NULL DEFAULT 0,
                dhuhr_adjustment INTEGER NOT NULL DEFAULT 0,
                asr_adjustment INTEGER NOT NULL DEFAULT 0,
                maghrib_adjustment INTEGER NOT NULL DEFAULT 0,
                isha_adjustment INTEGER NOT NULL DEFAULT 0,
                prayer_version INTEGER NOT NULL DEFAULT 0,
                updated_at_ms INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )

        // The current defaults are 30/10/10/20/10 with the countdown on (1). migrateVersion1To2
        // moves rows that still carry the older default set onto these values.
        db.execSQL(
            """
            CREATE TABLE iqomah_settings (
                id INTEGER PRIMARY KEY CHECK (id = 1),
                fajr_minutes INTEGER NOT NULL DEFAULT 30,
                dhuhr_minutes INTEGER NOT NULL DEFAULT 10,
                asr_minutes INTEGER NOT NULL DEFAULT 10,
                maghrib_minutes INTEGER NOT NULL DEFAULT 20,
                isha_minutes INTEGER NOT NULL DEFAULT 10,
                countdown_enabled INTEGER NOT NULL DEFAULT 1,
                prayer_version INTEGER NOT NULL DEFAULT 0,
                updated_at_ms INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )

        // A global speed of 50 sits here. Each running_text_items row also has its own speed
        // column with the same default.
        db.execSQL(
            """
            CREATE TABLE running_text_settings (
                id INTEGER PRIMARY KEY CHECK (id = 1),
                speed INTEGER NOT NULL DEFAULT 50,
                running_text_version INTEGER NOT NULL DEFAULT 0,
                updated_at_ms INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )

        // Items are keyed by a caller-supplied text id, so replaceRunningTexts fails on two items
        // sharing an id. is_active holds 0 or 1, and the start and end columns default to an empty
        // string.
        db.execSQL(
            """
            CREATE TABLE running_text_items (
                id TEXT PRIMARY KEY NOT NULL,
                text_content TEXT NOT NULL DEFAULT '',
                sort_order INTEGER NOT NULL DEFAULT 0,
                speed INTEGER NOT NULL DEFAULT 50,
                starts_at TEXT NOT NULL DEFAULT '',
                ends_at TEXT NOT NULL DEFAULT '',
                is_active INTEGER NOT NULL DEFAULT 1,
                running_text_version INTEGER NOT NULL DEFAULT 0,
                updated_at_ms INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )

        // Matches the ORDER BY sort_order, id used by getRunningTexts.
        db.execSQL(
            """
            CREATE INDEX idx_running_text_sort
            ON running_text_items(sort_order, id)
            """.trimIndent()
        )

        // selected_template holds the digit text '1' or '2'. saveTemplateSettings and
        // getTemplateSettings both pass it through normalizeTemplate, and the 2-to-3 and 3-to-4
        // migrations rewrite older stored values into this form.
        db.execSQL(
            """
            CREATE TABLE template_settings (
                id INTEGER PRIMARY KEY CHECK (id = 1),
                selected_template TEXT NOT NULL DEFAULT '1',
                template_version INTEGER NOT NULL DEFAULT 0,
                updated_at_ms INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )

        // Holds the metadata of the playlist whose items live in media_items. replaceMediaPlaylist
        // writes both in one transaction so the two stay in step.
        db.execSQL(
            """
            CREATE TABLE playlist_state (
                id INTEGER PRIMARY KEY CHECK (id = 1),
                playlist_id TEXT NOT NULL DEFAULT '',
                playlist_name TEXT NOT NULL DEFAULT '',
                playlist_version INTEGER NOT NULL DEFAULT 0,
                complete INTEGER NOT NULL DEFAULT 0,
                updated_at_ms INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )

        // duration_seconds defaults to 15 for rows inserted without it. is_active decides
        // visibility, because getMediaItems returns only rows with is_active = 1.
        db.execSQL(
            """
            CREATE TABLE media_items (
                id TEXT PRIMARY KEY NOT NULL,
                name TEXT NOT NULL DEFAULT '',
                media_type TEXT NOT NULL DEFAULT '',
                mime_type TEXT NOT NULL DEFAULT '',
                original_filename TEXT NOT NULL DEFAULT '',
                local_path TEXT NOT NULL DEFAULT '',
                size_bytes INTEGER NOT NULL DEFAULT 0,
                duration_seconds INTEGER NOT NULL DEFAULT 15,
                sort_order INTEGER NOT NULL DEFAULT 0,
                width INTEGER NOT NULL DEFAULT 0,
                height INTEGER NOT NULL DEFAULT 0,
                checksum_sha256 TEXT NOT NULL DEFAULT '',
                is_active INTEGER NOT NULL DEFAULT 1,
                playlist_version INTEGER NOT NULL DEFAULT 0,
                updated_at_ms INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )

        db.execSQL(
            """
            CREATE INDEX idx_media_playlist_sort
            ON media_items(playlist_version, sort_order, id)
            """.trimIndent()
        )

        // Holds one prayer test's command id, stage, prayer key, display mode, Friday flag and
        // start and expiry epoch times. The defaults are key 'dhuhr', mode 'NORMAL' and zero
        // times.
        db.execSQL(
            """
            CREATE TABLE runtime_state (
                id INTEGER PRIMARY KEY CHECK (id = 1),
                prayer_test_command_id TEXT NOT NULL DEFAULT '',
                prayer_test_stage TEXT NOT NULL DEFAULT '',
                prayer_test_prayer_key TEXT NOT NULL DEFAULT 'dhuhr',
                prayer_test_display_mode TEXT NOT NULL DEFAULT 'NORMAL',
                prayer_test_simulate_friday INTEGER NOT NULL DEFAULT 0,
                prayer_test_started_at_epoch_ms INTEGER NOT NULL DEFAULT 0,
                prayer_test_expires_at_epoch_ms INTEGER NOT NULL DEFAULT 0,
                updated_at_ms INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )

        // Stores a server epoch together with the local time it was captured, plus a timezone.
        // Both times are 0 until saveClockState writes real values.
        db.execSQL(
            """
            CREATE TABLE clock_state (
                id INTEGER PRIMARY KEY CHECK (id = 1),
                server_epoch_ms INTEGER NOT NULL DEFAULT 0,
                server_captured_at_ms INTEGER NOT NULL DEFAULT 0,
                timezone TEXT NOT NULL DEFAULT 'Asia/Jakarta',
                updated_at_ms INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )

        // Holds one version counter per config area plus an overall config_version, all starting
        // at 0 in the seeded row.
        db.execSQL(
            """
            CREATE TABLE config_versions (
                id INTEGER PRIMARY KEY CHECK (id = 1),
                profile_version INTEGER NOT NULL DEFAULT 0,
                prayer_version INTEGER NOT NULL DEFAULT 0,
                running_text_version INTEGER NOT NULL DEFAULT 0,
                template_version INTEGER NOT NULL DEFAULT 0,
                playlist_version INTEGER NOT NULL DEFAULT 0,
                config_version INTEGER NOT NULL DEFAULT 0,
                updated_at_ms INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )

        // This is the only single-row table without an updated_at_ms column, which is why
        // insertDefaultRows seeds it with id alone. It stores a hash of the control token, not the
        // token.
        db.execSQL(
            """
            CREATE TABLE local_control_state (
                id INTEGER PRIMARY KEY CHECK (id = 1),
                control_token_hash TEXT NOT NULL DEFAULT '',
                control_token_issued_at_ms INTEGER NOT NULL DEFAULT 0,
                paired_client_label TEXT NOT NULL DEFAULT '',
                paired_at_ms INTEGER NOT NULL DEFAULT 0,
                last_remote_seen_at_ms INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )

        // Must come after every CREATE TABLE, since it inserts row 1 into ten of the tables
        // created above.
        insertDefaultRows(db)
    }

    /**
     * Applies each missing step in order. oldVersion 1 runs all four steps, while oldVersion 3
     * runs only 3→4 and then 4→5. SQLiteOpenHelper wraps this call in its own transaction, so an
     * exception from any step rolls back the earlier steps and leaves the file at its old version.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        var currentVersion = oldVersion

        if (currentVersion < 2) {
            migrateVersion1To2(db)
            currentVersion = 2
        }

        if (currentVersion < 3) {
            migrateVersion2To3(db)
            currentVersion = 3
        }

        if (currentVersion < 4) {
            migrateVersion3To4(db)
            currentVersion = 4
        }

        if (currentVersion < 5) {
            migrateVersion4To5(db)
            currentVersion = 5
        }

        // Fails the open when the chain does not end at newVersion. For example, raising
        // DATABASE_VERSION to 6 without adding a step leaves currentVersion at 5, and the
        // IllegalStateException names both numbers.
        if (currentVersion != newVersion) {
            throw IllegalStateException(
                "Migration database lokal belum didefinisikan: $currentVersion -> $newVersion"
            )
        }
    }

    /**
     * Rebuilds mosque_profile by creating a new table, copying row 1 across, dropping the old
     * table and renaming the new one. Only the row with id 1 survives; any other rows are
     * discarded.
     */
    private fun migrateVersion1To2(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE mosque_profile_v2 (
                id INTEGER PRIMARY KEY CHECK (id = 1),
                mosque_public_id TEXT NOT NULL DEFAULT '',
                name TEXT NOT NULL DEFAULT '',
                address TEXT NOT NULL DEFAULT '',
                latitude REAL NULL,
                longitude REAL NULL,
                logo_url TEXT NOT NULL DEFAULT '',
                logo_local_path TEXT NOT NULL DEFAULT '',
                profile_version INTEGER NOT NULL DEFAULT 0,
                updated_at_ms INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )

        // The column list names every column, so the old table must already have had all of them.
        // A missing column raises an SQL error and aborts the whole upgrade.
        db.execSQL(
            """
            INSERT INTO mosque_profile_v2 (
                id,
                mosque_public_id,
                name,
                address,
                latitude,
                longitude,
                logo_url,
                logo_local_path,
                profile_version,
                updated_at_ms
            )
            SELECT
                id,
                mosque_public_id,
                name,
                address,
                latitude,
                longitude,
                logo_url,
                logo_local_path,
                profile_version,
                updated_at_ms
            FROM mosque_profile
            WHERE id = 1
            """.trimIndent()
        )

        // The old table must be dropped first, because the rename needs the name mosque_profile to
        // be free.
        db.execSQL("DROP TABLE mosque_profile")
        db.execSQL("ALTER TABLE mosque_profile_v2 RENAME TO mosque_profile")

        // Changes only a row that still holds exactly the old default set and has never received a
        // prayer version. A row with 10, 10, 10, 7, 10 and prayer_version 0 becomes 30, 10, 10,
        // 20, 10. A row with any other value, or with prayer_version 1, is left as it is. The
        // timestamp is written into the SQL as a literal number.
        db.execSQL(
            """
            UPDATE iqomah_settings
            SET
                fajr_minutes = 30,
                maghrib_minutes = 20,
                updated_at_ms = ${System.currentTimeMillis()}
            WHERE id = 1
              AND prayer_version = 0
              AND fajr_minutes = 10
              AND dhuhr_minutes = 10
              AND asr_minutes = 10
              AND maghrib_minutes = 7
              AND isha_minutes = 10
            """.trimIndent()
        )

        // Adds any single row that is still absent. OR IGNORE leaves rows that already exist
        // untouched.
        insertDefaultRows(db)
    }

    /**
     * Turns legacy names into digits, comparing names without regard to case or surrounding
     * spaces. For example, ' classic_right ' becomes '1', 'cinematic_bottom' becomes '2' and '2 '
     * becomes '2'. Blanks and anything unrecognised fall to '1'. The 3→4 step then swaps these
     * digits.
     */
    private fun migrateVersion2To3(db: SQLiteDatabase) {
        db.execSQL(
            """
            UPDATE template_settings
            SET selected_template =
                CASE
                    WHEN UPPER(TRIM(selected_template)) = 'CLASSIC_RIGHT' THEN '1'
                    WHEN UPPER(TRIM(selected_template)) = 'CINEMATIC_BOTTOM' THEN '2'
                    WHEN TRIM(selected_template) = '1' THEN '1'
                    WHEN TRIM(selected_template) = '2' THEN '2'
                    ELSE '1'
                END
            WHERE id = 1
            """.trimIndent()
        )

        // Adds any single row that is still absent; existing rows are not overwritten.
        insertDefaultRows(db)
    }

    /**
     * SQLite allows ADD COLUMN with NOT NULL only when a non-null default is given, and the ''
     * default also fills the new column in every existing row. The same column appears in the
     * onCreate DDL, so fresh and upgraded files end up with the same table.
     */
    private fun migrateVersion4To5(db: SQLiteDatabase) {
        db.execSQL(
            """
            ALTER TABLE prayer_days
            ADD COLUMN hijri_date_label TEXT NOT NULL DEFAULT ''
            """.trimIndent()
        )
    }

    /**
     * Swaps the digits: a stored '1' becomes '2' and '2' becomes '1'. Names take their version 4
     * digit, as normalizeTemplate gives it. A value that was 'CLASSIC_RIGHT' at version 2 became
     * '1' at version 3 and so ends as '2' here, as a name still stored does. Running this twice
     * would swap back, so it must run exactly once, which the version chain in onUpgrade ensures.
     */
    private fun migrateVersion3To4(db: SQLiteDatabase) {
        // The CASE checks digits before names, and the ELSE maps anything else to '1'; a stray '3'
        // or an empty value ends as '1'.
        db.execSQL(
            """
            UPDATE template_settings
            SET selected_template =
                CASE
                    WHEN TRIM(selected_template) = '1' THEN '2'
                    WHEN TRIM(selected_template) = '2' THEN '1'
                    WHEN UPPER(TRIM(selected_template)) = 'CLASSIC_RIGHT' THEN '2'
                    WHEN UPPER(TRIM(selected_template)) = 'CINEMATIC_BOTTOM' THEN '1'
                    ELSE '1'
                END
            WHERE id = 1
            """.trimIndent()
        )

        // Adds any single row that is still absent.
        insertDefaultRows(db)
    }

    /**
     * Gives each single-row table its row 1 with the shared timestamp nowMs; every other column
     * takes its DDL default. OR IGNORE makes this a no-op for a row that already exists, so it can
     * run repeatedly from onCreate, the migrations and clearMosqueData. local_meta and the three
     * list tables get no rows.
     */
    private fun insertDefaultRows(db: SQLiteDatabase) {
        val nowMs = System.currentTimeMillis()

        db.execSQL(
            """
            INSERT OR IGNORE INTO mosque_profile (
                id,
                updated_at_ms
            )
            VALUES (
                1,
                $nowMs
            )
            """.trimIndent()
        )

        db.execSQL(
            """
            INSERT OR IGNORE INTO prayer_adjustments (
                id,
                updated_at_ms
            )
            VALUES (
                1,
                $nowMs
            )
            """.trimIndent()
        )

        db.execSQL(
            """
            INSERT OR IGNORE INTO iqomah_settings (
                id,
                updated_at_ms
            )
            VALUES (
                1,
                $nowMs
            )
            """.trimIndent()
        )

        db.execSQL(
            """
            INSERT OR IGNORE INTO running_text_settings (
                id,
                updated_at_ms
            )
            VALUES (
                1,
                $nowMs
            )
            """.trimIndent()
        )

        db.execSQL(
            """
            INSERT OR IGNORE INTO template_settings (
                id,
                updated_at_ms
            )
            VALUES (
                1,
                $nowMs
            )
            """.trimIndent()
        )

        db.execSQL(
            """
            INSERT OR IGNORE INTO playlist_state (
                id,
                updated_at_ms
            )
            VALUES (
                1,
                $nowMs
            )
            """.trimIndent()
        )

        db.execSQL(
            """
            INSERT OR IGNORE INTO runtime_state (
                id,
                updated_at_ms
            )
            VALUES (
                1,
                $nowMs
            )
            """.trimIndent()
        )

        db.execSQL(
            """
            INSERT OR IGNORE INTO clock_state (
                id,
                updated_at_ms
            )
            VALUES (
                1,
                $nowMs
            )
            """.trimIndent()
        )

        db.execSQL(
            """
            INSERT OR IGNORE INTO config_versions (
                id,
                updated_at_ms
            )
            VALUES (
                1,
                $nowMs
            )
            """.trimIndent()
        )

        // Inserts the id alone, because this table has no updated_at_ms column.
        db.execSQL(
            """
            INSERT OR IGNORE INTO local_control_state (
                id
            )
            VALUES (
                1
            )
            """.trimIndent()
        )
    }

    /**
     * Upserts one key. CONFLICT_REPLACE deletes any row with the same meta_key and inserts the new
     * one, so the last write wins.
     */
    fun putMeta(
        key: String,
        value: String
    ) {
        val values = ContentValues().apply {
            put("meta_key", key)
            put("meta_value", value)
        }

        writableDatabase.insertWithOnConflict(
            "local_meta",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Returns null only when the key is absent. meta_value is NOT NULL, so an empty string is a
     * real stored value, not a missing one.
     */
    fun getMeta(key: String): String? {
        readableDatabase.query(
            "local_meta",
            arrayOf("meta_value"),
            "meta_key = ?",
            arrayOf(key),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            return if (cursor.moveToFirst()) {
                cursor.getString(0)
            } else {
                null
            }
        }
    }

    /**
     * Always writes id 1 with CONFLICT_REPLACE, so each call overwrites the whole single row with
     * the given object.
     */
    fun saveMosqueProfile(profile: LocalMosqueProfile) {
        val values = ContentValues().apply {
            put("id", 1)
            put("mosque_public_id", profile.mosquePublicId)
            put("name", profile.name)
            put("address", profile.address)

            // A null coordinate is stored as SQL NULL, which the column allows and nullableDouble
            // reads back as null.
            if (profile.latitude == null) {
                putNull("latitude")
            } else {
                put("latitude", profile.latitude)
            }

            if (profile.longitude == null) {
                putNull("longitude")
            } else {
                put("longitude", profile.longitude)
            }

            put("logo_url", profile.logoUrl)
            put("logo_local_path", profile.logoLocalPath)
            put("profile_version", profile.profileVersion)
            put("updated_at_ms", profile.updatedAtMs)
        }

        writableDatabase.insertWithOnConflict(
            "mosque_profile",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Row 1 normally exists because of seeding. A default-constructed LocalMosqueProfile is
     * returned only if that row has been removed.
     */
    fun getMosqueProfile(): LocalMosqueProfile {
        readableDatabase.query(
            "mosque_profile",
            null,
            "id = 1",
            null,
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return LocalMosqueProfile()
            }

            return LocalMosqueProfile(
                mosquePublicId = cursor.string("mosque_public_id"),
                name = cursor.string("name"),
                address = cursor.string("address"),
                latitude = cursor.nullableDouble("latitude"),
                longitude = cursor.nullableDouble("longitude"),
                logoUrl = cursor.string("logo_url"),
                logoLocalPath = cursor.string("logo_local_path"),
                profileVersion = cursor.long("profile_version"),
                updatedAtMs = cursor.long("updated_at_ms")
            )
        }
    }

    /**
     * Needs three non-blank text fields and both coordinates present. A latitude of 0.0 counts as
     * set, while a name of "  " makes the profile not ready.
     */
    fun isMosqueProfileReady(): Boolean {
        val profile = getMosqueProfile()

        return profile.mosquePublicId.isNotBlank() &&
            profile.name.isNotBlank() &&
            profile.address.isNotBlank() &&
            profile.latitude != null &&
            profile.longitude != null
    }

    /**
     * Adds a welcome item only into an empty running-text table and returns true only when a row
     * was actually inserted. For example, "  Example  " is trimmed, and the stored text is the
     * fixed prefix followed by "Example".
     */
    fun ensureWelcomeRunningText(mosqueName: String): Boolean {
        val cleanName = mosqueName.trim()

        if (cleanName.isBlank()) {
            return false
        }

        val db = writableDatabase

        // Counts every item, active or not, so even a single inactive row prevents the welcome
        // item from being added.
        val hasItems = db.rawQuery(
            "SELECT COUNT(*) FROM running_text_items",
            null
        ).use { cursor ->
            cursor.moveToFirst() && cursor.getLong(0) > 0L
        }

        if (hasItems) {
            return false
        }

        val nowMs = System.currentTimeMillis()

        // The fixed id "default_welcome" lets a repeat insert conflict instead of duplicating the
        // item. The item goes first (sort 0), uses speed 50, is active, has no start or end value
        // and has version 0.
        val values = ContentValues().apply {
            put("id", "default_welcome")
            put("text_content", "Selamat datang di $cleanName")
            put("sort_order", 0)
            put("speed", 50)
            put("starts_at", "")
            put("ends_at", "")
            put("is_active", 1)
            put("running_text_version", 0L)
            put("updated_at_ms", nowMs)
        }

        // insertWithOnConflict returns -1 when the id already exists under CONFLICT_IGNORE, or on
        // error, so the comparison turns that into false.
        return db.insertWithOnConflict(
            "running_text_items",
            null,
            values,
            SQLiteDatabase.CONFLICT_IGNORE
        ) != -1L
    }

    /**
     * Replaces the whole prayer_days table with the given list. An empty list leaves the table
     * empty.
     */
    fun replacePrayerDays(days: List<LocalPrayerDay>) {
        val db = writableDatabase

        db.beginTransaction()
        try {
            db.delete(
                "prayer_days",
                null,
                null
            )

            days.forEach { day ->
                val values = ContentValues().apply {
                    put("date_key", day.dateKey)
                    put("date_label", day.dateLabel)
                    put("hijri_date_label", day.hijriDateLabel)
                    put("timezone", day.timezone)
                    put("imsak", day.imsak)
                    put("fajr", day.fajr)
                    put("sunrise", day.sunrise)
                    put("dhuha", day.dhuha)
                    put("dhuhr", day.dhuhr)
                    put("asr", day.asr)
                    put("maghrib", day.maghrib)
                    put("isha", day.isha)
                    put("prayer_version", day.prayerVersion)
                    put("updated_at_ms", day.updatedAtMs)
                }

                // A duplicate dateKey in the list throws here. The exception skips
                // setTransactionSuccessful, so endTransaction rolls back the delete as well and
                // the previous days remain.
                db.insertOrThrow(
                    "prayer_days",
                    null,
                    values
                )
            }

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns every stored day sorted by date_key as text, or an empty list when the table is
     * empty.
     */
    fun getPrayerDays(): List<LocalPrayerDay> {
        val result = mutableListOf<LocalPrayerDay>()

        readableDatabase.query(
            "prayer_days",
            null,
            null,
            null,
            null,
            null,
            "date_key ASC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result.add(cursor.toPrayerDay())
            }
        }

        return result
    }

    /**
     * Matches date_key exactly as text, so the caller's key must use the same format as the stored
     * one. Returns null when no row matches.
     */
    fun getPrayerDay(dateKey: String): LocalPrayerDay? {
        readableDatabase.query(
            "prayer_days",
            null,
            "date_key = ?",
            arrayOf(dateKey),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            return if (cursor.moveToFirst()) {
                cursor.toPrayerDay()
            } else {
                null
            }
        }
    }

    /**
     * Overwrites the whole single row; every column comes from the given object.
     */
    fun savePrayerAdjustments(value: LocalPrayerAdjustments) {
        val values = ContentValues().apply {
            put("id", 1)
            put("calculation_method", value.calculationMethod)
            put("asr_method", value.asrMethod)
            put("imsak_minutes_before_fajr", value.imsakMinutesBeforeFajr)
            put("fajr_adjustment", value.fajr)
            put("sunrise_adjustment", value.sunrise)
            put("dhuha_adjustment", value.dhuha)
            put("dhuhr_adjustment", value.dhuhr)
            put("asr_adjustment", value.asr)
            put("maghrib_adjustment", value.maghrib)
            put("isha_adjustment", value.isha)
            put("prayer_version", value.prayerVersion)
            put("updated_at_ms", value.updatedAtMs)
        }

        writableDatabase.insertWithOnConflict(
            "prayer_adjustments",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Falls back to a default-constructed LocalPrayerAdjustments only if row 1 is missing.
     */
    fun getPrayerAdjustments(): LocalPrayerAdjustments {
        readableDatabase.query(
            "prayer_adjustments",
            null,
            "id = 1",
            null,
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return LocalPrayerAdjustments()
            }

            return LocalPrayerAdjustments(
                calculationMethod = cursor.string("calculation_method"),
                asrMethod = cursor.string("asr_method"),
                imsakMinutesBeforeFajr = cursor.int("imsak_minutes_before_fajr"),
                fajr = cursor.int("fajr_adjustment"),
                sunrise = cursor.int("sunrise_adjustment"),
                dhuha = cursor.int("dhuha_adjustment"),
                dhuhr = cursor.int("dhuhr_adjustment"),
                asr = cursor.int("asr_adjustment"),
                maghrib = cursor.int("maghrib_adjustment"),
                isha = cursor.int("isha_adjustment"),
                prayerVersion = cursor.long("prayer_version"),
                updatedAtMs = cursor.long("updated_at_ms")
            )
        }
    }

    /**
     * Overwrites the whole single row. countdownEnabled is stored as 1 or 0 through toDbInt.
     */
    fun saveIqomahSettings(value: LocalIqomahSettings) {
        val values = ContentValues().apply {
            put("id", 1)
            put("fajr_minutes", value.fajr)
            put("dhuhr_minutes", value.dhuhr)
            put("asr_minutes", value.asr)
            put("maghrib_minutes", value.maghrib)
            put("isha_minutes", value.isha)
            put("countdown_enabled", value.countdownEnabled.toDbInt())
            put("prayer_version", value.prayerVersion)
            put("updated_at_ms", value.updatedAtMs)
        }

        writableDatabase.insertWithOnConflict(
            "iqomah_settings",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Any nonzero countdown_enabled value reads as true, so an odd stored value such as 2 still
     * enables the countdown.
     */
    fun getIqomahSettings(): LocalIqomahSettings {
        readableDatabase.query(
            "iqomah_settings",
            null,
            "id = 1",
            null,
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return LocalIqomahSettings()
            }

            return LocalIqomahSettings(
                fajr = cursor.int("fajr_minutes"),
                dhuhr = cursor.int("dhuhr_minutes"),
                asr = cursor.int("asr_minutes"),
                maghrib = cursor.int("maghrib_minutes"),
                isha = cursor.int("isha_minutes"),
                countdownEnabled = cursor.int("countdown_enabled") != 0,
                prayerVersion = cursor.long("prayer_version"),
                updatedAtMs = cursor.long("updated_at_ms")
            )
        }
    }

    /**
     * Writes the settings row and the full item list in one transaction. Settings are replaced
     * first, then all items are deleted and reinserted. A duplicate item id makes insertOrThrow
     * throw and rolls back everything, including the new settings. An empty list clears the items
     * but still saves the settings.
     */
    fun replaceRunningTexts(
        settings: LocalRunningTextSettings,
        items: List<LocalRunningTextItem>
    ) {
        val db = writableDatabase

        db.beginTransaction()
        try {
            val settingsValues = ContentValues().apply {
                put("id", 1)
                put("speed", settings.speed)
                put("running_text_version", settings.runningTextVersion)
                put("updated_at_ms", settings.updatedAtMs)
            }

            db.insertWithOnConflict(
                "running_text_settings",
                null,
                settingsValues,
                SQLiteDatabase.CONFLICT_REPLACE
            )

            db.delete(
                "running_text_items",
                null,
                null
            )

            items.forEach { item ->
                db.insertOrThrow(
                    "running_text_items",
                    null,
                    item.toContentValues()
                )
            }

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Falls back to a default-constructed LocalRunningTextSettings only if row 1 is missing.
     */
    fun getRunningTextSettings(): LocalRunningTextSettings {
        readableDatabase.query(
            "running_text_settings",
            null,
            "id = 1",
            null,
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return LocalRunningTextSettings()
            }

            return LocalRunningTextSettings(
                speed = cursor.int("speed"),
                runningTextVersion = cursor.long("running_text_version"),
                updatedAtMs = cursor.long("updated_at_ms")
            )
        }
    }

    /**
     * Returns inactive items too; each item's isActive carries the flag. Ties on sort_order are
     * broken by id compared as text.
     */
    fun getRunningTexts(): List<LocalRunningTextItem> {
        val result = mutableListOf<LocalRunningTextItem>()

        readableDatabase.query(
            "running_text_items",
            null,
            null,
            null,
            null,
            null,
            "sort_order ASC, id ASC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result.add(
                    LocalRunningTextItem(
                        id = cursor.string("id"),
                        textContent = cursor.string("text_content"),
                        sortOrder = cursor.int("sort_order"),
                        speed = cursor.int("speed"),
                        startsAt = cursor.string("starts_at"),
                        endsAt = cursor.string("ends_at"),
                        isActive = cursor.int("is_active") != 0,
                        runningTextVersion = cursor.long("running_text_version"),
                        updatedAtMs = cursor.long("updated_at_ms")
                    )
                )
            }
        }

        return result
    }

    /**
     * Normalizes before storing, so the column only ever receives '1' or '2'.
     */
    fun saveTemplateSettings(value: LocalTemplateSettings) {
        val values = ContentValues().apply {
            put("id", 1)
            put("selected_template", normalizeTemplate(value.selectedTemplate))
            put("template_version", value.templateVersion)
            put("updated_at_ms", value.updatedAtMs)
        }

        writableDatabase.insertWithOnConflict(
            "template_settings",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Normalizes again on read, so any other stored value reaches callers as '1'.
     */
    fun getTemplateSettings(): LocalTemplateSettings {
        readableDatabase.query(
            "template_settings",
            null,
            "id = 1",
            null,
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return LocalTemplateSettings()
            }

            return LocalTemplateSettings(
                selectedTemplate = normalizeTemplate(
                    cursor.string("selected_template")
                ),
                templateVersion = cursor.long("template_version"),
                updatedAtMs = cursor.long("updated_at_ms")
            )
        }
    }

    /**
     * Uses the same pattern as replaceRunningTexts: replace the playlist row, delete every media
     * item, insert the new list, all in one transaction. A duplicate item id rolls back both
     * tables.
     */
    fun replaceMediaPlaylist(
        playlist: LocalPlaylistState,
        items: List<LocalMediaItem>
    ) {
        val db = writableDatabase

        db.beginTransaction()
        try {
            val playlistValues = ContentValues().apply {
                put("id", 1)
                put("playlist_id", playlist.playlistId)
                put("playlist_name", playlist.playlistName)
                put("playlist_version", playlist.playlistVersion)
                put("complete", playlist.complete.toDbInt())
                put("updated_at_ms", playlist.updatedAtMs)
            }

            db.insertWithOnConflict(
                "playlist_state",
                null,
                playlistValues,
                SQLiteDatabase.CONFLICT_REPLACE
            )

            db.delete(
                "media_items",
                null,
                null
            )

            items.forEach { item ->
                db.insertOrThrow(
                    "media_items",
                    null,
                    item.toContentValues()
                )
            }

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Falls back to a default-constructed LocalPlaylistState only if row 1 is missing. complete
     * reads as true for any nonzero value.
     */
    fun getPlaylistState(): LocalPlaylistState {
        readableDatabase.query(
            "playlist_state",
            null,
            "id = 1",
            null,
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return LocalPlaylistState()
            }

            return LocalPlaylistState(
                playlistId = cursor.string("playlist_id"),
                playlistName = cursor.string("playlist_name"),
                playlistVersion = cursor.long("playlist_version"),
                complete = cursor.int("complete") != 0,
                updatedAtMs = cursor.long("updated_at_ms")
            )
        }
    }

    /**
     * Returns only rows with is_active = 1, in sort_order then id order. Inactive rows stay stored
     * but never appear in this list.
     */
    fun getMediaItems(): List<LocalMediaItem> {
        val result = mutableListOf<LocalMediaItem>()

        readableDatabase.query(
            "media_items",
            null,
            "is_active = 1",
            null,
            null,
            null,
            "sort_order ASC, id ASC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result.add(
                    LocalMediaItem(
                        id = cursor.string("id"),
                        name = cursor.string("name"),
                        mediaType = cursor.string("media_type"),
                        mimeType = cursor.string("mime_type"),
                        originalFilename = cursor.string("original_filename"),
                        localPath = cursor.string("local_path"),
                        sizeBytes = cursor.long("size_bytes"),
                        durationSeconds = cursor.int("duration_seconds"),
                        sortOrder = cursor.int("sort_order"),
                        width = cursor.int("width"),
                        height = cursor.int("height"),
                        checksumSha256 = cursor.string("checksum_sha256"),
                        isActive = cursor.int("is_active") != 0,
                        playlistVersion = cursor.long("playlist_version"),
                        updatedAtMs = cursor.long("updated_at_ms")
                    )
                )
            }
        }

        return result
    }

    /**
     * Inserts the item or replaces the row with the same id, outside any transaction.
     * playlist_state is not touched.
     */
    fun upsertMediaItem(item: LocalMediaItem) {
        writableDatabase.insertWithOnConflict(
            "media_items",
            null,
            item.toContentValues(),
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Deletes the row whose id matches; an unknown id deletes nothing and raises no error.
     */
    fun deleteMediaItem(id: String) {
        writableDatabase.delete(
            "media_items",
            "id = ?",
            arrayOf(id)
        )
    }

    /**
     * Overwrites the whole single row. The Friday flag is stored as 1 or 0.
     */
    fun saveRuntimeState(value: LocalRuntimeState) {
        val values = ContentValues().apply {
            put("id", 1)
            put("prayer_test_command_id", value.prayerTestCommandId)
            put("prayer_test_stage", value.prayerTestStage)
            put("prayer_test_prayer_key", value.prayerTestPrayerKey)
            put("prayer_test_display_mode", value.prayerTestDisplayMode)
            put("prayer_test_simulate_friday", value.prayerTestSimulateFriday.toDbInt())
            put("prayer_test_started_at_epoch_ms", value.prayerTestStartedAtEpochMs)
            put("prayer_test_expires_at_epoch_ms", value.prayerTestExpiresAtEpochMs)
            put("updated_at_ms", value.updatedAtMs)
        }

        writableDatabase.insertWithOnConflict(
            "runtime_state",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Falls back to a default-constructed LocalRuntimeState only if row 1 is missing.
     */
    fun getRuntimeState(): LocalRuntimeState {
        readableDatabase.query(
            "runtime_state",
            null,
            "id = 1",
            null,
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return LocalRuntimeState()
            }

            return LocalRuntimeState(
                prayerTestCommandId = cursor.string("prayer_test_command_id"),
                prayerTestStage = cursor.string("prayer_test_stage"),
                prayerTestPrayerKey = cursor.string("prayer_test_prayer_key"),
                prayerTestDisplayMode = cursor.string("prayer_test_display_mode"),
                prayerTestSimulateFriday = cursor.int("prayer_test_simulate_friday") != 0,
                prayerTestStartedAtEpochMs = cursor.long("prayer_test_started_at_epoch_ms"),
                prayerTestExpiresAtEpochMs = cursor.long("prayer_test_expires_at_epoch_ms"),
                updatedAtMs = cursor.long("updated_at_ms")
            )
        }
    }

    /**
     * Overwrites the whole single row with the given server epoch, capture time and timezone.
     */
    fun saveClockState(value: LocalClockState) {
        val values = ContentValues().apply {
            put("id", 1)
            put("server_epoch_ms", value.serverEpochMs)
            put("server_captured_at_ms", value.serverCapturedAtMs)
            put("timezone", value.timezone)
            put("updated_at_ms", value.updatedAtMs)
        }

        writableDatabase.insertWithOnConflict(
            "clock_state",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Falls back to a default-constructed LocalClockState only if row 1 is missing.
     */
    fun getClockState(): LocalClockState {
        readableDatabase.query(
            "clock_state",
            null,
            "id = 1",
            null,
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return LocalClockState()
            }

            return LocalClockState(
                serverEpochMs = cursor.long("server_epoch_ms"),
                serverCapturedAtMs = cursor.long("server_captured_at_ms"),
                timezone = cursor.string("timezone"),
                updatedAtMs = cursor.long("updated_at_ms")
            )
        }
    }

    /**
     * Overwrites all the version counters at once, so callers must pass every counter, not only
     * the one that changed.
     */
    fun saveConfigVersions(value: LocalConfigVersions) {
        val values = ContentValues().apply {
            put("id", 1)
            put("profile_version", value.profileVersion)
            put("prayer_version", value.prayerVersion)
            put("running_text_version", value.runningTextVersion)
            put("template_version", value.templateVersion)
            put("playlist_version", value.playlistVersion)
            put("config_version", value.configVersion)
            put("updated_at_ms", value.updatedAtMs)
        }

        writableDatabase.insertWithOnConflict(
            "config_versions",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Falls back to a default-constructed LocalConfigVersions only if row 1 is missing.
     */
    fun getConfigVersions(): LocalConfigVersions {
        readableDatabase.query(
            "config_versions",
            null,
            "id = 1",
            null,
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return LocalConfigVersions()
            }

            return LocalConfigVersions(
                profileVersion = cursor.long("profile_version"),
                prayerVersion = cursor.long("prayer_version"),
                runningTextVersion = cursor.long("running_text_version"),
                templateVersion = cursor.long("template_version"),
                playlistVersion = cursor.long("playlist_version"),
                configVersion = cursor.long("config_version"),
                updatedAtMs = cursor.long("updated_at_ms")
            )
        }
    }

    /**
     * Overwrites the whole single row, including the token hash and the pairing fields.
     */
    fun saveLocalControlState(value: LocalControlState) {
        val values = ContentValues().apply {
            put("id", 1)
            put("control_token_hash", value.controlTokenHash)
            put("control_token_issued_at_ms", value.controlTokenIssuedAtMs)
            put("paired_client_label", value.pairedClientLabel)
            put("paired_at_ms", value.pairedAtMs)
            put("last_remote_seen_at_ms", value.lastRemoteSeenAtMs)
        }

        writableDatabase.insertWithOnConflict(
            "local_control_state",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Falls back to a default-constructed LocalControlState only if row 1 is missing.
     */
    fun getLocalControlState(): LocalControlState {
        readableDatabase.query(
            "local_control_state",
            null,
            "id = 1",
            null,
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return LocalControlState()
            }

            return LocalControlState(
                controlTokenHash = cursor.string("control_token_hash"),
                controlTokenIssuedAtMs = cursor.long("control_token_issued_at_ms"),
                pairedClientLabel = cursor.string("paired_client_label"),
                pairedAtMs = cursor.long("paired_at_ms"),
                lastRemoteSeenAtMs = cursor.long("last_remote_seen_at_ms")
            )
        }
    }

    /**
     * Resets every table in one transaction. Because insertDefaultRows only fills absent rows,
     * deleting the single rows first is what brings them back to DDL defaults with a fresh
     * timestamp. If any step throws, nothing is cleared.
     */
    fun clearMosqueData() {
        val db = writableDatabase

        db.beginTransaction()
        try {
            db.delete("prayer_days", null, null)
            db.delete("running_text_items", null, null)
            db.delete("media_items", null, null)
            db.delete("local_meta", null, null)

            listOf(
                "mosque_profile",
                "prayer_adjustments",
                "iqomah_settings",
                "running_text_settings",
                "template_settings",
                "playlist_state",
                "runtime_state",
                "clock_state",
                "config_versions",
                "local_control_state"
            ).forEach { tableName ->
                db.delete(tableName, null, null)
            }

            insertDefaultRows(db)

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Maps "2" and "CLASSIC_RIGHT" (trimmed, any case) to "2" and everything else to "1". For
     * example, " classic_right " gives "2", while "CINEMATIC_BOTTOM", "3" and "" each give "1".
     */
    private fun normalizeTemplate(value: String): String {
        return when (value.trim().uppercase()) {
            "2",
            "CLASSIC_RIGHT" -> "2"

            else -> "1"
        }
    }

    /**
     * Includes id, so CONFLICT_REPLACE and insertOrThrow can match or reject on the primary key.
     * The boolean is stored as 1 or 0.
     */
    private fun LocalRunningTextItem.toContentValues(): ContentValues {
        return ContentValues().apply {
            put("id", id)
            put("text_content", textContent)
            put("sort_order", sortOrder)
            put("speed", speed)
            put("starts_at", startsAt)
            put("ends_at", endsAt)
            put("is_active", isActive.toDbInt())
            put("running_text_version", runningTextVersion)
            put("updated_at_ms", updatedAtMs)
        }
    }

    /**
     * Includes id so upsertMediaItem replaces the existing row with that id. isActive is stored as
     * 1 or 0, which is the exact value the filter in getMediaItems compares against.
     */
    private fun LocalMediaItem.toContentValues(): ContentValues {
        return ContentValues().apply {
            put("id", id)
            put("name", name)
            put("media_type", mediaType)
            put("mime_type", mimeType)
            put("original_filename", originalFilename)
            put("local_path", localPath)
            put("size_bytes", sizeBytes)
            put("duration_seconds", durationSeconds)
            put("sort_order", sortOrder)
            put("width", width)
            put("height", height)
            put("checksum_sha256", checksumSha256)
            put("is_active", isActive.toDbInt())
            put("playlist_version", playlistVersion)
            put("updated_at_ms", updatedAtMs)
        }
    }

    /**
     * Expects every prayer_days column in the cursor. Both callers query with a null projection,
     * so all columns are present.
     */
    private fun Cursor.toPrayerDay(): LocalPrayerDay {
        return LocalPrayerDay(
            dateKey = string("date_key"),
            dateLabel = string("date_label"),
            hijriDateLabel = string("hijri_date_label"),
            timezone = string("timezone"),
            imsak = string("imsak"),
            fajr = string("fajr"),
            sunrise = string("sunrise"),
            dhuha = string("dhuha"),
            dhuhr = string("dhuhr"),
            asr = string("asr"),
            maghrib = string("maghrib"),
            isha = string("isha"),
            prayerVersion = long("prayer_version"),
            updatedAtMs = long("updated_at_ms")
        )
    }

    /**
     * Throws IllegalArgumentException when the cursor lacks the column, so a mistyped name fails
     * loudly instead of reading the wrong index.
     */
    private fun Cursor.index(column: String): Int {
        return getColumnIndexOrThrow(column)
    }

    /**
     * Turns SQL NULL into an empty string, and orEmpty covers a null from getString, so callers
     * always receive a non-null String.
     */
    private fun Cursor.string(column: String): String {
        val index = index(column)

        return if (isNull(index)) {
            ""
        } else {
            getString(index).orEmpty()
        }
    }

    /**
     * Has no null check. It is used only on columns that the schema declares NOT NULL.
     */
    private fun Cursor.int(column: String): Int {
        return getInt(index(column))
    }

    private fun Cursor.long(column: String): Long {
        return getLong(index(column))
    }

    /**
     * Keeps SQL NULL as Kotlin null, so an unset coordinate is not read back as 0.0.
     */
    private fun Cursor.nullableDouble(column: String): Double? {
        val index = index(column)

        return if (isNull(index)) {
            null
        } else {
            getDouble(index)
        }
    }

    /**
     * Gives the 1 or 0 that the is_active and flag columns hold. Readers treat any nonzero value
     * as true.
     */
    private fun Boolean.toDbInt(): Int {
        return if (this) {
            1
        } else {
            0
        }
    }

    companion object {
        const val DATABASE_NAME = "masjid_tv_local.db"
        /**
         * Must equal the last step in onUpgrade. Raising it without a matching step makes
         * onUpgrade throw.
         */
        const val DATABASE_VERSION = 5

        @Volatile
        private var instance: TvLocalDatabase? = null

        /**
         * Double-checked locking: the lock-free read serves the common case, and the second check
         * inside synchronized stops two threads from both creating a helper.
         */
        fun getInstance(context: Context): TvLocalDatabase {
            return instance ?: synchronized(this) {
                instance ?: TvLocalDatabase(
                    context.applicationContext
                ).also { created ->
                    instance = created
                }
            }
        }
    }
}
