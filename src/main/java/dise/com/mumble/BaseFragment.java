/*
 * Base fragment giving subclasses a listener field and a flag that callers set and read to mark
 * whether a child is showing.
 */
package dise.com.mumble;

import android.support.v4.app.Fragment;

import dise.com.mumble.Interfaces.PageFragmentListener;

public class BaseFragment extends Fragment {
	protected PageFragmentListener mListener;
    private boolean mShowingChild;

    public boolean isShowingChild() {
        return mShowingChild;
    }

    public void setShowingChild(boolean showingChild) {
        mShowingChild = showingChild;
    }
    

}
