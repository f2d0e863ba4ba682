package com.pribevan.mars.view.rview.base;

import android.view.ViewGroup;

/**
 * Makes the item views of one kind of item.
 */
public interface UJRViewItemDelegateBase<T> {
    int getItemViewLayoutId();

    boolean isForViewType(T item, int position);

    void fillItem(UJRViewHolder holder, T item, int position);

    void onViewHolderCreated(ViewGroup parentView, UJRViewHolder holder, int position);
}
