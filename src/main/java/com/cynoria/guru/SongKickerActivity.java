/*
 * Shows a list of music events near the user's location, gathered from SongKick. onCreate checks
 * connectivity, logs a screen view and starts SongKickTask. That task runs in the background: it
 * finds metro areas near appState.useLocation, pulls up to 40 events with distinct names and sorts
 * them by start date. When it finishes, the task numbers each event's load order and calls
 * showEvents. showEvents fills in coordinates, distance, a venue letter and an address line for
 * each event, builds the map points and binds the rows to the list. The sort buttons reorder the
 * shared eventsList and rebuild rows, letters and map points from it.
 */
package com.cynoria.guru;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cynoria.guru.SKeventsList.ResultsPage.Results.Event;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SongKickerActivity extends Activity{
	
	/**
	 * Application state that supplies the user's location (useLocation), the preferences and the
	 * analytics tracker used throughout.
	 */
	protected MyGuruApplication appState;
	ActionBar actionBar;
	// Connection detector
	ConnectionDetector connectionDetector;
	Button showMapButton;
	Button showDistanceButton;
	Button showDateButton;
	Button showVenueButton;
	ListAdapter adapter;
	/**
	 * Row maps for the SimpleAdapter; showEvents appends to it, so callers replace it with a fresh
	 * list before each rebuild.
	 */
	ArrayList<HashMap<String, String>> eventRows;
	Boolean connected = false;
	ListView eventListView;
	/**
	 * Map markers built by showEvents, at most one per venue icon, and handed to the map screen.
	 */
	ListMap mapPoints;
	/**
	 * Keys of each row map, bound in order by showEvents to the seven text views of
	 * item_songkicker_list.
	 */
	public static String KEY_SK_EVENT_COUNT = "sk_event_count";
	public static String KEY_SK_EVENT_NAME = "sk_event_name";
	public static String KEY_SK_VENUE_LETTER = "sk_venue_letter";
	public static String KEY_SK_VENUE_NAME = "sk_venue_name";
	public static String KEY_SK_EVENT_LINE1 = "sk_event_line1";
	public static String KEY_SK_EVENT_LINE2 = "sk_event_line2";
	public static String KEY_SK_EVENT_LINE3 = "sk_event_line3";
	/**
	 * Maps a venue display name to its letter and address line; it is rebuilt on every showEvents
	 * call, so letters follow the current sort order.
	 */
	HashMap<String, VenueInfo> venueInfos;
	protected String Label = "";
	protected String PlaceName = "";	
	ProgressDialog progressDialog;
	AlertDialogManager alertManager = new AlertDialogManager();
	/**
	 * Events gathered by SongKickTask and shared by the list, the sort buttons and the screens
	 * started from here.
	 */
	SKeventsList eventsList;
	SKlocations locationsList;
	boolean isLoaded = false;
	
	/**
	 * Per-venue cache, so later events at the same venue reuse its letter and address line instead
	 * of being geocoded again.
	 */
	class VenueInfo
	{
		String name;
		String letter;
		String vicinity;
		int index;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_kicker);
        actionBar = getActionBar();
        actionBar.setDisplayUseLogoEnabled(false); 
        actionBar.setDisplayHomeAsUpEnabled(true);
        showMapButton = (Button)findViewById(R.id.btn_event_show_map);
        showDistanceButton = (Button)findViewById(R.id.btn_event_show_distance);
        showDateButton = (Button)findViewById(R.id.btn_event_show_date);
        showVenueButton = (Button)findViewById(R.id.btn_event_show_venue);
        eventListView = (ListView) findViewById(R.id.listEventView);
        eventRows = new ArrayList<HashMap<String, String>>();
        
        appState = (MyGuruApplication) getApplication();
        
        connectionDetector = new ConnectionDetector(getApplicationContext());
        // Checked only once; with no connection the task never runs and the user is sent to
        // MainActivity.
        connected = connectionDetector.isConnectingToInternet();	
        
        Intent incomingIntent = getIntent();
        Label = incomingIntent.getStringExtra("com.cynoria.guru.LIST_LABEL");
        PlaceName = incomingIntent.getStringExtra("com.cynoria.guru.PLACE_NAME");
        
    	actionBar.setTitle("  " + Label);
    	
		Tracker t = ((MyGuruApplication) getApplication()).getTracker(MyGuruApplication.TrackerName.APP_TRACKER);
		t.setScreenName("a.SkList."+Label);
		
		HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
		t.send(builder.build());	
		
        if (!connected)
        {
        	Intent next = new Intent(this, MainActivity.class);
    		// If MainActivity is already in the task, CLEAR_TOP returns to it and finishes the
    		// activities above it.
    		next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(next);
        }
        else
        {
        	// The load runs off the UI thread; the listeners below are set up at once and act on
        	// eventsList after the task has filled it.
        	new SongKickTask().execute();

        	showMapButton.setOnClickListener(new View.OnClickListener() { 
        		public void onClick(View v) {

					Intent next = new Intent(getApplicationContext(), OnMapActivity.class); // OnMapActivity
					// Coordinates are passed as strings, with NEXT_ACTION set to SKMAP; the map
					// screen receives both the marker list and the full event list.
					next.putExtra("user_latitude", Double.toString(appState.useLocation.getLatitude()));
					next.putExtra("user_longitude", Double.toString(appState.useLocation.getLongitude()));
					next.putExtra("com.cynoria.guru.LIST_LABEL", Label);
					next.putExtra("com.cynoria.guru.NEXT_ACTION", "SKMAP");
					next.putExtra("map_places", mapPoints);	
					next.putExtra("music_events", eventsList);
					startActivity(next);
        		}
        	}); 
        	
        	eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        			    	
        		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        			Intent next = new Intent(getApplicationContext(), SkDetailActivity.class);
        			// Rows are built in eventsList order, so the clicked position indexes the same
        			// event in the list handed over here.
        			next.putExtra("com.cynoria.guru.SK_EVENT", position);
        			next.putExtra("music_events", eventsList);
        			
        			startActivity(next);
        		}
        	});
        	
        	showDateButton.setOnClickListener(new View.OnClickListener() { 
        		public void onClick(View v) {	
        			// showEvents appends rows, so the old list is dropped first; without this,
        			// each sort would add a second copy of every row.
        			eventRows = new ArrayList<HashMap<String, String>>();
        			eventsList.sortByStartDate();
        			showEvents();
        		}
        	}); 
        	
        	showDistanceButton.setOnClickListener(new View.OnClickListener() { 
        		public void onClick(View v) {
        			eventRows = new ArrayList<HashMap<String, String>>();
        			eventsList.sortByDistance();
        			showEvents();
        		}
        	}); 
        	
        	showVenueButton.setOnClickListener(new View.OnClickListener() { 
        		public void onClick(View v) {
        			eventRows = new ArrayList<HashMap<String, String>>();
        			eventsList.sortByVenueName();
        			showEvents();
        		}
        	});    	
        }
    }
	/**
	 * Walks eventsList in its current order. For each event it fills missing coordinates from the
	 * venue, computes the distance, assigns a venue letter and address line, adds a map point for
	 * a new venue and appends a row map. It then binds all rows to the list view. Each run
	 * rebuilds venueInfos and mapPoints from scratch.
	 */
	void showEvents()
	{
		
		VenueInfo venueInfo;
		// place_counter is the 1-based row number shown in the list; index is the 0-based position
		// of the next new venue's letter.
		int place_counter = 1;
		int index = 0;
		int google_order = 0;
		String letter = "";
		String line1 = "";
		String line2 = "";
		String line3 = "";			
		// Location.distanceBetween writes the distance in meters to element 0; the other slots
		// hold bearings.
		float distance[] = new float[10];
		double event_distance = 0.0d;
		double lat;
		double lng;
			
		mapPoints = new ListMap();	
		
		venueInfos = new HashMap<String, VenueInfo>();
		if (eventsList.resultsPage.totalEntries != 0 && eventsList.resultsPage.results.event != null)
		{
		for (Event poi : eventsList.resultsPage.results.event)
		{

			google_order++;	
			// googleOrder records the event's 0-based position in the current order and is also
			// passed on as the marker's mapOrder.
			poi.googleOrder = google_order-1;
			
			lat = 0.0d;
			lng = 0.0;
			distance = new float[10];
			event_distance = 0.0d;

			// only true when both a latitude and a longitude were found
			boolean hasLatLng = true;
			// An event without a location gets an empty one, to hold the venue's coordinates.
			if (poi.location == null) {
				poi.location = new Event.Location();
				poi.location.city = "";
			}
			// A missing or zero event latitude falls back to the venue's, which is copied into the
			// event so later uses see it; longitude follows the same rule below. If neither source
			// has a value, hasLatLng is false and no distance or map point is made.
			if (poi.location != null && poi.location.lat != null && poi.location.lat != 0.0d) 
			{
				lat = poi.location.lat; 
			}
			else
			{
				if (poi.venue.lat != null && poi.venue.lat != 0.0d) 
				{
					lat = poi.venue.lat;  
					poi.location.lat = lat;
				}
				else
				{
					hasLatLng = false;
				}
			}
			
			if (poi.location != null && poi.location.lng != null && poi.location.lng != 0.0d) 
			{
				lng = poi.location.lng; 
			}
			else
			{
				if (poi.venue.lng != null && poi.venue.lng != 0.0d) 
				{
					lng = poi.venue.lng; 
					poi.location.lng = lng;
				}
				else
				{
					hasLatLng = false;
				}
			}
			
			// Placeholder names keep the venueInfos key and the marker texts non-null.
			if (poi.venue.displayName == null)poi.venue.displayName = "No venue";

			if (poi.displayName == null)poi.displayName = "No event";
			
			if (hasLatLng)	
			{
				Location.distanceBetween(appState.useLocation.getLatitude(), appState.useLocation.getLongitude(), lat, lng, distance);	  
				// Converts meters to km, then to miles when distanceUnit is 1: for example, 8050 m
				// gives 8.05 km, and 8.05 / 1.61 = 5.0 miles.
				event_distance = distance[0]/1000.0f;
					
				if (appState.preferences.distanceUnit == 1) event_distance = event_distance / 1.61f; 
				poi.distance = event_distance;
			}
			else
			{
				// Events without coordinates show a distance of 0.00.
				poi.distance = 0.0d;
			}
			// A venue already seen in this pass keeps its first letter and address line, so all of
			// its events share one label.
			if (venueInfos.containsKey(poi.venue.displayName))
			{
				letter = venueInfos.get(poi.venue.displayName).letter;
				poi.vicinity = venueInfos.get(poi.venue.displayName).vicinity;
				poi.letter = letter;
			}
			else
			{	
				venueInfo = new VenueInfo();
				venueInfo.name = poi.venue.displayName;
				venueInfo.index = index;
				venueInfo.letter = Constants.LETTER_STRINGS[index];
				letter = venueInfo.letter;
				// Reverse geocoding is tried only for venues that have coordinates and lie less
				// than 5.0 away in the chosen unit; all others use the event's city or "Address
				// not supplied".
				if (Geocoder.isPresent() && hasLatLng == true && poi.distance < 5.0)
				{
					Geocoder geocoder = new Geocoder(this, Locale.getDefault());
					List<Address> addresses;
					// No address from this venue leaves no lines of the last one.
					line1 = null;
					line2 = null;
					
					try {
						// Blocks until the geocoder answers; an IOException is logged and leaves
						// both lines null, which gives an empty line3.
						addresses = geocoder.getFromLocation(lat, lng, 1);
						if (addresses != null && addresses.size() > 0) 
						{
							Address address = addresses.get(0);
							// Sometimes there are no results for a query
							if (address != null) {
								// Get the first two address lines
								line1 = address.getAddressLine(0);
								line2 = address.getAddressLine(1);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				
					// For example, lines "12 High St" and "London" give "12 High St, London".
					line3 = ""; 
					if (line1 != null) line3 = line3 + line1;
					if (line2 != null) line3 = line3 + ", " + line2;				

				}
				else
				{
					if (poi.location.city != null && !poi.location.city.equals(""))
					{
						line3 = poi.location.city;
					}
					else
					{
						line3 = "Address not supplied";
					}
				}
	
				poi.vicinity = line3;
				poi.letter = letter;
				venueInfo.vicinity = line3;
				venueInfos.put(poi.venue.displayName, venueInfo);
					
				PlotPoint mapPoint = new PlotPoint();
				// A point is kept only when the event has coordinates.
				if (mapPoint != null && hasLatLng == true)
				{
					mapPoint.latitude = lat;
					mapPoint.longitude = lng;
					mapPoint.title = poi.displayName;
					mapPoint.snippet = poi.venue.displayName;
					mapPoint.category = poi.vicinity;
					mapPoint.mapOrder = poi.googleOrder;
					// The marker icon follows the venue's letter index.
					mapPoint.iconResource = Constants.MAP_LETTERS_ID[index];
					
					// Concert and Festivals types get their own images; any other type, or no
					// type, gets the blank image.
					if (poi.type != null)
					{
						if (poi.type.equals("Concert"))
						{
							mapPoint.imageUrl = "assets://images/music.png";		
						}else	
						if (poi.type.equals("Festivals"))
						{
							mapPoint.imageUrl = "assets://images/festivals.png";
						}
						else
						{
							mapPoint.imageUrl = "assets://images/blank.png";
						}	
					}
					else
					{
						mapPoint.imageUrl = "assets://images/blank.png";
					}
					
					if (mapPoints != null)
					{
						if (mapPoints.items != null)
						{
							boolean foundItem = false;
							// A point is added only if no existing point has the same icon.
							// Because index stops rising at 50, venues from the 51st on share one
							// icon, and only the first of them is plotted.
							for (PlotPoint poi2 : mapPoints.items)
							{
								if (poi2.iconResource == mapPoint.iconResource){
									foundItem= true;
									break;
								}
							}
							if (foundItem == false)
							{
								mapPoints.items.add(mapPoint);
							}
						}
						else
						{
							mapPoints.items  = new ArrayList<PlotPoint>();
							mapPoints.items.add(mapPoint);
						}
					}
				}

				
				// Caps the letter index at 50, so the 51st and later new venues all reuse the
				// letter and icon at position 50.
				if (index < 50) index++;
			}
			
			HashMap<String, String> map = new HashMap<String, String>();
				
			poi.count = Integer.toString(place_counter);
			
			// Two decimals in the default locale; for example, 3.14159 gives "3.14".
			String string_Distance = String.format("%.2f", poi.distance);				
			if (appState.preferences.distanceUnit == 1) poi.Distance = string_Distance + " miles "; 
			else poi.Distance = string_Distance + " km ";
				
			String locationLine = "Location: " + poi.vicinity;

			// The Date and Time parts appear only when present; Type is always appended.
			String dateLine = "";
			if (poi.start != null)
			{
				if (poi.start.date != null && !poi.start.date.equals(""))
				{
					 dateLine = "Date: " + poi.start.date;
				}
				if (poi.start.time != null && !poi.start.time.equals(""))
				{				
					dateLine = dateLine + " Time: " + poi.start.time;
				}
			}
			dateLine = dateLine + " Type: " + poi.type; 		
			String distanceLine =  "Distance: " + poi.Distance;
			
			// adding items to list
			
            map.put(KEY_SK_EVENT_COUNT, Integer.toString(place_counter));
            map.put(KEY_SK_EVENT_NAME, poi.displayName);
            map.put(KEY_SK_VENUE_LETTER, letter);
            map.put(KEY_SK_VENUE_NAME, poi.venue.displayName);
            map.put(KEY_SK_EVENT_LINE1, locationLine);
            map.put(KEY_SK_EVENT_LINE2, dateLine);
            map.put(KEY_SK_EVENT_LINE3, distanceLine);
            eventRows.add(map);
            
			place_counter++;
		}    
		}
        
        // The key array and the id array pair up by position, so a new column needs an entry in
        // both.
        adapter=new SimpleAdapter(this, eventRows, R.layout.item_songkicker_list,
        		new String[] {KEY_SK_EVENT_COUNT, KEY_SK_EVENT_NAME, KEY_SK_VENUE_LETTER, KEY_SK_VENUE_NAME, KEY_SK_EVENT_LINE1,  	KEY_SK_EVENT_LINE2,  	KEY_SK_EVENT_LINE3}, 
                new int[] { R.id.sk_event_count,  R.id.sk_event_name, R.id.sk_venue_letter, R.id.sk_venue_name, R.id.sk_event_line1, R.id.sk_event_line2, R.id.sk_event_line3 }
        		);
       
        eventListView.setAdapter(adapter);       

	}	
	

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       boolean result = false;
       // The action-bar up arrow opens GridActivity with the app's current home menu; other items
       // go to the default handling.
       switch (item.getItemId()) {
       case android.R.id.home:
          // app icon in action bar clicked; goto Home
          Intent next = new Intent(getApplicationContext(), GridActivity.class);
          next.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);
          startActivity(next);
          result = true;
          break;
       default:
          result = super.onOptionsItemSelected(item);
          break;
       }
       return result;
    }
    /**
     * Loads events on a background thread behind a non-cancelable progress dialog, then hands over
     * to showEvents on the UI thread. Its String result is always null and is not used.
     */
    class SongKickTask extends AsyncTask<String, String, String> {

		/**
		 * Holds the response for the metro area currently being processed in the loop.
		 */
		SKeventsList loadedEvents;
		
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        progressDialog = new ProgressDialog(SongKickerActivity.this);
	        progressDialog.setMessage(Html.fromHtml("<b>Search</b><br/>Loading SongKick Events..."));
	        progressDialog.setIndeterminate(false);
	        progressDialog.setCancelable(false);
	        progressDialog.show();
	    }
	
		@Override
		protected String doInBackground(String... args) {
	
	        // uniqueMetros holds both metro ids and event display names; an event is added only if
	        // its name is not yet a key.
	        HashMap<String, String> uniqueMetros = new HashMap<String, String>();
	        HashMap<String, String> uniqueEvents = new HashMap<String, String>();
	        int events_per_venue = 0;
	        // A fresh empty list replaces any earlier one, so a reload starts from zero entries.
	        eventsList = new SKeventsList();
			eventsList.resultsPage = new SKeventsList.ResultsPage();
			eventsList.resultsPage.results = new SKeventsList.ResultsPage.Results();
			eventsList.resultsPage.results.event = new ArrayList<SKeventsList.ResultsPage.Results.Event>();		    
			eventsList.resultsPage.totalEntries = 0;	
			
			GooglePlaces googlePlaces = new GooglePlaces();
			
			try {
			    // Fetches metro areas near the user's location; a failure is logged and leaves
			    // locationsList as it was, which is null on the first run.
			    locationsList = googlePlaces.songkickLocations(
			    				appState.useLocation.getLatitude(),
			    				appState.useLocation.getLongitude());
	        }
	        catch (Exception e) {
	        		e.printStackTrace();
	        }
			
	        if (locationsList != null && locationsList.resultsPage != null
	        		&& locationsList.resultsPage.totalEntries != 0
	        		&& locationsList.resultsPage.results.location != null)
	        {
			for (SKlocations.ResultsPage.Results.Location location : locationsList.resultsPage.results.location)
			{				
				// uniqueEvents is never filled, so this branch is not taken
				if (uniqueEvents.containsKey(Long.toString(location.metroArea.id)))
				{
					if (events_per_venue++ > 5) break;
					continue;
				}
				else
				{
					uniqueMetros.put(Long.toString(location.metroArea.id), Long.toString(location.metroArea.id));
				}
				
				try {
					loadedEvents = googlePlaces.songkickEventsList(location.metroArea.id);
					}
			         catch (Exception e) {
			               e.printStackTrace();
			         }
			
		        // Skips metro areas that have no response, no page, zero entries or no event list.
		        if (loadedEvents == null) continue;
		        if (loadedEvents.resultsPage == null) continue;
		        if (loadedEvents.resultsPage.totalEntries == 0) continue;
		        if (loadedEvents.resultsPage.results.event == null) continue;

	
				for (Event event : loadedEvents.resultsPage.results.event)
				{
					
					if (!uniqueMetros.containsKey(event.displayName))
					{
						// Collection stops at 40 events. For example, with 30 already collected, a
						// metro area with 15 new names adds only 10, and the outer loop then
						// breaks.
						if (eventsList.resultsPage.totalEntries < 40)
						{   // limit number of events!										
					        eventsList.resultsPage.results.event.add(event);
					        uniqueMetros.put(event.displayName, event.displayName);
					        eventsList.resultsPage.totalEntries++;

						}
					}	
				}

				if (eventsList != null )
				{
					if (eventsList.resultsPage.totalEntries >= 40)
						break;
				}
			}
	        }
	    
			if (eventsList != null)
				{
				// Sets the first display order by start date.
				eventsList.sortByStartDate();
				}
			
			return null;
		}       
		
		@Override
		protected void onPostExecute(String result) {
            showResults(result);
    	}

		/**
		 * Dismisses the dialog, then sets each event's return_order to its position after the date
		 * sort and builds the list. The alert appears only when eventsList is null.
		 */
		protected void showResults(String result) {

			progressDialog.dismiss();
       	 	// onPostExecute already runs on the UI thread, so runOnUiThread runs this Runnable at
       	 	// once.
       	 	runOnUiThread (new Runnable() {
            @Override
            public void run() {
            	if (eventsList != null)
           	 	{
            		if (eventsList.resultsPage != null)
              	 	{
	            		if (eventsList.resultsPage.totalEntries != 0 && eventsList.resultsPage.results.event != null)	
	            		{
				        	int order = 0;
				    		for (Event poi : eventsList.resultsPage.results.event)
				    		{
				    			poi.return_order = order++;				
				    		}
	                	}
	        			showEvents();
              	 	}
            	}
            	else
            	{
                	alertManager.showAlertDialog(SongKickerActivity.this, "Event query",
                        "No results found", false);
 
            	}
            }
       	 	});
		}				
}


}
