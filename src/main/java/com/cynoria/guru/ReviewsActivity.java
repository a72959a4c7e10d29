/*
 * Shows the reviews of one place, passed in as a serialized PlaceDetails extra, as a scrolling
 * list. onCreate turns each review into a map of display strings in review order, binds the maps
 * to list rows through a SimpleAdapter, and records an analytics screen view named after the list
 * label extra. Tapping a row opens that review's author link in any activity that can view it. The
 * action bar's up button returns to GridActivity with the application's stored home menu.
 */
package com.cynoria.guru;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReviewsActivity extends Activity {
	ActionBar actionBar;
	protected MyGuruApplication appState;
	/**
	 * Map keys shared by the row maps and the adapter's from-array; each key is bound to the view
	 * id at the same index in the to-array.
	 */
	public static String KEY_REVIEW_COUNT = "review_count";
	public static String KEY_AUTHOR_NAME = "author_name";
	public static String KEY_REVIEW_TEXT = "review_text";
	public static String KEY_REVIEW_DETAIL_CATEGORY = "review_detail_category";
	public static String KEY_REVIEW_DETAIL_RATING = "review_detail_rating";
	public static String KEY_MONTHS = "months";

	
	/**
	 * One map per review, in the same order as placeDetails.result.reviews, so a list position
	 * also indexes the review list.
	 */
	ArrayList<HashMap<String, String>> reviewList;

	ListView reviewListView;
	ListAdapter listAdapter;

	PlaceDetails placeDetails;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reviews);
        actionBar = getActionBar();  
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
		appState = ((MyGuruApplication) this.getApplication());
		// Runs each time onCreate runs, so recreating the activity after a configuration change
		// calls it again.
		appState.incrementAdCount();
				
		reviewListView = (ListView) findViewById(R.id.review_listView);
		reviewList = new ArrayList<HashMap<String,String>>();		
		Intent i = getIntent();
		placeDetails = (PlaceDetails) i.getSerializableExtra("place_details");
		String tempLabel = i.getStringExtra("com.cynoria.guru.LIST_LABEL");
		Tracker t = ((MyGuruApplication) getApplication()).getTracker(MyGuruApplication.TrackerName.APP_TRACKER);
		t.setScreenName("a.Reviews."+tempLabel);
		t.send(new HitBuilders.ScreenViewBuilder().build());

		// Display numbering starts at 1, while list positions start at 0.
		int count = 1;
		// With no reviews the list stays empty, but the title and adapter are still set.
		if (placeDetails.result.reviews != null){
		for(PlaceInDetails.Reviews review:placeDetails.result.reviews   ) {
			HashMap<String, String> map = new HashMap<String, String>();			
			map.put(KEY_REVIEW_COUNT, Integer.toString(count++));
			map.put(KEY_AUTHOR_NAME, review.author_name);
			
			String tempString = review.text;
			// replaceAll takes a regex, but these three patterns contain no special characters, so
			// each is matched literally.
			tempString = tempString.replaceAll("&#39;", "'");
			tempString = tempString.replaceAll("&amp;", "and");
			tempString = tempString.replaceAll("&quot;", "'");
			
			map.put(KEY_REVIEW_TEXT, tempString);
			// Age in whole 30-day months, by integer division of seconds; e.g. a review 75 days
			// old gives 6,480,000 s / 86,400 = 75 days, / 30 = 2, shown as "2 months ago".
			long monthsAgo =(System.currentTimeMillis()/1000 - review.time)/60/60/24/30;					
			String monthsAgoString;
			if (monthsAgo == 0){
				monthsAgoString = "this month";
			}
			else if (monthsAgo == 1){
				monthsAgoString = "a month ago";
			}
			else{
			monthsAgoString = String.format("%d months ago", monthsAgo); 
			}
			map.put(KEY_MONTHS, monthsAgoString);
			// Holds a string resource id, not a score; each aspect's rating is looked up from it.
			int rating = 0;
			if ((review.aspects != null)) {

				String reviewCategories = "";
				String ratingString = "";
			for(PlaceInDetails.Reviews.Aspects aspects:review.aspects ){
				// Each aspect adds one line with its first letter capitalised, e.g. "food" becomes
				// "Food\n"; the two strings form newline-separated columns shown side by side.
				reviewCategories = reviewCategories + Character.toUpperCase(aspects.type.charAt(0)) + aspects.type.substring(1)+ "\n";
				switch (aspects.rating){
				case 0:	rating = R.string.poor;	break;
				case 1:	rating = R.string.good;	break;
				case 2:	rating = R.string.verygood;	break;
				case 3:	rating = R.string.excellent;	break;
				// Unknown ratings add no line
				default:	continue;
				}
									
				ratingString = ratingString + getResources().getString(rating) + "\n";
			}
			// Only set when the review has aspects, so rows without aspects carry no entry for
			// these two keys.
			map.put(KEY_REVIEW_DETAIL_CATEGORY, reviewCategories);
			map.put(KEY_REVIEW_DETAIL_RATING, ratingString);
			}

			reviewList.add(map);
		}
		}
        
        actionBar.setTitle("  "+ placeDetails.result.name );

	
		// Each of the six keys fills the view at the same index in the id array.
		listAdapter = new SimpleAdapter(
			this,
			reviewList,
			R.layout.item_review_list,
			new String[] { KEY_REVIEW_COUNT, KEY_AUTHOR_NAME, 
					KEY_REVIEW_TEXT, KEY_REVIEW_DETAIL_CATEGORY, KEY_REVIEW_DETAIL_RATING, KEY_MONTHS },
			new int[] { R.id.review_count, R.id.author_name, R.id.review_text,
							R.id.review_detail_category, R.id.review_detail_rating, R.id.months });
	
		reviewListView.setAdapter(listAdapter);

		
        actionBar.setTitle("  "+ placeDetails.result.name );
        reviewListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String author_url ;
				// Fallback URI, replaced whenever the review has an author link.
				Uri uri = Uri.parse("www.bbc.co.uk");
				// position indexes the original reviews list because reviewList was built
				// one-to-one in the same order.
				author_url = placeDetails.result.reviews.get(position).author_url;
				if (author_url != null){
					uri = Uri.parse(author_url);
					}
				        
			    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			    PackageManager packageManager = getPackageManager();
			    // Starting ACTION_VIEW with no matching activity would throw
			    // ActivityNotFoundException, so the link opens only when at least one activity
			    // resolves it; otherwise the tap does nothing.
			    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
			    boolean isIntentSafe = activities.size() > 0;

			    if (isIntentSafe) {
			        startActivity(intent);
			    }
		
			}
        });
	}
    

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		// The up button starts GridActivity with the application's home menu; every other item
		// goes to the default handling, and its result is returned.
		switch (item.getItemId()) {
		
		case android.R.id.home:
	        Intent homeIntent = new Intent(getApplicationContext(),GridActivity.class);
	        // Map id to NextMenu
	        homeIntent.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);

	        consumed = true;
	        startActivity(homeIntent);
	        break;

	    default:
	        consumed = super.onOptionsItemSelected(item);
    }
    return consumed;

	}

}
