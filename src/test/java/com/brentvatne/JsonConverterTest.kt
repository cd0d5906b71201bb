/*
 * Checks that JsonConverter returns a JSON object's top-level keys as a string map, and null for
 * text that isn't JSON.
 */
package com.brentvatne

import com.brentvatne.util.json.JsonConverter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonConverterTest {
    @Test
    fun `a JSON object reads as a string map, and bad JSON as null`() {
        // Non-string values come back as their JSON text: 7 as "7" and the array as ["a"].
        assertEquals(mapOf("id" to "7", "tags" to "[\"a\"]"), JsonConverter().getJsonKeyDataAsMap("""{"id":7,"tags":["a"]}"""))
        assertNull(JsonConverter().getJsonKeyDataAsMap("not json"))
    }
}
