// Stand-in for the WebRTC engine (org.webrtc), which cannot load in a JVM: only what the app calls, in-process, no network and no media.
// It writes its offer from the transceivers' codec preferences, checks an answer against that offer, gathers a
// host candidate and one relay candidate per TURN URL, and connects once a remote candidate follows the answer.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum IceTransportsType { ALL }

    public enum BundlePolicy { MAXBUNDLE }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;
        public IceTransportsType iceTransportsType;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private final PeerConnectionFactory factory;
    private final RTCConfiguration configuration;
    private final Observer observer;
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    // The offer's video payload types and the codec each stands for, rtx left out.
    private final Map<String, RtpCapabilities.CodecCapability> offeredCodecs = new LinkedHashMap<>();
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile String encoderPayloadType;
    private volatile VideoEncoder encoder;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration configuration, Observer observer) {
        this.factory = factory;
        this.configuration = configuration;
        this.observer = observer;
    }

    /**
     * The init is ignored, so ordered and negotiated settings change nothing, and no onDataChannel
     * is ever reported.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label);
        dataChannels.add(channel);
        return channel;
    }

    /**
     * The track is not attached to the transceiver or its sender, whereas the engine sends the
     * track's media.
     */
    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver = new RtpTransceiver(init.direction);
        transceivers.add(transceiver);
        return transceiver;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, writeOffer())));
    }

    /**
     * The offer holds no ice-ufrag, ice-pwd, fingerprint or BUNDLE group, which the engine writes;
     * payload types simply count up from 96 in pairs with rtx.
     */
    private String writeOffer() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int mid = 0;
        int payloadType = 96;
        offeredCodecs.clear();
        for (RtpTransceiver transceiver : transceivers) {
            StringBuilder payloadTypes = new StringBuilder();
            StringBuilder attributes = new StringBuilder();
            for (RtpCapabilities.CodecCapability codec : transceiver.codecPreferences) {
                if (codec.name.equalsIgnoreCase("rtx")) {
                    continue;
                }
                offeredCodecs.put(String.valueOf(payloadType), codec);
                payloadTypes.append(' ').append(payloadType).append(' ').append(payloadType + 1);
                attributes.append("a=rtpmap:").append(payloadType).append(' ').append(codec.name).append("/90000\r\n");
                if (!codec.parameters.isEmpty()) {
                    List<String> pairs = new ArrayList<>();
                    codec.parameters.forEach((key, value) -> pairs.add(key + "=" + value));
                    attributes.append("a=fmtp:").append(payloadType).append(' ').append(String.join(";", pairs)).append("\r\n");
                }
                attributes.append("a=rtpmap:").append(payloadType + 1).append(" rtx/90000\r\n");
                attributes.append("a=fmtp:").append(payloadType + 1).append(" apt=").append(payloadType).append("\r\n");
                payloadType += 2;
            }
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF").append(payloadTypes).append("\r\nc=IN IP4 0.0.0.0\r\n")
                .append("a=").append(transceiver.direction.name().replace("_", "").toLowerCase(Locale.US)).append("\r\n")
                .append("a=mid:").append(mid++).append("\r\n").append(attributes);
        }
        if (!dataChannels.isEmpty()) {
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid)
                .append("\r\na=sctp-port:5000\r\n");
        }
        return sdp.toString();
    }

    /**
     * Any description is stored as the local offer, whatever its type, without the checks the
     * engine makes before applying it.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            localDescription = description;
            setSignalingState(SignalingState.HAVE_LOCAL_OFFER);
            sdpObserver.onSetSuccess();
            gatherCandidates();
        });
    }

    /**
     * Candidates come at once on the signalling thread; relay ones are built from the TURN URL
     * alone, with no server contacted and username and password unused.
     */
    private void gatherCandidates() {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host generation 0"));
        int foundation = 2;
        for (IceServer server : configuration.iceServers) {
            for (String url : server.urls) {
                String lower = url.toLowerCase(Locale.US);
                if (!lower.startsWith("turn:") && !lower.startsWith("turns:")) {
                    continue;
                }
                // turn:host[:port][?transport=...]
                String address = url.substring(url.indexOf(':') + 1).split("\\?")[0];
                int colon = address.lastIndexOf(':');
                String host = colon < 0 ? address : address.substring(0, colon);
                String port = colon < 0 ? (lower.startsWith("turns:") ? "5349" : "3478") : address.substring(colon + 1);
                observer.onIceCandidate(new IceCandidate("0", 0, "candidate:" + foundation++ + " 1 udp 41885439 " + host + " " + port
                    + " typ relay raddr 127.0.0.1 rport 50000 generation 0"));
            }
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /**
     * Only the payload types on the first m=video line are read; the type, the other sections and
     * the rest of the answer are not checked as the engine would.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            if (signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                sdpObserver.onSetFailure("Failed to set remote answer sdp: Called in wrong state: " + signalingState);
                return;
            }
            String videoLine = null;
            for (String line : description.description.split("\r\n")) {
                if (line.startsWith("m=video ")) {
                    videoLine = line;
                    break;
                }
            }
            if (videoLine == null) {
                sdpObserver.onSetFailure("Failed to set remote answer sdp: the answer has no m=video section.");
                return;
            }
            String[] fields = videoLine.split(" ");
            String chosen = null;
            for (int i = 3; i < fields.length && chosen == null; i++) {
                if (offeredCodecs.containsKey(fields[i])) {
                    chosen = fields[i];
                }
            }
            if (chosen == null) {
                sdpObserver.onSetFailure("Failed to set remote answer sdp: no payload type of the offer was accepted.");
                return;
            }
            RtpCapabilities.CodecCapability codec = offeredCodecs.get(chosen);
            remoteDescription = description;
            setSignalingState(SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            encoderPayloadType = chosen;
            encoder = factory.videoEncoderFactory.createEncoder(new VideoCodecInfo(codec.name, codec.parameters));
        });
    }

    /**
     * Any candidate, whatever its content, brings the connection to CONNECTED without connectivity
     * checks.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || signalingState == SignalingState.CLOSED) {
            return false;
        }
        post(() -> {
            if (iceConnectionState != IceConnectionState.NEW) {
                return;
            }
            setIceConnectionState(IceConnectionState.CHECKING);
            setIceConnectionState(IceConnectionState.CONNECTED);
            for (DataChannel channel : dataChannels) {
                channel.setState(DataChannel.State.OPEN);
            }
        });
        return true;
    }

    /**
     * Only a codec and an outbound-rtp entry are given, and only while connected, where the engine
     * also reports transports, candidates and more.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> {
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            VideoEncoder current = encoder;
            if (iceConnectionState == IceConnectionState.CONNECTED && current != null) {
                String codecId = "COT01_" + encoderPayloadType;
                stats.put(codecId, new RTCStats("codec", codecId, Map.of("mimeType", "video/" + offeredCodecs.get(encoderPayloadType).name)));
                stats.put("OT01V", new RTCStats("outbound-rtp", "OT01V", Map.of(
                    "kind", "video",
                    "codecId", codecId,
                    "encoderImplementation", current.getImplementationName(),
                    "powerEfficientEncoder", current.isHardwareEncoder())));
            }
            callback.onStatsDelivered(new RTCStatsReport(stats));
        });
    }

    public void close() {
        signalingState = SignalingState.CLOSED;
        iceConnectionState = IceConnectionState.CLOSED;
        for (DataChannel channel : dataChannels) {
            channel.setState(DataChannel.State.CLOSED);
        }
    }

    public void dispose() {
        close();
    }

    private void setSignalingState(SignalingState next) {
        signalingState = next;
        observer.onSignalingChange(next);
    }

    private void setIceConnectionState(IceConnectionState next) {
        iceConnectionState = next;
        observer.onIceConnectionChange(next);
    }

    // Nothing is reported once the connection is closed.
    private void post(Runnable task) {
        factory.signallingThread.execute(() -> {
            if (signalingState != SignalingState.CLOSED) {
                task.run();
            }
        });
    }
}
