/*
 * Turns an ExoPlayer PlayerView into a video view that builds its own player for a KwikSource,
 * picks a media source from the URL and can wrap it with IMA ads. Callers pass a source to
 * setKwikSource, which calls refresh to release any previous player and ads loader, then
 * initVideoPlayer to build a new track selector, player and media source. The view is also its own
 * MediaSourceFactory, so AdsMediaSource creates ad media through buildMediaSource. The controller
 * buttons are wired once at construction through throttled RxBinding streams kept in a
 * CompositeDisposable, which release disposes.
 */
package com.dratanex.player

import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioListener
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import com.jakewharton.rxbinding3.view.clicks
import com.dratanex.R
import com.dratanex.entities.KwikParams
import com.dratanex.entities.KwikSource
import com.dratanex.exceptions.UnsupportedVideoException
import com.dratanex.utils.KwikErrorLogger
import com.dratanex.utils.PlayerErrors
import com.dratanex.utils.getRendererIndex

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.TimeUnit

/**
 * Registers itself on each new player, so size changes and the first rendered frame drive the view
 * height and the loading indicator.
 */
class KwikPlayer : PlayerView, VideoListener, AudioListener, Player.EventListener, MediaSourceFactory {
    var videoTitle: String? = null
        set(value) {
            field = value
            // The !! throws if the controller layout has no title TextView with this id.
            findViewById<TextView>(R.id.videoControlsTitle)!!.text = value
        }
    /**
     * Holds the four button subscriptions; release nulls it, and nothing in the class adds to it
     * again.
     */
    private var compositeDisposable: CompositeDisposable? = null
    private var videoPlayer: SimpleExoPlayer? = null
    private var videoUrl: String? = null
    private var userAgent: String? = null
    /**
     * Replaced on every initVideoPlayer call. The settings and captions buttons read it at click
     * time, so their dialogs work on the current player's tracks.
     */
    private var trackSelector: DefaultTrackSelector? = null
    private lateinit var kwikProgressBar: View
    /**
     * Window for throttleFirst, in milliseconds: the first click passes and later clicks inside
     * the window are dropped. For clicks at 0, 300 and 800 ms, only the ones at 0 and 800 are
     * forwarded.
     */
    private val buttonsClickDuration: Long = 700
    /**
     * Read at click time, so it can be set or swapped after construction; null means the click is
     * ignored.
     */
    var closeClickListener: View.OnClickListener? = null
    var shareClickListener: View.OnClickListener? = null
    private var bandwidthMeter: DefaultBandwidthMeter? = null
    private var kwikSource: KwikSource? = null
    /**
     * Copied into playWhenReady when the next player is built.
     */
    private var autoPlay = true
    /**
     * Created only when a source has an ads URL and a type that allows ads; refresh releases it
     * and sets it to null.
     */
    private var imaAdsLoader: ImaAdsLoader? = null
    private var currentMediaSource: MediaSource? = null

