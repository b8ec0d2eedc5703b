/*
 * Creates the app's long-lived shared objects once per process in onCreate. A single TokenStore is
 * passed to both network repositories through their auth interceptors, next to three
 * preference-backed stores and two OkHttp clients with their own timeouts. Other components read
 * these through lateinit properties, which throw if read before onCreate has assigned them. After
 * everything is wired, a background coroutine runs a legacy subtitle migration that uses both the
 * file store and the history store.
 */
package com.caldezo

import android.app.Application
import com.caldezo.data.PlaybackHistoryStore
import com.caldezo.data.RealDebridRepository
import com.caldezo.data.SubSourceRepository
import com.caldezo.data.SubtitleFileStore
import com.caldezo.data.SubtitleSettingsStore
import com.caldezo.data.TokenStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

class AbahPlayerApp : Application() {

    /**
     * SupervisorJob stops one failed job from cancelling the scope, and the IO dispatcher keeps
     * the migration off the main thread.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    lateinit var historyStore: PlaybackHistoryStore
        private set
    lateinit var subtitleStore: SubtitleSettingsStore
        private set
    lateinit var subtitleFileStore: SubtitleFileStore
        private set

    lateinit var repository: RealDebridRepository
        private set
    lateinit var subsourceRepository: SubSourceRepository
        private set

    override fun onCreate() {
        super.onCreate()
        val tokenStore = TokenStore(this)
        historyStore = PlaybackHistoryStore(this)
        subtitleStore = SubtitleSettingsStore(this)
        subtitleFileStore = SubtitleFileStore(this)
        // Both clients share this one logging interceptor, and BASIC logs only request lines and
        // response status and size, not headers or bodies.
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        // The Real-Debrid client gets longer timeouts (30 s connect, 60 s read) than the subtitle
        // client (20 s, 30 s).
        val rdClient = OkHttpClient.Builder()
            .addInterceptor(RealDebridRepository.AuthInterceptor(tokenStore))
            .addInterceptor(logging)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
        val subsourceClient = OkHttpClient.Builder()
            .addInterceptor(SubSourceRepository.AuthInterceptor(tokenStore))
            .addInterceptor(logging)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        repository = RealDebridRepository.create(tokenStore, rdClient)
        subsourceRepository = SubSourceRepository.create(tokenStore, subsourceClient)

        // One-off migration of legacy subtitle entries; failures are ignored.
        applicationScope.launch {
            runCatching { subtitleFileStore.migrateLegacy(historyStore) }
        }
    }
}
