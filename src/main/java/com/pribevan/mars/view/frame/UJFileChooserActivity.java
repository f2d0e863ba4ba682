/*
 * Opens a system chooser, either over the intent the billing frame stored or, when none is stored,
 * over any openable file. When the chooser returns, the picked Uris are collected and passed to
 * each of the billing frame's three stored callbacks that is set. Each callback is cleared after
 * it receives its value, and then the stored intent is cleared. The activity finishes itself after
 * one pick or cancel.
 */
package com.pribevan.mars.view.frame;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Lets the player pick the file a billing page asks for, hands it to the page's waiting callback
 * (null when cancelled) and finishes.
 */
public class UJFileChooserActivity extends Activity {
    /**
     * Used both to start the chooser and to identify its result. onActivityResult does not check
     * the code.
     */
    private static final int REQUEST_CHOOSE_FILE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = UJWebBillingFrameView.GetFilePathsIntent();
        if (intent == null) {
            // Used when the frame stored no intent: any MIME type, limited to content that can be
            // opened as a stream.
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
        }
        // A null title lets the system use its default chooser title.
        startActivityForResult(Intent.createChooser(intent, null), REQUEST_CHOOSE_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri[] uris = null;
        // On cancel or with no data, uris stays null, and every callback below receives null.
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            // Several picks arrive as ClipData. For example, three picked files give an array of
            // three Uris, in clip order.
            if (clip != null) {
                uris = new Uri[clip.getItemCount()];
                for (int i = 0; i < uris.length; i++)
                    uris[i] = clip.getItemAt(i).getUri();
            } else if (data.getData() != null) {
                // A single pick arrives as the intent's data and becomes a one-element array.
                uris = new Uri[]{data.getData()};
            }
        }
        if (UJWebBillingFrameView.GetUploadMsg() != null) {
            // This callback takes a single value, so with three picks only uris[0] is passed on.
            UJWebBillingFrameView.GetUploadMsg().onReceiveValue(uris == null ? null : uris[0]);
            UJWebBillingFrameView.ClearUploadMsg();
        }
        if (UJWebBillingFrameView.GetFilePaths() != null) {
            UJWebBillingFrameView.GetFilePaths().onReceiveValue(uris);
            UJWebBillingFrameView.ClearFilePaths();
        }
        // This callback gets the same picks as strings: each Uri is converted with toString, and
        // it gets null if nothing was picked.
        if (UJWebBillingFrameView.GetFilePaths2() != null) {
            String[] paths = null;
            if (uris != null) {
                paths = new String[uris.length];
                for (int i = 0; i < uris.length; i++)
                    paths[i] = uris[i].toString();
            }
            UJWebBillingFrameView.GetFilePaths2().onReceiveValue(paths);
            UJWebBillingFrameView.ClearFilePaths2();
        }
        // Cleared on every result, so the next chooser falls back to the generic intent unless the
        // frame stores a new one.
        UJWebBillingFrameView.ClearFilePathsIntent();
        finish();
    }
}
