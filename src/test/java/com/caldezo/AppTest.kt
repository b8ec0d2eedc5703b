/*
 * Provides the common ground for the app's Robolectric UI tests. Stub servers start once per JVM,
 * and their URLs are published as system properties before the application is created. Before each
 * test, the Real-Debrid stub is reset and both tokens are written. Subclasses launch MainActivity
 * and wait on screen text through the compose rule, whose standard test dispatcher drives the UI.
 */
package com.caldezo

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caldezo.data.TokenStore
import com.caldezo.stubs.AndroidKeyStoreStub
import com.caldezo.stubs.RealDebridStub
import com.caldezo.stubs.SubSourceStub
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Robolectric base: the app runs against the stubs/ servers, signed in with the stub account and key. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp") // tall enough that the library composes every row of the stub account
abstract class AppTest {
    /**
     * An empty rule attaches to whatever activity launch starts, so each test chooses its own
     * intent.
     */
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Before fun signIn() {
        // Resetting first keeps one test's changes to the stub from reaching the next. A test body
        // may still overwrite the tokens, because this runs before it.
        realDebrid.reset()
        TokenStore(ApplicationProvider.getApplicationContext()).apply {
            apiToken = realDebrid.token
            subsourceToken = SUBSOURCE_KEY
        }
    }

    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        intent?.let { ActivityScenario.launch<MainActivity>(it) } ?: ActivityScenario.launch(MainActivity::class.java)

    /**
     * Matches substrings, so part of a longer label is enough. It fails once timeoutMs passes
     * without a match.
     */
    fun waitForText(text: String, timeoutMs: Long = 10_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    companion object {
        const val SUBSOURCE_KEY = "STUB-SUBSOURCE-KEY"
        val realDebrid = RealDebridStub()
        val subSource = SubSourceStub()
        /**
         * Lazy, so each stub's start runs only once however many test classes read it.
         */
        private val urls by lazy { realDebrid.start() to subSource.start(SUBSOURCE_KEY) }

        // Before the Application is created: AbahPlayerApp reads the URLs and builds TokenStore in onCreate.
        @BeforeClass @JvmStatic fun startStubs() {
            AndroidKeyStoreStub.install()
            System.setProperty("abahplayer.realdebrid.url", urls.first)
            System.setProperty("abahplayer.subsource.url", urls.second)
        }
    }
}
