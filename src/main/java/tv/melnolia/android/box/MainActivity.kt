/*
 * Starts the app: lays out a WebView over a player view, gives both to AppManager, exposes
 * AppManager's bridge object to the page's script and loads the portal address that AppManager
 * builds. Lifecycle calls are passed on to AppManager, after the framework's resume and before its
 * pause.
 */
package tv.melnolia.android.box

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.google.android.exoplayer2.ui.PlayerView

/**
 * The app's start: the portal page in a WebView over a full-screen PlayerView, joined by AppManager.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Set in onCreate; the tests reach the manager through this field.
     */
    lateinit var appManager: AppManager

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val webView: WebView = findViewById(R.id.web_view)!!
        appManager = AppManager(this, findViewById<PlayerView>(R.id.player_view)!!, webView)

        // Transparent, so that the player shows under the page.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.javaScriptEnabled = true
        // Registered before loadUrl so that the first page already finds the bridge.
        webView.addJavascriptInterface(appManager.jsReceiver, JsReceiver.NAME)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                appManager.onPageLoaded()
            }
        }
        webView.loadUrl(appManager.getStbUrl())
    }

    override fun onResume() {
        super.onResume()
        appManager.onResume()
    }

    override fun onPause() {
        appManager.onPause()
        super.onPause()
    }
}
