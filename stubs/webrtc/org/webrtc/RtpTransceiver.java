// Stand-in for the WebRTC engine (org.webrtc), which cannot load in a JVM: only what the app calls, in-process, no network and no media.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_ONLY }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
            this.direction = direction;
        }
    }

    final RtpTransceiverDirection direction;
    volatile List<RtpCapabilities.CodecCapability> codecPreferences = Collections.emptyList();
    private final RtpSender sender = new RtpSender();

    RtpTransceiver(RtpTransceiverDirection direction) {
        this.direction = direction;
    }

    public RtpSender getSender() {
        return sender;
    }

    public void setCodecPreferences(List<RtpCapabilities.CodecCapability> codecs) {
        codecPreferences = new ArrayList<>(codecs);
    }
}
