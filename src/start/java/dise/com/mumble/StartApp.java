/*
 * Runs the app once and reports what it shows. It reads the location from a system property or a
 * fixed default, gives the device its id and fix, launches MyActivity and waits for Near Me's list
 * to get an adapter. If post text is given, it fills in and sends the post screen, pauses and
 * resumes the activity, and waits for that text to head the list. It asserts nothing itself: only
 * the first wait can fail the run, and a timeout while posting is caught and printed.
 */
package dise.com.mumble;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import dise.com.mumble.util.MumblePost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start in its host, Robolectric: MyActivity through the manifest's launcher intent,
 * with the manifest's application class, against the local Parse backend. It prints what the
 * first screen shows. -Dmumble.location=LATITUDE,LONGITUDE is the device's last known location;
 * -Dmumble.post=TEXT first posts TEXT from Near Me's post action, as a user would.
 */
public class StartApp extends AppTest {

    @Test
    public void startTheApp() throws Exception {
        // Expects two decimal numbers split by one comma; if the second part is missing,
        // location[1] throws. The values replace the random place that AppTest picked, so they are
        // read before setDeviceLocation uses them.
        String[] location = System.getProperty("mumble.location", "41.3874,2.1686").split(",");
        latitude = Double.parseDouble(location[0]);
        longitude = Double.parseDouble(location[1]);
        // The id and the fix are both set before start(), so they are already in place when the
        // activity is created.
        setDeviceId();
        setDeviceLocation();
        ActivityController<? extends MyActivity> controller = start();
        final MyActivity activity = controller.get();
        final HomePageFragment home = (HomePageFragment) top(activity, 0);
        waitFor("Near Me to load", () -> list(home).getAdapter() != null);
        final String post = System.getProperty("mumble.post");
        if (post != null) {
            // Under Robolectric, clicking the menu item only records the intent that the activity
            // starts, so the post screen is built by hand from getNextStartedActivity.
            shadowOf(activity).clickMenuItem(R.id.action_post);
            PostActivity postScreen = Robolectric.buildActivity(PostActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            ((EditText) postScreen.findViewById(R.id.editText)).setText(post);
            shadowOf(postScreen).clickMenuItem(R.id.action_post_message);
            try {
                waitFor("the post screen to close", postScreen::isFinishing);
                System.out.println("Posted: " + post);
                // The activity is paused and resumed as it would be when the post screen closes
                // over it. The wait then expects the trimmed text as the first post shown.
                controller.pause().resume();
                waitFor("the post to show", () -> {
                    List<MumblePost> shown = posts(list(home).getAdapter());
                    return !shown.isEmpty() && post.trim().equals(shown.get(0).getContent());
                });
            } catch (AssertionError e) {
                System.out.println("Not posted: " + post + " (the post screen stayed open)");
            }
        }

        System.out.println("Tabs: " + tabTitles(activity));
        System.out.println("Title: " + activity.getActionBar().getTitle());
        // newest tells which of the New and Hot orders the list is showing.
        System.out.println("Near Me (" + home.newLabel.getText() + " | " + home.hotLabel.getText() + ", "
                + (home.newest ? "New" : "Hot") + " shown), at " + latitude + "," + longitude + ":");
        for (MumblePost row : posts(list(home).getAdapter())) {
            System.out.println("  " + row.getContent().replace("\n", " / ") + "  [" + activity.getRelativeDate(row.getCreatedAt())
                    + ", " + row.getLikes() + " likes, " + row.getComments() + " comments" + (row.isLiked() ? ", liked" : "") + "]");
        }
        System.out.println(((PullToRefreshListView) home.getView().findViewById(R.id.list)).isRefreshing() ? "(refreshing)" : "(end of list)");
    }

    /** The posts that a list shows, in its order, without its header rows. */
    private static List<MumblePost> posts(ListAdapter rows) {
        List<MumblePost> posts = new ArrayList<MumblePost>();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof MumblePost) {
                posts.add((MumblePost) rows.getItem(i));
            }
        }
        return posts;
    }
}
