/*
 * Reuses PostAdapter's row binding for the comment screen and then sets three views' visibility on
 * every row, both ways where it depends on the position. A recycled row therefore never keeps a
 * setting meant for another position.
 */
package dise.com.mumble.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import dise.com.mumble.Interfaces.CalloutFragmentListener;
import dise.com.mumble.R;
import dise.com.mumble.util.MumblePost;

import java.util.List;

/**
 * Row 0 is the post itself, with its likes; the rows below are its comments, text and age only.
 */
public class CommentsAdapter extends PostAdapter {

    public CommentsAdapter(Context context, List<MumblePost> comments) {
        // Tags in these rows still become tappable spans, but this listener does nothing with the
        // tap, so no tag screen opens from the comments.
        super(context, comments, new CalloutFragmentListener() {
            @Override
            public void onSwitchToTagFragment(String title) {
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        row.findViewById(R.id.likes).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.comments).setVisibility(View.GONE);
        row.findViewById(R.id.like).setVisibility(View.GONE);
        return row;
    }
}
