/*
 * Covers the Trending and Me tabs, the back stack each tab keeps and the GPS prompt, against the
 * same backend as the Near Me tests. Every test sets a device id and a location first. Rows are
 * awaited by tab index, 1 for Trending and 2 for Me, and a tapped row pushes a CommentFragment, or
 * a TagFragment for a tag, onto that tab's stack. backdate ages a post by editing createdAt
 * directly in the backend's PostgreSQL table.
 */
package dise.com.mumble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;

import com.parse.ParseObject;

import dise.com.mumble.util.Const;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;

public class TabsTest extends AppTest {

    @Before
    public void placeDevice() {
        setDeviceId();
        setDeviceLocation();
    }

    /**
     * The long literal keeps the product in long: 25 days is 2,160,000,000 ms, past the int
     * maximum of 2,147,483,647. Asserting one changed row fails the test when the objectId matched
     * nothing.
     */
    private static void backdate(ParseObject post, int days) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/mumble", "mumble", "mumble");
             PreparedStatement update = db.prepareStatement("UPDATE \"Mumble\" SET \"createdAt\" = ? WHERE \"objectId\" = ?")) {
            update.setTimestamp(1, new Timestamp(System.currentTimeMillis() - days * 86400000L));
            update.setString(2, post.getObjectId());
            assertEquals(1, update.executeUpdate());
        }
    }

    /**
     * old has the most likes but is 8 days old, so Trending lists only liked and less, most liked
     * first. most is saved and pulled in later and heads the list, and a tapped row opens in a
     * CommentFragment on tab 1.
     */
    @Test
    public void trendingListsThisWeeksPostsMostLikedFirst() throws Exception {
        savePost("liked " + word, 2000000);
        backdate(savePost("old " + word, 3000000), 8);
        savePost("less " + word, 1000000);
        MyActivity activity = launch();
        selectTab(activity, 1);
        assertEquals("Trending", activity.getActionBar().getTitle());
        TrendsFragment trends = waitForRows(activity, 1, TrendsFragment.class, "liked " + word, "less " + word);

        savePost("most " + word, 4000000);
        pullToRefresh(trends);
        waitForRows(activity, 1, TrendsFragment.class, "most " + word, "liked " + word, "less " + word);
        tapRow(trends, "less " + word);
        waitForRows(activity, 1, CommentFragment.class, "less " + word);
    }

    @Test
    public void trendingTagsListsTagsMostUsedFirst() throws Exception {
        savePost("@once" + word, 3);
        savePost("@twice" + word + " a", 2);
        savePost("@twice" + word + " b", 1);
        MyActivity activity = launch();
        selectTab(activity, 1);
        TrendsFragment trends = waitForRows(activity, 1, TrendsFragment.class,
                "@once" + word, "@twice" + word + " a", "@twice" + word + " b");
        trends.hotLabel.performClick();
        waitForRows(activity, 1, TrendsFragment.class, "@twice" + word, "@once" + word);

        tapRow(trends, "@once" + word);
        waitForRows(activity, 1, TagFragment.class, "@once" + word);
        assertEquals("@once" + word, activity.getActionBar().getTitle());
        // Back pops the TagFragment. The tab's current top fragment is then fetched again rather
        // than reusing the earlier reference.
        activity.onBackPressed();
        waitForRows(activity, 1, TrendsFragment.class, "@twice" + word, "@once" + word);
        trends = (TrendsFragment) top(activity, 1);
        trends.newLabel.performClick();
        waitForRows(activity, 1, TrendsFragment.class, "@once" + word, "@twice" + word + " a", "@twice" + word + " b");
    }

    /**
     * The backend is cut after launch, so Trending's load fails. The progress bar must still hide,
     * and each pull-to-refresh, for posts and then for tags, must stop spinning. finally restores
     * the backend even when a wait fails, and a last refresh must then list the post.
     */
    @Test
    public void trendingThatFailsToLoadEndsItsSpinnersAndLoadsOnRefresh() throws Exception {
        savePost("@x" + word, 0);
        MyActivity activity = launch();
        setBackendReachable(false);
        TrendsFragment trends;
        try {
            selectTab(activity, 1);
            trends = (TrendsFragment) top(activity, 1);
            waitFor("the progress bar to hide", () -> trends.mProgressBar.getVisibility() == View.INVISIBLE);
            pullToRefresh(trends);
            waitFor("the posts' refresh to end", () -> !isRefreshing(trends));
            trends.hotLabel.performClick();
            pullToRefresh(trends);
            waitFor("the tags' refresh to end", () -> !isRefreshing(trends));
        } finally {
            setBackendReachable(true);
        }
        pullToRefresh(trends);
        waitForRows(activity, 1, TrendsFragment.class, "@x" + word);
    }

    /**
     * liked is marked only through SPF_LIKES and mine only through a userID of word, so My Likes
     * and My Posts each expect just one of them.
     */
    @Test
    public void meListsMyPostsAndMyLikesAndOpensTheTappedPost() throws Exception {
        ParseObject liked = savePost("liked " + word, 1);
        ParseObject mine = savePost("mine " + word, 0);
        mine.put("userID", word);
        mine.save();
        app().getSharedPreferences(Const.SPF_LIKES, 0).edit()
                .putStringSet(Const.SPF_LIKES, new HashSet<String>(Arrays.asList(liked.getObjectId()))).commit();
        MyActivity activity = launch();
        selectTab(activity, 2);
        assertEquals("Me", activity.getActionBar().getTitle());

        ((MeFragment) top(activity, 2)).getView().findViewById(R.id.myPosts).performClick();
        MyMumbleFragment myPosts = waitForRows(activity, 2, MyMumbleFragment.class, "mine " + word);
        assertEquals("My Posts", activity.getActionBar().getTitle());
        pullToRefresh(myPosts);
        waitFor("the refresh to end", () -> !isRefreshing(myPosts));
        tapRow(myPosts, "mine " + word);
        waitForRows(activity, 2, CommentFragment.class, "mine " + word);

        // The two back presses pop the CommentFragment and then My Posts; idling the main looper
        // lets them finish before the title is read.
        activity.onBackPressed();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Me", activity.getActionBar().getTitle());
        ((MeFragment) top(activity, 2)).getView().findViewById(R.id.myLikes).performClick();
        waitForRows(activity, 2, MyMumbleFragment.class, "liked " + word);
        assertEquals("My Likes", activity.getActionBar().getTitle());
    }

    /**
     * Tabs 0 and 1 each get a CommentFragment pushed. The post action is hidden on Trending and
     * visible again on Near Me. Up pops only Near Me's stack and leaves Trending's CommentFragment
     * on top, and Back at Near Me's root finishes the activity.
     */
    @Test
    public void eachTabKeepsItsOwnStackAndTitle() throws Exception {
        savePost("near " + word, 4000000);
        MyActivity activity = launch();
        assertEquals("Near Me", activity.getActionBar().getTitle());
        tapRow(waitForRows(activity, 0, HomePageFragment.class, "near " + word), "near " + word);
        waitForRows(activity, 0, CommentFragment.class, "near " + word);

        selectTab(activity, 1);
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_post).isVisible());
        tapRow(waitForRows(activity, 1, TrendsFragment.class, "near " + word), "near " + word);
        waitForRows(activity, 1, CommentFragment.class, "near " + word);

        selectTab(activity, 0);
        assertEquals("Comments", activity.getActionBar().getTitle());
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_post).isVisible());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        waitForRows(activity, 0, HomePageFragment.class, "near " + word);
        assertEquals("Near Me", activity.getActionBar().getTitle());
        assertTrue(top(activity, 1) instanceof CommentFragment);

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * With GPS off, launch shows the prompt, and its positive button starts the location source
     * settings screen; on a second launch the negative button just dismisses it.
     */
    @Test
    public void withGpsOffTheDialogOffersTheLocationSettings() throws Exception {
        LocationManager manager = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MyActivity activity = launch();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Your GPS seems to be disabled, do you want to enable it?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        launch();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
