package dise.com.mumble;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Starts the app as the launcher does, against the local Parse backend, and waits for its
 * answers on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final long DEADLINE_MILLIS = 30000;

    /** A word of its own for each test's data. */
    protected final String word = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the device a last known location, as a GPS fix would. */
    protected static void setDeviceLocation(double latitude, double longitude) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Application.LOCATION_SERVICE))
                .simulateLocation(location);
    }

    protected static MyActivity launch() throws Exception {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends MyActivity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(MyActivity.class);
        return Robolectric.buildActivity(activity, launcher).setup().get();
    }

    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + DEADLINE_MILLIS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    protected static void selectTab(MyActivity activity, int tab) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen on top of a tab's stack. */
    protected static Fragment top(MyActivity activity, int tab) {
        Fragment container = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        return container.getChildFragmentManager().findFragmentById(R.id.tabcontent);
    }

    protected static List<String> tabTitles(MyActivity activity) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    protected static ListView list(Fragment screen) {
        return ((PullToRefreshListView) screen.getView().findViewById(R.id.list)).getRefreshableView();
    }

    /** The texts of a list's rows, as shown. */
    protected static List<String> rowTexts(Fragment screen) {
        ListView list = list(screen);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == null) {
                continue;
            }
            View row = list.getAdapter().getView(i, null, list);
            TextView content = (TextView) row.findViewById(R.id.content);
            texts.add((content != null ? content : (TextView) row).getText().toString());
        }
        return texts;
    }
}
