package com.rennovel.masjidremote.network

import com.rennovel.masjidtv.ServerUrls
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Retrofit rejects a base URL without a trailing "/". absoluteUrl also strips the "api/"
     * suffix. The setting of ServerUrls may point it at another server.
     */
    val BASE_URL = ServerUrls.of("https://remote-host.example/api/")

    // Resolves a server-relative path against the server root (BASE_URL without "api/").
    fun absoluteUrl(path: String?): String? {
        val value = path?.trim().orEmpty()
        if (value.isBlank()) return null
        if (value.startsWith("http://") || value.startsWith("https://")) return value
        return BASE_URL.removeSuffix("api/") + value.trimStart('/')
    }

    /**
     * HEADERS level logs no bodies, so passwords and tokens sent in bodies are not logged.
     * Authorization values are redacted.
     */
    private val logging = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.HEADERS
        redactHeader("Authorization")
    }

    private val client = OkHttpClient.Builder()
        .addInterceptor(logging)
        .build()

    /**
     * Built once per process and shared by every caller.
     */
    val apiService: ApiService =
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
}
