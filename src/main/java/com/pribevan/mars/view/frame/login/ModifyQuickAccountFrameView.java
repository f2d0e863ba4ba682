/*
 * Password-change frame with two masked fields, a show/hide toggle for each, and a send button.
 * The send button checks the new password and passes both values to LoginMgr.ModifyMarsPassword.
 * The show/hide flags are static, so they outlive any one frame. DoAfterVisible clears the fields
 * and reapplies the icon and input type from those flags, and each toggle listener flips its flag
 * before applying the same settings. The player ID from LoginMgr is written into the
 * textAccountValue view.
 */
package com.pribevan.mars.view.frame.login;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.view.frame.base.LoginFrameViewBase;

public class ModifyQuickAccountFrameView extends LoginFrameViewBase
{
    private EditText _editTextNewPW = null;
    private EditText _editTextConfirm = null;
    private Button _showNewPassBtn = null;
    private Button _showConfirmPassBtn = null;
    private static String _passTemp = null;
    /**
     * Static, so the visibility choice is shared by every instance and survives reopening the
     * frame; true means the text is shown.
     */
    private static boolean _showPass = false;
    private static boolean _showConfirmPass = false;

    public ModifyQuickAccountFrameView(Object[] params) {
        super("view_change_pwd", params);
        SetRootTitleText(UjTools.GetStringResource("title_change_pwd"));

        // Only the first parameter is read, through toString, so when present it must be non-null.
        if( params != null && params.length > 0 )
            _passTemp = params[0].toString();

        this._editTextNewPW = (EditText)GetComponent("ipNewPwd");
        this._editTextNewPW.setTypeface(Typeface.MONOSPACE);
        this._editTextNewPW.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // getTextSize returns pixels while setTextSize(float) takes sp, so a 48 px size becomes 12
        // sp. The on-screen result therefore depends on screen density.
        this._editTextNewPW.setTextSize(this._editTextNewPW.getTextSize() / 4);
        this._editTextConfirm = (EditText)GetComponent("ipNewPwdConfirm");
        this._editTextConfirm.setTypeface(Typeface.MONOSPACE);
        this._editTextConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this._editTextConfirm.setTextSize(this._editTextConfirm.getTextSize() / 4);
        // Button
        this._showNewPassBtn = (Button)(this.GetComponent("btn_show_password"));
        // Both toggle buttons are optional in the layout. Without one, its field keeps the masked
        // input type set above.
        if( _showNewPassBtn != null )
            this._showNewPassBtn.setOnClickListener(_listenBtnShowPass);
        this._showConfirmPassBtn = (Button)(this.GetComponent("btn_show_confirm_password"));
        if( _showConfirmPassBtn != null )
            this._showConfirmPassBtn.setOnClickListener(_listenBtnShowConfirm);

        // Listener fields are initialized before this body runs, so they are non-null here.
        setButtonOnClickListener("btnSend", this._listenBtnOk);
        setTextViewWithString("textAccountValue", LoginMgr.Instance().GetPlayerID());
        DoVisible();
    }

    public boolean IsProtected()
    {
        return false;
    }

    public void DoHide()
    {

    }

