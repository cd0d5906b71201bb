package com.brentvatne.error_tracker.exo_tracker.util

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

/**
 * Runs the task on the main looper once every period (in milliseconds) after start; the first run
 * comes one period after start.
 */
class TaskLooper(private val period: Long, private val task: () -> Unit) {

    private val handler = Handler(Looper.getMainLooper())

    // The queued runnable holds this looper weakly, so an owner that is dropped is not kept alive
    // and its ticks stop.
    private val runnable = Tick(WeakReference(this))

    fun start() {
        // Calling start twice queues the same tick twice, doubling the rate.
        handler.postDelayed(runnable, period)
    }

    private class Tick(private val looper: WeakReference<TaskLooper>) : Runnable {
        override fun run() {
            val looper = looper.get() ?: return
            looper.task()
            // The period counts from the end of each run, so the ticks drift by the task's running
            // time.
            looper.handler.postDelayed(this, looper.period)
        }
    }
}
