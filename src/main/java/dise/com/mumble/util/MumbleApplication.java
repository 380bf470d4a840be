/*
 * Application subclass whose onCreate initializes the Parse SDK with an application ID and client
 * key when the process starts.
 */
package dise.com.mumble.util;

import android.app.Application;

import com.parse.Parse;

/** Main application object. */
public class MumbleApplication extends Application {

  public static final boolean APPDEBUG = false;
  public static final String APPTAG = "AnyWall";

  @Override
  public void onCreate() {
    super.onCreate();
    Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");

  }
}
