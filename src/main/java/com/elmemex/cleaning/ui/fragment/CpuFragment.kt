/*
 * Shows one content channel in a WebView. On view creation it configures the WebView, asks
 * CpuInfoManager for the channel's URL and loads it when the listener answers. A ViewSwitcher
 * alternates between the WebView and an error view: the WebViewClient records the failing URL and
 * flips to the error view, and the reLoading click flips back and retries that URL. tryBack lets
 * the host step back through the WebView history before handling back itself.
 */
package com.elmemex.cleaning.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.baidu.mobads.CpuInfoManager
import com.elmemex.base.util.iLog
import com.elmemex.cleaning.R
import kotlinx.android.synthetic.main.fragment_cpu.*

class CpuFragment : Fragment(R.layout.fragment_cpu) {
    // Set by onReceivedError and cleared by onPageStarted, so it holds a URL only while the latest
    // load has failed.
    private var failUrl: String? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initSettings()
        // Starts on the WebView, so the error view appears only after onReceivedError flips the
        // switcher.
        if (viewSwitcher.currentView != webView) {
            viewSwitcher.showNext()
        }
        // A fragment created without arguments falls back to channel 1022.
        val channelId = arguments?.getInt(ID_KEY) ?: 1022

        CpuInfoManager.getCpuInfoUrl(
            context,
            "YOUR_BAIDU_APP_ID",
            channelId,
            object : CpuInfoManager.UrlListener {
                override fun onUrl(url: String) {
                    // The safe call skips the load when the synthetic lookup finds no view, which
                    // is the case once the fragment's view is gone.
                    webView?.loadUrl(url)
                    iLog(this@CpuFragment, url, "百度内容联盟")
                }
            })
        reLoading.setOnClickListener {
            if (viewSwitcher.currentView != webView) {
                viewSwitcher.showNext()
            }
            // With no recorded failure this tap only switches back to the WebView and loads
            // nothing.
            failUrl?.run { webView?.loadUrl(this) }
        }
    }

    @SuppressLint("JavascriptInterface")
    private fun initSettings() {
        val webSetting = webView?.settings
        webSetting?.javaScriptEnabled = true
        webSetting?.useWideViewPort = true
        webSetting?.loadWithOverviewMode = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSetting?.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        webSetting?.setSupportZoom(true)
        webSetting?.builtInZoomControls = true
        webSetting?.displayZoomControls = false
        webSetting?.domStorageEnabled = true
        webSetting?.cacheMode = WebSettings.LOAD_DEFAULT
        webSetting?.allowFileAccess = true
        webSetting?.javaScriptCanOpenWindowsAutomatically = true
        webSetting?.loadsImagesAutomatically = true
        webSetting?.defaultTextEncodingName = "utf-8"
        webView?.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                this@CpuFragment.failUrl = failingUrl
                // ViewSwitcher.showNext toggles between its two children, so it is called only
                // while the WebView is showing; a second error then leaves the error view in
                // place.
                if (viewSwitcher != null && viewSwitcher.currentView == webView) {
                    viewSwitcher?.showNext()
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                this@CpuFragment.failUrl = null
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("dyhelper://")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return true
                }
                return false
            }
        }
        // Downloads are passed to the system as an ACTION_VIEW intent for the download URL.
        webView?.setDownloadListener { url, _, _, _, _ ->
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // For example, 40 makes the bar visible and sets it to 40; 100 hides it.
                if (newProgress == 100) {
                    progressBar?.visibility = View.GONE
                } else if (progressBar?.visibility != View.VISIBLE) {
                    progressBar?.visibility = View.VISIBLE
                }
                progressBar?.progress = newProgress
                super.onProgressChanged(view, newProgress)
            }
        }
    }

    override fun onDestroyView() {
        webView?.destroy()
        super.onDestroyView()
    }

    fun tryBack(): Boolean {
        // True means the back press was consumed here; false leaves it to the host.
        if (webView?.canGoBack() == true) {
            webView?.goBack();
            return true
        }
        return false
    }

    companion object {
        private const val ID_KEY = "id_key"
        /**
         * The channel id goes into arguments, which the fragment framework keeps when the fragment
         * is recreated.
         */
        fun getInstance(id: Int) = CpuFragment().apply {
            arguments = Bundle().apply {
                putInt(ID_KEY, id)
            }
        }
    }
}
