/*
 * Defines the tab containers that the pager holds. Each one inflates an empty tab_container
 * layout. Once it is both attached and shown to the user, it pushes its tab's root screen through
 * MyActivity.addFragments into its own child fragment manager, under its tab name. Tag and comment
 * screens opened from any screen in the tab arrive as PageFragmentListener calls and are pushed,
 * animated, onto that same child stack. The root alone is pushed without animation. The subclasses
 * differ only in the tab name and the root screen they return.
 */
package dise.com.mumble;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dise.com.mumble.Interfaces.PageFragmentListener;
import dise.com.mumble.util.Const;

/**
 * The three tabs' containers. Each puts its tab's root screen into its tabcontent frame and pushes
 * the screens opened from it onto its tab's own stack in MyActivity.
 */
public class Placeholders {

    public abstract static class TabFragment extends BaseFragment implements PageFragmentListener {
        /**
         * Guards pushRoot so that one instance pushes its root only once, however often the tab is
         * shown again.
         */
        private boolean mRootPushed;

        protected abstract String getTabName();

        protected abstract Fragment getRootFragment();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.tab_container, container, false);
        }

        /**
         * A tab's root screen is made when the tab is first shown, so that only the shown tab's
         * screen sets the action bar's title.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // A tab that is not shown yet skips the push here; setUserVisibleHint pushes its root
            // later, when the user moves to it.
            if (getUserVisibleHint()) {
                pushRoot();
            }
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            // The hint can arrive before the view exists, and then nothing is pushed here;
            // onActivityCreated checks the hint again once the view is there.
            if (isVisibleToUser && getView() != null) {
                pushRoot();
            }
        }

        private void pushRoot() {
            if (!mRootPushed) {
                mRootPushed = true;
                push(getRootFragment(), false);
            }
        }

        @Override
        public void onSwitchToTagFragment(String title) {
            push(new TagFragment(title), true);
        }

        @Override
        public void onSwitchToCommentFragment(String mumbleID) {
            push(CommentFragment.newInstance(mumbleID), true);
        }

        /**
         * The child fragment manager keeps each tab's stack apart from the others. No argument
         * bundle is passed, since TagFragment takes its title in its constructor and
         * CommentFragment is built by newInstance.
         */
        private void push(Fragment fragment, boolean animate) {
            ((MyActivity) getActivity()).addFragments(getChildFragmentManager(), getTabName(), fragment, null, animate, true);
        }
    }

    /**
     * Near Me.
     */
    public static class PlaceholderFragment extends TabFragment {
        private Location mLocation;

        public void setLocation(Location location) {
            mLocation = location;
        }

        @Override
        protected String getTabName() {
            return Const.NEAR_ME;
        }

        @Override
        protected Fragment getRootFragment() {
            return new HomePageFragment();
        }
    }

    /**
     * Trending.
     */
    public static class PlaceholderSecondFragment extends TabFragment {
        @Override
        protected String getTabName() {
            return Const.TRENDS;
        }

        @Override
        protected Fragment getRootFragment() {
            return new TrendsFragment();
        }
    }

    /**
     * Me.
     */
    public static class PlaceholderThirdFragment extends TabFragment {
        @Override
        protected String getTabName() {
            return Const.ME;
        }

        @Override
        protected Fragment getRootFragment() {
            return new MeFragment();
        }
    }
}
