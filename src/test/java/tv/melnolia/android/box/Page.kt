/*
 * Lets a test act as the portal page. RecordingWebView, installed as the WebView shadow, logs
 * every script the app evaluates, while PageTest starts the activity, reaches the bridge and waits
 * for scripts in order. The read cursor marks how far awaitScript has consumed that log, and
 * launch resets it because a new activity brings a new WebView with an empty log.
 */
package tv.melnolia.android.box

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView

import com.google.android.exoplayer2.ui.PlayerView
import com.sun.net.httpserver.HttpServer

import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

/**
 * Records every script the app evaluates in the page with its callback; Robolectric's WebView
 * keeps only the last one and runs none.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = ArrayList<String>()
    /**
     * Keyed by script text, so a repeated script keeps only its newest callback.
     */
    val callbacks = HashMap<String, ValueCallback<String>>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Keeps Robolectric's own record of the last script working.
        super.evaluateJavascript(script, callback)
        scripts.add(script)
        if (callback != null) {
            callbacks[script] = callback
        }
    }
}

/**
 * The page's side: starts MainActivity as Android does, calls the bridge as the page's script would
 * and reads what the app evaluates in the page.
 */
abstract class PageTest {
    lateinit var controller: ActivityController<MainActivity>
    /**
     * Index in scripts of the first entry that awaitScript has not yet passed.
     */
    private var read = 0

    val activity: MainActivity get() = controller.get()
    val playerView: PlayerView get() = activity.findViewById(R.id.player_view)!!
    val webView: WebView get() = activity.findViewById(R.id.web_view)!!
    val page: RecordingWebView get() = Shadow.extract(webView)
    val android: JsReceiver get() = page.getJavascriptInterface(JsReceiver.NAME) as JsReceiver

    fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        read = 0
    }

    /** Lets the main looper and the player run until the condition holds, for 20 s at most. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("no $what; the page got ${page.scripts}", System.currentTimeMillis() < deadline)
            // Advances the main looper's clock by 100 ms, then sleeps briefly in real time so the
            // player's own threads can progress; the deadline is measured in wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    /** Waits for the script to come after the last one awaited. */
    fun awaitScript(script: String) {
        var found = -1
        waitFor(script) {
            found = page.scripts.subList(read, page.scripts.size).indexOf(script)
            found >= 0
        }
        // found is relative to read, so with read at 3 and a match at 2 the script sits at 5 and
        // read moves to 6; a match already passed is not found again.
        read += found + 1
    }

    /** Serves the HLS stream in src/test/resources/hls on the loopback address. */
    fun serveStream(): HttpServer {
        // Port 0 takes a free port; callers read the port back from the server's address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val data = javaClass.getResourceAsStream("/hls" + exchange.requestURI.path)?.readBytes()
            if (data == null) {
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, data.size.toLong())
                exchange.responseBody.write(data)
            }
            exchange.close()
        }
        server.start()
        return server
    }
}
