/*
 * Lists Underground stations near the application's stored location and lets the user open them on
 * a map. onCreate reads the label and image extras and logs a screen view. It then either sends
 * the user to MainActivity when offline, or starts LoadStationsTask and wires the map button. The
 * task fetches a TubeStationList on a worker thread. Back on the UI thread it stamps each station
 * with its distance and return order, and buildStationList reverse-geocodes each station, fills
 * the ListView rows through StationAdapter and collects numbered PlotPoints into mapPlaces, which
 * the map button waits for.
 */
package com.cynoria.guru;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TubeListActivity extends Activity  { 

	ActionBar actionBar;
	
    // Connection detector class
    ConnectionDetector connectionDetector;
    
    // Progress dialog
    ProgressDialog progressDialog;
     
    // Tube station list
    TubeStationList stationList;
    
    // Plot points for the map
    ListMap mapPlaces;
    /**
     * Read once in onCreate; when false the activity starts MainActivity and never loads stations
     * or wires the map button.
     */
    Boolean connected = false;
    
    // Alert dialog manager
    AlertDialogManager alertManager = new AlertDialogManager();
    
    // Get application reference
    protected MyGuruApplication appState;
    
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    ListView listView;
    
    /**
     * Created empty in onCreate and appended to by buildStationList, one map per station; it is
     * the backing data of stationAdapter.
     */
    ArrayList<HashMap<String, String>> stationRows;
    ListAdapter stationAdapter;
    
	/**
	 * Row map keys; the from array in buildStationList pairs them by position with the
	 * item_tube_list view ids, so both arrays must stay in the same order.
	 */
	public static String KEY_TUBE_NAME = "tube_name";
	public static String KEY_TUBE_VICINITY = "tube_vicinity";
	public static String KEY_TUBE_COUNT = "tube_count";
	public static String KEY_TUBE_DISTANCE = "tube_distance";
	public static String KEY_TUBE_CODE = "tube_code";
	public static String KEY_TUBE_TYPE = "tube_type";
	public static String KEY_TUBE_LINES = "tube_lines";
	public static String KEY_TUBE_IMAGE = "tube_image";
	
	/**
	 * Read from the launching intent and null when the extra is absent; Label titles the action
	 * bar, names the analytics screen and goes to the map along with ImageLocation.
	 */
	protected String Label = "";
	protected String PlaceName = "";
	protected String ImageLocation = "";
	
	Button showMapButton;
	
	

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tube_list);
        
		// Action Bar
		actionBar = getActionBar();
	    actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
        
		showMapButton = (Button) findViewById(R.id.btn_tube_show_map);
        
    	// ListView
 		listView = (ListView) findViewById(R.id.listTubeView);
 		stationRows = new ArrayList<HashMap<String, String>>();
 		 
        //Get reference to application preferences
     	appState = ((MyGuruApplication)getApplication());
     	
        // Connection detector
        connectionDetector = new ConnectionDetector(getApplicationContext());
        
        // Checked only once; a connection lost later shows up only as a failed fetch, which leaves
        // stationList null and raises the No results alert.
        connected = connectionDetector.isConnectingToInternet();
        
        Intent intent = getIntent();
		Label = intent.getStringExtra("com.cynoria.guru.LIST_LABEL");
		PlaceName = intent.getStringExtra("com.cynoria.guru.PLACE_NAME");
		ImageLocation = intent.getStringExtra("com.cynoria.guru.IMAGE");
		actionBar.setTitle("  " + Label);
		
		// Get a tracker for ga user analytics
		Tracker t = ((MyGuruApplication) this.getApplication()).getTracker(
			    MyGuruApplication.TrackerName.APP_TRACKER);
		t.setScreenName("a.TubeList." + Label);
		t.send(new HitBuilders.ScreenViewBuilder().build());
        
        // Check for internet connection
        if (!connected) {
        	// No internet connection, go home
        	Intent homeIntent = new Intent(this, MainActivity.class);
			// If MainActivity is already in the task, CLEAR_TOP closes the activities above it,
			// this one included, instead of stacking a new copy.
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
        }
        else {
        	// Loaded at background
            new LoadStationsTask().execute();
        	
            // The listener exists only in the connected branch, and the task has just started, so
            // early taps arrive before mapPlaces is built.
            showMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    
              		// The map opens once the stations have loaded.
              		if (mapPlaces == null) {
              			// mapPlaces is assigned only in buildStationList, so taps before loading
              			// ends, or after a fetch with no stations, do nothing.
              			return;
              		}
              		// Pass on geolocated listing details
              		Intent mapIntent = new Intent(getApplicationContext(), OnMapActivity.class);
              		mapIntent.putExtra("user_latitude", Double.toString(appState.useLocation.getLatitude()));
              		mapIntent.putExtra("user_longitude", Double.toString(appState.useLocation.getLongitude()));
              		mapIntent.putExtra("com.cynoria.guru.LIST_LABEL", Label);
              		mapIntent.putExtra("com.cynoria.guru.NEXT_ACTION", "TUBEMAP");
              		mapIntent.putExtra("com.cynoria.guru.FROM", "tubelist");
              		mapIntent.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
              		// This compiles only because ListMap is a type putExtra accepts, Serializable
              		// or Parcelable; it carries one PlotPoint per listed station.
              		mapIntent.putExtra("map_places", mapPlaces);
             		startActivity(mapIntent);
           		
                }
            });
		
        }
    }
	
	/**
     * Background Async Task to load the nearby tube stations
     * */
    class LoadStationsTask extends AsyncTask<String, String, String> {
         
        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // Stored in the activity field so onPostExecute can dismiss it; being non-cancelable,
            // it holds the screen until the fetch returns.
            progressDialog = new ProgressDialog(TubeListActivity.this);
            progressDialog.setMessage(Html.fromHtml("<b>Search</b><br/>Loading Tube Stations..."));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
 
        /**
         * getting the tube station list
         * */
        @Override
        protected String doInBackground(String... args) {
            // creating Places class object
            GooglePlaces places = new GooglePlaces();
            try {
            	// Runs on a worker thread and only writes the stationList field, which
            	// onPostExecute reads on the UI thread; any exception leaves it unchanged, null on
            	// a first run.
            	stationList = places.tubeStationList(appState.useLocation.getLatitude(), appState.useLocation.getLongitude());
            } catch (Exception e) {
            	e.printStackTrace();
            }
            
            return null; 
           
        }
         
        /**
         * After completing background task Dismiss the progress dialog
         * and show the data in UI
         * */
        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after loading tube station data
            progressDialog.dismiss();
            // updating UI
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	/**
                     * Updating parsed JSON data into ListView
                     * */
                	if (stationList != null) {
                		                		
                		// A response whose stations list is null shows neither rows nor the alert,
                		// and mapPlaces stays null so the map button stays inert.
                		if (stationList.stations != null) {
                			// What is the distance from my location to these points?
                	    	int return_order = 0;
                	    	// distanceBetween writes metres to index 0, and bearings to indexes 1
                	    	// and 2 when the array has room; one array serves every station.
                	    	float[] distanceResults = new float[10];  // We just need the distance field so ignore others
                	    	for (TubeStation s : stationList.stations) {
                	    		double destLatitude = s.latitude;
                	    		double destLongitude = s.longitude;
                	    		// Straight-line distance from the user's location; for example,
                	    		// two points 0.01 degrees of latitude apart give about 1112 m.
                	    		Location.distanceBetween(appState.useLocation.getLatitude(), appState.useLocation.getLongitude(), destLatitude, destLongitude, distanceResults );
                	    		s.distance = distanceResults[0];
                	    		s.return_order = return_order;  // Order in which the station was returned
                	    		return_order++;
                	    	}
                	    	// Successfully received station list from the API
                			buildStationList();
                		} 
                		
                	}
                	else {
                		// No station list received
                		alertManager.showAlertDialog(TubeListActivity.this, "Station query", "No results found", false);
                	}
                	
                }
            });
 
        }
 
    }
     
    /**
     * Updating parsed JSON data into ListView
     * and fill stationList items for map use
     * */
    void buildStationList() {
    	
    	// A fresh ListMap on each call; mapPlaces becomes non-null here, which is what enables the
    	// map button.
    	mapPlaces = new ListMap();
    	// Address lines of the station being listed; a station with no address found has none
    	String address = "";
    	String city = "";
    	// Pre-incremented before use, so the first station takes Constants.MAP_NUMBERS_ID[1] and
    	// the nth takes index n; the array needs one more entry than there are stations.
    	int markerId = 0;
    	    	   	
    	int i = 1;
    	int stationIndex = -1;
    	
		for (TubeStation s : stationList.stations) {
			
			double latitude = s.latitude;
			double longitude = s.longitude;
			
			stationIndex++;
			// Reset per station so a failed lookup never carries the previous station's address
			// forward.
			address = "";
			city = "";
			// Check whether Geocoder is present with this android version
			if(Geocoder.isPresent()){
				
				// Use the Geocoder to reverse geocode system-determined location of physical locations 
				// into easier user understandable formats
				Geocoder gcd = new Geocoder(this, Locale.getDefault());
				List<Address> addresses = null;
                  
				try {
					addresses = gcd.getFromLocation(latitude, longitude, 1);
					if (addresses != null && addresses.size() > 0) {
						//If addresses founded it will be represented in the addresses variable
						Address firstAddress = addresses.get(0);
						if (firstAddress != null) {
                            address = firstAddress.getAddressLine(0);
                            // getAddressLine returns null for an index past the last line, so city
                            // is null for a one-line address; the null checks below handle it.
                            city = firstAddress.getAddressLine(1);
						}
					}
							
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// Hashmap for station details
		    HashMap<String, String> map = new HashMap<String, String>();
		
		    // adding each child node to HashMap key => value
		    if (s.name != null) {
		        map.put(KEY_TUBE_NAME, s.name);
		    }
		    		    
		    // adding each child node to HashMap key => value
		    if (s.station_code != null) {
		    	// The label and leading space are stored in the value, so the row shows ' Station
		    	// code: ' before the code; a null code leaves the key out.
		    	map.put(KEY_TUBE_CODE, " Station code: " + s.station_code);
		    }
			    
		    // adding each child node to HashMap key => value
		    if (s.mode != null) {
		    	map.put(KEY_TUBE_TYPE, " Station type: " + s.mode);
		    }
		    
		
		    // adding each child node to HashMap key => value
		    String itemAddress = "";
	        // Worked example: 'A St' and 'London' give 'A St,London'; a null city gives 'A St';
	        // when no address was found both are empty and the result is ','.
	        if (address != null) {
	        	itemAddress = itemAddress + address;
	        }
			if (city != null) {
			    itemAddress = itemAddress + ",";
			    itemAddress = itemAddress + city;
			}
			s.vicinity = itemAddress;
			map.put(KEY_TUBE_VICINITY, itemAddress);

			s.count = Integer.toString(i);	
			map.put(KEY_TUBE_COUNT, Integer.toString(i++));
			
			
			// adding each child node to HashMap key => value
			// Metres to kilometres
			double fdistance = s.distance / 1000.0f;
			String sdistance = "";
			if (appState.preferences.distanceUnit == 1) {
				sdistance = String.format("%.2f", fdistance / 1.61f);
				sdistance = sdistance + " miles" ;
			}
			else {
				sdistance = String.format("%.2f", fdistance);
			    sdistance = sdistance + " km";
			}
			s.Distance = sdistance;
			map.put(KEY_TUBE_DISTANCE, sdistance);
			
			// adding default image to HashMap key => value
			String uri = "assets://images/Underground.png";
			map.put(KEY_TUBE_IMAGE, uri);
			
			// Create item for listing on map
			PlotPoint p = new PlotPoint();
			if (p != null) {	
	    		p.latitude = latitude;
	    		p.longitude = longitude;
	    		p.title = s.name;
	    		p.snippet = s.name;
	    		p.category = itemAddress;
	    		p.mapOrder = stationIndex;  // Item id for list numbers
	    		p.imageUrl = "assets://images/Underground.png";
	    		p.iconResource = Constants.MAP_NUMBERS_ID[++markerId];

	    		// Add this marker to the overall map listing
	        	if (mapPlaces != null) {
	        		if (mapPlaces.items != null) {
	        			mapPlaces.items.add(p);
	        		}
	        		else {
	        			mapPlaces.items = new ArrayList<PlotPoint>();
	        			mapPlaces.items.add(p);
	        		}
	        	}

			}

		    // adding each child node to HashMap key => value
			String slines = "";
			// Line names are joined with a trailing space, so [Central, Victoria] gives 'Central
			// Victoria '; no lines gives an empty string.
			if (s.lines != null) {
				for (String line : s.lines) {
					slines = slines + line + " ";
				}
			}
		    map.put(KEY_TUBE_LINES, slines);
		
		    // adding HashList to ArrayList
		    stationRows.add(map);
		}
    
	    // SimpleAdapter binds each from key to the to view id in the same position; a key missing
	    // from a row, such as code or type, leaves that text view empty.
	    stationAdapter = new StationAdapter(this, stationRows,
   	            R.layout.item_tube_list, new String[] { KEY_TUBE_NAME, KEY_TUBE_VICINITY, KEY_TUBE_COUNT, KEY_TUBE_DISTANCE,
	    		KEY_TUBE_CODE, KEY_TUBE_TYPE, KEY_TUBE_LINES, KEY_TUBE_IMAGE }, new int[] {
	    		R.id.tube_name, R.id.tube_vicinity, R.id.tube_count, R.id.tube_distance, R.id.tube_code, R.id.tube_type, R.id.tube_lines,
	    		R.id.tube_image });

        // updating  ListView
        listView.setAdapter(stationAdapter);
    }
    
	class StationAdapter extends SimpleAdapter  {
		public StationAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		// ImageLoader loads the row images
		@Override
	    public void setViewImage(ImageView imageView, String url) {
			// This is a ImageLoader method
			imageLoader.displayImage(url, imageView);
	    }
	}

    /**
     * Up starts GridActivity with appState.homeMenu without CLEAR_TOP, so this activity stays on
     * the back stack beneath it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
        case android.R.id.home:
        	// Go back up the menu chain
        	Intent upIntent = new Intent(getApplicationContext(), GridActivity.class);
        	upIntent.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);
		    startActivity(upIntent);
		    return true;
        }
        return super.onOptionsItemSelected(item);
    } 
}
