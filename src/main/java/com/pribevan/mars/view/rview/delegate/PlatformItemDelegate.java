/*
 * Handles every SinglePlatformItem, because isForViewType always returns true, and inflates each
 * row from the "view_platform_item" layout. fillItem sets the textPlatformName text to the
 * platform's display name and the imgPlatformIcon image to the drawable named by the item. No
 * setup happens when the holder is created.
 */
package com.pribevan.mars.view.rview.delegate;

import android.view.ViewGroup;

import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.view.rview.base.UJRViewHolder;
import com.pribevan.mars.view.rview.base.UJRViewItemDelegateBase;
import com.pribevan.mars.view.rview.singledata.SinglePlatformItem;

public class PlatformItemDelegate implements UJRViewItemDelegateBase<SinglePlatformItem> {
    @Override
    public int getItemViewLayoutId() {
        return UjTools.GetResourceId("layout", "view_platform_item");
    }

    @Override
    public boolean isForViewType(SinglePlatformItem item, int position) {
        return true;
    }

    @Override
    public void fillItem(UJRViewHolder holder, SinglePlatformItem item, int position) {
        // The icon is looked up by drawable name, so the name returned by getPlatformSamllIconName
        // must exist as a drawable resource.
        holder.setText("textPlatformName", item.getPlatformName())
                .setImageResource("imgPlatformIcon", UjTools.GetResourceId("drawable", item.getPlatformSamllIconName()));
    }

    @Override
    public void onViewHolderCreated(ViewGroup parentView, UJRViewHolder holder, int position) {

    }
}
