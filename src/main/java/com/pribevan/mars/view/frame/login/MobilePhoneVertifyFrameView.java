/*
 * Lets the user bind a phone number with an SMS code: pick an area code, type a number, request a
 * code, then submit it. All verification state lives in the TelephoneVerifyPlatform singleton.
 * UpdateUI reads that state and turns it into button states, a status line and a per-second
 * countdown label. The constructor builds the widgets and installs the static
 * TelephoneVerify.Callback, whose events re-run UpdateUI or show toasts. Results returned directly
 * by the platform calls appear as toasts, while bind success or failure arrives only through the
 * callback.
 */
package com.pribevan.mars.view.frame.login;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pribevan.mars.TelephoneVerify.TelephoneVerify;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UJSpannableBuilder;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.platform.TelephoneVerifyPlatform;
import com.pribevan.mars.view.ViewMgr;
import com.pribevan.mars.view.frame.base.LoginFrameViewBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MobilePhoneVertifyFrameView extends LoginFrameViewBase
{
    private Spinner _spinnerAreaCode;
    private Button _btnGetVertifyCode;
    private EditText _ipPhoneNumber;
    private final int MAX_COUNTDOWN_TIME = 600;
    private SpannableStringBuilder _countdownSpanBulder = new SpannableStringBuilder();
    /**
     * The single countdown that drives the get-code label. UpdateUI cancels it before creating a
     * new one, and DoDestroy cancels it so no tick touches the views after the frame is gone.
     */
    private CountDownTimer _countDowntimer = null;
    /**
     * Full text of the selected spinner item. Only _spinnerSelectListener writes it, so it stays
     * empty until a selection event arrives.
     */
    private String _curAreaCodeString = "";

    public MobilePhoneVertifyFrameView(Object[] str_param) {
        super("view_mobile_phone_vertify", str_param);
        SetRootTitleText(UjTools.GetStringResource("title_phone_vertify"));

        this._btnPhoneVerfiySend = (Button)GetComponent("btnPhoneVerfiySend");
        // The listener fields are instance initializers, which run after super() returns and
        // before this body, so they are already set here.
        this._btnPhoneVerfiySend.setOnClickListener(this._listenBtnSend);
        // Stays disabled until UpdateUI sees a code waiting to be verified.
        this._btnPhoneVerfiySend.setEnabled(false);

        this._btnGetVertifyCode = (Button)GetComponent("btnGetVertifyCode");
        this._btnGetVertifyCode.setOnClickListener(this._listenBtnGetVertifyCode);
        this._btnGetVertifyCode.setEnabled(true);

        this._ipPhoneNumber = (EditText) GetComponent("ipPhoneNumber");
        this._ipPhoneNumber.setHintTextColor(Color.LTGRAY);

        this._ipVerifyCode = (EditText) GetComponent("ipVerifyCode");
        this._ipVerifyCode.setHintTextColor(Color.LTGRAY);

        this._textMsgTime = (TextView) GetComponent("textMsgTime");
        SpannableStringBuilder ssBulder = new SpannableStringBuilder();
        ssBulder.append(UJSpannableBuilder.appendText(UjTools.GetStringResource("verify_code_request_msg"), false, Color.parseColor("#bbbbbb")));
        // The status line is the request message followed by the remaining number of code
        // requests, drawn in the msdk_yo colour.
        ssBulder.append(UJSpannableBuilder.appendText(String.valueOf(TelephoneVerifyPlatform.Instance().GetBindCodeRemainingCount()), true, UjTools.GetColorResource("msdk_yo")));
        this._textMsgTime.setText( ssBulder );

        this._spinnerAreaCode = (Spinner) GetComponent("spinner_Areacode");
        String[] spItems = UjTools.GetStringArrayResource("area_code");
        // In Korean only entry 3 (Korea) is offered; for every other language entry 3 is dropped.
        // Either branch needs the area_code array to hold at least four entries.
        if (UjTools.GetSDKLanguage() == UjTools.LANGUAGE_KOREAN)
        {
            if( spItems != null ) {
                spItems = new String[]{spItems[3]};
            }
        }
        else
        {
            if( spItems != null ) {
                // Arrays.asList returns a fixed-size list whose remove throws
                // UnsupportedOperationException, so it is first copied into an ArrayList.
                // remove(3) takes an int, so it removes by index, not by value.
                List<String> list = new ArrayList<String>(Arrays.asList(spItems));
                list.remove(3);
                String[] result = new String[list.size()];
                for( int i = 0; i < list.size(); i++ )
                {
                    result[i] = list.get(i);
                }
                spItems = result;
            }
        }

        // A null resource array produces an empty adapter instead of a crash.
        ArrayAdapter<String> areaCodes = new ArrayAdapter<String>(MarsMain.Instance().GetContext(),android.R.layout.simple_spinner_item, spItems != null ? spItems : new String[0 ]){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                // No separate drop-down resource is set, so each row is built from
                // simple_spinner_item, whose root is a TextView; that is why the cast holds.
                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;
                mTextView.setTextColor(Color.BLACK);//更改文字颜色
                mTextView.setGravity(Gravity.CENTER);
                return mView;
            }
            @Override
            public boolean isEnabled(int position)
            {
                return true;
            }
        };
        this._spinnerAreaCode.setAdapter(areaCodes);
        this._spinnerAreaCode.setOnItemSelectedListener(this._spinnerSelectListener);
        this._spinnerAreaCode.setGravity(Gravity.CENTER);
        // The spinner is disabled when there is zero or one choice, as in the Korean case.
        this._spinnerAreaCode.setEnabled( spItems != null && spItems.length > 1);

        // Assigns the static callback, replacing whatever frame registered before, so platform
        // events reach the most recently built instance.
        RegisterCallback();
        DoVisible();
    }

    private Button _btnPhoneVerfiySend;
    private EditText _ipVerifyCode;
    private TextView _textMsgTime;

    private View.OnClickListener _listenBtnSend = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            String code = _ipVerifyCode.getText().toString();
            // An empty code is ignored without any message.
            if (code.equals(""))
                return;

            int result = TelephoneVerifyPlatform.Instance().DoTelephoneBind(code);
            switch (result)
            {
                // Only an expired code is reported here. Success and failure of the bind arrive
                // through the callbacks registered in RegisterCallback.
                case TelephoneVerifyPlatform.RESULT_CODE_EXPIRED:
                {
                    UjTools.SafeToast(UjTools.GetStringResource("phone_verify_code_time_expired"));
                }
                break;
            }
        }
    };

    private View.OnClickListener _listenBtnGetVertifyCode = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Keeps only digits, commas and plus signs, so an item such as "+82(Korea)" becomes
            // "+82". That prefix is joined to the typed number with no separator, e.g.
            // "+821012345678".
            String strAreaCode = _curAreaCodeString.replaceAll("[^0-9,+]", "");
            String strPhoneNumber = _ipPhoneNumber.getText().toString();
            // Checked before calling the platform so a pending code is not requested again.
            // RESULT_CODE_RUNNING below shows the same toast.
            if( TelephoneVerifyPlatform.Instance().IsWaitToVerify() )
            {
                UjTools.SafeToast(UjTools.GetStringResource("phone_verify_code_is_running"));
                return;
            }

            UjLog.LogDebug("StartTelephoneBind : " + strAreaCode + strPhoneNumber);
            int result = TelephoneVerifyPlatform.Instance().StartTelephoneBind(strAreaCode + strPhoneNumber);
            // Results not listed here show nothing; progress is reported through the registered
            // callback instead.
            switch( result )
            {
                case TelephoneVerifyPlatform.RESULT_FORMAT_ERROR:
                {
                    UjTools.SafeToast(UjTools.GetStringResource("phone_verify_format_prompt"));
                }
                break;
                case TelephoneVerifyPlatform.RESULT_CODE_EXPIRED:
                {
                    UjTools.SafeToast(UjTools.GetStringResource("phone_verify_code_time_expired"));
                }
                break;
                case TelephoneVerifyPlatform.RESULT_NUMBER_REPEAT:
                {
                    UjTools.SafeToast(UjTools.GetStringResource("phone_verify_number_repeat_prompt"));
                }
                break;
                case TelephoneVerifyPlatform.RESULT_LOCKED:
                {
                    UjTools.SafeToast(UjTools.GetStringResource("phone_verify_locked"));
                }
                break;
                case TelephoneVerifyPlatform.RESULT_CODE_RUNNING:
                {
                    UjTools.SafeToast(UjTools.GetStringResource("phone_verify_code_is_running"));
                }
                break;
            }
        }
    };

    private AdapterView.OnItemSelectedListener _spinnerSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            TextView selectText = (TextView) view;
            selectText.setTextColor(Color.BLACK);
            // Read from the adapter, so the stored value keeps the full item text even though the
            // visible label is shortened below.
            _curAreaCodeString = (String) parent.getItemAtPosition(position);

            String s = selectText.getText().toString();
            // Shows only the part before the first "(", so "+82(Korea)" displays as "+82". Text
            // with no "(" is shown unchanged.
            String[] sarr = s.split("\\(");
            selectText.setText(sarr[0]);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    };

    @Override
    public void DoAfterVisible() {
        // Both inputs are cleared every time the frame is shown, and the controls are then synced
        // to the platform state.
        _ipVerifyCode.setText("");
        _ipPhoneNumber.setText("");

        UpdateUI();
    }

    @Override
    public void DoDestroy() {
        // Stops further ticks once the frame is destroyed.
        if(_countDowntimer != null )
        {
            _countDowntimer.cancel();
        }
    }

    /**
     * Rebuilds the status line and the button states from the platform. With no requests left,
     * both buttons are disabled and the method returns before any countdown handling. The locked
     * state only changes the message and still falls through to the waiting check.
     */
    private void UpdateUI()
    {
        if( TelephoneVerifyPlatform.Instance().GetBindCodeRemainingCount() <= 0 )
        {
            this._textMsgTime.setText(UJSpannableBuilder.appendText(UjTools.GetStringResource("phone_verify_day_locked"), false, Color.parseColor("#bbbbbb")));
            this._btnGetVertifyCode.setEnabled(false);
            this._btnPhoneVerfiySend.setEnabled(false);

            return;
        }
        else if( TelephoneVerifyPlatform.Instance().IsLocked() )
        {
            this._textMsgTime.setText(UJSpannableBuilder.appendText(UjTools.GetStringResource("phone_verify_locked"), false, UjTools.GetColorResource("msdk_yo")));
        }
        else
        {
            SpannableStringBuilder ssBulder = new SpannableStringBuilder();
            ssBulder.append(UJSpannableBuilder.appendText(UjTools.GetStringResource("verify_code_request_msg"), false, Color.parseColor("#bbbbbb")));
            ssBulder.append(UJSpannableBuilder.appendText(String.valueOf(TelephoneVerifyPlatform.Instance().GetBindCodeRemainingCount()), true, UjTools.GetColorResource("msdk_yo")));
            this._textMsgTime.setText( ssBulder );
        }

        // Seconds until the pending code expires. The label shows this value with an "s" suffix,
        // and the timer converts it to milliseconds.
        long leftTime = TelephoneVerifyPlatform.Instance().GetVerifyCodeExpiryTime();
        if (TelephoneVerifyPlatform.Instance().IsWaitToVerify()) {
            this._btnGetVertifyCode.setEnabled(false);
            this._btnPhoneVerfiySend.setEnabled(true);

            // If the platform is waiting but leftTime is zero or less, no timer starts and the
            // button keeps its previous label.
            if( leftTime > 0 )
            {
                this._btnGetVertifyCode.setText(String.format(Locale.getDefault(), "%ds", leftTime));
                this._btnGetVertifyCode.setEnabled(false);
                // Cancelled first so two timers never write to the same label.
                if( _countDowntimer != null )
                    _countDowntimer.cancel();

                // Runs for leftTime seconds plus 500 ms with one-second ticks; for example,
                // leftTime 60 gives 60500 ms. Each tick shows the platform's own remaining time
                // rather than millisUntilFinished. onFinish calls UpdateUI again, which resets the
                // buttons if the platform no longer waits, or starts a fresh timer if time
                // remains.
                _countDowntimer = new CountDownTimer((leftTime * 1000 + 500), 1000) {
                    public void onTick(long millisUntilFinished) {
                        _btnGetVertifyCode.setText(String.format(Locale.getDefault(), "%ds", TelephoneVerifyPlatform.Instance().GetVerifyCodeExpiryTime()));
                    }

                    public void onFinish() {
                        _btnGetVertifyCode.setText(String.format(Locale.getDefault(), "%ds", TelephoneVerifyPlatform.Instance().GetVerifyCodeExpiryTime()));
                        UpdateUI();
                    }
                };
                _countDowntimer.start();
            }
        } else {
            // No code is pending, so only requesting a new code is possible.
            this._btnPhoneVerfiySend.setEnabled(false);
            this._btnGetVertifyCode.setEnabled(true);
            this._btnGetVertifyCode.setText(UjTools.GetStringResource("phone_vertify_code"));
        }
    }

    private void RegisterCallback()
    {
        // Each event either refreshes the frame through UpdateUI or shows a toast; none of these
        // handlers calls back into the platform to change its state.
        TelephoneVerify.Callback = new TelephoneVerify.MessageProcess() {
            @Override
            public void doTVEventStatusUpdated() {
                UpdateUI();
            }

            @Override
            public void doTVEventPhoneNumberRepeat() {
                UjTools.SafeToast(UjTools.GetStringResource("phone_verify_number_repeat_prompt"));
            }

            @Override
            public void doTVEventRequestVerifyCodeFailed() {
                UjTools.SafeToast(UjTools.GetStringResource("phone_verify_send_message_failed_prompt"));
            }

            @Override
            public void doTVEventVerifyCodeReady() {
                UpdateUI();
            }

            @Override
            public void doTVEventEventBindSucceeded() {
                UjTools.SafeToast(UjTools.GetStringResource("phone_verify_success"));
                // After a successful bind, the frame returns to the previous frame if one exists;
                // otherwise it closes every frame.
                if( ViewMgr.Instance().ContainsPreviousFrames() )
                {
                    ViewMgr.Instance().BackToPreviousFrame();
                }
                else
                {
                    ViewMgr.Instance().SendMessageToViewMgr(ViewMgr.MSG_CLOSE_ALL_FRAMES, null);
                }
            }

            @Override
            public void doTVEventBindFailed() {
                UjTools.SafeToast(UjTools.GetStringResource("phone_verify_check_failed_prompt"));
            }
        };
    }
}
