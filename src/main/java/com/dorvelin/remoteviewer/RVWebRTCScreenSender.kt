package com.dorvelin.remoteviewer

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.os.SystemClock
import android.util.Log
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.EglBase
import org.webrtc.HardwareVideoEncoderFactory
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport
import org.webrtc.RtpCapabilities
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoEncoder
import org.webrtc.VideoEncoderFactory
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * sendSignal carries every outgoing message as (technicianId, action, JSON payload), and the
 * public methods call it while holding lock. onStatusChanged receives human-readable progress, and
 * every call in this class passes canRetry=false. projectionIntent goes to the screen capturer.
 * sourceWidth and sourceHeight only feed chooseSafeSize.
 */
internal class RVWebRTCScreenSender(
    private val appContext: Context,
    private val projectionIntent: Intent,
    private val sourceWidth: Int,
    private val sourceHeight: Int,
    private val sendSignal: (technicianId: String, action: String, payload: String) -> Unit,
    private val onStatusChanged: (message: String, canRetry: Boolean) -> Unit
) {
    /**
     * Guards sessions, the pipeline fields, activeProfile and motionUntilMs. Every public method
     * takes it, and so do applyMotionProfile on the frame-delivery thread and
     * maybeReturnToStableProfile on the profile-return thread.
     */
    private val lock = Any()
    /**
     * Holds one session per trimmed technician id, and insertion order sets the order in which
     * profile changes reach sessions. A new ReceiverCapabilities for the same id closes the
     * existing entry and replaces it.
     */
    private val sessions = linkedMapOf<String, RVWebRTCSession>()

    /**
     * These pipeline objects are created by startCapture and nulled by closeAll.
     * handleReceiverCapabilitiesLocked reads a null factory or track as capture not started.
     */
    private var eglBase: EglBase? = null
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var screenCapturer: ScreenCapturerAndroid? = null
    private var videoProcessor: PacingVideoProcessor? = null

    /**
     * Set only after capturer.startCapture returns and cleared by closeAll. It stops a second
     * startCapture, and viewers receive it as nativeWebRTCReady and captureStarted.
     */
    @Volatile
    private var captureStarted = false
    /**
     * Computed once from the source dimensions, and nothing in the class reassigns them. Both
     * long-edge targets are 1920, so the two sizes come out equal and the profiles differ only in
     * bitrate. For a 1080x2400 portrait source both are 864x1920 with 6480 macroblocks.
     */
    private var stableSize = chooseSafeSize(sourceWidth, sourceHeight, TARGET_LONG_EDGE_STABLE)
    private var motionSize = chooseSafeSize(sourceWidth, sourceHeight, TARGET_LONG_EDGE_MOTION)
    /**
     * The profile that the video source and every session currently use. It starts stable, only
     * applyMotionProfile and maybeReturnToStableProfile change it, and closeAll does not reset it.
     */
    private var activeProfile = VideoProfile.stable(stableSize)
    /**
     * An elapsedRealtime deadline before which the motion profile must stay. Every pressure event
     * moves it to MOTION_HOLD_MS past that moment.
     */
    private var motionUntilMs = 0L

    /**
     * Builds the shared pipeline, and returns at once if capture is already running. Order matters
     * here: the factory needs the EGL context for its codec factories, the source must exist
     * before the processor and track attach to it, and the capturer must be initialised with the
     * texture helper and the source's capturer observer before startCapture.
     */
    fun startCapture() {
        synchronized(lock) {
            if (captureStarted) {
                return
            }

            // Runs the process-wide PeerConnectionFactory.initialize once. Later calls skip it,
            // including calls after closeAll.
            ensureFactoryInitialized(appContext)

            // One EGL context is shared by the encoder factory, the decoder factory and the
            // capture texture helper. closeAll releases it last, after everything built on it.
            val nextEglBase = EglBase.create()
            eglBase = nextEglBase

            // HardwareVideoEncoderFactory is built with the Intel VP8 encoder off and H.264 high
            // profile on. The wrapper then advertises only the single codec RVH264CodecFilter
            // picks and refuses to create encoders for anything else.
            val encoderFactory = RVH264OnlyVideoEncoderFactory(HardwareVideoEncoderFactory(
                nextEglBase.eglBaseContext,
                false,
                true
            ))
            val decoderFactory = DefaultVideoDecoderFactory(nextEglBase.eglBaseContext)

            val options = PeerConnectionFactory.Options()
            val factory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory()
            peerConnectionFactory = factory

            // true marks the source as a screencast source.
            val source = factory.createVideoSource(true)
            videoSource = source

            // Paces frames to DESIRED_FPS before they reach the encoder. Both callbacks run on the
            // thread that delivers captured frames. onFrameSubmitted reports the first frame and
            // logs frames above the level 4.1 macroblock limit, and onEncoderPressure switches to
            // the motion profile, which takes lock.
            val processor = PacingVideoProcessor(
                targetFps = DESIRED_FPS,
                onFrameSubmitted = { width, height, firstFrame ->
                    if (firstFrame) {
                        onStatusChanged("Native Android WebRTC frames are entering the H.264 encoder.", false)
                    }

                    if (width > 0 && height > 0) {
                        // Counts rounded-up 16x16 blocks. A 1920x1080 frame gives 120x68 = 8160
                        // and passes silently, while 2048x1152 would give 128x72 = 9216 and be
                        // logged.
                        val macroblocks = macroblockCount(width, height)
                        if (macroblocks > MAX_H264_LEVEL_41_MACROBLOCKS_PER_FRAME) {
                            Log.e(TAG, "Illegal H264 frame size width=$width height=$height macroblocks=$macroblocks")
                        }
                    }
                },
                onEncoderPressure = {
                    applyMotionProfile()
                }
            )
            videoProcessor = processor
            source.setVideoProcessor(processor)
            // videoSource was assigned above, so the profile reaches the source before capture
            // starts and the first frames already use its size and rate.
            applyVideoSourceProfile(activeProfile)

            // This one track, with id VIDEO_TRACK_ID, is shared by the transceivers of all
            // sessions.
            val track = factory.createVideoTrack(VIDEO_TRACK_ID, source).apply {
                setEnabled(true)
            }
            videoTrack = track

            val helper = SurfaceTextureHelper.create(
                "RemoteViewer-ScreenCapture",
                nextEglBase.eglBaseContext
            )
            surfaceTextureHelper = helper

            // When the projection stops, MediaProjection.Callback.onStop calls closeAll, which
            // tears down the whole pipeline and every session.
            val capturer = ScreenCapturerAndroid(
                projectionIntent,
                object : MediaProjection.Callback() {
                    override fun onStop() {
                        closeAll("media-projection-stopped")
                    }
                }
            )
            screenCapturer = capturer
            capturer.initialize(helper, appContext, source.capturerObserver)
            // Capture size and fps come from activeProfile. closeAll does not reset activeProfile,
            // so a restart resumes with whichever profile was last active.
            capturer.startCapture(activeProfile.size.width, activeProfile.size.height, activeProfile.fps)
            captureStarted = true
            onStatusChanged(
                "Android native WebRTC capture started at ${activeProfile.size.width}x${activeProfile.size.height}.",
                false
            )
        }
    }

    /**
     * Answers a viewer's start request with ClientCapabilities (reason StartScreens) and
     * NativeTransportPending only. No session or offer exists until ReceiverCapabilities arrives
     * through handleSignal. Blank ids are ignored.
     */
    fun screenStartRequested(technicianId: String) {
        val id = technicianId.trim()
        if (id.isEmpty()) {
            return
        }

        synchronized(lock) {
            sendClientCapabilitiesLocked(id, "StartScreens")
            sendNativeTransportPendingLocked(id)
        }
    }

    /**
     * Closes and forgets this viewer's session if there is one. It always sends Close with reason
     * viewer-stop, even when no session existed.
     */
    fun screenStopRequested(technicianId: String) {
        val id = technicianId.trim()
        if (id.isEmpty()) {
            return
        }

        synchronized(lock) {
            sessions.remove(id)?.close("viewer-stop")
            sendSignal(id, "Close", closePayload("viewer-stop"))
        }
    }

    /**
     * Dispatches one inbound signal by action name, compared after trimming and lower-casing with
     * Locale.US, so Answer and ANSWER both match. Answer and candidate signals for an id with no
     * session are dropped silently, and any unknown action gets an Error reply that names it. The
     * whole dispatch runs under lock, but the peer connection observer callbacks that these calls
     * start do not take lock.
     */
    fun handleSignal(technicianId: String, action: String, payload: String) {
        val id = technicianId.trim()
        val act = action.trim()
        if (id.isEmpty() || act.isEmpty()) {
            return
        }

        synchronized(lock) {
            when (act.lowercase(Locale.US)) {
                "receivercapabilities" -> handleReceiverCapabilitiesLocked(id, payload)
                "answer" -> sessions[id]?.applyAnswer(payload)
                "candidate", "icecandidate" -> sessions[id]?.addRemoteIceCandidate(payload)
                "close" -> {
                    // A remote close only closes the local session; unlike screenStopRequested, it
                    // sends no Close back.
                    sessions.remove(id)?.close("remote-close")
                }
                "ping" -> {
                    // Ping gets a Pong even when no session exists for the id.
                    sendSignal(id, "Pong", pongPayload())
                }
                else -> {
                    sendSignal(
                        id,
                        "Error",
                        errorPayload("unsupported-webrtc-action", "Unsupported Android WebRTC action: $act")
                    )
                }
            }
        }
    }

    /**
     * Tears down in two phases. Under lock, every field is copied to a local and nulled, so any
     * later call sees capture as stopped at once. Then, with the lock released, objects are
     * released in dependency order: sessions, whose peer connections came from the factory, go
     * first, and the EGL context goes last. A second call finds only nulls and does nothing.
     */
    fun closeAll(reason: String) {
        val oldSessions: List<RVWebRTCSession>
        val oldCapturer: ScreenCapturerAndroid?
        val oldProcessor: PacingVideoProcessor?
        val oldTrack: VideoTrack?
        val oldSource: VideoSource?
        val oldHelper: SurfaceTextureHelper?
        val oldFactory: PeerConnectionFactory?
        val oldEglBase: EglBase?

        synchronized(lock) {
            oldSessions = sessions.values.toList()
            sessions.clear()

            oldCapturer = screenCapturer
            screenCapturer = null

            oldProcessor = videoProcessor
            videoProcessor = null

            oldTrack = videoTrack
            videoTrack = null

            oldSource = videoSource
            videoSource = null

            oldHelper = surfaceTextureHelper
            surfaceTextureHelper = null

            oldFactory = peerConnectionFactory
            peerConnectionFactory = null

            oldEglBase = eglBase
            eglBase = null

            captureStarted = false
        }

        // Runs outside the lock, so none of these release calls holds lock, which
        // applyMotionProfile also takes from the frame thread. Each step sits in its own
        // runCatching, so one throwing release does not skip the steps after it.
        for (session in oldSessions) {
            runCatching { session.close(reason) }
        }
        runCatching { oldCapturer?.stopCapture() }
        runCatching { oldCapturer?.dispose() }
        // The processor is detached from the source before it is disposed, and its disposed flag
        // makes any frame already in flight return early.
        runCatching { oldSource?.setVideoProcessor(null) }
        runCatching { oldProcessor?.dispose() }
        runCatching { oldTrack?.dispose() }
        runCatching { oldSource?.dispose() }
        runCatching { oldHelper?.dispose() }
        runCatching { oldFactory?.dispose() }
        runCatching { oldEglBase?.release() }
    }

    /**
     * Creates the session for a viewer once its capabilities arrive. It needs at least one ICE
     * server with a stun, stuns, turn or turns URL and a started capture; otherwise it replies
     * with an Error and leaves any existing session alone. On success it closes the previous
     * session for the id, sends capabilities and NativeTransportPending again, and starts the new
     * session with the current activeProfile. A session opened during motion therefore starts with
     * the motion bitrate.
     */
    private fun handleReceiverCapabilitiesLocked(technicianId: String, payload: String) {
        val parsed = RVWebRTCReceiverCapabilities.parse(payload)
        if (parsed.iceServers.isEmpty()) {
            sendSignal(
                technicianId,
                "Error",
                errorPayload("ice-servers-missing", "ReceiverCapabilities did not include at least one usable STUN or TURN server.")
            )
            return
        }

        val factory = peerConnectionFactory
        val track = videoTrack
        if (factory == null || track == null) {
            sendSignal(technicianId, "Error", errorPayload("android-webrtc-not-ready", "Android WebRTC capture has not been started."))
            return
        }

        sessions.remove(technicianId)?.close("replaced-by-new-receiver-capabilities")
        sendClientCapabilitiesLocked(technicianId, "ReceiverCapabilities")
        sendNativeTransportPendingLocked(technicianId)

        val session = RVWebRTCSession(
            technicianId = technicianId,
            factory = factory,
            videoTrack = track,
            iceServers = parsed.iceServers,
            initialProfile = activeProfile,
            sendSignal = sendSignal,
            onStatusChanged = onStatusChanged
        )
        sessions[technicianId] = session
        session.startOffer()
    }

    /**
     * Describes this sender to the viewer: send-only H.264 video with no JPEG or canvas fallback,
     * the level 4.1 limit, DESIRED_FPS, and the stable and motion sizes with their macroblock
     * counts. nativeWebRTCReady mirrors captureStarted, so a StartScreens reply sent before
     * startCapture reports false. Both callers hold lock.
     */
    private fun sendClientCapabilitiesLocked(technicianId: String, reason: String) {
        val payload = JSONObject()
            .put("schema", "remoteviewer.webrtc.capabilities.v1")
            .put("role", "sender")
            .put("endpoint", "android-native-h264-only")
            .put("reason", reason)
            .put("transport", "webrtc")
            .put("screenTransportMode", "webrtc-h264-only")
            .put("nativeWebRTCReady", captureStarted)
            .put("h264Required", true)
            .put("h264Only", true)
            .put("hardwareH264SenderRequired", true)
            .put("jpegFallbackSupported", false)
            .put("canvasFallbackSupported", false)
            .put(
                "media",
                JSONObject()
                    .put("sendVideo", true)
                    .put("sendAudio", false)
                    .put("receiveVideo", false)
                    .put("receiveAudio", false)
                    .put("turnRelayRequired", true)
            )
            .put(
                "video",
                JSONObject()
                    .put("codec", "H264")
                    .put("packetizationMode", "1")
                    .put("preferredProfileLevelId", "42e029")
                    .put("maxMacroblocksPerFrame", MAX_H264_LEVEL_41_MACROBLOCKS_PER_FRAME)
                    .put("stableWidth", stableSize.width)
                    .put("stableHeight", stableSize.height)
                    .put("stableMacroblocks", stableSize.macroblocks)
                    .put("motionWidth", motionSize.width)
                    .put("motionHeight", motionSize.height)
                    .put("motionMacroblocks", motionSize.macroblocks)
                    .put("fps", DESIRED_FPS)
            )
            .put(
                "signalling",
                JSONObject()
                    .put("transport", "existing-broker-control")
                    .put("command", "WebRTC")
            )
            .put(
                "dataChannel",
                JSONObject()
                    .put("brokerDataSocketRegistered", true)
                    .put("webrtcDataChannelCreatedBeforeOffer", true)
                    .put("label", DATA_CHANNEL_LABEL)
            )
            .toString()

        sendSignal(technicianId, "ClientCapabilities", payload)
    }

    /**
     * Sends a status snapshot with captureStarted and a wall-clock timestamp in milliseconds. It
     * always goes out right after ClientCapabilities, on both the start-request path and the
     * receiver-capabilities path.
     */
    private fun sendNativeTransportPendingLocked(technicianId: String) {
        val payload = JSONObject()
            .put("schema", "remoteviewer.webrtc.native_transport_pending.v1")
            .put("endpoint", "android-native-h264-only")
            .put("captureStarted", captureStarted)
            .put("codec", "H264")
            .put("hardwareEncoder", true)
            .put("jpegPathRemoved", true)
            .put("timestampMs", System.currentTimeMillis())
            .toString()
        sendSignal(technicianId, "NativeTransportPending", payload)
    }

    /**
     * Every call moves motionUntilMs to now + 1000 ms. Only the call that switches from STABLE to
     * MOTION updates the source and the sessions and starts the return thread. For example,
     * pressure at t=0 sets the deadline to 1000 and starts the thread, and pressure at t=600 only
     * moves the deadline to 1600. The thread wakes at 1000, learns 600 ms remain, sleeps again,
     * and switches back at 1600.
     */
    private fun applyMotionProfile() {
        synchronized(lock) {
            motionUntilMs = SystemClock.elapsedRealtime() + MOTION_HOLD_MS
            if (activeProfile.kind == VideoProfileKind.MOTION) {
                return
            }

            activeProfile = VideoProfile.motion(motionSize)
            applyVideoSourceProfile(activeProfile)
            for (session in sessions.values) {
                session.applyProfile(activeProfile)
            }

            onStatusChanged("High encoder pressure detected. Temporarily reduced H.264 resolution and bitrate.", false)
            // The return thread is started only on the switch into MOTION. Later pressure calls
            // only move the deadline, and the thread waits again until it has passed.
            Thread {
                var waitMs = MOTION_HOLD_MS
                while (waitMs > 0L) {
                    Thread.sleep(waitMs)
                    waitMs = maybeReturnToStableProfile()
                }
            }.apply {
                isDaemon = true
                name = "RemoteViewer-H264ProfileReturn"
                start()
            }
        }
    }

    // Returns how long the return thread must still wait: the rest of the hold when pressure
    // arrived during it and moved the deadline past now, else 0.
    private fun maybeReturnToStableProfile(): Long {
        synchronized(lock) {
            val now = SystemClock.elapsedRealtime()
            if (now < motionUntilMs) {
                return motionUntilMs - now
            }
            if (activeProfile.kind == VideoProfileKind.STABLE) {
                return 0L
            }

            activeProfile = VideoProfile.stable(stableSize)
            applyVideoSourceProfile(activeProfile)
            for (session in sessions.values) {
                session.applyProfile(activeProfile)
            }
            onStatusChanged("Returned Android H.264 sender to stable resolution and bitrate.", false)
            return 0L
        }
    }

    /**
     * Asks the source to scale and drop frames to the profile's size and fps, passing the same
     * size in both the landscape and portrait slots of adaptOutputFormat. It does nothing while no
     * source exists, before startCapture assigns one or after closeAll clears it.
     */
    private fun applyVideoSourceProfile(profile: VideoProfile) {
        val source = videoSource ?: return
        source.adaptOutputFormat(
            profile.size.width,
            profile.size.height,
            profile.size.width,
            profile.size.height,
            profile.fps
        )
    }

    /**
     * Only screenStopRequested sends this body, which holds the reason and a wall-clock timestamp
     * in milliseconds.
     */
    private fun closePayload(reason: String): String {
        return JSONObject()
            .put("schema", "remoteviewer.webrtc.close.v1")
            .put("reason", reason)
            .put("timestampMs", System.currentTimeMillis())
            .toString()
    }

    /**
     * The reply to Ping, carrying only the schema and the sender's wall-clock time in
     * milliseconds.
     */
    private fun pongPayload(): String {
        return JSONObject()
            .put("schema", "remoteviewer.webrtc.pong.v1")
            .put("timestampMs", System.currentTimeMillis())
            .toString()
    }

    /**
     * When chooseSafeSize builds it, width and height are multiples of 16 and macroblocks is the
     * exact 16x16 block count, so 864x1920 carries 54x120 = 6480.
     */
    data class VideoSize(
        val width: Int,
        val height: Int,
        val macroblocks: Int
    )

    /**
     * Records which factory built a profile. applyMotionProfile and maybeReturnToStableProfile
     * compare it to decide whether a switch is needed at all.
     */
    enum class VideoProfileKind {
        STABLE,
        MOTION
    }

    /**
     * Both kinds run at DESIRED_FPS. maxBitrateBps is 12,000,000 for stable and 16,000,000 for
     * motion, and RVWebRTCSession.applyProfile writes it into each RTP encoding.
     */
    data class VideoProfile(
        val kind: VideoProfileKind,
        val size: VideoSize,
        val fps: Int,
        val maxBitrateBps: Int
    ) {
        companion object {
            fun stable(size: VideoSize): VideoProfile = VideoProfile(
                VideoProfileKind.STABLE,
                size,
                DESIRED_FPS,
                MAX_STABLE_BITRATE_BPS
            )

            fun motion(size: VideoSize): VideoProfile = VideoProfile(
                VideoProfileKind.MOTION,
                size,
                DESIRED_FPS,
                MAX_MOTION_BITRATE_BPS
            )
        }
    }

    /**
     * One H.264 test is shared by the encoder factory wrapper (VideoCodecInfo) and the transceiver
     * codec preferences (RTP codec capabilities). The name must be H264, packetization-mode must
     * be 1, and profile-level-id must start with 42. Both selectors return at most one codec, so
     * the encoder factory and the offer each carry a single H.264 entry.
     */
    object RVH264CodecFilter {
        // Picks a single browser-safe H.264 codec, preferring profile-level-id 42e029.
        fun browserSafeRtpH264(codecs: List<RtpCapabilities.CodecCapability>): List<RtpCapabilities.CodecCapability> {
            // Entries with profile-level-id 42e01f and 42e029, both in mode 1, yield only the
            // 42e029 entry. With 42e01f alone, that entry is kept as the fallback. A list holding
            // only VP8 and mode-0 H264 yields an empty list, which applyH264OnlyCodecPreferences
            // turns into an h264-codec-not-available Error.
            val preferred = codecs.filter {
                isBrowserSafeRtpH264Codec(it) && profileLevelId(it.parameters).equals("42e029", ignoreCase = true)
            }
            if (preferred.isNotEmpty()) {
                return listOf(preferred.first())
            }

            val fallback = codecs.filter { isBrowserSafeRtpH264Codec(it) }
            if (fallback.isNotEmpty()) {
                return listOf(fallback.first())
            }

            return emptyList()
        }

        /**
         * Makes the same choice as browserSafeRtpH264, for VideoCodecInfo arrays. It filters both
         * supportedCodecs and implementations of the wrapped factory, so an empty array means the
         * wrapper offers no encoder.
         */
        fun browserSafeVideoCodecInfo(codecs: Array<VideoCodecInfo>): Array<VideoCodecInfo> {
            val preferred = codecs.filter {
                isBrowserSafeVideoCodecInfo(it) && profileLevelId(it.params).equals("42e029", ignoreCase = true)
            }
            if (preferred.isNotEmpty()) {
                return arrayOf(preferred.first())
            }

            val fallback = codecs.filter { isBrowserSafeVideoCodecInfo(it) }
            if (fallback.isNotEmpty()) {
                return arrayOf(fallback.first())
            }

            return emptyArray()
        }

        /**
         * Also gates createEncoder, so an encoder is only built for info that passes the same
         * test.
         */
        fun isBrowserSafeVideoCodecInfo(codec: VideoCodecInfo): Boolean {
            return isH264(codec.name) &&
                packetizationMode(codec.params) == "1" &&
                profileLevelId(codec.params).startsWith("42")
        }

        private fun isBrowserSafeRtpH264Codec(codec: RtpCapabilities.CodecCapability): Boolean {
            return isH264(codec.name) &&
                packetizationMode(codec.parameters) == "1" &&
                profileLevelId(codec.parameters).startsWith("42")
        }

        /**
         * A null name gives false, and surrounding whitespace is ignored, so " h264 " gives true.
         */
        private fun isH264(codecName: String?): Boolean {
            return codecName?.trim()?.equals("H264", ignoreCase = true) == true
        }

        private fun packetizationMode(parameters: Map<String, String>?): String {
            return normalizedParameter(parameters, "packetization-mode", "packetizationMode")
        }

        private fun profileLevelId(parameters: Map<String, String>?): String {
            return normalizedParameter(parameters, "profile-level-id", "profileLevelId")
        }

        // Exact key match first, then a case-insensitive key match.
        private fun normalizedParameter(parameters: Map<String, String>?, vararg names: String): String {
            // Names are tried in the order given, and blank values are skipped. The result is
            // trimmed and lower-cased, and a null map or no match gives an empty string, which
            // fails both the == "1" test and the startsWith("42") test. For example,
            // {Profile-Level-Id= 42E01F } misses both exact names, matches in the scan, and
            // returns 42e01f.
            if (parameters == null) {
                return ""
            }

            for (name in names) {
                val value = parameters[name]
                if (value != null && value.isNotBlank()) {
                    return value.trim().lowercase(Locale.US)
                }
            }

            for ((key, value) in parameters) {
                if (value.isBlank()) {
                    continue
                }
                for (name in names) {
                    if (key.equals(name, ignoreCase = true)) {
                        return value.trim().lowercase(Locale.US)
                    }
                }
            }

            return ""
        }
    }

    /**
     * Forwards to the wrapped hardware factory but narrows what it advertises and creates to the
     * one codec RVH264CodecFilter picks. createEncoder returns null for any other info, and the
     * encoder selector passes through unchanged.
     */
    private class RVH264OnlyVideoEncoderFactory(
        private val wrapped: VideoEncoderFactory
    ) : VideoEncoderFactory {
        override fun createEncoder(info: VideoCodecInfo): VideoEncoder? {
            if (!RVH264CodecFilter.isBrowserSafeVideoCodecInfo(info)) {
                return null
            }
            return wrapped.createEncoder(info)
        }

        override fun getSupportedCodecs(): Array<VideoCodecInfo> {
            return RVH264CodecFilter.browserSafeVideoCodecInfo(wrapped.supportedCodecs)
        }

        override fun getImplementations(): Array<VideoCodecInfo> {
            return RVH264CodecFilter.browserSafeVideoCodecInfo(wrapped.implementations)
        }

        override fun getEncoderSelector(): VideoEncoderFactory.VideoEncoderSelector? {
            return wrapped.encoderSelector
        }
    }

    // Limits frames reaching the encoder to the target rate; sustained dropping signals encoder pressure.
    private class PacingVideoProcessor(
        private val targetFps: Int,
        private val onFrameSubmitted: (width: Int, height: Int, firstFrame: Boolean) -> Unit,
        private val onEncoderPressure: () -> Unit
    ) : VideoProcessor {
        /**
         * Uses integer division, so 60 fps gives 16 ms rather than 16.67, and frames spaced 16.67
         * ms apart all pass. A targetFps of zero or below turns pacing off: no frame is dropped
         * and onEncoderPressure never fires.
         */
        private val minFrameIntervalMs = if (targetFps > 0) 1000L / targetFps else 0L

        @Volatile
        private var sink: VideoSink? = null

        @Volatile
        private var disposed = false

        /**
         * A value of 0 means no frame has been delivered yet, so the first frame always passes the
         * interval test.
         */
        private var lastDeliveredFrameAtMs = 0L
        private var submittedFrameCount = 0L
        private var droppedFrameCount = 0L

        override fun setSink(sink: VideoSink?) {
            this.sink = sink
        }

        /**
         * The counters restart on every capture start and stop, so the next submitted frame is
         * reported as the first again.
         */
        override fun onCapturerStarted(success: Boolean) {
            lastDeliveredFrameAtMs = 0L
            submittedFrameCount = 0L
            droppedFrameCount = 0L
        }

        override fun onCapturerStopped() {
            lastDeliveredFrameAtMs = 0L
            submittedFrameCount = 0L
            droppedFrameCount = 0L
        }

        /**
         * A frame that arrives less than minFrameIntervalMs after the last delivered frame is
         * dropped and counted. For example, at 60 fps with frames every 8 ms from t=1000: 1000
         * passes, 1008 is dropped (8 < 16), and 1016 passes (16 is not < 16). Every other frame
         * drops, and the 30th drop comes at t=1472. Only delivered frames advance
         * lastDeliveredFrameAtMs, and onFrameSubmitted runs before the sink sees the frame.
         */
        override fun onFrameCaptured(frame: VideoFrame) {
            if (disposed) {
                return
            }

            val targetSink = sink ?: return

            if (minFrameIntervalMs > 0L) {
                val now = SystemClock.elapsedRealtime()
                if (lastDeliveredFrameAtMs != 0L && now - lastDeliveredFrameAtMs < minFrameIntervalMs) {
                    // droppedFrameCount is cumulative until the next start, stop or dispose, so
                    // pressure fires on every 30th drop however far apart the drops are.
                    droppedFrameCount++
                    if (droppedFrameCount % 30L == 0L) {
                        onEncoderPressure()
                    }
                    return
                }
                lastDeliveredFrameAtMs = now
            }

            submittedFrameCount++
            onFrameSubmitted(frame.rotatedWidth, frame.rotatedHeight, submittedFrameCount == 1L)
            targetSink.onFrame(frame)
        }

        /**
         * Marks the processor dead and drops its sink. closeAll calls this after detaching the
         * processor from the source.
         */
        fun dispose() {
            disposed = true
            sink = null
            lastDeliveredFrameAtMs = 0L
            submittedFrameCount = 0L
            droppedFrameCount = 0L
        }
    }

    /**
     * Reads the viewer's ReceiverCapabilities JSON. Malformed JSON counts as an empty object,
     * which gives turnReady=false and no ICE servers, so handleReceiverCapabilitiesLocked replies
     * ice-servers-missing.
     */
    object RVWebRTCReceiverCapabilities {
        fun parse(payload: String): Parsed {
            val root = runCatching { JSONObject(payload) }.getOrElse { JSONObject() }
            val media = root.optJSONObject("media")
            val relayConfig = root.optJSONObject("relayConfig")
            val ice = root.optJSONObject("ice")

            // The first key present wins: media.turnConfigReady, then relayConfig.enabled, then
            // the root turnReady. A key that exists decides even when it is false, so
            // media.turnConfigReady=false together with relayConfig.enabled=true gives false.
            val turnReady = when {
                media != null && media.has("turnConfigReady") -> media.optBoolean("turnConfigReady", false)
                relayConfig != null && relayConfig.has("enabled") -> relayConfig.optBoolean("enabled", false)
                root.has("turnReady") -> root.optBoolean("turnReady", false)
                else -> false
            }

            // Servers from ice.iceServers, relayConfig.iceServers and the root iceServers are
            // appended in that order. A server listed in two places is added twice.
            val iceServers = ArrayList<PeerConnection.IceServer>()
            readIceServers(ice?.optJSONArray("iceServers"), iceServers)
            readIceServers(relayConfig?.optJSONArray("iceServers"), iceServers)
            readIceServers(root.optJSONArray("iceServers"), iceServers)
            return Parsed(turnReady, iceServers)
        }

        /**
         * Skips entries that are not objects, and entries with no stun:, stuns:, turn: or turns:
         * URL; schemes are compared case-insensitively. In a mixed list only the other schemes are
         * dropped, so a turn: URL next to an https: URL keeps just the turn: URL. credential falls
         * back to password, and an empty username or credential is left unset on the builder.
         */
        private fun readIceServers(array: JSONArray?, output: MutableList<PeerConnection.IceServer>) {
            if (array == null) {
                return
            }

            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val urls = readUrls(item).filter {
                    val lower = it.lowercase(Locale.US)
                    lower.startsWith("stun:") ||
                        lower.startsWith("stuns:") ||
                        lower.startsWith("turn:") ||
                        lower.startsWith("turns:")
                }
                if (urls.isEmpty()) {
                    continue
                }

                val username = item.optString("username", "")
                val credential = item.optString("credential", item.optString("password", ""))
                val builder = PeerConnection.IceServer.builder(urls)
                if (username.isNotEmpty()) {
                    builder.setUsername(username)
                }
                if (credential.isNotEmpty()) {
                    builder.setPassword(credential)
                }
                output.add(builder.createIceServer())
            }
        }

        // Accepts either "urls" or "url", as a single string or an array.
        private fun readUrls(item: JSONObject): List<String> {
            val urls = ArrayList<String>()
            // If urls is present but is neither an array nor a string, url is not consulted and
            // the list stays empty. Blank strings are dropped in both forms.
            val raw = item.opt("urls") ?: item.opt("url") ?: return urls

            if (raw is JSONArray) {
                for (i in 0 until raw.length()) {
                    val url = raw.optString(i, "").trim()
                    if (url.isNotEmpty()) {
                        urls.add(url)
                    }
                }
            } else if (raw is String) {
                val url = raw.trim()
                if (url.isNotEmpty()) {
                    urls.add(url)
                }
            }
            return urls
        }

        data class Parsed(
            val turnReady: Boolean,
            val iceServers: List<PeerConnection.IceServer>
        )
    }

    /**
     * SDP text helpers. They validate the local offer before setLocalDescription, and they
     * normalise the remote answer before setRemoteDescription and fingerprinting.
     */
    object RVWebRTCSdp {
        /**
         * Accepts CRLF, LF or bare CR line ends, trims each line, drops blank lines, and rejoins
         * with CRLF plus a final CRLF. For example, "v=0\n  s=- \n\n" becomes "v=0\r\ns=-\r\n".
         * The answer fingerprint is taken over this form, so answers that differ only in
         * whitespace or line ends fingerprint the same.
         */
        fun normalizedRemoteDescriptionSdp(sdp: String): String {
            return sdp.replace("\r\n", "\n")
                .replace("\r", "\n")
                .split("\n")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .joinToString("\r\n") + "\r\n"
        }

        /**
         * Looks for a trimmed line that starts with "m=video " including the space.
         */
        fun hasVideoMLine(sdp: String): Boolean {
            return normalizedLines(sdp).any { it.startsWith("m=video ") }
        }

        // True when the video m-section carries exactly one browser-safe H.264 payload, plus only RTX for it.
        fun isH264OnlyVideoOffer(sdp: String): Boolean {
            val section = videoSection(normalizedLines(sdp))
            if (section.isEmpty()) {
                return false
            }

            val mLine = section.firstOrNull { it.startsWith("m=video ") } ?: return false
            // Payload types are the m-line fields after the first three (media, port, protocol),
            // so "m=video 9 UDP/TLS/RTP/SAVPF 102 103" gives 102 and 103.
            val payloadTypes = mLine.split(" ")
                .drop(3)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            if (payloadTypes.isEmpty()) {
                return false
            }

            // Only lines inside the first video section are read. rtpmap keeps the upper-cased
            // encoding name per payload type, so "a=rtpmap:102 H264/90000" maps 102 to H264. fmtp
            // keeps lower-cased key/value pairs, so "a=fmtp:103 apt=102" maps 103 to {apt=102}.
            val rtpmap = HashMap<String, String>()
            val fmtp = HashMap<String, MutableMap<String, String>>()
            for (line in section) {
                if (line.startsWith("a=rtpmap:", ignoreCase = true)) {
                    val rest = line.substringAfter("a=rtpmap:", "")
                    val payloadType = rest.substringBefore(" ", "").trim()
                    val codec = rest.substringAfter(" ", "").substringBefore("/", "").trim().uppercase(Locale.US)
                    if (payloadType.isNotEmpty() && codec.isNotEmpty()) {
                        rtpmap[payloadType] = codec
                    }
                } else if (line.startsWith("a=fmtp:", ignoreCase = true)) {
                    val rest = line.substringAfter("a=fmtp:", "")
                    val payloadType = rest.substringBefore(" ", "").trim()
                    val params = rest.substringAfter(" ", "").trim()
                    if (payloadType.isNotEmpty() && params.isNotEmpty()) {
                        val target = fmtp.getOrPut(payloadType) { HashMap() }
                        val pairs = params.split(";")
                            .map { it.trim() }
                            .filter { it.isNotEmpty() }
                        for (pair in pairs) {
                            val key = pair.substringBefore("=", "").trim()
                            val value = pair.substringAfter("=", "").trim()
                            if (key.isNotEmpty() && value.isNotEmpty()) {
                                target[key.lowercase(Locale.US)] = value.lowercase(Locale.US)
                            }
                        }
                    }
                }
            }

            // Every listed payload type needs an rtpmap entry. H264 needs an fmtp with
            // packetization-mode 1 and a profile-level-id starting with 42. RTX needs an apt that
            // names a listed payload type mapped to H264, and any other codec rejects the offer.
            // With 102 as H264 and 103 as RTX apt=102, the count is 1 and the result is true; a
            // second H264 payload type makes the count 2 and the result false.
            var h264Count = 0
            for (payloadType in payloadTypes) {
                val codec = rtpmap[payloadType] ?: return false
                when (codec) {
                    "H264" -> {
                        val params = fmtp[payloadType] ?: return false
                        if (!isBrowserSafeH264Fmtp(params)) {
                            return false
                        }
                        h264Count++
                    }
                    "RTX" -> {
                        val params = fmtp[payloadType] ?: return false
                        val apt = params["apt"]?.trim() ?: ""
                        if (apt.isEmpty()) {
                            return false
                        }
                        if (!payloadTypes.contains(apt)) {
                            return false
                        }
                        if (rtpmap[apt] != "H264") {
                            return false
                        }
                    }
                    else -> return false
                }
            }
            return h264Count == 1
        }

        private fun isBrowserSafeH264Fmtp(parameters: Map<String, String>): Boolean {
            val packetizationMode = normalizedFmtpParameter(parameters, "packetization-mode")
            val profileLevelId = normalizedFmtpParameter(parameters, "profile-level-id")
            return packetizationMode == "1" && profileLevelId.startsWith("42")
        }

        /**
         * Does the same lookup as RVH264CodecFilter.normalizedParameter for a single name. The
         * fmtp parser has already lower-cased the keys, so the direct lookup normally hits.
         */
        private fun normalizedFmtpParameter(parameters: Map<String, String>, name: String): String {
            val direct = parameters[name]
            if (direct != null && direct.isNotBlank()) {
                return direct.trim().lowercase(Locale.US)
            }

            for ((key, value) in parameters) {
                if (key.equals(name, ignoreCase = true) && value.isNotBlank()) {
                    return value.trim().lowercase(Locale.US)
                }
            }
            return ""
        }

        /**
         * Splits lines the same way as normalizedRemoteDescriptionSdp, without rejoining them.
         */
        private fun normalizedLines(sdp: String): List<String> {
            return sdp.replace("\r\n", "\n")
                .replace("\r", "\n")
                .split("\n")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
        }

        // Lines from the first m=video line up to the next m= line.
        private fun videoSection(lines: List<String>): List<String> {
            val start = lines.indexOfFirst { it.startsWith("m=video ") }
            if (start < 0) {
                return emptyList()
            }

            // With no later m= line the section runs to the end of the SDP. Only the first video
            // m-section is ever considered.
            var end = lines.size
            for (i in start + 1 until lines.size) {
                if (lines[i].startsWith("m=")) {
                    end = i
                    break
                }
            }
            return lines.subList(start, end)
        }
    }

    /**
     * One viewer's peer connection, sending the shared track only. handleSignal calls applyAnswer
     * and addRemoteIceCandidate under the sender's lock, while PeerObserver, the SDP observers and
     * the verification threads update the same fields without that lock. close is final: after it,
     * startOffer, handleOfferCreated, applyAnswer, addRemoteIceCandidate and both verification
     * methods return early.
     */
    class RVWebRTCSession(
        val technicianId: String,
        private val factory: PeerConnectionFactory,
        private val videoTrack: VideoTrack,
        private val iceServers: List<PeerConnection.IceServer>,
        initialProfile: VideoProfile,
        val sendSignal: (technicianId: String, action: String, payload: String) -> Unit,
        val onStatusChanged: (message: String, canRetry: Boolean) -> Unit
    ) {
        /**
         * startOffer sets these and close clears them. applyProfile and the codec preferences work
         * through transceiver.
         */
        private var peerConnection: PeerConnection? = null
        private var dataChannel: DataChannel? = null
        private var transceiver: RtpTransceiver? = null
        private var closed = false
        /**
         * Kept even before the transceiver exists, so startOffer can apply it once a sender is
         * present.
         */
        private var currentProfile = initialProfile
        /**
         * Set once any local relay candidate has been sent, and never reset. The end-of-gathering
         * message reports it.
         */
        private var relayCandidateSent = false

        /**
         * Read and written from the stats callback and the scheduler threads. The attempt count
         * stops growing at 3 because of the checks in scheduleHardwareH264RuntimeVerification and
         * in the retry condition.
         */
        @Volatile private var hardwareH264RuntimeVerified = false
        @Volatile private var hardwareH264VerificationAttempted = false
        @Volatile private var hardwareH264VerificationAttempts = 0
        @Volatile private var hardwareH264VerificationScheduled = false
        @Volatile private var hardwareH264VerificationReason = ""
        @Volatile private var hardwareH264VerificationStatus = "not-started"
        @Volatile private var hardwareH264EncoderImplementation = ""
        @Volatile private var hardwareH264PowerEfficientEncoder = ""
        @Volatile private var hardwareH264CodecMimeType = ""
        @Volatile private var hardwareH264StatsReportType = ""
        @Volatile private var hardwareH264StatsReportId = ""

        /**
         * Remote candidates that arrive before the answer is applied. Access to them, and the
         * switch of remoteDescriptionApplied to true, happen while synchronized on this list.
         */
        val pendingRemoteCandidates = mutableListOf<IceCandidate>()
        var remoteDescriptionApplied = false
        /**
         * PeerObserver reports the peer connection's signalling state here, and the SDP observers
         * set it too. applyAnswer accepts an answer only in HAVE_LOCAL_OFFER.
         */
        var currentSignalingState = PeerConnection.SignalingState.STABLE
        var localOfferSentAtMs = 0L
        /**
         * Values come from fingerprintSdp. An answer with a non-empty offerFingerprint that
         * differs from localOfferFingerprint is ignored as stale.
         */
        var localOfferFingerprint = ""
        var remoteAnswerAppliedAtMs = 0L
        var remoteAnswerFingerprint = ""
        /**
         * Counts ignored answers for the log line only.
         */
        private var staleAnswerIgnoredCount = 0

        /**
         * The order is required. The data channel and the send-only transceiver must exist before
         * codec preferences are set and before createOffer, so the offer has an application
         * section and a video section limited to the chosen H.264 codec. applyProfile then finds a
         * sender to configure. If the codec-preference step fails, the session closes itself but
         * stays in the sender's map until it is replaced or removed.
         */
        fun startOffer() {
            if (closed) {
                return
            }

            // Clears the negotiation bookkeeping so values from an earlier offer cannot match a
            // new answer.
            remoteDescriptionApplied = false
            currentSignalingState = PeerConnection.SignalingState.STABLE
            localOfferSentAtMs = 0L
            localOfferFingerprint = ""
            remoteAnswerAppliedAtMs = 0L
            remoteAnswerFingerprint = ""
            staleAnswerIgnoredCount = 0

            pendingRemoteCandidates.clear()

            // Uses Unified Plan with all candidate types allowed, everything bundled on one
            // transport with RTCP muxed, and continual gathering so candidates found later are
            // still reported.
            val config = PeerConnection.RTCConfiguration(iceServers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                iceTransportsType = PeerConnection.IceTransportsType.ALL
                bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
                rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
                continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            }

            // A null connection is reported as an Error and leaves the session open with no
            // connection. Later answers then return early, and later candidates are only queued.
            val pc = factory.createPeerConnection(config, PeerObserver())
            if (pc == null) {
                sendSignal(
                    technicianId,
                    "Error",
                    errorPayload("peer-connection-create-failed", "Android failed to create a direct-first Unified Plan peer connection.")
                )
                return
            }
            peerConnection = pc

            createDataChannelBeforeOffer(pc)
            addSendOnlyVideoTransceiver(pc)

            if (!applyH264OnlyCodecPreferences()) {
                close("h264-codec-preference-failed")
                return
            }

            applyProfile(currentProfile)

            // The transceiver is already SEND_ONLY, and these constraints also request no receive
            // sections for audio or video.
            val constraints = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"))
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
            }

            // This observer only serves createOffer, so its set callbacks stay empty. The offer
            // SDP is checked in handleOfferCreated before it becomes the local description.
            pc.createOffer(object : SdpObserver {
                override fun onCreateSuccess(sessionDescription: SessionDescription) {
                    handleOfferCreated(sessionDescription)
                }

                override fun onSetSuccess() {
                }

                override fun onCreateFailure(error: String) {
                    sendSignal(technicianId, "Error", errorPayload("offer-create-failed", error))
                }

                override fun onSetFailure(error: String) {
                }
            }, constraints)
        }

        // FNV-1a hash of the SDP, used to match answers to the offer they were made for.
        fun fingerprintSdp(type: String, sdp: String): String {
            val normalizedType = type.trim().lowercase(Locale.US).ifEmpty { "unknown" }
            // Hashes the UTF-16 char codes, not UTF-8 bytes, and relies on Int overflow for the
            // modular multiply. The hash is printed unsigned, after the normalised type and the
            // SDP length in chars, as type:length:hash; a blank type becomes "unknown".
            var hash = 0x811C9DC5.toInt()
            for (ch in sdp) {
                hash = hash xor ch.code
                hash *= 0x01000193
            }
            val unsignedHash = hash.toLong() and 0xFFFFFFFFL
            return "$normalizedType:${sdp.length}:$unsignedHash"
        }

        /**
         * Logs the full negotiation state and posts a status, and otherwise leaves the session as
         * it is.
         */
        private fun ignoreStaleRemoteAnswer(reason: String, detail: String) {
            staleAnswerIgnoredCount += 1
            val message = "Ignored stale WebRTC Answer technicianId=$technicianId reason=$reason detail=$detail ignoredCount=$staleAnswerIgnoredCount signalingState=$currentSignalingState remoteApplied=$remoteDescriptionApplied localOffer=$localOfferFingerprint remoteAnswer=$remoteAnswerFingerprint"
            Log.w(TAG, message)
            onStatusChanged("Android ignored stale WebRTC Answer. reason=$reason", false)
        }

        /**
         * Takes an answer payload {sdp, offerFingerprint}. Malformed JSON or a blank sdp gives an
         * answer-sdp-missing Error. The later rejections are only logged as stale, never
         * signalled: an offer fingerprint mismatch, any answer after one was applied (a duplicate
         * or a different one), and an answer that arrives outside HAVE_LOCAL_OFFER. Because the
         * fingerprint uses the normalised SDP, a copy with different line ends counts as a
         * duplicate.
         */
        fun applyAnswer(payload: String) {
            if (closed) {
                return
            }

            val pc = peerConnection ?: return
            val json = runCatching { JSONObject(payload) }.getOrElse { JSONObject() }
            val answerSdp = json.optString("sdp", "")
            val answerOfferFingerprint = json.optString("offerFingerprint", "").trim()

            if (answerSdp.isBlank()) {
                sendSignal(technicianId, "Error", errorPayload("answer-sdp-missing", "Browser answer did not contain SDP."))
                return
            }

            val normalizedRemoteSdp = RVWebRTCSdp.normalizedRemoteDescriptionSdp(answerSdp)
            val incomingAnswerFingerprint = fingerprintSdp("answer", normalizedRemoteSdp)
            val expectedLocalOfferFingerprint = localOfferFingerprint.trim()

            // localOfferFingerprint stays empty until a local offer is recorded, and the mismatch
            // check is skipped until then or when the answer carries no offerFingerprint.
            if (answerOfferFingerprint.isNotEmpty() && expectedLocalOfferFingerprint.isNotEmpty() && !answerOfferFingerprint.equals(expectedLocalOfferFingerprint, ignoreCase = true)) {
                ignoreStaleRemoteAnswer("offer-fingerprint-mismatch", "answerOfferFingerprint=$answerOfferFingerprint expectedLocalOfferFingerprint=$expectedLocalOfferFingerprint")
                return
            }

            if (remoteDescriptionApplied) {
                val reason = if (remoteAnswerFingerprint.equals(incomingAnswerFingerprint, ignoreCase = true)) {
                    "duplicate-answer-after-remote-description-applied"
                } else {
                    "different-answer-after-remote-description-applied"
                }
                ignoreStaleRemoteAnswer(reason, "answerFingerprint=$incomingAnswerFingerprint existingAnswerFingerprint=$remoteAnswerFingerprint")
                return
            }

            // currentSignalingState is set to HAVE_LOCAL_OFFER by RVWebRTCSessionOfferObserver and updated
            // again by PeerObserver. An answer that arrives before the local offer is set is
            // dropped here.
            if (currentSignalingState != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                ignoreStaleRemoteAnswer("answer-received-in-wrong-signaling-state", "signalingState=$currentSignalingState answerFingerprint=$incomingAnswerFingerprint localOfferFingerprint=$localOfferFingerprint")
                return
            }

            // The normalised SDP is what gets applied, so an answer with bare LF line ends reaches
            // setRemoteDescription with CRLF.
            val remote = SessionDescription(SessionDescription.Type.ANSWER, normalizedRemoteSdp)
            pc.setRemoteDescription(object : SdpObserver {
                override fun onSetSuccess() {
                    currentSignalingState = PeerConnection.SignalingState.STABLE
                    remoteAnswerAppliedAtMs = SystemClock.elapsedRealtime()
                    remoteAnswerFingerprint = incomingAnswerFingerprint

                    // Candidates that arrived before the answer are applied now, in arrival order.
                    // The queue is copied and cleared first, so the flush runs each one once. The
                    // flag changes under the queue's lock, so a candidate from the signal thread is
                    // either queued before the copy or added directly afterwards.
                    val queued = synchronized(pendingRemoteCandidates) {
                        remoteDescriptionApplied = true
                        pendingRemoteCandidates.toList().also { pendingRemoteCandidates.clear() }
                    }
                    for (candidate in queued) {
                        addRemoteCandidateNow(candidate)
                    }

                    scheduleHardwareH264RuntimeVerification("remote-answer-applied", 1500L)
                    onStatusChanged("Android WebRTC answer applied. Queued ICE flushed. Runtime H.264 hardware verification scheduled.", false)
                }

                // Failure texts that mention "wrong state" or "stable" are treated as stale
                // answers, and every other failure is sent as an Error.
                override fun onSetFailure(error: String) {
                    val lower = error.lowercase(Locale.US)
                    if (lower.contains("wrong state") || lower.contains("called in wrong state") || lower.contains("stable")) {
                        ignoreStaleRemoteAnswer("set-remote-answer-wrong-state", error)
                        return
                    }
                    sendSignal(technicianId, "Error", errorPayload("answer-set-remote-description-failed", error))
                }

                override fun onCreateSuccess(sessionDescription: SessionDescription) {
                }

                override fun onCreateFailure(error: String) {
                }
            }, remote)
        }

        /**
         * Parses {candidate, sdpMid, sdpMLineIndex}, with sdpMid defaulting to "0" and the index
         * to 0. A blank candidate string is dropped without a reply. For malformed JSON it sends
         * remote-ice-parse-failed, and the return inside the inline getOrElse leaves this whole
         * method. Candidates are queued until the answer is applied, under the same list lock as
         * the flush in applyAnswer, and are added at once after that.
         */
        fun addRemoteIceCandidate(payload: String) {
            if (closed) {
                return
            }

            val candidate = runCatching {
                val json = JSONObject(payload)
                val sdp = json.optString("candidate", "")
                if (sdp.isBlank()) {
                    null
                } else {
                    IceCandidate(json.optString("sdpMid", "0"), json.optInt("sdpMLineIndex", 0), sdp)
                }
            }.getOrElse { ex ->
                sendSignal(technicianId, "Error", errorPayload("remote-ice-parse-failed", ex.message ?: "Remote ICE candidate parse failed."))
                return
            } ?: return

            synchronized(pendingRemoteCandidates) {
                if (!remoteDescriptionApplied) {
                    pendingRemoteCandidates.add(candidate)
                    return
                }
            }

            addRemoteCandidateNow(candidate)
        }

        /**
         * Records the profile, then rewrites every RTP encoding of the video sender with the
         * profile's bitrate cap and frame rate at full resolution (scale 1.0), and pushes the
         * parameters back. Resolution changes come from the video source, not from here. Without a
         * transceiver or sender parameters it only records the profile.
         */
        fun applyProfile(profile: VideoProfile) {
            currentProfile = profile
            val sender = transceiver?.sender ?: return
            val params = sender.parameters ?: return
            for (encoding in params.encodings) {
                encoding.maxBitrateBps = profile.maxBitrateBps
                encoding.maxFramerate = profile.fps
                encoding.scaleResolutionDownBy = 1.0
            }
            sender.setParameters(params)
        }

        /**
         * Created before the offer so the offer carries a data channel section. The channel is
         * ordered and announced in-band (negotiated=false) under DATA_CHANNEL_LABEL; a null
         * channel just leaves dataChannel null.
         */
        private fun createDataChannelBeforeOffer(pc: PeerConnection) {
            val init = DataChannel.Init().apply {
                ordered = true
                negotiated = false
            }
            val channel = pc.createDataChannel(DATA_CHANNEL_LABEL, init)
            dataChannel = channel
            channel?.registerObserver(RVWebRTCSessionDataChannelObserver(channel, this))
        }

        /**
         * SEND_ONLY, with stream id STREAM_ID. Every session adds the same shared track.
         */
        private fun addSendOnlyVideoTransceiver(pc: PeerConnection) {
            val init = RtpTransceiver.RtpTransceiverInit(
                RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                listOf(STREAM_ID)
            )
            transceiver = pc.addTransceiver(videoTrack, init)
        }

        /**
         * Sends an Error and returns false in three cases: there is no transceiver, the factory's
         * sender capabilities have no codec that passes RVH264CodecFilter, or setCodecPreferences
         * throws. startOffer then closes the session.
         */
        private fun applyH264OnlyCodecPreferences(): Boolean {
            val localTransceiver = transceiver
            if (localTransceiver == null) {
                sendSignal(
                    technicianId,
                    "Error",
                    errorPayload("video-transceiver-missing", "Android video transceiver was not created before applying H.264 codec preferences.")
                )
                return false
            }

            val capabilities = factory.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO)
            val h264Only = RVH264CodecFilter.browserSafeRtpH264(capabilities.codecs)
            if (h264Only.isEmpty()) {
                sendSignal(
                    technicianId,
                    "Error",
                    errorPayload("h264-codec-not-available", "Android WebRTC sender capabilities did not contain browser-safe H.264.")
                )
                return false
            }

            return try {
                localTransceiver.setCodecPreferences(h264Only)
                true
            } catch (ex: Throwable) {
                sendSignal(
                    technicianId,
                    "Error",
                    errorPayload("h264-codec-preference-failed", ex.message ?: "Android failed to apply H.264 codec preferences.")
                )
                false
            }
        }

        /**
         * Checks the created offer before using it. No m=video line gives offer-missing-video, and
         * anything other than exactly one accepted H.264 payload, plus RTX for it, gives
         * offer-not-h264-only. Either error leaves the session open with no local description.
         * Only a passing offer is set locally, and its SDP text goes to the offer observer along
         * with the connection and this session.
         */
        private fun handleOfferCreated(description: SessionDescription) {
            if (closed) {
                return
            }

            val pc = peerConnection ?: return
            val sdp = description.description

            if (!RVWebRTCSdp.hasVideoMLine(sdp)) {
                sendSignal(technicianId, "Error", errorPayload("offer-missing-video", "Native Android offer did not contain an m=video line."))
                return
            }

            if (!RVWebRTCSdp.isH264OnlyVideoOffer(sdp)) {
                sendSignal(technicianId, "Error", errorPayload("offer-not-h264-only", "Native Android offer was not H.264-only before setLocalDescription."))
                return
            }

            pc.setLocalDescription(RVWebRTCSessionOfferObserver(pc, sdp, this), description)
        }

        /**
         * Adds both queued and direct candidates. A throwing add is reported as
         * remote-ice-add-failed and does not affect other candidates.
         */
        private fun addRemoteCandidateNow(candidate: IceCandidate) {
            val pc = peerConnection ?: return
            try {
                pc.addIceCandidate(candidate)
                Log.d(TAG, "Remote ICE added relay=${candidate.sdp.contains(" typ relay", ignoreCase = true)}")
            } catch (ex: Throwable) {
                sendSignal(technicianId, "Error", errorPayload("remote-ice-add-failed", ex.message ?: "Remote ICE add failed."))
            }
        }

        /**
         * After a successful setLocalDescription, it sets HAVE_LOCAL_OFFER, records the offer time
         * and fingerprint, and clears the previous answer record. It then sends the offer wrapped
         * as {answer: {type: offer, sdp, offerFingerprint, ...}}, so the offer object sits under
         * an "answer" key. applyAnswer compares an answer's offerFingerprint with the
         * localOfferFingerprint field set here.
         */
        private inner class LocalOfferObserver(
            private val pc: PeerConnection,
            private val offerSdp: String,
            private val session: RVWebRTCSession
        ) : SdpObserver {
            override fun onSetSuccess() {
                currentSignalingState = PeerConnection.SignalingState.HAVE_LOCAL_OFFER
                session.localOfferSentAtMs = SystemClock.elapsedRealtime()
                session.localOfferFingerprint = fingerprintSdp("offer", offerSdp)
                session.remoteAnswerAppliedAtMs = 0L
                session.remoteAnswerFingerprint = ""

                val rawOffer = JSONObject()
                    .put("type", "offer")
                    .put("sdp", offerSdp)
                    .put("offerFingerprint", session.localOfferFingerprint)
                    .put("endpoint", "android-native-h264-only")
                    .put("h264Only", true)
                    .put("jpegFallbackSupported", false)
                    .put("canvasFallbackSupported", false)
                    .put("hardwareH264SenderRequired", true)
                    .put("broadcastSingleMediaStream", true)
                    .put("dataChannelLabel", DATA_CHANNEL_LABEL)

                val legacyAnswerEnvelope = JSONObject()
                    .put("answer", rawOffer)

                sendSignal(technicianId, "Offer", legacyAnswerEnvelope.toString())
                onStatusChanged("Android sent WebRTC H.264 offer for $technicianId.", false)
            }

            override fun onCreateSuccess(sessionDescription: SessionDescription) {
            }

            override fun onCreateFailure(error: String) {
            }

            /**
             * A failure here is only signalled as an Error, and no session state changes.
             */
            override fun onSetFailure(error: String) {
                session.sendSignal(session.technicianId, "Error", errorPayload("set-local-description-failed", error))
            }
        }

        /**
         * Its callbacks come from the peer connection, not from handleSignal, and take no lock.
         * onSignalingChange keeps currentSignalingState current for the state check in
         * applyAnswer.
         */
        private inner class PeerObserver : PeerConnection.Observer {
            override fun onSignalingChange(newState: PeerConnection.SignalingState) {
                currentSignalingState = newState
                Log.d(TAG, "Signaling state technicianId=$technicianId state=$newState")
            }

            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                Log.d(TAG, "ICE connection state technicianId=$technicianId state=$newState")
                // CONNECTED and COMPLETED both try to schedule a check 1.5 s later. The scheduled
                // flag folds them, and the answer-applied trigger, into one pending check.
                if (newState == PeerConnection.IceConnectionState.CONNECTED || newState == PeerConnection.IceConnectionState.COMPLETED) {
                    scheduleHardwareH264RuntimeVerification("ice-${newState.name.lowercase(Locale.US)}", 1500L)
                }
            }

            override fun onIceConnectionReceivingChange(receiving: Boolean) {
            }

            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
                Log.d(TAG, "ICE gathering state technicianId=$technicianId state=$newState")
                // Sends an end-of-gathering marker: an empty candidate with completed=true, plus
                // whether any relay candidate was sent earlier.
                if (newState == PeerConnection.IceGatheringState.COMPLETE) {
                    val payload = JSONObject()
                        .put("candidate", "")
                        .put("completed", true)
                        .put("relayCandidateSent", relayCandidateSent)
                        .toString()
                    sendSignal(technicianId, "IceCandidate", payload)
                }
            }

            /**
             * Relay detection is a text match on " typ relay" in the lower-cased candidate line.
             * sdpMid falls back to "0" when it is null.
             */
            override fun onIceCandidate(candidate: IceCandidate) {
                val relay = candidate.sdp.trim().lowercase(Locale.US).contains(" typ relay")
                if (relay) {
                    relayCandidateSent = true
                }

                val payload = JSONObject()
                    .put("candidate", candidate.sdp.trim())
                    .put("sdpMid", candidate.sdpMid ?: "0")
                    .put("sdpMLineIndex", candidate.sdpMLineIndex)
                    .put("relay", relay)
                    .toString()

                sendSignal(technicianId, "IceCandidate", payload)
                Log.d(TAG, "Local ICE sent relay=$relay")
            }

            override fun onAddStream(stream: MediaStream) {
            }

            override fun onRemoveStream(stream: MediaStream) {
            }

            /**
             * Channels created by the remote side are only logged. The session keeps using the
             * channel it created before the offer.
             */
            override fun onDataChannel(remoteDataChannel: DataChannel) {
                Log.d(TAG, "Remote-created data channel received label=${remoteDataChannel.label()}")
            }

            /**
             * Only logged; no new offer is made in response.
             */
            override fun onRenegotiationNeeded() {
                Log.d(TAG, "Renegotiation requested technicianId=$technicianId")
            }

            override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
            }

            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {
            }
        }

        /**
         * Idempotent, and each release step runs in runCatching so a throwing step does not stop
         * the rest. The data channel observer is unregistered before the channel closes, and the
         * peer connection is closed and then disposed. Negotiation fields reset to CLOSED and
         * empty values, while verification state and relayCandidateSent keep their values.
         * Removing the session from the sender's map is up to the caller.
         */
        fun close(reason: String) {
            if (closed) {
                return
            }
            closed = true

            runCatching { dataChannel?.unregisterObserver() }
            runCatching { dataChannel?.close() }
            dataChannel = null

            runCatching { peerConnection?.close() }
            runCatching { peerConnection?.dispose() }
            peerConnection = null
            transceiver = null
            pendingRemoteCandidates.clear()
            remoteDescriptionApplied = false
            currentSignalingState = PeerConnection.SignalingState.CLOSED
            localOfferSentAtMs = 0L
            localOfferFingerprint = ""
            remoteAnswerAppliedAtMs = 0L
            remoteAnswerFingerprint = ""
        }

        /**
         * Keeps at most one pending check per session. It drops the call when the session is
         * closed, already verified, already has a check waiting, or has made three requests. The
         * waiting thread clears the scheduled flag before requesting stats, so the stats callback
         * can schedule a retry. An interrupted sleep ends the thread without a request.
         */
        private fun scheduleHardwareH264RuntimeVerification(reason: String, delayMs: Long) {
            if (closed || hardwareH264RuntimeVerified || hardwareH264VerificationScheduled || hardwareH264VerificationAttempts >= 3) {
                return
            }

            hardwareH264VerificationScheduled = true
            Thread {
                try {
                    Thread.sleep(delayMs)
                } catch (_: InterruptedException) {
                    return@Thread
                }

                hardwareH264VerificationScheduled = false
                requestHardwareH264RuntimeVerification(reason)
            }.apply {
                isDaemon = true
                name = "RemoteViewer-Android-H264HardwareVerify"
                start()
            }
        }

        /**
         * Counts one attempt per request that reaches getStats. The callback classifies the
         * report, copies the result into the session fields, sends HardwareH264Verification and
         * posts a status. A retry 2.5 s later happens only while the result is unverified, fewer
         * than three attempts have been made, and shouldRetry is set. For example, with no
         * outbound video stats, attempts 1 and 2 each schedule a retry and attempt 3 does not. If
         * getStats throws, a not-verified-stats-request-failed result is sent and that branch
         * schedules nothing.
         */
        private fun requestHardwareH264RuntimeVerification(reason: String) {
            if (closed) {
                return
            }

            val pc = peerConnection ?: return
            hardwareH264VerificationAttempts++
            hardwareH264VerificationAttempted = true
            hardwareH264VerificationReason = reason
            hardwareH264VerificationStatus = "pending"

            try {
                pc.getStats { report ->
                    val result = RVAndroidHardwareH264VerificationResult.fromStatsReport(report)
                    hardwareH264RuntimeVerified = result.verified
                    hardwareH264VerificationStatus = result.status
                    hardwareH264EncoderImplementation = result.encoderImplementation
                    hardwareH264PowerEfficientEncoder = result.powerEfficientEncoder
                    hardwareH264CodecMimeType = result.codecMimeType
                    hardwareH264StatsReportType = result.statsReportType
                    hardwareH264StatsReportId = result.statsReportId

                    sendHardwareH264VerificationSignal(result)

                    val message = if (result.verified) {
                        "Android runtime H.264 hardware verification passed: ${result.status}."
                    } else {
                        "Android runtime H.264 hardware verification not proven: ${result.status}. Streaming is not blocked."
                    }

                    Log.d(
                        TAG,
                        "$message technicianId=$technicianId encoder=${result.encoderImplementation} powerEfficient=${result.powerEfficientEncoder}"
                    )
                    onStatusChanged(message, false)

                    if (!result.verified && hardwareH264VerificationAttempts < 3 && result.shouldRetry) {
                        scheduleHardwareH264RuntimeVerification("retry-after-${result.status}", 2500L)
                    }
                }
            } catch (ex: Throwable) {
                val message = ex.message ?: "Android WebRTC stats request failed. Streaming is not blocked."
                val result = RVAndroidHardwareH264VerificationResult(
                    verified = false,
                    status = "not-verified-stats-request-failed",
                    message = message,
                    encoderImplementation = "",
                    powerEfficientEncoder = "",
                    statsReportType = "",
                    statsReportId = "",
                    codecMimeType = "",
                    codecId = "",
                    outboundRtpId = "",
                    shouldRetry = hardwareH264VerificationAttempts < 3
                )
                hardwareH264RuntimeVerified = false
                hardwareH264VerificationStatus = result.status
                hardwareH264EncoderImplementation = ""
                hardwareH264PowerEfficientEncoder = ""
                hardwareH264CodecMimeType = ""
                hardwareH264StatsReportType = ""
                hardwareH264StatsReportId = ""
                sendHardwareH264VerificationSignal(result)
                Log.d(TAG, "Android runtime H.264 hardware verification failed to request stats technicianId=$technicianId", ex)
                onStatusChanged("Android runtime H.264 hardware verification could not request stats. Streaming is not blocked.", false)
            }
        }

        /**
         * Every result is sent, verified or not. streamBlockedIfUnverified is always false, and
         * attemptCount shows the requests made so far.
         */
        private fun sendHardwareH264VerificationSignal(result: RVAndroidHardwareH264VerificationResult) {
            val payload = JSONObject()
                .put("schema", "remoteviewer.webrtc.hardware_h264_verification.v1")
                .put("endpoint", "android-native-h264-only")
                .put("platform", "Android")
                .put("technicianId", technicianId)
                .put("attempted", hardwareH264VerificationAttempted)
                .put("attemptCount", hardwareH264VerificationAttempts)
                .put("verified", result.verified)
                .put("status", result.status)
                .put("message", result.message)
                .put("reason", hardwareH264VerificationReason)
                .put("encoderImplementation", result.encoderImplementation)
                .put("powerEfficientEncoder", result.powerEfficientEncoder)
                .put("statsReportType", result.statsReportType)
                .put("statsReportId", result.statsReportId)
                .put("codecMimeType", result.codecMimeType)
                .put("codecId", result.codecId)
                .put("outboundRtpId", result.outboundRtpId)
                .put("videoCodec", "H264")
                .put("h264Only", true)
                .put("hardwareH264Required", true)
                .put("runtimeVerificationMode", "non-blocking-webrtc-stats")
                .put("streamBlockedIfUnverified", false)
                .put("timestampMs", System.currentTimeMillis())
                .toString()

            sendSignal(technicianId, "HardwareH264Verification", payload)
        }

        /**
         * Whenever a stat was found, statsReportId and outboundRtpId carry the same outbound-rtp
         * stat id. fromStatsReport sets shouldRetry only for the three outcomes where stats or
         * encoder fields were absent.
         */
        data class RVAndroidHardwareH264VerificationResult(
            val verified: Boolean,
            val status: String,
            val message: String,
            val encoderImplementation: String,
            val powerEfficientEncoder: String,
            val statsReportType: String,
            val statsReportId: String,
            val codecMimeType: String,
            val codecId: String,
            val outboundRtpId: String,
            val shouldRetry: Boolean
        ) {
            companion object {
                // Classifies the outbound video encoder reported in WebRTC stats as hardware or software H.264.
                fun fromStatsReport(report: RTCStatsReport): RVAndroidHardwareH264VerificationResult {
                    val stats = report.statsMap.values.toList()

                    // The first pass maps codec stat ids to their mimeType. An outbound stat whose
                    // codecId is C then resolves to the mimeType of the codec stat whose id is C,
                    // or to an empty string when there is none.
                    val codecMimeTypes = HashMap<String, String>()
                    for (stat in stats) {
                        if (!stat.type.equals("codec", ignoreCase = true)) {
                            continue
                        }
                        val mimeType = stringMember(stat, "mimeType")
                        if (mimeType.isNotBlank()) {
                            codecMimeTypes[stat.id] = mimeType
                        }
                    }

                    var firstEncoderImplementation = ""
                    var firstPowerEfficientEncoder = ""
                    var firstCodecMimeType = ""
                    var firstCodecId = ""
                    var firstOutboundVideo: RTCStats? = null

                    // The second pass looks at outbound-rtp stats that look like video by kind, by
                    // mediaType, or by an id containing "video". The first such stat whose
                    // mimeType is H.264 or unknown decides the result. Stats with a known other
                    // codec are skipped but still feed the first* fallback values.
                    for (stat in stats) {
                        if (!stat.type.equals("outbound-rtp", ignoreCase = true)) {
                            continue
                        }

                        val kind = stringMember(stat, "kind").lowercase(Locale.US)
                        val mediaType = stringMember(stat, "mediaType").lowercase(Locale.US)
                        if (kind != "video" && mediaType != "video" && !stat.id.lowercase(Locale.US).contains("video")) {
                            continue
                        }

                        if (firstOutboundVideo == null) {
                            firstOutboundVideo = stat
                        }

                        val encoderImplementation = stringMember(stat, "encoderImplementation")
                        val powerEfficientEncoder = boolLikeMember(stat, "powerEfficientEncoder")
                        val codecId = stringMember(stat, "codecId")
                        val codecMimeType = codecMimeTypes[codecId] ?: ""

                        if (firstEncoderImplementation.isBlank()) {
                            firstEncoderImplementation = encoderImplementation
                        }
                        if (firstPowerEfficientEncoder.isBlank()) {
                            firstPowerEfficientEncoder = powerEfficientEncoder
                        }
                        if (firstCodecMimeType.isBlank()) {
                            firstCodecMimeType = codecMimeType
                        }
                        if (firstCodecId.isBlank()) {
                            firstCodecId = codecId
                        }

                        val isH264 = codecMimeType.lowercase(Locale.US).contains("h264")
                        if (!isH264 && codecMimeType.isNotBlank()) {
                            continue
                        }

                        // Software markers are checked before hardware markers, so a name
                        // containing both "software" and "mediacodec" counts as software. Matching
                        // is by substring on the lower-cased name: "OMX.qcom.video.encoder.avc"
                        // contains "omx.qcom" and counts as hardware, while "OpenH264" counts as
                        // software.
                        val encoder = encoderImplementation.lowercase(Locale.US)
                        val softwareMarkers = listOf(
                            "openh264", "x264", "software", "libavcodec", "ffmpeg",
                            "omx.google", "c2.android.avc", "google.h264"
                        )
                        if (softwareMarkers.any { encoder.contains(it) }) {
                            return RVAndroidHardwareH264VerificationResult(
                                false,
                                "not-verified-software-encoder-reported",
                                "Android WebRTC stats reported an outbound H.264 encoder that appears to be software-based.",
                                encoderImplementation, powerEfficientEncoder, stat.type, stat.id,
                                codecMimeType, codecId, stat.id, false
                            )
                        }

                        val hardwareMarkers = listOf(
                            "mediacodec", "hardware", "omx.qcom", "omx.exynos", "omx.mtk", "omx.hisi",
                            "omx.intel", "omx.nvidia", "c2.qti", "c2.exynos", "c2.mtk", "c2.hisi",
                            "qcom", "exynos", "mediatek", "mtk"
                        )
                        if (hardwareMarkers.any { encoder.contains(it) }) {
                            return RVAndroidHardwareH264VerificationResult(
                                true,
                                "verified-hardware-h264-encoder-implementation",
                                "Android WebRTC stats reported an outbound H.264 video encoder implementation consistent with hardware MediaCodec encoding.",
                                encoderImplementation, powerEfficientEncoder, stat.type, stat.id,
                                codecMimeType, codecId, stat.id, false
                            )
                        }

                        // Without a recognised name, only the exact normalised "true" counts here.
                        // boolLikeMember has already turned 1 or "yes" into "true".
                        if (powerEfficientEncoder == "true") {
                            return RVAndroidHardwareH264VerificationResult(
                                true,
                                "verified-hardware-h264-power-efficient-encoder",
                                "Android WebRTC stats reported powerEfficientEncoder=true for outbound H.264 video.",
                                encoderImplementation, powerEfficientEncoder, stat.type, stat.id,
                                codecMimeType, codecId, stat.id, false
                            )
                        }

                        // A non-blank name that matches no marker ends with shouldRetry false.
                        // Only an H.264 stat with no encoder fields at all, below, asks for a
                        // retry.
                        if (encoderImplementation.isNotBlank()) {
                            return RVAndroidHardwareH264VerificationResult(
                                false,
                                "not-verified-encoder-implementation-unclassified",
                                "Android WebRTC stats exposed an outbound H.264 encoder implementation, but it was not classified as hardware or software. Streaming is not blocked.",
                                encoderImplementation, powerEfficientEncoder, stat.type, stat.id,
                                codecMimeType, codecId, stat.id, false
                            )
                        }

                        return RVAndroidHardwareH264VerificationResult(
                            false,
                            "not-verified-h264-stats-missing-encoder-fields",
                            "Android WebRTC stats found outbound H.264 video, but encoderImplementation/powerEfficientEncoder were not exposed. Streaming is not blocked.",
                            encoderImplementation, powerEfficientEncoder, stat.type, stat.id,
                            codecMimeType, codecId, stat.id, true
                        )
                    }

                    // Reached only when every video outbound stat had a known mimeType other than
                    // H.264. The first such stat's values are reported.
                    val outbound = firstOutboundVideo
                    if (outbound != null) {
                        return RVAndroidHardwareH264VerificationResult(
                            false,
                            "not-verified-no-h264-codec-stat",
                            "Android WebRTC stats found outbound video RTP, but no H.264 codec stat was exposed. Streaming is not blocked.",
                            firstEncoderImplementation, firstPowerEfficientEncoder, outbound.type, outbound.id,
                            firstCodecMimeType, firstCodecId, outbound.id, true
                        )
                    }

                    // No video outbound-rtp stat was found at all, so a retry is requested.
                    return RVAndroidHardwareH264VerificationResult(
                        false,
                        "not-verified-no-outbound-video-rtp-stat",
                        "Android WebRTC stats did not expose outbound video RTP stats yet. Streaming is not blocked.",
                        "", "", "", "", "", "", "", true
                    )
                }

                /**
                 * A missing member gives an empty string. Every present value is rendered with
                 * toString and trimmed, so numbers and booleans come back as text.
                 */
                private fun stringMember(stat: RTCStats, key: String): String {
                    val value = stat.members[key] ?: return ""
                    return when (value) {
                        is String -> value.trim()
                        is Number -> value.toString().trim()
                        is Boolean -> value.toString().trim()
                        else -> value.toString().trim()
                    }
                }

                // Normalizes boolean-like stat values to "true"/"false" where recognisable.
                private fun boolLikeMember(stat: RTCStats, key: String): String {
                    val value = stat.members[key] ?: return ""
                    // For example, true gives "true", 0 gives "false", " Yes " gives "true",
                    // "unknown" stays "unknown", and a missing member gives an empty string.
                    return when (value) {
                        is Boolean -> if (value) "true" else "false"
                        is Number -> if (value.toInt() != 0) "true" else "false"
                        is String -> {
                            val normalized = value.trim().lowercase(Locale.US)
                            when (normalized) {
                                "true", "1", "yes" -> "true"
                                "false", "0", "no" -> "false"
                                else -> normalized
                            }
                        }
                        else -> value.toString().trim().lowercase(Locale.US)
                    }
                }
            }
        }
    }

    companion object {
        const val TAG = "RVWebRTCScreenSender"
        private const val STREAM_ID = "remoteviewer-android-screen"
        private const val VIDEO_TRACK_ID = "remoteviewer-android-screen-video"
        const val DATA_CHANNEL_LABEL = "remoteviewer-android-transport"
        /**
         * Used as the pacing target, the capture rate, the source output rate, and the
         * maxFramerate of both profiles.
         */
        private const val DESIRED_FPS = 60
        /**
         * Both long-edge targets are 1920, so the stable and motion sizes are computed the same
         * way.
         */
        private const val TARGET_LONG_EDGE_STABLE = 1920
        private const val TARGET_LONG_EDGE_MOTION = 1920
        private const val MAX_STABLE_BITRATE_BPS = 12_000_000
        private const val MAX_MOTION_BITRATE_BPS = 16_000_000
        /**
         * The H.264 level 4.1 frame-size limit in 16x16 macroblocks. A 1920x1080 frame rounds up
         * to 120x68 = 8160 and fits.
         */
        private const val MAX_H264_LEVEL_41_MACROBLOCKS_PER_FRAME = 8192
        /**
         * How long the motion profile is held after the latest pressure event.
         */
        private const val MOTION_HOLD_MS = 1000L
        private const val HEARTBEAT_DUPLICATE_NS = 16_666_667L

        /**
         * Process-wide: once set it stays set, so only the first startCapture in the process runs
         * PeerConnectionFactory.initialize.
         */
        private val factoryInitialized = AtomicBoolean(false)

        /**
         * The shared Error body {schema, code, message}, used by the sender, the sessions and
         * their observers.
         */
        fun errorPayload(code: String, message: String): String {
            return JSONObject()
                .put("schema", "remoteviewer.webrtc.error.v1")
                .put("code", code)
                .put("message", message)
                .toString()
        }

        private fun ensureFactoryInitialized(appContext: Context) {
            // Only the caller that flips the flag from false to true initialises, with the
            // internal tracer off and the application context.
            if (!factoryInitialized.compareAndSet(false, true)) {
                return
            }

            val options = PeerConnectionFactory.InitializationOptions.builder(appContext.applicationContext)
                .setEnableInternalTracer(false)
                .createInitializationOptions()
            PeerConnectionFactory.initialize(options)
        }

        // Rounds down to a multiple of 16, never below 16.
        private fun makeH264Safe(value: Int): Int {
            // For example, 1080 gives 1072, 1920 stays 1920, and 10 or any negative value gives
            // 16.
            val clamped = max(16, value)
            return clamped - (clamped % 16)
        }

        /**
         * Ceiling division per axis: 1080 rows need 68 blocks because (1080 + 15) / 16 = 68 in
         * integer arithmetic.
         */
        private fun macroblockCount(width: Int, height: Int): Int {
            val mbWidth = (width + 15) / 16
            val mbHeight = (height + 15) / 16
            return mbWidth * mbHeight
        }

        // Largest aspect-preserving size up to the requested long edge that fits the H.264 level 4.1 macroblock limit.
        fun chooseSafeSize(sourceWidth: Int, sourceHeight: Int, requestedLongEdge: Int): VideoSize {
            // Dimensions below 16 are raised to 16 first. A square source counts as portrait,
            // which only decides which axis is reported as width.
            val sw = max(16, sourceWidth)
            val sh = max(16, sourceHeight)
            val portrait = sh >= sw
            val sourceLongEdge = max(sw, sh)
            val sourceShortEdge = min(sw, sh)

            // The long edge never exceeds the source's long edge. For a 1920x1080 landscape
            // source: targetLong is 1920, targetShort is round(1080 / 1920 * 1920) = 1080, which
            // becomes 1072, giving 120x67 = 8040 blocks, accepted on the first pass.
            var targetLong = makeH264Safe(min(requestedLongEdge, sourceLongEdge))

            while (targetLong >= 16) {
                val targetShort = makeH264Safe(((sourceShortEdge.toDouble() / sourceLongEdge.toDouble()) * targetLong).roundToInt())
                val width = if (portrait) targetShort else targetLong
                val height = if (portrait) targetLong else targetShort
                val macroblocks = macroblockCount(width, height)

                if (macroblocks <= MAX_H264_LEVEL_41_MACROBLOCKS_PER_FRAME) {
                    return VideoSize(width, height, macroblocks)
                }

                // Each step trims 16 pixels from the long edge and recomputes the short edge. A
                // 2000x2000 source starts at 1920x1920 (14400 blocks) and steps down to 1440x1440
                // (90x90 = 8100), the first square at or under 8192.
                targetLong -= 16
            }

            return VideoSize(16, 16, 1)
        }
    }
}
