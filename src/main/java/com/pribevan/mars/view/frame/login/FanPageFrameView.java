/*
 * Builds the fan-page screen of the login flow: the app icon, the player ID with a copy button,
 * the current account (guest or last login platform) and a scrollable list of the enabled fan-page
 * platforms. The constructor wires everything once and then calls DoVisible. DoAfterVisible and
 * DoUpdate both route to FrameUpdate, which refreshes the account header and redraws the list.
 * Tapping a row opens that platform's URL from MarsDefines in a titled page. The scroll listener
 * keeps the down arrow in step with whether more rows lie below.
 */
package com.pribevan.mars.view.frame.login;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.view.frame.base.LoginFrameViewBase;
import com.pribevan.mars.view.rview.UJFanPageItemAdapter;
import com.pribevan.mars.view.rview.base.UJRViewAdapterBase;
import com.pribevan.mars.view.rview.base.UJRViewHolder;
import com.pribevan.mars.view.rview.base.UJRViewItemDivider;
import com.pribevan.mars.view.rview.delegate.FanPageItemDelegate;
import com.pribevan.mars.view.rview.singledata.SingleFanPageItem;
import com.pribevan.mars.view.rview.singledata.SingleUserCenterItem;

import java.util.ArrayList;
import java.util.List;

public class FanPageFrameView extends LoginFrameViewBase {
	/**
	 * Header views that FrameUpdate refreshes each time the frame is shown or updated.
	 */
	private ImageView _imgUser = null;
	private TextView _textUserName = null;

	private TextView _textWarningBar = null;

	private ImageView _imgDown = null;
	/**
	 * Created in the constructor. The click handler reads items from it, and FrameUpdate redraws
	 * it only when it holds rows.
	 */
	private UJFanPageItemAdapter _myFanPageItemAdapter = null;

