package com.dorvelin.remoteviewer

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host, Robolectric, against the broker stand-in (README):
 * mvn -q test -Dtest=MainActivityRun -DclientId=phone1 -Dpassword=secret -Dseconds=120
 * It types the credentials, taps Start, answers the consent dialog with RESULT_OK and prints each
 * new status text until the given seconds have passed.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityRun {
    @Test
    fun run() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<EditText>(R.id.client_id).setText(System.getProperty("clientId", ""))
        activity.findViewById<EditText>(R.id.password).setText(System.getProperty("password", ""))
        activity.findViewById<Button>(R.id.start).performClick()
        val consentRequest = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consentRequest.intent, Activity.RESULT_OK, FakeMediaProjection().consentResult())

        val status = activity.findViewById<TextView>(R.id.status)
        var shown = status.text.toString()
        println("status: $shown")
        runUntil(System.getProperty("seconds", "60").toLong() * 1000, onTask = {
            if (status.text.toString() != shown) {
                shown = status.text.toString()
                println("status: $shown")
            }
        }) { false }
        controller.pause().stop().destroy()
    }
}
