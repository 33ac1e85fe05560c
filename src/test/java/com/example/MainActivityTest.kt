/*
 * Launches MainActivity against a mock server that refuses every key and checks the status line
 * before and after Activate is tapped. The child indexes follow the order in which onCreate adds
 * the views: 0 is the key field, 1 is Activate and 4 is the status text.
 */
package com.example

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()

    @After
    fun tearDown() {
        System.clearProperty("license.server")
        server.shutdown()
    }

    @Test
    fun refusedKeyShowsTheRefusal() {
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("license.server", server.url("/").toString().trimEnd('/'))
        // Two refusals are queued because one verification sends two requests, which the request
        // count at the end confirms.
        repeat(2) { server.enqueue(MockResponse().setBody("""{"status":"invalid"}""")) }
        AppSigning.install()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val views = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        val status = views.getChildAt(4) as TextView
        // Idling lets the collector's first redraw run, so the status shows the initial state.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Not activated", status.text.toString())

        (views.getChildAt(0) as EditText).setText("KEY-1")
        val activate = views.getChildAt(1) as Button
        activate.performClick()
        // The test waits for the refusal text. Afterwards the button must be enabled again,
        // because verification has ended.
        idleUntil { status.text.contains("Invalid") }
        assertEquals("Not activated\nInvalid or unauthorized License Key.", status.text.toString())
        assertTrue(activate.isEnabled)
        assertEquals(2, server.requestCount)
    }
}
