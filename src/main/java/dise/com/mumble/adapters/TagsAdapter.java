/*
 * Holds its own copy of the tag strings, so refill can clear the rows and fill them again without
 * touching the caller's list.
 */
package dise.com.mumble.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One tag a row, in the given TextView layout.
 */
public class TagsAdapter extends ArrayAdapter<String> {

    public TagsAdapter(Context context, int resource, List<String> tags) {
        super(context, resource, new ArrayList<String>(tags));
    }

    public void refill(List<String> tags) {
        clear();
        addAll(tags);
    }
}
