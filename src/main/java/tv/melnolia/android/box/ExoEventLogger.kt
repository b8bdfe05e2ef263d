/*
 * Listens to player analytics events and writes errors, state changes, track changes and load
 * failures to the page's JavaScript console through AppManager.sendConsoleLog. Each message starts
 * with [exoplayer] and the callback name. For track changes, the two companion helpers turn track
 * groups and selections into multi-line text. Every message passes through sendConsoleLog's
 * escaping, so embedded quotes and newlines are safe to include.
 */
package tv.melnolia.android.box

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

import java.io.IOException

class ExoEventLogger(val appManager: AppManager) :
    AnalyticsListener {

    override fun onPlayerError(
        eventTime: AnalyticsListener.EventTime,
        error: ExoPlaybackException
    ) {
        appManager.sendConsoleLog("[exoplayer] - onPlayerError: $error")
    }

    override fun onPlayerStateChanged(
        eventTime: AnalyticsListener.EventTime,
        playWhenReady: Boolean,
        playbackState: Int
    ) {
        // playbackState is the raw ExoPlayer number, not one of AppManager's STATE_ values.
        appManager.sendConsoleLog("[exoplayer] - onPlayerStateChanged: playWhenReady:$playWhenReady, playbackState:$playbackState")
    }
    override fun onTracksChanged(
        eventTime: AnalyticsListener.EventTime,
        trackGroups: TrackGroupArray,
        trackSelections: TrackSelectionArray
    ) {
        appManager.sendConsoleLog("[exoplayer] - onTracksChanged: trackGroups:${trackGroupArrayToString(trackGroups)} trackSelections:${trackSelectionArrayToString(trackSelections)}")
    }

    override fun onLoadError(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean
    ) {
        // Reports only the request URI and the exception message.
        appManager.sendConsoleLog("[exoplayer] - onLoadError: url:${loadEventInfo.uri}, error:${error.message}")
    }

    companion object {

        /**
         * Output starts with a newline and gives one line per group, each format followed by a
         * comma and a space, so two formats give trackGroup[0] -> {A, B, } and an empty array
         * gives just the newline.
         */
        fun trackGroupArrayToString(trackGroups: TrackGroupArray): String {
            val stringBuilder: StringBuilder = StringBuilder()
            stringBuilder.append('\n')
            for (trackGroupIndex in 0 until trackGroups.length) {
                stringBuilder.append("trackGroup[$trackGroupIndex] -> {")

                val trackGroup = trackGroups[trackGroupIndex]
                for (formatIndex in 0 until trackGroup.length) {
                    stringBuilder.append("${trackGroup.getFormat(formatIndex)}, ")
                }
                stringBuilder.append("}\n")
            }

            return stringBuilder.toString()
        }

        /**
         * Uses the same layout as trackGroupArrayToString; an empty selection slot prints as
         * trackSelection[i] -> {}.
         */
        fun trackSelectionArrayToString(trackSelections: TrackSelectionArray): String {
            val stringBuilder: StringBuilder = StringBuilder()

            stringBuilder.append('\n')
            for (trackSelectionIndex in 0 until trackSelections.length) {
                stringBuilder.append("trackSelection[$trackSelectionIndex] -> {")
                // The nullable cast lets empty slots through as null, so they are skipped below.
                val trackSelection = trackSelections.get(trackSelectionIndex) as ExoTrackSelection?
                if (null != trackSelection) {
                    // selectedIndex counts within the selection's own track list, while
                    // getSelectedIndexInTrackGroup gives the position in the underlying group.
                    stringBuilder.append("selectedFormat: ${trackSelection.selectedFormat}, selectedIndex: ${trackSelection.selectedIndex}, selectedIndexInTrackGroup: ${trackSelection.getSelectedIndexInTrackGroup()}")
                }
                stringBuilder.append("}\n")
            }

            return stringBuilder.toString()
        }
    }
}
