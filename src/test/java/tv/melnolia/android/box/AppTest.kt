/*
 * Robolectric tests of the whole app: each one starts MainActivity through PageTest, calls the
 * bridge object as the page would, and checks what reaches the WebView, the player, dialogs and
 * started activities. The page's answers to scripts are faked by calling the callbacks that
 * RecordingWebView keeps.
 */
package tv.melnolia.android.box

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Looper

import androidx.appcompat.app.AlertDialog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

import java.net.InetAddress
import java.net.NetworkInterface

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AppTest : PageTest() {
    /**
     * Package name that the expected store links are built from.
     */
    private val appId = "tv.melnolia.android.box.metronet"

    @Test
    fun startShowsThePortalPageOverThePlayer() {
        launch()
        assertEquals(activity.getString(R.string.stb_url) + "?brand=metronet", page.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        // The object the page reaches under JsReceiver.NAME is the one AppManager owns.
        assertSame(activity.appManager.jsReceiver, android)
        assertTrue(playerView.player!!.playWhenReady)
    }

    @Test
    fun deviceFactsComeFromThisMachine() {
        launch()
        // Looks up the interface holding the reported address and compares its hardware bytes with
        // the reported MAC; parsing each hex pair back to a byte turns FF into -1, which matches
        // the signed bytes.
        val networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(android.getIpAddress()))
        assertTrue(networkInterface.isUp && !networkInterface.isLoopback)
        val mac = android.getMacAddress().split(":").map { it.toInt(16).toByte() }
        assertEquals(networkInterface.hardwareAddress.toList(), mac)
        assertEquals(Build.VERSION.SDK_INT.toString(), android.getAndroidVersion())
        assertEquals(BuildConfig.VERSION_NAME, android.getAndroidAppVersion())
        assertEquals(
            listOf(Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.HARDWARE),
            listOf(android.getManufacturer(), android.getFamily(), android.getModel(), android.getHardwareVersion())
        )
        // Two calls must give different serial numbers.
        assertNotEquals(android.getSerialNumber(), android.getSerialNumber())
    }

    /** The page has loaded and answers the app's question for the minimum version. */
    private fun loadPage(minVersion: String) {
        launch()
        page.webViewClient.onPageFinished(webView, page.lastLoadedUrl)
        // The value is passed as script result text, which may be a number, the null literal or a
        // quoted string; the idle then lets posted work, such as showing the dialog, run.
        page.callbacks.getValue("window.androidDevice.getAndroidMinVersion()").onReceiveValue(minVersion)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun clickForcedUpdate(button: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Not cancelable, so only its buttons close it, and either button ends the activity.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun onlyAMinimumAboveThisVersionForcesTheUpdate() {
        // A minimum of 20011, a null answer and 20012 sent as a string show no dialog; only the
        // bare number 20012 does. Each loadPage starts a new activity.
        for (minVersion in listOf("20011", "null", "\"20012\"")) {
            loadPage(minVersion)
            assertNull(minVersion, ShadowDialog.getLatestDialog())
        }

        loadPage("20012")
        clickForcedUpdate(DialogInterface.BUTTON_NEGATIVE)
        // Declining the update ends the app without starting anything.
        assertNull(shadowOf(activity).nextStartedActivity)

        loadPage("20012")
        clickForcedUpdate(DialogInterface.BUTTON_POSITIVE)
        // With no activity to handle the market link, accepting opens the store's web page.
        assertEquals(
            Uri.parse("https://play.google.com/store/apps/details?id=$appId"),
            shadowOf(activity).nextStartedActivity.data
        )

        val store = ActivityInfo().apply {
            name = "com.android.vending.AssetBrowserActivity"
            packageName = "com.android.vending"
            applicationInfo = ApplicationInfo().apply { packageName = "com.android.vending" }
        }
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appId"))
        // Once an activity resolves the market link, accepting sends the link there, aimed at that
        // activity's component.
        shadowOf(activity.packageManager).addResolveInfoForIntent(market, ResolveInfo().apply { activityInfo = store })
        loadPage("20012")
        clickForcedUpdate(DialogInterface.BUTTON_POSITIVE)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(market.data, started.data)
        assertEquals(ComponentName(store.packageName, store.name), started.component)
    }

    @Test
    fun standbyAndExitEndTheApp() {
        launch()
        // Both calls finish the activity; a fresh one is launched between them.
        android.activateStandbyMode()
        assertTrue(activity.isFinishing)
        launch()
        android.exitPlatform()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pausedAppDropsPageCommandsAndResumesWithANewPlayer() {
        launch()
        val player = playerView.player!!
        // While the activity is paused, playUrl leaves the old player without media, and resuming
        // replaces the player; only the URL sent after resuming is queued.
        controller.pause()
        android.playUrl("http://127.0.0.1:1/dropped.m3u8")
        controller.resume()
        assertEquals(0, player.mediaItemCount)
        assertNotSame(player, playerView.player)
        android.playUrl("http://127.0.0.1:1/played.m3u8")
        assertEquals(1, playerView.player!!.mediaItemCount)
    }
}
