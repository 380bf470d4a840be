/*
 * Shared constants: a request code, location update timings, Parse class and field names, a tag
 * limit, tab identifiers and a preference key. All are static and final except TAB and SPF_LIKES,
 * which any code can reassign.
 */
package dise.com.mumble.util;

public class Const {

    // Request code used when resolving a connection failure
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    public static final String INTENT_EXTRA_LOCATION = "location";
    // Milliseconds per second
    public static final int MILLISECONDS_PER_SECOND = 1000;
    // Update frequency in seconds
    public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
    // The fastest update frequency, in seconds
    public static final int FAST_CEILING_IN_SECONDS = 1;

    //ParseConst
    public static final String CLASS_MESSAGES = "Mumble";
    public static final String CLASS_COMMENTS = "Comments";
    public static final String CLASS_USER = "User";
    public static final String KEY_LAST_LOCATION = "lastLocation";
    public static final String KEY_USER_LOCATION = "userLocation";
    public static final String KEY_ANDROID_ID = "androidID";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_USER_ID = "userID";
    public static final String KEY_MUMBLE_ID = "mumbleID";
    public static final String KEY_CREATED_AT = "createdAt";
    public static final String KEY_TAG_LOCATION = "msgLocation";
    public static final String KEY_OBJECT_ID = "objectId";
    public static final String KEY_COMMENTS_COUNT = "commentsCount";
    public static final String KEY_LIKES_COUNT = "likesCount";

    public static final int TAGS_LIMIT = 10000;

    // tabs
    public static final String ME = "meTab";
    public static final String NEAR_ME = "nearMeTab";
    public static final String TRENDS = "trendsTab";
    /**
     * Not final and starts null, unlike the tab names above, so it holds a value only after some
     * code assigns it.
     */
    public static String TAB;
    public static String SPF_LIKES = "spfLikes";

    //searched ones
    public static final String KEY_TAGS = "tags";
    /**
     * A one-element array holding KEY_TAGS; final fixes only the reference, so its element can
     * still be overwritten.
     */
    public static final String [] KEYS_TAGS = {KEY_TAGS};

    public static final String IS_MY_MUMBLES_SELECTED = "isMyMumblesSelected";


}
