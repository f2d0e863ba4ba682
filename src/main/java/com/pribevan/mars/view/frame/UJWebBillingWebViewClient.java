/*
 * Adds to the base client's progress display by hiding the billing page's exit button while a page
 * loads and showing it again when loading finishes.
 */
package com.pribevan.mars.view.frame;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import com.pribevan.mars.view.frame.base.WebViewClientBase;

/**
 * The billing page's client: the exit button is hidden while a page loads.
 */
public class UJWebBillingWebViewClient extends WebViewClientBase {
    /**
     * The frame sets this field. While it is null, page loads do not change any button.
     */
    public View EXitButton = null;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // super runs first so the base client shows progress before the button is hidden.
        super.onPageStarted(view, url, favicon);
        if (EXitButton != null)
            EXitButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (EXitButton != null)
            EXitButton.setVisibility(View.VISIBLE);
    }
}
