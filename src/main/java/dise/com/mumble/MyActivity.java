/*
 * Hosts the three-tab pager, keeps a separate fragment back stack for each tab, registers this
 * device in the Parse user class, and stores liked post ids in shared preferences. Each tab label
 * keys a list in hMapTabs whose last element is the fragment on screen: addFragments pushes onto
 * it, while removeFragment pops it, and both the back key and the up arrow keep popping until one
 * entry remains. currentPageSelected is set by the tab strip listener and decides which list back
 * navigation, the action bar title and the post menu item act on. setLocation stores a point and
 * starts the user lookup, which updates the single matching user row or creates a new one.
 */
package dise.com.mumble;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.astuetz.PagerSlidingTabStrip;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import dise.com.mumble.Interfaces.MumbleManager;
import dise.com.mumble.adapters.ViewPagerAdapter;
import dise.com.mumble.util.Const;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MyActivity extends FragmentActivity implements MumbleManager{
    private ViewPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Tab order: indexes 0, 1 and 2 match the pager pages, and each label keys one back stack in
     * hMapTabs.
     */
    static final String arrTabLabel[] = {Const.NEAR_ME, Const.TRENDS, Const.ME};
    private ParseGeoPoint mUserLocation;
    protected ActionBar bar;
    /**
     * Per-tab fragment history; the last element of each list is the visible fragment, and a size
     * of one means the tab is at its root.
     */
    protected HashMap<String, ArrayList<Fragment>> hMapTabs;
    /**
     * Index into arrTabLabel of the page last selected; it starts at 0 because the pager opens on
     * the first page.
     */
    private int currentPageSelected = 0;
    private String android_id;
    /**
     * Manager used by the last push or pop; removeFragment replaces it with the popped fragment's
     * own manager.
     */
    protected FragmentManager fm;
    private SharedPreferences spfLikes;
    
    /**
     * The lookup started here filters on android_id, which is only read in onCreate.
     */
    public void setLocation(ParseGeoPoint loc)
    {
    	mUserLocation = loc;
    	checkUserLocation();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);
        // This runs before anything has set mUserLocation, so the GPS prompt appears whenever the
        // GPS provider is off.
        statusCheck();

        android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID); 
        
    	spfLikes = getSharedPreferences(Const.SPF_LIKES, 0);

        bar = getActionBar();
        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background));
        bar.setDisplayShowHomeEnabled(true);
        
        // Every tab starts with an empty list, which is filled by addFragments calls made with add
        // set.
        hMapTabs = new HashMap<String, ArrayList<Fragment>>();
        for(String tabName: arrTabLabel)
        {
        	hMapTabs.put(tabName, new ArrayList<Fragment>());
        }
        
        // Create the adapter that will return a fragment for each of the three primary sections
        // of the app.
        mSectionsPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // A limit of 4 is more than the two neighbours any of the three pages can have, so no page
        // is torn down when swiping.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
        	@Override
        	public void onPageSelected(int position) 
        	{
            	currentPageSelected = position;
            	// Rebuilds the menu so that onPrepareOptionsMenu can hide the post action on every
            	// tab except the first.
            	invalidateOptionsMenu();
            	int size = hMapTabs.get(arrTabLabel[currentPageSelected]).size();

            	// At a tab's root there is nothing to go back to, so the up arrow is hidden; for
            	// deeper stacks, getActionBarTitle enables it again.
            	if(size == 1)
            		bar.setDisplayHomeAsUpEnabled(false);
        		
        		switch (position)
        		{
	        		case 0:
	        			// A root fragment shows the section's fixed title; a deeper one supplies
	        			// its own title from the top of the stack.
	        			if(size == 1)
	        				bar.setTitle(R.string.title_section1);
	        			else
	        				bar.setTitle(getActionBarTitle());
	        			break;
	        		case 1:
	        			if(size == 1)
	        				bar.setTitle(R.string.title_section2);
	        			else
	        				bar.setTitle(getActionBarTitle());
	        			break;
	        		case 2:
	        			if(size == 1)
		        			bar.setTitle(R.string.title_section3);
		        		else
		        			bar.setTitle(getActionBarTitle());
	        			break;		        
	        		default:
	        			break;
        		}
        		
        	}
        });
        

        tabs.setDividerColor(getResources().getColor(android.R.color.transparent));
        tabs.setTextColorResource(R.color.selector_tab_txt);
        tabs.setIndicatorHeight(6);
        tabs.setBackgroundColor(getResources().getColor(android.R.color.white));
        tabs.setIndicatorColorResource(R.color.app_theme);
        tabs.setViewPager(mViewPager);

    }
    
    /**
     * Reads the top of the current tab's stack, enables the up arrow, and returns the tag for a
     * TagFragment, the comments string for a CommentFragment, or the fragment's own title for a
     * MyMumbleFragment. Any other type returns null and leaves the arrow as it was. The stack must
     * not be empty.
     */
    private String getActionBarTitle()
    {
		Fragment fragment = hMapTabs.get(arrTabLabel[currentPageSelected]).get(hMapTabs.get(arrTabLabel[currentPageSelected]).size() - 1);
		String title = null;

		if(fragment instanceof TagFragment)
		{
			bar.setDisplayHomeAsUpEnabled(true);
			title = ((TagFragment)fragment).getCalloutTag();
		}
		else
			if(fragment instanceof CommentFragment)
			{
				bar.setDisplayHomeAsUpEnabled(true);
				title = getResources().getString(R.string.title_comments_section);
			}
			else
				if(fragment instanceof MyMumbleFragment)
				{
					bar.setDisplayHomeAsUpEnabled(true);
					title = ((MyMumbleFragment)fragment).getTitle();
				}
				
		return title;
    	
    }
    
    /**
     * Finds user rows whose android id matches this device. With exactly one match, its location
     * is overwritten and saved. With no match, createNewUser adds a row. Two or more matches, or a
     * query error, change nothing.
     */
    protected void checkUserLocation() {
    	ParseQuery<ParseObject> query = ParseQuery.getQuery(Const.CLASS_USER);
    	query.whereEqualTo(Const.KEY_ANDROID_ID, android_id);
		query.findInBackground(new FindCallback<ParseObject>() {
    		
    		public void done(final List<ParseObject> userList, ParseException e) {
    			if (e == null && !userList.isEmpty()) {
    				if (userList != null && userList.size() == 1 && e == null)
    				{
    					Log.e(null, "updating location");
    					ParseObject temp = userList.get(0);
    					updateUserLocation(temp.getObjectId());
    					temp.put(Const.KEY_USER_LOCATION, mUserLocation);
    					temp.saveInBackground();
    				}
    			} else if (e == null) {
    				createNewUser();
    			}
    		}
    	});
    }
    
    /**
     * Fetches the user row by object id and sets the location field on the fetched copy when the
     * fetch succeeds.
     */
    protected void updateUserLocation(String objectID) {
    	ParseQuery<ParseObject> query = ParseQuery.getQuery(Const.CLASS_USER);
		query.getInBackground(objectID, new GetCallback<ParseObject>() {
    		
    		public void done(final ParseObject user, ParseException e) {
    			if (e == null) {
    				user.put(Const.KEY_USER_LOCATION, mUserLocation);
    			}
    		}
    	});
    }
    
    public void createNewUser() {
		ParseObject user = new ParseObject(Const.CLASS_USER);
		user.put(Const.KEY_ANDROID_ID, android_id);
		// The location is left off the new row when none has been received yet.
		if (mUserLocation != null)
			user.put(Const.KEY_USER_LOCATION, mUserLocation);
		user.saveInBackground();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem postAction = menu.findItem(R.id.action_post);
        if(postAction != null)
        {
	        // The post action appears only on the first tab, and returning true keeps the menu
	        // shown.
	        if(currentPageSelected != 0)
	        	postAction.setVisible(false);
	        else
	        	postAction.setVisible(true);
        }
        return true;
    }
    
    @Override
	public void onResume() {
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onResume();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id)
        {
        	case R.id.action_post:
        			// Returning false leaves the item unhandled here, so FragmentActivity passes
        			// it on to the fragments' own handlers.
        			return false;
    	}
        // The up arrow acts like the back key and pops the current tab's stack.
        if(item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
        return super.onOptionsItemSelected(item);
    }
    
	@Override
	public void onBackPressed()
	{
		// With one entry or none left, the default back handling runs; otherwise one level of the
		// current tab is popped.
		if (hMapTabs.get(arrTabLabel[currentPageSelected]).size() <= 1)
        {
            super.onBackPressed();
        }
		else
			removeFragment();
	}
	
    public ParseGeoPoint geoPointFromLocation(Location loc) {
        return new ParseGeoPoint(loc.getLatitude(), loc.getLongitude());
      }

	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	 //configure how to handle result coming back from activities
	 
	 switch(requestCode) {
	  case Const.CONNECTION_FAILURE_RESOLUTION_REQUEST: {
	   
	   switch(resultCode) { 
	   
	   default: break;
	    
	   }
	   
	  }
	   
	  default:
	   break;
	 }
	}
	

	@Override
	public boolean isMumbleLiked(String iD) {
		// Likes are kept only on the device, as a string set in preferences; with no set stored
		// yet, nothing counts as liked.
		Set<String> setOld = spfLikes.getStringSet(Const.SPF_LIKES, null);
		
		if(setOld != null && setOld.contains(iD))
			return true;

		return false;
	}
	
	public String[] getLikedPosts()
	{
		// With no stored set, the result has one element, an empty string, rather than being an
		// empty array.
		String[] arr = {""};
		Set<String> setOld = spfLikes.getStringSet(Const.SPF_LIKES, null);
		
		if(setOld != null)
			arr = setOld.toArray(new String[setOld.size()]);
		
		return arr;
	}
	

	@Override
	public void setMumbleAsLiked(String iD){
		
		// The stored ids and the new one are merged into a new HashSet, so an id liked twice is
		// stored once. Writing a new set object, rather than the one returned by getStringSet,
		// makes the change persist.
		Set<String> set = spfLikes.getStringSet(Const.SPF_LIKES, null);
		List<String> iDs = new ArrayList<String>();
		
		if(set != null)
			iDs.addAll(set);
		
		iDs.add(iD);
		
		Set<String> newSet = new HashSet<String>();
		newSet.addAll(iDs);
		
		SharedPreferences.Editor editor = spfLikes.edit();
		editor.putStringSet(Const.SPF_LIKES, newSet);
		// commit writes synchronously, so isMumbleLiked sees the id as soon as this call returns.
		editor.commit();
	}
	
	@Override
	public void removeLike(String iD){
		
		Set<String> setOld = spfLikes.getStringSet(Const.SPF_LIKES, null);
		setOld.remove(iD);
		
		// A fresh set is written so that the stored value is replaced as a whole.
		Set<String> set = new HashSet<String>();
		set.addAll(setOld);
		
		SharedPreferences.Editor spfEditor = spfLikes.edit();
		spfEditor.putStringSet(Const.SPF_LIKES, set);
		spfEditor.commit();
	}

	//==========================aux========================
	
	 public void likeInBackground(String id)
	 {
		 // Fetches the message by object id and raises its like counter by one; increment records
		 // a relative change, so the saved count does not rest on the value read.
		 ParseQuery<ParseObject> query = ParseQuery.getQuery(Const.CLASS_MESSAGES);
	        query.getInBackground(id, new GetCallback<ParseObject>() {
	        	public void done(final ParseObject mumble, ParseException e) {
		   			 if (e == null)
		   			 {
		   				mumble.increment(Const.KEY_LIKES_COUNT);
		   				mumble.saveInBackground();
		   			 }
	        	}
	        });
	 }
	 
	 public void unLikeInBackground(String id)
	 {
		 ParseQuery<ParseObject> query = ParseQuery.getQuery(Const.CLASS_MESSAGES);
	        query.getInBackground(id, new GetCallback<ParseObject>() {
	        	public void done(final ParseObject mumble, ParseException e) {
		   			 if (e == null)
		   			 {
		   				 // Works like likeInBackground, but with a step of -1.
		   				 mumble.increment(Const.KEY_LIKES_COUNT, -1);
		   				mumble.saveInBackground();
		   			 }
	        	}
	        });
	 }
	
	public String getRelativeDate(Date postDate)
	{
		final long time = new Date().getTime();
		// Uses a resolution of one second; for example, a post made 90 seconds before now renders
		// as "1 minute ago" in English.
		return DateUtils.getRelativeTimeSpanString(postDate.getTime(), time, DateUtils.SECOND_IN_MILLIS).toString();
	}
	
	public String getAndroidId()
	{
		return android_id;
	}
	
	
	/**
	 * Pushes the fragment onto tabName's stack when add is true, then shows it in the tabcontent
	 * container through the given manager, fading it in when animate is set. With add false the
	 * screen changes but the stack does not, so back navigation will not return to that fragment.
	 * Any args are attached before the commit.
	 */
	public void addFragments(FragmentManager fm, String tabName, Fragment fragment, Bundle args, boolean animate, boolean add)
	{
		this.fm = fm;
		
		// On the first two tabs, a HomePageFragment or TrendsFragment is not stacked on top of
		// another of the same type, which keeps a root from being shown twice.
		if(currentPageSelected <=1 && hMapTabs.get(tabName).size() != 0)
		{
			Fragment frag = hMapTabs.get(arrTabLabel[currentPageSelected]).get(hMapTabs.get(arrTabLabel[currentPageSelected]).size() - 1);
			
			if((frag instanceof HomePageFragment && fragment instanceof HomePageFragment) || 
					(frag instanceof TrendsFragment && fragment instanceof TrendsFragment))
				return;	
		}
		
		if(add)
		{
			hMapTabs.get(tabName).add(fragment);
			Log.e(null, tabName + " fragment added");
		}
		FragmentTransaction ft = fm.beginTransaction();
		
		
		if(animate)
			ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, 0, 0);

		if(args != null)
			fragment.setArguments(args);
		
		ft.replace(R.id.tabcontent, fragment);
		ft.commit();
	}
	
	/**
	 * Needs at least two fragments in the current tab, which onBackPressed guarantees. The
	 * second-to-last fragment is shown again and the last is dropped from the list. For example, a
	 * stack of [Trends, Tag] becomes [Trends], Trends is shown, and the title is set to Trending.
	 */
	public void removeFragment()
	{
		Fragment fragment = hMapTabs.get(arrTabLabel[currentPageSelected]).get(hMapTabs.get(arrTabLabel[currentPageSelected]).size() - 2);
		
		if(fragment instanceof TrendsFragment)
			bar.setTitle("Trending");
		
		// The replace runs on the popped fragment's own manager, the same one that showed it.
		fm = hMapTabs.get(arrTabLabel[currentPageSelected]).remove (hMapTabs.get(arrTabLabel[currentPageSelected]).size() - 1).getFragmentManager();

		
		FragmentTransaction ft = fm.beginTransaction();
		
		
		ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, 0, 0);
		
		ft.replace(R.id.tabcontent, fragment);
		ft.commit();
	}
	
	public void statusCheck() {
	    final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

	    // Prompts only when the GPS provider is off and no location is known.
	    if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER )  && mUserLocation == null) {
	        buildAlertMessageNoGps();
	    }
	}
	
	/**
	 * Builds a dialog that cannot be dismissed by tapping outside it: Yes opens the system
	 * location settings, and No just closes the dialog.
	 */
	private void buildAlertMessageNoGps() {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
	           .setCancelable(false)
	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                   startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	               }
	           })
	           .setNegativeButton("No", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	            	    dialog.cancel();
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
	
	
}
