package com.dorvelin.remoteviewer

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.IOException

/**
 * The app's start: connects the broker link with the typed credentials, asks for screen-capture
 * consent, and joins the broker's packets to the screen sender and the sender's signals to the
 * broker.
 */
class MainActivity : Activity()
{
    companion object
    {
        private const val SCREEN_CAPTURE_REQUEST = 1
    }

    private val brokerDataChannel = BrokerDataChannel(::onBrokerPacket, ::showStatus)

    @Volatile private var screenSender: RVWebRTCScreenSender? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<Button>(R.id.start).setOnClickListener { start() }
    }

    private fun start()
    {
        brokerDataChannel.connect(
            findViewById<EditText>(R.id.client_id).text.toString(),
            findViewById<EditText>(R.id.password).text.toString())

        val projectionManager = getSystemService(MediaProjectionManager::class.java)
        startActivityForResult(projectionManager.createScreenCaptureIntent(), SCREEN_CAPTURE_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode != SCREEN_CAPTURE_REQUEST || resultCode != RESULT_OK || data == null)
            return

        // A second consent replaces the capture that an earlier one started.
        screenSender?.closeAll("capture-restarted")
        val metrics = resources.displayMetrics
        val sender = RVWebRTCScreenSender(applicationContext, data, metrics.widthPixels, metrics.heightPixels, ::sendSignal, ::showStatus)
        screenSender = sender
        sender.startCapture()
    }

    override fun onDestroy()
    {
        screenSender?.closeAll("activity-destroyed")
        brokerDataChannel.close()
        super.onDestroy()
    }

    // Packets are "command|technicianId|params"; WebRTC's params are [action, payload].
    private fun onBrokerPacket(packet: String)
    {
        val sender = screenSender ?: return
        val parts = packet.split("|", limit = 3)
        val command = parts[0].trim()
        val technicianId = parts.getOrElse(1) { "" }

        if (command.equals("StartScreens", true))
            sender.screenStartRequested(technicianId)
        else if (command.equals("StopScreens", true))
            sender.screenStopRequested(technicianId)
        else if (command.equals("WebRTC", true))
        {
            val parameters = brokerDataChannel.decodeParams(parts.getOrElse(2) { "" })
            sender.handleSignal(technicianId, parameters.getOrElse(0) { "" }, parameters.getOrElse(1) { "" })
        }
    }

    // The sender signals from its own threads; a link that drops meanwhile loses the signal, and
    // the broker channel reconnects by itself.
    private fun sendSignal(technicianId: String, action: String, payload: String)
    {
        try
        {
            brokerDataChannel.sendPacket("WebRTC", listOf(technicianId, action, payload))
        }
        catch (ex: IOException)
        {
            Log.w("RemoteViewerMain", "WebRTC $action for $technicianId not sent", ex)
        }
    }

    // Both classes report from worker threads.
    private fun showStatus(message: String, canRetry: Boolean)
    {
        runOnUiThread { findViewById<TextView>(R.id.status).text = message }
    }
}
