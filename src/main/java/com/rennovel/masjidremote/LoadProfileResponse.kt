/*
 * Fetches the ProfileResponse for an access token through the profile's authRepository.
 */
package com.rennovel.masjidremote

import com.rennovel.masjidremote.model.ProfileResponse

internal class LoadProfileResponse(
    private val profile: Code_profile
) {
    suspend operator fun invoke(accessToken: String): ProfileResponse =
        profile.authRepository.profile(accessToken)
}
