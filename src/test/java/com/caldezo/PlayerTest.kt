/*
 * Tests playback in Robolectric by opening library rows in the player. It checks resume and the
 * saved position, keys, lock, seek gestures, orientation, remembered audio and subtitle choices,
 * and the video info panel. Before each test an H.264 test decoder is registered, so ExoPlayer can
 * decode the stub media. Two tests build PlayerTracksListener and PlayerKeyHandler directly on a
 * player of their own to check their rules without the screen. Polling helpers step the main
 * looper and the compose clock together, because playback and UI both move only when these
 * advance.
 */
package com.caldezo

import android.content.ClipboardManager
import android.content.pm.ActivityInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.test.*
import androidx.media3.common.C
import androidx.media3.common.ColorInfo
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.caldezo.ui.screens.PlayerKeyHandler
import com.caldezo.ui.screens.PlayerTracksListener
import com.caldezo.ui.screens.SubtitleController
import com.caldezo.ui.screens.formatTrackLabel
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.MainScope
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@OptIn(ExperimentalTestApi::class)
class PlayerTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<AbahPlayerApp>()
    private val history get() = app.historyStore
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun fakeAvcDecoder() {
        // Capabilities for the H.264 MIME type with one profile-level pair and one color format,
        // which the test decoder advertises.
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MimeTypes.VIDEO_H264) })
            .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = 8; level = 0x10000 })).setColorFormats(intArrayOf(0x7f420888))
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(DECODER).setCapabilities(caps.build()).build())
        // The codec copies each input buffer to output unchanged, which is enough for playback to
        // advance.
        ShadowMediaCodec.addDecoder(DECODER, ShadowMediaCodec.CodecConfig(100_000, 100_000) { i, o -> o.put(i) })
        MediaCodecUtil.clearDecoderInfoCache() // Media3 caches decoder lookups across test classes
    }

    /**
     * Depth-first search of the view tree for the PlayerView that holds the ExoPlayer.
     */
    private fun find(v: View): PlayerView? =
        v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    /**
     * Returns what f computed on the activity; a null result throws.
     */
    private fun <T> onActivity(f: (MainActivity) -> T): T { var r: T? = null; scenario!!.onActivity { r = f(it) }; return r!! }
    private fun nodes(desc: String) = compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().size
    private fun until(cond: () -> Boolean) {
        // Runs up to 200 rounds. Each round idles the main looper 20 ms, advances the compose
        // clock 20 ms and sleeps 10 ms of real time, about 4 s of simulated time in all. The
        // condition is asserted once more at the end, so a timeout fails the test.
        repeat(200) { if (cond()) return; ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); compose.mainClock.advanceTimeBy(20); Thread.sleep(10) }
        assertTrue(cond())
    }
    /**
     * A tap low in the left quarter, which toggles the controls in the tests below.
     */
    private fun tap() = compose.onRoot().performTouchInput { click(Offset(width * 0.25f, height * 0.8f)) }
    private fun key(k: Key) = compose.onRoot().performKeyInput { pressKey(k) }

    private fun play(row: String = OCEAN): ExoPlayer {
        // One activity is reused across play calls within a test, so later calls start from the
        // library the player went back to.
        if (scenario == null) scenario = launch()
        waitForText(row)
        compose.onNode(hasContentDescription("Play") and hasAnySibling(hasText(row))).performClick()
        // The Video info icon shows that the player's controls are on screen.
        compose.waitUntil(10_000) { nodes("Video info") > 0 }
        val p = onActivity { find(it.window.decorView)!!.player as ExoPlayer }
        // Waits for real playback, so position and tracks are settled before the test goes on.
        until { p.isPlaying }
        compose.waitForIdle()
        return p
    }
    private fun back() {
        onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The controls disappearing confirms the return to the library.
        compose.waitUntil(10_000) { nodes("Video info") == 0 }
    }
    /**
     * Labels of the selected tracks of one type, taken from each group's first format.
     */
    private fun selected(p: ExoPlayer, type: Int) = p.currentTracks.groups.filter { it.type == type && it.isSelected }.map { it.getTrackFormat(0).label }

    @Test fun playsQueuedUriUnderTitleResumesAndSavesOnLeaving() { // job 19
        // A saved position of 1500 ms makes playback resume there, as checked below.
        history.savePosition(OCEAN, 1500)
        val p = play()
        assertEquals(realDebrid.downloads.single { it.id == "DL1" }.download, p.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(OCEAN, p.currentMediaItem!!.mediaMetadata.title)
        compose.onNodeWithText(OCEAN).assertExists()
        // The player resumed from 1500 ms, with up to 400 ms of playback allowed before the check.
        assertTrue(p.currentPosition in 1500..1900)
        until { p.currentPosition > 1900 }
        compose.onNodeWithContentDescription("Back").performClick()
        waitForText("Weekend.Pack")
        // Leaving saves the position reached and the media's duration, which is 3000 ms for the
        // stub file.
        assertTrue(history.getPosition(OCEAN) in 1900..2900)
        assertEquals(3000, history.getDuration(OCEAN))
    }

    @Test fun controlsKeysLockAndFullScreen() { // job 20
        val p = play()
        // Playing forces sensor landscape; going back restores unspecified at the end of the test.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, onActivity { it.requestedOrientation })
        key(Key.MediaPlayPause)
        assertFalse(p.playWhenReady)
        key(Key.MediaPlayPause)
        assertTrue(p.playWhenReady)
        compose.onNodeWithContentDescription("Lock").performClick()
        key(Key.MediaPlayPause)
        // While locked, the key is ignored and playback stays on.
        assertTrue(p.playWhenReady)
        compose.onNodeWithContentDescription("Unlock").performClick()
        tap()
        // Once the tap has hidden the controls, Enter acts as play/pause.
        until { nodes("Video info") == 0 }
        key(Key.Enter)
        assertFalse(p.playWhenReady)
        key(Key.Enter)
        assertTrue(p.playWhenReady)
        until { p.currentPosition > 1000 }
        // A double tap on the left seeks back 10 s. Starting just past 1 s, it stops at the start,
        // hence the under-100 ms check.
        compose.onRoot().performTouchInput { doubleClick(Offset(width * 0.25f, height * 0.8f)) }
        waitForText("-10s")
        compose.mainClock.advanceTimeBy(700)
        assertTrue(p.currentPosition < 100)
        key(Key.DirectionRight)
        waitForText("+10s")
        compose.mainClock.advanceTimeBy(700)
        // The right key seeks forward 10 s. With 3 s of media, that leaves the position at the
        // end.
        assertTrue(p.currentPosition >= 2990)
        tap()
        until { nodes("Video info") > 0 }
        back()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, onActivity { it.requestedOrientation })
    }

    @Test @Config(qualifiers = "h2000dp") fun audioChoiceIsRememberedPerTitleAndAsPreferredLanguage() { // job 21
        // A saved file with no remembered choice, used to check the preferred language. The tall
        // screen lets its row be composed.
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }, SAVED).writeBytes(realDebrid.mediaBytes)
        play()
        compose.onNodeWithContentDescription("Audio tracks").performClick()
        compose.onNodeWithText("Francais", substring = true).performClick()
        // The saved label starts with language and name, and the choice also becomes the preferred
        // language.
        assertTrue(history.getAudioTrack(OCEAN)!!.startsWith("fr Francais"))
        assertEquals("fr", history.getPreferredAudioLanguage())
        back()
        val city = play(SAVED)
        // SAVED has no per-title choice, so the preferred language fr selects French.
        until { selected(city, C.TRACK_TYPE_AUDIO) == listOf("Francais") }
        back()
        history.savePreferredAudioLanguage("en")
        val ocean = play()
        // OCEAN's per-title choice outranks the preferred language, which is now en.
        until { selected(ocean, C.TRACK_TYPE_AUDIO) == listOf("Francais") }
    }

    @Test fun embeddedSubtitleChoiceAndOffAreRememberedPerTitle() { // job 22
        play()
        compose.onNodeWithContentDescription("Subtitles").performClick()
        compose.onNodeWithText("English", substring = true).performClick()
        // The choice is stored as a label of language, name and index.
        assertEquals("en English #0", history.getEmbeddedSubtitleTrack(OCEAN))
        back()
        var p = play()
        until { selected(p, C.TRACK_TYPE_TEXT) == listOf("English") }
        compose.onNodeWithContentDescription("Subtitles").performClick()
        compose.onNodeWithText("Off").performClick()
        assertTrue(history.isSubtitlesOff(OCEAN))
        back()
        p = play()
        // Off is restored by disabling the text track type, which leaves no text track selected.
        until { C.TRACK_TYPE_TEXT in p.trackSelectionParameters.disabledTrackTypes && selected(p, C.TRACK_TYPE_TEXT).isEmpty() }
    }

    @Test fun videoInfoShowsDecoderAndHdrAndCopies() { // job 26
        play()
        compose.onNodeWithContentDescription("Video info").performClick()
        // The decoder registered before the test is the one reported.
        waitForText("Decoder: $DECODER\nHDR: SDR")
        compose.onNodeWithText("Copy").performClick()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // Copy puts the whole info text on the clipboard, title first and the decoder and HDR
        // lines last.
        assertTrue(clip.startsWith("Title: $OCEAN\n") && clip.endsWith("Decoder: $DECODER\nHDR: SDR"))
    }

    @Test fun savedLabelBeatsPreferredLanguagePrefixMatchesAndDolbyVisionDisablesTunneling() { // PlayerTracksListener rules
        val selector = DefaultTrackSelector(app)
        val player = ExoPlayer.Builder(app).setTrackSelector(selector).build()
        val hdr = mutableStateOf<String?>(null)
        // Builds a one-format group that is handled, with the given selected flag.
        fun group(id: String, f: Format, sel: Boolean) = Tracks.Group(TrackGroup(id, f), false, intArrayOf(C.FORMAT_HANDLED), booleanArrayOf(sel))
        fun audio(lang: String) = Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setLanguage(lang).setChannelCount(2).build()
        fun video(f: Format.Builder) = group("v", f.setSampleMimeType(MimeTypes.VIDEO_H265).build(), true)
        // Each call builds a fresh listener on the shared player, selector and hdr state, then
        // feeds it the given tracks.
        fun changed(title: String, vararg groups: Tracks.Group) = PlayerTracksListener(
            mutableStateOf(false), selector, history, title, player, mutableIntStateOf(0), hdr).onTracksChanged(Tracks(groups.toList()))
        // Language of the one override the listener set.
        fun overridden() = player.trackSelectionParameters.overrides.keys.single().getFormat(0).language
        val enGb = audio("en-GB"); val fr = audio("fr")
        history.savePreferredAudioLanguage("en")
        // Title New has no saved choice and fr is selected. The listener therefore overrides to
        // the track whose language starts with the preferred en, which is en-GB.
        changed("New", group("a", fr, true), group("b", enGb, false))
        assertEquals(enGb.language, overridden())
        // The chosen track is also saved as New's label.
        assertEquals(formatTrackLabel(enGb, 0), history.getAudioTrack("New"))
        history.saveAudioTrack("Seen", formatTrackLabel(fr, 0))
        // Seen has fr saved, which beats the preferred en even though en-GB is selected. fr then
        // becomes the preferred language.
        changed("Seen", group("a", fr, false), group("b", enGb, true))
        assertEquals("fr", overridden())
        assertEquals("fr", history.getPreferredAudioLanguage())
        // An ST2084 transfer is reported as HDR10 and leaves tunneling on.
        changed("Seen", video(Format.Builder().setColorInfo(ColorInfo.Builder().setColorTransfer(C.COLOR_TRANSFER_ST2084).build())))
        assertTrue(selector.parameters.tunnelingEnabled)
        assertEquals("HDR10", hdr.value)
        // A dvhe codecs string with no color info is reported as Dolby Vision and turns tunneling
        // off.
        changed("Seen", video(Format.Builder().setCodecs("dvhe.05.06")))
        assertFalse(selector.parameters.tunnelingEnabled)
        assertEquals("Dolby Vision", hdr.value)
        // The player was built outside the activity, so the test releases it.
        player.release()
    }

    @Test fun keysFallThroughWhileLockedOrSyncDialogOpen() { // PlayerKeyHandler rules
        val player = ExoPlayer.Builder(app).build()
        val locked = mutableStateOf(false)
        val label = mutableStateOf("")
        // A controller on its own player with no-op callbacks; only its showSync flag matters
        // here.
        val controller = SubtitleController(player, app.subsourceRepository, history, app.subtitleFileStore, OCEAN, MainScope(), app, {}, {})
        val handler = PlayerKeyHandler(controller, player, locked, mutableStateOf(false), mutableLongStateOf(0), mutableLongStateOf(0), mutableIntStateOf(0), label)
        // The handler returns true when it consumed the key.
        fun press(code: Int) = handler(KeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code)))
        val keys = listOf(android.view.KeyEvent.KEYCODE_DPAD_RIGHT, android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, android.view.KeyEvent.KEYCODE_ENTER)
        locked.value = true
        // While locked, none of seek, play/pause or Enter is consumed.
        assertTrue(keys.none { press(it) })
        locked.value = false
        controller.showSync = true
        assertTrue(keys.none { press(it) })
        // Nothing ran while blocked: no seek label was set, and playback never started.
        assertEquals("", label.value)
        assertFalse(player.playWhenReady)
        controller.showSync = false
        // With both blocks lifted, the right key seeks forward and shows +10s.
        assertTrue(press(keys[0]))
        assertEquals("+10s", label.value)
        player.release()
    }

    companion object {
        const val OCEAN = "Ocean.Trip.2024.1080p.mkv"
        /**
         * Written to public downloads so the library lists it as a saved file.
         */
        const val SAVED = "Saved.One.mkv"
        /**
         * Name given to the test decoder, expected back in the video info.
         */
        const val DECODER = "fake.avc.decoder"
    }
}
