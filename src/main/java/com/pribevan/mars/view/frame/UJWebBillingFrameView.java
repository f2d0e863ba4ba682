/*
 * Shows a web page in an embedded WebView frame and hands the page's file-upload requests to a
 * separate chooser activity. The constructor reads the URL, plus an optional redirect number, set
 * id, character id and name, from args. It picks the title by redirect number and installs a
 * WebChromeClient. Each chooser callback parks the WebView's pending callback in a static slot and
 * starts UJFileChooserActivity on the UI thread. It then loads the URL. The static getters and
 * clear methods let other code pick up and release those parked callbacks and the chooser intent.
 * On destroy, redirect "3" may send a UJ order-list request.
 */
package com.pribevan.mars.view.frame;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;
import com.pribevan.mars.net.NetMgr;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.view.ViewMgr;
import com.pribevan.mars.view.frame.base.WebviewFrameViewBase;
import com.pribevan.mars.view.rview.singledata.SingleUserCenterItem;

public class UJWebBillingFrameView extends WebviewFrameViewBase 
{
	private String _webUrl = "";
	private ImageButton _close = null;
	private WebView _webview = null;
	/**
	 * These four values are static, so they outlive an instance. A later frame built with only one
	 * arg keeps the previous redirect number, and one with fewer than five args keeps the previous
	 * set id and character.
	 */
	private static String _characterID = "";
	private static String _characterName = "";
	private static String _redirectno = "";
	private static String _setid = "";
	/**
	 * Pending callback from either openFileChooser form. It is replaced on each new request, after
	 * the old one has been given null.
	 */
	private static ValueCallback<Uri> uploadMessage  = null;
	/**
	 * Pending callback stored by onShowFileChooser. It lives in a separate slot from the other
	 * two.
	 */
	private static ValueCallback<Uri[]> filePaths = null;
	/**
	 * Pending callback shared by both showFileChooser forms.
	 */
	private static ValueCallback<String[]> filePaths2 = null;
	private UJWebBillingWebViewClient _webviewClient;
	/**
	 * Intent built from the WebView's FileChooserParams in onShowFileChooser, kept for other code
	 * to read through GetFilePathsIntent.
	 */
	private static Intent filePathsIntent = null;

	
	public UJWebBillingFrameView(Object[] args) 
	{	
		super("view_webview_embedded",args);
		// args[0] must be the URL as a String. An empty array fails here with an index error, and
		// a non-String fails the cast.
		_webUrl = (String)args[0];
		
		_webview = (WebView)GetComponent("webview");
		// If the layout has no "webview" component, the constructor stops here. No title, client,
		// URL, JavaScript setting or close listener is set.
		if(_webview == null)
		{
			UjLog.LogErr("!!!!! webView not found");
			return;
		}
		
		// Index 1 holds the redirect number. Indexes 2 to 4 (set id, character id, name) are read
		// only when there are at least five entries, so a four-entry array updates only the
		// redirect number.
		if(args.length>1){
			_redirectno = args[1].toString();
		}
		if(args.length>4){
			_setid = args[2].toString();
			_characterID = args[3].toString();
			_characterName = args[4].toString();
		}
		// The redirect number picks the title: "5" and "2" use the customer service and news menu
		// titles, "3" and "8" use string resources, and any other value hides the title.
		if(_redirectno.equals("5"))
		{
			SingleUserCenterItem user = new SingleUserCenterItem(MarsDefines.UserMenu.CUSTOM_SERVICE);
			SetRootTitleText(user.getMenuTitle());
		}
		else if(_redirectno.equals("2"))
		{
			SingleUserCenterItem user = new SingleUserCenterItem(MarsDefines.UserMenu.UJ_PLATFORM_NEWS);
			SetRootTitleText(user.getMenuTitle());
		}
		else if(_redirectno.equals("3"))
		{
			SetRootTitleText(UjTools.GetStringResource("title_web_billing"));
		}
		else if(_redirectno.equals("8"))
		{
			SetRootTitleText(UjTools.GetStringResource("title_question_and_answer"));
		}
		else
		{
			SetRootTitleVisibility(View.INVISIBLE);
		}
	    _webviewClient = new UJWebBillingWebViewClient();	
	    _webview.setWebViewClient(_webviewClient);
 		_webview.setWebChromeClient(new WebChromeClient()
		{
		    public void openFileChooser(ValueCallback<Uri> valueCallback)
		    {
		    	// Giving an earlier, still-waiting callback null ends that request as empty before
		    	// the new callback takes its slot.
		    	if(uploadMessage != null)
		        {
					uploadMessage.onReceiveValue(null);
			    	uploadMessage = null;
		        }
		    	uploadMessage = valueCallback;
		    	MarsMain.Instance().GetActivity().runOnUiThread(new Runnable() {
		            public void run(){
		            	Intent intent = new Intent(MarsMain.Instance().GetActivity(),UJFileChooserActivity.class);
		            	MarsMain.Instance().GetActivity().startActivity(intent);
		            }
		        });
		    }
            
		    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture)
		    {
		    	if(uploadMessage != null)
		        {
					uploadMessage.onReceiveValue(null);
			    	uploadMessage = null;
		        }
		    	uploadMessage = valueCallback;
		    	MarsMain.Instance().GetActivity().runOnUiThread(new Runnable() {
		            public void run(){
		            	Intent intent = new Intent(MarsMain.Instance().GetActivity(),UJFileChooserActivity.class);
		            	MarsMain.Instance().GetActivity().startActivity(intent);
		            }
		        });
		    }
		    
		    // Both showFileChooser forms use the filePaths2 slot and start the same chooser
		    // activity.
		    public void showFileChooser(ValueCallback<String[]> uploadMsg, String acceptType, boolean allowMultiple) 
	        {
		    	UjLog.LogInfo("showFileChooser 4.4.2  --- 1");
		    	if(filePaths2 != null)
		    	{
		    		filePaths2.onReceiveValue(null);
		    		filePaths2 = null;
		    	}
		    	filePaths2 = uploadMsg;
		    	MarsMain.Instance().GetActivity().runOnUiThread(new Runnable() {
		            public void run(){
		            	Intent intent = new Intent(MarsMain.Instance().GetActivity(),UJFileChooserActivity.class);
		            	MarsMain.Instance().GetActivity().startActivity(intent);
		            }
		        });
		    }
		    
		    public void showFileChooser(ValueCallback<String[]> uploadMsg, FileChooserParams fileChooserParams) 
	        {
		    	UjLog.LogInfo("showFileChooser 4.4.2  --- 2");
		    	if(filePaths2 != null)
		    	{
		    		filePaths2.onReceiveValue(null);
		    		filePaths2 = null;
		    	}
		    	filePaths2 = uploadMsg;
		    	MarsMain.Instance().GetActivity().runOnUiThread(new Runnable() {
		            public void run(){
		            	Intent intent = new Intent(MarsMain.Instance().GetActivity(),UJFileChooserActivity.class);
		            	MarsMain.Instance().GetActivity().startActivity(intent);
		            }
		        });
		    }
 			
			// Returning true tells the WebView that the result will be delivered later through
			// filePath. A request still waiting in either slot is cancelled first.
			@Override
			public boolean onShowFileChooser(WebView webView,	ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) 
			{
				if(uploadMessage != null)
		        {
					uploadMessage.onReceiveValue(null);
			    	uploadMessage = null;
		        }	
				if(filePaths != null)
		        {
					filePaths.onReceiveValue(null);
			    	filePaths = null;
		        }	
				filePaths = filePath;
				// The intent comes from the WebView's own chooser parameters, such as accepted
				// types, and is stored even though the activity is started with a separate
				// explicit intent.
				filePathsIntent = fileChooserParams.createIntent();
		    	MarsMain.Instance().GetActivity().runOnUiThread(new Runnable() {
		            public void run(){
		            	Intent intent = new Intent(MarsMain.Instance().GetActivity(),UJFileChooserActivity.class);
		            	MarsMain.Instance().GetActivity().startActivity(intent);
		            }
		        });
		    	return true;
			}
        });
	    
