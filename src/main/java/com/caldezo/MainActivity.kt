/*
 * Hosts the app's Compose navigation graph and turns incoming share and view intents into pending
 * values that screens pick up. Intents from onCreate and onNewIntent go through
 * handleIncomingIntent, which stores either trimmed plain text or a URI that passes the torrent
 * checks in one of two state flows, and strips the used extra or data from the intent. Inside
 * setContent those flows are collected as state. LaunchedEffect blocks navigate to settings or the
 * library when a value appears, and the destination screen resets the flow through its consumed
 * callback. Every destination is reached from the splash route and gets the single
 * LibraryViewModel made by LibraryViewModelFactory.
 */
package com.caldezo

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.caldezo.data.PlaybackHistoryStore
import com.caldezo.data.RealDebridRepository
import com.caldezo.data.SubSourceRepository
import com.caldezo.data.SubtitleFileStore
import com.caldezo.data.SubtitleSettingsStore
import com.caldezo.ui.screens.LibraryScreen
import com.caldezo.ui.screens.LibraryViewModel
import com.caldezo.ui.screens.PlayerScreen
import com.caldezo.ui.screens.SettingsScreen
import com.caldezo.ui.screens.SplashScreen
import com.caldezo.ui.screens.TorrentBrowseScreen
import com.caldezo.ui.theme.AbahPlayerTheme
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {

    /**
     * Route strings used both to register NavHost destinations and to navigate; the torrent route
     * is built inline as "torrent/{id}" instead.
     */
    companion object {
        const val ROUTE_LIBRARY = "library"
        const val ROUTE_PLAYER = "player"
        const val ROUTE_SETTINGS = "settings"
        const val ROUTE_SPLASH = "splash"
    }

    // Text shared into the app, waiting for the settings screen to consume it.
    private val pendingSharedText = MutableStateFlow<String?>(null)

    // Torrent URI received from an incoming intent, waiting for LibraryScreen to consume it.
    private val pendingTorrentUri = MutableStateFlow<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The launch intent is handled before setContent, so the flows already hold any pending
        // value when the first composition reads them.
        handleIncomingIntent(intent)

        // The cast throws ClassCastException unless the application object is an AbahPlayerApp;
        // the repositories and stores are read once here and captured by the composable lambdas
        // below.
        val app = application as AbahPlayerApp
        val repository = app.repository
        val subsourceRepository = app.subsourceRepository
        val historyStore = app.historyStore
        val subtitleStore = app.subtitleStore
        val subtitleFileStore = app.subtitleFileStore

        setContent {
            AbahPlayerTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    val navController = rememberNavController()
                    // One ViewModel shared across the navigation destinations.
                    val viewModelFactory = remember {
                        LibraryViewModelFactory(repository, this@MainActivity)
                    }
                    // viewModel is called outside the NavHost, so it uses the activity as the
                    // ViewModelStoreOwner and every destination receives the same instance;
                    // remember only avoids rebuilding the factory on recomposition.
                    val sharedViewModel: LibraryViewModel = viewModel(factory = viewModelFactory)
                    // collectAsState starts from the flow's current value, and each later value
                    // set from onNewIntent recomposes this scope.
                    val sharedText by pendingSharedText.collectAsState()
                    val incomingTorrentUri by pendingTorrentUri.collectAsState()

                    // Shared text is handled on the settings screen.
                    LaunchedEffect(sharedText) {
                        // The effect restarts whenever sharedText changes; when it is reset to
                        // null the blank check stops any navigation. The same text shared twice
                        // before the first is consumed causes no new emission, because StateFlow
                        // drops equal values. launchSingleTop avoids stacking a second settings
                        // entry when settings is already on top.
                        if (!sharedText.isNullOrBlank()) {
                            navController.navigate(ROUTE_SETTINGS) {
                                launchSingleTop = true
                            }
                        }
                    }

                    // A torrent arrived from outside the app: go to the library so
                    // LibraryScreen can consume it.
                    LaunchedEffect(incomingTorrentUri) {
                        if (incomingTorrentUri != null) {
                            navController.navigate(ROUTE_LIBRARY) {
                                launchSingleTop = true
                                // Popping splash inclusively removes it if a torrent arrives while
                                // the splash is still showing, so back does not return to it;
                                // launchSingleTop reuses a library entry that is already on top.
                                popUpTo(ROUTE_SPLASH) { inclusive = true }
                            }
                        }
                    }

                    // Splash is the start destination, and its onFinished callback replaces it
                    // with the library by popping splash inclusively.
                    NavHost(navController = navController, startDestination = ROUTE_SPLASH) {
                        composable(ROUTE_SPLASH) {
                            SplashScreen(
                                viewModel = sharedViewModel,
                                onFinished = {
                                    navController.navigate(ROUTE_LIBRARY) {
                                        popUpTo(ROUTE_SPLASH) { inclusive = true }
                                    }
                                }
                            )
                        }
                        composable(ROUTE_LIBRARY) {
                            LibraryScreen(
                                repository = repository,
                                historyStore = historyStore,
                                viewModel = sharedViewModel,
                                incomingTorrentUri = incomingTorrentUri,
                                onIncomingTorrentConsumed = { pendingTorrentUri.value = null },
                                onOpenSettings = { navController.navigate(ROUTE_SETTINGS) },
                                onOpenTorrent = { id -> navController.navigate("torrent/$id") },
                                onStartPlayback = { navController.navigate(ROUTE_PLAYER) }
                            )
                        }
                        composable(ROUTE_SETTINGS) {
                            SettingsScreen(
                                repository = repository,
                                subsourceRepository = subsourceRepository,
                                subtitleStore = subtitleStore,
                                sharedText = sharedText,
                                onSharedTextConsumed = { pendingSharedText.value = null },
                                onBack = { navController.popBackStack() }
                            )
                        }
                        composable(
                            route = "torrent/{id}",
                            arguments = listOf(navArgument("id") { type = NavType.StringType })
                        ) { backStackEntry ->
                            val torrentId = backStackEntry.arguments?.getString("id").orEmpty()
                            TorrentBrowseScreen(
                                torrentId = torrentId,
                                repository = repository,
                                historyStore = historyStore,
                                libraryViewModel = sharedViewModel,
                                onBack = { navController.popBackStack() },
                                onPlay = { navController.navigate(ROUTE_PLAYER) }
                            )
                        }
                        // Both the library and torrent browse navigate here without arguments, and
                        // back pops to whichever of them opened the player.
                        composable(ROUTE_PLAYER) {
                            PlayerScreen(
                                subsourceRepository = subsourceRepository,
                                historyStore = historyStore,
                                subtitleStore = subtitleStore,
                                subtitleFileStore = subtitleFileStore,
                                onBack = { navController.popBackStack() }
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces what getIntent returns, so later reads see this intent, with its used
        // extras already stripped by handleIncomingIntent.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    // Plain-text ACTION_SEND shares go to [pendingSharedText]; other ACTION_SEND and
    // ACTION_VIEW intents are checked for a torrent and go to [pendingTorrentUri].
    private fun handleIncomingIntent(intent: Intent?) {
        // A null intent is ignored, and actions other than SEND and VIEW leave both flows
        // untouched.
        intent ?: return
        when (intent.action) {
            Intent.ACTION_SEND -> {
                // Only the exact type text/plain counts as text. An ACTION_SEND typed "text/plain;
                // charset=utf-8" or with a null type is tried as a torrent instead.
                if (intent.type == "text/plain") {
                    handleTextShare(intent)
                } else {
                    handleTorrentIntent(intent)
                }
            }
            Intent.ACTION_VIEW -> handleTorrentIntent(intent)
            else -> Unit
        }
    }

    private fun handleTextShare(intent: Intent) {
        // The text is trimmed before the emptiness check, so an extra of only spaces is dropped.
        // The extra is removed only once a non-empty value is found, so a later pass over the same
        // intent object finds nothing to store.
        val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim()
        if (sharedText.isNullOrEmpty()) return

        intent.removeExtra(Intent.EXTRA_TEXT)
        pendingSharedText.value = sharedText
    }

    private fun handleTorrentIntent(intent: Intent) {
        // Returns early without modifying the intent when no URI is found or the checks fail, so
        // intents that are not torrents keep their data and extras.
        val uri = extractTorrentUri(intent) ?: return
        if (!looksLikeTorrent(intent, uri)) return

        // Consume the torrent reference from the intent.
        intent.removeExtra(Intent.EXTRA_STREAM)
        // Only ACTION_VIEW carries the reference in data, so only that action has data cleared;
        // for ACTION_SEND the EXTRA_STREAM removal above covers it.
        if (intent.action == Intent.ACTION_VIEW) {
            intent.data = null
        }
        pendingTorrentUri.value = uri
    }

    // Pulls the torrent/magnet reference out of whichever field it arrived in:
    // ACTION_VIEW carries it in intent.data, while ACTION_SEND carries it in the
    // EXTRA_STREAM parcelable or, failing that, the first clip data item.
    @Suppress("DEPRECATION")
    private fun extractTorrentUri(intent: Intent): Uri? {
        return when (intent.action) {
            Intent.ACTION_VIEW -> intent.data
            else -> {
                // API 33 added the typed getParcelableExtra. Older versions use the deprecated
                // untyped call, and its result goes through as? so an extra that is not a Uri
                // yields null. Either way a null falls back to the first clip data item, provided
                // clip data has at least one item.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM) as? Uri
                } ?: intent.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
            }
        }
    }

    // Accepts the bittorrent MIME type, a .torrent file name, or an ACTION_VIEW
    // intent without a MIME type.
    private fun looksLikeTorrent(intent: Intent, uri: Uri): Boolean {
        val type = intent.type
        return when {
            // Checks run in order. The bittorrent MIME type wins whatever the name. Otherwise a
            // last path segment ending in .torrent passes, ignoring case, so a name such as
            // Show.TORRENT counts. Otherwise an ACTION_VIEW with a null or blank type passes even
            // with no path segment. For example, ACTION_SEND with type image/png and a last
            // segment photo.png returns false.
            type == "application/x-bittorrent" -> true
            uri.lastPathSegment.orEmpty().endsWith(".torrent", ignoreCase = true) -> true
            intent.action == Intent.ACTION_VIEW && type.isNullOrBlank() -> true
            type == "application/octet-stream" && uri.lastPathSegment.orEmpty()
                .endsWith(".torrent", ignoreCase = true) -> true
            else -> false
        }
    }
}
