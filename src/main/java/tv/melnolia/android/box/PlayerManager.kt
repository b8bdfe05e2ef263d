/*
 * Plays HLS streams through an ExoPlayer shown in a PlayerView, and reports player state and
 * available video and audio formats to AppManager. attachToPlayer releases the view's current
 * player, builds fresh PlayerComponents and binds the new player to the view. onResume and onPause
 * repeat that cycle and also start and stop a Handler loop that caches the position every 500 ms
 * for videoGetPosition. playUrl raises newStream, so the next onTracksChanged records the renderer
 * indices and track groups, and the format setters build overrides on the shared
 * DefaultTrackSelector from those stored values.
 */
package tv.melnolia.android.box

import android.content.Context
import android.net.Uri
import android.os.Handler
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener

class PlayerManager(
    private val context: Context,
    private var playerView: PlayerView,
    private val appManager: AppManager
) : Player.EventListener, VideoListener {
    /**
     * Replaced by every attachToPlayer call; playUrl and all track setters go through whichever
     * instance is current.
     */
    private lateinit var components: PlayerComponents

    /**
     * Non-null only between startPositionUpdate and stopPositionUpdate, so positionUpdater stops
     * rescheduling itself once it is cleared.
     */
    private var handler: Handler? = null
    private val POSITION_REFRESH_MILLIS: Long = 500
    /**
     * Keeps its last cached value while paused; it becomes 0 only if the updater runs with no
     * player on the view.
     */
    private var position = 0L

    /**
     * All four indices stay -1 until onTracksChanged handles a new stream.
     */
    private var rendererVideoIndex = -1
    private var rendererAudioIndex = -1
    private var videoTrackGroupIndex = -1
    private var currentAudioTrackGroupIndex = -1

    private var rendererVideoTrackGroups: TrackGroupArray? = null
    private var rendererAudioTrackGroupArray: TrackGroupArray? = null
    /**
     * Set by playUrl and cleared by the first onTracksChanged that follows, so later track changes
     * on the same stream are ignored unless that pass sets it again.
     */
    private var newStream: Boolean = false

    // 0 means the default (automatic) video format, otherwise format index + 1
    private var selectedVideoTrack: Int = 0

    init {
        attachToPlayer(playerView)
    }

    private fun getCurrentPlayer(): Player? = playerView.player

    private fun setCurrentPlayer(value: Player?) {
        playerView.player = value
    }

    /**
     * Order matters: the old player is released through the current view before new
     * PlayerComponents replace it. On the first call from init, components is not yet set, and
     * release only reads the view's player.
     */
    fun attachToPlayer(view: PlayerView) {
        release()
        initialize()
        playerView = view
        setCurrentPlayer(components.player)
        getCurrentPlayer()?.playWhenReady = true
        playerView.useController = false
    }

    fun release() {
        getCurrentPlayer()?.release()
    }

    fun initialize() {
        components = PlayerComponents(context)
    }

    fun onResume() {
        attachToPlayer(playerView)
        startPositionUpdate()
    }

    fun onPause() {
        release()
        stopPositionUpdate()
    }

    private fun startPositionUpdate() {
        // The no-argument Handler binds to the calling thread's Looper, so onResume must run on a
        // thread that has one, such as the main thread.
        handler = Handler()
        handler?.postDelayed(positionUpdater, POSITION_REFRESH_MILLIS)
    }

    private fun stopPositionUpdate() {
        handler?.removeCallbacks(positionUpdater)
        handler = null
    }

    // Periodically caches the current playback position
    private val positionUpdater = object : Runnable {
        override fun run() {
            position = getCurrentPlayer()?.currentPosition ?: 0
            handler?.postDelayed(this, POSITION_REFRESH_MILLIS)
        }
    }

    fun playUrl(url: String) {
        // attachToPlayer has already set playWhenReady to true, so the stream starts once buffered
        // unless videoPause ran in between.
        components.player.prepare(url.toMediaSource(components.dataSourceFactory))
        newStream = true
    }

    fun videoStop() {
        getCurrentPlayer()?.stop()
    }

    fun videoPause() {
        getCurrentPlayer()?.playWhenReady = false
    }

    fun videoResume() {
        getCurrentPlayer()?.playWhenReady = true
    }

    fun videoSeekTo(position : Long) {
        // wasPaused is true when playback was already paused; the pause is applied again after the
        // seek. With no player, it is false.
        val wasPaused : Boolean = !(getCurrentPlayer()?.playWhenReady ?: true)
        getCurrentPlayer()?.seekTo(position)
        if (wasPaused) {
            getCurrentPlayer()?.playWhenReady = false
        }
    }

    fun videoGetPosition() : Long {
        return position
    }

    private fun getCurrentAudioTrackGroupIndex(
        audioGroups: TrackGroupArray,
        selection: TrackSelection?
    ): Int {
        // Returns the position of the group that the current selection uses, falling back to 0
        // when nothing matches, the selection is null or the array is empty. Example: with groups
        // [A, B, C] and a selection on B, the result is 1.
        return when {
            audioGroups.length > 0 -> {
                (0 until audioGroups.length)
                    .firstOrNull {
                        audioGroups[it] == selection?.trackGroup
                    } ?: 0
            }
            else -> 0
        }
    }

    override fun onTracksChanged(
        groups: TrackGroupArray,
        selections: TrackSelectionArray
    ) {
        if (!newStream) return
        newStream = false

        rendererVideoIndex = -1
        rendererAudioIndex = -1
        // When several renderers share a type, the later index overwrites the earlier, so the last
        // matching renderer is used.
        for (i in 0 until components.player.rendererCount) {
            if (components.player.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                rendererVideoIndex = i
            } else if (components.player.getRendererType(i) == C.TRACK_TYPE_AUDIO) {
                rendererAudioIndex = i
            }
        }

        val mappedTrackInfo = components.trackSelector.currentMappedTrackInfo
        rendererVideoTrackGroups = mappedTrackInfo?.getTrackGroups(rendererVideoIndex)
        rendererAudioTrackGroupArray = mappedTrackInfo?.getTrackGroups(rendererAudioIndex)
        // No mapped video groups yet, so newStream is re-armed and the next onTracksChanged
        // retries the whole pass.
        if (rendererVideoTrackGroups == null) newStream = true
        // A stream with no video groups returns here, before any audio formats are reported.
        if (rendererVideoTrackGroups?.length == 0) return
        rendererVideoTrackGroups?.let {
            // Only the first video group is offered, and its formats become the choices that
            // setVideoFormatIndex indexes into.
            videoTrackGroupIndex = 0
            val trackGroup = it.get(videoTrackGroupIndex)
            appManager.showVideoFormats(trackGroup)
        }

        rendererAudioTrackGroupArray?.let {
            currentAudioTrackGroupIndex =
                getCurrentAudioTrackGroupIndex(it, selections[rendererAudioIndex])
            appManager.showAudioFormats(it, currentAudioTrackGroupIndex)
        }
    }

    fun setVideoFormatIndex(formatIndex:Int) {
        rendererVideoTrackGroups?.let {
            // Example: formatIndex 2 stores 3 and pins track 2 of video group
            // videoTrackGroupIndex, which is 0.
            selectedVideoTrack = formatIndex + 1
            setVideoTrack(
                it,
                rendererVideoIndex,
                videoTrackGroupIndex,
                formatIndex)
        }
    }

    fun setAudioTrackGroupIndex(trackGroupIndex:Int) {
        rendererAudioTrackGroupArray?.let {
            currentAudioTrackGroupIndex = trackGroupIndex
            // Audio choices are whole groups, and the override always picks track 0 inside the
            // chosen group.
            val audioOverride = DefaultTrackSelector.SelectionOverride(trackGroupIndex, 0)
            components.trackSelector.setParameters(components.trackSelector.buildUponParameters()
                .setSelectionOverride(rendererAudioIndex, it, audioOverride))
        }
    }

    fun setDefaultVideoFormat() {
        selectedVideoTrack = 0
        // Dropping the video renderer's overrides lets the selector choose formats on its own
        // again, which matches selectedVideoTrack being 0.
        components.trackSelector.setParameters(components.trackSelector.buildUponParameters()
            .clearSelectionOverrides(rendererVideoIndex))
    }

    /**
     * Builds on the current parameters, so overrides on other renderers are kept, and a new
     * override for the same renderer and groups replaces the old one.
     */
    fun setVideoTrack(
        rendererVideoTrackGroups: TrackGroupArray,
        rendererVideoIndex: Int,
        groupIndex: Int,
        formatIndex: Int
    ) {
        val videoOverride = DefaultTrackSelector.SelectionOverride(groupIndex, formatIndex)
        components.trackSelector.setParameters(components.trackSelector.buildUponParameters()
            .setSelectionOverride(rendererVideoIndex, rendererVideoTrackGroups, videoOverride))
    }

    /**
     * Works like setVideoTrack, but lets the caller choose the track inside the audio group,
     * unlike setAudioTrackGroupIndex, which always picks track 0.
     */
    fun setAudioTrack(
        rendererAudioTrackGroups: TrackGroupArray,
        rendererAudioIndex: Int,
        groupIndex: Int,
        formatIndex: Int
    ) {
        val audioOverride = DefaultTrackSelector.SelectionOverride(groupIndex, formatIndex)
        components.trackSelector.setParameters(components.trackSelector.buildUponParameters()
            .setSelectionOverride(rendererAudioIndex, rendererAudioTrackGroups, audioOverride))
    }

    /**
     * Every playback state change is forwarded unchanged to AppManager.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        appManager.stateChanged(playWhenReady, playbackState)
    }

    /**
     * Each PlayerComponents builds a new player that reports to this manager, so every
     * attachToPlayer call registers fresh listeners.
     */
    inner class PlayerComponents(context: Context) {
        val trackSelector: DefaultTrackSelector
        val player: SimpleExoPlayer
        val dataSourceFactory: DefaultDataSourceFactory

        /**
         * Default selector parameters are built once for each new set of components, so overrides
         * made on an earlier player do not carry over.
         */
        private val trackSelectorParameters = DefaultTrackSelector.ParametersBuilder(context).build()

        init {
            trackSelector = DefaultTrackSelector(context)
            trackSelector.setParameters(trackSelectorParameters)
            player = SimpleExoPlayer.Builder(context)
                .setTrackSelector(trackSelector)
                .build()
            player.addVideoListener(this@PlayerManager)
            player.addListener(this@PlayerManager)
            // Analytics events from each new player go to their own ExoEventLogger, which is given
            // the same appManager.
            player.addAnalyticsListener(ExoEventLogger(appManager))
            // The user agent comes from the app's package name.
            dataSourceFactory = DefaultDataSourceFactory(
                context,
                Util.getUserAgent(context, context.packageName)
            )
        }
    }

    /**
     * Every URL is parsed as HLS, whatever its extension.
     */
    fun String.toMediaSource(factory: DataSource.Factory): HlsMediaSource =
        HlsMediaSource.Factory(factory).createMediaSource(Uri.parse(this))

    /**
     * Returns the encoded value described at selectedVideoTrack, so 0 means automatic.
     */
    val selectedVideoTrackIndex: Int
        get() = selectedVideoTrack
    /**
     * Returns the audio group index: -1 before any stream's tracks are handled, and 0 when no
     * selection matched.
     */
    val selectedAudioTrackIndex: Int
        get() = currentAudioTrackGroupIndex
}
