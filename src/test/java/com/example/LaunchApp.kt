package com.example

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, with Robolectric as its host (not a test: surefire runs it only with
 * -Dtest=LaunchApp). It installs the signing certificate as a device does, launches
 * MainActivity, lets the main looper run a moment and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        AppSigning.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        when (view) {
            is EditText -> println("[${view.text.ifEmpty { view.hint }}]")
            is TextView -> println(view.text)
            is ViewGroup -> (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
        }
    }
}
