/*
 * Shows a trending screen that switches between the week's most-liked posts and the most used
 * tags, both read from the Parse messages class. The Posts and Tags labels set isPostsSelected and
 * then either reuse the cached list or call getMessages, which runs the posts or the tags query
 * according to that flag; pull-to-refresh also goes through getMessages. Each query's callback
 * stores its list and calls setUpAdapter, which installs a new PostAdapter or TagsAdapter wrapped
 * for quick return and then attaches the quick-return header again. Item clicks go to the parent
 * fragment, which opens comments for a post or the tag screen for a tag.
 */
package dise.com.mumble;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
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

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.felipecsl.quickreturn.library.AbsListViewQuickReturnAttacher;
import com.felipecsl.quickreturn.library.QuickReturnAttacher;
import com.felipecsl.quickreturn.library.widget.QuickReturnAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import dise.com.mumble.Interfaces.CalloutFragmentListener;
import dise.com.mumble.Placeholders.PlaceholderSecondFragment;
import dise.com.mumble.adapters.PostAdapter;
import dise.com.mumble.adapters.TagsAdapter;
import dise.com.mumble.util.Const;
import dise.com.mumble.util.MumblePost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the item click listener for its own list and as the callout listener passed to each
 * PostAdapter it builds.
 */
@SuppressLint("ValidFragment")
public class TrendsFragment extends Fragment implements AdapterView.OnItemClickListener, CalloutFragmentListener {


    // Fields used in this fragment.
    private MyActivity mActivity;
    /**
     * Holds the result of the last successful posts query and is null until then, so postsSelected
     * queries instead of reusing it.
     */
    private List<MumblePost> mMumblePosts;
    /**
     * Holds tag names sorted by descending use count and is null until the first successful tags
     * query.
     */
    private List<String> mMumbleTags;
    private ListView mListView;

    /**
     * Each setUpAdapter call recreates the adapter for the selected mode; refill only touches the
     * old one during a refresh.
     */
    private PostAdapter postAdapter;
    private TagsAdapter tagsAdapter;
    private PullToRefreshListView pullToRefreshView;
    private ActionBar ab;

    @InjectView(R.id.hotLabel)
    protected TextView hotLabel;

    @InjectView(R.id.newLabel)
    protected TextView newLabel;

    /**
     * Bound to the footer id but used by setUpList as the quick-return target view.
     */
    @InjectView(R.id.footer) protected LinearLayout topTargetView;
    @InjectView(R.id.progressBar) protected ProgressBar mProgressBar;
    /**
     * Map from tag to its count. getTagsQuery clears it before it counts.
     */
    protected HashMap<String, Integer> tagCounts = new HashMap<String, Integer>();



    // Boolean to keep track of whether user has chosen to view posts or tags.
    protected boolean isPostsSelected = true;

    // Creates the Trends Fragment.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.footer_fragment, container, false);
        // Injection must run before the labels are used at the end of this method and in
        // onActivityCreated.
        ButterKnife.inject(this, view);
        mActivity = (MyActivity)getActivity();
        pullToRefreshView = (PullToRefreshListView) view.findViewById(R.id.list);


