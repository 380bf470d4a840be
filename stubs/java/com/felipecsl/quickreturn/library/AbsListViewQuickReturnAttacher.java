/*
 * Stand-in for the QuickReturn library (not served in any version); see README.md.
 * Slides the target bar with the list's scrolling, sizes the QuickReturnAdapter's first row to the
 * bar so that no row hides beneath it, and hands item clicks on with that row left out.
 */
package com.felipecsl.quickreturn.library;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.felipecsl.quickreturn.library.widget.QuickReturnAdapter;

public class AbsListViewQuickReturnAttacher extends QuickReturnAttacher implements AbsListView.OnScrollListener {
    private final AbsListView mListView;
    private View mTargetView;
    private int mLastFirstItem;
    private int mLastTop;

    public AbsListViewQuickReturnAttacher(AbsListView listView) {
        mListView = listView;
        listView.setOnScrollListener(this);
    }

    /**
     * The position argument is never read here, so the bar always slides up off the top edge of
     * the list. The QuickReturn library uses this argument to place the bar at either the top or
     * the bottom.
     */
    @Override
    public void addTargetView(View targetView, int position) {
        mTargetView = targetView;
        int height = targetView.getHeight();
        if (height == 0) {
            targetView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            height = targetView.getMeasuredHeight();
        }
        ListAdapter adapter = mListView.getAdapter();
        while (adapter instanceof WrapperListAdapter && !(adapter instanceof QuickReturnAdapter)) {
            adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        }
        if (adapter instanceof QuickReturnAdapter) {
            ((QuickReturnAdapter) adapter).setTargetViewHeight(height);
        }
    }

    public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(parent, view, position - 1, id);
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = view.getChildAt(0);
        if (first == null || mTargetView == null) {
            return;
        }
        int top = first.getTop();
        boolean down = firstVisibleItem > mLastFirstItem || (firstVisibleItem == mLastFirstItem && top < mLastTop);
        boolean up = firstVisibleItem < mLastFirstItem || (firstVisibleItem == mLastFirstItem && top > mLastTop);
        if (down) {
            mTargetView.animate().translationY(-mTargetView.getHeight());
        } else if (up) {
            mTargetView.animate().translationY(0);
        }
        mLastFirstItem = firstVisibleItem;
        mLastTop = top;
    }
}
