/*
 * Drives the player's subtitle features end to end under Robolectric: SubSource search and its
 * archive rules, loading a file from the device, the sync offset, the cue's text look, and moving
 * old subtitle files at start. Each test seeds state through the app's historyStore or
 * subtitleStore before launch. It then opens a title's player with play and acts through the
 * Compose test rule. Finally it checks both the screen and what the stores kept. The helpers wait
 * on the UI instead of sleeping, except awaitCue, which steps the Compose clock and main looper by
 * hand because cues appear only as playback time moves.
 */
package com.caldezo

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.caldezo.data.TokenStore
import com.caldezo.ui.screens.parseEpisodeNumbers
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@Config(qualifiers = "h2000dp") // the saved files section below the downloads and torrents
class SubtitleTest : AppTest() {
    /**
     * The getter asks for the application on every read instead of caching it.
     */
    private val app get() = ApplicationProvider.getApplicationContext<AbahPlayerApp>()

    /**
     * Counts every node whose text contains the argument, so 0 means the text is absent even as
     * part of a longer line.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    /**
     * performClick on onNode throws when no node or several nodes match, and play relies on that
     * by retrying this inside runCatching.
     */
    private fun desc(d: String) = compose.onNodeWithContentDescription(d).performClick()
    /**
     * One SubRip cue from 0 to 10 s, so it is due at any position in the first ten seconds.
     */
    private fun srt(cue: String) = "1\n00:00:00,000 --> 00:00:10,000\n$cue\n"
    /**
     * Writes the text to seed.srt in filesDir and records that file's URI as the title's external
     * subtitle; every call reuses the same file, so a later seed overwrites an earlier one's text.
     */
    private fun seed(title: String, text: String) =
        app.historyStore.saveExternalSubtitle(title, Uri.fromFile(File(app.filesDir, "seed.srt").apply { writeText(text) }).toString())

    /**
     * Waits until exactly one clickable node has this exact text, then clicks it; two such nodes
     * or none make the wait time out after 10 s, and unclickable labels with the same text are not
     * counted.
     */
    private fun click(text: String) {
        val m = hasText(text) and hasClickAction()
        compose.waitUntil(10_000) { compose.onAllNodes(m).fetchSemanticsNodes().size == 1 }
        compose.onNode(m).performClick()
    }

    /**
     * Presses the Play button that shares a parent with the title's text, then takes the Subtitles
     * button's appearance as the sign the player is open. With pause set, it keeps trying the
     * Pause button until one exists, so later cue checks run on a paused player.
     */
    private fun play(title: String, pause: Boolean = false) {
        waitForText(title)
        compose.onNode(hasContentDescription("Play") and hasAnySibling(hasText(title))).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Subtitles").fetchSemanticsNodes().isNotEmpty() }
        if (pause) compose.waitUntil(10_000) { runCatching { desc("Pause") }.isSuccess }
    }

    /**
     * Sends a back press through the activity's dispatcher, as the system back key would.
     */
    private fun back(scenario: ActivityScenario<MainActivity>) = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * Checks up to 60 times, advancing both the Compose clock and the main looper by 100 ms
     * between checks, which gives about 6 s of simulated time before failing.
     */
    private fun awaitCue(text: String) {
        repeat(60) {
            if (count(text) > 0) return
            compose.mainClock.advanceTimeBy(100)
            ShadowLooper.idleMainLooper(100, MILLISECONDS)
        }
        fail("cue not shown: $text")
    }

    /**
     * Reads the whole text behind the URI the history store keeps for the title; a missing stream
     * ends in an exception rather than a null.
     */
    private fun stored(title: String) =
        app.contentResolver.openInputStream(Uri.parse(app.historyStore.getExternalSubtitle(title)))!!.use { it.reader().readText() }

    /**
     * Opens the subtitle menu, chooses the SubSource search and submits the query field as it
     * stands.
     */
    private fun searchSubSource() {
        desc("Subtitles")
        click("Search SubSource")
        desc("Search")
    }

