/*
 * Drives a fragment's web view: it shows the progress bar while a page loads, hides it when
 * loading finishes, and routes link navigation by URL scheme. Web and file links load in the same
 * view, mcnc links go to the fragment's own handler, and other schemes are offered to external
 * apps through an ACTION_VIEW intent. The progress bar must be non-null by the time a page starts
 * or finishes loading.
 */
package com.galvetia.bizmob.view.internal

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.galvetia.bizmob.core.view.fragment.BMCBaseFragment
import com.galvetia.bizmob.core.view.webview.BmcWebView

public class ProgressWebViewClient(
                private val fragment: BMCBaseFragment,
                private val webView: BmcWebView?,
                private val progressBar: ProgressBar?) : WebViewClient() {

	private val defaultUrl = ""

	override fun onLoadResource(view: WebView?, url: String?) {
		super.onLoadResource(view, url)
	}

	override fun onPageFinished(view: WebView?, url: String?) {
		progressBar!!.visibility = View.GONE
		super.onPageFinished(view, url)
	}

	/**
	 * Progress is reset to 0 so a new page does not start from the previous page's value.
	 */
	override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
		progressBar!!.progress = 0
		progressBar.visibility = View.VISIBLE
		super.onPageStarted(view, url, favicon)
	}

	override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
		super.onReceivedError(view, errorCode, description, failingUrl)
	}

	/**
	 * Any certificate error cancels the load instead of proceeding, so the page is not shown.
	 */
	override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
		handler.cancel()
	}

	override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
		if (url.lowercase().startsWith("http://") || url.lowercase().startsWith("https://") || url.lowercase().startsWith("file://")) {
			view.loadUrl(url)
			return true

		} else if (url.lowercase().startsWith("mcnc://")) {
			fragment.shouldOverrideUrl(view, url)
			return true

		} else {
			// Hand any other scheme to an external app
			try {
				val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

				// This needs the fragment to be attached to an activity; if it is not, or no app
				// handles the scheme, the exception leads to the default handling below.
				fragment.activity!!.startActivity(intent)

				return true

			} catch (e: Exception) {
				e.printStackTrace()
				return super.shouldOverrideUrlLoading(view, url)
			}
		}
	}

}
