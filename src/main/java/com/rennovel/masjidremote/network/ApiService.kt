/*
 * Declares the Retrofit contract for the remote-control backend, where each suspend method maps to
 * one HTTP endpoint relative to the client's base URL. The refresh, logout, login and register
 * calls send only a body. Every other call takes the full Authorization header value as a
 * parameter, so the caller builds it. Typed responses go through the client's converter. Logo and
 * player calls return a raw ResponseBody for the caller to read.
 */
package com.rennovel.masjidremote.network

import com.rennovel.masjidremote.model.AuthRequest
import com.rennovel.masjidremote.model.AuthResponse
import com.rennovel.masjidremote.model.MosqueDirectoryResponse
import com.rennovel.masjidremote.model.ProfileResponse
import com.rennovel.masjidremote.model.ProfileUpdateRequest
import com.rennovel.masjidremote.model.UserAccountRequest
import com.rennovel.masjidremote.model.UserAccountsResponse
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query

interface ApiService {
    /**
     * The body is a loose map, so the caller picks the JSON key (for example "refresh_token"), and
     * the map's type also allows null values.
     */
    @POST("auth/refresh")
    suspend fun refresh(
        @Body body: Map<String, String?>,
    ): AuthResponse

    @POST("auth/logout")
    suspend fun logout(
        @Body body: Map<String, String?>,
    ): AuthResponse

    @POST("auth/login")
    suspend fun login(
        @Body request: AuthRequest,
    ): AuthResponse

    @POST("auth/register")
    suspend fun register(
        @Body request: AuthRequest,
    ): AuthResponse

    /**
     * Retrofit sends the header value exactly as given, so the "Bearer " prefix must already be
     * part of the argument.
     */
    @GET("auth/me")
    suspend fun me(
        @Header("Authorization") authorization: String,
    ): AuthResponse

    @GET("profile")
    suspend fun profile(
        @Header("Authorization") authorization: String,
    ): ProfileResponse

    @PUT("profile")
    suspend fun updateProfile(
        @Header("Authorization") authorization: String,
        @Body request: ProfileUpdateRequest,
    ): ProfileResponse

    @Multipart
    @POST("profile/logo")
    suspend fun uploadProfileLogo(
        @Header("Authorization") authorization: String,
        @Part logo: MultipartBody.Part,
    ): ResponseBody

    /**
     * When query is null, Retrofit leaves the q parameter out of the URL entirely.
     */
    @GET("mosques-directory")
    suspend fun mosqueDirectory(
        @Header("Authorization") authorization: String,
        @Query("q") query: String?,
    ): MosqueDirectoryResponse

    @GET("users")
    suspend fun users(
        @Header("Authorization") authorization: String,
    ): UserAccountsResponse

    /**
     * createUser, updateUser and deleteUser share the path and the request type and differ only in
     * HTTP method.
     */
    @POST("users")
    suspend fun createUser(
        @Header("Authorization") authorization: String,
        @Body request: UserAccountRequest,
    ): UserAccountsResponse

    @PUT("users")
    suspend fun updateUser(
        @Header("Authorization") authorization: String,
        @Body request: UserAccountRequest,
    ): UserAccountsResponse

    @HTTP(method = "DELETE", path = "users", hasBody = true)
    suspend fun deleteUser(
        @Header("Authorization") authorization: String,
        @Body request: UserAccountRequest,
    ): UserAccountsResponse

    /**
     * The player endpoints are not parsed into a model, so the caller reads the ResponseBody.
     */
    @POST("player/activate")
    suspend fun activatePlayer(
        @Header("Authorization") authorization: String,
        @Body request: Map<String, String?>,
    ): ResponseBody

    @POST("player/local-control")
    suspend fun localControl(
        @Header("Authorization") authorization: String,
        @Body request: Map<String, String?>,
    ): ResponseBody

    @GET("player/paired")
    suspend fun pairedPlayers(
        @Header("Authorization") authorization: String,
    ): ResponseBody

    @POST("player/revoke")
    suspend fun revokePlayer(
        @Header("Authorization") authorization: String,
        @Body request: Map<String, String?>,
    ): ResponseBody
}
