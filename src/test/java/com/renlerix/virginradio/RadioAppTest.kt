/*
 * Runs MainActivity, SplashActivity and AudioService together in Robolectric. Each test builds a
 * fresh MainActivity, whose start queues an ACTION_CHANGE_LINK intent. The service is created
 * lazily, and deliver hands it every queued intent, then drains the main looper so the service's
 * local broadcasts reach the screen. Checks read the screen, the notification with id 222, started
 * activities and the AppDebug log.
 */
package com.renlerix.virginradio

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper.getMainLooper
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.renlerix.virginradio.service.AudioService
import com.renlerix.virginradio.ui.activities.MainActivity
import com.renlerix.virginradio.ui.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stream.StubStreamServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RadioAppTest {

    private val app = RuntimeEnvironment.getApplication()
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Lazy, so tests that never deliver an intent never create the service.
     */
    private val service by lazy { Robolectric.buildService(AudioService::class.java).create() }

    /** Hands the service each intent started so far, as Android would. */
    private fun deliver() {
        // nextStartedService pops the queue and returns null when it is empty, which ends the loop
        // through the elvis break.
        while (true) service.withIntent(shadowOf(app).nextStartedService ?: break).startCommand(0, 0)
        shadowOf(getMainLooper()).idle()
    }

    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(222)

    private fun button(id: Int) = main.findViewById<Button>(id)!!

    @Test
    fun splashOpensMainActivityAfterThreeSeconds() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // At 2900 ms nothing has happened yet; the next 100 ms reach the three-second mark, where
        // the splash starts MainActivity and finishes.
        shadowOf(getMainLooper()).idleFor(2900, TimeUnit.MILLISECONDS)
        assertFalse(splash.isFinishing)
        shadowOf(getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun splashLeftWithinThreeSecondsOpensNothing() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        splash.pause().stop().destroy()
        // Destroying the splash first means its delayed start never fires, even after the full
        // three seconds.
        shadowOf(getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }

    @Test
    fun startHandsTheServiceTheFirstStationWhichItPrepares() {
        val lebanon = main.lebanon!!
        // StubStreamServer binds to the port in the configured links, so it must be open before
        // deliver hands the service the first link.
        StubStreamServer(lebanon.lebanonUrl!!, lebanon.lebanonStarsUrl!!).use { server ->
            deliver()
            waitUntil { server.requests.isNotEmpty() }
            assertEquals("/lebanon.wav", server.requests[0])
        }
        assertEquals("Lebanon", main.findViewById<TextView>(R.id.stationName)!!.text)
        assertTrue(ShadowLog.getLogsForTag("AppDebug").any { it.msg == "onStartCommand ACTION_CHANGE_LINK" })
    }

    @Test
    fun playPauseFromTheScreenAndTheNotification() {
        val playPause = main.findViewById<ImageButton>(R.id.playPauseButton)!!
        deliver()
        // Only the change-link intent has been handled, so there is no notification yet; the first
        // tap then brings one up.
        assertNull(notification())
        playPause.performClick()
        deliver()
        assertEquals(R.drawable.ic_player_pause, shadowOf(playPause.drawable).createdFromResId)
        assertEquals("Lebanon", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Action 0 of the notification toggles playback back, which the service broadcasts as
        // PAUSE, so the icon turns to play.
        notification().actions[0].actionIntent.send()
        deliver()
        assertEquals(R.drawable.ic_player_play, shadowOf(playPause.drawable).createdFromResId)
    }

    @Test
    fun switchingStationSendsItsLinkAndItsSocials() {
        // Delivering first drains the start's change intent, so nextStartedService below returns
        // the one the Stars click queued.
        deliver()
        button(R.id.lebanonStarsButton).performClick()
        val change = shadowOf(app).nextStartedService
        assertEquals("http://localhost:8090/lebanon-stars.wav", change.getStringExtra("streaming_link"))
        assertEquals("Lebanon Stars", change.getStringExtra("streaming_title"))
        assertEquals("Lebanon Stars", main.findViewById<TextView>(R.id.stationName)!!.text)

        button(R.id.webButton).performClick()
        assertEquals("https://web.example/lebanon-stars", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun closeFromTheNotificationClosesTheScreenAndStopsTheService() {
        main.findViewById<ImageButton>(R.id.playPauseButton)!!.performClick()
        deliver()
        // Action 1 closes: the screen finishes on CLOSE_APP and the service stops itself.
        notification().actions[1].actionIntent.send()
        deliver()
        assertTrue(main.isFinishing)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertTrue(ShadowLog.getLogsForTag("AppDebug").any { it.msg == "onDestroy" })
    }

    @Test
    fun socialButtonsOpenTheLinkAndANullLinkNothing() {
        button(R.id.facebookButton).performClick()
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://facebook.example/lebanon", view.dataString)

        // nextStartedActivity already consumed the Facebook intent, so a null afterwards means the
        // null Twitter link started nothing.
        main.lebanon!!.lebanonSocial!!.twitter = null
        button(R.id.twitterButton).performClick()
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
