// Stand-in for the WebRTC engine (org.webrtc), which cannot load in a JVM: only what the app calls, in-process, no network and no media.
package org.webrtc;

import java.util.List;
import java.util.Map;

public class RtpCapabilities {
    public static class CodecCapability {
        public String name;
        public Map<String, String> parameters;

        public CodecCapability(String name, Map<String, String> parameters) {
            this.name = name;
            this.parameters = parameters;
        }
    }

    public List<CodecCapability> codecs;

    public RtpCapabilities(List<CodecCapability> codecs) {
        this.codecs = codecs;
    }
}
