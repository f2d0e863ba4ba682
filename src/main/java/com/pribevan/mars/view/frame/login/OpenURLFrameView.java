/*
 * Shows a web page in a frame. param[0] is the URL, param[1] the title and param[2] the layout
 * name, so param needs at least three entries. The embedded and fullscreen layouts use the base
 * frame's close button and title; other layouts use an optional imageButton. Both close paths
 * close all frames rather than going back one.
 */
package com.pribevan.mars.view.frame.login;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.view.ViewMgr;
import com.pribevan.mars.view.frame.base.WebviewFrameViewBase;

public class OpenURLFrameView extends WebviewFrameViewBase {

    private WebView _webview = null;
    private ImageButton _close = null;
    private String _customTitle;

    public OpenURLFrameView(Object[] param) {
        super((String)param[2], param);
        SendRequestGold = false;

        this._webview = (WebView) GetComponent("webview");
        // Without a webview the constructor returns early, skipping the close listeners and
        // DoVisible.
        if(this._webview == null)
        {
            UjLog.LogErr("!!!!! webView not found");
            return;
        }

        this._webview.setWebViewClient(new ReadmeWebViewClient());
        this._webview.setWebChromeClient(new WebChromeClient());
        this._webview.loadUrl((String)param[0]);
        SetFlagHide();

        this._webview.getSettings().setJavaScriptEnabled(true);

        if( this.getLayoutName().equals("view_webview_embedded") || this.getLayoutName().equals("view_webview_fullscreen") )
        {
            this.SetRootBtnCloseOnClicklistener(this._listenBtnExit);

            _customTitle = (String)param[1];
            this.SetRootTitleText(_customTitle);

            // For these layouts param[1] must be a non-null String. An empty title hides the icon.
            if(_customTitle.length() > 0)
            {
                this.SetRootUJIconVisibility(View.VISIBLE);
            }
            else
                this.SetRootUJIconVisibility(View.INVISIBLE);
        }
        else
        {
            this._close = (ImageButton) GetComponent("imageButton");
            if(this._close != null)
                this._close.setOnClickListener(this._listenBtnExit);
        }

        // Re-apply the current SDK language
        UjTools.SetSDKLanguage(UjTools.GetSDKLanguage());

        DoVisible();
    }

    @Override
    protected void DoDestroy()
    {

    }

    protected void DoHide()
    {

    }

    protected void DoUpdate(Object[] parms)
    {

    }

    protected void DoVisible()
    {

    }

    public boolean IsProtected()
    {
        return false;
    }

    View.OnClickListener _listenBtnExit = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            ViewMgr.Instance().SendMessageToViewMgr(ViewMgr.MSG_CLOSE_ALL_FRAMES, null);
        }
    };
}
