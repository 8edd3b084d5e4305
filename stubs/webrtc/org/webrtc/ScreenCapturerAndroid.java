// Stand-in for the WebRTC engine (org.webrtc), which cannot load in a JVM: only what the app calls, in-process, no network and no media.
// It stands for the screen: a width x height frame once per refresh of the default display, on the helper's thread.
package org.webrtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.SystemClock;
import android.view.Display;

public class ScreenCapturerAndroid {
    private final Intent mediaProjectionPermissionResultData;
    private final MediaProjection.Callback mediaProjectionCallback;
    private SurfaceTextureHelper surfaceTextureHelper;
    private Context applicationContext;
    private CapturerObserver capturerObserver;
    private MediaProjection mediaProjection;
    private volatile boolean capturing;
    private int width;
    private int height;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.applicationContext = applicationContext;
        this.capturerObserver = capturerObserver;
    }

    public void startCapture(int width, int height, int framerate) {
        MediaProjectionManager manager = applicationContext.getSystemService(MediaProjectionManager.class);
        mediaProjection = manager.getMediaProjection(Activity.RESULT_OK, mediaProjectionPermissionResultData);
        if (mediaProjection == null) {
            throw new IllegalStateException("The consent intent does not give a media projection.");
        }
        mediaProjection.registerCallback(mediaProjectionCallback, surfaceTextureHelper.getHandler());
        this.width = width;
        this.height = height;
        capturing = true;
        capturerObserver.onCapturerStarted(true);
        surfaceTextureHelper.getHandler().post(this::deliverFrame);
    }

    private void deliverFrame() {
        if (!capturing) {
            return;
        }
        // The frame carries only its size and timestamp, no pixels; the real capturer passes
        // frames drawn from a virtual display.
        capturerObserver.onFrameCaptured(new VideoFrame(width, height, SystemClock.elapsedRealtimeNanos()));
        Display display = applicationContext.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        surfaceTextureHelper.getHandler().postDelayed(this::deliverFrame, (long) (1000 / display.getRefreshRate()));
    }

    public void stopCapture() {
        if (!capturing) {
            return;
        }
        capturing = false;
        surfaceTextureHelper.getHandler().removeCallbacksAndMessages(null);
        // The projection is unregistered but not stopped, unlike the real capturer, which also
        // stops it and releases its virtual display.
        mediaProjection.unregisterCallback(mediaProjectionCallback);
        capturerObserver.onCapturerStopped();
    }

    public void dispose() {
        stopCapture();
    }
}
