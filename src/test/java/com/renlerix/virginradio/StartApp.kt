/*
 * Walks the launch path by hand. It resolves the launcher intent, lets the splash run its three
 * seconds, and builds MainActivity from the intent the splash started. It then feeds AudioService
 * the single queued intent while StubStreamServer answers the station links. Logs go to standard
 * output, and the results are printed rather than asserted.
 */
package com.renlerix.virginradio

import android.os.Looper.getMainLooper
import android.widget.ImageButton
import android.widget.TextView
import com.renlerix.virginradio.service.AudioService
import com.renlerix.virginradio.ui.activities.MainActivity
import com.renlerix.virginradio.ui.activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stream.StubStreamServer
import java.util.concurrent.TimeUnit

/**
 * The start, not a test (the test run leaves it out): runs the app in Robolectric from its launcher,
 * with the stub stream server, and prints what the screen shows and AudioService's log.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // Sends every Log call, including AudioService's, to the console.
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("Launcher: ${launcher.component!!.className}")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        shadowOf(getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        val lebanon = main.lebanon!!
        StubStreamServer(lebanon.lebanonUrl!!, lebanon.lebanonStarsUrl!!).use { server ->
            val service = Robolectric.buildService(AudioService::class.java).create()
            // Only one intent is queued at this point, the change-link intent MainActivity sends
            // on start.
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 0)
            waitUntil { server.requests.isNotEmpty() }
            val button = main.findViewById<ImageButton>(R.id.playPauseButton)!!.drawable
            println("Splash finished: ${splash.isFinishing}")
            println("MainActivity shows station: ${main.findViewById<TextView>(R.id.stationName)!!.text}")
            // The play icon is expected here, since only a link change and no play request has
            // been sent.
            println("Play/pause button: ${if (shadowOf(button).createdFromResId == R.drawable.ic_player_play) "play" else "pause"}")
            println("Stub stream server was asked for: ${server.requests}")
            // The service is destroyed inside use, so it stops before the server closes.
            service.destroy()
        }
    }
}
