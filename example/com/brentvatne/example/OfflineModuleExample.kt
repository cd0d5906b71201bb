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
import com.brentvatne.stubs.HostPromise
import com.brentvatne.stubs.hostReactContext
import com.google.android.exoplayer2.PlaybackParameters
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric supplies the Android application, so the module runs on the JVM without a device.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineModuleExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The lambda prints each event name and data it receives.
        val reactContext = hostReactContext(app) { name, data -> println("JavaScript event $name: $data") }
        WorkManager.initialize(app, Configuration.Builder().build())
        // single() throws unless the package yields exactly one module.
        val module = OfflineModulePackage().createNativeModules(reactContext).single() as OfflineModule
        // Passing -Dstream.url and -Dlicense.url overrides these local defaults.
        val streamUrl = System.getProperty("stream.url", "http://127.0.0.1:8000/stream.mpd")
        val licenseUrl = System.getProperty("license.url", "http://127.0.0.1:8000/license")

        val promise = HostPromise()
        println("download($streamUrl, licence server $licenseUrl)")
        // Bitrate 2,000,000 asks for the video track nearest that rate; the asset JSON is empty,
        // and there is no root or image.
        module.download(streamUrl, "1", "Example", 2_000_000, "{}", null, null, licenseUrl, "example-user", promise)
        val end = System.currentTimeMillis() + 120_000
        // Advancing the main looper in 100 ms steps runs work posted there, while the download
        // itself runs on the module's own thread; the loop gives up after two minutes.
        while (!promise.result.isDone && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // get() is reached only when the result is done, so it cannot block here.
        println("download resolved: ${if (promise.result.isDone) promise.result.get() else "nothing within two minutes"}")

        // Stopping after the promise resolved still removes the downloader entry and any queued
        // download for the url.
        module.stopDownload(streamUrl)
        println("stopDownload($streamUrl) done")

        val sent = ExoErrorTrackingHelper.getInstance(context = reactContext)
            .onError(IllegalStateException("example playback failure"), 90_000, true, "example", PlaybackParameters.DEFAULT)
        println("playback error sent: $sent")
    }
}
