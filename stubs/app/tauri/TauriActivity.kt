// Stand-in for the Tauri runtime's TauriActivity (the Rust core and its webview bridge are a host
// program that no registry here serves): a plain Activity whose content is a WebView.
package app.tauri

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

abstract class TauriActivity : Activity() {
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
    }
}
