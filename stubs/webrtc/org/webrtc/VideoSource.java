// Stand-in for the WebRTC engine (org.webrtc), which cannot load in a JVM: only what the app calls, in-process, no network and no media.
// Captured frames are adapted to the last output format and handed to the video processor, whose sink feeds the track.
package org.webrtc;

public class VideoSource {
    private volatile VideoProcessor processor;
    private volatile int landscapeWidth;
    private volatile int landscapeHeight;
    private volatile int portraitWidth;
    private volatile int portraitHeight;

    // Frames that reach the track go on to the peer connections' encoders; there is no media path here.
    private final VideoSink trackSink = frame -> { };

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            VideoProcessor current = processor;
            if (current != null) {
                current.onCapturerStarted(success);
            }
        }

        @Override
        public void onCapturerStopped() {
            VideoProcessor current = processor;
            if (current != null) {
                current.onCapturerStopped();
            }
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            VideoFrame adapted = adapt(frame);
            VideoProcessor current = processor;
            if (current != null) {
                current.onFrameCaptured(adapted);
            } else {
                trackSink.onFrame(adapted);
            }
        }
    };

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void adaptOutputFormat(int landscapeWidth, int landscapeHeight, int portraitWidth, int portraitHeight, int fps) {
        this.landscapeWidth = landscapeWidth;
        this.landscapeHeight = landscapeHeight;
        this.portraitWidth = portraitWidth;
        this.portraitHeight = portraitHeight;
    }

    public void setVideoProcessor(VideoProcessor next) {
        VideoProcessor previous = processor;
        if (previous != null) {
            previous.setSink(null);
        }
        processor = next;
        if (next != null) {
            next.setSink(trackSink);
        }
    }

    public void dispose() {
        processor = null;
    }

    // The frame takes the size given for its orientation, turned to keep that orientation.
    private VideoFrame adapt(VideoFrame frame) {
        boolean portrait = frame.getRotatedHeight() > frame.getRotatedWidth();
        int width = portrait ? portraitWidth : landscapeWidth;
        int height = portrait ? portraitHeight : landscapeHeight;
        if (width <= 0 || height <= 0) {
            return frame;
        }
        int longEdge = Math.max(width, height);
        int shortEdge = Math.min(width, height);
        return new VideoFrame(portrait ? shortEdge : longEdge, portrait ? longEdge : shortEdge, frame.getTimestampNs());
    }
}
