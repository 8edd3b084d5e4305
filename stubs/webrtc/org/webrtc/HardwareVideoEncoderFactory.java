// Stand-in for the WebRTC engine (org.webrtc), which cannot load in a JVM: only what the app calls, in-process, no network and no media.
// It stands for the device's hardware encoders: VP8 and H.264 Constrained Baseline, plus H.264 High when asked.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HardwareVideoEncoderFactory implements VideoEncoderFactory {
    private final boolean enableH264HighProfile;

    public HardwareVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        this.enableH264HighProfile = enableH264HighProfile;
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        for (VideoCodecInfo supported : getSupportedCodecs()) {
            if (supported.name.equalsIgnoreCase(info.name)) {
                String implementation = "MediaCodec " + supported.name;
                return new VideoEncoder() {
                    @Override
                    public String getImplementationName() {
                        return implementation;
                    }

                    @Override
                    public boolean isHardwareEncoder() {
                        return true;
                    }
                };
            }
        }
        return null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        List<VideoCodecInfo> codecs = new ArrayList<>();
        codecs.add(new VideoCodecInfo("VP8", Map.of()));
        codecs.add(h264("42e01f"));
        if (enableH264HighProfile) {
            codecs.add(h264("640c1f"));
        }
        return codecs.toArray(new VideoCodecInfo[0]);
    }

    private static VideoCodecInfo h264(String profileLevelId) {
        return new VideoCodecInfo("H264", Map.of("profile-level-id", profileLevelId, "packetization-mode", "1"));
    }
}
