/*
 * Lists posts near the device's last known location in a pull-to-refresh list, ordered either
 * newest first or by most likes. A LocationClient is connected in onCreateView, and getMessages
 * does nothing until onConnected has set mLocation. Each query's results go into one of two lists,
 * one per order. The newest flag picks the order for the next query and the list the adapter
 * shows; the two labels switch it and reuse an already loaded list. Tapping a row or a tag asks
 * the parent PlaceholderFragment to switch screens.
 */
package dise.com.mumble;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.felipecsl.quickreturn.library.AbsListViewQuickReturnAttacher;
import com.felipecsl.quickreturn.library.QuickReturnAttacher;
import com.felipecsl.quickreturn.library.widget.QuickReturnAdapter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import dise.com.mumble.Interfaces.CalloutFragmentListener;
import dise.com.mumble.Placeholders.PlaceholderFragment;
import dise.com.mumble.adapters.PostAdapter;
import dise.com.mumble.util.Const;
import dise.com.mumble.util.MumblePost;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class HomePageFragment extends Fragment implements 
AdapterView.OnItemClickListener, CalloutFragmentListener, 
GooglePlayServicesClient.ConnectionCallbacks, 
GooglePlayServicesClient.OnConnectionFailedListener {
	protected ProgressBar mProgressBar;
	protected MyActivity mActivity;
	protected ListView mListView;
	protected List<MumblePost> mMumblePosts;
	protected List<MumblePost> mMumblePostsHot;
	protected PostAdapter postAdapter;
	protected ParseGeoPoint mLocation;
	protected LocationClient mLocationClient;
	protected ActionBar ab;
	/**
	 * True means newest first and false means most liked; it is read when building queries,
	 * choosing the shown list and mapping clicks.
	 */
	protected boolean newest = true;
	/**
	 * The view that setUpList hands to the quick-return attacher.
	 */
	@InjectView(R.id.footer) protected LinearLayout topTargetView;
	@InjectView(R.id.newLabel) protected TextView newLabel;
	@InjectView(R.id.hotLabel) protected TextView hotLabel;
	PullToRefreshListView pullToRefreshView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.footer_fragment, container, false);
		ButterKnife.inject(this, view);
		mActivity = (MyActivity) getActivity();
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		// Connecting is asynchronous; the location arrives later in onConnected, and onDestroyView
		// disconnects.
		mLocationClient = new LocationClient(mActivity, this, this);
		mLocationClient.connect();
		pullToRefreshView = (PullToRefreshListView) view.findViewById(R.id.list);
	    pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {					
				getMessages();
			}
	    });
	    mListView = pullToRefreshView.getRefreshableView();
	    // Same footer pair as the comments screen: a zero-line selectable row and four lines of
	    // non-selectable space.
	    TextView txtView = new TextView(mActivity);
	    txtView.setLines(0);
	    TextView bufferView = new TextView(mActivity);
	    bufferView.setLines(4);
	    mListView.addFooterView(txtView, null, true);
	    mListView.addFooterView(bufferView, null, false);
	    mListView.setFooterDividersEnabled(true);
        mListView.setOnItemClickListener(this);
        ab = mActivity.getActionBar();
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setTitle("Near Me");
        setHasOptionsMenu(true);
        return view;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelected = true;
        switch (item.getItemId()) {
            case R.id.action_post:
            	Intent intent = new Intent(mActivity, PostActivity.class);
            	// Passes the location at tap time, which is null when no last location is known.
            	intent.putExtra(Const.INTENT_EXTRA_LOCATION, getLocation());
                startActivity(intent);
                break;
            default:
            	isSelected = super.onOptionsItemSelected(item);
            	break;
        }
        return isSelected;
    }
	
	@Override
	public void onResume() {
		// Before the location client connects, this call returns without querying.
		getMessages();
		super.onResume();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Tapping a label colours it white, greys the other and switches the order shown.
		newLabel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				newLabel.setTextColor(mActivity.getResources().getColor(android.R.color.white));
				hotLabel.setTextColor(mActivity.getResources().getColor(R.color.text_color_unselected));
				newestPosts();				
			}
		});
		
		hotLabel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				hotLabel.setTextColor(mActivity.getResources().getColor(android.R.color.white));
				newLabel.setTextColor(mActivity.getResources().getColor(R.color.text_color_unselected));
				hottestPosts();
				
			}
		});
		getMessages();
	}
	
	public void newestPosts() {
		newest = true;
		// Reloads while the newest list, or any adapter to show it in, is missing.
		if (mMumblePosts == null || postAdapter == null) {
			getMessages();
		} else {
		postAdapter.refill(mMumblePosts);
		postAdapter.notifyDataSetChanged();
		}
	}
	
	public void hottestPosts() {
		newest = false;
		if (mMumblePostsHot == null || postAdapter == null) {
			getMessages();
		} else {
		postAdapter.refill(mMumblePostsHot);
		postAdapter.notifyDataSetChanged();
		}
	}

	public void getMessages() {		
		// Without a location there is no query and no callback, so the spinner stays as it is.
		if (mLocation != null) {
			ParseQuery<ParseObject> query;
			if (newest) {
				query = new ParseQuery<ParseObject>(Const.CLASS_MESSAGES);
				// Both branches return posts near mLocation, at most 150; the newest branch sorts
				// by creation, and the hot branch sorts by like count with newer posts first among
				// ties.
				query.addDescendingOrder("createdAt,userLocation");
				query.whereNear(Const.KEY_USER_LOCATION, mLocation);
				query.setLimit(150);
			} else {
				query = new ParseQuery<ParseObject>(Const.CLASS_MESSAGES);
				query.addDescendingOrder(Const.KEY_LIKES_COUNT);
				query.addDescendingOrder(Const.KEY_CREATED_AT);
				query.whereNear(Const.KEY_USER_LOCATION, mLocation);
				query.setLimit(150);
			}
			// Captured so that results are stored by the order the query ran with, even if a label
			// is tapped while it runs.
			final boolean newestQuery = newest;
			query.findInBackground(new FindCallback<ParseObject>() {
				@Override
				public void done(final List<ParseObject> posts, final ParseException e) {
					if (e == null) {
						List<MumblePost> tempMumblePosts = new ArrayList<MumblePost>();
						for (final ParseObject post: posts) {
							MumblePost mumblePost = new MumblePost();
							mumblePost.setMumbleID(post.getObjectId());
							mumblePost.setContent(post.getString(Const.KEY_CONTENT));
							mumblePost.setCreatedAt(post.getCreatedAt());
							mumblePost.setLikes(post.getInt(Const.KEY_LIKES_COUNT));
							// The stored count is the one CommentFragment raises when a reply is
							// sent.
							mumblePost.setComments(post.getInt(Const.KEY_COMMENTS_COUNT));	
							
							// A locally liked post is shown liked only while its count is above
							// zero; at zero its local like is removed.
							if (mActivity.isMumbleLiked(post.getObjectId()) 
									&& mumblePost.getLikes() > 0) {
								mumblePost.like();
							} else if (mActivity.isMumbleLiked(post.getObjectId())){
								mActivity.removeLike(post.getObjectId());
							}
							tempMumblePosts.add(mumblePost);
		    			}
						// Results go into the list for the order chosen when the query ran; setUpAdapter
						// shows the list of the order chosen now, once that list has loaded.
						if (newestQuery) {
							mMumblePosts = tempMumblePosts;
						} else {
							mMumblePostsHot = tempMumblePosts;
						}
						// For example, if a hot query returns after the user switched to newest
						// and no newest list has loaded yet, the hot list is stored but nothing is
						// shown.
						if ((newest ? mMumblePosts : mMumblePostsHot) != null) {
							setUpAdapter();
						}
		    		} else {
		    			// On error both lists keep their previous contents.
		    			Log.e(null, e.toString());
		    			mProgressBar.setVisibility(View.INVISIBLE);
		    			pullToRefreshView.onRefreshComplete();
					}
				}
			});
		}
	}
	
	private void setUpAdapter() {
		mProgressBar.setVisibility(View.INVISIBLE);
		// On a pull-to-refresh the old adapter, if a load has built it, is refilled, and the spinner
		// is ended; a new adapter still replaces it just after.
		if (pullToRefreshView.isRefreshing() && postAdapter != null) {
			 if (newest) {
			 	postAdapter.refill(mMumblePosts);
			} else {
				postAdapter.refill(mMumblePostsHot);
			}
			postAdapter.notifyDataSetChanged();
		}
		// Ends the pull spinner in every case, including a first load that did not come from a
		// pull.
		pullToRefreshView.onRefreshComplete();
		// A new PostAdapter over the current order's list, wrapped in QuickReturnAdapter, replaces
		// whatever adapter was set before.
		if (newest) {
			postAdapter = new PostAdapter(mListView.getContext(), mMumblePosts, this);
		} else {
			postAdapter = new PostAdapter(mListView.getContext(), mMumblePostsHot, this);
		}
		mListView.setAdapter(new QuickReturnAdapter(postAdapter));
	    // The attacher is set up again after every adapter change.
	    setUpList();
	}
	
	/**
	 * Attaches topTargetView to the list so it moves with scrolling, and registers this fragment
	 * for item clicks through the attacher when it is the list-view kind.
	 */
	private void setUpList() {
		QuickReturnAttacher quickReturnAttacher = QuickReturnAttacher.forView(mListView);
		quickReturnAttacher.addTargetView(topTargetView, 1);

		if (quickReturnAttacher instanceof AbsListViewQuickReturnAttacher) {
			AbsListViewQuickReturnAttacher absListViewQuickReturnAttacher =
					(AbsListViewQuickReturnAttacher) quickReturnAttacher;
			absListViewQuickReturnAttacher.setOnItemClickListener(this);
		}
	}
	
	@Override
	public void onSwitchToTagFragment(String title) {
		((PlaceholderFragment) getParentFragment()).onSwitchToTagFragment(title);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Subtracts one from the clicked position, so position 1 picks the first post of the list
		// for the current order.
		MumblePost post = (newest ? mMumblePosts : mMumblePostsHot).get(position - 1);
		((PlaceholderFragment) getParentFragment()).onSwitchToCommentFragment(post.getMumbleID());
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// After the reset the bound labels are null, so their handlers must not run past this
		// point.
		mLocationClient.disconnect();
		ButterKnife.reset(this);
	}

	@Override
	public void onConnected(final Bundle dataBundle) {
		// Null when the client has no last location; then nothing is stored and no query starts.
		Location loc = getLocation();
		if (loc != null) {
			mLocation = mActivity.geoPointFromLocation(loc);
			
			if (mLocation != null) {
				mActivity.setLocation(mLocation);
			}
			// Loads only when the newest list is missing or empty, so a reconnect does not reload
			// a filled list; the query still uses the current order.
			if (mMumblePosts == null || mMumblePosts.size() < 1) {
				getMessages();
			}
		}
	}
	
	/**
	 * Returns the client's last known location and also passes it, even when null, to the parent
	 * PlaceholderFragment.
	 */
	private Location getLocation() {
		Location loc = null;
		if (this.servicesConnected()) {
			loc = mLocationClient.getLastLocation();
			((PlaceholderFragment) getParentFragment()).setLocation(loc);
		} else {
			Log.i(null, "services not connected");
		}
		return loc;
	}
	
	/**
	 * Checks whether Google Play services is available, and builds the library's error dialog with
	 * the request code when the result is not SUCCESS.
	 */
	public boolean servicesConnected() {
	    // Check that Google Play services is available
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);         
	    // If Google Play services is not available
	        if (resultCode != ConnectionResult.SUCCESS) {
	        	GooglePlayServicesUtil.getErrorDialog(resultCode, mActivity, Const.CONNECTION_FAILURE_RESOLUTION_REQUEST);
	        }
	        return true;
	}
	
	@Override
	public void onDisconnected() {
		Toast.makeText(mActivity, "Disconnected. Please re-connect.",
	                Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// When the failure has a resolution, starts it with the request code; otherwise only the
		// numeric error code is logged.
		if (connectionResult.hasResolution()) {
		    try {
		        connectionResult.startResolutionForResult(mActivity, Const.CONNECTION_FAILURE_RESOLUTION_REQUEST);
		    } catch (IntentSender.SendIntentException e) {
		        e.printStackTrace();
		    }
		} else {
			Log.e(null, connectionResult.getErrorCode() + "");
		}
	}



}
