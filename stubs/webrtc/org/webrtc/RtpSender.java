// Stand-in for the WebRTC engine (org.webrtc), which cannot load in a JVM: only what the app calls, in-process, no network and no media.
package org.webrtc;

import java.util.Collections;

public class RtpSender {
    private volatile RtpParameters parameters = new RtpParameters(Collections.singletonList(new RtpParameters.Encoding()));

    public RtpParameters getParameters() {
        return parameters;
    }

    public boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters;
        return true;
    }
}
