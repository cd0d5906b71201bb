package com.brentvatne

import android.os.Looper
import com.brentvatne.stubs.hostReactContext
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The React Native host's part in the tests: it records what the library emits to JavaScript. */
object TestHost {
    val events = CopyOnWriteArrayList<Pair<String, ReadableMap>>()

    val reactContext: ReactApplicationContext by lazy {
        hostReactContext(RuntimeEnvironment.getApplication()) { name, data -> events.add(name to data as ReadableMap) }
    }

    /** Runs the main looper until the condition holds, failing after the time limit. */
    fun idleUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}

fun ReadableArray.maps() = (0 until size()).map { getMap(it) }
