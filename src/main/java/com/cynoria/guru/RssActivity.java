/*
 * Loads an RSS feed whose URL arrives as an intent extra, lists its items, and opens a web detail
 * screen for the tapped one. onCreate reads the extras, logs an analytics screen view and checks
 * connectivity. With no connection it shows a toast and returns to MainActivity; otherwise it
 * starts RssLoadTask. The task shows a blocking progress dialog and fetches the items on a
 * background thread into the shared rssItems field. Back on the UI thread it dismisses the dialog
 * and calls showRssItems, which cleans each item's content and binds titles and plain-text
 * descriptions to the list. Item clicks read rssItems by position, so they rely on that list and
 * the adapter rows being in the same order.
 */
package com.cynoria.guru;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;

public class RssActivity extends Activity {
	public static String KEY_NAME = "name";
	public static String KEY_VICINITY = "vicinity";
	public static String KEY_COUNT = "place_count";
	public static String KEY_TYPES = "typelist";
	public static String KEY_ORDER = "googleorder";
	public static String KEY_LIST_IMAGE = "listimage";
	public static String KEY_LIST_TEXT = "listtext";
	protected MyGuruApplication appState;
	// Progress Dialog
	ProgressDialog progressDialog;


	/**
	 * Shared image loader instance; the list's PauseOnScrollListener pauses its loading while the
	 * list scrolls or flings.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected String types = "";
	protected String keyword = "";
	protected long radius = 25000;
	protected String textQuery =""; 
	protected String Label = "";
	protected String PlaceName = "";
	protected String TypeFilter = "";
	
	protected String SearchType = "nearby";
	
	protected boolean bNearby = true;
	Location location;
	
	/**
	 * Row maps for the adapter, one per feed item in rssItems order.
	 */
	ArrayList<HashMap<String, String>> itemList;
	/**
	 * Written by the background fetch and read on the UI thread; stays null if the fetch throws,
	 * which leaves the list empty.
	 */
	ArrayList<Rss> rssItems;
	
	ListView rssListView;
	ListAdapter listAdapter;

