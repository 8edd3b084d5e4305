// Stand-in for the WebRTC engine (org.webrtc), which cannot load in a JVM: only what the app calls, in-process, no network and no media.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {};

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
