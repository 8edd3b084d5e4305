// Stand-in for the WebRTC engine (org.webrtc), which cannot load in a JVM: only what the app calls, in-process, no network and no media.
package org.webrtc;

// There is no media path here, so enabling or disposing a track changes nothing.
public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_VIDEO }

    public boolean setEnabled(boolean enable) {
        return true;
    }

    public void dispose() {
    }
}
