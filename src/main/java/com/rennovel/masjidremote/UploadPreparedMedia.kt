/*
 * Uploads the prepared bytes and metadata through the client and returns its JSON reply.
 */
package com.rennovel.masjidremote

import java.util.UUID
import org.json.JSONObject

internal fun Code_media.uploadPreparedMedia(prepared: Code_media.PreparedMedia): JSONObject {
    // A new random UUID is generated on every call, so uploading the same prepared media twice
    // sends two different ids.
    return client.uploadMedia(
        UUID.randomUUID().toString(),
        prepared.bytes,
        prepared.mediaType,
        prepared.mimeType,
        prepared.filename,
        prepared.width,
        prepared.height,
        prepared.durationSeconds
    )
}
