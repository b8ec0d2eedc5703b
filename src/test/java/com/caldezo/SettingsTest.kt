/*
 * Tests the settings screen through the full activity. Shared text is offered as the Real-Debrid
 * token or the SubSource key. The token is saved and tested, the saved key has to reach the
 * SubSource stub, and the subtitle text size has to survive recreation. Each wait steps the main
 * looper one second per poll, so delayed work can finish, then looks for text or the Settings
 * icon. Text fields are chosen by their position among the nodes that accept text input.
 */
package com.caldezo

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.caldezo.data.TokenStore
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class SettingsTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<AbahPlayerApp>()
    private val tokens get() = TokenStore(app)

    private fun await(text: String) = compose.waitUntil(10_000) {
        // Each poll moves the main looper 1000 ms, so posted delayed work completes while waiting.
        ShadowLooper.idleMainLooper(1000, MILLISECONDS)
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * By on-screen order, index 0 is the token field and 1 the SubSource key field.
     */
    private fun type(field: Int, text: String) = compose.onAllNodes(hasSetTextAction())[field].performTextReplacement(text)
    private fun share(text: String) = launch(
        Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))

    private fun awaitLibrary() = compose.waitUntil(10_000) {
        ShadowLooper.idleMainLooper(1000, MILLISECONDS)
        compose.onAllNodesWithContentDescription("Settings").fetchSemanticsNodes().isNotEmpty()
    }

    private fun openSettings(): ActivityScenario<MainActivity> = launch().also {
        awaitLibrary()
        compose.onNodeWithContentDescription("Settings").performClick()
        await("Real-Debrid API token")
    }

    // Job 2: shared text opens settings and is saved as the token, then as the SubSource key; blank text is ignored.
    @Test fun sharedText() {
        // use closes the scenario at the end of the block, so the next share starts a fresh
        // activity.
        share("SHARED-RD").use {
            await("Shared text: SHARED-RD")
            click("Save as Real-Debrid token")
            await("Saved as Real-Debrid token")
            // Saving clears the shared text from the screen.
            compose.onAllNodesWithText("Shared text", substring = true).assertCountEquals(0)
        }
        assertEquals("SHARED-RD", tokens.apiToken)
        share("SHARED-SS").use {
            await("Shared text: SHARED-SS")
            click("Save as SubSource API key")
            await("Saved as SubSource API key")
        }
        assertEquals("SHARED-SS", tokens.subsourceToken)
        // Blank text opens the library instead of settings.
        share("   ").use {
            awaitLibrary()
            compose.onAllNodesWithText("Real-Debrid API token").assertCountEquals(0)
        }
    }

    // Job 16: save and test the token; a wrong one shows the 401 error; a blank one removes it.
    @Test fun tokenSaveAndTest() {
        // Starts with no token, overriding the one signIn wrote.
        tokens.apiToken = null
        openSettings()
        type(0, realDebrid.token)
        click("Save token")
        click("Test token")
        // The stub's account name confirms a successful test.
        await("Connected as stubuser")
        type(0, "WRONG-TOKEN")
        click("Save token")
        click("Test token")
        await("401")
        // Saving an empty field removes the token.
        type(0, "")
        click("Save token")
        assertNull(app.repository.currentToken())
    }

    // Job 17: a saved SubSource key is sent as X-API-Key on the next search.
    @Test fun subSourceKeySent() {
        openSettings()
        type(1, "NEW-SS-KEY")
        click("Save key")
        await("Saved as SubSource API key")
        // The search goes straight through the repository, and the stub records the key header it
        // received.
        runBlocking { app.subsourceRepository.searchMovies("Show") }
        assertEquals("NEW-SS-KEY", subSource.lastApiKey)
    }

    // Job 18: a changed text size is stored and shown again after the activity is recreated.
    @Test fun subtitleTextSizeKept() {
        val scenario = openSettings()
        // The first slider is the text size; SetProgress moves it to 30 as a drag would.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        await("Text size: 30 sp")
        assertEquals(30f, app.subtitleStore.textSize)
        // Recreation rebuilds the activity, so the label shown again comes from the stored size.
        scenario.recreate()
        await("Text size: 30 sp")
    }
}
