/*
 * Declares the Retrofit calls to the SubSource subtitle service. A title search yields media ids,
 * a subtitle search takes one of those ids, and the download takes a subtitle id and returns a
 * streamed body. Both list calls return their items wrapped in one object.
 */
package com.caldezo.data

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface SubSourceApi {
    @GET("movies/search")
    suspend fun searchMovies(
        @Query("searchType") searchType: String,
        @Query("q") query: String,
        @Query("type") type: String?,
        @Query("year") year: Int?,
    ): SubSourceListResponse<SubSourceMedia>

    @GET("subtitles")
    suspend fun searchSubtitles(
        @Query("movieId") movieId: Int?,
        @Query("releaseInfo") releaseInfo: String?,
        @Query("language") language: String?,
        @Query("limit") limit: Int?,
    ): SubSourceListResponse<SubSourceSubtitle>

    // The body is a ZIP archive.
    @Streaming
    @GET("subtitles/{id}/download")
    suspend fun downloadSubtitle(@Path("id") subtitleId: Int): ResponseBody
}

/**
 * data is null when the reply has no data field, so callers treat null as an empty list.
 */
data class SubSourceListResponse<T>(val data: List<T>? = null)
