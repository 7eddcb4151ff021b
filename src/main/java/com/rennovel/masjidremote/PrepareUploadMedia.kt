/*
 * Delegates to prepareMedia to turn a Uri into PreparedMedia, flagged as video or not.
 */
package com.rennovel.masjidremote

import android.net.Uri

internal fun Code_media.prepareUploadMedia(uri: Uri, isVideo: Boolean): Code_media.PreparedMedia {
    return prepareMedia(uri, isVideo)
}
