/*
 * Launches the activity once and checks its starting state, from the application class and tab
 * titles to the Parse server address, which must match the manifest's com.parse.SERVER_URL
 * meta-data.
 */
package dise.com.mumble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;

import dise.com.mumble.util.MumbleApplication;

import org.junit.Test;

public class LaunchTest extends AppTest {

    @Test
    public void startsFromTheManifestWithItsThreeTabsAndNearMeFirst() throws Exception {
        MyActivity activity = launch();

        assertTrue(activity.getApplication() instanceof MumbleApplication);
        assertEquals("[Near Me, Trending, Me]", tabTitles(activity).toString());
        assertTrue(top(activity, 0) instanceof HomePageFragment);
        assertEquals("Near Me", activity.getActionBar().getTitle());

        String server = activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.parse.SERVER_URL");
        // The SDK keeps its server in a private static field, so reflection reads it; get(null)
        // works only because the field is static.
        java.lang.reflect.Field field = Class.forName("com.parse.ParseRESTCommand").getDeclaredField("server");
        field.setAccessible(true);
        assertEquals(server, field.get(null).toString());
    }
}
