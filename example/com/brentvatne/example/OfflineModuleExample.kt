/*
 * Example: starts the library as a React Native host would, under Robolectric, with the host's
 * part played by the stand-ins in stubs/. README says how to run it with your own addresses.
 */
package com.brentvatne.example

import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import com.brentvatne.error_tracker.exo_tracker.util.ExoErrorTrackingHelper
import com.brentvatne.offline_module.react.OfflineModule
import com.brentvatne.offline_module.react.OfflineModulePackage
import com.brentvatne.stubs.hostReactContext
import com.facebook.react.bridge.Promise
import com.google.android.exoplayer2.PlaybackParameters
import java.time.Duration
import java.util.concurrent.CompletableFuture
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineModuleExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val reactContext = hostReactContext(app) { name, data -> println("JavaScript event $name: $data") }
        WorkManager.initialize(app, Configuration.Builder().build())
        val module = OfflineModulePackage().createNativeModules(reactContext).single() as OfflineModule
        val streamUrl = System.getProperty("stream.url", "http://127.0.0.1:8000/stream.mpd")
        val licenseUrl = System.getProperty("license.url", "http://127.0.0.1:8000/license")

        val result = CompletableFuture<Any?>()
        val promise = object : Promise {
            override fun resolve(value: Any?) { result.complete(value) }
            override fun reject(code: String?, message: String?) { result.complete("rejected: $code $message") }
            override fun reject(code: String?, e: Throwable?) { result.complete("rejected: $code $e") }
            override fun reject(code: String?, message: String?, e: Throwable?) { result.complete("rejected: $code $message") }
            override fun reject(message: String?) { result.complete("rejected: $message") }
            override fun reject(reason: Throwable?) { result.complete("rejected: $reason") }
        }
        println("download($streamUrl, licence server $licenseUrl)")
        module.download(streamUrl, "1", "Example", 2_000_000, "{}", null, null, licenseUrl, "example-user", promise)
        val end = System.currentTimeMillis() + 120_000
        while (!result.isDone && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        println("download resolved: ${if (result.isDone) result.get() else "nothing within two minutes"}")

        module.stopDownload(streamUrl)
        println("stopDownload($streamUrl) done")

        val sent = ExoErrorTrackingHelper.getInstance(context = reactContext)
            .onError(IllegalStateException("example playback failure"), 90_000, true, "example", PlaybackParameters.DEFAULT)
        println("playback error sent: $sent")
    }
}