    /**
     * Each constructor runs initializeViews after super, once the PlayerView layout exists,
     * because the buttons are looked up by id.
     */
    constructor(context: Context) : super(context) {
        initializeViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initializeViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {
        initializeViews()
    }

    /**
     * Each findViewById!! throws if the layout lacks that button. Every click is delivered on the
     * main thread.
     */
    private fun initializeViews() {
        compositeDisposable = CompositeDisposable()
        // Inflating with a null root drops the layout root's own layout attributes, so addView
        // supplies default ones.
        kwikProgressBar = LayoutInflater.from(context).inflate(R.layout.kwik_progress_bar, null)
        addView(kwikProgressBar)
        //Initialize the click listeners of the video controllers buttons
        compositeDisposable?.add(findViewById<ImageView>(R.id.videoControlsCloseButton)!!
            .clicks()
            .throttleFirst(buttonsClickDuration, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                closeClickListener?.onClick(
                    findViewById<ImageView>(
                        R.id.videoControlsCloseButton
                    )
                )
            })
        compositeDisposable?.add(findViewById<ImageView>(R.id.videoControlsShareButton)!!
            .clicks()
            .throttleFirst(buttonsClickDuration, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                shareClickListener?.onClick(
                    findViewById<ImageView>(
                        R.id.videoControlsShareButton
                    )
                )
            })
        compositeDisposable?.add(findViewById<ImageView>(R.id.videoControlsSettingsButton)!!
            .clicks()
            .throttleFirst(buttonsClickDuration, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // While no source has been set, trackSelector is null and the click does nothing.
                // A null renderer index also skips the dialog.
                trackSelector?.let {
                    val rendererIndex = it.getRendererIndex(
                        videoPlayer,
                        C.TRACK_TYPE_VIDEO
                    )
                    rendererIndex?.let { index ->
                        (TrackSelectionDialogBuilder(
                            context,
                            context.getString(R.string.select_quality),
                            it,
                            index
                        ).apply {
                            // With the disable option hidden, the user cannot switch the video
                            // track off. Track names show only the height, so a 720-pixel-high
                            // format is listed as "720p".
                            setShowDisableOption(false)
                            setTrackNameProvider { format -> "${format.height}p" }
                        }.build() as AlertDialog).apply {
                            // show comes first because AlertDialog creates its buttons only when
                            // shown; before that, getButton returns null.
                            show()
                            getButton(DialogInterface.BUTTON_NEGATIVE)
                                .setTextColor(ContextCompat.getColor(this@KwikPlayer.context, R.color.black))

                            getButton(DialogInterface.BUTTON_NEGATIVE)
                                .setBackgroundColor(ContextCompat.getColor(this@KwikPlayer.context, R.color.white))

                            getButton(DialogInterface.BUTTON_POSITIVE)
                                .setTextColor(ContextCompat.getColor(this@KwikPlayer.context, R.color.black))

                            getButton(DialogInterface.BUTTON_POSITIVE)
                                .setBackgroundColor(ContextCompat.getColor(this@KwikPlayer.context, R.color.white))
                        }
                    }
                }
            })
        compositeDisposable?.add(findViewById<ImageView>(R.id.videoControlsCCButton)!!
            .clicks()
            .throttleFirst(buttonsClickDuration, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                trackSelector?.let {
                    val rendererIndex = it.getRendererIndex(
                        videoPlayer,
                        C.TRACK_TYPE_TEXT
                    )
                    rendererIndex?.let { index ->
                        (TrackSelectionDialogBuilder(
                            context,
                            context.getString(R.string.select_captions),
                            it,
                            index
                        ).apply {
                            // Unlike the quality dialog, this one offers a disable option so
                            // captions can be turned off.
                            setShowDisableOption(true)
                        }.build() as AlertDialog).apply {
                            show()
                            getButton(DialogInterface.BUTTON_NEGATIVE)
                                .setTextColor(ContextCompat.getColor(this@KwikPlayer.context, R.color.black))

                            getButton(DialogInterface.BUTTON_NEGATIVE)
                                .setBackgroundColor(ContextCompat.getColor(this@KwikPlayer.context, R.color.white))

                            getButton(DialogInterface.BUTTON_POSITIVE)
                                .setTextColor(ContextCompat.getColor(this@KwikPlayer.context, R.color.black))

                            getButton(DialogInterface.BUTTON_POSITIVE)
                                .setBackgroundColor(ContextCompat.getColor(this@KwikPlayer.context, R.color.white))
                        }
                    }
                }
            })
    }

    /**
     * refresh runs first so the old player, its listeners and the ads loader are released before
     * the new ones are built.
     */
    fun setKwikSource(kwikSource: KwikSource, autoPlay: Boolean = true) {
        refresh()
        this.kwikSource = kwikSource
        videoUrl = kwikSource.url
        this.autoPlay = autoPlay
        initVideoPlayer()
    }

    /**
     * Each call builds a new bandwidth meter, user agent, adaptive track selector and player.
     * userAgent and bandwidthMeter must be set before any media source is built.
     */
    private fun initVideoPlayer() {
        // Shown while loading, hidden on the first rendered frame.
        kwikProgressBar.visibility = View.VISIBLE
        bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
        userAgent = Util.getUserAgent(context, context.getString(R.string.app_name))
        val mVideoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
        trackSelector = DefaultTrackSelector(mVideoTrackSelectionFactory)
        videoPlayer = SimpleExoPlayer.Builder(context, DefaultRenderersFactory(context))
            .setTrackSelector(trackSelector!!)
            .setLoadControl(DefaultLoadControl())
            .build()

        // Attaches the player to this view, which also makes the PlayerView's player property
        // return it.
        setPlayer(videoPlayer)

        setControllerShowTimeoutMs(3000)
        videoPlayer?.playWhenReady = autoPlay
        // These registrations pair with the removals in refresh.
        videoPlayer?.addListener(this)
        videoPlayer?.addVideoListener(this)
        videoPlayer?.addAudioListener(this)

        // Ads are used only when adsUrl is non-empty and the type is VOD, LIVE or D360. Any other
        // type, including a null one, logs ADS_UNSUPPORTED_ERROR and plays without ads. For
        // example, a DVR source with an ads URL plays its content alone.
        val adsUrl = kwikSource?.params?.adsUrl
        val mediaSource: MediaSource =
            if (!adsUrl.isNullOrEmpty()) when (kwikSource?.params?.type) {
                KwikParams.SourceType.VOD, KwikParams.SourceType.LIVE, KwikParams.SourceType.D360 -> {
                    buildMediaSourceWithAds(Uri.parse(videoUrl), adsUrl)
                }
                else -> {
                    KwikErrorLogger.showErrorLog(PlayerErrors.ADS_UNSUPPORTED_ERROR)
                    buildMediaSource(Uri.parse(videoUrl))
                }
            }
            else buildMediaSource(Uri.parse(videoUrl))
        currentMediaSource = mediaSource
        // Both flags reset the position and the state, so no state from an earlier source carries
        // over.
        videoPlayer?.prepare(mediaSource, true, true)
        when (kwikSource?.params?.type) {
            // For live and DVR streams, the default position is the live edge rather than the
            // start of the window.
            KwikParams.SourceType.LIVE, KwikParams.SourceType.DVR -> {
                player?.seekToDefaultPosition()
            }
            else -> {
            }
        }
        // PlayerView's onResume resumes a GL-based surface such as the spherical one; other
        // surfaces are unaffected.
        onResume()
    }

    /**
     * The final true in the HTTP factory allows redirects between HTTP and HTTPS. Wrapping it in
     * DefaultDataSourceFactory lets file, asset and content URIs load too, with HTTP(S) going to
     * the wrapped factory.
     */
    private fun buildMediaSource(uri: Uri): MediaSource {
        // The final true allows redirects between HTTP and HTTPS.
        val httpDataSourceFactory = DefaultHttpDataSourceFactory(
            userAgent, bandwidthMeter,
            DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
            DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true
        )
        val dataSourceFactory = DefaultDataSourceFactory(context, bandwidthMeter, httpDataSourceFactory)

        // inferContentType decides by the path's extension: .mpd gives DASH, .m3u8 gives HLS, .ism
        // gives SmoothStreaming and anything else is treated as a progressive file. For example, a
        // path ending in .m3u8 builds an HlsMediaSource.
        return when (Util.inferContentType(uri)) {
            C.TYPE_DASH -> DashMediaSource.Factory(
                DefaultDashChunkSource.Factory(
                    dataSourceFactory
                ), dataSourceFactory
            )
                .createMediaSource(uri)
            C.TYPE_SS -> SsMediaSource.Factory(
                DefaultSsChunkSource.Factory(
                    dataSourceFactory
                ), dataSourceFactory
            )
                .createMediaSource(uri)
            C.TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory)

                .createMediaSource(uri)
            C.TYPE_OTHER -> {
                ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(uri)

            }
            else -> {
                // Any content type constant other than the four above ends in
                // UnsupportedVideoException.
                throw UnsupportedVideoException()
            }
        }
    }


