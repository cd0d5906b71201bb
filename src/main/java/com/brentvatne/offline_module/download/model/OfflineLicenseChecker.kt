/*
 * Holds a Context and declares no members of its own.
 */
package com.brentvatne.offline_module.download.model

import android.content.Context

class OfflineLicenseChecker(private val context: Context)
