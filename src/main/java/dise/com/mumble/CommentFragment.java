/*
 * Shows one mumble and its comments in a pull-to-refresh list, and lets the user post a reply, all
 * through Parse. Loading is a chain: onActivityCreated, a pull or a finished save calls
 * getComment, which fetches the parent message and then calls getCommentedPosts, which fetches the
 * comments and calls setUpAdapter to build a fresh adapter with the parent as the first row. Every
 * query is keyed by mumbleID, so the fragment must be made through the one-argument constructor or
 * newInstance. Each fetched post's like state is checked against the activity's record of liked
 * ids.
 */
package dise.com.mumble;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import dise.com.mumble.Interfaces.CalloutFragmentListener;
import dise.com.mumble.adapters.CommentsAdapter;
import dise.com.mumble.util.Const;
import dise.com.mumble.util.MumblePost;

import java.util.ArrayList;
import java.util.List;

/**
 * The one-argument constructor is why the lint check is suppressed: a recreated fragment comes
 * back through the no-argument constructor, so mumbleID is not set.
 */
@SuppressLint("ValidFragment")
public class CommentFragment extends BaseFragment implements 
AdapterView.OnItemClickListener, CalloutFragmentListener {
	protected MyActivity mActivity;
	protected ListView mListView;
	@InjectView(R.id.progressBar) protected ProgressBar mProgressBar;
	protected EditText mReplyField;
	protected TextView mSendPost;
	/**
	 * Set by getComment before getCommentedPosts runs, so setUpAdapter can put it at row zero.
	 */
	protected MumblePost parentMumble;
	/**
	 * Replaced whole by each successful comment load; on a failed load the previous list stays.
	 */
	protected List<MumblePost> mMumblePosts;
	protected ActionBar ab;
	private String mumbleID;
	protected CommentsAdapter commentsAdapter;
	protected PullToRefreshListView pullToRefreshView;
	
	public CommentFragment() {
	}
	
	/**
	 * Shows the comments of the mumble with this Parse object id.
	 */
	public CommentFragment(final String mumbleID) {
		this.mumbleID = mumbleID;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.comments_fragment, container, false);
		ButterKnife.inject(this, view);
		mActivity = (MyActivity) getActivity();
		pullToRefreshView = (PullToRefreshListView) view.findViewById(R.id.list);
	    pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {					
				getComment();
			}
	    });
	    ab = mActivity.getActionBar();
	    ab.setTitle("Comments");
	    mListView = pullToRefreshView.getRefreshableView();
	    // A zero-line selectable footer and a four-line non-selectable footer leave empty space
	    // under the last row.
	    TextView txtView = new TextView(mActivity);
	    txtView.setLines(0);
	    TextView bufferView = new TextView(mActivity);
	    bufferView.setLines(4);
	    mListView.addFooterView(txtView, null, true);
	    mListView.addFooterView(bufferView, null, false);
	    mListView.setFooterDividersEnabled(true);
        // Rows do nothing when tapped here, even though the class implements the item-click
        // callback.
        mListView.setOnItemClickListener(null);
        ab.setDisplayHomeAsUpEnabled(true);
        mReplyField = (EditText) view.findViewById(R.id.replyField);
        mSendPost = (TextView) view.findViewById(R.id.replyButton);
        mSendPost.setOnClickListener(onSend);
        return view;
	}
	
	View.OnClickListener onSend = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			String mumbleMsg = mReplyField.getText().toString();
			// Trims the ends, then drops lines holding only spaces or tabs; for example "  hi\n\n
			// there " becomes "hi\n there".
			mumbleMsg = mumbleMsg.trim().replaceAll("(?m)^[ \t]*\r?\n", "");
			// A reply that is empty or only whitespace after cleaning is not sent, and the field
			// keeps its text.
			if(mumbleMsg.length() >= 1) {
			ParseObject mumblePost = new ParseObject(Const.CLASS_COMMENTS);
			mumblePost.put(Const.KEY_CONTENT, mumbleMsg);
			// The comment is tied to its parent by mumbleID and to the device by its ANDROID_ID.
			mumblePost.put(Const.KEY_MUMBLE_ID, mumbleID);
			mumblePost.put(Const.KEY_USER_ID, Settings.Secure.getString(mActivity.getContentResolver(), 
					Settings.Secure.ANDROID_ID));
			// The list is reloaded once the comment is stored, so that it shows the reply.
			mumblePost.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					getComment();
				}
			});
			// The keyboard is hidden and the field cleared at once, without waiting for the save
			// to finish.
			InputMethodManager imm = (InputMethodManager)mActivity.
					getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mReplyField.getWindowToken(), 0);
			mReplyField.setText("");
			// The parent's count is bumped alongside the save rather than after it, so it is
			// raised even if the save then fails.
			updateCommentsCount();
			setHasOptionsMenu(true);
			}
		}
	};
	
	/**
	 * Fetches the parent message by mumbleID and adds one to its comments count, saving in the
	 * background; if the fetch fails, the count is left unchanged.
	 */
	public void updateCommentsCount() {
		ParseQuery<ParseObject> query = ParseQuery.getQuery(Const.CLASS_MESSAGES);
		query.getInBackground(mumbleID, new GetCallback<ParseObject>() {
			  public void done(ParseObject post, ParseException e) {
			    if (e == null) {
			      post.increment(Const.KEY_COMMENTS_COUNT);
			      post.saveInBackground();
			    } 
			  }
			});
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getComment();
	}
	
	/**
	 * Loads the parent mumble first and only then its comments, so the parentMumble field is set before
	 * setUpAdapter adds it as the first row.
	 */
	public void getComment() {	
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(Const.CLASS_MESSAGES);
		query.getInBackground(mumbleID, new GetCallback<ParseObject>() {
		  public void done(ParseObject post, ParseException e) {
			// On failure the spinner is hidden and the pull is ended so the list is not left
			// spinning; comments are not fetched.
			if (e != null) {
				Log.e(null, e.toString());
				mProgressBar.setVisibility(View.INVISIBLE);
				pullToRefreshView.onRefreshComplete();
				return;
			}
			
			parentMumble = new MumblePost();
			parentMumble.setMumbleID(mumbleID);
			parentMumble.setContent(post.getString(Const.KEY_CONTENT));
			parentMumble.setLikes(post.getInt(Const.KEY_LIKES_COUNT));
			parentMumble.setCreatedAt(post.getCreatedAt());

			// A post recorded as liked on this device is shown liked only while its count is above
			// zero; for example, with 3 likes it is marked liked, but with 0 the local like record
			// is removed instead.
			if (mActivity.isMumbleLiked(post.getObjectId())
					&& parentMumble.getLikes() > 0) {
				parentMumble.like();
			} else if (mActivity.isMumbleLiked(post.getObjectId())) {
				mActivity.removeLike(post.getObjectId());
			}
			// Called only on success, from inside the callback, so the comments always load after
			// parentMumble is set.
			getCommentedPosts();
		  }
		});		
}
	
	protected void getCommentedPosts() {
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(Const.CLASS_COMMENTS);
		// Returns only comments of this mumble, oldest first, so replies read top to bottom in the
		// order they were posted.
		query.addAscendingOrder(Const.KEY_CREATED_AT);
		query.whereEqualTo(Const.KEY_MUMBLE_ID, mumbleID);
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(final List<ParseObject> posts, final ParseException e) {
				if (e == null) {
					List<MumblePost> tempMumblePosts = new ArrayList<MumblePost>();
					for (final ParseObject post : posts) {
						MumblePost mumblePost = new MumblePost();
						mumblePost.setMumbleID(post.getObjectId());
						mumblePost.setContent(post.getString(Const.KEY_CONTENT));
						mumblePost.setCreatedAt(post.getCreatedAt());
						mumblePost.setLikes(post.getInt(Const.KEY_LIKES_COUNT));
						// Comments have no replies of their own, so their count is fixed at zero.
						mumblePost.setComments(0);

						// Same like reconciliation as for the parent: liked only while the count
						// is above zero, otherwise the local like is removed.
						if (mActivity.isMumbleLiked(post.getObjectId())
								&& mumblePost.getLikes() > 0) {
							mumblePost.like();
						} else if (mActivity.isMumbleLiked(post.getObjectId())) {
							mActivity.removeLike(post.getObjectId());
						}
						tempMumblePosts.add(mumblePost);
					}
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
	
	/**
	 * Builds a new list and adapter on every load: row zero is the parent, then each comment in
	 * query order, so 2 comments give 3 rows.
	 */
	private void setUpAdapter() {
		mProgressBar.setVisibility(View.INVISIBLE);
		List<MumblePost> comments = new ArrayList<MumblePost>();
		comments.add(parentMumble);
		for (MumblePost post: mMumblePosts) {
			comments.add(post);
		}
		// Ends the pull spinner only when this load came from a pull.
		if (pullToRefreshView.isRefreshing()) {
			pullToRefreshView.onRefreshComplete();
		}
		commentsAdapter = new CommentsAdapter(mListView.getContext(), comments);
		mListView.setAdapter(commentsAdapter);
	}
	
	/**
	 * Needs a finished load first, because commentsAdapter is only created in setUpAdapter.
	 */
	public void dataChanged() {
		commentsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSwitchToTagFragment(String title) {
		
	}
	
	/**
	 * Same as the one-argument constructor.
	 */
	public static CommentFragment newInstance(final String mumbleID) {
		return new CommentFragment(mumbleID);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

}
