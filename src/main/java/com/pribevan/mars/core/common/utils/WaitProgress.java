/*
 * Keeps a single non-cancelable progress dialog on MarsMain's context that can be shown, retitled,
 * hidden or dismissed. The text is held in _message, so a message set before the dialog exists is
 * applied when ShowProgress creates it. DismissProgress drops the dialog object, so the next show
 * builds a fresh one.
 */
package com.pribevan.mars.core.common.utils;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.pribevan.mars.core.MarsMain;

/**
 * The SDK's one progress dialog. Every call may come from any thread: the dialog is changed on the
 * UI thread.
 */
public class WaitProgress {
    private static WaitProgress _instance = null;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private ProgressDialog _progress = null;
    private String _message = "";

    public static WaitProgress Instance() {
        if (_instance == null)
            _instance = new WaitProgress();
        return _instance;
    }

    /**
     * On the main thread the change takes effect before the call returns; from other threads it is
     * posted and runs in call order after the current main-thread work.
     */
    private void RunOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            _handler.post(runnable);
    }

    public void SetProgressMessage(final String msg) {
        // The text is stored before the post, so a ShowProgress called right after picks it up
        // when it runs.
        _message = msg;
        RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_progress != null)
                    _progress.setMessage(msg);
            }
        });
    }

    public void ShowProgress() {
        RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_progress == null) {
                    _progress = new ProgressDialog(MarsMain.Instance().GetContext());
                    _progress.setCancelable(false);
                }
                _progress.setMessage(_message);
                _progress.show();
            }
        });
    }

    /**
     * Hides the dialog and keeps it for the next ShowProgress.
     */
    public void HideProgress() {
        RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_progress != null)
                    _progress.hide();
            }
        });
    }

    public void DismissProgress() {
        RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_progress != null)
                    _progress.dismiss();
                // Clearing the field makes the next ShowProgress build a new dialog with the
                // context current at that time.
                _progress = null;
            }
        });
    }

    public void DelayDismissProgress(long delayMillis) {
        // This always posts, even from the main thread, so the dismiss comes no sooner than
        // delayMillis; a ShowProgress made within that delay is dismissed as well.
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DismissProgress();
            }
        }, delayMillis);
    }

    /**
     * Warns the user with a toast.
     */
    public void SetWarningMessage(String msg) {
        UjTools.SafeToast(msg);
    }
}
