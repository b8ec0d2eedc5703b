// Stands in for SubSource's API (api.subsource.net/api/v1, the paths SubSourceApi declares): search, subtitle
// lists and subtitle ZIPs built from the .srt files of subsource/, as subsource/catalog.json lists them.
package com.caldezo.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class SubSourceStub(private val dir: File = File("stubs/subsource")) {
    private class Catalog(val movies: List<JsonObject>, val subtitles: List<JsonObject>, val archives: Map<String, List<String>>)

    private val gson = Gson()
    private val catalog = gson.fromJson(File(dir, "catalog.json").readText(), Catalog::class.java)
    private val server = MockWebServer()
    private lateinit var apiKey: String
    /** The X-API-Key header of the last request (null when it had none). */
    @Volatile var lastApiKey: String? = null
        private set

    fun start(apiKey: String): String {
        this.apiKey = apiKey
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return url("/api/v1/")
    }

    fun shutdown() = server.shutdown()

    private fun url(path: String) = "http://127.0.0.1:${server.port}$path"

    private fun answer(request: RecordedRequest): MockResponse {
        lastApiKey = request.getHeader("X-API-Key")
        if (lastApiKey != apiKey) return json(401, mapOf("error" to "Invalid API key"))
        val url = request.requestUrl!!
        val path = url.pathSegments.drop(2)
        fun query(name: String) = url.queryParameter(name)?.takeIf { it.isNotEmpty() }
        return when {
            path == listOf("movies", "search") -> data(catalog.movies.filter {
                it["title"].asString.contains(query("q").orEmpty(), ignoreCase = true) &&
                    query("type").let { type -> type == null || it["type"].asString == type } &&
                    query("year").let { year -> year == null || it["releaseYear"].asString == year }
            })
            path == listOf("subtitles") -> data(catalog.subtitles.filter {
                query("movieId").let { id -> id == null || it["movieId"].asString == id } &&
                    query("language").let { lang -> lang == null || it["language"].asString.equals(lang, ignoreCase = true) } &&
                    query("releaseInfo").let { r -> r == null || it["releaseInfo"].asJsonArray.any { i -> i.asString.contains(r, true) } }
            }.take(query("limit")?.toInt() ?: Int.MAX_VALUE))
            path.size == 3 && path[0] == "subtitles" && path[2] == "download" ->
                catalog.archives[path[1]]?.let { zip(it) } ?: json(404, mapOf("error" to "Subtitle not found"))
            else -> json(404, mapOf("error" to "Not found"))
        }
    }

    /** A ZIP of the named .srt files; no files gives a body that isn't a ZIP. */
    private fun zip(names: List<String>): MockResponse {
        val bytes = if (names.isEmpty()) "<html>Server error</html>".toByteArray() else ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                names.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(File(dir, it).readBytes()) }
            }
        }.toByteArray()
        return MockResponse().setHeader("Content-Type", "application/zip").setBody(Buffer().write(bytes))
    }

    private fun data(items: List<JsonObject>) = json(200, mapOf("success" to true, "data" to items))

    private fun json(code: Int, value: Any) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(value))
}
