/*
 * Base for frames that host a WebView. Each constructor finds the "webview" component, sets
 * SendRequestGold to true, and attaches a back-key handler to both the frame view and the web
 * view, plus a layout-change handler on the frame view. Back first dismisses an open alert dialog.
 * Otherwise, depending on a flag, it navigates back directly or asks before closing all frames.
 * When width and height swap, the frame steps back and rebuilds the new current frame with that
 * frame's stored args. Subclasses read SendRequestGold in DoDestroy.
 */
package com.pribevan.mars.view.frame.base;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.pribevan.mars.MarsDefine;
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.view.FrameViewBase;
import com.pribevan.mars.view.ViewMgr;

public abstract class WebviewFrameViewBase extends FrameViewBase
{
	/**
	 * Static, so all instances share it. Each constructor overwrites it with the latest frame's
	 * "webview" component, or with null if none is found.
	 */
	static WebView _webview;
	Object[] _args;
	/**
	 * Set to true by both constructors and by confirming the close dialog. UJWebBillingFrameView
	 * clears it when the exit button is pressed and when it sends its order-list request.
	 */
	public boolean SendRequestGold = false;
	String _layoutName;
	
	protected String getLayoutName()
	{
		return _layoutName;
	}

	public WebviewFrameViewBase(String layoutName)
	{
		super(layoutName);
		SendRequestGold = true;
		_layoutName=layoutName;
		_webview = (WebView)GetComponent("webview");
		if(_webview == null)
		{
			UjLog.LogErr("!!!!! webView not found");
		}
		SetOnKeyListener(_keyListener);
		SetOnOrientationChangeListener(_layoutChangeListener);
	}
	public WebviewFrameViewBase(String layoutName, Object[] args)
	{
		super(layoutName);
		_args = args;
		SendRequestGold = true;
		_layoutName=layoutName;
		_webview = (WebView)GetComponent("webview");
		if(_webview == null)
		{
			UjLog.LogErr("!!!!! webView not found");
		}
		SetOnKeyListener(_keyListener);
		SetOnOrientationChangeListener(_layoutChangeListener);
	}

	private View.OnKeyListener _keyListener = new View.OnKeyListener() 
    {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) 
		{

			// Non-down events are consumed, so each back press acts once, on key-down.
			if ((event.getAction() != KeyEvent.ACTION_DOWN))
				return true;

			switch (keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
				{
			    	// An open dialog takes the back press. The dialog is dismissed and the frame
			    	// stays.
			    	if(UjAlertDialog.Instance().IsShowing())
		    		{
						UjAlertDialog.Instance().DoDismiss();
		    		}
					else
					{
						if(MarsDefine.ENABLE_ANOTHER_PROMO_REVIEW_RULE == true)
						{
							if(ViewMgr.Instance().ContainsPreviousFrames()==false)
							{
								ViewMgr.Instance().SendMessageToViewMgr(ViewMgr.MSG_CLOSE_ALL_FRAMES,null);
							}
							else
							{
								ViewMgr.Instance().BackToPreviousFrame();

							}
							// The direct-navigation branch reports the key as unhandled. The
							// dialog branches fall through and return true.
							return false;
						}
						else
						{
							UjAlertDialog.Event alertEvent = new UjAlertDialog.Event()
							{
								@Override
								public void OnConfirm()
								{
									// Confirming sets the flag again. A UJWebBillingFrameView with
									// redirect "3" therefore still sends its order-list request in
									// DoDestroy after this close.
									SendRequestGold=true;
									ViewMgr.Instance().SendMessageToViewMgr(ViewMgr.MSG_CLOSE_ALL_FRAMES,null);

								}
								
								@Override
								public void OnCancel()
								{

								}
							};
							
							UjAlertDialog.Instance().Create(UjTools.GetStringResource("closeWebview"),alertEvent);
						}
					}
			    	
					return true;
				}
				// Keys other than back are left unhandled.
				default:
				{
					return false;
				}
			}
		}
	};
    
    private View.OnLayoutChangeListener _layoutChangeListener = new View.OnLayoutChangeListener() {
        
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                int oldTop, int oldRight, int oldBottom) {
            /*
             * 因为框架变动所触发的事件都在这个listener里面
             * 所以只要判断处理前后的view宽高相反就代表转向了
             */
            if(oldBottom==0&&oldLeft==0&&oldRight==0&&oldTop==0){
                //run once
                return;
            }
            // After stepping back, the current frame is rebuilt with its own args, unless the
            // current frame is 0.
            if(bottom==oldRight&&right==oldBottom){
                //层数不足，返回来源界面
                if(ViewMgr.Instance().ContainsPreviousFrames()==false){
                    ViewMgr.Instance().SendMessageToViewMgr(ViewMgr.MSG_CLOSE_ALL_FRAMES,null);
                }else{
                    ViewMgr.Instance().BackToPreviousFrame();
                    if(ViewMgr.Instance().GetCurrentFrameID()!=0){
                        FrameViewBase previous = ViewMgr.Instance().GetCurrentFrame();
                        // The new current frame must be a LoginFrameViewBase or a
                        // WebviewFrameViewBase. Any other frame type fails the cast. The args
                        // passed on may be null.
                        ViewMgr.Instance().ReCreateCurrentFrame(previous instanceof LoginFrameViewBase ? ((LoginFrameViewBase) previous)._args : ((WebviewFrameViewBase) previous)._args);
                    }
                }
            }
            
        }
    };
	
	private void SetOnKeyListener(View.OnKeyListener listener)
	{
		if(listener!=null)
		{
			// A missing frame view is only logged. The web view still gets the listener if it
			// exists.
			if(_view!=null){
				_view.setOnKeyListener(listener);
			}else{
				UjLog.LogErr("Couldn't set key listener to a null webview");
			}
			
			if(_webview!=null)
			{
				_webview.setOnKeyListener(listener);
			}
		}
	}
	
	private void SetOnOrientationChangeListener(View.OnLayoutChangeListener listener)
	{
	    if(listener!=null){
	        _view.addOnLayoutChangeListener(listener);
	    }
	}

	protected void DoUpdate(Object[] args) 
	{
	
	}

	@Override
	protected void DoVisible()
	{
	
	}
	
	@Override
	protected void DoHide()
	{
	
	}
	
	@Override
	protected void DoDestroy() 
	{
	}
	
	@Override
	public boolean IsProtected() 
	{
		return false;
	}
}
