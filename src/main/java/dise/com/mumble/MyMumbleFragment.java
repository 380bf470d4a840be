/*
 * Shows one of two post lists from the Parse message class, chosen by the IS_MY_MUMBLES_SELECTED
 * argument: posts whose user id equals this device's id, or posts whose ids are in the activity's
 * stored likes. Loading starts in onActivityCreated and runs again on each pull-to-refresh.
 * Results reach the screen through setUpAdapter, as a PostAdapter wrapped in a QuickReturnAdapter.
 * While loading, the fragment also reconciles the local like store with the server counts. Tapping
 * a row opens its comments through the parent PlaceholderThirdFragment, and tag taps are forwarded
 * to the parent fragment.
 */
package dise.com.mumble;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.felipecsl.quickreturn.library.widget.QuickReturnAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import dise.com.mumble.Interfaces.CalloutFragmentListener;
import dise.com.mumble.Interfaces.PageFragmentListener;
import dise.com.mumble.Placeholders.PlaceholderThirdFragment;
import dise.com.mumble.adapters.PostAdapter;
import dise.com.mumble.util.Const;
import dise.com.mumble.util.MumblePost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists either the user's own posts or the posts the user has liked.
 */
@SuppressLint("ValidFragment")
public class MyMumbleFragment extends Fragment implements AdapterView.OnItemClickListener, CalloutFragmentListener{

    // UI Variables
    protected List<MumblePost> mMumblePosts;
    protected ListView mListView;
    protected ProgressBar mProgressBar;
    protected ActionBar ab;
    protected MyActivity mActivity;
    protected PullToRefreshListView pullToRefreshView;
    protected PostAdapter postAdapter;
    /**
     * True for the user's own posts and false for liked posts; it is read from the arguments in
     * onCreateView.
     */
    protected boolean myMumbles;
   
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.tag_fragment, container, false);
        ButterKnife.inject(this, view);
        
        // The host must be a MyActivity, because its device id and like store drive the query.
        mActivity =(MyActivity) getActivity();
        
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        
        pullToRefreshView = (PullToRefreshListView) view.findViewById(R.id.list);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				getMessages();
			}
        });
        
        mListView = pullToRefreshView.getRefreshableView();
        
        mListView.setOnItemClickListener(this);
        
        // Two footers end the list: a zero-line view that stays selectable and a four-line view
        // that does not, which leaves blank space below the last post.
        TextView txtView = new TextView(mActivity);
        txtView.setLines(0);
        
        TextView bufferView = new TextView(mActivity);
        bufferView.setLines(4);
        
        mListView.addFooterView(txtView, null, true);
        mListView.addFooterView(bufferView, null, false);
        
        mListView.setFooterDividersEnabled(true);
        
        ab = mActivity.getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        
        // Arguments are required; a fragment created without them fails at this line.
        this.myMumbles = getArguments().getBoolean(Const.IS_MY_MUMBLES_SELECTED);

        if(myMumbles)
        	 ab.setTitle("My Posts");
        else
        	 ab.setTitle("My Likes");
	
        setHasOptionsMenu(true);
        
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First load. It runs after the views exist because the callback touches the progress bar
        // and the list.
        getMessages();
    }
    
    public void getMessages() {
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(Const.CLASS_MESSAGES);

        // Own posts match on the device id, and liked posts match on the object ids in local
        // storage.
        if(myMumbles)
        	query.whereEqualTo(Const.KEY_USER_ID, mActivity.getAndroidId());
        else
        	query.whereContainedIn(Const.KEY_OBJECT_ID, Arrays.asList(mActivity.getLikedPosts()));
        
        query.addDescendingOrder(Const.KEY_CREATED_AT);
        // Returns the newest posts first, at most 150 of them.
        query.setLimit(150);
        
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> posts, ParseException e) {
                if (e == null) {
                    List<MumblePost> tempMumblePosts = new ArrayList<MumblePost>();
                    for (ParseObject post : posts) {
                        MumblePost mumblePost = new MumblePost();
                        mumblePost.setMumbleID(post.getObjectId());
                        mumblePost.setContent(post.getString(Const.KEY_CONTENT));
                        mumblePost.setCreatedAt(post.getCreatedAt());
                        mumblePost.setLikes(post.getInt(Const.KEY_LIKES_COUNT));
                        mumblePost.setComments(post.getInt(Const.KEY_COMMENTS_COUNT));
                        
                        // A post liked locally but with zero likes on the server loses its local
                        // like. For example, a stored id with 0 likes is removed from preferences
                        // and shown unliked, while one with 3 likes is shown liked.
                        if(mActivity.isMumbleLiked(post.getObjectId()) && mumblePost.getLikes() > 0)
					    	 mumblePost.like();
			    	else
			    		if(mActivity.isMumbleLiked(post.getObjectId()))
			    			mActivity.removeLike(post.getObjectId());
                        
                        tempMumblePosts.add(mumblePost);
                    }
                    // The list is replaced as a whole rather than merged with earlier results.
                    mMumblePosts = tempMumblePosts;

                    setUpAdapter();
                }
                else {
                	// On failure, the spinner and the refresh indicator are cleared so the screen
                	// does not stay in a loading state.
                	Log.e(null, e.toString());
                	mProgressBar.setVisibility(View.INVISIBLE);
                	pullToRefreshView.onRefreshComplete();
                }
            }
        });
    }
    
    /**
     * A refresh always installs a new adapter over the latest list and then ends the refresh.
     * Otherwise an adapter is created only if the list has none yet, which covers the first load.
     */
    private void setUpAdapter() 
    {
    	mProgressBar.setVisibility(View.INVISIBLE);
		if (pullToRefreshView.isRefreshing()) {
			postAdapter = new PostAdapter(mListView.getContext(), mMumblePosts, this);
			mListView.setAdapter(new QuickReturnAdapter(postAdapter));
			pullToRefreshView.onRefreshComplete();
		}
		if (mListView.getAdapter() == null) {
			postAdapter = new PostAdapter(mListView.getContext(), mMumblePosts, this);
			mListView.setAdapter(new QuickReturnAdapter(postAdapter));
		}
	}

	@Override
	public void onSwitchToTagFragment(String title) {	
		((PageFragmentListener)getParentFragment()).onSwitchToTagFragment(title);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
	{
		// The position is shifted by two before indexing, so the row at position 2 opens the first
		// post; the parent must be a PlaceholderThirdFragment.
		MumblePost post = mMumblePosts.get(position - 2);

		((PlaceholderThirdFragment)getParentFragment()).onSwitchToCommentFragment(post.getMumbleID());
	}
	

	
	/**
	 * Returns the same strings set in onCreateView, so MyActivity can restore this title after a
	 * tab switch.
	 */
	public String getTitle()
	{
		return myMumbles ? "My Posts" : "My Likes";
	}
}
