/*
 * WebView client that reports a lost render process to f. It forwards resource loads, finished
 * pages and intercepted responses to CreativeInfoManager under the tag "com.inneractive". Each
 * hook calls the superclass first, so default WebView behaviour is kept and the manager sees its
 * result.
 */
package com.fyber.inneractive.sdk.measurement.tracker;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;

public final class c extends WebViewClient {

    public final f a;

    public c(f fVar) {
        this.a = fVar;
    }

    @Override // android.webkit.WebViewClient
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        // f is told through a(true) first; returning true then marks the render process loss as
        // handled, so Android does not terminate the app.
        this.a.a(true);
        return true;
    }

    @Override // android.webkit.WebViewClient
    public void onLoadResource(WebView webView, String str) {
        super.onLoadResource(webView, str);
        CreativeInfoManager.onResourceLoaded("com.inneractive", webView, str);
    }

    @Override // android.webkit.WebViewClient
    public void onPageFinished(WebView webView, String str) {
        super.onPageFinished(webView, str);
        CreativeInfoManager.onWebViewPageFinished("com.inneractive", webView, str);
    }

    @Override // android.webkit.WebViewClient
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        // The default response from super is null, so whatever the manager returns decides whether
        // WebView uses a substitute response or loads normally.
        return CreativeInfoManager.onWebViewResponseWithHeaders("com.inneractive", webView, webResourceRequest, super.shouldInterceptRequest(webView, webResourceRequest));
    }

    @Override // android.webkit.WebViewClient
    public WebResourceResponse shouldInterceptRequest(WebView webView, String str) {
        return CreativeInfoManager.onWebViewResponse("com.inneractive", str, super.shouldInterceptRequest(webView, str));
    }
}
