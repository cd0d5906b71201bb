package com.brentvatne

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.brentvatne.stubs.hostReactContext
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The React Native host's part in the tests: it records what the library emits to JavaScript. */
object TestHost {
    /**
     * Events can come from download threads while the test thread reads them.
     */
    val events = CopyOnWriteArrayList<Pair<String, ReadableMap>>()

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** What WorkManager's own start-up provider does in an app. */
    val workManager: WorkManager by lazy {
        validateNetwork()
        // WorkManager.initialize throws if it runs twice, and the lazy block calls it only once.
        WorkManager.initialize(app, Configuration.Builder().build())
        WorkManager.getInstance(app)
    }

    val reactContext: ReactApplicationContext by lazy {
        // Every event's data is cast to ReadableMap; data of any other type throws here.
        hostReactContext(app) { name, data -> events.add(name to data as ReadableMap) }
    }

    /** Runs the main looper, and the clock that delayed messages wait for, until the condition holds. */
    fun idleUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // The timeout uses wall-clock time and throws IllegalStateException("timed out") when
            // it runs out.
            check(System.currentTimeMillis() < end) { "timed out" }
            // Moves the paused main looper's clock 100 ms forward per round, so delayed messages
            // fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Gives threads off the looper time to run between rounds.
            Thread.sleep(20)
        }
    }

    /** The active network as a device has it once the internet is reached through it. */
    fun validateNetwork() {
        val connectivityManager = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
    }

    /** Room refuses the main thread, which is the test's thread here. */
    fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()

    /**
     * Drives the looper until the work reaches a finished state, then returns that state.
     */
    fun awaitWork(id: UUID): WorkInfo.State {
        var state = WorkInfo.State.ENQUEUED
        idleUntil { state = workManager.getWorkInfoById(id).get().state; state.isFinished }
        return state
    }
}

fun ReadableArray.maps() = (0 until size()).map { getMap(it) }
