/*
 * Turns the given Uri into a LogoUploadPayload through the profile's prepareLogoUpload.
 */
package com.rennovel.masjidremote

import android.net.Uri

internal class PrepareLogoUpload(
    private val profile: Code_profile,
    private val uri: Uri
) {
    suspend operator fun invoke(): Code_profile.LogoUploadPayload = profile.prepareLogoUpload(uri)
}
