package dise.com.mumble;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.felipecsl.quickreturn.library.widget.QuickReturnAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import dise.com.mumble.Interfaces.CalloutFragmentListener;
import dise.com.mumble.Interfaces.PageFragmentListener;
import dise.com.mumble.adapters.PostAdapter;
import dise.com.mumble.util.Const;
import dise.com.mumble.util.MumblePost;

import java.util.ArrayList;
import java.util.List;

/**
 * The lint check on fragment constructors is suppressed because the tag comes in through this
 * constructor rather than an arguments Bundle.
 */
@SuppressLint("ValidFragment")
public class TagFragment extends BaseFragment implements AdapterView.OnItemClickListener, CalloutFragmentListener {

    // Fields used in this file.
    private String mTitle;
    protected List<MumblePost> mMumblePosts;
    protected ListView mListView;
    protected PostAdapter postAdapter;
    protected MyActivity mActivity;
    protected ActionBar ab;
    protected PullToRefreshListView pullToRefreshView;

    @InjectView(R.id.progressBar) protected ProgressBar mProgressBar;

    private String tag;

    // The framework recreates a fragment through this constructor.
    public TagFragment() {
    }

    // Constructor for Tag Fragment.
    public TagFragment(String title) {
        this.mTitle = title;
        // The title doubles as the tag, so it sets both the action bar text and which posts the
        // query returns.
        this.tag = mTitle;
    }

    // Getter for the Tag.
    public String getCalloutTag() {
        // Returns the tag this fragment filters on, which is always the title given to the
        // constructor.
        return this.tag;
    }

    // Called whe fragment is created.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tag_fragment, container, false);
        ButterKnife.inject(this, view);
        // The host must be MyActivity; the cast fails otherwise, and liked-post checks go through
        // it.
        this.mActivity = (MyActivity) getActivity();  // get activity for context.
        pullToRefreshView = (PullToRefreshListView) view.findViewById(R.id.list);





        // Initialize pull to refresh to allow user to pull-to-refresh.
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            // When refresh is called get the Tag query again.
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                getTaggedPosts();
            }
        });

        // Kept in a field so onResume can set the title again when this fragment comes back into
        // view.
        ab = mActivity.getActionBar();
        ab.setTitle(mTitle);

        mListView = pullToRefreshView.getRefreshableView();




        // A zero-line footer added as selectable, followed by a four-line spacer that is not
        // selectable.
        TextView txtView = new TextView(mActivity);
        txtView.setLines(0);

        TextView footerView = new TextView(mActivity);
        footerView.setLines(4);

        // Footers are added before any adapter is set, as older ListView versions require.
        mListView.addFooterView(txtView, null, true);
        mListView.addFooterView(footerView, null, false);
        mListView.setFooterDividersEnabled(true);



        // Save onItemClick listener to view.
        mListView.setOnItemClickListener(this);
        return view;
    }

    // When Activity is created call query to get all posts.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // First load of posts; later loads come only from pull-to-refresh.
        getTaggedPosts();
    }

    // When fragment is resumed setActionBar Title.
    @Override
    public void onResume() {
        super.onResume();
        // Another fragment may have changed the shared action bar title, so it is set again here.
        ab.setTitle(tag);
    }

    // Query to get Tagged posts.
    protected void getTaggedPosts() {
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(Const.CLASS_MESSAGES);  // Table "Mumble"
        query.addDescendingOrder(Const.KEY_CREATED_AT);  // Order by "createdAt"
        // "tags" holds a list, and Parse equality on a list field matches posts whose list
        // contains this tag.
        query.whereEqualTo(Const.KEY_TAGS, tag);        // Where the "tags" equals this fragments tag.

        // Query and call Async task to get the results.
        query.findInBackground(new FindCallback<ParseObject>() {    // does query in new thread.

            // on Result came back call setUpAdapter to populate undelying adapter.
            @Override
            public void done(List<ParseObject> posts, ParseException e) {
                // On failure the old list and adapter are left as they are.
                if (e == null) {
                    List<MumblePost> tempMumblePosts = new ArrayList<MumblePost>();
                    for (ParseObject post : posts) {
                        MumblePost mumblePost = new MumblePost();
                        mumblePost.setMumbleID(post.getObjectId());
                        mumblePost.setContent(post.getString(Const.KEY_CONTENT));
                        mumblePost.setCreatedAt(post.getCreatedAt());
                        mumblePost.setLikes(post.getInt(Const.KEY_LIKES_COUNT));
                        mumblePost.setComments(post.getInt(Const.KEY_COMMENTS_COUNT));


                        // If person has liked it and there is at least one like, just set post to liked.
                        if (mActivity.isMumbleLiked(post.getObjectId()) && mumblePost.getLikes() > 0) {
                            mumblePost.like();
                            // If they liked it but it was deleted, then remove the like from the device.
                        } else if (mActivity.isMumbleLiked(post.getObjectId())) {
                            mActivity.removeLike(post.getObjectId());
                        }
                        tempMumblePosts.add(mumblePost);
                    }
                    // The list is swapped in whole once it is built, so the adapter never sees a
                    // half-filled list.
                    mMumblePosts = tempMumblePosts;
                    setUpAdapter();
                } else {
                    Log.e(null, e.toString());
                    mProgressBar.setVisibility(View.INVISIBLE);
                    pullToRefreshView.onRefreshComplete();
                }
            }

        });
    }

    // Populates the adapter that is used by this fragment.
    private void setUpAdapter() {
        mProgressBar.setVisibility(View.INVISIBLE);
        // On refresh the existing adapter is refilled; after a failed first load there is none yet,
        // and the refresh builds it below.
        if (pullToRefreshView.isRefreshing() && postAdapter != null) {
            postAdapter.refill(mMumblePosts);
            postAdapter.notifyDataSetChanged();
            pullToRefreshView.onRefreshComplete();
        } else if (mListView.getAdapter() == null) {
            postAdapter = new PostAdapter(mListView.getContext(), mMumblePosts, this);

            mListView.setAdapter(new QuickReturnAdapter(postAdapter));
            pullToRefreshView.onRefreshComplete();

        } else {
            postAdapter = new PostAdapter(mListView.getContext(), mMumblePosts, this);

            mListView.setAdapter(new QuickReturnAdapter(postAdapter));
        }
    }

    // If user selects a item on the list.
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Get post at position and switch to corresponding comment view.
        MumblePost post = mMumblePosts.get(position-2);
        ((PageFragmentListener) getParentFragment()).onSwitchToCommentFragment(post.getMumbleID());
    }

    @Override
    public void onSwitchToTagFragment(String title) {

        // Switches to the corresponding tag fragment unless the clicked tag is the one already shown.
        if (!TextUtils.equals(title, tag)) {
            ((PageFragmentListener) getParentFragment()).onSwitchToTagFragment(title);
        }
    }
}
