/*
 * Lazily builds one shared Retrofit service for the store backend. It combines a Moshi instance
 * with Kotlin reflection adapters and an OkHttp client that logs at the basic level, uses
 * 15-second timeouts and retries failed connections.
 */
package com.example.data.api

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

object ApiClient {
    /**
     * The system property rullzye.api.baseUrl overrides the store backend's address.
     */
    val BASE_URL: String = System.getProperty("rullzye.api.baseUrl", "https://api.example/")

    /**
     * addLast gives the reflection factory the lowest priority, so built-in and other registered
     * adapters are tried first.
     */
    val moshi: Moshi by lazy {
        Moshi.Builder()
            .addLast(KotlinJsonAdapterFactory())
            .build()
    }

    private val okHttpClient: OkHttpClient by lazy {
        val logging = HttpLoggingInterceptor().apply {
            // BASIC logs request and response lines with status and timing, but not headers or
            // bodies.
            level = HttpLoggingInterceptor.Level.BASIC
        }
        OkHttpClient.Builder()
            .addInterceptor(logging)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    val apiService: RullzyeApiService by lazy {
        // Retrofit rejects a base URL that does not end in a slash, so an override through the
        // system property must keep it; the relative paths in RullzyeApiService resolve against
        // this URL.
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(RullzyeApiService::class.java)
    }
}
