package com.brentvatne.error_tracker.exo_tracker.util

import android.os.Handler
import android.os.Looper

/**
 * Runs the task on the main looper once every period (in milliseconds) after start; the first run
 * comes one period after start.
 */
class TaskLooper(private val period: Long, private val task: () -> Unit) {

    private val handler = Handler(Looper.getMainLooper())

    private val runnable = object : Runnable {
        override fun run() {
            task()
            handler.postDelayed(this, period)
        }
    }

    fun start() {
        handler.postDelayed(runnable, period)
    }
}
