/*
 * Builds the main login screen: a quick-login button, a scrollable list of the other enabled login
 * platforms, and a link to the account-and-password screen. The constructor picks the quick-login
 * platform, builds the list without it, sizes items by orientation and calls DoVisible. Every
 * login request in this class passes through requestPlatformLogin. That method confirms and clears
 * existing login data first, then doPlatformLogin sets a progress message and starts the
 * platform-specific LoginMgr call.
 */
package com.pribevan.mars.view.frame.login;

import android.content.res.Configuration;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pribevan.mars.MarsDefine;
import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;
import com.pribevan.mars.view.ViewMgr;
import com.pribevan.mars.view.frame.base.LoginFrameViewBase;
import com.pribevan.mars.view.rview.UJAccountBindingItemAdapter;
import com.pribevan.mars.view.rview.base.UJRViewAdapterBase;
import com.pribevan.mars.view.rview.base.UJRViewHolder;
import com.pribevan.mars.view.rview.delegate.PlatformItemDelegate;
import com.pribevan.mars.view.rview.singledata.SinglePlatformItem;

import java.util.ArrayList;
import java.util.List;

public class MainFrameView extends LoginFrameViewBase {
	/**
	 * The platform on the quick-login button. setQuickLoginType sets it, and the list built in the
	 * constructor excludes it.
	 */
	private int _curQuickLoginType = MarsDefines.Platform.GOOGLE;
	private Button _btnLoginQuick = null;
	private Button _btnSwitchAccount = null;
	private AppCompatTextView _textLoginQuick = null;

	private UJAccountBindingItemAdapter _myAccountBindingItemAdapter = null;
	/**
	 * A field initializer runs after the super constructor returns and before the constructor
	 * body. This lookup therefore depends only on what the base constructor has already set up.
	 */
	private RecyclerView _list_user_menu = (RecyclerView) GetComponent("list_menu");

	/**
	 * The constructor looks up only the arrows for the current orientation; the others stay null.
	 */
	ImageView _imgLeft;
	ImageView _imgRight;
	ImageView _imgDown;

	private UJRViewAdapterBase.OnItemClickListener onClickRecyclerView = new UJRViewAdapterBase.OnItemClickListener() {
		@Override
		public void onItemClick(View view, UJRViewHolder holder, int position) {
			// Each row carries its platform ID, so a tap requests that platform's login.
			requestPlatformLogin(_myAccountBindingItemAdapter.getItem(position).platformID);
		}
	};

