/*
 * Draws a light grey divider of _height pixels between the items of a vertical list.
 * getItemOffsets reserves that gap below every item. onDraw fills the gap under each visible child
 * except the last one, spanning the width between the list's left and right padding.
 */
package com.pribevan.mars.view.rview.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A line between the items of a vertical list.
 */
public class UJRViewItemDivider extends RecyclerView.ItemDecoration {
    private final Paint _paint = new Paint();
    private final int _height;

    public UJRViewItemDivider(Context context) {
        _paint.setColor(Color.LTGRAY);
        // One density-independent pixel rounded down, but never less than 1. For example, density
        // 2.75 gives 2 and density 0.75 gives 1.
        _height = Math.max(1, (int) context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, _height);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Stops before the last visible child, so no line is drawn under the bottom item, although
        // its gap is still reserved.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            canvas.drawRect(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(), child.getBottom() + _height, _paint);
        }
    }
}
