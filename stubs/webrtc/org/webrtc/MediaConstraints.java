// Stand-in for the WebRTC engine (org.webrtc), which cannot load in a JVM: only what the app calls, in-process, no network and no media.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

// The offer is send-only from the transceivers alone; constraints are taken and not read.
public class MediaConstraints {
    public static class KeyValuePair {
        public KeyValuePair(String key, String value) {
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