	View.OnClickListener _listenBtnOneClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			requestPlatformLogin(MarsDefines.Platform.ONECLICK);
		}
	};

	View.OnClickListener _listenBtnSwitchAccount = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ViewMgr.Instance().SwitchFrame(ViewMgr.FRAME_INPUT);
		}
	};

	public MainFrameView(Object[] param) {
		super("view_login_main", param);

		_textLoginQuick = (AppCompatTextView) GetComponent("textQuickLogin");
		_btnLoginQuick = (Button) GetComponent("btnQuickLogin");

		// Google Play is the quick login unless disabled, then one-click
		int quickLoginType = MarsDefines.Platform.GOOGLE;

		if (!MarsDefines.IsEnabeldPlatformList(quickLoginType)) {
			quickLoginType = MarsDefines.Platform.ONECLICK;
		}

		setQuickLoginType(quickLoginType);

		_btnSwitchAccount = (Button) GetComponent("btnSwitchAccount");
		_btnSwitchAccount.setOnClickListener(_listenBtnSwitchAccount);
		_btnSwitchAccount.setPaintFlags(_btnSwitchAccount.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		SetRootTitleText(UjTools.GetStringResource("main_title"));

		// Example: with GOOGLE and ONECLICK both enabled, GOOGLE is the quick type, ONECLICK goes
		// first, and the loop adds the other enabled platforms while skipping both. If GOOGLE is
		// disabled, ONECLICK becomes the quick type, the first check fails, and the loop skips it
		// too, so no platform appears twice.
		List<SinglePlatformItem> listPlatformType = new ArrayList<>();

		//oneclick first
		if (MarsDefines.IsEnabeldPlatformList(MarsDefines.Platform.ONECLICK)
				&& _curQuickLoginType != MarsDefines.Platform.ONECLICK) {
			listPlatformType.add(new SinglePlatformItem(MarsDefines.Platform.ONECLICK));
		}

		// The index order of the Platform constants sets the order of the remaining rows.
		for (int i = 0; i < MarsDefines.Platform.MAX_PLATFORM_NUM; i++) {
			if (i == _curQuickLoginType) {
				continue;
			}
			if (MarsDefines.IsEnabeldPlatformList(i) && i != MarsDefines.Platform.ONECLICK) {
				listPlatformType.add(new SinglePlatformItem(i));
			}
		}
		_myAccountBindingItemAdapter = new UJAccountBindingItemAdapter(MarsMain.Instance().GetContext(), listPlatformType);
		_myAccountBindingItemAdapter.addItemViewDelegate(new PlatformItemDelegate());

		// Landscape sizes items by a width fraction and uses left and right arrows; portrait uses
		// a height fraction and a down arrow. The scroll listener checks orientation the same way,
		// so it only touches the arrows fetched here.
		if (UjTools.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			_myAccountBindingItemAdapter.setItemWidthPercent(0.22f);
			_imgLeft = (ImageView) GetComponent("imgLeft");
			_imgRight = (ImageView) GetComponent("imgRight");
		} else {
			_myAccountBindingItemAdapter.setItemHeightPercent(0.6f);
			_imgDown = (ImageView) GetComponent("imgDown");
		}

		_myAccountBindingItemAdapter.setOnItemClickListener(onClickRecyclerView);
		_list_user_menu.setAdapter(_myAccountBindingItemAdapter);

		_list_user_menu.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				if (UjTools.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
					// canScrollHorizontally(1) and (-1) report whether content remains to the
					// right and to the left. Each arrow shows only while there is more in its
					// direction.
					_imgRight.setVisibility((recyclerView.canScrollHorizontally(1)) ? View.VISIBLE : View.INVISIBLE);
					_imgLeft.setVisibility((recyclerView.canScrollHorizontally(-1)) ? View.VISIBLE : View.INVISIBLE);
				} else {
					_imgDown.setVisibility((recyclerView.canScrollVertically(1)) ? View.VISIBLE : View.INVISIBLE);
				}
			}
		});

		DoVisible();
	}

	@Override
	public void DoAfterVisible() {
		// Back is offered only when saved login data exists and there is a previous frame to
		// return to.
		SetRootBtnBackVisibility(LoginMgr.Instance().HasInfoForLogin() && ViewMgr.Instance().ContainsPreviousFrames() ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void DoDestroy() {

	}

	@Override
	public void DoHide() {

	}

	/**
	 * Besides updating the field, this sets the button's icon and label from the platform and
	 * replaces the button's click listener.
	 */
	private void setQuickLoginType(final int type) {
		_curQuickLoginType = type;
		SinglePlatformItem singlePlatformItem = new SinglePlatformItem(type);

		_textLoginQuick.setCompoundDrawablesRelativeWithIntrinsicBounds(
				UjTools.GetImageResource(singlePlatformItem.getPlatformSamllIconName()), null, null, null);
		if (UjTools.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			// Negative padding pulls the icon toward the text, more so in portrait (-20) than in
			// landscape (-10).
			_textLoginQuick.setCompoundDrawablePadding(-10);
		} else {
			_textLoginQuick.setCompoundDrawablePadding(-20);
		}

		_textLoginQuick.setText(singlePlatformItem.getPlatformName());

		// Replaces any earlier listener. The button then logs in with the type captured by this
		// call.
		_btnLoginQuick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				requestPlatformLogin(type);
			}
		});
	}

	/**
	 * Without saved login data, the login starts at once. Otherwise a confirmation dialog runs it,
	 * but only after the data is cleared; Cancel changes nothing.
	 */
	private void requestPlatformLogin(final int platformType) {
		if (!LoginMgr.Instance().HasInfoForLogin()) {
			doPlatformLogin(platformType);
			return;
		}

		UjAlertDialog.Event event = new UjAlertDialog.Event() {
			@Override
			public void OnConfirm() {
				LoginMgr.Instance().ClearMarsInfoForLogin();
				// The saved data was just cleared, and DoAfterVisible ties the back button to that
				// data, so the button is hidden here as well.
				SetRootBtnBackVisibility(View.INVISIBLE);
				doPlatformLogin(platformType);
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
	}

	private void doPlatformLogin(final int platformType) {

		// Each supported platform sets the progress text and calls its LoginMgr entry. Facebook
		// chooses between two entries by the USE_PRIBEVAN_FACEBOOK flag. Any other type does
		// nothing.
		switch (platformType) {
			case MarsDefines.Platform.FACEBOOK:
				WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("GetingUserData"));
				if (MarsDefine.USE_PRIBEVAN_FACEBOOK) {
					LoginMgr.Instance().LoginByPribevanFacebook();
				} else {
					LoginMgr.Instance().LoginByFacebook();
				}
				break;
			case MarsDefines.Platform.ONECLICK:
				WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("GetingUserData"));
				LoginMgr.Instance().LoginByOneClickV2(109);
				break;

			case MarsDefines.Platform.GOOGLE: {
				WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("GetingUserData"));
				LoginMgr.Instance().LoginByGooglePlay();
				break;
			}
			default: {
				break;
			}
		}
	}

	@Override
	protected void DoUpdate(Object[] param) {

	}

	@Override
	public boolean IsProtected() {
		return false;
	}
}
