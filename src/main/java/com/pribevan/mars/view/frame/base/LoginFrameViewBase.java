/*
 * Base for login-style frames. Each constructor looks up the root layout by the layout name and
 * attaches three handlers: a back-key handler, a touch handler that hides the soft keyboard, and a
 * layout-change handler that rebuilds the current frame when width and height swap. DoVisible
 * switches the root to the current language and then calls the subclass hook DoAfterVisible.
 * Subclasses can turn back handling off with setEnabledBackKeyEvent. The args given to the second
 * constructor are kept for rebuilding, and WebviewFrameViewBase reads them as well.
 */
package com.pribevan.mars.view.frame.base;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.pribevan.mars.MarsDefine;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.view.FrameViewBase;
import com.pribevan.mars.view.SwitchUILanguage;
import com.pribevan.mars.view.ViewMgr;

public abstract class LoginFrameViewBase extends FrameViewBase
{
	
	/**
	 * Shared listener for edit fields. A back key-down moves focus to the root view and returns
	 * false, so the key still counts as unhandled. Every non-down event is consumed by returning
	 * true.
	 */
	protected static View.OnKeyListener DefaultEditorTextkeyListener  = new View.OnKeyListener()
	{
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event)
		{
			UjLog.LogErr("Key down:"+keyCode);
			if(event.getAction() != KeyEvent.ACTION_DOWN)
				return true;
			
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
				{
					view.getRootView().requestFocus();
					break;
				}
			}
			
			return false;
		}
	};
	/**
	 * When false, the frame's back handler returns false for key-down events and does nothing
	 * else.
	 */
	private boolean enabledBackKeyEvent = true;
	
	private View.OnKeyListener _defaultKeyListener  = new View.OnKeyListener()
	{
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event)
		{
			// Key-up and other non-down events are consumed here, so only key-down reaches the
			// back logic.
			if(event.getAction() != KeyEvent.ACTION_DOWN)
				return true;
			
			if(enabledBackKeyEvent==false)
			{
				UjLog.LogDebug("enabledBackKeyEvent:"+enabledBackKeyEvent);
				return false;
			}
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
				{
					// The flag selects between direct navigation and a confirmation dialog.
					// Confirming closes every frame.
					if(MarsDefine.ENABLE_ANOTHER_PROMO_REVIEW_RULE==true)
					{
						if(ViewMgr.Instance().ContainsPreviousFrames()==true)
						{
							UjLog.LogDebug("switch prev frame:");
							ViewMgr.Instance().PrintCurrentPreviousFrames();
							ViewMgr.Instance().BackToPreviousFrame();
						}
						else
						{
							UjLog.LogDebug("close frame:");
							ViewMgr.Instance().SendMessageToViewMgr(ViewMgr.MSG_CLOSE_ALL_FRAMES, null);
						}
						
					}
					else
					{
						// Without the flag, back opens a confirmation dialog with the
						// "closeLoginFrame" text. Cancelling leaves the frame as it is.
						UjAlertDialog.Event alertEvent = new UjAlertDialog.Event()
						{
							@Override
							public void OnConfirm()
							{
								ViewMgr.Instance().SendMessageToViewMgr(ViewMgr.MSG_CLOSE_ALL_FRAMES,null);
								
							}
							
							@Override
							public void OnCancel()
							{
								
							}
						};
						
						UjAlertDialog.Instance().Create(UjTools.GetStringResource("closeLoginFrame"),alertEvent);
					}
					break;
				}
			}
			
			return false;
		}
	};
	
	/**
	 * Any touch on the frame hides the soft keyboard. It returns false, so the touch is not
	 * consumed and other handling still runs.
	 */
	View.OnTouchListener _touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			LoginFrameViewBase.this.HideSoftKeyboard(view);
			return false;
		}
	};
	
	/**
	 * The listener is added to _view by the constructor, so it fires on every layout pass of this
	 * frame.
	 */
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
            // With old bounds (0, 0, 1080, 1920) and new right 1920 and bottom 1080, the right and
            // bottom values have swapped, so the change counts as an orientation change.
            if(bottom==oldRight&&right==oldBottom){
                if(ViewMgr.Instance().GetCurrentFrameID()!=0){
                    // The rebuild uses this frame's _args, which stay null when the one-argument
                    // constructor was used.
                    ViewMgr.Instance().ReCreateCurrentFrame(_args);
                }
            }
            
        }
    };
    
    
	/**
	 * This frame's own root, which DoVisible switches to the current language.
	 */
	FrameLayout RootView;
	/**
	 * Also passed to the language switcher, so it must match the name the switcher expects for
	 * this layout.
	 */
	String _layoutName;
	/**
	 * Set only by the two-argument constructor. The orientation handlers here and in
	 * WebviewFrameViewBase read it when rebuilding.
	 */
	Object[] _args;
	
	public LoginFrameViewBase(String layoutName)
	{
		super(layoutName);
		// The root component is looked up under the same name as the layout.
		RootView=(FrameLayout)GetComponent(layoutName);
		_layoutName=layoutName;
		SetOnKeyListener(_defaultKeyListener);
		SetOnTouchListener(_touchListener);
        SetOnOrientationChangeListener(_layoutChangeListener);
	}
	
	public LoginFrameViewBase(String layoutName,Object[] args)
	{
		super(layoutName);
		_args=args;
		RootView=(FrameLayout)GetComponent(layoutName);
		_layoutName=layoutName;
		SetOnKeyListener(_defaultKeyListener);
		SetOnTouchListener(_touchListener);
        SetOnOrientationChangeListener(_layoutChangeListener);
	}
	
	/**
	 * A null listener is ignored and leaves any existing listener in place.
	 */
	public void SetOnKeyListener(View.OnKeyListener listener)
	{
		if(listener!=null)
			_view.setOnKeyListener(listener);
	}
	
	protected void setEnabledBackKeyEvent(boolean mode)
	{
		enabledBackKeyEvent = mode;
	}
	
	private void SetOnTouchListener(View.OnTouchListener listener)
	{
		if(listener!=null)
			_view.setOnTouchListener(listener);
	}
	
	private void SetOnOrientationChangeListener(View.OnLayoutChangeListener listener)
	{
		if(listener!=null)
			_view.addOnLayoutChangeListener(listener);
	}
	
	protected void DoUpdate(Object[] args) {
	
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
	protected void DoVisible()
	{
		SwitchUILanguage.Instance().LanguageSwitcher(RootView, UjTools.GetSDKCompany(), _layoutName);
		DoAfterVisible();
	}

	abstract protected void DoAfterVisible();
	

	
	@Override
	public boolean IsProtected() 
	{
		return false;
	}
	
	/**
	 * Hides the keyboard for the window that holds v, then gives v focus so the edited field loses
	 * it.
	 */
	private void HideSoftKeyboard(View v)
	{
		InputMethodManager imm = (InputMethodManager)MarsMain.Instance().GetActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		v.requestFocus();
	}

}
