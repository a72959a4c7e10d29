/*
 * Lists the bus stops near the user's stored location and hands them on to the detail and map
 * screens. onCreate checks the connection, sets the title and analytics screen from the intent
 * label, then runs LoadStopsTask, whose background step fills the stopList field. On completion
 * showStops measures each stop's distance from the user and calls populateStops, which geocodes
 * each stop, writes display text back into the BusStop objects, and builds both the list rows and
 * the numbered map points in mapPlaces. A row tap sends its index with the whole list to
 * BusDetailActivity, and the map button sends mapPlaces and the list to OnMapActivity.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BusListActivity extends Activity 
{
	
	
	// Strings to access Bus Stop list
	public static String KEY_STOP_NAME = "stop_name";
	/**
	 * These keys name the columns of each stop row; the from array in populateStops pairs them
	 * with the row views by position, so both arrays must change together.
	 */
	public static String KEY_STOP_VICINITY = "stop_vicinity";
	public static String KEY_STOP_COUNT = "stop_count";
	public static String KEY_STOP_DISTANCE = "stop_distance";
	public static String KEY_STOP_CODE = "stop_code";
	public static String KEY_STOP_TYPE = "stop_type";
	public static String KEY_STOP_IMAGE = "stop_image";
	
	// No internet connection check
	Boolean isConnected = false;
	
	// Alert dialog manager
	AlertDialogManager alertDialogManager = new AlertDialogManager(); 
	
	ConnectionDetector connectionDetector; // Connection detector
	
    ActionBar actionBar;
    Location userLocation;
	protected MyGuruApplication appState;
	/**
	 * One row per stop in stopList.stops order, so a list position is also an index into
	 * stopList.stops.
	 */
	ArrayList<HashMap<String, String>> stopRows;

	/**
	 * Filled by the background fetch, then changed in place by showStops and populateStops before
	 * it is put into intents.
	 */
	BusStopList stopList;
	ListAdapter adapter;
	/**
	 * Numbered map markers, one per stop, built in populateStops.
	 */
	ListMap mapPlaces;
	
	ListView stopsListView;
	ProgressDialog progressDialog;
	Button showMapButton;
	
	// Add loading of images
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    
    /**
     * Intent extras read in onCreate; Label also forms the title and analytics screen name, and
     * both Label and ImageLocation are passed on to the map screen.
     */
    protected String Label = "";
	protected String PlaceName = "";
	protected String ImageLocation = "";
	
	private AdView adView;

	@Override
	public void onDestroy() {
	  if (adView != null) {
	    adView.destroy();
	  }
	  super.onDestroy();
	}
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	  super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_list);
        
        actionBar = getActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        showMapButton = (Button) findViewById(R.id.btn_bus_show_map);
        stopRows = new ArrayList<HashMap<String, String>>();
        
        appState = ((MyGuruApplication)this.getApplication());
        appState.incrementAdCount();
        
        connectionDetector = new ConnectionDetector(getApplicationContext());
    	isConnected = connectionDetector.isConnectingToInternet();

		Intent callerIntent = getIntent();
		
    	Label = callerIntent.getStringExtra("com.cynoria.guru.LIST_LABEL");
		PlaceName = callerIntent.getStringExtra("com.cynoria.guru.PLACE_NAME"); 
		ImageLocation = callerIntent.getStringExtra("com.cynoria.guru.IMAGE");
			 
		actionBar.setTitle("  " + Label);
		
		// Google Analytics
		Tracker t = ((MyGuruApplication) this.getApplication()).getTracker(MyGuruApplication.TrackerName.APP_TRACKER);
		// A label of Bus Stops is recorded as the screen "a.BusList.Bus Stops".
		t.setScreenName("a.BusList." + Label);
		t.send(new HitBuilders.ScreenViewBuilder().build());
		
        // Without a connection only the title and analytics are set; the user is sent to
        // MainActivity and no stops are loaded or listeners attached.
        if (!isConnected)
        {
	    	
        	Toast.makeText(getApplicationContext(), "Please connect to working Internet connection", Toast.LENGTH_LONG).show();
            Intent callIntent = new Intent(BusListActivity.this, MainActivity.class);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(callIntent);
       
        } else {
           
        	this.userLocation = appState.useLocation.getLocation();
        	
        	stopsListView = (ListView) findViewById(R.id.listStopsView);
               
  			new LoadStopsTask().execute();
  			 
           	// Both listeners read stopList and mapPlaces when tapped, not when attached, so they
           	// pass whatever the load has stored by then.
           	showMapButton.setOnClickListener(new View.OnClickListener()
   	    	{
   			@Override
   		      public void onClick(View vchoice) 
   		      {
   		        
   		    	  
   		    	 Intent showMap = new Intent(getApplicationContext(), OnMapActivity.class);
   		         
   		    	// The user's coordinates go as text made by Double.toString, not as double extras.
   		    	showMap.putExtra("user_latitude", Double.toString(appState.useLocation.getLatitude()));
   			    showMap.putExtra("user_longitude",Double.toString(appState.useLocation.getLongitude()));
   			    showMap.putExtra("com.cynoria.guru.LIST_LABEL", Label);
   			    showMap.putExtra("com.cynoria.guru.NEXT_ACTION", "BUSMAP"); 
   			    showMap.putExtra("com.cynoria.guru.FROM", "buslist");
   			    showMap.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
   			    showMap.putExtra("map_places", mapPlaces);
   			    showMap.putExtra("bus_stops", stopList);
   			    startActivity(showMap);
   			    
   		
   		      }
   		    });
           	
               stopsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			    {

				@Override
				public void onItemClick(AdapterView<?> a, View v, int i, long l) 
		    	{
		    		Intent showStop = new Intent(getApplicationContext(), BusDetailActivity.class);
		    		// i is the tapped row's position, which matches the stop's index in
		    		// stopList.stops because populateStops adds exactly one row per stop in list
		    		// order.
		    		showStop.putExtra("com.cynoria.guru.BUS_STOP", i);
		    		showStop.putExtra("bus_stops", stopList);
		    		startActivity(showStop);
		    		

		    	}
		    });

        }

	}
		
    // Build the list rows and map points for the fetched stops
    void populateStops()
    {
    		// countNo starts at -1 so the first stop gets index 0; the shown count is countNo + 1,
    		// so stops are numbered from 1.
    		int countNo = -1;
    		int mapNo = 0;
    		// Address lines are kept from the previous stop when a lookup yields nothing
    		String addressLine0 = "";
    		String addressLine1 = "";
    		mapPlaces = new ListMap();
    		
            	for (BusStop stop : stopList.stops)
            	{
            		// Get details from the BusStop object.
            		countNo++;
	            	double lat = stop.latitude;
	            	double lon = stop.longitude;
		            // Geocoder.isPresent is false when the device has no geocoding backend; then
		            // the address lines keep their earlier values, empty for the first stop.
		            if(Geocoder.isPresent()){
		                Geocoder gc = new Geocoder(this, Locale.getDefault()); 
		                try {
		                        // Asks for at most one address; an IOException is printed and the
		                        // earlier address lines are kept.
		                        List<Address> addresses= gc.getFromLocation(lat, lon, 1); 
		                        if (addresses!=null && addresses.size()>0) {
		                            final Address address=addresses.get(0);
		                            if (address!=null) 
		                            {   
		                              addressLine0 = address.getAddressLine(0);
		                              addressLine1 = address.getAddressLine(1);
		                            }
		                        }
		                      } catch (IOException e) {
		                          e.printStackTrace();
		                }
	            	}
		            
		            // Format it for the list.
					HashMap<String, String> map = new HashMap<String, String>();
						    
	            	// Populate the name variable.
	            	if (stop.name!=null)
	            	{
		            	// The bearing is appended to the stored name, so the row, the marker title
		            	// and BusDetailActivity all show e.g. "Station N".
		            	stop.name = stop.name + " " + stop.bearing;
		            	map.put(KEY_STOP_NAME, stop.name);
	            	}
	            	
	            	if (stop.smscode!=null)
	            		map.put(KEY_STOP_CODE, " SMS code: " + stop.smscode);
	            	
	            	if (stop.mode!=null)
	            		map.put(KEY_STOP_TYPE, " Stop type: " + stop.mode);
		            	
	            	String addressText = "";
	            	// A first address line "High Street" with a second line "Leeds" gives "High
	            	// Street,Leeds" with no space; an empty first line is replaced by the restart
	            	// hint, and the second line is still appended after it.
	            	if (addressLine0 != null && !addressLine0.equals(""))
	            		addressText += addressLine0;
	            	else
	            		addressText += "You may need to restart your phone.";
	            	
	            	if (addressLine1 != null && !addressLine1.equals(""))
	            		addressText += "," + addressLine1;
	            	// vicinity, count and Distance are written into the BusStop so
	            	// BusDetailActivity can show them after the list is serialized.
	            	stop.vicinity = addressText;
	            	map.put(KEY_STOP_VICINITY, addressText); 
					
					// Live bus stop count string
					stop.count = Integer.toString(countNo + 1);
	        		map.put(KEY_STOP_COUNT, Integer.toString(countNo + 1));
	        		
					// Get this distance in km
					double distanceKM = stop.distance / 1000.0f;
					String distText = "";
					if (appState.preferences.distanceUnit==1)
						distText = String.format("%.2f", distanceKM/1.61f) + " miles";
					else
						distText = String.format("%.2f", distanceKM) + " km";

	        		stop.Distance = distText;
			            
	        		map.put(KEY_STOP_DISTANCE, distText); 
	        		
	            	String buspicURL = "assets://images/bus_stop.png";     		 
					
	        		map.put(KEY_STOP_IMAGE, buspicURL);

					PlotPoint thisPoint = new PlotPoint();
					if (thisPoint!=null)
					 {
							thisPoint.latitude = lat;
							thisPoint.longitude = lon;
							// mapOrder is 0-based while the icon index from ++mapNo is 1-based, so
							// the third stop gets mapOrder 2 and MAP_NUMBERS_ID[3].
							thisPoint.mapOrder = countNo;
							thisPoint.imageUrl = "assets://images/bus_stop.png";
							thisPoint.title = stop.name;
							thisPoint.snippet = stop.name;
							thisPoint.category =  addressText;	
							// ++mapNo reads from index 1, so MAP_NUMBERS_ID needs at least one more
							// entry than there are stops.
							thisPoint.iconResource = Constants.MAP_NUMBERS_ID[++mapNo];
					        
							if (mapPlaces!=null)
							{
						    	if (mapPlaces.items!=null)
						    	{
						    		// A fresh ListMap's items may be null, so the list is created
						    		// on the first add.
						    		mapPlaces.items.add(thisPoint);
						    	} else {
						    		mapPlaces.items = new ArrayList<PlotPoint>();
						    		mapPlaces.items.add(thisPoint);
						    	} // end of if-else for mapPlaces.items
						    	
					    	} // end of if mapPlaces
					    	
					    } // end of thisPoint if
	        		stopRows.add(map); 
            	} // end of for loop for stops
            
			// Create a layout for each item in the array list
			adapter = new StopAdapter(this,
			stopRows, R.layout.item_bus_list,
			new String[] {KEY_STOP_NAME, KEY_STOP_VICINITY, KEY_STOP_COUNT, KEY_STOP_DISTANCE, KEY_STOP_CODE, KEY_STOP_TYPE, KEY_STOP_IMAGE }, new int[] {
			R.id.stop_name,R.id.stop_vicinity, R.id.stop_count, R.id.stop_distance, R.id.stop_code, R.id.stop_type, R.id.busimage });

			// updating listview
			stopsListView.setAdapter(adapter);	
			
            
    }
    
	// Class for adapter, to redefine the setViewImage so bus stop images can be fetched.
	// Create SimpleAdapter with the above details to populate each row in a listview
	class StopAdapter extends SimpleAdapter 
	{
	
	// Constructor for setting image loader
	public StopAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		// Everything is passed to SimpleAdapter unchanged; only image binding differs.
		super(context, data, resource, from, to);
	}
	
	// an override - so we can customise image setting so that bus stop image is fetched using the asset loader
	public void setViewImage(ImageView v, String value) 
	{
		imageLoader.displayImage(value, v);
	}}
    
    // Async task to get stops near chosen location.
    class LoadStopsTask extends AsyncTask<String, Void, String>  
    {

      protected void onPreExecute() {
        super.onPreExecute();
        // Stored in the activity field so showStops can dismiss it; setCancelable(false) keeps the
        // back key from closing it during the fetch.
        progressDialog = new ProgressDialog(BusListActivity.this);
        progressDialog.setMessage(Html.fromHtml("<b>Search</b><br/>Loading Bus Stops..."));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
      }

      protected String doInBackground(String... args) 
      {
        GooglePlaces gp = new GooglePlaces();
		try 
		{
			// Stops are searched around appState.useLocation; an exception is printed and leaves
			// stopList as it was, null on the first run, which leads to the No results alert.
			stopList = gp.busStopList(
			appState.useLocation.getLatitude(), 
			appState.useLocation.getLongitude());	
		
		} catch (Exception e) 
		{

			e.printStackTrace();
		
		}
		
		// The result is always null; the stops reach the UI through the stopList field.
		return null;
      
      }
      
      protected void onPostExecute(String file_url) 
      {
    	  showStops(file_url);
      }
      protected void showStops(String file_url)
	  {
	    // dismiss the loading dialog
	     progressDialog.dismiss();
	    // updating UI from Background Thread
	    runOnUiThread(new Runnable() 
			{
			      public void run() 
			        {

						    
					    // A null stopList raises the alert, while a list whose stops field is null
					    // shows nothing.
					    if (stopList!=null)
					      {
						      if (stopList.stops!=null) // Check for some results
						      {
						    	// Work out the distance of each stop from the user.
								 int sortOrder = 0;
								 // distanceBetween writes the distance in metres to index 0 and
								 // bearings to later slots when the array is long enough; only
								 // index 0 is read, and the array is reused for every stop.
								 float [] distance = new float[10];
						    	 Iterator<BusStop> iter = stopList.stops.iterator();
									while (iter.hasNext()) 
									{
										BusStop stop = iter.next();
										double latitude = stop.latitude;
										double longitude = stop.longitude;
										Location.
										distanceBetween(appState.useLocation.getLatitude(),		    			
							    			appState.useLocation.getLongitude(),			    			
						    				latitude, 
						    				longitude,
						    				distance);
				
										// This replaces any distance parsed from the response with
										// the distance from the user's current position.
										stop.distance = distance[0]; // Get the distance and assign it to the stop
										// return_order records each stop's position in the order
										// the service returned it; the list is not re-sorted here.
										stop.return_order = sortOrder; // Assign a return_order to each stop
										sortOrder++; 
			
									} // end of stop loop
						    	
						    	 
						    	 populateStops(); // Fill the list and map points with the stops
						    
						      }
						      
						  }
						 else
						 {
							 // Alert dialog message if the query returned nothing.
							 alertDialogManager.showAlertDialog(BusListActivity.this, "Stop query", "No results found", false);
						 }
			       }
			    }); 	
	    }
    }

    
    
    /**
     * Handle the options selected in the menu.
     */

    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean result = true;
        Intent intent;
        
        switch (item.getItemId())
        {
	        // The up arrow returns to GridActivity with appState.homeMenu, clearing activities
	        // above an existing GridActivity; other items get the default handling.
	        case android.R.id.home:
	        	intent = new Intent(getApplicationContext(), GridActivity.class);
	        	intent.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);
	        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	        	break;
          default:
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
        
    }

}
