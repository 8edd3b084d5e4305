/*
 * Drives MainActivity under Robolectric against a local Broker on the loopback TLS port: it types
 * credentials, taps Start and, if asked, grants screen-capture consent through
 * FakeMediaProjection. The Broker records each decoded frame from the phone and each connection
 * event as a line in brokerLines. Meanwhile await runs the main looper through runUntil and
 * records each new status text, so a test can check both ends of the link. setUp starts the broker
 * before the activity, and tearDown destroys the activity before it closes the broker.
 */
package com.dorvelin.remoteviewer

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import broker.Broker
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The Broker's connection threads add to this list while the test thread reads it, so it has
     * to be a concurrent list; statusTexts is only filled from onTask on the test thread.
     */
    private val brokerLines = CopyOnWriteArrayList<String>()
    private val statusTexts = mutableListOf<String>()
    private lateinit var broker: Broker
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        // The credentials match start()'s defaults, so a plain start() registers; every test binds
        // the same fixed port again once the last Broker has closed it.
        broker = Broker("phone1", "secret", brokerLines::add)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        // Destroying the activity first closes its sender and broker channel, so the broker then
        // closes a socket that nothing is trying to reconnect.
        controller.pause().stop().destroy()
        broker.close()
    }

    /**
     * Without consent no screen sender exists, and MainActivity drops every StartScreens,
     * StopScreens or WebRTC packet; the consent request is still taken off Robolectric's queue so
     * that a later start() reads its own.
     */
    private fun start(clientId: String = "phone1", password: String = "secret", consent: Boolean = false) {
        val activity = controller.get()
        activity.findViewById<EditText>(R.id.client_id).setText(clientId)
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.findViewById<Button>(R.id.start).performClick()
        val consentRequest = shadowOf(activity).nextStartedActivityForResult
        if (consent) {
            shadowOf(activity).receiveResult(consentRequest.intent, Activity.RESULT_OK, FakeMediaProjection().consentResult())
        }
    }

    /**
     * A text is added only when it differs from the last one recorded, so a status that stays on
     * screen for many tasks appears once.
     */
    private fun await(timeoutMs: Long = 6000, done: () -> Boolean) = runUntil(timeoutMs, onTask = {
        val text = controller.get().findViewById<TextView>(R.id.status).text.toString()
        if (statusTexts.lastOrNull() != text) {
            statusTexts.add(text)
        }
    }, done = done)

    /**
     * Matches by substring against any text seen so far, not only the current one.
     */
    private fun awaitStatus(text: String) = assertTrue("no '$text' in $statusTexts", await { statusTexts.any { it.contains(text) } })

    /**
     * count lets a test wait for a later occurrence, such as the second "registered phone1" after
     * a reconnect.
     */
    private fun awaitBroker(prefix: String, count: Int = 1) =
        assertTrue("no '$prefix' in $brokerLines", await { brokerLines.count { it.startsWith(prefix) } >= count })

    @Test
    fun registrationResultIsShownAndAnEmptyClientIdConnectsNowhere() {
        // A blank client id is expected to open no connection at all, so the Broker logs no
        // "connected" line within half a second.
        start(clientId = " ")
        await(500) { false }
        assertTrue(brokerLines.toString(), brokerLines.none { it.startsWith("connected") })
        // The Broker answers a wrong password with Register Failed and then closes that
        // connection.
        start(password = "wrong")
        awaitStatus("Broker TLS data channel registration failed.")
        start()
        awaitStatus("Broker TLS data channel ready.")
    }

    @Test
    fun newCredentialsReplaceTheRunningLink() {
        start(password = "wrong")
        awaitStatus("Broker TLS data channel registration failed.")
        start()
        awaitBroker("registered phone1")
        // The Broker logs DataRegister with the decoded value, which is the password, so these
        // lines count the attempts made with the old password.
        val wrongRegistrations = brokerLines.count { it == "DataRegister|phone1|wrong" }
        // Past the 2 s reconnect pause: the link with the old password is gone for good.
        await(3000) { false }
        assertEquals(brokerLines.toString(), wrongRegistrations, brokerLines.count { it == "DataRegister|phone1|wrong" })
        // Any later disconnect or failure would have put another text after "ready".
        assertEquals("Broker TLS data channel ready.", statusTexts.last())
    }

    @Test
    fun brokerPingIsAnsweredWithPong() {
        start()
        awaitBroker("registered phone1")
        // The Broker sends this as "Ping|broker|" with an empty encoded value; onBrokerPacket has
        // no Ping branch, so the Pong is expected to come from the broker channel itself.
        broker.send("Ping|broker")
        awaitBroker("Pong|phone1|")
    }

    @Test
    fun technicianStartAndReceiverCapabilitiesBringCapabilitiesAndAnOffer() {
        // Consent is needed here because without a screen sender the StartScreens packet would be
        // dropped.
        start(consent = true)
        awaitBroker("registered phone1")
        broker.send("StartScreens|tech1")
        // The phone sends values [tech1, ClientCapabilities, json], and the Broker decodes them
        // and joins them with "|" after its own command and sender fields.
        awaitBroker("WebRTC|phone1|tech1|ClientCapabilities|")
        // The Broker splits this line into the values [ReceiverCapabilities, json] and joins them
        // with the unit separator before encoding, which decodeParams turns back into action and
        // payload; the JSON has no "|", so it stays whole.
        broker.send("WebRTC|tech1|ReceiverCapabilities|" + """{"iceServers":[{"urls":"turn:turn.relay.example:3478","username":"u","credential":"c"}]}""")
        awaitBroker("WebRTC|phone1|tech1|Offer|")
    }

    @Test
    fun droppedLinkIsShownAndRegisteredAgain() {
        start()
        awaitBroker("registered phone1")
        // Closing the socket ends the Broker's serve loop, which clears the registered phone; the
        // channel is expected to reconnect and register a second time.
        broker.disconnectPhone()
        awaitStatus("Broker TLS data channel disconnected. Reconnecting...")
        awaitBroker("registered phone1", count = 2)
    }
}
