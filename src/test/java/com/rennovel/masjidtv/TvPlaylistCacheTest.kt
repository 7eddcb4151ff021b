/*
 * Runs a player sync against the TestCloud stub with a playlist of one video and one image. It
 * then checks what TvDataRepository and the local database hold and what TvMediaStorage logged.
 * Next the cloud playlist is replaced by a later version with no items, and a second sync must
 * empty the local list, so the two syncs must run in this order.
 */
package com.rennovel.masjidtv

import com.rennovel.masjidremote.TestCloud
import com.rennovel.stubs.StoredPlayer
import com.rennovel.stubs.StoredPlaylist
import com.rennovel.stubs.StoredPlaylistItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class TvPlaylistCacheTest {
    private val app = RuntimeEnvironment.getApplication()
    private val database = TvLocalDatabase(app)
    private val repository = TvDataRepository(database)

    @Test fun theCloudPlaylistIsCachedInItsOrderAndClearedOnceRemoved() {
        val cloud = TestCloud.api
        val owner = TestCloud.masjidBaru("OWNER").single()
        val playerToken = "t".repeat(40)
        val tokenHash = MessageDigest.getInstance("SHA-256").digest(playerToken.toByteArray()).joinToString("") { "%02x".format(it) }
        cloud.store.players += StoredPlayer(id = "ply_playlist", token_hash = tokenHash, status = "ACTIVE", mosque_id = owner.mosque_id)
        // The image's bytes are the app's own default media drawable; the video is 64 bytes
        // counting 0 to 63, enough to check the cached file's length.
        cloud.saveFile("uploads/playlist/kajian.png", File("src/main/res/drawable-nodpi/default_media.png").readBytes())
        cloud.saveFile("uploads/playlist/profil.mp4", ByteArray(64) { it.toByte() })
        cloud.store.playlists += StoredPlaylist(owner.mosque_id, "pl_1", "Jumat", 3, listOf(
            StoredPlaylistItem("profil", "VIDEO", "uploads/playlist/profil.mp4", 20, 2),
            StoredPlaylistItem("kajian", "IMAGE", "uploads/playlist/kajian.png", 8, 1)))
        val apiBaseUrl = ServerUrls.of("https://remote-host.example/api")
        val sync = TvPlayerSyncClient(apiBaseUrl, database, repository, TvLogoStorage(app, apiBaseUrl), TvMediaStorage(app))

        sync.syncPlayer(playerToken)

        // The cloud lists profil before kajian, but kajian's last argument of 1 puts it first
        // locally; each item keeps its own duration.
        assertEquals(listOf("kajian" to 8, "profil" to 20), repository.getLocalPlaylistItems().map { it.id to it.durationSeconds })
        // Index 1 is profil, whose cached file must hold all 64 bytes.
        assertEquals(64L, File(repository.getLocalPlaylistItems()[1].localPath).length())
        assertEquals("Cache playlist: MediaCacheResult(totalItems=2, readyItems=2, downloadedItems=2, playlistVersionApplied=3, complete=true)",
            ShadowLog.getLogsForTag("TvMediaStorage").last().msg)
        assertEquals(3L to true, database.getPlaylistState().let { it.playlistVersion to it.complete })

        // Raising the version to 4 with an empty item list is how the playlist's removal is staged
        // for the second sync.
        cloud.store.playlists[0] = cloud.store.playlists[0].copy(version = 4, items = emptyList())
        sync.syncPlayer(playerToken)

        assertEquals(emptyList<LocalPlaylistItem>(), repository.getLocalPlaylistItems())
    }
}
