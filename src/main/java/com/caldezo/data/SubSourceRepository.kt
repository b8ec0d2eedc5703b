package com.caldezo.data

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Talks to SubSource (api.subsource.net/api/v1).
 *
 * The two-step flow is:
 *   1. searchMovies(query) -> id of the media title
 *   2. searchSubtitles(movieId) -> list of subtitles -> downloadSubtitle(id)
 *
 * Authentication uses an API token header.
 */
class SubSourceRepository private constructor(
    private val tokenStore: TokenStore,
    private val api: SubSourceApi,
) {
    fun currentToken(): String? = tokenStore.subsourceToken

    fun saveApiToken(token: String) {
        tokenStore.subsourceToken = token
    }

    /** Step 1: search the movie/series catalog by title (+ optional type/year). */
    suspend fun searchMovies(
        query: String,
        searchType: String = "text",
        type: String? = null,
        year: Int? = null,
    ): Result<List<SubSourceMedia>> = runCatching {
        // A response with no data becomes an empty list, not a failure; thrown errors become
        // failures with readable messages.
        api.searchMovies(searchType, query, type, year).data.orEmpty()
    }.mapApiErrors()

    /** Step 2: list the subtitles for a movie/series id, filtered by language. */
    suspend fun searchSubtitles(
        movieId: Int? = null,
        releaseInfo: String? = null,
        language: String? = "english",
        limit: Int? = 30,
    ): Result<List<SubSourceSubtitle>> = runCatching {
        api.searchSubtitles(movieId, releaseInfo, language, limit).data.orEmpty()
    }.mapApiErrors()

    /** The subtitle list of a title; throws on failure. */
    suspend fun listSubtitles(movieId: Int): List<SubSourceSubtitle> =
        searchSubtitles(movieId).getOrThrow()

    /** Download the subtitle file body for a given subtitle id. */
    suspend fun downloadSubtitle(subtitleId: Int): Result<ResponseBody> =
        runCatching { api.downloadSubtitle(subtitleId) }.mapApiErrors()

    /** Direct download URL for a given subtitle id. */
    fun downloadUrl(subtitleId: Int): String =
        "${BASE}subtitles/$subtitleId/download"

    /** Adds the API-token header to every outgoing request when a token is set. */
    class AuthInterceptor(private val tokenStore: TokenStore) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // The token is read on every request, so one saved through saveApiToken applies to the
            // next call without rebuilding the client.
            val token = tokenStore.subsourceToken
            // A null or blank token sends the request without the X-API-Key header instead of
            // failing it.
            val request = chain.request().newBuilder()
                .header("User-Agent", "AbahPlayer/1.0")
                .header("Accept", "application/json")
                .apply { if (!token.isNullOrBlank()) header("X-API-Key", token) }
                .build()
            return chain.proceed(request)
        }
    }

    companion object {
        /**
         * Retrofit's baseUrl needs the trailing slash, and downloadUrl relies on it to join the
         * path.
         */
        private const val BASE = "https://api.subsource.net/api/v1/"

        /**
         * The interceptor is not added here, so the given client must already include
         * AuthInterceptor for requests to carry the key.
         */
        fun create(tokenStore: TokenStore, client: OkHttpClient): SubSourceRepository {
            val api = Retrofit.Builder()
                .baseUrl(System.getProperty("abahplayer.subsource.url", BASE))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(SubSourceApi::class.java)
            return SubSourceRepository(tokenStore, api)
        }
    }
}
