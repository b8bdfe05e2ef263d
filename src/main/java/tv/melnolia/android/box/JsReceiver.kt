/*
 * Gives the page's JavaScript a flat set of methods. Each method is annotated @JavascriptInterface
 * and forwards directly to a JsReceiverInterface listener with no logic of its own. Android calls
 * these methods on a WebView background thread, so the listener does its own thread switching. The
 * state getters let the page read the same numbers that AppManager later sends through setState.
 */
package tv.melnolia.android.box

import android.webkit.JavascriptInterface

class JsReceiver(private val listener: JsReceiverInterface) {
    companion object {
        /**
         * Bridge object name kept as a companion constant.
         */
        const val NAME: String = "android"
    }

    @JavascriptInterface
    fun playUrl(url: String) = listener.playUrl(url)

    @JavascriptInterface
    fun resume() = listener.videoResume()

    @JavascriptInterface
    fun pause() = listener.videoPause()

    @JavascriptInterface
    fun stop() = listener.videoStop()

    /**
     * The position is passed unchanged to videoSeekTo.
     */
    @JavascriptInterface
    fun setPosition(position: Long) = listener.videoSeekTo(position)

    /**
     * Returns to JavaScript synchronously with whatever the listener reports.
     */
    @JavascriptInterface
    fun getPosition(): Long = listener.videoGetPosition()

    @JavascriptInterface
    fun showLog(log: String) = listener.showLog(log)

    /**
     * In AppManager, video index 0 means the default format and index n selects format n-1.
     */
    @JavascriptInterface
    fun getSelectedVideoTrackIndex() = listener.getSelectedVideoTrackIndex()

    @JavascriptInterface
    fun setVideoTrackIndex(index: Int) {
        listener.setVideoTrackIndex(index)
    }

    /**
     * The audio index is forwarded unchanged to the listener.
     */
    @JavascriptInterface
    fun setAudioTrackIndex(index: Int) {
        listener.setAudioTrackIndex(index)
    }

    @JavascriptInterface
    fun getSelectedAudioTrackIndex(): Int = listener.getSelectedAudioTrackIndex()

    @JavascriptInterface
    fun getIpAddress(): String = listener.getIpAddress()

    @JavascriptInterface
    fun getMacAddress(): String = listener.getMacAddress()

    @JavascriptInterface
    fun getAndroidVersion(): String = listener.getAndroidVersion()

    @JavascriptInterface
    fun getAndroidAppVersion(): String = listener.getAndroidAppVersion()

    @JavascriptInterface
    fun getManufacturer(): String = listener.getManufacturer()

    @JavascriptInterface
    fun getFamily(): String = listener.getFamily()

    @JavascriptInterface
    fun getModel(): String = listener.getModel()

    @JavascriptInterface
    fun getHardwareVersion(): String = listener.getHardwareVersion()

    /**
     * AppManager answers this with a new random UUID on every call.
     */
    @JavascriptInterface
    fun getSerialNumber(): String = listener.getSerialNumber()

    @JavascriptInterface
    fun activateStandbyMode() {
        listener.activateStandbyMode()
    }

    @JavascriptInterface
    fun exitPlatform() {
        listener.exitPlatform()
    }

    /**
     * These getters return the AppManager constants, so page code never hard-codes the numbers.
     */
    @JavascriptInterface
    fun getStateBUFFERINGConst() = AppManager.STATE_BUFFERING

    @JavascriptInterface
    fun getStateENDEDConst() = AppManager.STATE_ENDED

    @JavascriptInterface
    fun getStateIDLEConst() = AppManager.STATE_IDLE

    @JavascriptInterface
    fun getStatePAUSEDConst() = AppManager.STATE_PAUSED

    @JavascriptInterface
    fun getStatePLAYINGConst() = AppManager.STATE_PLAYING

    /**
     * AppManager implements this interface; several names differ from the bridge methods, so
     * resume maps to videoResume and setPosition maps to videoSeekTo.
     */
    interface JsReceiverInterface {
        fun playUrl(url: String)
        fun videoResume()
        fun videoPause()
        fun videoStop()
        fun videoSeekTo(position: Long)
        fun videoGetPosition(): Long
        fun showLog(log: String)
        fun getSelectedVideoTrackIndex(): Int
        fun setVideoTrackIndex(index: Int)
        fun setAudioTrackIndex(index: Int)
        fun getSelectedAudioTrackIndex(): Int
        fun getIpAddress(): String
        fun getMacAddress(): String
        fun getAndroidVersion(): String
        fun getAndroidAppVersion(): String
        fun getManufacturer(): String
        fun getFamily(): String
        fun getModel(): String
        fun getHardwareVersion(): String
        fun getSerialNumber(): String
        fun activateStandbyMode()
        fun exitPlatform()
    }
}
