// Stand-in for the cloud API's media playlist (part of the replacement in CloudApi.kt): a mosque's playlist
// kept in the store (its data file may hold one, under "playlists", with the files under
// <store>-files/uploads/playlist/), sent in the player sync with a URL for each item that this replacement
// serves. A playlist left without items tells the TV it was removed. Not part of the app.
package com.rennovel.stubs

data class StoredPlaylistItem(
    val id: String = "", val media_type: String = "IMAGE", val file: String = "",
    val duration_seconds: Int = 15, val sort_order: Int = 0,
)

data class StoredPlaylist(
    val mosque_id: String = "", val id: String = "", val name: String = "", val version: Long = 1,
    val items: List<StoredPlaylistItem> = emptyList(),
)

/** The playlist section of a player sync for the mosque, or null when the store holds none for it. */
fun CloudApi.playlistSection(mosqueId: String, request: HttpRequest): Map<String, Any>? {
    val playlist = store.playlists.lastOrNull { it.mosque_id == mosqueId } ?: return null
    // Files are served at the server root ("uploads/..."), reached the way the TV reached this request.
    val root = "http://" + (request.header("Host") ?: "127.0.0.1:$port")
    return mapOf("id" to playlist.id, "name" to playlist.name, "version" to playlist.version,
        "items" to playlist.items.map {
            mapOf("id" to it.id, "media_type" to it.media_type, "signed_url" to "$root/${it.file.trimStart('/')}",
                "duration_seconds" to it.duration_seconds, "sort_order" to it.sort_order)
        })
}
