/*
 * Runs as a started service that owns an ExoPlayer and keeps a foreground media notification whose
 * buttons send intents back to this same service. onCreate builds the player once. onStartCommand
 * then dispatches on the action: ACTION_CHANGE_LINK stores the link and title and prepares the new
 * stream paused, ACTION_PLAY_PAUSE toggles playback, and ACTION_CLOSE stops the service. The
 * PLAY/PAUSE and CLOSE_APP changes are reported over local broadcasts. The link and title fields
 * are written from intent extras and read later by the player and notification code. onDestroy
 * releases the player and the media session.
 */
package com.renlerix.virginradio.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.renlerix.virginradio.R
import com.renlerix.virginradio.utils.AppLogger

import kotlin.random.Random

class AudioService : Service() {

    /**
     * Built in onCreate and nulled in onDestroy, so every use goes through a null check.
     */
    private var audioPlayer: SimpleExoPlayer? = null
    private var actionPlayPause: NotificationCompat.Action? = null
    private var actionClose: NotificationCompat.Action? = null
    /**
     * Empty until an ACTION_CHANGE_LINK intent supplies "streaming_link"; a missing extra keeps
     * the previous value.
     */
    private var audioStreamLink: String = ""
    private var audioStreamTitle: String = ""
    /**
     * Assigned only inside showNotification, so isShowingNotification reports false until the
     * first notification has been built.
     */
    private var notificationManager: NotificationManager? = null
    private var mediaSession: MediaSessionCompat? = null

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppLogger.showLog("onStartCommand ${intent?.action}")
        // A null or unknown action does nothing and falls through to the default return.
        when(intent?.action){
            "ACTION_PLAY_PAUSE" ->{
                // The state is read before the toggle, so the broadcast names the new state. For
                // example, if playWhenReady is true, "PAUSE" is sent and the next line sets it to
                // false.
                LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(Intent(if(audioPlayer != null && audioPlayer!!.playWhenReady) "PAUSE" else "PLAY"))
                audioPlayer?.playWhenReady = !(audioPlayer != null && audioPlayer!!.playWhenReady)
                // Rebuilt after the toggle so the play/pause icon matches the new state.
                showNotification(this)
            }
            "ACTION_CLOSE" ->{
                // Notifies listeners first; stopSelf then leads to onDestroy, which releases the
                // player.
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("CLOSE_APP"))
                stopSelf()
            }
            "ACTION_CHANGE_LINK" ->{
                intent.getStringExtra("streaming_link")?.let { audioStreamLink = it }
                intent.getStringExtra("streaming_title")?.let { audioStreamTitle = it }
                changeAudioStreamLink()
                // activeNotifications exists only from API 23. From that level, the notification
                // is refreshed only if ID 222 is already active, so a first link change shows
                // nothing until a play/pause. Older versions always show it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isShowingNotification()) showNotification(this@AudioService)
                else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) showNotification(this@AudioService)
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onCreate() {
        super.onCreate()
        AppLogger.showLog("onCreate")

        initPlayer(this)
    }

