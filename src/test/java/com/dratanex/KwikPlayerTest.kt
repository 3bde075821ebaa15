/*
 * Drives KwikPlayer inside a Robolectric activity against a local HTTP server that answers every
 * path with the same MP4 resource and records the paths asked for. The player is built either with
 * an attribute set or from code alone. playUntilReady sets a source and then pumps the main looper
 * until the player reaches STATE_READY. The tests cover source types, autoplay, ads by source
 * type, the control buttons, the settings and captions dialogs, and sizing by aspect ratio.
 */
package com.dratanex

import android.os.Looper.getMainLooper
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dratanex.entities.KwikParams
import com.dratanex.entities.KwikSource
import com.dratanex.exceptions.UnsupportedVideoException
import com.dratanex.player.KwikPlayer
import com.dratanex.utils.PlayerErrors
import com.google.android.exoplayer2.Player
import com.renlerix.virginradio.waitUntil
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class KwikPlayerTest {

    /**
     * The server's handler thread writes this list and the test thread reads it, hence a
     * copy-on-write list.
     */
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free loopback port, and url reads it back. JUnit makes a fresh
     * instance per test, so each test gets its own server.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        val video = KwikPlayerTest::class.java.getResourceAsStream("/video.mp4")!!.readBytes()
        createContext("/") { exchange ->
            requests += exchange.requestURI.path
            exchange.sendResponseHeaders(200, video.size.toLong())
            exchange.responseBody.use { it.write(video) }
        }
        start()
    }
    private val url = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}/video.mp4"
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /** A player as a host layout inflates it. */
    private fun layoutPlayer() =
        KwikPlayer(activity, Robolectric.buildAttributeSet().build()).also { activity.setContentView(it) }

    private fun KwikPlayer.playUntilReady(source: KwikSource, autoPlay: Boolean = true) {
        setKwikSource(source, autoPlay)
        waitUntil { player?.playbackState == Player.STATE_READY }
    }

    /**
     * Stops the server at once, without waiting for open exchanges to finish.
     */
    @After
    fun stop() = server.stop(0)

    @Test
    fun progressiveSourcePlaysFromTheServer() {
        val player = layoutPlayer()
        player.playUntilReady(KwikSource(url), autoPlay = false)
        // The first path requested shows the player fetched the progressive file from this server,
        // and autoPlay false leaves playWhenReady off.
        assertEquals("/video.mp4", requests.first())
        assertFalse(player.player!!.playWhenReady)
    }

    @Test
    fun unknownTypeThrows() {
        assertThrows(UnsupportedVideoException::class.java) {
            // An rtsp URL with default params is rejected by an exception thrown from
            // setKwikSource itself.
            layoutPlayer().setKwikSource(KwikSource("rtsp://localhost/stream"))
        }
    }

    @Test
    fun adsPlayTheContentForVodAndAreSkippedForDvr() {
        val player = layoutPlayer()
        player.playUntilReady(KwikSource(url, KwikParams(KwikParams.SourceType.VOD, adsUrl = "https://ads.example/tag")))
        // With VOD and an ads URL, the content still reaches ready and nothing is logged as an
        // error under the DrataNex tag.
        assertTrue(ShadowLog.getLogsForTag("DrataNex").none { it.type == Log.ERROR })

        player.playUntilReady(KwikSource(url, KwikParams(KwikParams.SourceType.DVR, adsUrl = "https://ads.example/tag")))
        // The same ads URL on a DVR source logs exactly one error, the ads-unsupported message.
        assertEquals(PlayerErrors.ADS_UNSUPPORTED_ERROR, ShadowLog.getLogsForTag("DrataNex").single { it.type == Log.ERROR }.msg)
    }

    @Test
    fun closeAndShareClicksReachTheirListenersThrottledUntilRelease() {
        val player = layoutPlayer()
        player.videoTitle = "Title"
        assertEquals("Title", player.findViewById<android.widget.TextView>(R.id.videoControlsTitle)!!.text)
        var closes = 0
        var shares = 0
        player.closeClickListener = View.OnClickListener { closes++ }
        player.shareClickListener = View.OnClickListener { shares++ }
        val close = player.findViewById<View>(R.id.videoControlsCloseButton)!!
        // The second close click is swallowed, so only one close reaches the listener.
        close.performClick()
        close.performClick()
        player.findViewById<View>(R.id.videoControlsShareButton)!!.performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals(1, closes)
        assertEquals(1, shares)

        player.release()
        // The pause lets time pass, so a count still at 1 after release comes from release and not
        // from the earlier clicks being held back.
        Thread.sleep(800)
        close.performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals(1, closes)
    }

    @Test
    fun settingsOpensTheQualityDialogAndCaptionsOnlyWithTextTracks() {
        val player = layoutPlayer()
        player.playUntilReady(KwikSource(url))
        // The test video has no text tracks, so the captions button opens no dialog, while the
        // settings button does.
        player.findViewById<View>(R.id.videoControlsCCButton)!!.performClick()
        shadowOf(getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
        player.findViewById<View>(R.id.videoControlsSettingsButton)!!.performClick()
        shadowOf(getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun heightFollowsTheVideoAspectRatio() {
        val player = layoutPlayer()
        player.layout(0, 0, 1080, 100)
        player.onVideoSizeChanged(1920, 1080, 0, 1f)
        // A view 1080 wide showing 1920 by 1080 video gives 1080 × 1080 / 1920 = 607.5, cut to
        // 607.
        assertEquals(607, player.layoutParams.height)
    }

    @Test
    fun playerMadeInCodePlays() {
        // Built with only a context and no attributes, the player still plays, and LIVE with the
        // default autoPlay starts playback.
        val player = KwikPlayer(activity).also { activity.setContentView(it) }
        player.playUntilReady(KwikSource(url, KwikParams(KwikParams.SourceType.LIVE)))
        assertTrue(player.player!!.playWhenReady)
    }
}
