/*
 * Builds the account-and-password login screen. The constructor looks up and styles the inputs and
 * pre-fills the account from the first constructor parameter. It then wires the send, back, close
 * and show-password buttons before calling DoVisible. Sending validates both fields; when earlier
 * login data exists, it asks for confirmation, clears that data and then logs in with the typed ID
 * and password. The show-password choice lives in a static flag, so it carries over to new
 * instances, and DoAfterVisible reapplies it each time the screen appears.
 */
package com.pribevan.mars.view.frame.login;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.view.ViewMgr;
import com.pribevan.mars.view.frame.base.LoginFrameViewBase;

public class InputFrameView extends LoginFrameViewBase {
	/**
	 * Static, so the choice is shared by every instance and outlives a destroyed frame. The toggle
	 * listener flips it, and DoAfterVisible reapplies it.
	 */
	private static boolean _showPass = false;
	private AppCompatTextView _accTitle = null;
	private AppCompatTextView _pwdTitle = null;
	private EditText _ipAcc = null;
	private EditText _ipPwd = null;
	private Button _isShowPassBtn = null;

	/**
	 * Static; holds the last account string passed in as the first constructor parameter.
	 */
	private static String _tempAcc = "";

	View.OnClickListener _listenBtnSend = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both fields are read once here and captured by the confirmation callback, so edits
			// made while the dialog is open do not change what is sent.
			final String acc = _ipAcc.getText().toString();
			final String pwd = _ipPwd.getText().toString();

			// The account is checked before the password, so only the first failing field's
			// message is shown and no login is attempted.
			if (!UjTools.CheckPlayerIdFormat(acc)) {
				UjTools.SafeToast(UjTools.GetStringResource("MailAPI_WrongAccountFormat"));
				return;
			}

			if (!UjTools.CheckPasswordFormat(pwd)) {
				UjTools.SafeToast(UjTools.GetStringResource("PasswordFormatError"));
				return;
			}
			// Existing login data is cleared before logging in as another account. With no bound
			// platform, the dialog uses the switch-account warning; otherwise it uses the
			// clear-login message. Cancel leaves everything unchanged.
			if (LoginMgr.Instance().HasInfoForLogin()) {
				UjAlertDialog.Event event = new UjAlertDialog.Event() {
					@Override
					public void OnConfirm() {
						LoginMgr.Instance().ClearMarsInfoForLogin();
						LoginMgr.Instance().LoginByPlayerIDWithPassword(acc, pwd);
					}

					@Override
					public void OnCancel() {

					}
				};
				if (!LoginMgr.Instance().IsBindAnyPlatform()) {
					UjAlertDialog.Instance().Create(UjTools.GetStringResource("switch_account_warning_content"), event);
				} else {
					UjAlertDialog.Instance().Create(UjTools.GetStringResource("ClearLoginInfoMessage"), event);
				}
			} else {
				LoginMgr.Instance().LoginByPlayerIDWithPassword(acc, pwd);
			}
		}
	};

	private View.OnClickListener _listenBtnBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With saved login data there is a frame to go back to. Without it, the platform
			// account panel is opened instead.
			if (LoginMgr.Instance().HasInfoForLogin()) {
				ViewMgr.Instance().BackToPreviousFrame();
			} else {
				MarsPlatform.OpenLoginAccountPanel();
			}
		}
	};

	private View.OnClickListener _listenBtnExit = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ViewMgr.Instance().SendMessageToViewMgr(ViewMgr.MSG_CLOSE_ALL_FRAMES, null);
		}
	};

	private View.OnClickListener _listenBtnShowPass = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// The constructor's button lookup may yield null, in which case the toggle does
			// nothing.
			if (_isShowPassBtn == null)
				return;

			Drawable d;
			// The flag is flipped before it is tested. From the hidden state, one tap switches to
			// the visible-password input type with the butn_39 icon, and the next tap switches
			// back.
			_showPass = !_showPass;

			if (!_showPass) {
				d = UjTools.GetImageResource("butn_40"); //private
				_isShowPassBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
				_ipPwd.setTypeface(Typeface.MONOSPACE);
				_ipPwd.setHintTextColor(Color.LTGRAY);
				_ipPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

			} else {
				d = UjTools.GetImageResource("butn_39"); //public
				_isShowPassBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
				_ipPwd.setTypeface(Typeface.MONOSPACE);
				_ipPwd.setHintTextColor(Color.LTGRAY);
				_ipPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
		}
	};

	public InputFrameView(Object[] param) {
		super("view_account_login", param);
		UjLog.LogErr("!!!!! InputFrameView construct ");
		SetRootTitleText(UjTools.GetStringResource("title_acc_login"));

		_accTitle = (AppCompatTextView) GetComponent("textAccountTitle");
		_pwdTitle = (AppCompatTextView) GetComponent("textPwdTitle");
		_isShowPassBtn = (Button) GetComponent("btn_show_password");
		if (_isShowPassBtn != null)
			_isShowPassBtn.setOnClickListener(_listenBtnShowPass);

		_ipAcc = (EditText) GetComponent("ipAccount");
		_ipAcc.setTypeface(Typeface.MONOSPACE);
		_ipAcc.setHintTextColor(Color.LTGRAY);
		// getTextSize returns pixels, while setTextSize(float) takes scaled sp units. The final
		// size of this quarter value therefore depends on screen density and font scale.
		_ipAcc.setTextSize(_ipAcc.getTextSize() / 4);

		_ipPwd = (EditText) GetComponent("ipPwd");
		_ipPwd.setTypeface(Typeface.MONOSPACE);
		_ipPwd.setHintTextColor(Color.LTGRAY);
		_ipPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		_ipPwd.setTextSize(_ipPwd.getTextSize() / 4);

		// An optional first parameter carries an account string to pre-fill. Any non-String value
		// in that slot makes the cast throw.
		if (param != null && param.length > 0) {
			_tempAcc = (String) param[0];
			_ipAcc.setText(_tempAcc);
		}

		setButtonOnClickListener("btnSend", _listenBtnSend);
		setButtonOnClickListener("btnRootBack", _listenBtnBack);
		SetRootBtnCloseOnClicklistener(_listenBtnExit);

		DoVisible();
	}

	@Override
	public void DoHide() {

	}

	@Override
	public void DoDestroy() {
		// Only the two input fields are released. The send and toggle handlers dereference them,
		// so those handlers must not fire after destroy.
		_ipAcc = null;
		_ipPwd = null;
	}

	@Override
	protected void DoUpdate(Object[] param) {

	}

	@Override
	public void DoAfterVisible() {
		// A new instance starts with the hidden-password input type from the constructor, while
		// the static flag may say visible. This brings the field, icon and flag back into
		// agreement.
		if (_isShowPassBtn == null)
			return;

		Drawable d;
		if (!_showPass) {
			d = UjTools.GetImageResource("butn_40"); //private
			_isShowPassBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
			_ipPwd.setTypeface(Typeface.MONOSPACE);
			_ipPwd.setHintTextColor(Color.LTGRAY);
			_ipPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		} else {
			d = UjTools.GetImageResource("butn_39"); //public
			_isShowPassBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
			_ipPwd.setTypeface(Typeface.MONOSPACE);
			_ipPwd.setHintTextColor(Color.LTGRAY);
			_ipPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
	}

	@Override
	public boolean IsProtected() {
		return false;
	}

}
