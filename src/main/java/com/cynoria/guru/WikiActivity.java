/*
 * Shows Wikipedia-linked points of interest around the latitude and longitude passed in the
 * starting intent. onCreate checks connectivity, wires the buttons and list, then runs
 * PlaceSearchTask, which fills the shared geoNames field off the UI thread. showResults then
 * stores each item's distance in km in its score, resets its index and sorts the items by rank.
 * populateList turns geoNames, in its current order, into list rows and map points. The sort
 * buttons re-sort geoNames and rebuild the list, a row tap opens that item's mobile wiki page, and
 * the map button passes the current results to the map screen.
 */
package com.cynoria.guru;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Silences the lint warning for String.format calls that use the default locale, such as the
 * distance and rank formatting in populateList.
 */
@SuppressLint("DefaultLocale")
public class WikiActivity extends Activity {
   	  
	String searchPoint;
	String iconUrl;
	ProgressDialog progressDialog;
    
	/**
	 * Row maps for the adapter, one per geoNames entry in the current sort order; populateList
	 * only appends to it, so each re-sort gives it a fresh list first.
	 */
	ArrayList<HashMap<String, String>> resultItems;

	ListView resultList;

	ConnectionDetector connectionDetector;
    AlertDialogManager alertDialogs = new AlertDialogManager();
	protected String types = "";
	protected String keyword = "";
	protected long radius = 25000;
	protected String textQuery = "";
	protected String Label = "";
	protected String PlaceName="";
	protected String TypeFilter="";
    protected String SearchType = "nearby";
    protected boolean bNearby = true;
    
	/**
	 * Keys of each row map; the adapter in populateList binds each key to the view id at the same
	 * position in its parallel id array.
	 */
	public static String KEY_NAME = "name";
	public static String KEY_VICINITY = "vicinity";
	public static String KEY_COUNT = "place_count";
	public static String KEY_DISTANCE = "distance";
	public static String KEY_RATING = "rating";
	public static String KEY_TYPES = "typelist";
	public static String KEY_ORDER = "googleorder";
	public static String KEY_LIST_IMAGE = "listimage";
	public static String KEY_LIST_TEXT = "listtext";
   
