/*
 * Returns the URI text up to its first '?', or the whole text when there is none, in which case
 * any fragment is kept.
 */
package com.mirelor.tv.player.ui.helpers.use_case

import android.net.Uri

import javax.inject.Inject

class GetUriWithoutParams @Inject constructor() {
    operator fun invoke(uri: Uri): String {
        val str = uri.toString()
        var out = ""
        str.forEach {
            if (it == '?') return out
            out += it
        }
        return out
    }
}
