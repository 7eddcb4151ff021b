package com.rennovel.masjidremote

/**
 * The prepared part is fixed at construction, so each instance uploads that one payload.
 */
internal class UploadLogo(
    private val profile: Code_profile,
    private val prepared: Code_profile.LogoUploadPayload
) {
    suspend operator fun invoke(accessToken: String) {
        // The response body is not read, only closed.
        profile.authRepository.uploadProfileLogo(
            accessToken,
            prepared.part
        ).use { }
    }
}
