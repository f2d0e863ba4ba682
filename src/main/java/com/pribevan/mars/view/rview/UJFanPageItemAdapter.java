/*
 * Shows a list of SingleFanPageItem entries through the base adapter with one registered
 * FanPageItemDelegate, which accepts every item, so each row uses the same fan-page layout.
 */
package com.pribevan.mars.view.rview;

import android.content.Context;

import com.pribevan.mars.view.rview.base.UJRViewAdapterBase;
import com.pribevan.mars.view.rview.delegate.FanPageItemDelegate;
import com.pribevan.mars.view.rview.singledata.SingleFanPageItem;

import java.util.List;

public class UJFanPageItemAdapter extends UJRViewAdapterBase<SingleFanPageItem> {
    public UJFanPageItemAdapter(Context context, List<SingleFanPageItem> datas) {
        super(context, datas);
        addItemViewDelegate(new FanPageItemDelegate());
    }
}
