/*
 * Builds the Me tab's root screen. It turns off the action bar's up arrow, sets the tab's title
 * and wires two buttons. Each button pushes a new MyMumbleFragment onto the Me tab's stack through
 * MyActivity.addFragments, and a boolean argument tells that fragment whether to list this
 * device's own posts or the posts it liked.
 */
package dise.com.mumble;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dise.com.mumble.util.Const;

/**
 * The Me tab's root: opens this device's own posts or the posts it has liked.
 */
public class MeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.me_fragment, container, false);
        ActionBar bar = getActivity().getActionBar();
        // A tab root has no screen beneath it to go up to, so the arrow is hidden each time this
        // view is built.
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setTitle(R.string.title_section3);
        view.findViewById(R.id.myPosts).setOnClickListener(openMyMumbles(true));
        view.findViewById(R.id.myLikes).setOnClickListener(openMyMumbles(false));
        return view;
    }

    /**
     * Both buttons share this factory: the flag is captured by the listener and passed under
     * Const.IS_MY_MUMBLES_SELECTED, true for myPosts and false for myLikes.
     */
    private View.OnClickListener openMyMumbles(final boolean myMumbles) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putBoolean(Const.IS_MY_MUMBLES_SELECTED, myMumbles);
                ((MyActivity) getActivity()).addFragments(getFragmentManager(), Const.ME, new MyMumbleFragment(), args, true, true);
            }
        };
    }
}
