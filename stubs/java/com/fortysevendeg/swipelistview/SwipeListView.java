// Stand-in for the SwipeListView library's list (com.fortysevendeg.swipelistview, not served by
// any registry): a ListView whose rows have a back view under a front view. The front view is
// the last child of the row layout (the one drawn on top). Open rows are kept by adapter
// position; an open row's front view is shifted left so that offsetLeft pixels of it stay on
// screen. A click on a closed row reports onClickFrontView, on an open row onClickBackView.
// There is no finger swiping: rows open and close through openAnimate / closeAnimate, and
// dismiss(position) removes a row through the listener's onDismiss.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.TreeSet;

public class SwipeListView extends ListView {

    /** Returned by onChangeSwipeMode to keep the list's own swipe mode. */
    public static final int SWIPE_MODE_DEFAULT = -1;
    /** The action reported by onStartOpen: the front view moves to reveal the back view. */
    public static final int SWIPE_ACTION_REVEAL = 0;

    private final TreeSet<Integer> mOpened = new TreeSet<>();
    private final int mTouchSlop;
    private SwipeListViewListener mListener;
    private float mOffsetLeft;
    private boolean mCloseAllItemsWhenMoveList = true;
    private float mDownY;
    private ListAdapter mObservedAdapter;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (mListener != null) mListener.onListChanged();
        }
    };

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListViewListener(SwipeListViewListener listener) {
        mListener = listener;
    }

    /**
     * How many pixels of an open row's front view stay on screen.
     */
    public void setOffsetLeft(float offsetLeft) {
        mOffsetLeft = offsetLeft;
        requestLayout();
    }

    public void setSwipeCloseAllItemsWhenMoveList(boolean closeAll) {
        mCloseAllItemsWhenMoveList = closeAll;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mObservedAdapter != null) {
            mObservedAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mOpened.clear();
        super.setAdapter(adapter);
        mObservedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }
    }

    public boolean isOpened(int position) {
        return mOpened.contains(position);
    }

    public void openAnimate(int position) {
        if (mOpened.contains(position)) return;
        if (mListener != null) mListener.onStartOpen(position, SWIPE_ACTION_REVEAL, false);
        mOpened.add(position);
        applyOffsets();
        if (mListener != null) mListener.onOpened(position, false);
    }

    public void closeAnimate(int position) {
        if (!mOpened.contains(position)) return;
        if (mListener != null) mListener.onStartClose(position, false);
        mOpened.remove(position);
        applyOffsets();
        if (mListener != null) mListener.onClosed(position, false);
    }

    public void closeOpenedItems() {
        for (Integer position : new ArrayList<>(mOpened)) {
            closeAnimate(position);
        }
    }

    /**
     * Removes a row: its open state goes, the open rows below it move up one place, and the
     * listener gets onDismiss with the position (the listener removes it from the adapter).
     */
    public void dismiss(int position) {
        TreeSet<Integer> shifted = new TreeSet<>();
        for (Integer opened : mOpened) {
            if (opened < position) shifted.add(opened);
            else if (opened > position) shifted.add(opened - 1);
        }
        mOpened.clear();
        mOpened.addAll(shifted);
        if (mListener != null) mListener.onDismiss(new int[]{position});
        applyOffsets();
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        int adapterPosition = position - getHeaderViewsCount();
        ListAdapter adapter = getAdapter();
        if (mListener != null && adapterPosition >= 0 && adapter != null
                && position < adapter.getCount() - getFooterViewsCount()) {
            if (mOpened.contains(adapterPosition)) {
                mListener.onClickBackView(adapterPosition);
            } else {
                mListener.onClickFrontView(adapterPosition);
            }
        }
        return super.performItemClick(view, position, id);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCloseAllItemsWhenMoveList && !mOpened.isEmpty()
                        && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                    closeOpenedItems();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        applyOffsets();
    }

    /** Shifts the front view of every visible open row, and resets the others. */
    private void applyOffsets() {
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            if (!(row instanceof ViewGroup) || ((ViewGroup) row).getChildCount() < 2) continue;
            ViewGroup group = (ViewGroup) row;
            View front = group.getChildAt(group.getChildCount() - 1);
            float shift = mOpened.contains(first + i) ? -(row.getWidth() - mOffsetLeft) : 0;
            front.setTranslationX(Math.min(0, shift));
        }
    }
}
