/*
 * A RecyclerView adapter that hands each item to a delegate from an ordered list. getItemViewType
 * returns a delegate's index, onCreateViewHolder inflates that delegate's layout and can size the
 * item, and onBindViewHolder lets the holder's delegate fill it in. Clicks on an item go to the
 * optional listener. At least one delegate must be added before items are shown, because view type
 * 0 is read from _delegates.
 */
package com.pribevan.mars.view.rview.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter whose item views come from delegates: an item takes the first delegate that is
 * for it. Items may be sized as a share of the list's width or height.
 */
public class UJRViewAdapterBase<T> extends RecyclerView.Adapter<UJRViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(View view, UJRViewHolder holder, int position);
    }

    protected Context _context;
    /**
     * The list is kept as passed in, so changes made to it later are what getItemCount and binding
     * read.
     */
    protected List<T> _datas;
    /**
     * The order in which delegates are added decides both matching priority and view-type numbers.
     */
    private final List<UJRViewItemDelegateBase<T>> _delegates = new ArrayList<>();
    /**
     * While this is null, clicks on items do nothing.
     */
    private OnItemClickListener _onItemClickListener = null;
    private RecyclerView _recyclerView = null;
    /**
     * 0 or less keeps the size the item layout itself gives.
     */
    private float _itemWidthPercent = 0;
    private float _itemHeightPercent = 0;

    public UJRViewAdapterBase(Context context, List<T> datas) {
        _context = context;
        _datas = datas;
    }

    public UJRViewAdapterBase<T> addItemViewDelegate(UJRViewItemDelegateBase<T> delegate) {
        _delegates.add(delegate);
        return this;
    }

    public T getItem(int position) {
        return _datas.get(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        _onItemClickListener = listener;
    }

    public void setItemWidthPercent(float percent) {
        _itemWidthPercent = percent;
    }

    public void setItemHeightPercent(float percent) {
        _itemHeightPercent = percent;
    }

    /**
     * The list whose size the item percentages are of; without it, the list the items are in.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        _recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return _datas.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The first matching delegate wins. For example, with delegates [A, B], an item that A
        // rejects and B accepts gets type 1.
        for (int i = 0; i < _delegates.size(); i++) {
            if (_delegates.get(i).isForViewType(_datas.get(position), position))
                return i;
        }
        // If no delegate matches, type 0 is used, so the first delegate builds the item anyway.
        return 0;
    }

    @Override
    public UJRViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        UJRViewItemDelegateBase<T> delegate = _delegates.get(viewType);
        View itemView = LayoutInflater.from(_context).inflate(delegate.getItemViewLayoutId(), parent, false);
        // Sizes items against the list set through setRecyclerView when there is one, and
        // otherwise against the parent they are inflated into.
        View list = _recyclerView != null ? _recyclerView : parent;
        // For example, with a width of 1080 px and 0.25, the item is 270 px wide. A list that is
        // not laid out yet (width 0) leaves the layout's own width.
        if (_itemWidthPercent > 0 && list.getWidth() > 0)
            itemView.getLayoutParams().width = (int) (list.getWidth() * _itemWidthPercent);
        if (_itemHeightPercent > 0 && list.getHeight() > 0)
            itemView.getLayoutParams().height = (int) (list.getHeight() * _itemHeightPercent);
        UJRViewHolder holder = new UJRViewHolder(itemView);
        // No item is bound yet, so the delegate receives NO_POSITION.
        delegate.onViewHolderCreated(parent, holder, RecyclerView.NO_POSITION);
        return holder;
    }

    @Override
    public void onBindViewHolder(final UJRViewHolder holder, int position) {
        // The delegate is chosen by the holder's view type, so the same delegate that created the
        // view fills it.
        _delegates.get(holder.getItemViewType()).fillItem(holder, _datas.get(position), position);
        // Each bind sets a new listener. The position is read when the click happens, so an item
        // that moved since binding reports its current place.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_onItemClickListener != null)
                    _onItemClickListener.onItemClick(v, holder, holder.getAdapterPosition());
            }
        });
    }
}
