package com.bradalia.bradalia

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The start: launches MainActivity under Robolectric and plays the Dart side, sending the calls of
 * -Dcalls ("method key=value ...;method ..."; a value with a comma is a list of numbers) on
 * "bradalia/alarm" and printing each reply and the activities and services that the call started.
 * Not named *Test, so the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shadow = shadowOf(activity)
        for (spec in System.getProperty("calls", "deviceInfo").split(";")) {
            val words = spec.trim().split(" ").filter { it.isNotEmpty() }
            val args = words.drop(1).associate { word ->
                val (key, value) = word.split("=", limit = 2)
                key to (if ("," in value) value.split(",").filter { it.isNotEmpty() }.map { it.toLong() } else value)
            }
            val reply = activity.engine.executor.messenger.send("bradalia/alarm", words[0], args)
            ShadowLooper.idleMainLooper()
            println("${words[0]} -> " + if (reply.implemented) reply.value else "notImplemented")
            generateSequence { shadow.nextStartedActivity }.forEach { println("  started activity: $it") }
            generateSequence { shadow.nextStartedService }.forEach { println("  started service: $it") }
        }
    }
}
