/*
 * For each response header name, picks out the values that might hold an HTTP status code and
 * joins several matches under that name with ", ". Headers with no matching value are left out of
 * the result.
 */
package com.mirelor.tv.player.ui.helpers.use_case

import javax.inject.Inject

class GetPotentialCodeResponse @Inject constructor() {

    operator fun invoke(responseHeaders: Map<String, List<String>>): Map<String, String> {
        val potentialResponseCodes = mutableMapOf<String, String>()

        responseHeaders.forEach { headers ->
            headers.value.forEach {
                if (couldBeResponseCode(it)) {
                    var potentialCode = it
                    potentialResponseCodes[headers.key]?.let { responseCode ->
                        potentialCode = "$responseCode, $potentialCode"
                    }
                    potentialResponseCodes[headers.key] = potentialCode
                }
            }
        }

        return potentialResponseCodes
    }

    // A value qualifies when its longest run of consecutive digits is exactly three
    private fun couldBeResponseCode(value: String): Boolean {
        var max = 0
        var count = 0
        value.forEach {
            if (it.isDigit()) {
                count++
            } else
                count = 0

            // Taking the maximum after each character means "HTTP/1.1 404" peaks at 3 and
            // qualifies, while "2024" peaks at 4 and does not.
            if (count > max)
                max = count
        }

        return max == 3
    }
}
