/*
 * Watches one WebRTC data channel of a screen-sharing session: when the channel opens it sends a
 * JSON hello, and it logs incoming text messages while ignoring binary ones.
 */
package com.dorvelin.remoteviewer

import android.util.Log
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import org.json.JSONObject
import org.webrtc.DataChannel

internal class RVWebRTCSessionDataChannelObserver(
    private val channel: DataChannel,
    private val session: RVWebRTCScreenSender.RVWebRTCSession) : DataChannel.Observer
{
    override fun onBufferedAmountChange(previousAmount: Long)
    {
    }

    override fun onStateChange()
    {
        val state = channel.state()
        val technicianId = session.technicianId
        Log.d(RVWebRTCScreenSender.TAG, "WebRTC data channel state=$state technicianId=$technicianId")

        if (state == DataChannel.State.OPEN)
        {
            val hello = JSONObject()
                .put("schema", "remoteviewer.webrtc.datachannel.hello.v1")
                .put("endpoint", "android-native-h264-only")
                .put("timestampMs", System.currentTimeMillis())
                .toString()

            // The false flag sends the hello as a text message rather than binary.
            channel.send(DataChannel.Buffer(ByteBuffer.wrap(hello.toByteArray(StandardCharsets.UTF_8)), false))
        }
    }

    override fun onMessage(buffer: DataChannel.Buffer)
    {
        if (buffer.binary)
            return

        // Copies the bytes left in the buffer, which advances its position, before decoding them
        // as UTF-8.
        val bytes = ByteArray(buffer.data.remaining())
        buffer.data.get(bytes)
        val text = bytes.toString(StandardCharsets.UTF_8)
        Log.d(RVWebRTCScreenSender.TAG, "WebRTC data channel message technicianId=${session.technicianId} text=$text")
    }
}
