/*
 * Connects a web page in the WebView to a video player. Calls from the page arrive through the
 * JsReceiverInterface methods, and playback commands are posted to the UI thread before reaching
 * PlayerManager. Player state, track formats and log text go back to the page as JavaScript run
 * through evaluateJavascript. The same class answers the page's device queries from Build,
 * BuildConfig and NetworkHelper. After the page loads, it asks the page for a minimum app version
 * and can block the app with an update dialog. The activity must forward onPause and onResume,
 * because playback commands are dropped while paused.
 */
package tv.melnolia.android.box

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.WebView

import androidx.appcompat.app.AlertDialog

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.ui.PlayerView

import java.util.UUID

/**
 * Holds one PlayerManager, JsReceiver, Config and NetworkHelper for its whole lifetime; the
 * activity also serves as the Context for dialogs and intents, and several paths finish it.
 */
class AppManager(
    val activity: Activity,
    val playerView: PlayerView,
    val webView: WebView
) : JsReceiver.JsReceiverInterface {
    /**
     * Built with this AppManager as its third argument; it is the only target of the playback and
     * track commands below.
     */
    private var playerManager: PlayerManager = PlayerManager(activity, playerView, this)
    /**
     * Forwards every JavaScript bridge call to this AppManager, which is its listener.
     */
    val jsReceiver = JsReceiver(this)
    private val config = Config(activity)
    val networkHelper = NetworkHelper()

    companion object {
        // stateChanged sends these numbers to the page; JsReceiver exposes most of them through
        // getters so the page compares against the same values.
        const val STATE_UNKNOWN = 0
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_PLAYING = 3
        const val STATE_PAUSED = 4
        const val STATE_ENDED = 5
    }

    /**
     * Set by onPause and cleared by onResume; while true, runOnUiThread discards work instead of
     * queueing it.
     */
    var isPaused: Boolean = false
    private var dialog: AlertDialog? = null

    /**
     * Page log lines go to logcat under the JS tag.
     */
    override fun showLog(log: String) {
        Log.d("JS", log)
    }

    /**
     * Bridge calls arrive on a WebView background thread, so each playback command is posted to
     * the UI thread; while paused the command is dropped, not deferred.
     */
    override fun playUrl(url: String) {
        runOnUiThread(Runnable { playerManager.playUrl(url) })
    }

    override fun videoStop() {
        runOnUiThread(Runnable { playerManager.videoStop() })
    }

    override fun videoPause() {
        runOnUiThread(Runnable { playerManager.videoPause() })
    }

    override fun videoResume() {
        runOnUiThread(Runnable { playerManager.videoResume() })
    }

    override fun videoSeekTo(position: Long) {
        Log.d("seekTo", position.toString())
        runOnUiThread(Runnable { playerManager.videoSeekTo(position) })
    }

    /**
     * Maps the ExoPlayer state to this class's constants and pushes it to
     * window.androidPlayer.setState; READY splits on playWhenReady, so READY with false sends
     * setState(4) and with true sends setState(3), while an unrecognised value sends 0.
     */
    fun stateChanged(playWhenReady: Boolean, playbackState: Int) {
        val state =
            when (playbackState) {
                Player.STATE_IDLE -> STATE_IDLE
                Player.STATE_BUFFERING -> STATE_BUFFERING
                Player.STATE_READY -> if (playWhenReady) STATE_PLAYING else STATE_PAUSED
                Player.STATE_ENDED -> STATE_ENDED
                else -> STATE_UNKNOWN
            }

        webView.evaluateJavascript("window.androidPlayer.setState($state)", null)
    }

    /**
     * Not routed through runOnUiThread, so it returns a value even while paused and runs on the
     * calling thread.
     */
    override fun videoGetPosition(): Long {
        return playerManager.videoGetPosition()
    }

    /**
     * isPaused is checked when work is posted, so a Runnable posted just before onPause still
     * runs.
     */
    private fun runOnUiThread(runnable: Runnable) {
        if (!isPaused) {
            activity.runOnUiThread(runnable)
        }
    }

    fun onPause() {
        isPaused = true
        playerManager.onPause()
    }

    fun onResume() {
        isPaused = false
        playerManager.onResume()
    }

    /**
     * Sends parallel width and height arrays that each begin with a 0 entry for the default
     * choice; for a group of 1280x720 and 1920x1080 the call is showVideoFormats([0,1280,1920],
     * [0,720,1080]), and index 2 picked on the page reaches setVideoTrackIndex(2), which selects
     * format 1; a null group sends nothing.
     */
    fun showVideoFormats(trackGroup: TrackGroup?) {
        if (trackGroup == null) {
            return
        }

        val heights = StringBuilder()
        heights.append("[0")
        val widths = StringBuilder()
        widths.append("[0")

        for (i in 0 until trackGroup.length) {
            val format = trackGroup.getFormat(i)
            heights.append(",")
            heights.append(format.height)
            widths.append(",")
            widths.append(format.width)
        }

        heights.append("]")
        widths.append("]")

        webView.evaluateJavascript(
            "window.androidPlayer.showVideoFormats($widths, $heights)",
            null
        )
    }

    /**
     * Builds a JavaScript array of quoted language codes, one per track group and taken from that
     * group's first format, then sends it; groups in en and de produce
     * showAudioFormats(['en','de']).
     */
    fun showAudioFormats(trackGroupArray: TrackGroupArray, currentAudioTrackGroupIndex: Int) {
        val formats = StringBuilder()
        formats.append("[")
        for (i in 0 until trackGroupArray.length) {
            val trackGroup = trackGroupArray.get(i)
            if (trackGroup != null) {
                val format = trackGroup.getFormat(0)
                if (format != null) {
                    formats.append("'")
                    // Escaped because the value sits inside single quotes in the evaluated script;
                    // toString turns a missing language into the text null.
                    formats.append(escapeJsString(format.language.toString()))
                    formats.append("'")
                    if (i < trackGroupArray.length - 1) {
                        formats.append(",")
                    }
                }
            }
        }
        formats.append("]")

        webView.evaluateJavascript(
            "window.androidPlayer.showAudioFormats($formats)",
            null
        )
    }

    private fun escapeJsString(text: String): String {
        val escaped = StringBuilder()
        for (c in text) {
            when {
                c == '\\' -> escaped.append("\\\\")
                c == '\'' -> escaped.append("\\'")
                c == '"' -> escaped.append("\\\"")
                c < ' ' || c == '\u2028' || c == '\u2029' || c == '<' || c == '>' ->
                    escaped.append(String.format("\\u%04x", c.toInt()))
                else -> escaped.append(c)
            }
        }
        return escaped.toString()
    }

    /**
     * Backslashes are doubled first, so the backslashes added later for quotes and newlines are
     * not doubled again; a"b becomes a\"b and a\b becomes a\\b.
     */
    fun sendConsoleLog(info: String) {
        // escape backslashes, quotes and line breaks so the text stays inside the JS string literal
        val code = info.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
        webView.evaluateJavascript("console.log(\"$code\")", null)
    }

    fun getStbUrl(): String {
        return config.getStbUrl()
    }

    /**
     * Index 0 matches the leading 0 entry from showVideoFormats and selects the default format;
     * any other index is shifted down by one to a position in the group; this is not posted to the
     * UI thread and not held back while paused.
     */
    override fun setVideoTrackIndex(index: Int) {
        if (0 == index) {
            playerManager.setDefaultVideoFormat()
        } else {
            playerManager.setVideoFormatIndex(index - 1)
        }
    }

    /**
     * The page's index is passed on unchanged.
     */
    override fun setAudioTrackIndex(index: Int) {
        playerManager.setAudioTrackGroupIndex(index)
    }

    override fun getSelectedVideoTrackIndex(): Int {
        return playerManager.selectedVideoTrackIndex
    }

    override fun getSelectedAudioTrackIndex(): Int {
        return playerManager.selectedAudioTrackIndex
    }

    /**
     * Not cancelable, so the back key cannot dismiss it; either button ends the activity, and the
     * positive one first opens the store page through openAppRating.
     */
    private fun showForceUpdateDialog() {
        dialog =
            AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(R.string.force_update_title)
                .setPositiveButton(R.string.update) { dialog, whichButton -> openAppRating(activity) }
                .setNegativeButton(R.string.later) { dialog, whichButton -> activity.finish() }
                .create()
        dialog?.show()
    }

    /**
     * Opens the store page for this package, preferring the Play Store app and falling back to the
     * web page, then finishes the activity in both cases.
     */
    fun openAppRating(context: Context) {
        val appId = getAppId()
        val rateIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$appId")
        )
        var marketFound = false

        // find all applications able to handle our rateIntent
        val otherApps = context.packageManager.queryIntentActivities(rateIntent, 0)
        // The first matching Play Store activity wins, and the break stops the loop after it is
        // launched.
        for (otherApp in otherApps) {
            // look for Google Play application
            if (otherApp.activityInfo.applicationInfo.packageName == "com.android.vending") {

                val otherAppActivity = otherApp.activityInfo
                val componentName = ComponentName(
                    otherAppActivity.applicationInfo.packageName,
                    otherAppActivity.name
                )
                // make sure it does NOT open in the stack of your activity
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // task reparenting if needed
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                // if the Google Play was already open in a search result
                //  this make sure it still go to the app page you requested
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // this make sure only the Google Play app is allowed to
                // intercept the intent
                rateIntent.component = componentName

                context.startActivity(rateIntent)
                marketFound = true
                break

            }
        }

        // if GP not present on device, open web browser
        if (!marketFound) {
            val webIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$appId")
            )
            context.startActivity(webIntent)
        }

        // Runs after either launch, so the app closes even when the store page only opens in a
        // browser.
        activity.finish()
    }

    /**
     * The same id fills both the market and https store URLs.
     */
    private fun getAppId(): String {
        return activity.baseContext.packageName
    }

    /**
     * evaluateJavascript hands back the result JSON-encoded. A number arrives as plain digits. A
     * JS string arrives quoted, and null or undefined arrive as "null"; these fail toIntOrNull and
     * are ignored. Only a minimum above VERSION_CODE shows the dialog.
     */
    fun onPageLoaded() {
        webView.evaluateJavascript(
            "window.androidDevice.getAndroidMinVersion()"
        ) { value ->
            val min = value.toIntOrNull()
            // With a VERSION_CODE of 40, a page result of 42 shows the dialog, while 40 or a
            // quoted "42" does not.
            if (min != null && BuildConfig.VERSION_CODE < min) {
                showForceUpdateDialog()
            }
        }
    }

    /**
     * Standby and exit both just finish the activity.
     */
    override fun activateStandbyMode() {
        activity.finish()
    }

    override fun exitPlatform() {
        activity.finish()
    }

    override fun getIpAddress(): String {
        return this.networkHelper.getIpAddress();
    }

    /**
     * A null MAC address becomes an empty string, so the bridge always returns a string.
     */
    override fun getMacAddress(): String {
        return this.networkHelper.getMacAddress() ?: "";
    }

    /**
     * Returns the API level as text, for example 30, not the release name.
     */
    override fun getAndroidVersion(): String {
        return Build.VERSION.SDK_INT.toString();
    }

    override fun getManufacturer(): String {
        return Build.MANUFACTURER;
    }

    override fun getFamily(): String {
        return Build.BRAND;
    }

    override fun getModel(): String {
        return Build.MODEL;
    }

    /**
     * Returns a fresh random UUID on every call rather than a device identifier, so two calls give
     * different values.
     */
    override fun getSerialNumber(): String {
        return UUID.randomUUID().toString();
    }

    override fun getHardwareVersion(): String {
        return Build.HARDWARE;
    }

    /**
     * Reports the version name, while onPageLoaded compares the numeric VERSION_CODE.
     */
    override fun getAndroidAppVersion(): String {
        return BuildConfig.VERSION_NAME;
    }

}