	boolean started = false;
	Boolean connected = false;
	AlertDialogManager alertDialogManager = new AlertDialogManager();
	ConnectionDetector connectionDetector;
	
	
	String nextMenuLocation = ""; // Holds the URL of the feed
	String placeName = "";
	String nextAction = "";
	String listLabel = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rss);
        actionBar = getActionBar();  
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        itemList = new ArrayList<HashMap<String,String>>();
		appState = ((MyGuruApplication) this.getApplication());
		appState.incrementAdCount();
		
		Intent i = getIntent();

		nextMenuLocation = i.getStringExtra("com.cynoria.guru.NEXTMENULOCATION");			
		placeName = i.getStringExtra("com.cynoria.guru.PLACE_NAME");
		nextAction = i.getStringExtra("com.cynoria.guru.NEXT_ACTION");
		listLabel = i.getStringExtra("com.cynoria.guru.LIST_LABEL");

        actionBar.setTitle("  "+ listLabel);

        
		// Holds the same extra as listLabel and is used only to build the analytics screen name.
		Label = i.getStringExtra("com.cynoria.guru.LIST_LABEL");
		Tracker t = ((MyGuruApplication) getApplication()).getTracker(MyGuruApplication.TrackerName.APP_TRACKER);
		t.setScreenName("a.RssList."+ Label);
		t.send(new HitBuilders.ScreenViewBuilder().build());

		
		started = true;
		bNearby = true;
		connectionDetector = new ConnectionDetector(getApplicationContext());
		connected = connectionDetector.isConnectingToInternet();
		// Only do this if we are connected 
		
		if (!connected) {
			Toast.makeText(getApplicationContext(), "Please connect to working Internet connection", Toast.LENGTH_LONG).show();
			// Shift to Main Menu
			Intent nextActivity = new Intent(this, MainActivity.class);
			// CLEAR_TOP finishes this screen and any others above an existing MainActivity in the
			// task, so Back does not return here.
			nextActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(nextActivity);

		} else {
			
	
		
		rssListView = (ListView) findViewById(R.id.rssListView);
				
		rssListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
		location = appState.useLocation.getLocation();
		

		// Runs onPreExecute, doInBackground and onPostExecute in that order; the empty array
		// becomes params, and fetchRssDetails ignores it.
		new RssLoadTask().execute(new String[0]);
	
        rssListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
		    	// rssItems is non-null here because rows only exist after showRssItems has run.
		    	String detailLink = rssItems.get(position).link;
			    Intent in = new Intent(getApplicationContext(),
						  WebActivity.class);
		    	
		        in.putExtra("com.cynoria.guru.NEXTMENULOCATION", detailLink);			
				in.putExtra("com.cynoria.guru.PLACE_NAME", rssItems.get(position).title);
				in.putExtra("com.cynoria.guru.NEXT_ACTION", "rss");
		        in.putExtra("com.cynoria.guru.LIST_LABEL", listLabel);
				in.putExtra("com.cynoria.guru.DESCRIPTION", rssItems.get(position).description);
				// showRssItems has already rewritten content in place, so the detail screen
				// receives the cleaned text.
				in.putExtra("com.cynoria.guru.RSS_CONTENT", rssItems.get(position).content);
				startActivity(in);
		
        	}
        });
		
		}
	}
    
    void showRssItems()
    {
		// Numbering in the count column starts at 1.
		int count = 1;
        for(Rss rss:rssItems   ) {
			HashMap<String, String> map = new HashMap<String, String>();
			// Adding each child node to HashMap key => value
			// Remove any strange characters
			rss.content = rss.content.replaceAll("&#8220;", "\"");
			rss.content = rss.content.replaceAll("&#8221;", "\"");
			rss.content = rss.content.replaceAll("&#8243;", "\"");
			rss.content = rss.content.replaceAll("&#8217;", "\'");
			rss.content = rss.content.replaceAll("&#8216;", "\'");
			rss.content = rss.content.replaceAll("&#8211;", "-");
			rss.content = rss.content.replaceAll("\u00a3", "'");
			
			map.put(KEY_NAME, rss.title);
			 // Html.fromHtml parses tags and entities, and toString keeps only the text, so the
			 // row shows no markup.
			 map.put(KEY_LIST_TEXT, Html.fromHtml(rss.description).toString());
			 
	           map.put(KEY_COUNT, Integer.toString(count++)); 

		itemList.add(map);
		}
		// Each key in the from-array fills the view id at the same index in the to-array.
		listAdapter = new SimpleAdapter(
				this,
				itemList,
				R.layout.item_rss_list,
				new String[] { KEY_NAME, KEY_COUNT, KEY_TYPES, KEY_LIST_TEXT },
				new int[] { R.id.name, R.id.place_count, R.id.typelist, R.id.short_description });

		rssListView.setAdapter(listAdapter);

    }
    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.rss, menu);
		return true;
	}

	

    /**
     * Assigned in onCreate, before the up-button handler can use it.
     */
    ActionBar actionBar;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		
		// The up button starts GridActivity with the application's home menu; other items use the
		// default handling.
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
	
	
// Rss get thread	
class RssLoadTask extends AsyncTask {


@Override
protected Object doInBackground(Object[] params) {
	// Runs on a background thread; the returned String is always null and only passes through to
	// onPostExecute.
	String result = fetchRssDetails((String[])params);

	return result;
}

@Override
protected void onPostExecute(Object result) {
	// Runs on the UI thread once the fetch finishes, including after a failed fetch.
	showRssList((String)result);

}

@Override
protected void onPreExecute() {
	super.onPreExecute();
	// Showing progress dialog before loading child nodes data
	progressDialog = new ProgressDialog(RssActivity.this);
	progressDialog.setMessage(Html
			.fromHtml("<b>Search</b><br/>Loading Rss..."));
	progressDialog.setIndeterminate(false);
	// Not cancelable, so the dialog stays up until showRssList dismisses it.
	progressDialog.setCancelable(false);
	progressDialog.show();

}

protected String fetchRssDetails(String... rssdetails) {

	GooglePlaces googlePlaces = new GooglePlaces();	
	try {
		// Network call; any exception is printed and swallowed, leaving rssItems unchanged.
		rssItems = googlePlaces.getRssDetails(nextMenuLocation);
	} catch (Exception e) {
		e.printStackTrace();
	}
	return null;
}

protected void showRssList(String file_url) {
	// dismiss the dialog after getting all places
	progressDialog.dismiss();
	// updating UI from Background Thread
	runOnUiThread(new Runnable() {
		@Override
		public void run() {
			// When a failed fetch leaves rssItems null, no rows are built and the list stays
			// empty.
			if (rssItems != null) {
				showRssItems();
			}
		}
	});

}

	}


}
