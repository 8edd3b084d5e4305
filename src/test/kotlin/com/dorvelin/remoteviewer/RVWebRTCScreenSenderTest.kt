/*
 * Tests RVWebRTCScreenSender on its own under Robolectric. Every signal it would send to the
 * broker is caught as a (technicianId, action, payload) triple, and every status message is kept;
 * FakeMediaProjection supplies the consent Intent and can end the projection. The helpers filter
 * the signals by technician and action and parse their payloads as JSON. offer() follows the order
 * the sender expects, startCapture then ReceiverCapabilities, and answer() replies with a minimal
 * recvonly SDP. The last tests call the sender's nested parser, SDP check, codec filter, size
 * choice and stats classifier directly on hand-made input.
 */
package com.dorvelin.remoteviewer

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowLog
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport
import org.webrtc.RtpCapabilities

/**
 * xxhdpi is 3 px per dp, so the 411x891 dp screen gives display metrics of 1233x2673 px, which
 * setUp passes to the sender.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RVWebRTCScreenSenderTest {
    /**
     * The callbacks can run on the sender's own threads while the test thread polls, hence the
     * concurrent lists.
     */
    private val signals = CopyOnWriteArrayList<Triple<String, String, String>>()
    private val statuses = CopyOnWriteArrayList<String>()
    /**
     * A single projection per test lets projection.stop() reach the callbacks that the sender
     * registered with it.
     */
    private val projection = FakeMediaProjection()
    private lateinit var sender: RVWebRTCScreenSender

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        val metrics = context.resources.displayMetrics
        sender = RVWebRTCScreenSender(context, projection.consentResult(), metrics.widthPixels, metrics.heightPixels,
            { technicianId, action, payload -> signals.add(Triple(technicianId, action, payload)) },
            { message, _ -> statuses.add(message) })
    }

    @After
    fun tearDown() = sender.closeAll("test-finished")

    /**
     * Keeps the order in which the signals were sent.
     */
    private fun actions(technicianId: String = TECH) = signals.filter { it.first == technicianId }.map { it.second }

    private fun payloads(action: String, technicianId: String = TECH) =
        signals.filter { it.first == technicianId && it.second == action }.map { JSONObject(it.third) }

    /**
     * seen is the number of payloads already there, so a second offer in the same test waits for a
     * new one and not the first.
     */
    private fun awaitSignal(action: String, technicianId: String = TECH, seen: Int = 0): JSONObject {
        assertTrue("no new $action in $signals", runUntil { payloads(action, technicianId).size > seen })
        return payloads(action, technicianId).last()
    }

    private fun awaitStatus(text: String) = assertTrue("no '$text' in $statuses", runUntil { statuses.any { it.contains(text) } })

    /**
     * startCapture runs each time, so calling offer() after a teardown also starts capture again.
     */
    private fun offer(technicianId: String = TECH): JSONObject {
        val seen = payloads("Offer", technicianId).size
        sender.startCapture()
        sender.handleSignal(technicianId, "ReceiverCapabilities", CAPABILITIES)
        return awaitSignal("Offer", technicianId, seen)
    }

    private fun answer(offer: JSONObject, technicianId: String = TECH, fingerprint: String = offer.getString("offerFingerprint")) {
        // The m= line reads "m=video 9 UDP/TLS/RTP/SAVPF 96 97", so the fourth field is the first
        // payload type, for example 96.
        val payloadType = offer.getString("sdp").lines().first { it.startsWith("m=video") }.split(" ")[3]
        val sdp = "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF $payloadType\r\na=mid:0\r\na=recvonly\r\n"
        sender.handleSignal(technicianId, "Answer", JSONObject().put("type", "answer").put("sdp", sdp).put("offerFingerprint", fingerprint).toString())
    }

    /**
     * A host candidate whose sdpMid matches the answer's a=mid:0.
     */
    private fun remoteCandidate() = sender.handleSignal(TECH, "IceCandidate",
        JSONObject().put("candidate", "candidate:9 1 udp 2122260223 127.0.0.1 40000 typ host").put("sdpMid", "0").toString())

    /**
     * Counts the sender's log lines, because a queued candidate and an added one send no signal
     * that would tell them apart.
     */
    private fun remoteCandidatesAdded() = ShadowLog.getLogsForTag(RVWebRTCScreenSender.TAG).count { it.msg.startsWith("Remote ICE added") }

    @Test
    fun startCaptureReportsTheSafeSizeThenFramesEnteringTheEncoder() {
        sender.startCapture()
        // The 1233x2673 display fits the H.264 level 4.1 limit at 880x1920.
        assertTrue(statuses.toString(), statuses.contains("Android native WebRTC capture started at 880x1920."))
        // Frames reach the encoder later than the start status, so this one is awaited.
        awaitStatus("Native Android WebRTC frames are entering the H.264 encoder.")
    }

    @Test
    fun screenStartRequestSendsCapabilitiesThenPendingTransport() {
        // A technician id that is blank after trimming is expected to send nothing; " tech1 " is
        // trimmed, since actions() filters on "tech1".
        sender.screenStartRequested("  ")
        assertTrue(signals.isEmpty())
        sender.screenStartRequested(" $TECH ")
        assertEquals(listOf("ClientCapabilities", "NativeTransportPending"), actions())
        assertEquals("StartScreens", payloads("ClientCapabilities").single().getString("reason"))
    }

    @Test
    fun receiverCapabilitiesBringsTheSessionsH264OnlyOffer() {
        val offer = offer()
        assertEquals(listOf("ClientCapabilities", "NativeTransportPending", "Offer"), actions().take(3))
        val sdp = offer.getString("sdp")
        assertTrue(sdp, RVWebRTCScreenSender.RVWebRTCSdp.isH264OnlyVideoOffer(sdp))
        // The fingerprint begins with the SDP's length, for example "offer:2000:" for a
        // 2000-character SDP.
        assertTrue(offer.getString("offerFingerprint").startsWith("offer:${sdp.length}:"))
        awaitStatus("Android WebRTC H.264 offer sent. offer=${offer.getString("offerFingerprint")}")
    }

    @Test
    fun receiverCapabilitiesWithoutIceServersOrBeforeCaptureIsAnError() {
        // Before startCapture there is nothing to offer, so the sender answers with an error.
        sender.handleSignal(TECH, "ReceiverCapabilities", CAPABILITIES)
        assertEquals("android-webrtc-not-ready", payloads("Error").single().getString("code"))
        sender.startCapture()
        // An https URL is neither STUN nor TURN and is dropped, which leaves no servers.
        sender.handleSignal(TECH, "ReceiverCapabilities", """{"iceServers":[{"urls":"https://turn.relay.example"}]}""")
        assertEquals("ice-servers-missing", payloads("Error").last().getString("code"))
    }

    @Test
    fun localCandidatesAreSignalledWithTheRelayFlagThenTheEndOfGathering() {
        offer()
        // The payload with completed set marks the end of gathering and comes last.
        assertTrue(runUntil { payloads("IceCandidate").any { it.optBoolean("completed") } })
        val candidates = payloads("IceCandidate")
        // Exactly two candidates are expected: a host candidate first, then a relay candidate.
        assertEquals(listOf(false, true), candidates.dropLast(1).map { it.getBoolean("relay") })
        // The relay comes from the TURN URL in CAPABILITIES.
        assertTrue(candidates[1].getString("candidate").contains(" turn.relay.example 3478 typ relay"))
        assertTrue(candidates.last().getBoolean("relayCandidateSent"))
    }

    @Test
    fun answerIsAppliedOnceThenHardwareH264IsVerified() {
        val offer = offer()
        // A payload with no sdp is refused with an error signal.
        sender.handleSignal(TECH, "Answer", "{}")
        assertEquals("answer-sdp-missing", awaitSignal("Error").getString("code"))
        // A fingerprint that is not this offer's makes the answer stale and it is ignored.
        answer(offer, fingerprint = "offer:1:1")
        awaitStatus("Android ignored stale WebRTC Answer. reason=offer-fingerprint-mismatch")
        answer(offer)
        awaitStatus("Android WebRTC answer applied.")
        answer(offer)
        awaitStatus("Android ignored stale WebRTC Answer. reason=duplicate-answer-after-remote-description-applied")
        assertEquals(1, statuses.count { it.startsWith("Android WebRTC answer applied.") })
        // Hardware verification is expected only once a remote candidate lets ICE connect.
        remoteCandidate()
        val verification = awaitSignal("HardwareH264Verification")
        assertTrue(verification.toString(), verification.getBoolean("verified"))
        assertEquals("video/H264", verification.getString("codecMimeType"))
    }

    @Test
    fun remoteCandidatesBeforeTheAnswerAreQueuedUntilItIsApplied() {
        val offer = offer()
        // Text that is not JSON gives an error signal.
        sender.handleSignal(TECH, "IceCandidate", "not json")
        assertEquals("remote-ice-parse-failed", awaitSignal("Error").getString("code"))
        remoteCandidate()
        // Before an answer, the candidate is held and not added.
        assertEquals(0, remoteCandidatesAdded())
        answer(offer)
        assertTrue(runUntil { remoteCandidatesAdded() == 1 })
    }

    @Test
    fun dataChannelSendsItsHelloOnceIceConnects() {
        // The hello is checked in the log tagged DataChannel, since it sends no broker signal.
        answer(offer())
        awaitStatus("Android WebRTC answer applied.")
        remoteCandidate()
        assertTrue(runUntil { ShadowLog.getLogsForTag("DataChannel").any { it.msg.contains("remoteviewer.webrtc.datachannel.hello.v1") } })
    }

    @Test
    fun pingIsAnsweredAndAnUnknownActionIsAnError() {
        // The upper-case PING still gets a Pong.
        sender.handleSignal(TECH, "PING", "")
        sender.handleSignal(TECH, "Reboot", "")
        assertEquals(listOf("Pong", "Error"), actions())
        assertEquals("unsupported-webrtc-action", payloads("Error").single().getString("code"))
    }

    @Test
    fun closeAndViewerStopEndTheirSessions() {
        val closed = offer("tech1")
        val stopped = offer("tech2")
        sender.handleSignal("tech1", "Close", "{}")
        sender.screenStopRequested("tech2")
        // The viewer stop sends Close to tech2 alone.
        assertEquals("viewer-stop", payloads("Close", "tech2").single().getString("reason"))
        answer(closed, "tech1")
        answer(stopped, "tech2")
        runUntil(300) { false }
        // An answer for an ended session is expected to be dropped silently, with not even a
        // stale-answer status.
        assertTrue(statuses.toString(), statuses.none { it.contains("Answer") || it.contains("answer") })
    }

    @Test
    fun encoderPressureSwitchesToMotionAndReturnsToStableAfterTheHold() {
        val display = shadowOf(ShadowDisplay.getDefaultDisplay())
        // At 120 Hz the encoder is expected to fall behind.
        display.setRefreshRate(120f)
        sender.startCapture()
        awaitStatus("High encoder pressure detected. Temporarily reduced H.264 resolution and bitrate.")
        // Pressure that lasts past one hold keeps MOTION; the return comes once it has stopped.
        assertFalse(runUntil(2500) { statuses.any { it.startsWith("Returned") } })
        // Once the pressure ends at 60 Hz, the sender is expected to return to stable.
        display.setRefreshRate(60f)
        awaitStatus("Returned Android H.264 sender to stable resolution and bitrate.")
    }

    @Test
    fun stoppedProjectionOrCloseAllTearsDownAndCaptureCanStartAgain() {
        offer()
        projection.stop()
        // The teardown ends the capture thread.
        assertTrue(runUntil { Thread.getAllStackTraces().keys.none { it.name == "RemoteViewer-ScreenCapture" } })
        // Once the projection stops, the sender is back to its state before capture.
        sender.handleSignal(TECH, "ReceiverCapabilities", CAPABILITIES)
        assertEquals("android-webrtc-not-ready", awaitSignal("Error").getString("code"))
        offer()
        assertEquals(2, statuses.count { it.startsWith("Android native WebRTC capture started") })
        sender.closeAll("app-closed")
        // closeAll has the same effect as a stopped projection, so this brings the second
        // not-ready error.
        sender.handleSignal(TECH, "ReceiverCapabilities", CAPABILITIES)
        assertEquals(2, payloads("Error").count { it.getString("code") == "android-webrtc-not-ready" })
    }

    @Test
    fun receiverCapabilitiesKeepStunAndTurnServersFromAllThreeLists() {
        // The three lists are merged. A scheme is matched in any case, and only stun, turn and
        // turns URLs are kept. An entry with no URL left, like the ftp one, is dropped, and "urls"
        // wins over "url" when both are present.
        val parsed = RVWebRTCScreenSender.RVWebRTCReceiverCapabilities.parse("""{
            "ice": {"iceServers": [{"urls": ["STUN:a.example", "https://x.example"], "username": "u", "credential": "c", "password": "p"}]},
            "relayConfig": {"enabled": true, "iceServers": [{"url": "turns:b.example:5349", "password": "p"}]},
            "iceServers": [{"urls": "ftp://c.example"}, {"url": "turn:d.example", "urls": "stun:e.example"}]}""")
        assertTrue(parsed.turnReady)
        assertEquals(listOf(listOf("STUN:a.example"), listOf("turns:b.example:5349"), listOf("stun:e.example")), parsed.iceServers.map { it.urls })
        // credential wins over password, password is used when there is no credential, and neither
        // gives "".
        assertEquals(listOf("c", "p", ""), parsed.iceServers.map { it.password })
    }

    @Test
    fun h264OnlyOfferCheckRejectsAnythingButOneSafeH264WithItsRtx() {
        val head = "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF "
        val h264 = "a=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1;profile-level-id=42e01f\r\n"
        val check = RVWebRTCScreenSender.RVWebRTCSdp::isH264OnlyVideoOffer
        // One H.264 type with packetization-mode 1, plus an rtx whose apt points to it, is the
        // only shape accepted.
        assertTrue(check(head + "96 97\r\n" + h264 + "a=rtpmap:97 rtx/90000\r\na=fmtp:97 apt=96\r\n"))
        assertFalse("rtx for a type not offered", check(head + "96 97\r\n" + h264 + "a=rtpmap:97 rtx/90000\r\na=fmtp:97 apt=100\r\n"))
        assertFalse("second H.264", check(head + "96 98\r\n" + h264 + "a=rtpmap:98 H264/90000\r\na=fmtp:98 packetization-mode=1;profile-level-id=42e01f\r\n"))
        assertFalse("other codec", check(head + "96 100\r\n" + h264 + "a=rtpmap:100 VP8/90000\r\n"))
        assertFalse("no fmtp", check(head + "96\r\na=rtpmap:96 H264/90000\r\n"))
    }

    @Test
    fun codecFilterPrefers42e029AmongSafeH264() {
        fun codec(name: String, profile: String, mode: String = "1") =
            RtpCapabilities.CodecCapability(name, mapOf("profile-level-id" to profile, "packetization-mode" to mode))
        val filter = RVWebRTCScreenSender.RVH264CodecFilter
        val profiles = { codecs: List<RtpCapabilities.CodecCapability> -> filter.browserSafeRtpH264(codecs).map { it.parameters["profile-level-id"] } }
        // VP8 is dropped, 42e01f loses to the 42e029 present, and mode 0 is dropped, which leaves
        // 42E029 with its own case.
        assertEquals(listOf("42E029"), profiles(listOf(codec("VP8", "42e029"), codec("H264", "42e01f"), codec("H264", "42e029", "0"), codec("H264", "42E029"))))
        // 640c1f is dropped, so with no 42e029 present, 42e01f is used.
        assertEquals(listOf("42e01f"), profiles(listOf(codec("H264", "640c1f"), codec("H264", "42e01f"))))
        assertEquals(emptyList<String>(), profiles(listOf(codec("H264", "640c1f"))))
    }

    @Test
    fun chooseSafeSizeKeepsTheAspectWithinTheMacroblockLimit() {
        // The long side is capped at 1920 and each side is a multiple of 16: 1080x2400 scales to
        // 864x1920, and 1233x2673 scales to about 885, rounded down to 880.
        val size = { width: Int, height: Int -> RVWebRTCScreenSender.chooseSafeSize(width, height, 1920).let { "${it.width}x${it.height}" } }
        assertEquals("864x1920", size(1080, 2400))
        assertEquals("1920x864", size(2400, 1080))
        // 1440x1440 is 90x90 = 8100 macroblocks, within H.264 level 4.1's 8192; 1456 would give
        // 8281.
        assertEquals("1440x1440", size(2000, 2000))
        // A zero side still gives the smallest 16x16 frame.
        assertEquals("16x16", size(0, 5))
    }

    @Test
    fun statsClassifyTheOutboundH264EncoderAsHardwareOrSoftware() {
        val status = { mimeType: String, members: Map<String, Any> ->
            val outbound = mapOf("kind" to "video", "codecId" to "c") + members
            val report = RTCStatsReport(mapOf("c" to RTCStats("codec", "c", mapOf("mimeType" to mimeType)), "o" to RTCStats("outbound-rtp", "o", outbound)))
            RVWebRTCScreenSender.RVWebRTCSession.RVAndroidHardwareH264VerificationResult.fromStatsReport(report).status
        }
        // Each case changes one field: the encoder's name, a software mention, the power-efficient
        // flag, or a missing or wrong codec.
        assertEquals("verified-hardware-h264-encoder-implementation", status("video/H264", mapOf("encoderImplementation" to "c2.qti.avc.encoder")))
        assertEquals("not-verified-software-encoder-reported", status("video/H264", mapOf("encoderImplementation" to "MediaCodec software fallback")))
        assertEquals("verified-hardware-h264-power-efficient-encoder", status("video/H264", mapOf("encoderImplementation" to "vendor-avc", "powerEfficientEncoder" to 1)))
        assertEquals("not-verified-encoder-implementation-unclassified", status("video/H264", mapOf("encoderImplementation" to "vendor-avc")))
        assertEquals("not-verified-h264-stats-missing-encoder-fields", status("video/H264", emptyMap()))
        assertEquals("not-verified-no-h264-codec-stat", status("video/VP8", mapOf("encoderImplementation" to "c2.qti.vp8.encoder")))
        assertEquals("not-verified-no-outbound-video-rtp-stat",
            RVWebRTCScreenSender.RVWebRTCSession.RVAndroidHardwareH264VerificationResult.fromStatsReport(RTCStatsReport(emptyMap())).status)
    }

    companion object {
        private const val TECH = "tech1"
        /**
         * One server holds both a STUN and a TURN URL; the TURN URL is what brings the relay
         * candidate.
         */
        private const val CAPABILITIES =
            """{"iceServers":[{"urls":["stun:stun.relay.example:3478","turn:turn.relay.example:3478?transport=udp"],"username":"user","credential":"secret"}]}"""
    }
}
