package example

import android.content.Context
import coach.mats.android.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import kotlin.system.exitProcess
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android does, with Robolectric as the host, and prints what the activity stored.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // setup() drives the activity through create, start and resume, so whatever it stores
        // while starting is in the preferences read below.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        println("FlutterSharedPreferences: ${prefs.all}")
    }
}

/**
 * The exit code is the number of failed tests, so 0 means the start succeeded.
 */
fun main(): Unit = exitProcess(JUnitCore.runClasses(AppStart::class.java).failures.onEach { println(it.trace) }.size)
