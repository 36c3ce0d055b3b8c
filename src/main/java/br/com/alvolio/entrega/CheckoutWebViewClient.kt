/*
 * Serves WebView requests from the asset loader and keeps main-frame navigation on the checkout
 * index page; requests the loader does not match return null and load normally.
 */
package br.com.alvolio.entrega

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader

class CheckoutWebViewClient(private val assetStore: WebViewAssetLoader) : WebViewClient() {
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? = request?.url?.let { assetStore.shouldInterceptRequest(it) }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (!request.isForMainFrame) return false
        // The fragment is dropped before the comparison, so index.html#anything stays in the
        // WebView. Any other main-frame URL, including the same page with a query string, returns
        // true and is not loaded.
        val url = request.url.toString().substringBefore('#')
        return !url.equals("https://appassets.androidplatform.net/assets/checkout/index.html")
    }
}
