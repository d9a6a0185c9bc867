package com.evlara

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The app's host on this machine, where Robolectric stands in for the phone: not a test, and the
 * suite doesn't run it. It starts MainActivity, prints the address its WebView loaded, and then
 * keeps the main looper running in step with the clock until stopped with Ctrl-C. As Android
 * would, it opens the activities and starts the services that the app asks for, and ends the
 * services that it stops. An argument names an activity to open after MainActivity, as
 * `am start` would. Animations are off, as a phone's setting can have them.
 */
@RunWith(RobolectricTestRunner::class)
class Host {
    private val activities = ArrayDeque<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    @Test
    fun run() {
        ValueAnimator.setDurationScale(0f)
        val app = RuntimeEnvironment.getApplication()
        val main = open(Intent(app, MainActivity::class.java))
        val root = main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        println(shadowOf(root.getChildAt(0) as WebView).lastLoadedUrl)
        System.getProperty("host.open").orEmpty().takeIf { it.isNotEmpty() }?.let {
            open(Intent().setClassName(app, "com.evlara.$it"))
        }
        val shadow = shadowOf(app)
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS))
            Thread.sleep(TICK_MS)
            // Only the app's own screens open here; others, such as the permission dialog, have no stand-in.
            shadow.nextStartedActivity?.takeIf { it.component?.packageName == app.packageName }?.let(::open)
            shadow.nextStartedService?.let(::start)
            shadow.nextStoppedService?.let { services.remove(it.component!!.className)?.destroy() }
            finishClosed()
        }
    }

    private fun open(intent: Intent): Activity {
        activities.lastOrNull()?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(type, intent).setup().also { activities.addLast(it) }.get()
    }

    private fun start(intent: Intent) {
        val name = intent.component!!.className
        val service = services.getOrPut(name) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create()
        }
        service.startCommand(0, ++startId)
    }

    /** Destroys finished activities, and brings the one below a finished top back to the front. */
    private fun finishClosed() {
        var topClosed = false
        while (activities.lastOrNull()?.get()?.isFinishing == true) {
            activities.removeLast().pause().stop().destroy()
            topClosed = true
        }
        if (topClosed) activities.lastOrNull()?.restart()?.resume()
    }

    companion object {
        private const val TICK_MS = 20L

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("host.open", args.firstOrNull().orEmpty())
            val result = JUnitCore.runClasses(Host::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