    /**
     * Uses adaptive track selection and default buffering; nothing is prepared until
     * changeAudioStreamLink runs.
     */
    private fun initPlayer(context: Context){
        val renderersFactory = DefaultRenderersFactory(context)
        val trackSelector = DefaultTrackSelector(AdaptiveTrackSelection.Factory())
        val loadControl: LoadControl = DefaultLoadControl()
        audioPlayer = SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build()
    }
    /**
     * Picks the MediaSource from the content type Util infers from the URI. For example, a URL
     * ending in ".m3u8" maps to HLS, ".mpd" maps to DASH, and a plain ".mp3" URL falls to
     * TYPE_OTHER and gets a progressive source.
     */
    private fun buildMediaSource(uri: Uri): MediaSource {
        // The final true lets the HTTP source follow redirects between HTTP and HTTPS.
        val bandwidthMeter = DefaultBandwidthMeter.Builder(this).build()
        val dataSourceFactory = DefaultHttpDataSourceFactory(Util.getUserAgent(this, getString(R.string.app_name)),
            bandwidthMeter,
            DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
            DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
            true
        )
        // Wraps the HTTP factory so that file, asset and content URIs load locally while HTTP(S)
        // goes through the factory above.
        val mediaDataSourceFactory =  DefaultDataSourceFactory(this, bandwidthMeter, dataSourceFactory)
        return when (Util.inferContentType(uri)) {
            C.TYPE_DASH-> DashMediaSource.Factory(
                DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                mediaDataSourceFactory
            ).createMediaSource(uri)
            C.TYPE_SS-> SsMediaSource.Factory(
                DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                mediaDataSourceFactory
            ).createMediaSource(uri)
            C.TYPE_HLS-> HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri)
            C.TYPE_OTHER-> ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri)
            else -> {throw Exception("Error")}
        }
    }
    /**
     * resetPosition and resetState are both true, so the old stream's position and timeline are
     * dropped. Setting playWhenReady to false leaves the new stream paused until the next
     * ACTION_PLAY_PAUSE.
     */
    private fun changeAudioStreamLink()
    {
        audioPlayer?.stop()
        audioPlayer?.playWhenReady = false
        audioPlayer?.prepare(buildMediaSource(Uri.parse(audioStreamLink)), true, true)
    }
    /**
     * Runs on every state change. Creating the channel again with the same ID does not duplicate
     * it.
     */
    private fun showNotification(context: Context) {
        notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels are required from API 26. Low importance with no sound keeps
        // repeated updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager?.let {
                val channel = NotificationChannel(
                    "audioChannelID",
                    "audioChannel",
                    NotificationManager.IMPORTANCE_LOW
                )

                channel.setSound(null, null)
                notificationManager?.createNotificationChannel(channel)

            }
        }

        val closeIntent = Intent(context, AudioService::class.java)
        closeIntent.action = "ACTION_CLOSE"
        // A random request code yields a distinct PendingIntent on each call instead of matching
        // one created earlier.
        val pendingCloseIntent =
            PendingIntent.getService(context, Random.nextInt(), closeIntent, 0)

        val playPauseIntent = Intent(context, AudioService::class.java)
        playPauseIntent.action = "ACTION_PLAY_PAUSE"

        val pendingPlayPauseIntent =
            PendingIntent.getService(context, Random.nextInt(), playPauseIntent, 0)

        // Shows the pause icon while playWhenReady is true and the play icon otherwise, including
        // when the player is null.
        actionPlayPause = NotificationCompat.Action.Builder(
            if(audioPlayer != null && audioPlayer!!.playWhenReady) R.drawable.ic_player_pause else R.drawable.ic_player_play,
            "play_pause",
            pendingPlayPauseIntent
        ).build()
        // Play/pause is added first and close second, matching compact-view indices 0 and 1 in the
        // style below.
        actionClose =
            NotificationCompat.Action.Builder(R.drawable.ic_close_white, "close", pendingCloseIntent).build()

        // Created once and reused on later calls; it is released in onDestroy.
        if (mediaSession == null) mediaSession = MediaSessionCompat(applicationContext, getString(R.string.app_name))
        // ID 222 must match the check in isShowingNotification. Using startForeground again with
        // the same ID replaces the notification in place.
        startForeground(
            222,
            NotificationCompat.Builder(context, "audioChannelID")
            .setContentTitle(getString(R.string.app_name))
            .setContentText(audioStreamTitle)
            .addAction(actionPlayPause)
            .addAction(actionClose)
                .setStyle(androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1))
            .setSound(null)
            .setColor(ContextCompat.getColor(context, R.color.red))
            .setSmallIcon(R.drawable.icon)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.bg))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(false)
            .setColorized(true)
            .setVibrate(null)
            .setAutoCancel(false)
            .build()
        )
    }
    /**
     * Returns false whenever notificationManager is still null. Callers must check API 23 first,
     * because activeNotifications needs that level.
     */
    private fun isShowingNotification(): Boolean {
        notificationManager?.activeNotifications?.forEach {
            if(it.id == 222) return true
        }
        return false
    }
    override fun onDestroy() {
        super.onDestroy()
        // Releasing the player frees its decoders and network connections; nulling it makes any
        // later command a no-op.
        audioPlayer?.release()
        audioPlayer = null
        mediaSession?.release()
        mediaSession = null
        AppLogger.showLog("onDestroy")
    }
}
