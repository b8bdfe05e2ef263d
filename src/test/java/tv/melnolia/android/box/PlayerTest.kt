/*
 * Robolectric tests of playback driven from the page: each test serves the HLS stream in the test
 * resources over a local HTTP server, makes the app play it through the bridge and awaits, in
 * order, the setState and console scripts the app sends back. The expected scripts are compared as
 * exact text, so any change in how the app formats them fails these tests.
 */
package tv.melnolia.android.box

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PlayerTest : PageTest() {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server on a free port,
     * stopped after it.
     */
    private val server = serveStream()
    private val streamUrl = "http://127.0.0.1:${server.address.port}/master.m3u8"

    @After
    fun stopServer() {
        server.stop(0)
    }

    /**
     * The exact script the app evaluates to report a player state.
     */
    private fun state(state: Int) = "window.androidPlayer.setState($state)"

    @Test
    fun pageControlsPlayback() {
        launch()
        android.playUrl(streamUrl)
        awaitScript(state(android.getStatePLAYINGConst()))
        android.pause()
        awaitScript(state(android.getStatePAUSEDConst()))
        // Seeking while paused goes through BUFFERING back to PAUSED and lands at 200 ms.
        android.setPosition(200)
        awaitScript(state(android.getStateBUFFERINGConst()))
        awaitScript(state(android.getStatePAUSEDConst()))
        assertEquals(200, playerView.player!!.currentPosition)
        android.resume()
        awaitScript(state(android.getStatePLAYINGConst()))
        // The stream plays to its end, after which the position reported to the page is past the
        // seek point.
        awaitScript(state(android.getStateENDEDConst()))
        waitFor("position") { android.getPosition() > 200 }
        android.stop()
        awaitScript(state(android.getStateIDLEConst()))
    }

    @Test
    fun everyStateReachesThePageAsTheBridgeNumbers() {
        launch()
        assertEquals(
            listOf(AppManager.STATE_IDLE, AppManager.STATE_BUFFERING, AppManager.STATE_PLAYING,
                AppManager.STATE_PAUSED, AppManager.STATE_ENDED),
            listOf(android.getStateIDLEConst(), android.getStateBUFFERINGConst(), android.getStatePLAYINGConst(),
                android.getStatePAUSEDConst(), android.getStateENDEDConst())
        )
        android.playUrl(streamUrl)
        awaitScript(state(AppManager.STATE_ENDED))
        // One IDLE for each player: the one made at creation and the one made on resume.
        assertEquals(
            listOf(1, 1, 2, 3, 5).map(::state),
            page.scripts.filter { it.startsWith("window.androidPlayer.setState(") }
        )
    }

    @Test
    fun newStreamSendsItsFormatsAndThePageChoosesTracks() {
        launch()
        android.playUrl(streamUrl)
        awaitScript("window.androidPlayer.showVideoFormats([0,64,128], [0,36,72])")
        awaitScript("window.androidPlayer.showAudioFormats(['null'])")

        val player = playerView.player as SimpleExoPlayer
        val trackSelector = player.trackSelector as DefaultTrackSelector
        // Read after the format scripts have arrived, when the loaded stream's tracks are mapped.
        val tracks = trackSelector.currentMappedTrackInfo!!
        val video = (0 until player.rendererCount).first { player.getRendererType(it) == C.TRACK_TYPE_VIDEO }
        val audio = (0 until player.rendererCount).first { player.getRendererType(it) == C.TRACK_TYPE_AUDIO }

        // Video index 2 becomes an override for track 1 of group 0, one below the index, and index
        // 0 removes the override.
        android.setVideoTrackIndex(2)
        assertEquals(2, android.getSelectedVideoTrackIndex())
        val override = trackSelector.parameters.getSelectionOverride(video, tracks.getTrackGroups(video))!!
        assertEquals(listOf(0, 1), listOf(override.groupIndex, override.tracks.single()))

        android.setVideoTrackIndex(0)
        assertEquals(0, android.getSelectedVideoTrackIndex())
        assertFalse(trackSelector.parameters.hasSelectionOverride(video, tracks.getTrackGroups(video)))

        // Audio index 0, unlike video index 0, sets an override.
        android.setAudioTrackIndex(0)
        assertEquals(0, android.getSelectedAudioTrackIndex())
        assertTrue(trackSelector.parameters.hasSelectionOverride(audio, tracks.getTrackGroups(audio)))
    }

    @Test
    fun logsReachTheLogAndThePageConsole() {
        launch()
        android.showLog("page log")
        // Page logs go to the log under the tag JS.
        assertEquals(listOf("page log"), ShadowLog.getLogsForTag("JS").map { it.msg })

        // The server finds no resource for this path and answers 404, so loading fails.
        val missingUrl = streamUrl.replace("master", "missing")
        android.playUrl(missingUrl)
        awaitScript(state(AppManager.STATE_BUFFERING))
        waitFor("player error in the console") {
            page.scripts.any { it.startsWith("console.log(\"[exoplayer] - onPlayerError: ") }
        }
        // Errors reach the page console as console.log scripts prefixed with [exoplayer], and the
        // app keeps running.
        assertTrue(page.scripts.any { it.startsWith("console.log(\"[exoplayer] - onLoadError: url:$missingUrl,") })
        assertTrue(page.scripts.contains(
            "console.log(\"[exoplayer] - onPlayerStateChanged: playWhenReady:true, playbackState:2\")"))
        assertFalse(activity.isFinishing)

        activity.appManager.sendConsoleLog("a \"quoted\" \\ text\non two lines")
        // The text is escaped for a JavaScript string: each quote and the backslash get a
        // backslash in front, and the line break becomes backslash n.
        assertEquals("""console.log("a \"quoted\" \\ text\non two lines")""", page.scripts.last())
    }
}