    /**
     * Runs on every showing: clears both fields, then restores each field's input type and toggle
     * icon from the static flags. The icon is butn_40 when the text is hidden and butn_39 when it
     * is shown.
     */
    protected void DoAfterVisible()
    {
        this._editTextNewPW.setText("");
        this._editTextConfirm.setText("");
        if( _showNewPassBtn != null )
        {
            if( !_showPass )
            {
                Drawable drawable_show = UjTools.GetImageResource("butn_40");
                _showNewPassBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable_show, null);
                _editTextNewPW.setTypeface(Typeface.MONOSPACE);
                _editTextNewPW.setHintTextColor(Color.LTGRAY);
                _editTextNewPW.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            else
            {
                Drawable drawable_show = UjTools.GetImageResource("butn_39");
                _showNewPassBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable_show, null);
                _editTextNewPW.setTypeface(Typeface.MONOSPACE);
                _editTextNewPW.setHintTextColor(Color.LTGRAY);
                _editTextNewPW.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
        }
        if( _showConfirmPassBtn != null )
        {
            if( !_showConfirmPass )
            {
                Drawable drawable_show = UjTools.GetImageResource("butn_40");
                _showConfirmPassBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable_show, null);
                _editTextConfirm.setTypeface(Typeface.MONOSPACE);
                _editTextConfirm.setHintTextColor(Color.LTGRAY);
                _editTextConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            else
            {
                Drawable drawable_show = UjTools.GetImageResource("butn_39");
                _showConfirmPassBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable_show, null);
                _editTextConfirm.setTypeface(Typeface.MONOSPACE);
                _editTextConfirm.setHintTextColor(Color.LTGRAY);
                _editTextConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
        }
    }

    protected void DoUpdate(Object[] parms)
    {

    }

    public void DoDestroy()
    {

    }

    View.OnClickListener _listenBtnOk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the new password is format-checked. The confirmation only has to match it
            // exactly, case included.
            if( UjTools.CheckPasswordFormat(_editTextNewPW.getText().toString()) == false )
            {
                UjTools.SafeToast(UjTools.GetStringResource("NewPasswordFormatError"));
                return;
            }
            else if( _editTextNewPW.getText().toString().equals(_editTextConfirm.getText().toString()) == false )
            {
                UjLog.LogErr(UjTools.GetStringResource("PasswordConfirmError"));
                UjTools.SafeToast(UjTools.GetStringResource("PasswordConfirmError"));
                return;
            }

            // Both fields hold the same text at this point. Any success or error handling after
            // this call is left to LoginMgr, not this frame.
            LoginMgr.Instance().ModifyMarsPassword(_editTextNewPW.getText().toString(), _editTextConfirm.getText().toString());
        }
    };

    private View.OnClickListener _listenBtnShowPass = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if( _showNewPassBtn != null )
            {
                // The flag is flipped before the branch, so the branch applies the new state. From
                // hidden, a tap sets it to true and switches to the visible-password input type
                // with the butn_39 icon.
                _showPass = !_showPass;

                if( !_showPass )
                {
                    Drawable drawable_show = UjTools.GetImageResource("butn_40");
                    _showNewPassBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable_show, null);
                    _editTextNewPW.setTypeface(Typeface.MONOSPACE);
                    _editTextNewPW.setHintTextColor(Color.LTGRAY);
                    _editTextNewPW.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                else
                {
                    Drawable drawable_show = UjTools.GetImageResource("butn_39");
                    _showNewPassBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable_show, null);
                    _editTextNewPW.setTypeface(Typeface.MONOSPACE);
                    _editTextNewPW.setHintTextColor(Color.LTGRAY);
                    _editTextNewPW.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
            }
        }
    };

    private View.OnClickListener _listenBtnShowConfirm = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if( _showConfirmPassBtn != null )
            {
                // Same pattern as the new-password toggle, applied to the confirmation field and
                // its own static flag.
                _showConfirmPass = !_showConfirmPass;

                if( !_showConfirmPass )
                {
                    Drawable drawable_show = UjTools.GetImageResource("butn_40");
                    _showConfirmPassBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable_show, null);
                    _editTextConfirm.setTypeface(Typeface.MONOSPACE);
                    _editTextConfirm.setHintTextColor(Color.LTGRAY);
                    _editTextConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                else
                {
                    Drawable drawable_show = UjTools.GetImageResource("butn_39");
                    _showConfirmPassBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable_show, null);
                    _editTextConfirm.setTypeface(Typeface.MONOSPACE);
                    _editTextConfirm.setHintTextColor(Color.LTGRAY);
                    _editTextConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
            }
        }
    };
}
