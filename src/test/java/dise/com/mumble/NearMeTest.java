/*
 * Drives the Near Me tab and the post screen against the backend, then reads the stored records
 * back through Parse queries. Each test sets a device id first, and most also set a location
 * before launching. Loads and saves finish later, so checks wait on the rows of tab 0 or poll the
 * server with waitFor. Likes are checked on screen right after a tap and then on the server's
 * likesCount.
 */
package dise.com.mumble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import dise.com.mumble.util.Const;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class NearMeTest extends AppTest {

    @Before
    public void registerDevice() {
        setDeviceId();
    }

    /**
     * Shorthand for waitForRows on tab 0 with HomePageFragment, returning the fragment for further
     * taps.
     */
    private HomePageFragment nearMe(MyActivity activity, String... shown) throws Exception {
        return waitForRows(activity, 0, HomePageFragment.class, shown);
    }

    /**
     * The cast assumes the like button's background is a ColorDrawable: app_theme when liked and
     * text_color_unselected when not, as the tests expect.
     */
    private int likeColour(HomePageFragment home, String text) throws Exception {
        return ((ColorDrawable) shownRow(home, text).findViewById(R.id.like).getBackground()).getColor();
    }

    private static ParseQuery<ParseObject> mumble(String id) {
        return ParseQuery.getQuery("Mumble").whereEqualTo("objectId", id);
    }

    /**
     * Likes are old 5, mid 0 and new 2, saved in that order. Newest first gives new, mid, old, and
     * Hot gives old, new, mid. hotter (9 likes) is saved later and pulled in, so it leads the Hot
     * list.
     */
    @Test
    public void feedListsNearbyPostsNewestFirstAndHotMostLikedFirst() throws Exception {
        savePost("old " + word, 5);
        savePost("mid " + word, 0);
        savePost("new " + word, 2);
        setDeviceLocation();
        MyActivity activity = launch();
        HomePageFragment home = nearMe(activity, "new " + word, "mid " + word, "old " + word);
        View row = shownRow(home, "new " + word);
        assertEquals("2 likes", ((TextView) row.findViewById(R.id.likes)).getText().toString());
        assertEquals("0 comments", ((TextView) row.findViewById(R.id.comments)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.date)).getText().toString().contains("ago"));

        home.hotLabel.performClick();
        nearMe(activity, "old " + word, "new " + word, "mid " + word);
        // The selected label turns opaque white and the other takes text_color_unselected.
        assertEquals(0xFFFFFFFF, home.hotLabel.getCurrentTextColor());
        assertEquals(app().getResources().getColor(R.color.text_color_unselected), home.newLabel.getCurrentTextColor());

        savePost("hotter " + word, 9);
        pullToRefresh(home);
        nearMe(activity, "hotter " + word, "old " + word, "new " + word, "mid " + word);

        // The newest order is expected as the first three posts; hotter is not among the texts
        // given, though it is stored.
        home.newLabel.performClick();
        nearMe(activity, "new " + word, "mid " + word, "old " + word);
        assertEquals(0xFFFFFFFF, home.newLabel.getCurrentTextColor());
    }

    /**
     * No location is set before launch. Tapping Hot must still switch the fragment to the Hot
     * order, so newest is false at once.
     */
    @Test
    public void hotBeforeTheFirstLoadWaitsForTheLocation() throws Exception {
        HomePageFragment home = (HomePageFragment) top(launch(), 0);
        home.hotLabel.performClick();
        assertFalse(home.newest);
    }

    /**
     * The first launch must create exactly one User with androidID word. The second must fill its
     * userLocation and still leave one record, so a known device is not registered twice.
     */
    @Test
    public void locationRegistersTheDeviceOnceThenSavesItsLocation() throws Exception {
        setDeviceLocation();
        launch();
        waitFor("the device's User record",
                () -> ParseQuery.getQuery("User").whereEqualTo("androidID", word).count() == 1);
        launch();
        waitFor("its userLocation", () -> {
            List<ParseObject> users = ParseQuery.getQuery("User").whereEqualTo("androidID", word).find();
            return users.size() == 1 && users.get(0).getParseGeoPoint("userLocation") != null;
        });
    }

    /**
     * A User already exists, but the backend is down while the app looks it up. Once it is back,
     * idling the main looper and sleeping let queued work finish. The count must stay 1, so a
     * failed lookup is not taken for a missing user.
     */
    @Test
    public void aFailedUserLookupRegistersNoSecondUser() throws Exception {
        ParseObject user = new ParseObject("User");
        user.put("androidID", word);
        user.save();
        setDeviceLocation();
        setBackendReachable(false);
        try {
            launch();
            Thread.sleep(2000);
        } finally {
            setBackendReachable(true);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2000);
        assertEquals(1, ParseQuery.getQuery("User").whereEqualTo("androidID", word).count());
    }

    /**
     * Hot is tapped while the newest load may still be running. Once both lists are filled, Hot
     * must show liked (1 like) first and newest must show new first.
     */
    @Test
    public void hotTappedWhileNewLoadsKeepsEachOrderInItsOwnList() throws Exception {
        savePost("liked " + word, 1);
        savePost("new " + word, 0);
        setDeviceLocation();
        MyActivity activity = launch();
        HomePageFragment home = (HomePageFragment) top(activity, 0);
        home.hotLabel.performClick();
        waitFor("both orders", () -> home.mMumblePosts != null && home.mMumblePostsHot != null);
        nearMe(activity, "liked " + word, "new " + word);
        home.newLabel.performClick();
        nearMe(activity, "new " + word, "liked " + word);
    }

    @Test
    public void postActionSavesTheTrimmedPostWithItsTagsAndNearMeShowsIt() throws Exception {
        setDeviceLocation();
        ActivityController<? extends MyActivity> controller = start();
        nearMe(controller.get());
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.action_post));
        // The post action passes the device location as the location extra, and PostActivity is
        // built from that same intent.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(latitude, ((Location) intent.getParcelableExtra("location")).getLatitude(), 1e-9);
        PostActivity post = Robolectric.buildActivity(PostActivity.class, intent).setup().get();

        // Whitespace around the message and the blank line inside it are dropped, but the
        // indentation before again stays, which gives the content expected below.
        String typed = "\n  hi @" + word + " there\n\n  again \n";
        ((EditText) post.findViewById(R.id.editText)).setText(typed);
        Menu menu = new RoboMenu(post);
        post.onCreateOptionsMenu(menu);
        post.onPrepareOptionsMenu(menu);
        // The counter is 150 minus the raw length, spaces and newlines included.
        assertEquals(String.valueOf(150 - typed.length()), menu.findItem(R.id.character_count).getTitle().toString());
        assertTrue(shadowOf(post).clickMenuItem(R.id.action_post_message));
        waitFor("the post screen to close once the post is stored", post::isFinishing);

        controller.pause().resume();
        String content = "hi @" + word + " there\n  again";
        nearMe(controller.get(), content);
        ParseObject saved = ParseQuery.getQuery("Mumble").whereEqualTo("userID", word).getFirst();
        assertEquals(content, saved.getString("content"));
        assertEquals(Arrays.asList("@" + word), saved.getList("tags"));
        assertEquals(latitude, saved.getParseGeoPoint("userLocation").getLatitude(), 1e-9);
        assertEquals("@android", saved.getString("msgLocation"));
    }

    /**
     * Empty, whitespace-only and 151-character text, one over the 150 the counter counts from,
     * must each leave the screen open on Post, while Up closes it. No intent is given, so there is
     * no location extra.
     */
    @Test
    public void postSavesNothingWhenBlankOrTooLongAndUpCloses() throws Exception {
        char[] tooLong = new char[151];
        Arrays.fill(tooLong, 'a');
        for (String typed : new String[] {"", " \n \t\n", new String(tooLong)}) {
            PostActivity post = Robolectric.buildActivity(PostActivity.class).setup().get();
            ((EditText) post.findViewById(R.id.editText)).setText(typed);
            shadowOf(post).clickMenuItem(R.id.action_post_message);
            assertFalse(post.isFinishing());
            shadowOf(post).clickMenuItem(android.R.id.home);
            assertTrue(post.isFinishing());
        }
    }

    /**
     * The count label, button colour and isMumbleLiked all change at the tap, before the server is
     * checked; waitFor then polls until likesCount matches. A second tap reverses all of them.
     */
    @Test
    public void likeRaisesTheCountOnTheDeviceAndServerAndTappingAgainUndoesIt() throws Exception {
        final ParseObject saved = savePost("like " + word, 0);
        String id = saved.getObjectId();
        setDeviceLocation();
        MyActivity activity = launch();
        HomePageFragment home = nearMe(activity, "like " + word);

        shownRow(home, "like " + word).findViewById(R.id.like).performClick();
        assertEquals("1 likes", ((TextView) shownRow(home, "like " + word).findViewById(R.id.likes)).getText().toString());
        assertEquals(app().getResources().getColor(R.color.app_theme), likeColour(home, "like " + word));
        assertTrue(activity.isMumbleLiked(id));
        waitFor("likesCount 1", () -> mumble(id).getFirst().getInt("likesCount") == 1);

        shownRow(home, "like " + word).findViewById(R.id.like).performClick();
        assertEquals("0 likes", ((TextView) shownRow(home, "like " + word).findViewById(R.id.likes)).getText().toString());
        assertEquals(app().getResources().getColor(R.color.text_color_unselected), likeColour(home, "like " + word));
        assertFalse(activity.isMumbleLiked(id));
        waitFor("likesCount 0", () -> mumble(id).getFirst().getInt("likesCount") == 0);
    }

    /**
     * SPF_LIKES lists both posts, but only counted has a like on the server. After loading,
     * uncounted is shown unliked and dropped from isMumbleLiked. uncounted is listed first because
     * it was saved later.
     */
    @Test
    public void reloadShowsLikesThatTheServerCountsAndDropsTheOthers() throws Exception {
        ParseObject counted = savePost("counted " + word, 1);
        ParseObject uncounted = savePost("uncounted " + word, 0);
        app().getSharedPreferences(Const.SPF_LIKES, 0).edit().putStringSet(Const.SPF_LIKES,
                new HashSet<String>(Arrays.asList(counted.getObjectId(), uncounted.getObjectId()))).commit();
        setDeviceLocation();
        MyActivity activity = launch();
        HomePageFragment home = nearMe(activity, "uncounted " + word, "counted " + word);

        assertEquals(app().getResources().getColor(R.color.app_theme), likeColour(home, "counted " + word));
        assertEquals(app().getResources().getColor(R.color.text_color_unselected), likeColour(home, "uncounted " + word));
        assertTrue(activity.isMumbleLiked(counted.getObjectId()));
        assertFalse(activity.isMumbleLiked(uncounted.getObjectId()));
    }
}
