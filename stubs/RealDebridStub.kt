// Stands in for Real-Debrid: its REST API (api.real-debrid.com/rest/1.0, every path RealDebridApi declares)
// and its download hosts, which serve media/sample.mkv. The starting account is account.json.
package com.caldezo.stubs

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.File
import java.net.InetAddress
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class RealDebridStub(private val dir: File = File("stubs")) {
    class Download(
        val id: String, val filename: String, val mimeType: String?, val filesize: Long, val link: String?,
        val host: String?, val chunks: Int?, val download: String?, val streamable: Int?, val generated: String
    )
    class TorrentFile(val id: Int, val path: String, val bytes: Long, var selected: Int)
    class Torrent(
        val id: String, val filename: String, @SerializedName("original_filename") val originalFilename: String,
        val hash: String, val bytes: Long, val host: String, var progress: Double, var status: String,
        val added: String, val files: List<TorrentFile>, var links: List<String>, var ended: String?
    )
    class FolderEntry(val link: String, val filename: String, val filesize: Long)
    private class Account(
        val token: String, val user: Map<String, String>, val downloads: MutableList<Download>,
        val torrents: MutableList<Torrent>, val folders: Map<String, List<FolderEntry>>
    )

    private val gson = Gson()
    private val server = MockWebServer()
    private lateinit var account: Account
    private var nextId = 100
    val mediaBytes: ByteArray = File(dir, "media/sample.mkv").readBytes()
    val token get() = account.token
    val downloads get() = synchronized(this) { account.downloads.toList() }
    val torrents get() = synchronized(this) { account.torrents.toList() }
    /** A download-host URL serving media/sample.mkv. */
    val mediaUrl get() = url("/d/media/sample.mkv")

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(this@RealDebridStub) { answer(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        reset()
        return url("/rest/1.0/")
    }

    @Synchronized
    fun reset() {
        val text = File(dir, "account.json").readText().replace("{root}", url("/"))
        account = gson.fromJson(text, Account::class.java)
        nextId = 100
    }

    fun shutdown() = server.shutdown()

    private fun url(path: String) = "http://127.0.0.1:${server.port}$path"

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.pathSegments
        if (path[0] == "d") return media(request)
        // Only the Authorization header is accepted; the real API also takes the token as an
        // auth_token parameter, which gets 401 here.
        if (request.getHeader("Authorization") != "Bearer ${account.token}") return error(401, "bad_token", 8)
        val body = request.body.readByteArray()
        val form by lazy { "http://form/?${String(body)}".toHttpUrl() }
        val id = path.getOrNull(4)
        return when ("${request.method} ${path.drop(2).take(2).joinToString("/")}") {
            "GET user" -> json(account.user)
            "GET downloads" -> page(account.downloads.sortedByDescending { it.generated }, url)
            "GET torrents" -> page(account.torrents.sortedByDescending { it.added }.map { it.summary() }, url)
            "GET torrents/info" -> torrent(id)?.let { json(it) } ?: unknown()
            "PUT torrents/addTorrent" -> addTorrent(body)
            "POST torrents/selectFiles" -> torrent(id)?.let { selectFiles(it, form.queryParameter("files")) } ?: unknown()
            "POST unrestrict/link" -> unrestrict(form.queryParameter("link"))
            "POST unrestrict/folder" -> account.folders[form.queryParameter("link")]
                ?.let { entries -> json(entries.map { mapOf("link" to it.link, "filename" to it.filename) }) }
                ?: error(503, "file_unavailable", 24)
            "DELETE torrents/delete" -> deleted(account.torrents.removeIf { it.id == id })
            "DELETE downloads/delete" -> deleted(account.downloads.removeIf { it.id == id })
            else -> error(404, "unknown_method", 3)
        }
    }

    private fun torrent(id: String?) = account.torrents.firstOrNull { it.id == id }

    private fun Torrent.summary() = gson.toJsonTree(this).asJsonObject.apply {
        remove("files"); remove("original_filename"); remove("ended")
    }

    private fun page(items: List<Any>, url: okhttp3.HttpUrl): MockResponse {
        val limit = url.queryParameter("limit")?.toInt() ?: 100
        val page = url.queryParameter("page")?.toInt() ?: 1
        return json(items.drop((page - 1) * limit).take(limit)).setHeader("X-Total-Count", items.size)
    }

    private fun addTorrent(body: ByteArray): MockResponse {
        val t = runCatching { parseTorrent(body) }.getOrElse { return error(400, "torrent_file_invalid", 30) }
        account.torrents.add(0, t)
        return json(mapOf("id" to t.id, "uri" to url("/rest/1.0/torrents/info/${t.id}")), 201)
    }

    /** A .torrent's info.name and info.files (path, length) or info.length; its hash is the SHA-1 of info. */
    @Suppress("UNCHECKED_CAST")
    private fun parseTorrent(body: ByteArray): Torrent {
        val reader = Bencode(body)
        val info = (reader.read() as Map<String, Any>)["info"] as Map<String, Any>
        val name = String(info["name"] as ByteArray)
        val files = (info["files"] as List<Map<String, Any>>?)?.mapIndexed { i, f ->
            val path = (f["path"] as List<ByteArray>).joinToString("/") { String(it) }
            TorrentFile(i + 1, "/$name/$path", f["length"] as Long, 0)
        } ?: listOf(TorrentFile(1, "/$name", info["length"] as Long, 0))
        val hash = MessageDigest.getInstance("SHA-1").digest(reader.infoBytes).joinToString("") { "%02x".format(it) }
        // Ids are T or DL plus a counter that reset() sets back to 100, so they repeat across
        // resets, unlike the service's own ids.
        return Torrent("T${nextId++}", name, name, hash, files.sumOf { it.bytes }, "real-debrid.com", 0.0,
            "waiting_files_selection", now(), files, emptyList(), null)
    }

    private fun selectFiles(t: Torrent, files: String?): MockResponse {
        files ?: return error(400, "parameter_missing", 1)
        val ids = files.split(',').map { it.trim() }
        // The value all selects every file. The torrent is also finished on the same call, with
        // status downloaded, progress 100 and ended set, whereas the real service first queues or
        // downloads it unless the content is already cached.
        t.files.forEach { it.selected = if (files == "all" || it.id.toString() in ids) 1 else 0 }
        t.links = t.files.filter { it.selected == 1 }.map { "https://real-debrid.com/d/${t.id}F${it.id}" }
        t.status = "downloaded"
        t.progress = 100.0
        t.ended = now()
        return MockResponse().setResponseCode(204)
    }

    /** Host link -> (file name, size): a torrent's nth link is its nth selected file. Folder links aren't files. */
    private fun hostFile(link: String): Pair<String, Long>? {
        if (link in account.folders) return null
        account.torrents.forEach { t ->
            val i = t.links.indexOf(link)
            if (i >= 0) return t.files.filter { it.selected == 1 }[i].let { it.path.substringAfterLast('/') to it.bytes }
        }
        account.downloads.firstOrNull { it.link == link }?.let { return it.filename to it.filesize }
        account.folders.values.flatten().firstOrNull { it.link == link }?.let { return it.filename to it.filesize }
        return null
    }

    private fun unrestrict(link: String?): MockResponse {
        link ?: return error(400, "parameter_missing", 1)
        val (name, size) = hostFile(link) ?: return error(503, "file_unavailable", 24)
        val id = "DL${nextId++}"
        val download = url("/d/$id/") + URLEncoder.encode(name, "UTF-8").replace("+", "%20")
        val d = Download(id, name, "video/x-matroska", size, link, "real-debrid.com", 16, download, 1, now())
        account.downloads.add(0, d)
        return json(d)
    }

    private fun deleted(found: Boolean) = if (found) MockResponse().setResponseCode(204) else unknown()

    /** The download host: every file's bytes are media/sample.mkv; Range requests get 206. */
    private fun media(request: RecordedRequest): MockResponse {
        val range = Regex("bytes=(\\d+)-(\\d*)").find(request.getHeader("Range").orEmpty())
        val response = MockResponse().setHeader("Content-Type", "video/x-matroska").setHeader("Accept-Ranges", "bytes")
        if (range == null) return response.setBody(Buffer().write(mediaBytes))
        val start = range.groupValues[1].toInt()
        if (start >= mediaBytes.size) return response.setResponseCode(416).setHeader("Content-Range", "bytes */${mediaBytes.size}")
        val end = minOf(range.groupValues[2].toIntOrNull() ?: Int.MAX_VALUE, mediaBytes.size - 1)
        return response.setResponseCode(206).setHeader("Content-Range", "bytes $start-$end/${mediaBytes.size}")
            .setBody(Buffer().write(mediaBytes, start, end - start + 1))
    }

    private fun json(value: Any, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(value))

    private fun error(code: Int, error: String, errorCode: Int) = json(mapOf("error" to error, "error_code" to errorCode), code)

    private fun unknown() = error(404, "unknown_ressource", 7)

    private fun now() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    /** Reads one bencoded value (the whole input) and keeps the raw bytes of its "info" value. */
    private class Bencode(private val b: ByteArray) {
        private var i = 0
        lateinit var infoBytes: ByteArray

        fun read(): Any = next().also { check(i == b.size) }

        private fun next(): Any = when (b[i].toInt().toChar()) {
            'i' -> until('e').toLong()
            'l' -> { i++; buildList { while (b[i] != E) add(next()); i++ } }
            'd' -> { i++; buildMap { while (b[i] != E) {
                val key = String(next() as ByteArray)
                val from = i
                put(key, next())
                if (key == "info") infoBytes = b.copyOfRange(from, i)
            }; i++ } }
            in '0'..'9' -> { i--; val n = until(':').toInt(); b.copyOfRange(i, i + n).also { i += n } }
            else -> error("not bencode")
        }

        /** The text from the byte after i up to [end]; i ends past [end]. */
        private fun until(end: Char): String {
            val from = ++i
            while (b[i] != end.code.toByte()) i++
            return String(b, from, i++ - from)
        }

        private companion object { const val E = 'e'.code.toByte() }
    }
}
