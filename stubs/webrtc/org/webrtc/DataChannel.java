// Stand-in for the WebRTC engine (org.webrtc), which cannot load in a JVM: only what the app calls, in-process, no network and no media.
package org.webrtc;

import android.util.Log;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public boolean negotiated;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        /**
         * Neither this nor onBufferedAmountChange is ever called here; the real channel reports
         * received messages and buffer changes.
         */
        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSED }

    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    // There is no remote peer: a sent text message is logged under the tag DataChannel.
    public boolean send(Buffer buffer) {
        if (state != State.OPEN) {
            return false;
        }
        if (!buffer.binary) {
            ByteBuffer copy = buffer.data.duplicate();
            byte[] bytes = new byte[copy.remaining()];
            copy.get(bytes);
            Log.i("DataChannel", label + " sent " + new String(bytes, StandardCharsets.UTF_8));
        }
        return true;
    }

    public void close() {
        // This goes straight to CLOSED, skipping the CLOSING state the real channel passes
        // through.
        setState(State.CLOSED);
    }

    void setState(State next) {
        if (state == next) {
            return;
        }
        state = next;
        Observer current = observer;
        if (current != null) {
            current.onStateChange();
        }
    }
}
