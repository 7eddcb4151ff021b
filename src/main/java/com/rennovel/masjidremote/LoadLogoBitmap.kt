/*
 * Downloads the logo at absoluteUrl as a nullable Bitmap via the profile's downloadBitmap.
 */
package com.rennovel.masjidremote

import android.graphics.Bitmap

internal class LoadLogoBitmap(
    private val profile: Code_profile,
    private val absoluteUrl: String
) {
    suspend operator fun invoke(): Bitmap? = profile.downloadBitmap(absoluteUrl)
}
