/*
 * Binds MumblePost items to post_item rows for the list screens. getView fills in each row's text,
 * age and counts, and turns every tag match in the text into a clickable span that reports the tag
 * to the listener. It also attaches a like handler that updates the post in memory, the activity's
 * record of likes and the backend, and then redraws the row's like views. refill swaps the whole
 * content in place, so the same adapter can be kept across reloads.
 */
package dise.com.mumble.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dise.com.mumble.Interfaces.CalloutFragmentListener;
import dise.com.mumble.MyActivity;
import dise.com.mumble.R;
import dise.com.mumble.util.MumblePost;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Post rows: the text with its @tags tappable, the age, the likes and comments counts, and the
 * like control.
 */
public class PostAdapter extends ArrayAdapter<MumblePost> {
    private static final Pattern TAG_PATTERN = Pattern.compile("@\\w+");
    protected final MyActivity mActivity;
    private final CalloutFragmentListener mListener;

    public PostAdapter(Context context, List<MumblePost> posts, CalloutFragmentListener listener) {
        // A copy, so that refill never empties the list that the fragment keeps.
        super(context, R.layout.post_item, new ArrayList<MumblePost>(posts));
        // The context must be a MyActivity, or this cast throws; the activity supplies relative
        // dates and the like bookkeeping.
        mActivity = (MyActivity) context;
        mListener = listener;
    }

    /**
     * Works on the adapter's own copy, so the caller's list is never altered and the ListView
     * keeps this same adapter.
     */
    public void refill(List<MumblePost> posts) {
        clear();
        addAll(posts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused as it is, so every view below is set again; otherwise it could
        // still show another post's values.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.post_item, parent, false);
        }
        final MumblePost post = getItem(position);
        TextView content = (TextView) row.findViewById(R.id.content);
        content.setText(linkTags(post.getContent()));
        // LinkMovementMethod routes a touch on a span to that span's onClick. It also makes the
        // TextView focusable and clickable, which the next three lines undo.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        // Only the tags take taps; a tap elsewhere on the text is the row's.
        content.setFocusable(false);
        content.setClickable(false);
        content.setLongClickable(false);
        ((TextView) row.findViewById(R.id.date)).setText(mActivity.getRelativeDate(post.getCreatedAt()));
        ((TextView) row.findViewById(R.id.comments)).setText(post.getComments() + " comments");
        final TextView likes = (TextView) row.findViewById(R.id.likes);
        final TextView like = (TextView) row.findViewById(R.id.like);
        showLikes(post, likes, like);
        like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String id = post.getMumbleID();
                // isLiked is read before toggleLike, so the tap reverses the current state. For
                // example, a post with 4 likes that is not liked gets a count of 5, is recorded as
                // liked locally and has the like sent; a liked post goes the other way.
                if (post.isLiked()) {
                    post.decrementLikes();
                    mActivity.removeLike(id);
                    mActivity.unLikeInBackground(id);
                } else {
                    post.incrementLikes();
                    mActivity.setMumbleAsLiked(id);
                    mActivity.likeInBackground(id);
                }
                // Flipped only after the branch, and then the row is redrawn from the post. The
                // listener holds this row's views and post; a recycled row gets a new listener.
                post.toggleLike();
                showLikes(post, likes, like);
            }
        });
        return row;
    }

    /**
     * Both the likes text and the like control's colour are read from the post, so after a tap
     * they match its new state: app_theme for liked, text_color_unselected for not liked.
     */
    private void showLikes(MumblePost post, TextView likes, TextView like) {
        likes.setText(post.getLikes() + " likes");
        like.setBackgroundColor(getContext().getResources().getColor(
                post.isLiked() ? R.color.app_theme : R.color.text_color_unselected));
    }

    private CharSequence linkTags(String text) {
        SpannableString linked = new SpannableString(text);
        Matcher matcher = TAG_PATTERN.matcher(text);
        while (matcher.find()) {
            final String tag = matcher.group();
            linked.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    mListener.onSwitchToTagFragment(tag);
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return linked;
    }
}
