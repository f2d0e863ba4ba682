/*
 * Unity player activity that removes the window title, sets a 32-bit RGBX window format and reads
 * clipboard text. It also passes every activity result on to the listeners registered with it.
 */
package com.talbedex.yewang.n1.main;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class N1UnityPlayerActivity extends UnityPlayerActivity {
	private List<IActivityListener> listeners = new ArrayList<IActivityListener>();

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes before
		// super.onCreate.
		this.requestWindowFeature( Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBX_8888); 
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent results) {
        super.onActivityResult(requestCode, resultCode, results);
        // Listeners run in registration order after the base handling; one added twice is called
        // twice, and remove drops only its first entry.
        for(IActivityListener listener:listeners)
        	listener.onActivityResult(requestCode, resultCode, results);
    }
	
	public void addActivityListener(IActivityListener listener) {
		listeners.add(listener);
	}

	public void removeActivityListener(IActivityListener listener) {
		listeners.remove(listener);
	}

	public String systemCopyBuffer(){
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
		ClipData clipData = clipboard.getPrimaryClip();
		// An empty clipboard, or a first item with no text, gives an empty string.
		if (clipData == null || clipData.getItemAt(0).getText() == null)
			return "";
		return clipData.getItemAt(0).getText().toString();
	}
}
