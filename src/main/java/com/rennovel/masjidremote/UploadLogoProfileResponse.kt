/*
 * Refetches the ProfileResponse for an access token through authRepository, the same call
 * LoadProfileResponse makes.
 */
package com.rennovel.masjidremote

import com.rennovel.masjidremote.model.ProfileResponse

internal class UploadLogoProfileResponse(
    private val profile: Code_profile
) {
    suspend operator fun invoke(accessToken: String): ProfileResponse =
        profile.authRepository.profile(accessToken)
}
