/*
 * Drives the library screen end to end against the Real-Debrid stub. It covers adding torrents
 * from an incoming intent or the file picker, listing and playing downloads, and downloading
 * through a shadowed DownloadManager. It also covers deleting, saved files, refresh, settings,
 * pressing back twice to exit, and a failed load. Rows are found by their visible text, and row
 * buttons by content description plus a sibling with that text. Each test checks both the screen
 * and the stub's recorded state, and PlayQueue confirms that the player was opened.
 */
package com.caldezo

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.caldezo.data.PlaybackHistoryStore
import com.caldezo.data.TokenStore
import com.caldezo.playback.PlayQueue
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@Config(qualifiers = "h2000dp") // the saved files section below the downloads and torrents
class LibraryTest : AppTest() {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Files written here show up as saved files; mkdirs makes sure the folder exists in the
     * Robolectric file system.
     */
    private val publicDir get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }

    /**
     * The OCEAN row appearing means the stub account has loaded.
     */
    private fun library() = launch().also { waitForText(OCEAN) }
    /**
     * Several rows carry the same icons, so the sibling text picks the button in the named row.
     */
    private fun button(desc: String, row: String) = compose.onNode(hasContentDescription(desc) and hasAnySibling(hasText(row)))
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun gone(text: String) = compose.waitUntil(10_000) { count(text) == 0 }
    private fun torrentFile(bytes: ByteArray?) =
        File.createTempFile("picked", ".torrent").apply { if (bytes == null) delete() else writeBytes(bytes) }
    private fun sample() = File("stubs/sample.torrent").readBytes()
    /**
     * Runs the main-looper tasks that fall due within the given span of simulated time.
     */
    private fun advance(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
    private fun back(s: ActivityScenario<MainActivity>) = s.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    private fun confirmDelete(row: String) {
        button("Delete", row).performClick()
        // The row button has a content description but no text, so the text node found here is the
        // dialog's confirm button.
        compose.onNodeWithText("Delete").performClick()
        gone(row)
    }

    private fun assertPlayerOpened(title: String, uri: Any?) {
        // The Refresh icon belongs to the library, so its absence means the player screen has
        // replaced it.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Refresh").fetchSemanticsNodes().isEmpty() }
        assertEquals(title, PlayQueue.title)
        // Both sides are compared as strings, so a Uri or a String URL can be passed.
        assertEquals(uri.toString(), PlayQueue.uri.toString())
    }

    @Test fun incomingTorrentIsAddedWithAllFilesSelected() { // job 3
        val uri = Uri.fromFile(torrentFile(sample()))
        // setClass sends the view intent straight to MainActivity, as when a torrent is opened
        // from outside the app.
        launch(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/x-bittorrent").setClass(ctx, MainActivity::class.java))
        waitForText("Torrent added")
        waitForText("Lake.House.2020")
        val added = realDebrid.torrents.single { it.filename == "Lake.House.2020" }
        assertEquals("downloaded", added.status)
        // Every file must be selected, so the app has to select all files of the torrent it adds.
        assertTrue(added.files.all { it.selected == 1 })
    }

    @Test fun pickedTorrentIsAddedAndBadFilesAreReported() { // job 10, empty and unreadable files
        val scenario = library()
        fun pick(file: File, message: String) {
            compose.onNodeWithContentDescription("Add torrent").performClick()
            scenario.onActivity {
                val shadow = shadowOf(it)
                // Answers the picker activity the app just started with the chosen file, as the
                // system would.
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            waitForText(message)
        }
        // Each error path is checked before the valid file: the empty file, then the missing one,
        // then the sample.
        pick(torrentFile(ByteArray(0)), "Torrent file is empty")
        pick(torrentFile(null), "Could not read torrent file")
        pick(torrentFile(sample()), "Torrent added")
        waitForText("Lake.House.2020")
        assertEquals("downloaded", realDebrid.torrents.single { it.filename == "Lake.House.2020" }.status)
    }

    @Test fun downloadsListOnlyVideosWithPlaybackProgress() { // job 5
        // 30 s watched of 120 s gives the 0.25 progress looked for below.
        PlaybackHistoryStore(ctx).savePosition(OCEAN, 30_000, 120_000)
        library()
        waitForText("City.Lights.2019.720p.mp4")
        // The account's non-video files must not be listed.
        assertEquals(0, count("Release.Notes.txt") + count("Photos.zip"))
        val quarter = SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo(0.25f, 0f..1f))
        compose.onNode(quarter and hasAnySibling(hasText(OCEAN))).assertExists()
    }

    @Test fun playDownloadThroughUnrestrictedLinkOrNoLink() { // job 6: link only, neither
        library()
        button("Play", "Dead.Link.2018.mkv").performClick()
        waitForText("No link for this file")
        button("Play", "City.Lights.2019.720p.mp4").performClick()
        // This is the entry the stub holds once the app has unrestricted City's link: it has the
        // same link as DL3 but a different id.
        val unrestricted = { realDebrid.downloads.firstOrNull { it.link == "https://real-debrid.com/d/DL3LINK" && it.id != "DL3" } }
        compose.waitUntil(10_000) { unrestricted() != null }
        assertPlayerOpened("City.Lights.2019.720p.mp4", unrestricted()!!.download)
    }

    @Test fun playDownloadByDirectUrl() { // job 6: direct URL
        library()
        button("Play", OCEAN).performClick()
        // DL1 is played from its download URL as it stands, with no unrestricting.
        assertPlayerOpened(OCEAN, realDebrid.downloads.single { it.id == "DL1" }.download)
    }

    @Test fun downloadShowsProgressCompletesAndCancels() { // job 7
        library()
        val dm = shadowOf(ctx.getSystemService(DownloadManager::class.java))
        button("Download", OCEAN).performClick()
        // Index 0 is the first request enqueued, the OCEAN download.
        val request = shadowOf(dm.getRequest(0))
        assertEquals(realDebrid.downloads.single { it.id == "DL1" }.download, request.uri.toString())
        assertEquals(File(publicDir, OCEAN).path, request.destination.path)
        request.status = DownloadManager.STATUS_RUNNING
        request.totalSize = 200
        // 50 of 200 bytes is the 25% waited for below.
        request.bytesSoFar = 50
        advance(1000)
        waitForText("25%")
        // The file is written before success is reported, so the saved-files section can find it.
        File(publicDir, OCEAN).writeBytes(realDebrid.mediaBytes)
        request.status = DownloadManager.STATUS_SUCCESSFUL
        advance(1000)
        compose.waitUntil(10_000) { count("Saved") == 1 }
        // After success the title shows twice: once as the download row and once as the saved
        // file.
        compose.waitUntil(10_000) { count(OCEAN) == 2 } // the download row and the saved file
        button("Download", CITY).performClick()
        button("Cancel download", CITY).performClick()
        waitForText("Download cancelled")
        // Cancelling removes the second request from the DownloadManager.
        assertNull(dm.getRequest(1))
        button("Download", CITY).assertExists()
    }

    @Test fun deleteDownloadAndTorrentAfterConfirmAndOpenTorrent() { // jobs 8, 9
        library()
        listOf("Weekend.Pack", "Nature.Documentary.2021", MOUNTAIN).forEach { waitForText(it) }
        button("Delete", OCEAN).performClick()
        // Cancelling first proves that opening the dialog deletes nothing.
        compose.onNodeWithText("Cancel").performClick()
        confirmDelete(OCEAN)
        assertTrue(realDebrid.downloads.none { it.id == "DL1" })
        confirmDelete(MOUNTAIN)
        // In the stub account, MOUNTAIN's row is torrent T3.
        assertTrue(realDebrid.torrents.none { it.id == "T3" })
        compose.onNodeWithText("Weekend.Pack").performClick()
        // Opening a torrent row leads to a view where exactly one "Show" node appears.
        compose.waitUntil(10_000) { count("Show") == 1 }
    }

    @Test fun savedFilesAreMovedListedPlayedAndDeleted() { // job 11
        File(publicDir, "Saved.One.mkv").writeBytes(realDebrid.mediaBytes)
        File(publicDir, "notes.txt").writeText("not a video")
        // This file sits in the app-specific downloads folder, which the app has to move into the
        // public one.
        val legacy = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Legacy.Two.mkv")
        legacy.parentFile!!.mkdirs()
        legacy.writeBytes(realDebrid.mediaBytes)
        library()
        waitForText("Legacy.Two.mkv")
        // Loading the library moved the legacy file, so its old path is empty.
        assertFalse(legacy.exists())
        assertEquals(0, count("notes.txt"))
        confirmDelete("Saved.One.mkv")
        assertFalse(File(publicDir, "Saved.One.mkv").exists())
        button("Play", "Legacy.Two.mkv").performClick()
        // The moved file plays from its new public path.
        assertPlayerOpened("Legacy.Two.mkv", Uri.fromFile(File(publicDir, "Legacy.Two.mkv")))
    }

    @Test fun refreshSettingsAndBackTwiceLeaves() { // job 12
        val scenario = library()
        // The torrent is removed behind the screen, so only Refresh can make its row disappear.
        runBlocking { (ctx as AbahPlayerApp).repository.deleteTorrent("T3") }
        compose.onNodeWithContentDescription("Refresh").performClick()
        gone(MOUNTAIN)
        compose.onNodeWithContentDescription("Settings").performClick()
        waitForText("Real-Debrid API token")
        back(scenario)
        waitForText(OCEAN)
        // The activity is captured before the exit presses so isFinishing can be read afterwards.
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        back(scenario)
        waitForText("Press BACK again to exit")
        advance(3000) // a second press after 2 s counts as a first one
        back(scenario)
        assertFalse(activity.isFinishing)
        // This press comes right after the previous one, inside the window, so the activity
        // finishes.
        back(scenario)
        assertTrue(activity.isFinishing)
    }

    @Test fun failedLoadShowsItsMessage() { // error path: wrong token
        // Overwrites the token signIn wrote, so the first load fails with the stub's 401 error.
        TokenStore(ctx).apiToken = "WRONG-TOKEN"
        launch()
        waitForText("401")
        waitForText("bad_token")
    }

    private companion object {
        /**
         * Titles of rows in the stub account.
         */
        const val OCEAN = "Ocean.Trip.2024.1080p.mkv"
        const val CITY = "City.Lights.2019.720p.mp4"
        const val MOUNTAIN = "Mountain.Climb.2022.2160p.mkv"
    }
}
