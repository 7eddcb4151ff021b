/*
 * Turns plain tokens and form fields into ApiService calls, and each method delegates to exactly
 * one endpoint and returns its result unchanged. An access token becomes an Authorization value of
 * the form "Bearer <token>". A refresh token travels in a "refresh_token" body field instead of a
 * header. Nothing here catches exceptions, so network and HTTP errors from the service reach the
 * caller. The only state the class holds is the service it was given.
 */
package com.rennovel.masjidremote.repository

import com.rennovel.masjidremote.model.AuthRequest
import com.rennovel.masjidremote.model.AuthResponse
import com.rennovel.masjidremote.model.MosqueDirectoryResponse
import com.rennovel.masjidremote.model.ProfileResponse
import com.rennovel.masjidremote.model.ProfileUpdateRequest
import com.rennovel.masjidremote.model.UserAccountRequest
import com.rennovel.masjidremote.model.UserAccountsResponse
import com.rennovel.masjidremote.network.ApiService
import okhttp3.MultipartBody
import okhttp3.ResponseBody

class AuthRepository(
    private val apiService: ApiService,
) {
    /**
     * Google sign-in reuses the login endpoint, passing the ID token with an empty email and no
     * password argument, so AuthRequest's default applies for the password.
     */
    suspend fun loginWithGoogle(googleIdToken: String): AuthResponse {
        return apiService.login(
            AuthRequest(
                email = "",
                idToken = googleIdToken,
                deviceName = "Android Remote",
            )
        )
    }

    /**
     * Both login paths send the same fixed deviceName, "Android Remote".
     */
    suspend fun login(email: String, password: String): AuthResponse {
        return apiService.login(
            AuthRequest(
                email = email,
                password = password,
                deviceName = "Android Remote",
            )
        )
    }

    /**
     * This call passes no password or deviceName, so AuthRequest's defaults apply to them;
     * googleIdToken defaults to null for sign-ups without Google.
     */
    suspend fun register(
        email: String,
        fullName: String,
        mosqueName: String,
        whatsapp: String,
        address: String,
        city: String,
        province: String,
        postalCode: String,
        latitude: Double,
        longitude: Double,
        googleIdToken: String? = null,
    ): AuthResponse {
        return apiService.register(
            AuthRequest(
                idToken = googleIdToken,
                email = email,
                fullName = fullName,
                mosqueName = mosqueName,
                whatsapp = whatsapp,
                address = address,
                city = city,
                province = province,
                postalCode = postalCode,
                latitude = latitude,
                longitude = longitude,
            )
        )
    }

    /**
     * The refresh token is sent in the JSON body as {"refresh_token": token}, with no
     * Authorization header.
     */
    suspend fun refresh(refreshToken: String): AuthResponse = apiService.refresh(
        mapOf("refresh_token" to refreshToken)
    )

    /**
     * For example, accessToken "abc" yields the header "Bearer abc"; the token is not trimmed or
     * checked.
     */
    suspend fun me(accessToken: String): AuthResponse = apiService.me("Bearer $accessToken")

    suspend fun profile(accessToken: String): ProfileResponse = apiService.profile("Bearer $accessToken")

    suspend fun updateProfile(
        accessToken: String,
        request: ProfileUpdateRequest,
    ): ProfileResponse = apiService.updateProfile("Bearer $accessToken", request)

    suspend fun uploadProfileLogo(
        accessToken: String,
        logo: MultipartBody.Part,
    ): ResponseBody = apiService.uploadProfileLogo("Bearer $accessToken", logo)

    /**
     * A blank query becomes null, so "" or "   " sends no q parameter at all. Any other text is
     * sent untrimmed, so " al " is sent exactly as " al ".
     */
    suspend fun mosqueDirectory(accessToken: String, query: String): MosqueDirectoryResponse =
        apiService.mosqueDirectory("Bearer $accessToken", query.takeIf { it.isNotBlank() })

    suspend fun users(accessToken: String): UserAccountsResponse =
        apiService.users("Bearer $accessToken")

    /**
     * The caller's request object is forwarded as is; only the header is added.
     */
    suspend fun createUser(
        accessToken: String,
        request: UserAccountRequest,
    ): UserAccountsResponse = apiService.createUser("Bearer $accessToken", request)

    suspend fun updateUser(
        accessToken: String,
        request: UserAccountRequest,
    ): UserAccountsResponse = apiService.updateUser("Bearer $accessToken", request)

    suspend fun deleteUser(
        accessToken: String,
        request: UserAccountRequest,
    ): UserAccountsResponse = apiService.deleteUser("Bearer $accessToken", request)

    /**
     * The activation code is wrapped as {"activation_code": code}.
     */
    suspend fun activatePlayer(accessToken: String, activationCode: String): ResponseBody =
        apiService.activatePlayer(
            "Bearer $accessToken",
            mapOf("activation_code" to activationCode),
        )

    /**
     * localControl and revokePlayer both send the id as {"player_id": id}.
     */
    suspend fun localControl(accessToken: String, playerId: String): ResponseBody =
        apiService.localControl(
            "Bearer $accessToken",
            mapOf("player_id" to playerId),
        )

    /**
     * The caller reads the returned raw body.
     */
    suspend fun pairedPlayers(accessToken: String): ResponseBody =
        apiService.pairedPlayers("Bearer $accessToken")

    suspend fun revokePlayer(accessToken: String, playerId: String): ResponseBody =
        apiService.revokePlayer(
            "Bearer $accessToken",
            mapOf("player_id" to playerId),
        )

    /**
     * Like refresh, logout sends only the refresh token in the body and needs no access token.
     */
    suspend fun logout(refreshToken: String): AuthResponse = apiService.logout(
        mapOf("refresh_token" to refreshToken)
    )
}
