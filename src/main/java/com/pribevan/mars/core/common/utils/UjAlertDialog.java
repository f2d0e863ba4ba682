/*
 * Shows a message dialog that reports its button clicks to an Event. Create builds the dialog on
 * the UI thread of MarsMain's activity and keeps it in _dialog, so the next Create can dismiss it
 * first. The button labels come from the string resources confirm and cancel.
 */
package com.pribevan.mars.core.common.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pribevan.mars.core.MarsMain;

/**
 * One alert at a time, with confirm and, unless ConfirmOnly, cancel.
 */
public class UjAlertDialog {
    public enum Type {
        ConfirmCancel,
        ConfirmOnly
    }

    public interface Event {
        void OnConfirm();

        void OnCancel();
    }

    private static UjAlertDialog _instance = null;
    private AlertDialog _dialog = null;

    public static UjAlertDialog Instance() {
        if (_instance == null)
            _instance = new UjAlertDialog();
        return _instance;
    }

    public void Create(String msg, Event event) {
        Create(msg, event, Type.ConfirmCancel);
    }

    public void Create(final String msg, final Event event, final Type type) {
        MarsMain.Instance().GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissing first keeps at most one of these alerts on screen; a second Create
                // replaces the first without calling the first one's Event.
                DoDismiss();
                // Because the dialog is not cancelable, neither the back key nor an outside touch
                // closes it, so one of its buttons has to end it.
                AlertDialog.Builder builder = new AlertDialog.Builder(MarsMain.Instance().GetContext())
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(UjTools.GetStringResource("confirm"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                event.OnConfirm();
                            }
                        });
                // Only ConfirmCancel gets a negative button, so OnCancel is never called for
                // ConfirmOnly.
                if (type == Type.ConfirmCancel) {
                    builder.setNegativeButton(UjTools.GetStringResource("cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            event.OnCancel();
                        }
                    });
                }
                _dialog = builder.show();
            }
        });
    }

    public boolean IsShowing() {
        return _dialog != null && _dialog.isShowing();
    }

    public void DoDismiss() {
        if (IsShowing())
            _dialog.dismiss();
    }
}
