/*
 * Gives each Robolectric test a random word and a random place, so that its posts and its device
 * id differ from other tests'. It writes posts and comments straight to the Parse backend,
 * launches the app from its launcher intent, and drives and reads its screens. Every wait goes
 * through waitFor, which advances the main looper in 50 ms steps and polls a condition until it
 * holds or 30 seconds pass. Screens are found through top, which finds the pager's container
 * fragment for a tab and reads its child fragment in tabcontent.
 */
package dise.com.mumble;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import dise.com.mumble.util.MumblePost;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app as the launcher does, against the local Parse backend, and waits for its
 * answers on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * How long waitFor keeps polling, in wall-clock milliseconds, before it fails the test.
     */
    private static final long DEADLINE_MILLIS = 30000;

    /** A word of its own for each test's data. */
    protected final String word = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);

    /** A place of this test's own, far from the other tests' posts. */
    protected double latitude = -60 + 120 * Math.random();
    /**
     * Drawn from -170 up to 170, just as the latitude is drawn from -60 up to 60. For example, a
     * Math.random() of 0.25 gives -170 + 85 = -85.
     */
    protected double longitude = -170 + 340 * Math.random();

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the device a last known location at this test's place, as a GPS fix would. */
    protected void setDeviceLocation() {
        // Both location permissions are granted, so a check for either one passes before the fix
        // is read.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamps the fix with the current time instead of leaving it at 0.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Application.LOCATION_SERVICE))
                .simulateLocation(location);
    }

    /** Gives the device this test's own ANDROID_ID. */
    protected void setDeviceId() {
        // The random word becomes ANDROID_ID, so each test runs as a different device.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, word);
    }

    /** Saves a post at this test's place, as another device would. */
    protected ParseObject savePost(String content, int likes) throws Exception {
        ParseObject post = new ParseObject("Mumble");
        post.put("content", content);
        post.put("userLocation", new ParseGeoPoint(latitude, longitude));
        post.put("likesCount", likes);
        List<String> tags = new ArrayList<String>();
        // Uses the same pattern that PostAdapter links, so the stored tags match what the rows
        // make tappable; for example, "two @ax @bx" stores ["@ax", "@bx"].
        Matcher tag = Pattern.compile("@\\w+").matcher(content);
        while (tag.find()) {
            tags.add(tag.group());
        }
        post.put("tags", tags);
        // save blocks until the backend answers, so the post exists before the app is launched.
        post.save();
        return post;
    }

    protected static void saveComment(ParseObject post, String content) throws Exception {
        ParseObject comment = new ParseObject("Comments");
        comment.put("content", content);
        // The comment points to its post by the post's objectId, which exists only after the post
        // has been saved.
        comment.put("mumbleID", post.getObjectId());
        comment.save();
    }

    /** Waits until the list of the screen on top of a tab shows just these rows. */
    protected <T extends Fragment> T waitForRows(final MyActivity activity, final int tab, Class<T> screen,
                                                 final String... shown) throws Exception {
        // Type, view and adapter are checked before the rows are read, because during a push the
        // top fragment may still be the old screen or may not have a view yet.
        waitFor(screen.getSimpleName() + " to show " + Arrays.toString(shown), () -> {
            Fragment top = top(activity, tab);
            return screen.isInstance(top) && top.getView() != null && list(top).getAdapter() != null
                    && rowTexts(top).equals(Arrays.asList(shown));
        });
        // Read again after the wait, so the screen returned is the one that matched.
        return screen.cast(top(activity, tab));
    }

    protected static MyActivity launch() throws Exception {
        return start().get();
    }

    /** Starts the launcher's activity from the manifest's launcher intent. */
    protected static ActivityController<? extends MyActivity> start() throws Exception {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The launcher intent names the activity class. It must be MyActivity or a subclass, or
        // asSubclass throws ClassCastException.
        Class<? extends MyActivity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(MyActivity.class);
        // setup takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(activity, launcher).setup();
    }

    /** Pulls a list down to refresh it. */
    protected static void pullToRefresh(Fragment screen) {
        View list = screen.getView().findViewById(R.id.list);
        long time = SystemClock.uptimeMillis();
        // One down at y=10, 49 moves from y=30 to y=990 in 20 px steps, and an up at y=1000, all
        // at x=100 with one timestamp: a long downward drag on the list.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 1000; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 1000, 0));
    }

    /** Points the app's Parse client at a closed port on this machine, or back at the local backend. */
    protected static void setBackendReachable(boolean reachable) throws Exception {
        // Both fields are private statics of the Parse SDK, so the change holds for the whole JVM
        // until it is set again. Callers that turn the backend off restore it in a finally.
        Field server = Class.forName("com.parse.ParseRESTCommand").getDeclaredField("server");
        Field retryDelay = Class.forName("com.parse.ParseRequest").getDeclaredField("defaultInitialRetryDelay");
        server.setAccessible(true);
        retryDelay.setAccessible(true);
        // Port 1 is the closed port. The initial retry delay is set to 1 ms in both cases.
        server.set(null, new URL(reachable ? "http://localhost:1337/parse/" : "http://localhost:1/parse/"));
        retryDelay.set(null, 1L);
    }

    protected static boolean isRefreshing(Fragment screen) {
        return ((PullToRefreshListView) screen.getView().findViewById(R.id.list)).isRefreshing();
    }

    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + DEADLINE_MILLIS;
        while (true) {
            // Each round runs the due main-looper tasks and moves the looper's clock on by 50 ms,
            // so posted and delayed callbacks fire. The 20 ms real sleep below lets work on other
            // threads move on between rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that holds on the last
            // round still passes. The failure is an AssertionError, which callers such as StartApp
            // can catch.
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    protected static void selectTab(MyActivity activity, int tab) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
        // idle runs what the page change posted to the main looper, so the new tab is set up
        // before the caller looks it up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen on top of a tab's stack. */
    protected static Fragment top(MyActivity activity, int tab) {
        // FragmentPagerAdapter tags each page's fragment as android:switcher:<pager
        // id>:<position>. The top screen is whatever that container's child manager holds in
        // tabcontent.
        Fragment container = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        return container.getChildFragmentManager().findFragmentById(R.id.tabcontent);
    }

    protected static List<String> tabTitles(MyActivity activity) {
        // The strip, the first child of the tabs view, is expected to hold one TextView per tab,
        // in order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    protected static ListView list(Fragment screen) {
        // getRefreshableView is the plain ListView inside the pull-to-refresh wrapper.
        return ((PullToRefreshListView) screen.getView().findViewById(R.id.list)).getRefreshableView();
    }

    /** The row that the list shows for the post or tag with this text, scrolled into view. */
    protected static View shownRow(Fragment screen, String text) throws Exception {
        ListView list = list(screen);
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            // A MumblePost is matched by its content and any other item, such as a tag string, by
            // equals, so one search serves both post lists and tag lists.
            if (item != null && text.equals(item instanceof MumblePost ? ((MumblePost) item).getContent() : item)) {
                list.setSelection(position);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // setSelection scrolls the row into view and the looper runs the layout. The child
                // index is the position minus the first visible one, so position 12 with 10 first
                // visible is child 2.
                return list.getChildAt(position - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("No row shows " + text);
    }

    /** Taps the row that shows this text. */
    protected static void tapRow(Fragment screen, String text) throws Exception {
        ListView list = list(screen);
        View row = shownRow(screen, text);
        // performItemClick runs the list's item click listener as a tap on that row would.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of a list's rows that hold this test's word, in the order shown. */
    protected List<String> rowTexts(Fragment screen) {
        ListView list = list(screen);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Null items are skipped before any row is built for them.
            if (list.getAdapter().getItem(i) == null) {
                continue;
            }
            // A fresh row is built for each item, so texts are read even from rows that are off
            // screen.
            View row = list.getAdapter().getView(i, null, list);
            TextView content = (TextView) row.findViewById(R.id.content);
            // Post rows have a content view, while a tag row is itself the TextView.
            String text = (content != null ? content : (TextView) row).getText().toString();
            // Only texts that contain this test's word are kept, so posts that other tests saved
            // do not count.
            if (text.contains(word)) {
                texts.add(text);
            }
        }
        return texts;
    }
}
