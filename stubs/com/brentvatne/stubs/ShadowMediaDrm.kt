/*
 * Stand-in for the Widevine device (Android's MediaDrm), which this machine and Robolectric lack.
 * It opens sessions, hands key requests on to the licence server and keeps only what a server
 * answered; it restores only key sets that a test's own call gave it (addKeySet), with the licence
 * and playback durations given there, and reports them through queryKeyStatus. It makes no licence:
 * anything else fails as a device would.
 */
package com.brentvatne.stubs

import android.media.MediaDrm
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

@Implements(MediaDrm::class)
class ShadowMediaDrm {

    @Implementation
    fun openSession(): ByteArray = newId("session")

    @Implementation
    fun closeSession(sessionId: ByteArray) {
        sessionKeys.remove(String(sessionId))
    }

    @Implementation
    fun getKeyRequest(
        scope: ByteArray,
        init: ByteArray?,
        mimeType: String?,
        keyType: Int,
        optionalParameters: HashMap<String, String>?
    ): MediaDrm.KeyRequest {
        val request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest::class.java)
        // The request data is the init data itself, or the scope when init is null, unlike a real
        // device, which builds its own request bytes.
        ReflectionHelpers.setField(request, "mData", init ?: scope)
        ReflectionHelpers.setField(request, "mDefaultUrl", "")
        val type = if (keyType == MediaDrm.KEY_TYPE_RELEASE) MediaDrm.KeyRequest.REQUEST_TYPE_RELEASE
        else MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL
        ReflectionHelpers.setField(request, "mRequestType", type)
        return request
    }

    @Implementation
    fun provideKeyResponse(scope: ByteArray, response: ByteArray): ByteArray {
        val keySetId = newId("answered")
        serverAnswers[String(keySetId)] = response
        return keySetId
    }

    @Implementation
    fun restoreKeys(sessionId: ByteArray, keySetId: ByteArray) {
        val durations = keySets[String(keySetId)] ?: throw IllegalStateException("no such key set")
        sessionKeys[String(sessionId)] = durations
    }

    @Implementation
    fun queryKeyStatus(sessionId: ByteArray): HashMap<String, String> {
        val (license, playback) = sessionKeys[String(sessionId)] ?: throw IllegalStateException("no keys")
        // Only the two duration entries are reported, whereas a Widevine device returns more.
        return hashMapOf(
            "LicenseDurationRemaining" to license.toString(),
            "PlaybackDurationRemaining" to playback.toString()
        )
    }

    companion object {
        private val ids = AtomicInteger()
        private val keySets = ConcurrentHashMap<String, Pair<Long, Long>>()
        private val sessionKeys = ConcurrentHashMap<String, Pair<Long, Long>>()
        private val serverAnswers = ConcurrentHashMap<String, ByteArray>()

        /** A key set the test gives the device, as if a licence had been stored on it before. */
        fun addKeySet(keySetId: ByteArray, licenseDurationSec: Long, playbackDurationSec: Long) {
            keySets[String(keySetId)] = licenseDurationSec to playbackDurationSec
        }

        private fun newId(kind: String) = "$kind-${ids.incrementAndGet()}".toByteArray()
    }
}
