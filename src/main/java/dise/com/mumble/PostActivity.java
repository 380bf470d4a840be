/*
 * Composes a new post. A live counter in the action bar shows how many of the 150 characters
 * remain, and the post action cleans the text, extracts @tags and saves a message object in the
 * background. The location arrives in the launching intent and is stored with the post, and the
 * screen closes once the save callback fires.
 */
package dise.com.mumble;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import dise.com.mumble.util.Const;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostActivity extends Activity {

	/**
	 * Characters left out of 150, shown by onPrepareOptionsMenu; it goes negative when the text is
	 * longer than 150.
	 */
	int charCount = 150;
	private EditText mEditPost;
	private Menu menu;
	private ParseGeoPoint geoPoint;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post);

		InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Opens the keyboard as the screen appears; onStop hides it again.
        imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		
		mEditPost = (EditText) findViewById(R.id.editText);
		
		mEditPost.addTextChangedListener(mTextEditorWatcher);
		
		Location location = getIntent().getParcelableExtra(Const.INTENT_EXTRA_LOCATION);
		
		// Without a location extra, geoPoint stays null and the up arrow is not enabled.
		if (location == null) {
			Log.i(null, "there is no location");
		}
		else 
		{
			geoPoint = new ParseGeoPoint(location.getLatitude(), location.getLongitude());
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.findItem(R.id.character_count).setTitle(String.valueOf(charCount));
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.post, menu);
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case R.id.action_post_message:
			sendPost();
			break;

		case android.R.id.home:
			onBackPressed();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private final TextWatcher mTextEditorWatcher = new TextWatcher() {

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// For example, 20 typed characters give 130; invalidateOptionsMenu then has
			// onPrepareOptionsMenu redraw the count.
			charCount = 150 - s.length();
			Log.i(null, "cont" + charCount);
			invalidateOptionsMenu();
		}

		public void afterTextChanged(Editable s) {
		}
	};

	public void sendPost() {
		String mumbleMsg = mEditPost.getText().toString();
		//remove enters and blank spaces at start and end
		mumbleMsg=  mumbleMsg.trim().replaceAll("(?m)^[ \t]*\r?\n", "");

		// The limit is checked after cleanup, so removed blank lines do not count: "hi\n\n
		// \nthere" becomes "hi\nthere" first. Empty or over-long text is ignored without any
		// feedback.
		if (mumbleMsg.length() > 0 && mumbleMsg.length() <= 150) {
			ParseObject mumblePost = new ParseObject(Const.CLASS_MESSAGES);
			mumblePost.put(Const.KEY_CONTENT, mumbleMsg);
			mumblePost.put(Const.KEY_USER_LOCATION, geoPoint);
			mumblePost.put(Const.KEY_TAG_LOCATION, "@android");
			mumblePost.put(Const.KEY_TAGS, getTags(mumbleMsg));
			// Uses the same device id that MyActivity reads and MyMumbleFragment filters on for
			// the user's own posts.
			mumblePost.put(Const.KEY_USER_ID,  Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) );
			// The callback runs whether or not the save succeeded, and closes the screen either
			// way.
			mumblePost.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					onBackPressed();
				}
			});
		}
	}

	protected List<String> getTags(String msg) {
     Pattern tagPattern = Pattern.compile("@(\\w+)");


     Matcher mat    = tagPattern.matcher(msg);
     List<String> tags = new ArrayList<String>();
     
     while(mat.find())
     {
    	 tags.add("@" + mat.group(1));
     }
     
     return tags;
	}
}
