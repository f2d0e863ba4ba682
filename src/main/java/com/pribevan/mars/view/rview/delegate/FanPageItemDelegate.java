/*
 * Renders one fan-page menu row: the layout is found by resource name, and the row's title and
 * icon both come from the item's menuType through SingleFanPageItem's static lookups.
 */
package com.pribevan.mars.view.rview.delegate;

import android.view.ViewGroup;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.view.rview.base.UJRViewHolder;
import com.pribevan.mars.view.rview.base.UJRViewItemDelegateBase;
import com.pribevan.mars.view.rview.singledata.SingleFanPageItem;

public class FanPageItemDelegate implements UJRViewItemDelegateBase<SingleFanPageItem> {

    @Override
    public int getItemViewLayoutId() {
        // Resolved by name on every call through the shared MarsMain context; Android's
        // getIdentifier returns 0 when no layout has that name.
        return MarsMain.Instance().GetContext().getResources().getIdentifier("view_fanpage_menu_item", "layout", MarsMain.Instance().GetContext().getPackageName());
    }

    @Override
    public boolean isForViewType(SingleFanPageItem item, int position) {
        // Claims every item at every position, whatever its menuType.
        return true;
    }

    @Override
    public void fillItem(UJRViewHolder holder, SingleFanPageItem item, int position) {
        // Title and icon both come from menuType; fan pages other than Naver Cafe and
        // Facebook get an empty title and an empty icon name.
        holder.setText("textItemName", SingleFanPageItem.getMenuTitle(item.menuType))
                .setImageResource("imgIcon", UjTools.GetResourceId("drawable", SingleFanPageItem.getIconName(item.menuType)));
    }

    @Override
    public void onViewHolderCreated(ViewGroup parentView, UJRViewHolder holder, int position) {

    }
}
