/*
 * Stand-in for the QuickReturn library (not served in any version); see README.md.
 * Wraps a list's adapter with one empty row first, as tall as the bar laid over the list.
 */
package com.felipecsl.quickreturn.library.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

public class QuickReturnAdapter extends BaseAdapter implements WrapperListAdapter {
    private final ListAdapter mWrapped;
    private int mTargetViewHeight;

    public QuickReturnAdapter(ListAdapter wrapped) {
        mWrapped = wrapped;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public void setTargetViewHeight(int height) {
        mTargetViewHeight = height;
        notifyDataSetChanged();
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mWrapped;
    }

    @Override
    public int getCount() {
        return mWrapped.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : mWrapped.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position == 0 ? -1 : mWrapped.getItemId(position - 1);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position != 0 && mWrapped.isEnabled(position - 1);
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? mWrapped.getViewTypeCount() : mWrapped.getItemViewType(position - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position != 0) {
            return mWrapped.getView(position - 1, convertView, parent);
        }
        View spacer = convertView != null ? convertView : new View(parent.getContext());
        spacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mTargetViewHeight));
        return spacer;
    }
}