        // Pull-to-refresh reloads whichever list is selected at the moment of the pull.
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                getMessages();
            }
        });

        mListView = pullToRefreshView.getRefreshableView();




        // Two footers are added: a zero-line row that counts as selectable and a four-line spacer
        // that does not, both before setUpAdapter sets any adapter.
        TextView txtView = new TextView(mActivity);
        txtView.setLines(0);

        TextView footerView = new TextView(mActivity);
        footerView.setLines(4);

        mListView.addFooterView(txtView, null, true);
        mListView.addFooterView(footerView, null, false);
        mListView.setFooterDividersEnabled(true);



        mListView.setOnItemClickListener(this);
        // Casts the host to MyActivity and uses its action bar; the title stays the same in both
        // modes.
        ab = mActivity.getActionBar();
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setTitle("Trending");
        // Needed so menu callbacks, including onOptionsItemSelected, reach this fragment.
        setHasOptionsMenu(true);


        // Set TextViews for Posts/Tags
        newLabel.setText("Posts");
        // The hot label is the Tags toggle and the new label is the Posts toggle.
        hotLabel.setText("Tags");

        return view;
    }

    // Sets click listeners, and calls getMessages() upon Activity created.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If user selects Posts or Tags, then change the text to white from grey.
        newLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newLabel.setTextColor(mActivity.getResources().getColor(android.R.color.white));
                hotLabel.setTextColor(mActivity.getResources().getColor(R.color.text_color_unselected));
                postsSelected();
            }
        });

        hotLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hotLabel.setTextColor(mActivity.getResources().getColor(android.R.color.white));
                newLabel.setTextColor(mActivity.getResources().getColor(R.color.text_color_unselected));
                tagsSelected();
            }
        });



        // isPostsSelected starts true, so the first load is the posts query.
        getMessages();

    }

    // Called upon when user selects Posts.
    public void postsSelected() {
        // Only the first switch to a mode goes to the network; later switches rebuild the adapter
        // from the cached list, which shows data as of the last query or refresh.
        isPostsSelected = true;

        // If the post list is null, get messages.
        if (mMumblePosts == null) {
            getMessages();
        } else {
            setUpAdapter();
        }

    }

    // Called upon when user selects Tags view.
    public void tagsSelected() {
        // Follows the same caching rule as postsSelected, keyed on mMumbleTags.
        isPostsSelected = false;

        // If tags list is null get messages.
        if(mMumbleTags == null) {
            getMessages();
        } else {
            setUpAdapter();
        }
    }

    // If Post is selected get posts query, else get tags query.
    public void getMessages() {
        if (isPostsSelected) {
            getPostsQuery();
        }
        else {
            getTagsQuery();
        }
    }

    // Gets top 150 most liked posts from the past week.
    private void getPostsQuery() {
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(Const.CLASS_MESSAGES);  // Table "Mumble"
        query.addDescendingOrder(Const.KEY_LIKES_COUNT);                                         // Order by "likesCount"
        // The cutoff comes from the device clock at the time of the call; see getLastWeekDate.
        query.whereGreaterThanOrEqualTo(Const.KEY_CREATED_AT, getLastWeekDate());                // within last week.
        query.setLimit(150);                                                            // Limit to 150
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> posts, ParseException e) {
                // Posts are built into a fresh list and only swapped into mMumblePosts once the
                // loop ends.
                if (e == null) {
                    List<MumblePost> tempMumblePosts = new ArrayList<MumblePost>();
                    for (ParseObject post : posts) {
                        MumblePost mumblePost = new MumblePost();
                        mumblePost.setMumbleID(post.getObjectId());
                        mumblePost.setContent(post.getString(Const.KEY_CONTENT));
                        mumblePost.setCreatedAt(post.getCreatedAt());
                        mumblePost.setLikes(post.getInt(Const.KEY_LIKES_COUNT));
                        mumblePost.setComments(post.getInt(Const.KEY_COMMENTS_COUNT));


                        // Reconciles local likes: a post the device marks as liked is shown liked
                        // only while its server count is above zero, and with zero likes the local
                        // mark is dropped. Example: liked locally with likesCount 3 shows as
                        // liked; with 0 the like is removed.
                        if (mActivity.isMumbleLiked(post.getObjectId()) && mumblePost.getLikes() >0) {
                            mumblePost.like();
                        } else if (mActivity.isMumbleLiked(post.getObjectId())) {
                            mActivity.removeLike(post.getObjectId());
                        }
                        tempMumblePosts.add(mumblePost);
                    }
                    mMumblePosts = tempMumblePosts;
                    setUpAdapter();
                } else {
                    // On failure the cached list is kept; only the spinner and the refresh
                    // indicator are stopped.
                    Log.e(null, e.toString());
                    mProgressBar.setVisibility(View.INVISIBLE);
                    pullToRefreshView.onRefreshComplete();
                }
            }

        });
    }

    // Returns a date that is one week ago.
    private Date getLastWeekDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Calendar.add rolls across month and year boundaries, so January 3 becomes December 27 of
        // the year before.
        calendar.add(Calendar.DAY_OF_YEAR, -7);
        return calendar.getTime();
    }

    // Gets most used tags query.
    private void getTagsQuery() {
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(Const.CLASS_MESSAGES);

        // Only the keys in KEYS_TAGS are requested, and the query sets no order or date filter, so
        // the counts cover up to TAGS_LIMIT rows in the server's default order.
        query.selectKeys(Arrays.asList(Const.KEYS_TAGS));
        query.setLimit(Const.TAGS_LIMIT);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> posts, ParseException e) {
                if (e == null) {
                    List<String> tagsList = new ArrayList<String>();
                    for (ParseObject object : posts) {
                        // Each row holds a list of tags; rows without one are skipped, and a tag
                        // repeated within a row is counted each time.
                        List<String> tempList = object.getList(Const.KEY_TAGS);
                        if (tempList != null) {
                            tagsList.addAll(tempList);
                        }
                    }

                    // Cleared so that a refresh recounts from scratch instead of adding to the
                    // previous totals.
                    tagCounts.clear();
                    // The first sighting stores 0 and each repeat adds one, so a stored value is
                    // occurrences minus one and the ranking is unchanged. Example: a, b, a, a
                    // gives a=2 and b=0.
                    for (String tag : tagsList) {
                        if (tagCounts.containsKey(tag)) {
                            int count = tagCounts.get(tag);
                            count++;
                            tagCounts.put(tag, count);
                        } else {
                            tagCounts.put(tag, Integer.valueOf(0));
                        }
                    }

                    List<String> sortedTags = new ArrayList<String>(tagCounts.keySet());
                    Comparator<String> cmp = new Comparator<String>() {
                        @Override
                        public int compare( String first, String second ) {
                            Integer tagCount1 = tagCounts.get(first);
                            Integer tagCount2 = tagCounts.get(second);
                            return tagCount1.compareTo( tagCount2);

                        }
                    };

                    // The reversed comparator sorts by descending count; Collections.sort is
                    // stable, so ties keep the HashMap key order.
                    Collections.sort(sortedTags, Collections.reverseOrder(cmp));
                    mMumbleTags = sortedTags;
                    // Logs at most the top five tags, at error level.
                    for (int i = 0; i < 5 && i < mMumbleTags.size(); i++) {
                        Log.e(null, mMumbleTags.get(i));
                    }
                    setUpAdapter();

                } else {
                    Log.e(null, e.toString());
                    mProgressBar.setVisibility(View.INVISIBLE);
                    pullToRefreshView.onRefreshComplete();
                }
            }

        });
    }

    // Sets the adapter for the currently selected list (posts or tags).
    private void setUpAdapter() {
        mProgressBar.setVisibility(View.INVISIBLE);
        // On refresh the current adapter, if a load has built it, is refilled and the spinner
        // stopped, and then a new adapter is built below all the same.
        if (pullToRefreshView.isRefreshing()) {
            if (isPostsSelected && postAdapter != null) {
                postAdapter.refill(mMumblePosts);
                postAdapter.notifyDataSetChanged();
            } else if (!isPostsSelected && tagsAdapter != null) {
                tagsAdapter.refill(mMumbleTags);
                tagsAdapter.notifyDataSetChanged();
            }
            pullToRefreshView.onRefreshComplete();
        }

        // Only the adapter for the selected mode is replaced; the other keeps its last instance
        // for a later refresh.
        if(isPostsSelected) {
            postAdapter =
                    new PostAdapter(mListView.getContext(), mMumblePosts, this);
        } else {
            tagsAdapter =
                    new TagsAdapter(mListView.getContext(), R.layout.info_item, mMumbleTags);
        }
        // Attach Quick Return to the listview
        if (isPostsSelected) {
            // Wrapping the adapter in QuickReturnAdapter goes with the attacher that setUpList
            // installs.
            mListView.setAdapter(new QuickReturnAdapter(postAdapter));

        } else {
            mListView.setAdapter(new QuickReturnAdapter(tagsAdapter));
        }

        // Runs after every adapter change, so the quick-return target is attached again each time.
        setUpList();
    }


    // Function to manage slide off of Quick Return List View.
    private void setUpList() {
        // The attacher type depends on the view, and the click listener is only registered when it
        // is the AbsListView kind.
        QuickReturnAttacher quickReturnAttacher = QuickReturnAttacher.forView(mListView);
        quickReturnAttacher.addTargetView(topTargetView,
                1);
        if (quickReturnAttacher instanceof AbsListViewQuickReturnAttacher) {
            AbsListViewQuickReturnAttacher attacher =
                    (AbsListViewQuickReturnAttacher) quickReturnAttacher;
            attacher.setOnItemClickListener(this);
        }
    }


    // Called when user selects an option form ActionBar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true when the post action is handled; other items fall through to the
        // superclass.
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.action_post: // If user wants to post
                Intent intent = new Intent(mActivity, PostActivity.class);  // Switch to PostActivity
                startActivity(intent);
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    // When User selects Tag in comment switch to the corresponding fragment.
    @Override
    public void onSwitchToTagFragment(String title) {
        ((PlaceholderSecondFragment) this.getParentFragment()).onSwitchToTagFragment(title);
    }

    // Called on item Click.
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Subtracting one from the position maps a list row to the backing list, on the basis that
        // one row comes before the first item; both modes use the same shift.
        if (isPostsSelected) {
            // get post at index position and switch to corresponding comment view.
            MumblePost post = mMumblePosts.get(position - 1);
            ((PlaceholderSecondFragment) this.getParentFragment()).onSwitchToCommentFragment(post.getMumbleID());
        } else {
            // Tag rows open the tag screen through the parent, which must be a
            // PlaceholderSecondFragment.
            String tag = mMumbleTags.get(position - 1);
            ((PlaceholderSecondFragment) this.getParentFragment()).onSwitchToTagFragment(tag);
        }
    }
}