		_webview.loadUrl(_webUrl);
	    
	    SetFlagHide();
	    _webview.getSettings().setJavaScriptEnabled(true);
	    _close = (ImageButton)GetComponent("btnRootClose");
	    SetRootBtnCloseOnClicklistener(_listenBtnExit);
	    // The client receives the close button found under "btnRootClose".
	    _webviewClient.EXitButton=_close;
	    DoVisible();
	}
	
	protected void DoDestroy() 
	{
		// The UJ order list is requested only for redirect "3", and only while SendRequestGold is
		// still true. The flag is cleared first, so a repeated DoDestroy does not request it again.
		if(_redirectno.equals("3")==true)
		{
			if(SendRequestGold==true)
			{
				SendRequestGold = false;
				// An empty character id sends three empty strings instead of the stored set id,
				// character id and name.
				if(_characterID.equals(""))
				{
					NetMgr.Instance().TransmitCmd(NetworkDefine.AgentID.MarsAgent, NetworkDefine.CMD_UJ_ORDER_LIST,new String[]{"","",""});
				}
				else
				{
					NetMgr.Instance().TransmitCmd(NetworkDefine.AgentID.MarsAgent, NetworkDefine.CMD_UJ_ORDER_LIST,new String[]{_setid,_characterID,_characterName});
				}
			}
		}
	}
	
	/**
	 * Reading a slot does not clear it. The matching Clear method only drops the reference and
	 * does not notify the callback.
	 */
	public static ValueCallback<Uri> GetUploadMsg()
	{
		return uploadMessage;
	}
	
	public static void ClearUploadMsg()
	{
		uploadMessage = null;
	}
	
	public static ValueCallback<Uri[]> GetFilePaths()
	{
		return filePaths;
	}
	
	public static void ClearFilePaths()
	{
		filePaths = null;
	}
	
	public static ValueCallback<String[]> GetFilePaths2()
	{
		return filePaths2;
	}
	
	public static void ClearFilePaths2()
	{
		filePaths2 = null;
	}
	
	/**
	 * Holds the intent from the latest onShowFileChooser call until ClearFilePathsIntent drops it.
	 */
	public static Intent GetFilePathsIntent()
	{
		return filePathsIntent;
	}
	
	public static void ClearFilePathsIntent()
	{
		filePathsIntent = null;
	}

	protected void DoHide()
	{

	}

	protected void DoUpdate(Object[] args) 
	{

	}

	protected void DoVisible()
	{	
	}
	
	View.OnClickListener _listenBtnExit = new View.OnClickListener() 
	{			
		public void onClick(View v) 
		{
			// With no previous frame, every frame closes; otherwise the view steps back one frame.
			if(ViewMgr.Instance().ContainsPreviousFrames()==false)
			{
				ViewMgr.Instance().SendMessageToViewMgr(ViewMgr.MSG_CLOSE_ALL_FRAMES,null);
			}
			else
			{
				ViewMgr.Instance().BackToPreviousFrame();
			}
			
			// Clearing the flag here keeps DoDestroy from requesting the UJ order list after this exit.
			SendRequestGold=false;
			WaitProgress.Instance().DismissProgress();
		}
	};
	
	public boolean IsProtected() 
	{
		return false;
	}
}
