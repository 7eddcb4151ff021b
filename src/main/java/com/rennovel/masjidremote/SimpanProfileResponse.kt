/*
 * Sends the request fixed at construction as a profile update under the access token given at call
 * time, returning the repository's ProfileResponse.
 */
package com.rennovel.masjidremote

import com.rennovel.masjidremote.model.ProfileResponse
import com.rennovel.masjidremote.model.ProfileUpdateRequest

internal class SimpanProfileResponse(
    private val profile: Code_profile,
    private val request: ProfileUpdateRequest
) {
    suspend operator fun invoke(accessToken: String): ProfileResponse =
        profile.authRepository.updateProfile(
            accessToken = accessToken,
            request = request
        )
}