    /**
     * Puts the stub's media bytes under E02's name in the public Downloads folder, creating the
     * folder first, so the episode is there to play.
     */
    private fun savedShowEpisode() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), E02)
        .apply { parentFile!!.mkdirs(); writeBytes(realDebrid.mediaBytes) }

    /**
     * The 1x02 form counts, but a year or a 1920x1080 resolution must give null rather than a
     * season and episode.
     */
    @Test fun episodeNumbersParsed() { // rule: the episode a name carries
        listOf("Show.S01E02.mkv", "show.s1e2.mkv", "Show.1x02.mkv").forEach { assertEquals(it, 1 to 2, parseEpisodeNumbers(it)) }
        listOf("Movie.2019.1080p.mkv", "Clip.1920x1080.mkv").forEach { assertNull(it, parseEpisodeNumbers(it)) }
    }

    @Test fun subSourceEpisodeAppliedAndMovieEntryPicked() { // job 23: paused at 1.5 s the episode's entry shows its first cue unasked; a movie asks
        savedShowEpisode()
        // Saved before launch, so playback resumes at 1.5 s.
        app.historyStore.savePosition(E02, 1500)
        val scenario = launch()
        play(E02, pause = true)
        searchSubSource()
        click("SERIES 2021")
        click("Show.S01.1080p.WEB")
        waitForText("Subtitle applied")
        awaitCue(E02_CUE)
        // A sum of 0 means no chooser opened and the second cue was never shown.
        assertEquals(0, count("Choose a subtitle") + count("Episode two line two"))
        back(scenario)
        play(OCEAN)
        searchSubSource()
        click("MOVIE 2024")
        // An entry naming two releases makes the app ask which file to use, and the chosen file's
        // text is what gets stored.
        click("Ocean.Trip.2024.720p, Ocean.Trip.2024.1080p")
        waitForText("Choose a subtitle")
        click("Ocean.Trip.2024.1080p.srt")
        waitForText("Subtitle applied")
        assertTrue(stored(OCEAN).contains("Ocean 1080p line one"))
    }

    @Test fun archiveRulesAndSearchErrors() { // job 23: other episode, broken archive, empty list, wrong key
        savedShowEpisode()
        launch()
        play(E02)
        searchSubSource()
        click("SERIES 2021")
        click("Show.S01E03.720p.HDTV")
        // An E03 upload opened while E02 plays leads to the chooser with no suggested file.
        waitForText("Choose a subtitle")
        waitForText("Show.S01E03.srt")
        assertEquals(0, count("Use suggested"))
        click("Cancel")
        searchSubSource()
        click("SERIES 2021")
        // An upload whose archive can't be read gives the failure message.
        click("Show.S01.Broken.Upload")
        waitForText("Failed to download subtitle archive")
        desc("Subtitles")
        click("Search SubSource")
        // Replaces the search text so the next search is for Harbor, whose movie entry has an
        // empty list.
        compose.onNode(hasSetTextAction()).performTextReplacement("Harbor")
        desc("Search")
        click("MOVIE 2020")
        waitForText("Aucune traduction française")
        // The key is changed in TokenStore while the screen stays open, so the next search, made
        // after Back leaves the result list, sends it and gets 401.
        TokenStore(app).subsourceToken = "WRONG-KEY"
        click("Back")
        desc("Search")
        waitForText("SubSource HTTP 401")
    }

    @Test fun deviceFileAppliedRememberedAndRestored() { // job 24
        val picked = File.createTempFile("picked", ".srt").apply { writeText(srt("Picked line")) }
        val scenario = launch()
        play(OCEAN)
        desc("Subtitles")
        click("Load from device")
        scenario.onActivity {
            // Robolectric records the picker intent instead of showing a picker, and the test
            // answers it with the temp file's URI as if a user had picked it.
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        waitForText("Subtitle applied")
        awaitCue("Picked line")
        // The stored copy must hold exactly the picked text.
        assertEquals(srt("Picked line"), stored(OCEAN))
        back(scenario)
        // Reopening the title must bring back the remembered subtitle without another pick.
        play(OCEAN)
        awaitCue("Picked line")
    }

    @Test fun syncOffsetShiftsCuesAndIsKept() { // job 25: at the end (3.0 s) +0.5 s shows the 2.0 s cue, +1.5 s the 1.0 s cue
        seed(OCEAN, File("stubs/subsource/Ocean.Trip.2024.1080p.srt").readText())
        app.historyStore.savePosition(OCEAN, 3000)
        val scenario = launch()
        play(OCEAN)
        desc("Subtitle Sync")
        click("+0.5 s")
        awaitCue("Ocean 1080p line two")
        // Three presses of +0.5 s in all: 3 × 500 ms = 1500 ms, kept per title in the history
        // store.
        repeat(2) { click("+0.5 s") }
        awaitCue("Ocean 1080p line one")
        assertEquals(1500, app.historyStore.getSubtitleOffset(OCEAN))
        click("Close")
        back(scenario)
        // After reopening, the kept offset applies at once, and the sync panel shows it as +1.5 s.
        play(OCEAN)
        awaitCue("Ocean 1080p line one")
        desc("Subtitle Sync")
        waitForText("+1.5 s")
    }

    @Test fun subtitleLookDrawsTheCue() { // job 18 in the player
        // Set before launch so the player reads them when it draws the cue.
        app.subtitleStore.apply { textSize = 40f; lineSpacing = 4f }
        seed(OCEAN, srt("Look line"))
        launch()
        play(OCEAN)
        awaitCue("Look line")
        val layouts = mutableListOf<TextLayoutResult>()
        // The action fills the list with the cue's text layout, whose input style holds the font
        // size and line height the player applied.
        compose.onNodeWithText("Look line").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        assertEquals(40.sp, layouts[0].layoutInput.style.fontSize)
        assertEquals(52.sp, layouts[0].layoutInput.style.lineHeight)
    }

    @Suppress("DEPRECATION") @Test fun legacySubtitlesMoveToPublicFolderAtStart() { // job 4: onCreate again; Robolectric's MediaStore writes to a registered stream
        val legacy = File(app.filesDir, "subtitles/Old.srt").apply { parentFile!!.mkdirs(); writeText(srt("Old line")) }
        app.historyStore.saveExternalSubtitle("Old.mkv", Uri.fromFile(legacy).toString())
        val resolver = shadowOf(app.contentResolver)
        val written = ByteArrayOutputStream()
        // Robolectric's resolver sends writes for this URI into the buffer, so the check matches
        // only if the app's Downloads insert gets id 1.
        val entry = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1)
        resolver.registerOutputStream(entry, written)
        // Runs onCreate a second time on the live application so the start-up move runs with the
        // legacy file in place.
        app.onCreate()
        // Polls for up to 100 × 50 ms, or 5 s, and stops as soon as the legacy file is gone.
        repeat(100) { if (legacy.exists()) Thread.sleep(50) }
        assertEquals(entry.toString(), app.historyStore.getExternalSubtitle("Old.mkv"))
        assertEquals(srt("Old line"), written.toString())
        // single() fails unless exactly one insert reached the resolver.
        val values = resolver.insertStatements.single().contentValues
        assertEquals("Download/AbahPlayer/Subtitles", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertFalse(legacy.exists())
    }

    private companion object {
        const val E02 = "Show.S01E02.mkv"
        const val E02_CUE = "Episode two line one"
        const val OCEAN = "Ocean.Trip.2024.1080p.mkv"
    }
}