    override fun getSupportedTypes(): IntArray {
        return intArrayOf(C.TYPE_DASH, C.TYPE_HLS, C.TYPE_OTHER)
    }


    /**
     * Used by AdsMediaSource, through this factory, to build ad media with the same data sources
     * as the content.
     */
    override fun createMediaSource(uri: Uri): MediaSource {
        return buildMediaSource(uri)
    }

    /**
     * Only the item's URI is used; the !! throws if the item has no playback properties.
     */
    override fun createMediaSource(mediaItem: MediaItem) = createMediaSource(mediaItem.playbackProperties!!.uri)

    /**
     * These setters store nothing and return this, so sources from this factory keep the defaults
     * set in buildMediaSource.
     */
    override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider?) = this

    override fun setDrmSessionManager(manager: DrmSessionManager?) = this

    override fun setDrmHttpDataSourceFactory(factory: HttpDataSource.Factory?) = this

    override fun setDrmUserAgent(userAgent: String?) = this

    override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy?) = this

    private fun buildMediaSourceWithAds(uri: Uri, adsUrl: String): MediaSource {
        val settings = ImaSdkFactory.getInstance().createImaSdkSettings()
        // Ad breaks start without waiting for a separate call.
        settings.setAutoPlayAdBreaks(true)

        imaAdsLoader = ImaAdsLoader.Builder(context)
            .setImaSdkSettings(settings)
            .buildForAdTag(Uri.parse(adsUrl))
        // The loader needs its player before the ads source is prepared. initVideoPlayer builds
        // videoPlayer before calling this method, so the player is non-null here.
        imaAdsLoader?.setPlayer(videoPlayer)

        // The arguments are the content source, the ad tag as a DataSpec, the tag URL as the ads
        // id, this view as the factory for ad media, the loader, and this view again as the
        // AdViewProvider that hosts the ad UI.
        return AdsMediaSource(buildMediaSource(uri), DataSpec(Uri.parse(adsUrl)), adsUrl, this, imaAdsLoader!!, this)
    }


    /**
     * Listeners are removed before stop and release so the old player sends no further callbacks.
     * With nothing set, every step is a no-op.
     */
    fun refresh() {
        videoPlayer?.removeListener(this)
        videoPlayer?.removeVideoListener(this)
        videoPlayer?.removeAudioListener(this)
        videoPlayer?.stop()
        videoPlayer?.release()
        videoPlayer = null
        imaAdsLoader?.release()
        imaAdsLoader=null
    }

    /**
     * Also ends the button subscriptions, so clicks are no longer forwarded to the listeners.
     */
    fun release() {
        refresh()
        compositeDisposable?.dispose()
        compositeDisposable = null
    }

    override fun onVideoSizeChanged(
        width: Int,
        height: Int,
        unappliedRotationDegrees: Int,
        pixelWidthHeightRatio: Float
    ) {
        super.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio)
        // The view height follows the video's aspect ratio at the current view width. For a view
        // 1080 wide and a 1920×1080 video, 1080 × 1080 / 1920 = 607.5, which truncates to 607.
        layoutParams.height = (this.width * height.toDouble() / width.toDouble()).toInt()
    }

    override fun onRenderedFirstFrame() {
        super.onRenderedFirstFrame()
        // The bar stays hidden until the next initVideoPlayer shows it again.
        kwikProgressBar.visibility = View.GONE
    }

}
