package com.caldezo.data

import com.caldezo.util.isVideoFilename
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Single data-access point for Real-Debrid (REST + token header). */
class RealDebridRepository private constructor(
    private val tokenStore: TokenStore,
    private val api: RealDebridApi
) {
    fun currentToken(): String? = tokenStore.apiToken
    fun saveApiToken(token: String) { tokenStore.apiToken = token }

    suspend fun validateToken(): Result<UserResponse> = runCatching {
        api.getUser()
    }.mapApiErrors()

    /**
     * Filtering happens after paging, so a page can hold fewer than limit items even when more
     * pages exist.
     */
    suspend fun fetchDownloads(page: Int = 1, limit: Int = 100): Result<List<DownloadItem>> =
        runCatching {
            // Filter out non-video files.
            api.getDownloads(page = page, limit = limit).filter { it.filename.isVideoFilename() }
        }.mapApiErrors()

    suspend fun fetchTorrents(page: Int = 1, limit: Int = 100): Result<List<TorrentSummary>> =
        runCatching { api.getTorrents(page = page, limit = limit) }.mapApiErrors()

    suspend fun fetchTorrentInfo(id: String): Result<TorrentInfo> =
        runCatching { api.getTorrentInfo(id) }.mapApiErrors()

    /** Turns a host link into a direct download URL. */
    suspend fun unrestrictLink(hostLink: String, remote: Int = 0): Result<UnrestrictLinkResponse> =
        runCatching { api.unrestrictLink(hostLink, remote) }.mapApiErrors()

    /** Expands a folder link into its entries. */
    suspend fun unrestrictFolder(folderLink: String): Result<List<FolderLinkEntry>> =
        runCatching { api.unrestrictFolder(folderLink) }.mapApiErrors()

    suspend fun selectTorrentFiles(id: String, files: String = "all"): Result<Unit> =
        runCatching { api.selectTorrentFiles(id, files) }.mapApiErrors()

    suspend fun addTorrentFile(bytes: ByteArray): Result<AddTorrentResponse> =
        runCatching {
            val body = bytes.toRequestBody("application/x-bittorrent".toMediaType())
            api.addTorrent(body)
        }.mapApiErrors()

    /** Adds a torrent and then selects all of its files so streaming links become available. */
    suspend fun addTorrentAndStart(bytes: ByteArray): Result<String> {
        // Returns early on failure, so file selection is never attempted without a torrent id.
        val response = addTorrentFile(bytes).getOrElse { return Result.failure(it) }
        return selectTorrentFiles(response.id, "all").map { response.id }
    }

    suspend fun deleteDownload(id: String): Result<Unit> =
        runCatching { api.deleteDownload(id) }.mapApiErrors()

    suspend fun deleteTorrent(id: String): Result<Unit> =
        runCatching { api.deleteTorrent(id) }.mapApiErrors()

    /**
     * Maps a torrent file to its host link: the nth selected file (in order) gets links[n].
     */
    fun linkForSelectedFile(info: TorrentInfo, file: TorrentFile): String? {
        // Only files with selected == 1 count, because links lines up with the selected files in
        // order. For example, with files ids 1, 2 and 3 and selected flags 1, 0, 1, file 3 is at
        // index 1 and gets links[1].
        val selected = info.files.orEmpty().filter { it.selected == 1 }
        val index = selected.indexOfFirst { it.id == file.id }
        // A file outside the selected set has no link. A links list shorter than the selected set
        // also yields null below.
        if (index < 0) return null
        val links = info.links.orEmpty()
        return links.getOrNull(index)
    }

    /**
     * Resolves a torrent file to a playable direct URL. Tries unrestrict/link first,
     * then unrestrict/folder, picking the folder entry that matches the file name.
     */
    suspend fun resolvePlayableLink(info: TorrentInfo, file: TorrentFile): Result<String> {
        val link = linkForSelectedFile(info, file)
            ?: return Result.failure(IllegalStateException("File is not in the torrent's selected set. Refresh, or re-select all files."))
        // Takes the last path segment, so "/Show/ep1.mkv" becomes "ep1.mkv". A path without '/' is
        // used whole.
        val filename = file.path.substringAfterLast('/')

        // Try the host link directly.
        val linkAttempt = unrestrictLink(link)
        // Prefers download over link, and a blank value counts as missing, so the folder fallback
        // still runs.
        linkAttempt.getOrNull()?.let { res ->
            (res.download?.takeIf { it.isNotBlank() } ?: res.link)?.takeIf { it.isNotBlank() }?.let { return Result.success(it) }
        }

        // Fall back to the folder listing; match by filename, then by link, else take the first entry.
        val folderAttempt = unrestrictFolder(link)
        folderAttempt.getOrNull()?.let { entries ->
            val chosen = entries.firstOrNull { it.filename?.equals(filename, ignoreCase = true) == true }
                ?: entries.firstOrNull { it.link?.contains(filename, ignoreCase = true) == true }
                ?: entries.firstOrNull()
            chosen?.link?.takeIf { it.isNotBlank() }?.let { childLink ->
                val childAttempt = unrestrictLink(childLink)
                childAttempt.getOrNull()?.let { res ->
                    (res.download?.takeIf { it.isNotBlank() } ?: res.link)?.takeIf { it.isNotBlank() }?.let { return Result.success(it) }
                }
                // A failing child unrestrict is returned at once, ahead of the earlier link or
                // folder errors.
                childAttempt.exceptionOrNull()?.let { return Result.failure(it) }
            }
        }

        // The direct-link error wins over the folder error. The generic error is only used when
        // both calls succeeded without a usable URL.
        val err = linkAttempt.exceptionOrNull()
            ?: folderAttempt.exceptionOrNull()
            ?: IllegalStateException("Real-Debrid returned no download URL for this file")
        return Result.failure(err)
    }

    /** OkHttp interceptor injecting the API token for REST calls. */
    class AuthInterceptor(private val tokenStore: TokenStore) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // The token is read on every request, so a newly saved token applies without
            // rebuilding the client.
            val token = tokenStore.apiToken
            // A null or blank token sends the request without an Authorization header.
            val request = if (!token.isNullOrBlank()) {
                chain.request().newBuilder().header("Authorization", "Bearer $token").build()
            } else {
                chain.request()
            }
            return chain.proceed(request)
        }
    }

    companion object {
        /**
         * Retrofit requires the base URL to end in '/'.
         */
        private const val BASE = "https://api.real-debrid.com/rest/1.0/"

        fun create(tokenStore: TokenStore, client: OkHttpClient): RealDebridRepository {
            val retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("abahplayer.realdebrid.url", BASE))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            return RealDebridRepository(tokenStore, retrofit.create(RealDebridApi::class.java))
        }
    }
}
