/*
 * Local HTTP server for download tests. One handler answers every path: it records the path, waits
 * on the hold latch, then returns the manifest for paths ending in .mpd and 1000 filler bytes
 * otherwise. Tests steer it through hold and failing, which are volatile so handler threads see
 * new values, and read requests to check what was fetched.
 */
package com.brentvatne

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * A SegmentList DASH stream on 127.0.0.1 under any folder (/a/stream.mpd): two Widevine-protected
 * video qualities and one audio track of two segments each, in plain bytes. Requests wait for
 * [hold]; paths starting with [failing] (at first the licence path) answer 404.
 */
class DashServer : AutoCloseable {
    /**
     * Thread-safe because each request runs on a pool thread; paths appear in arrival order.
     */
    val requests = CopyOnWriteArrayList<String>()
    /**
     * Count zero lets requests through at once; a latch of count 1 stalls them until it is counted
     * down, and a stalled request answers anyway after 30 seconds.
     */
    @Volatile var hold = CountDownLatch(0)
    @Volatile var failing = "/license"

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests.add(path)
            hold.await(30, TimeUnit.SECONDS)
            val body = if (path.endsWith(".mpd")) MANIFEST.toByteArray() else ByteArray(1000) { it.toByte() }
            // A prefix match, so /license also matches /license2; -1 sends the 404 with no body.
            if (path.startsWith(failing)) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        // A cached pool lets held requests wait without blocking new ones.
        executor = Executors.newCachedThreadPool()
        start()
    }

    /**
     * Port 0 at creation lets the system pick a free port, which this reads back.
     */
    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)

    companion object {
        // A Widevine PSSH box with a one-byte payload built by ExoPlayer, Base64-encoded for the
        // manifest's ContentProtection.
        private val PSSH = java.util.Base64.getEncoder().encodeToString(PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, byteArrayOf(1)))

        // Each representation lists two 2-second segments under its id, such as low/1.m4s,
        // resolved against the manifest's folder.
        private fun representation(id: String, bandwidth: Int, extra: String) = """
            <Representation id="$id" bandwidth="$bandwidth" $extra>
              <SegmentList timescale="1" duration="2"><SegmentURL media="$id/1.m4s"/><SegmentURL media="$id/2.m4s"/></SegmentList>
            </Representation>"""

        val MANIFEST = """<?xml version="1.0"?>
            <MPD xmlns="urn:mpeg:dash:schema:mpd:2011" xmlns:cenc="urn:mpeg:cenc:2013" type="static"
                 mediaPresentationDuration="PT4S" minBufferTime="PT2S" profiles="urn:mpeg:dash:profile:isoff-live:2011">
             <Period>
              <AdaptationSet mimeType="video/mp4" codecs="avc1.42c01e">
               <ContentProtection schemeIdUri="urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"><cenc:pssh>$PSSH</cenc:pssh></ContentProtection>
               ${representation("low", 500_000, "width=\"640\" height=\"360\"")}
               ${representation("high", 2_000_000, "width=\"1280\" height=\"720\"")}
              </AdaptationSet>
              <AdaptationSet mimeType="audio/mp4" codecs="mp4a.40.2" lang="en">
               ${representation("audio", 128_000, "audioSamplingRate=\"48000\"")}
              </AdaptationSet>
             </Period>
            </MPD>"""
    }
}
