/*
 * Returning false from shouldOverrideUrlLoading makes the WebView load each link itself instead of
 * handing it to another app. WaitProgress is shown when a page starts loading and dismissed when
 * it finishes.
 */
package com.pribevan.mars.view.frame.base;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pribevan.mars.core.common.utils.WaitProgress;

/**
 * Keeps the pages in the frame's WebView and shows the progress while one loads.
 */
public class WebViewClientBase extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        WaitProgress.Instance().ShowProgress();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        WaitProgress.Instance().DismissProgress();
    }
}
