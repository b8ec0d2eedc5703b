/*
 * Exercises the torrent browser against the Real-Debrid stub account. It covers status and
 * progress rows, selecting all files, folder navigation inside a torrent, playing a file through
 * its unrestricted link, and downloading through DownloadManager and then playing the saved copy.
 * Most steps go through the UI. The exceptions are the last check of nestedFoldersAndBackClimbs
 * and all of resolveRefusesUnselectedFileAndFallsBackToFolder, which call torrentDirsAndFiles and
 * the repository directly. Results are checked on screen, in PlayQueue, and in the download links
 * the stub recorded.
 */
package com.caldezo

import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.caldezo.data.TorrentFile
import com.caldezo.playback.PlayQueue
import com.caldezo.util.torrentDirsAndFiles
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class TorrentTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<AbahPlayerApp>()

    /**
     * Exact text match, so a longer name that contains the text is not counted.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    /**
     * Waits up to 10 s for at least one node with exactly this text.
     */
    private fun shown(text: String) = compose.waitUntil(10_000) { count(text) > 0 }
    /**
     * Presses the screen's own Back button, not the system back.
     */
    private fun back() = compose.onNodeWithContentDescription("Back").performClick()
    /**
     * Picks the button with this content description that shares a parent with the file name, so
     * each file row's own button is hit.
     */
    private fun fileButton(desc: String, file: String) = compose.onNode(hasContentDescription(desc) and hasAnySibling(hasText(file)))
    /**
     * The download the stub created when the app unrestricted this host link, or null while the
     * app hasn't asked yet.
     */
    private fun downloadUrl(link: String) = realDebrid.downloads.firstOrNull { it.link == link }?.download

    private fun click(text: String) {
        val matcher = hasText(text) and hasClickAction()
        // Two matching clickable nodes, or none, make this time out after 10 s.
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().size == 1 }
        compose.onNode(matcher).performClick()
    }

    private fun openSeason1() {
        launch()
        // The wait for E02 makes sure the season's files are listed before a test goes on.
        listOf("Weekend.Pack", "Show", "Season 1").forEach(::click)
        shown(E02)
    }

    private fun assertPlayerOpened(title: String, uri: Any?) {
        // The Refresh button disappearing is taken as the sign the library was left.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Refresh").fetchSemanticsNodes().isEmpty() }
        assertEquals(title, PlayQueue.title)
        // Compared as text, so a String link and a Uri both work.
        assertEquals(uri.toString(), PlayQueue.uri.toString())
    }

    @Test fun statusProgressDownloadAllFilesAndFailedLoad() { // job 13, failed load
        launch()
        shown("Weekend.Pack")
        // Deletes T1 on the stub after the list has loaded, so opening it shows the stub's
        // unknown-resource error.
        runBlocking { app.repository.deleteTorrent("T1") }
        click("Weekend.Pack")
        waitForText("unknown_ressource")
        back()
        click("Mountain.Climb.2022.2160p.mkv")
        shown("Status: downloading")
        shown("Progress: 42%")
        back()
        click(NATURE)
        // Selecting all files makes the stub finish the torrent at once, so both parts are listed
        // right after.
        click("Download all files")
        click(NATURE) // the folder; the title isn't clickable
        shown("$NATURE.Part1.mkv")
        shown("$NATURE.Part2.mkv")
        // cover.jpg stays off the list even though all files were selected.
        assertEquals(0, count("cover.jpg"))
    }

    @Test fun nestedFoldersAndBackClimbs() { // job 14
        launch()
        click("Weekend.Pack")
        shown("Harbor.Nights.2020.mkv")
        assertEquals(0, count("Pack.Info.txt"))
        click("Show")
        shown("Season 1")
        assertEquals(0, count("Extras")) // only unselected files there
        click("Season 1")
        // The header shows the path inside the torrent.
        shown("/Show/Season 1")
        shown("Show.S01E01.mkv")
        // Each Back climbs one level, and from the top it leaves the torrent for the library list.
        back()
        shown("Season 1")
        back()
        shown("Show")
        back()
        shown(NATURE)
        // A sibling whose name starts with the folder's name stays out of it.
        val files = listOf("/Show/Season 1/a.mkv", "/Show/Season 10/b.mkv").mapIndexed { i, p -> TorrentFile(i, p, selected = 1) }
        // The pair is (subfolders, files): no subfolders, and only a.mkv.
        assertEquals(emptyList<String>() to files.take(1), torrentDirsAndFiles(files, "Show/Season 1"))
    }

    @Test fun playFileThroughResolvedLink() { // job 15: play
        openSeason1()
        click("Show.S01E01.mkv")
        // T1F1 is the stub's host link for T1's first selected file, and its download exists only
        // after the app unrestricts it.
        compose.waitUntil(10_000) { downloadUrl("https://real-debrid.com/d/T1F1") != null }
        assertPlayerOpened("Show.S01E01.mkv", downloadUrl("https://real-debrid.com/d/T1F1"))
    }

    @Test fun downloadFileThenPlaySavedCopy() { // job 15: download, saved copy
        openSeason1()
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        fileButton("Download", E02).performClick()
        // Waits until the app has enqueued exactly one request with Robolectric's DownloadManager.
        compose.waitUntil(10_000) { dm.requestCount == 1 }
        val request = shadowOf(dm.getRequest(0))
        assertEquals(downloadUrl("https://real-debrid.com/d/T1F2"), request.uri.toString())
        fileButton("Cancel download", E02).assertExists()
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Writes the file where the finished download would land, because the shadow
        // DownloadManager fetches nothing.
        val saved = File(dir, E02).apply { writeBytes(realDebrid.mediaBytes) }
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // Marking the request successful and running the main looper for 1 s lets the app see the
        // completion.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Downloaded").fetchSemanticsNodes().size == 1 }
        fileButton("Downloaded", E02).performClick()
        // The Downloaded button plays the local file's URI rather than a fresh link.
        assertPlayerOpened(E02, Uri.fromFile(saved))
    }

    @Test fun resolveRefusesUnselectedFileAndFallsBackToFolder() { // job 15: resolvePlayableLink rules
        val repo = app.repository
        runBlocking {
            val info = repo.fetchTorrentInfo("T1").getOrThrow()
            // Finds a file by the last part of its path; single throws if none or several match.
            fun file(name: String) = info.files!!.single { it.path.endsWith("/$name") }
            // Show.Bloopers.mkv is not among T1's selected files, so resolving it must fail with
            // this message.
            val refused = repo.resolvePlayableLink(info, file("Show.Bloopers.mkv")).exceptionOrNull()?.message.orEmpty()
            assertTrue(refused, refused.startsWith("File is not in the torrent's selected set"))
            // Harbor.Nights.2020.mkv must resolve to the download the stub made from the HARBOR2
            // link.
            val harbor = repo.resolvePlayableLink(info, file("Harbor.Nights.2020.mkv")).getOrThrow()
            assertEquals(downloadUrl("https://real-debrid.com/d/HARBOR2"), harbor)
        }
    }

    private companion object {
        const val NATURE = "Nature.Documentary.2021"
        const val E02 = "Show.S01E02.mkv"
    }
}
