/*
 * Deletes each given media id through the client, one call per id in list order, and does nothing
 * for an empty list.
 */
package com.rennovel.masjidremote

internal fun Code_media.deleteMediaIds(ids: List<String>) {
    ids.forEach { mediaId -> client.deleteMedia(mediaId) }
}
