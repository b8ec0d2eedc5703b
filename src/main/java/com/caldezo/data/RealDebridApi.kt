/*
 * Declares Real-Debrid REST calls as suspend functions for Retrofit to implement. Paths are
 * relative to the base URL of the Retrofit instance, and JSON replies map into the data classes
 * above. A non-2xx reply makes the suspend call throw an HttpException.
 */
package com.caldezo.data

import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

internal interface RealDebridApi {
    @GET("user")
    suspend fun getUser(): UserResponse

    /**
     * Retrofit leaves out the page parameter when it is null, and limit defaults to 100.
     */
    @GET("downloads")
    suspend fun getDownloads(
        @Query("page") page: Int? = null,
        @Query("limit") limit: Int = 100
    ): List<DownloadItem>

    @GET("torrents")
    suspend fun getTorrents(
        @Query("page") page: Int? = null,
        @Query("limit") limit: Int = 100
    ): List<TorrentSummary>

    @GET("torrents/info/{id}")
    suspend fun getTorrentInfo(@Path("id") id: String): TorrentInfo

    /**
     * This sends files as a single form field and returns no body.
     */
    @FormUrlEncoded
    @POST("torrents/selectFiles/{id}")
    suspend fun selectTorrentFiles(
        @Path("id") id: String,
        @Field("files") files: String
    )

    @FormUrlEncoded
    @POST("unrestrict/link")
    suspend fun unrestrictLink(
        @Field("link") link: String,
        @Field("remote") remote: Int = 0
    ): UnrestrictLinkResponse

    @DELETE("torrents/delete/{id}")
    suspend fun deleteTorrent(@Path("id") id: String)

    @DELETE("downloads/delete/{id}")
    suspend fun deleteDownload(@Path("id") id: String)

    /**
     * This takes a raw RequestBody, so the caller sets the content type.
     */
    @PUT("torrents/addTorrent")
    suspend fun addTorrent(@Body torrent: RequestBody): AddTorrentResponse

    @FormUrlEncoded
    @POST("unrestrict/folder")
    suspend fun unrestrictFolder(@Field("link") link: String): List<FolderLinkEntry>
}
