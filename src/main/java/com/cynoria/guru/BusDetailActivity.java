/*
 * Shows one bus stop's details and its live departures, picking the stop by index from a
 * serialized stop list passed in the starting intent. onCreate checks the connection and fills the
 * header text views from the chosen BusStop. It then starts LoadDeparturesTask, whose background
 * step fetches departures by the stop's atcocode into the busList field; onPostExecute turns each
 * departure into a four-line list row. Three buttons open a street view page, directions from the
 * user's stored location to the stop, and a live arrivals web page, each built from that same
 * stop's coordinates or SMS code.
 */
package com.cynoria.guru;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class BusDetailActivity extends Activity
{
	
	// Strings to access Live Bus 
	public static String KEY_STOP_DETAIL_NAME = "stop_detail_name";
	public static String KEY_STOP_DETAIL_ADDRESS = "stop_detail_address";
	public static String KEY_STOP_COUNT = "stop_detail_count";
	public static String KEY_STOP_DISTANCE = "stop_detail_distance";
	/**
	 * The adapter in showBusList pairs KEY_BUS_LINE1 to KEY_BUS_LINE4 with the four text views of
	 * each departure row by array position, so its two arrays must be changed together and in the
	 * same order.
	 */
	public static String KEY_BUS_LINE1 = "bus_line1";
	public static String KEY_BUS_LINE2 = "bus_line2";
	public static String KEY_BUS_LINE3 = "bus_line3";
	public static String KEY_BUS_LINE4 = "bus_line4";

	
	/**
	 * The stop picked from stopList by the intent's index; its vicinity, count and Distance text
	 * were written into it by BusListActivity.populateStops before the list was serialized.
	 */
	BusStop stop;
	BusStopList stopList;
	/**
	 * Written by LoadDeparturesTask's background step and read in showBusList; it stays null when
	 * the fetch throws, which leads to the No results alert.
	 */
	BusDetail busList;
	ActionBar actionBar;
	Boolean isConnected = false; // No internet connection check
	AlertDialogManager alertDialogManager = new AlertDialogManager(); // Alert dialog manager
	ConnectionDetector connectionDetector; // Connection detector
	ProgressDialog progressDialog;
	LoadDeparturesTask departuresTask;
	protected MyGuruApplication appState;

	Button streetViewButton;
	Button routeButton;
	Button websiteButton;
	
	TextView stopNameView;
	TextView stopAddressView;
	TextView stopCountView;
	TextView stopDistanceView;
	
	ListView stopsListView;
	
	/**
	 * One map per departure, keyed by KEY_BUS_LINE1 to KEY_BUS_LINE4; rows are only appended, and
	 * the task runs once per onCreate.
	 */
	ArrayList<HashMap<String, String>> liveBusRows;
	ListAdapter adapter;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_detail);
        appState = ((MyGuruApplication)this.getApplication());
        appState.incrementAdCount();
        
		stopsListView = (ListView) findViewById(R.id.listStopsView);
		liveBusRows = new ArrayList<HashMap<String, String>>();
		connectionDetector = new ConnectionDetector(getApplicationContext());
    	isConnected = connectionDetector.isConnectingToInternet();
	    	
    	// Without a connection the user is sent to MainActivity, where FLAG_ACTIVITY_CLEAR_TOP
    	// brings an existing MainActivity forward with the activities above it removed, and no
    	// views, buttons or loading are set up here.
    	if (!isConnected)
        {	
    		
    		Toast.makeText(getApplicationContext(), "Please connect to working Internet connection", Toast.LENGTH_LONG).show();
			Intent  goHome = new Intent(BusDetailActivity.this, MainActivity.class);
			goHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(goHome);
        } else {
		
			actionBar = getActionBar();
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
            streetViewButton = (Button) findViewById(R.id.btn_show_stop_street);
            routeButton = (Button) findViewById(R.id.btn_show_stop_route);
            websiteButton = (Button) findViewById(R.id.btn_show_stop_website);
			
			
            // Get intent.
	    	Intent callerIntent = getIntent();
	    	// The list position tapped in BusListActivity; rows there are built one per stop in
	    	// stopList.stops order, so the index picks the matching BusStop, and -1 marks a
	    	// missing extra and leaves stop unset.
	    	int choice = callerIntent.getIntExtra("com.cynoria.guru.BUS_STOP", -1);
	    	stopList = (BusStopList)callerIntent.getSerializableExtra("bus_stops");
	    	if (choice !=-1)
	    	{
	    		
	    		stop = stopList.stops.get(choice);
	    		
	    	}
	    	
			stopNameView = (TextView) findViewById(R.id.stop_detail_name);
			stopAddressView = (TextView) findViewById(R.id.stop_detail_address);
			stopCountView = (TextView) findViewById(R.id.stop_detail_count);
			stopDistanceView = (TextView) findViewById(R.id.stop_detail_distance);
			
			// Parses location text from HTML format, important for special accents etc.
			stopNameView.setText(Html.fromHtml(stop.name)); 
			stopAddressView.setText(Html.fromHtml(stop.vicinity));
			stopCountView.setText(Html.fromHtml(stop.count)); 
			stopDistanceView.setText(Html.fromHtml(stop.Distance)); 
			// stop.name already carries the bearing appended in populateStops, so a stop named
			// Station with bearing N gets the title "  Station N live buses".
			actionBar.setTitle("  " + stop.name + " live buses");
			// Kept in a field so onDestroy can cancel it.
			departuresTask = new LoadDeparturesTask();
			departuresTask.execute();

		    
		    streetViewButton.setOnClickListener(new View.OnClickListener()
		    {
				@Override
				public void onClick(View vchoice) 
				{
			    	
					// Locale.US keeps a dot as the decimal separator whatever the device locale,
					// so a latitude of 51.5 is written as 51.500000, never 51,500000; %f always
					// prints six decimal places.
					String streetViewURL = String.format(Locale.US, "https://www.google.com/maps/embed/v1/streetview?location=%f,%f&key=%s",
					   		stop.latitude,
					   		stop.longitude,
							"YOUR_API_KEY");
			
					Intent showSpecialWeb = new Intent(getApplicationContext(), WebActivity.class);
					showSpecialWeb.putExtra("com.cynoria.guru.LIST_LABEL", "Street view");
					showSpecialWeb.putExtra("com.cynoria.guru.NEXT_ACTION", "streetview"); 
					showSpecialWeb.putExtra("com.cynoria.guru.NEXTMENULOCATION", streetViewURL);
					startActivity(showSpecialWeb);
					
				}
		    	
		    });
		    
		    // Route button, opens directions from the user to the stop
		    routeButton.setOnClickListener(new View.OnClickListener() 
		    {
		    	@Override 
		    	public void onClick(View vchoice) 
		    	{ 	
			    	  Uri uri;
		    		  // saddr is the user's position held in appState.useLocation and daddr is the
		    		  // stop, both written with Locale.US for the same decimal-point reason as the
		    		  // street view address.
		    		  uri = Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
			    		   		  appState.useLocation.getLatitude(),
			    		   		  appState.useLocation.getLongitude(),
			    			   		  stop.latitude,
			    			   		  stop.longitude));
			    	  Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW,  uri);
			    	  PackageManager packageManager = getPackageManager();
			    	  // queryIntentActivities lists the activities able to handle this VIEW
			    	  // intent; starting it only when the list is non-empty avoids
			    	  // ActivityNotFoundException, and when nothing can open it the tap does
			    	  // nothing.
			    	  List<ResolveInfo> activities = packageManager.queryIntentActivities(mapIntent, 0);
			    	  boolean isIntentSafe = activities.size() > 0;
			    	  if (isIntentSafe) {
			    	    startActivity(mapIntent);
			    	  }
			    
		    	
		    }
		    });
		    
		    websiteButton.setOnClickListener(new View.OnClickListener() 
		    {
		    	@Override 
		    	public void onClick(View vchoice) 
		    	{ 	
		    		// The default page is the national next buses page for the stop's SMS code;
		    		// when the geocoded postal town is exactly "London" the label and address
		    		// switch to the London arrivals page for the same code.
		    		String webURL = "http://www.nextbuses.mobi/WebView/BusStopSearch/BusStopSearchResults/" + stop.smscode + "?currentPage=0";
		    		String webLabel = "Next Buses";
		    		if (appState.geoDetails.postal_town.equals("London"))
		    		{
		    			webLabel = "Transport for London";
		    			webURL = "http://m.countdown.tfl.gov.uk/arrivals/" + stop.smscode;
		    		}

		    		Intent showSpecialWeb = new Intent(getApplicationContext(), WebActivity.class);
					showSpecialWeb.putExtra("com.cynoria.guru.NEXTMENULOCATION", webURL);
					showSpecialWeb.putExtra("com.cynoria.guru.PLACE_NAME", "none");
					showSpecialWeb.putExtra("com.cynoria.guru.NEXT_ACTION", "url"); 
					showSpecialWeb.putExtra("com.cynoria.guru.LIST_LABEL", webLabel);
					startActivity(showSpecialWeb);
					
		    	
		    }
		    });
        
        }
    }
	
	    // Async task to get departure for chosen stop.
		class LoadDeparturesTask extends AsyncTask<String, Void, String>  
		{

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			
		      // Stored in the activity field so showBusList and onDestroy can dismiss it;
		      // setCancelable(false) keeps the back key from closing it while the fetch runs.
		      progressDialog = new ProgressDialog(BusDetailActivity.this);
		      progressDialog.setMessage(Html.fromHtml("<b>Search</b><br/>Loading Bus Arrivals..."));
		      progressDialog.setIndeterminate(false);
		      progressDialog.setCancelable(false);
		      progressDialog.show();
			}

			protected String doInBackground(String... args) 
			{
				GooglePlaces gp = new GooglePlaces();
				try 
				{
					// Runs off the main thread. Any exception is printed and swallowed, so busList
					// keeps its earlier value, which is null on the first run.
					busList = gp.busList(stop.atcocode);
				
				} catch (Exception e) 
				{

					e.printStackTrace();
				
				}
				
				// The String result is always null; the departures reach the UI through the
				// busList field instead.
				return null;
			  
			  }


			
			  /**
			   * After completing background task **/
			  @Override
			  protected void onPostExecute(String file_url) 
			  {
				  // file_url is always null here and showBusList never reads it.
				  showBusList(file_url);
			  }

			  protected void showBusList(String file_url)
			  {
				  // dismiss the loading dialog
				  progressDialog.dismiss();
				  // updating UI from Background Thread
				  runOnUiThread(new Runnable() 
				  {
				      // onPostExecute already runs on the main thread, so runOnUiThread runs this
				      // body at once.
				      public void run() 
				        {
				    	  // Only a null busList, as after a failed fetch, raises the alert; a null
				    	  // or empty departures list leaves the list view empty with no message.
				    	  if (busList!=null)
				    	  {
				    		 
						      if (busList.departures!=null) 
						      {
							      if (!busList.departures.all.isEmpty()) // Check for some results
							      {
							    	for (BusInDetail.Details eachBus : busList.departures.all)
									{
							    		HashMap<String, String> map = new HashMap<String, String>();
							    		String stopDetailLine1;
							    		if (eachBus.aimed_departure_time!=null)
							    			stopDetailLine1 = eachBus.aimed_departure_time + " Route: " + eachBus.line + " to " + eachBus.direction ;
							    		else
							    			stopDetailLine1 = eachBus.expected_departure_time + " Route: " + eachBus.line + " to " + eachBus.direction ;
										String stopDetailLine2 = "Operated by " + eachBus.operator;
										String stopDetailLine3;
										// Checked so a missing estimate reads "Not available"
										// instead of the text null.
										if (eachBus.best_departure_estimate!=null)
											stopDetailLine3 = "Estimated departure: " + eachBus.best_departure_estimate;
										else
											stopDetailLine3 = "Estimated departure: Not available";
										String stopDetailLine4 = "Source: " + eachBus.source;
										map.put(KEY_BUS_LINE1, stopDetailLine1);
										map.put(KEY_BUS_LINE2, stopDetailLine2);
										map.put(KEY_BUS_LINE3, stopDetailLine3);
										map.put(KEY_BUS_LINE4, stopDetailLine4);
										liveBusRows.add(map);
									} 
							    	// Create a layout for each item in the array list
									adapter = new SimpleAdapter(BusDetailActivity.this,
									liveBusRows, R.layout.item_live_bus_list,
									new String[] {KEY_BUS_LINE1, KEY_BUS_LINE2, KEY_BUS_LINE3, KEY_BUS_LINE4 }, new int[] {
									R.id.bus_line1,R.id.bus_line2, R.id.bus_line3, R.id.bus_line4 });

									// updating listview
									stopsListView.setAdapter(adapter);	
							  } 
						      
						  }
					  }
				  else
					 {
						 // Alert dialog message if the query returned nothing.
						 alertDialogManager.showAlertDialog(BusDetailActivity.this, "Bus query", "No results found", false);
					 }
				       }
				    
				    });
			  }
		}
    
	@Override
	protected void onDestroy() {
		// A load still running ends with this screen, and its dialog goes with the window.
		if (departuresTask != null) departuresTask.cancel(true);
		if (progressDialog != null) progressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	   public boolean onOptionsItemSelected(MenuItem item)
	    {
	    	boolean result = true;
	    	switch (item.getItemId())
	    	{	
		    		// The up arrow returns to GridActivity with appState.homeMenu as the menu to
		    		// show, clearing activities above an existing GridActivity; every other item
		    		// goes to the default handling.
		    		case android.R.id.home:
		    			Intent backintent = new Intent(this, GridActivity.class);
		    			backintent.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);
		    			backintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			startActivity(backintent);
		    			break;
		    	default:
		         result = super.onOptionsItemSelected(item);
	    	}
	    	
	    	return result;
	    	
	    }
	    

    
}
