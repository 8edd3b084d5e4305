package com.dorvelin.remoteviewer

import android.app.ActivityOptions
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Looper
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/**
 * Stands for the system's media projection, which the consent dialog's result carries: stop()
 * reaches the registered callbacks' onStop, as when the user ends the projection.
 */
class FakeMediaProjection : IMediaProjection.Stub() {
    private val callbacks = CopyOnWriteArrayList<IMediaProjectionCallback>()

    fun consentResult(): Intent =
        Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, this@FakeMediaProjection) })

    override fun start(callback: IMediaProjectionCallback) { callbacks.add(callback) }
    override fun stop() { callbacks.forEach { it.onStop() } }
    override fun canProjectAudio() = false
    override fun canProjectVideo() = true
    override fun canProjectSecureVideo() = false
    override fun applyVirtualDisplayFlags(flags: Int) = flags
    override fun registerCallback(callback: IMediaProjectionCallback) { callbacks.add(callback) }
    override fun unregisterCallback(callback: IMediaProjectionCallback) { callbacks.remove(callback) }
    override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
    override fun getTaskId() = -1
    override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
    override fun setTaskId(taskId: Int) {}
    override fun isValid() = true
    override fun notifyVirtualDisplayCreated(displayId: Int) {}
}

/**
 * Moves Robolectric's clock along with real time, 1 ms a step, running the main looper's tasks one
 * at a time (each then seen by [onTask]), until [done] or [timeoutMs] of real time.
 */
fun runUntil(timeoutMs: Long = 5000, onTask: () -> Unit = {}, done: () -> Boolean): Boolean {
    val looper = shadowOf(Looper.getMainLooper())
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        while (!looper.isIdle) {
            looper.runOneTask()
            onTask()
        }
        if (done()) {
            return true
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        Thread.sleep(1)
    }
    return done()
}
