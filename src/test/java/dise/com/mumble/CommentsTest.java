/*
 * Drives the comment and tag screens end to end against the backend. Each test saves its own posts
 * at its own place, launches the app and checks what a tab's top screen lists after taps,
 * pull-to-refresh, a reply, an unreachable backend and recreation of the activity. Before each
 * test, the device gets this test's id and location, ahead of the launch.
 */
package dise.com.mumble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class CommentsTest extends AppTest {

    @Before
    public void placeDevice() {
        setDeviceId();
        setDeviceLocation();
    }

    private static void tapTag(android.support.v4.app.Fragment screen, String post, String tag) throws Exception {
        TextView content = (TextView) shownRow(screen, post).findViewById(R.id.content);
        Spanned text = (Spanned) content.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(tag)) {
                span.onClick(content);
                return;
            }
        }
        throw new AssertionError(tag + " is not tappable in " + post);
    }

    @Test
    public void tappingAPostOpensItsCommentsOldestFirst() throws Exception {
        ParseObject post = savePost("post " + word, 3);
        saveComment(post, "first " + word);
        saveComment(post, "second " + word);
        MyActivity activity = launch();
        // The post appears in Near Me because savePost placed it at this test's place, which is
        // the place the device reports.
        HomePageFragment home = waitForRows(activity, 0, HomePageFragment.class, "post " + word);

        // The comments are expected oldest first, below the post in row 0, and only the post's row
        // shows the likes count.
        tapRow(home, "post " + word);
        CommentFragment comments = waitForRows(activity, 0, CommentFragment.class,
                "post " + word, "first " + word, "second " + word);
        assertEquals("Comments", activity.getActionBar().getTitle());
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("3 likes", ((TextView) shownRow(comments, "post " + word).findViewById(R.id.likes)).getText().toString());

        saveComment(post, "third " + word);
        // A comment saved after the screen has loaded appears only after a pull to refresh, and it
        // appears last.
        pullToRefresh(comments);
        waitForRows(activity, 0, CommentFragment.class, "post " + word, "first " + word, "second " + word, "third " + word);
    }

    @Test
    public void replySavesTheCommentRaisesTheCountAndShowsItUnderThePost() throws Exception {
        final ParseObject post = savePost("reply " + word, 0);
        MyActivity activity = launch();
        tapRow(waitForRows(activity, 0, HomePageFragment.class, "reply " + word), "reply " + word);
        CommentFragment comments = waitForRows(activity, 0, CommentFragment.class, "reply " + word);
        EditText field = (EditText) comments.getView().findViewById(R.id.replyField);

        // A reply of only whitespace must add nothing, and the next reply is expected trimmed,
        // with the field emptied right after the click.
        field.setText(" \n ");
        comments.getView().findViewById(R.id.replyButton).performClick();
        field.setText("  thanks " + word + " ");
        comments.getView().findViewById(R.id.replyButton).performClick();
        assertEquals("", field.getText().toString());

        waitForRows(activity, 0, CommentFragment.class, "reply " + word, "thanks " + word);
        // Polled, since the count may change after the comment shows. A count of 1 also shows that
        // the blank reply saved nothing.
        waitFor("commentsCount 1", () -> ParseQuery.getQuery("Mumble").get(post.getObjectId()).getInt("commentsCount") == 1);
        assertEquals(1, ParseQuery.getQuery("Comments").whereEqualTo("mumbleID", post.getObjectId()).count());
    }

    @Test
    public void tappingATagListsItsPostsAndOnlyAnotherTagMovesOn() throws Exception {
        String a = "@a" + word;
        String b = "@b" + word;
        savePost("one " + a, 0);
        savePost("two " + a + " " + b, 0);
        savePost("three " + b, 0);
        MyActivity activity = launch();
        // The posts are expected newest first, so three comes before two and two before one.
        HomePageFragment home = waitForRows(activity, 0, HomePageFragment.class,
                "three " + b, "two " + a + " " + b, "one " + a);

        tapTag(home, "two " + a + " " + b, a);
        TagFragment tagA = waitForRows(activity, 0, TagFragment.class, "two " + a + " " + b, "one " + a);
        assertEquals(a, activity.getActionBar().getTitle());
        // Tapping the tag of the list already open must not push another screen, so the top stays
        // the same instance.
        tapTag(tagA, "two " + a + " " + b, a);
        assertSame(tagA, top(activity, 0));

        // A different tag in the same post does push a screen, and that screen lists the posts
        // tagged b, newest first.
        tapTag(tagA, "two " + a + " " + b, b);
        TagFragment tagB = waitForRows(activity, 0, TagFragment.class, "three " + b, "two " + a + " " + b);
        assertEquals(b, activity.getActionBar().getTitle());
        savePost("four " + b, 0);
        pullToRefresh(tagB);
        waitForRows(activity, 0, TagFragment.class, "four " + b, "three " + b, "two " + a + " " + b);

        // A row in a tag list opens that post's comments, just as a Near Me row does.
        tapRow(tagB, "three " + b);
        waitForRows(activity, 0, CommentFragment.class, "three " + b);
    }

    @Test
    public void aTagListThatFailsToLoadEndsItsSpinnersAndLoadsOnRefresh() throws Exception {
        String tag = "@" + word;
        savePost("one " + tag, 0);
        MyActivity activity = launch();
        HomePageFragment home = waitForRows(activity, 0, HomePageFragment.class, "one " + tag);
        // From here on, requests go to a closed port, so both the tag list's first load and the
        // refresh fail. The finally restores the backend even if a wait times out.
        setBackendReachable(false);
        TagFragment tags;
        try {
            tapTag(home, "one " + tag, tag);
            shadowOf(Looper.getMainLooper()).idle();
            tags = (TagFragment) top(activity, 0);
            // A failed load must still hide the progress bar, and a failed refresh must still end.
            waitFor("the progress bar to hide", () -> tags.mProgressBar.getVisibility() == View.INVISIBLE);
            pullToRefresh(tags);
            waitFor("the refresh to end", () -> !isRefreshing(tags));
        } finally {
            setBackendReachable(true);
        }
        // With the backend back, a new pull loads the list in the same screen.
        pullToRefresh(tags);
        waitForRows(activity, 0, TagFragment.class, "one " + tag);
    }

    @Test
    public void recreatingTheAppWithATagAndAPostOpenShowsTheTabRoots() throws Exception {
        String tag = "@" + word;
        savePost("one " + tag, 9000000);
        ActivityController<? extends MyActivity> controller = start();
        tapTag(waitForRows(controller.get(), 0, HomePageFragment.class, "one " + tag), "one " + tag, tag);
        waitForRows(controller.get(), 0, TagFragment.class, "one " + tag);
        // Tab 1 keeps its own stack, with comments on top of Trending, while tab 0 keeps its tag
        // screen.
        selectTab(controller.get(), 1);
        tapRow(waitForRows(controller.get(), 1, TrendsFragment.class, "one " + tag), "one " + tag);
        waitForRows(controller.get(), 1, CommentFragment.class, "one " + tag);

        // recreate destroys and rebuilds the activity. Each tab is then expected back at its root:
        // Trending on tab 1, and Near Me once tab 0 is selected.
        controller.recreate();
        waitForRows(controller.get(), 1, TrendsFragment.class, "one " + tag);
        selectTab(controller.get(), 0);
        waitForRows(controller.get(), 0, HomePageFragment.class, "one " + tag);
    }
}