	/**
	 * Rebuilt by populateList alongside the rows and passed to the map screen, so the map shows
	 * the latest sort.
	 */
	ListMap mapPlaces;
	Location userLocation;
	double longitude;
	double latitude;
	/**
	 * Written by the background search and then read, annotated and sorted on the UI thread; stays
	 * null when the search fails.
	 */
	GeoNames geoNames;
	boolean initialized = false;
	ListAdapter listAdapter;
	Boolean connected=false;
    ActionBar actionBar;
    Button mapButton;
    Button distanceButton;
    Button relevanceButton;
    Button ratingButton;
    
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	String photoUrl;
	String lastSearch="";
	protected MyGuruApplication appState;
	String imageUrl = "";

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wiki);
		
	    actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		resultItems = new ArrayList<HashMap<String, String>>();
		appState = (MyGuruApplication) this.getApplication();  
		appState.incrementAdCount();
		
        Intent startingIntent = getIntent();
        // Missing extras fall back to 0.0, so the search and all distances are then measured from
        // latitude 0, longitude 0.
        longitude = startingIntent.getDoubleExtra("com.cynoria.guru.LONGITUDE", 0.0);
        latitude = startingIntent.getDoubleExtra("com.cynoria.guru.LATITUDE", 0.0);
	    imageUrl = startingIntent.getStringExtra("com.cynoria.guru.IMAGE");
	    searchPoint = startingIntent.getStringExtra("com.cynoria.guru.SEARCH_POINT");
         
        initialized = true;
        
        actionBar.setTitle("  Local Points of Interest");

	    Tracker t = ((MyGuruApplication) getApplication()).getTracker(MyGuruApplication.TrackerName.APP_TRACKER);
        t.setScreenName("a." + "WikiList.POI");
        t.send(new HitBuilders.ScreenViewBuilder().build());  
        
        bNearby = true;
   		connectionDetector = new ConnectionDetector(getApplicationContext());	
		connected = connectionDetector.isConnectingToInternet();	
    	
   		// With no connection the user goes back to MainActivity, and the list, buttons and search
   		// are never set up.
   		if(!connected){
            Toast.makeText(getApplicationContext(), "Please connect to working Internet connection", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
 		}
   		else {   		
			resultList = (ListView) findViewById(R.id.wikiListView);
			// Pauses image loading while the list scrolls or flings and resumes it when scrolling
			// stops.
			resultList.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
		
			distanceButton = (Button) findViewById(R.id.btn_show_distance);
			relevanceButton = (Button) findViewById(R.id.btn_show_relevance);
			mapButton  = (Button) findViewById(R.id.btn_show_map);
			ratingButton  = (Button) findViewById(R.id.btn_show_rating);
			
			userLocation = appState.useLocation.getLocation();	
			
		    // Started only after the list view is found, because the task's results are written
		    // into it in onPostExecute.
		    new PlaceSearchTask().execute();
					
			mapButton.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {	
				
					Intent intent = new Intent(getApplicationContext(), OnMapActivity.class);
					
					intent.putExtra("user_latitude", Double.toString(latitude));
					intent.putExtra("user_longitude", Double.toString(longitude));
		            intent.putExtra("com.cynoria.guru.IMAGE", imageUrl);
					intent.putExtra("com.cynoria.guru.NEXT_ACTION", "WIKIMAP");
					intent.putExtra("com.cynoria.guru.FROM", "wikilist");
					intent.putExtra("com.cynoria.guru.LIST_LABEL", Label);
					if (searchPoint != null)
			            intent.putExtra("com.cynoria.guru.SEARCH_POINT", searchPoint);
					
			        // Sends the current results and plot points; both are still null if the search
			        // has not finished.
			        intent.putExtra("geonames", geoNames);
					intent.putExtra("map_places", mapPlaces);
							
					startActivity(intent);	
				}
			});
			
			relevanceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Ignores taps until a search has produced results.
					if (geoNames == null || geoNames.geonames == null) return;
					// populateList appends to resultItems, so reusing the old list would show
					// every row twice.
					resultItems = new ArrayList<HashMap<String, String>>();
					geoNames.sortByFeature();
					populateList();
				}
			});
			
			distanceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (geoNames == null || geoNames.geonames == null) return;
					resultItems = new ArrayList<HashMap<String, String>>();
					// score holds the km distance set in showResults, so this orders the rows by
					// distance.
					geoNames.sortByScore();
					populateList();
				}
			});
			
			ratingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (geoNames == null || geoNames.geonames == null) return;
					resultItems = new ArrayList<HashMap<String, String>>();
					geoNames.sortByRank();
					populateList();
				}
			});
	        	        
			resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
					
					
					String Url = geoNames.geonames.get(position).wikipediaUrl;
					String mobileUrl = Url.replace("en.wiki", "http://en.m.wiki");
			
					Intent intent = new Intent(getApplicationContext(), WebActivity.class);
			        intent.putExtra("com.cynoria.guru.NEXTMENULOCATION", mobileUrl);
			        intent.putExtra("com.cynoria.guru.PLACE_NAME","none");
			        intent.putExtra("com.cynoria.guru.NEXT_ACTION", "url");
			        intent.putExtra("com.cynoria.guru.LIST_LABEL", mobileUrl);
						
					startActivity(intent);
				}
			});		
		}	
	}

	/**
	 * Rebuilds the rows and map points from geoNames in its current order, then replaces the
	 * adapter. It makes one Geocoder lookup per item on the calling thread, which is the UI thread
	 * in every shown caller.
	 */
	void populateList() {
		
		HashMap<String, String> listImages = appState.getListImages();
		mapPlaces = new ListMap();

		HashMap<String, String> map;
		// googleId is the 1-based row number shown in each row, ndx is the item's 0-based
		// position, and mapLabelCount picks the numbered map marker.
		int googleId = 1;
		int mapLabelCount = 0;
		int ndx = -1;
		
		if (geoNames == null || geoNames.geonames == null) 
			return;
			
		for (GeoNames.Geonames item : geoNames.geonames)  {
		
			String address = "", street="";
			// When no geocoder is present or the lookup throws, street stays empty and the
			// vicinity shows the restart hint instead.
			if(Geocoder.isPresent()){
				Geocoder coder = new Geocoder(this, Locale.getDefault());				
				List<Address> geoResults;
				
				try {
					geoResults = coder.getFromLocation(item.lat, item.lng, 1);
					Address location; 
					if (geoResults != null && geoResults.size() > 0) {
						location = geoResults.get(0);
						if (location != null) {
							street = location.getAddressLine(0);
							address = location.getAddressLine(1);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
			
			item.vicinity = "";
			if (street != null && ! street.equals(""))
				item.vicinity += street;
			else
				item.vicinity += "You may need to restart your phone.";
			if (address != null && ! address.equals(""))
				item.vicinity += "," + address;
			
			if (item.feature == null)
				item.feature = "unclassified";
			// getIdentifier returns 0 when no string resource is named after the feature, so the
			// raw feature text is shown instead.
			int resId = getResources().getIdentifier(item.feature, "string", getPackageName());
			
			String categories = "Categories: ";
			if (resId > 0)
				categories += getResources().getString(resId);
			else
				categories += item.feature;

			ndx++;
			// showResults sets every index to -1, so the first build after a search stores each
			// item's position in rank order, and later re-sorts keep it. For example, the
			// third-ranked item keeps index 2 and shows "2" as its order after a distance sort.
			if (item.index == -1)
				item.index = ndx;
			
			map = new HashMap<String, String>();
			
			map.put(KEY_TYPES, categories);
			map.put(KEY_NAME, item.title);
			map.put(KEY_VICINITY, item.vicinity);
			map.put(KEY_COUNT, Integer.toString(googleId++));

			String distance = "";						
			// A zero score leaves the distance blank. For example, 4025 m gives score 4.025, shown
			// as "4.03 km", or as 4.025 / 1.61 = "2.50 miles".
			if (item.score != 0) {
				if (appState.preferences.distanceUnit == 1)
					distance = String.format("%.2f", item.score / 1.61f) + " miles";
				else		  
					distance = String.format("%.2f", item.score) + " km"; 		
			}
			
			map.put(KEY_DISTANCE, distance);

			String ranked = "";
			if (item.rank != 0) {
				ranked = "Ranked: " + String.format("%d", item.rank);
			}	
			map.put(KEY_RATING, ranked);		
			
			ranked = String.format("%d", item.index);
			map.put(KEY_ORDER, ranked);
			
			// Features with no entry in appState.iconImage use a blank asset icon; the chosen icon
			// is also stored in the shared listImages map under "wiki" plus the feature.
			iconUrl = "assets://blank.png"; 
			if (item.feature != null && appState.iconImage.containsKey(item.feature)) {
				iconUrl = appState.iconImage.get(item.feature); 			
			}
			
			String name = "wiki"+item.feature;
			listImages.put(name, iconUrl);
			
			item.photoUri = photoUrl;
			item.iconUri = iconUrl;
			map.put(KEY_LIST_IMAGE, item.iconUri);
			
			String desc = item.summary;
			desc += "\n";
			map.put(KEY_LIST_TEXT, desc);
			
			resultItems.add(map);
			
			PlotPoint mapPoint = new PlotPoint();
			
			if (mapPoint != null) {
				mapPoint.latitude = item.lat;
				mapPoint.longitude = item.lng;
				mapPoint.title = item.title;
				mapPoint.snippet = item.title;
				mapPoint.category = item.vicinity;
				mapPoint.imageUrl = item.iconUri;
				mapPoint.mapOrder = item.index;
				// Pre-incremented, so the first item gets entry 1 of MAP_NUMBERS_ID.
				mapPoint.iconResource = Constants.MAP_NUMBERS_ID[++mapLabelCount];	
				
				if (mapPlaces != null) {
				  if (mapPlaces.items != null) {					
					mapPlaces.items.add(mapPoint);
				  }
				  else {
					mapPlaces.items = new ArrayList<PlotPoint>();
					mapPlaces.items.add(mapPoint);
				  }
				}				
			}
		}	
		
		listAdapter = new PlaceListAdapter(this, resultItems, R.layout.item_wiki_list,
					new String[] {KEY_NAME, KEY_VICINITY, KEY_COUNT, KEY_DISTANCE, KEY_RATING, KEY_TYPES, KEY_LIST_TEXT, KEY_LIST_IMAGE }, // Array of String holding fields we want to display
					new int[] { R.id.name, R.id.vicinity, R.id.place_count, R.id.distance, R.id.rating, R.id.typelist, R.id.short_description, R.id.listimage }); // Array of Views to fill in the fields with
				
		resultList.setAdapter(listAdapter);		
	}
	
	/**
	 * SimpleAdapter calls setViewImage with the bound string for each ImageView target. This
	 * override loads the KEY_LIST_IMAGE value, an asset URI or a URL, through the shared
	 * ImageLoader instead of SimpleAdapter's own resource-id and URI handling.
	 */
	class PlaceListAdapter extends SimpleAdapter {

		public PlaceListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public void setViewImage(ImageView view, String value) {
			imageLoader.displayImage(value, view);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
   
		// The Up arrow starts GridActivity with the app's home menu rather than going back through
		// the back stack.
		switch (item.getItemId()) {
        	
			case android.R.id.home : 
                Intent intent = new Intent(getApplicationContext(), GridActivity.class);
                intent.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu );
                startActivity(intent);
                result = true;
            break;		
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}


	/**
	 * Shows a blocking progress dialog, fills geoNames in the background, then dismisses the
	 * dialog and displays the results on the UI thread; loadPlaces always returns null, so the
	 * String result carries nothing.
	 */
	class PlaceSearchTask extends AsyncTask<String, String, String> { 	    
		
		@Override
		protected String doInBackground(String... args) {
			return loadPlaces(args);
		}
		
		@Override
		protected void onPostExecute(String file_url) {
			showResults(file_url);
		}
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressDialog = new ProgressDialog(WikiActivity.this);
			progressDialog.setMessage(Html.fromHtml("<b>Search</b><br/>Loading Places..."));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	
		protected String loadPlaces(String... args) {
			
			GooglePlaces googlePlaces = new GooglePlaces();
	        
			try {
	
				// Any exception leaves geoNames as it was, which is null on the first search, so
				// showResults then shows nothing.
				geoNames = googlePlaces.searchWikiLocal(latitude, longitude);
								
			} catch (Exception e) {
				e.printStackTrace();
			}	
			   
			return null;
		}
	
		protected void showResults(String file_url) {		
			// Dismissed first, so the dialog closes even when the search returned nothing.
			progressDialog.dismiss();
						
			runOnUiThread(new Runnable(){
				public void run(){
				
					if (geoNames != null && geoNames.geonames != null) {
					    float[] results = new float[10];				
						for (GeoNames.Geonames item : geoNames.geonames)  {
							
							double lat = item.lat;
							double lng = item.lng;
							// distanceBetween writes the distance in metres into results[0], which
							// is divided by 1000 to give km.
							Location.distanceBetween(latitude, longitude, lat, lng, results);
						    
							item.score = results[0] / 1000;
							item.index = -1;
						}
						
						// Results are first shown in rank order.
						geoNames.sortByRank();
						populateList();
					}
				}
			});
		}
	}
}
