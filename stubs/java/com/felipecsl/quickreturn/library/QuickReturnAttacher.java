/*
 * Stand-in for the QuickReturn library (not served in any version); see README.md.
 * A header bar laid over a list slides away while the list scrolls down and comes back when it
 * scrolls up.
 */
package com.felipecsl.quickreturn.library;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public abstract class QuickReturnAttacher {

    public static QuickReturnAttacher forView(ViewGroup viewGroup) {
        if (viewGroup instanceof AbsListView) {
            return new AbsListViewQuickReturnAttacher((AbsListView) viewGroup);
        }
        throw new UnsupportedOperationException("No quick return for " + viewGroup.getClass().getName());
    }

    /**
     * Makes targetView the bar that slides with scrolling; it is laid over the top of the list.
     */
    public abstract void addTargetView(View targetView, int position);
}
