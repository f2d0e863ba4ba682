/*
 * Finds an item's child views by id name, resolved through UjTools.GetResourceId("id", name) on
 * every call. Each setter returns the holder, so calls can be chained, as PlatformItemDelegate
 * does. The named view must be a TextView or ImageView, as the cast requires.
 */
package com.pribevan.mars.view.rview.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribevan.mars.core.common.utils.UjTools;

/**
 * An item view whose children are set by id name.
 */
public class UJRViewHolder extends RecyclerView.ViewHolder {
    public UJRViewHolder(View itemView) {
        super(itemView);
    }

    public UJRViewHolder setText(String idName, String text) {
        ((TextView) itemView.findViewById(UjTools.GetResourceId("id", idName))).setText(text);
        return this;
    }

    public UJRViewHolder setImageResource(String idName, int resId) {
        ((ImageView) itemView.findViewById(UjTools.GetResourceId("id", idName))).setImageResource(resId);
        return this;
    }
}
