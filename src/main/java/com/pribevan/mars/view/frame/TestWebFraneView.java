package com.pribevan.mars.view.frame;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.view.frame.base.WebviewFrameViewBase;

public class TestWebFraneView extends WebviewFrameViewBase
{
	EditText editUrl = null;
	Button _btnConnect = null;
	Button _btnSendMsgToUnity = null;
	
	/**
	 * This field hides the base class's static _webview. It holds the component found under
	 * "webView", and the connect button loads pages into this view only.
	 */
	WebView _webview = null;
	
	TestUJWebViewClient _testWebViewClient;
	
	public TestWebFraneView()
	{
		super("webview");
		
		editUrl = (EditText)GetComponent("editText");
		_btnConnect = (Button)GetComponent("buttonConnect");
		_btnConnect.setOnClickListener(_listenBtnConnect);
		
		_btnSendMsgToUnity = (Button)GetComponent("buttonSendMsgToUnity");
		_btnSendMsgToUnity.setOnClickListener(_listenBtnSendMsgToUnity);
		
		_webview = (WebView)GetComponent("webView");
		_testWebViewClient = new TestUJWebViewClient();
		_webview.setWebViewClient(_testWebViewClient);
	}
	
	View.OnClickListener _listenBtnConnect = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			_webview.loadUrl("http://"+editUrl.getText().toString());
		}
	};
	
	View.OnClickListener _listenBtnSendMsgToUnity = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {

			try{
				// Any exception is only printed, so a failed send stays inside the click handler.
				MarsMain.Instance().SendMessage("1", MarsPlatform.MARS_PLATFORM_TEST_MSG, new String[]{"value5","value6","value7"});
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	};

	@Override
	protected void DoUpdate(Object[] args) 
	{
		
	}

	@Override
	public void DoVisible() 
	{
		
	}

	@Override
	public void DoHide() 
	{
		
	}

	@Override
	public void DoDestroy() 
	{
		
	}

	@Override
	public boolean IsProtected() 
	{
		return false;
	}
}