	View.OnClickListener _listenBtnCopyAccount = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The player ID is read at click time, so the copy reflects the current login. The
			// localized text_copy_account string is passed along with it.
			UjTools.CopyToClipboard("", LoginMgr.Instance().GetPlayerID(), UjTools.GetStringResource("text_copy_account"));
		}
	};

	private UJRViewAdapterBase.OnItemClickListener onClickRecyclerView = new UJRViewAdapterBase.OnItemClickListener() {
		@Override
		public void onItemClick(View view, UJRViewHolder holder, int position) {
			// Ignores positions at or past the end, such as a click delivered for a row that no
			// longer exists.
			if (position >= _myFanPageItemAdapter.getItemCount()) {
				return;
			}
			// Naver Cafe and Facebook open their fan page URL
			switch (_myFanPageItemAdapter.getItem(position).menuType) {
				// Both platform cases build the same title from the user-center fan-page entry.
				// They differ only in the key used to look up the URL in the fan-page menu map.
				// Any other menu type does nothing.
				case MarsDefines.FANS_PAGE_PLATFORM.NAVERCAFE: {
					final String strTitle = new SingleUserCenterItem(MarsDefines.UserMenu.FAN_PAGE).getMenuTitle();
					MarsPlatform.OpenURL(MarsDefines.GetFanPageMenuList().get(MarsDefines.FANS_PAGE_PLATFORM.NAVERCAFE), true, strTitle);
					break;
				}
				case MarsDefines.FANS_PAGE_PLATFORM.FACEBOOK: {
					final String strTitle = new SingleUserCenterItem(MarsDefines.UserMenu.FAN_PAGE).getMenuTitle();
					MarsPlatform.OpenURL(MarsDefines.GetFanPageMenuList().get(MarsDefines.FANS_PAGE_PLATFORM.FACEBOOK), true, strTitle);
					break;
				}
				default: {
					break;
				}
			}
		}
	};


	public FanPageFrameView(Object[] param) {
		super("view_fanpage", param);

		SetRootTitleText(UjTools.GetStringResource("title_fan_page"));

		_imgUser = (ImageView) GetComponent("imgUser");
		_textUserName = (TextView) GetComponent("textUserName");

		_textWarningBar = (TextView) GetComponent("textWarningBar");

		_imgDown = (ImageView) GetComponent("imgDown");
		_imgUser.setBackgroundColor(Color.TRANSPARENT);

		// Looking up the app's own icon by package name throws NameNotFoundException only if the
		// package is unknown. In that case the stack trace is printed, imgAppIcon is left
		// unchanged, and construction continues.
		try {
			Drawable drawable = MarsMain.Instance().GetContext().getPackageManager().
					getApplicationIcon(MarsMain.Instance().GetContext().getPackageName());
			((ImageView) GetComponent("imgAppIcon")).setImageDrawable(drawable);

			// Only logs the platform's default activity icon; nothing from it is displayed.
			Drawable s = MarsMain.Instance().GetContext().getPackageManager().getDefaultActivityIcon();
			UjLog.LogInfo(MarsMain.Instance().GetContext().getPackageName() + " icon: " + s.getCurrent().toString());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		setTextViewWithString("textAccountValue", LoginMgr.Instance().GetPlayerID());
		setButtonOnClickListener("btnCopyAccount", _listenBtnCopyAccount);

		List<SingleFanPageItem> singleFanPageItemList = new ArrayList<>();

		// Keeps the enabled indices from 0 to MAX_FANPAGE_NUM-1 in index order. For example, if
		// only indices 0 and 2 are enabled, the list holds two items in that order.
		for (int i = 0; i < MarsDefines.FANS_PAGE_PLATFORM.MAX_FANPAGE_NUM; i++) {
			if (!MarsDefines.IsEnabeldInFanPageMenu(i)) {
				continue;
			}
			singleFanPageItemList.add(new SingleFanPageItem(i));
		}

		RecyclerView rViewFanPageList = (RecyclerView) GetComponent("list_menu");

		_myFanPageItemAdapter = new UJFanPageItemAdapter(MarsMain.Instance().GetContext(), singleFanPageItemList);
		_myFanPageItemAdapter.addItemViewDelegate(new FanPageItemDelegate());
		_myFanPageItemAdapter.setOnItemClickListener(onClickRecyclerView);
		_myFanPageItemAdapter.setRecyclerView(rViewFanPageList);

		if (UjTools.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			_myFanPageItemAdapter.setItemHeightPercent(0.30f);
		} else {
			_myFanPageItemAdapter.setItemHeightPercent(0.16f);
		}

		rViewFanPageList.addItemDecoration(new UJRViewItemDivider(MarsMain.Instance().GetContext()));
		rViewFanPageList.setAdapter(_myFanPageItemAdapter);

		rViewFanPageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// canScrollVertically(1) is true while rows remain below the viewport, so the
				// arrow shows only when there is more to scroll to. It is recomputed on every
				// scroll event.
				_imgDown.setVisibility((recyclerView.canScrollVertically(1)) ? View.VISIBLE : View.INVISIBLE);
			}
		});

		// Shown last, after every view, adapter and listener is in place.
		DoVisible();
	}

	@Override
	protected void DoUpdate(Object[] param) {
		FrameUpdate();
	}

	@Override
	public void DoAfterVisible() {
		this.FrameUpdate();
	}

	/**
	 * LoginMgr is read on each call, so the header always matches the current binding state.
	 */
	private void FrameUpdate() {
		UjLog.LogDebug(" DoUpdate");

		// An account bound to no platform is shown as a guest, with the warning bar visible.
		// Otherwise the last login platform supplies the name and icon, and GONE removes the bar
		// from the layout.
		if (!LoginMgr.Instance().IsBindAnyPlatform()) {
			_imgUser.setImageDrawable(UjTools.GetImageResource("butn_15_01"));
			_textUserName.setText(UjTools.GetStringResource("text_guest"));
			_textWarningBar.setVisibility(View.VISIBLE);
		} else {
			int lastPlatformType = LoginMgr.Instance().GetLastLoginPlatformType();
			String platformName = LoginMgr.Instance().getPlatformDisplayName(lastPlatformType);

			_textUserName.setText(platformName);
			String platformIconName = SingleFanPageItem.getPlatformIconName(lastPlatformType);
			_imgUser.setImageDrawable(UjTools.GetImageResource(platformIconName));

			_textWarningBar.setVisibility(View.GONE);
		}

		// Rebinds every row. Skipped when the adapter is missing or empty.
		if (_myFanPageItemAdapter != null && _myFanPageItemAdapter.getItemCount() > 0) {
			_myFanPageItemAdapter.notifyDataSetChanged();
		}
	}
}
