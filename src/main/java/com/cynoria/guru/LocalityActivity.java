/*
 * Shows a hub for the current location: a list of actions and, after a background lookup, a text
 * summary of the address held in the shared application state. onCreate builds the action list
 * from fixed rows plus a crime row for some UK regions, reads the incoming intent extras, records
 * a screen view and starts LoadPoliceTask. That task shows a blocking progress dialog and may
 * store the police force and neighbourhood in the shared geocoding details. It then dismisses the
 * dialog and calls populateViews. Each list tap maps its action code to an intent for another
 * activity, built from the same shared geocoding details and location.
 */
package com.cynoria.guru;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

/** Activity that details current location. */
@SuppressLint("DefaultLocale")
public class LocalityActivity extends Activity {

	/**
	 * Application-wide state; its geoDetails and useLocation fields are read by the list taps, the
	 * task and populateViews, so they must hold values before this activity starts.
	 */
	protected MyGuruApplication appState;
	
	/**
	 * Extras copied from the launching intent in onCreate. Label only names the analytics screen,
	 * ImageLocation is forwarded to the map activity, and PlaceName is not read again here.
	 */
	protected String Label = "";
	protected String PlaceName = "";
	protected String ImageLocation = "";
			
    ConnectionDetector connectionDetector;	
	/**
	 * Set once in onCreate. When false, the activity only shows a toast and starts MainActivity,
	 * leaving the list, action bar and task unset.
	 */
	Boolean connected = false;	

	boolean pending = false;
	AlertDialogManager alertDialogManager = new AlertDialogManager();
	/**
	 * Created and shown in LoadPoliceTask.onPreExecute and dismissed in onLookupFinished; it is
	 * not cancelable, so the screen stays blocked until the lookup returns.
	 */
	ProgressDialog progressDialog;	
	
	ListAdapter adapter;
	ListView listView;
	/**
	 * Rows of the action list, each a map holding the KEY_ICON, KEY_DESC and KEY_ACTION fields.
	 * The click listener indexes this list by list position, so its order must match what the
	 * adapter shows.
	 */
	ArrayList<HashMap<String, String>> dispatchItems;	
	/**
	 * Map keys shared by the row maps and the adapter's from array. KEY_ACTION is not bound to any
	 * view; it only selects the branch in the click listener.
	 */
	public static String KEY_ICON = "icon";	
	public static String KEY_DESC = "desc";	
	public static String KEY_ACTION = "action";	
	ActionBar actionBar;
		
	/**
	 * Overwritten on each crime statistics tap with the first found of the postcode, street or
	 * route area. The initial empty instance is never put into an intent, because a tap with no
	 * found area returns before any putExtra.
	 */
	GeocodingDetails.Area selectedArea = new GeocodingDetails.Area();
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_locality);

	    appState = ((MyGuruApplication)this.getApplication());				
		appState.incrementAdCount();

		listView = (ListView) findViewById(R.id.locationListView);

		dispatchItems = new ArrayList<HashMap<String, String>>();
        
        // Connectivity is checked once, here; nothing below is rebuilt if the connection changes
        // later.
        connectionDetector = new ConnectionDetector (getApplicationContext());
        
        // Check Internet connections
        connected = connectionDetector.isConnectingToInternet();
        if (!connected) {
	    	Toast.makeText(getApplicationContext(), "Please connect to working Internet connection", Toast.LENGTH_LONG).show();
        	
        	Intent i = new Intent(this, MainActivity.class); 
        	// CLEAR_TOP brings back an existing MainActivity instance in the task, finishing the
        	// activities above it, rather than stacking a new one.
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	
	        startActivity(i);
        } else {
        	// Kept in a field because populateViews later sets the title on it; both run only on
        	// this connected path.
        	actionBar = getActionBar();
    		actionBar.setDisplayUseLogoEnabled(false);						
    	    actionBar.setDisplayHomeAsUpEnabled(true);
    		
    		// A fresh map is made for each row because the list holds references. Reusing one map
    		// would make every row show the last values put.
    		HashMap<String, String> m = new HashMap<String, String>();
    		    	
    		// Place 
    		m.put(KEY_ICON, "assets://images/town_dark.png");
    		m.put(KEY_DESC, "Place");
    		m.put(KEY_ACTION, "PL");
    		dispatchItems.add(m);					
    		
    		// Administration 
    		m = new HashMap<String, String>();
    		m.put(KEY_ICON, "assets://images/Localgovt_dark.png");
    		m.put(KEY_DESC, "Administration");
    		m.put(KEY_ACTION, "AD");
    		dispatchItems.add(m);
    		
            // Street view
    		m = new HashMap<String, String>();
    		m.put(KEY_ICON, "assets://images/streetview_blackgrey.png");
    		m.put(KEY_DESC, "Street View");
    		m.put(KEY_ACTION, "SV");
    		dispatchItems.add(m);					
    		
            // Location map
    		m = new HashMap<String, String>();
    		m.put(KEY_ICON, "assets://images/map_dark.png");
    		m.put(KEY_DESC, "Location MAP");
    		m.put(KEY_ACTION, "MP");
    		dispatchItems.add(m);					

    		// Crime Statistics
    		if (appState.geoDetails.country.equals("United Kingdom")) {
    			if (appState.geoDetails.administrative_area_level_1 != null) {
	    			if (appState.geoDetails.administrative_area_level_1.equals("England") ||
        					appState.geoDetails.administrative_area_level_1.equals("Northern Ireland") ||
        					appState.geoDetails.administrative_area_level_1.equals("Wales")) {
	    	    		m = new HashMap<String, String>();
	    	    			    	
    	    		    // Crime Statistics MAP
	    	    		m.put(KEY_ICON, "assets://images/crimestats_dark.png");
	    	    		m.put(KEY_DESC, "Crime Statistics");
	    	    		m.put(KEY_ACTION, "CS");
	    	    		dispatchItems.add(m);
		        	}
    			}

    		}
    		
            // Points of interest
    		m = new HashMap<String, String>();
    		m.put(KEY_ICON, "assets://images/pointsofinterest_dark.png");
    		m.put(KEY_DESC, "Points of Interest");
    		m.put(KEY_ACTION, "PO");
    		dispatchItems.add(m);					
    		
    		// Binds KEY_ICON to the image view and KEY_DESC to the text view of item_dispatch.
    		// DispatchAdapter sends the icon string to the image loader in place of
    		// SimpleAdapter's own image handling.
    		adapter = new DispatchAdapter(this,
        			dispatchItems, R.layout.item_dispatch, 
    				new String[] {
    					KEY_ICON, 
    					KEY_DESC					
    					}, 
    					new int[] {
    					        R.id.dispatch_image, 
    					        R.id.dispatch_description
    		}
    				);
    		listView.setAdapter(adapter);
    		
    		Intent selintent = getIntent();
    		    		
    		// These extras are null if the sender omitted them; a null Label then appears as the
    		// text "null" in the screen name.
    		Label = selintent.getStringExtra("com.cynoria.guru.LIST_LABEL");
    		PlaceName = selintent.getStringExtra("com.cynoria.guru.PLACE_NAME");
    		ImageLocation = selintent.getStringExtra("com.cynoria.guru.IMAGE");

    		// The screen name is built from the list label; for example, the label Leeds gives
    		// a.Locality.Leeds.
    		Tracker t = ((MyGuruApplication) getApplication()).getTracker(MyGuruApplication.TrackerName.APP_TRACKER);
    		// Set screen name.
    		t.setScreenName("a.Locality." + Label); 		
    		// Send a screen view.
    		t.send(new HitBuilders.ScreenViewBuilder().build());	
    				
    		// The summary text views and action bar title are filled only when this task
    		// completes, through populateViews.
    		new LoadPoliceTask().execute();		
    				
	        /*
	    	*  Listen to selection of hub item
	    	**/            
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @SuppressLint("DefaultLocale")
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					//get item
	                HashMap<String, String> item = dispatchItems.get(position);
	                
	                // A switch on a String compares with equals, so the codes must match the
	                // KEY_ACTION values above exactly; an unknown code does nothing.
	                switch (item.get(KEY_ACTION)) {
	                case "PL":
		                String locality = "";
		                
	                	// Takes the first non-empty value of locality, political and postal_town,
	                	// with spaces turned into underscores; for example, Milton Keynes gives
	                	// .../wiki/Milton_Keynes. If all three are empty, the URL ends in /wiki/
	                	// with no title. Characters other than spaces are not encoded.
	                	if (!appState.geoDetails.locality.equals("")) {
		                	locality = appState.geoDetails.locality;
		                } else if (!appState.geoDetails.political.equals("")) {
		                	locality = appState.geoDetails.political;
		                } else if (!appState.geoDetails.postal_town.equals("")) {
		                	locality = appState.geoDetails.postal_town;
		                }

		                String url = String.format("http://en.m.wikipedia.org/wiki/%s",
		                		(locality.replaceAll(" ","_")));
		                
		            	Intent intent = new Intent(getApplicationContext(), WebActivity.class);
		            	intent.putExtra("com.cynoria.guru.LIST_LABEL",locality);	        
		    			intent.putExtra("com.cynoria.guru.NEXT_ACTION", "url");	        
		    			intent.putExtra("com.cynoria.guru.NEXTMENULOCATION", url);	        
		            	startActivity(intent);	                		                
		                break;
		                
	                case "AD":
		                String jurisdiction = "";							                
		                // Same fallback for the administration page, going from the most local
		                // value (level 2) through level 1 to the country.
		                if (!appState.geoDetails.administrative_area_level_2.equals("")) {
		                	jurisdiction = appState.geoDetails.administrative_area_level_2;
		                } else if (!appState.geoDetails.administrative_area_level_1.equals("")) {
		                	jurisdiction = appState.geoDetails.administrative_area_level_1;
		                } else if (!appState.geoDetails.country.equals("")) {
		                	jurisdiction = appState.geoDetails.country;
		                }

		                String url1 = String.format("http://en.m.wikipedia.org/wiki/%s",
		                		(jurisdiction.replaceAll(" ","_")));
		                
		            	Intent intent1 = new Intent(getApplicationContext(), WebActivity.class);
		            	intent1.putExtra("com.cynoria.guru.LIST_LABEL",jurisdiction);	        
		    			intent1.putExtra("com.cynoria.guru.NEXT_ACTION", "url");	        
		    			intent1.putExtra("com.cynoria.guru.NEXTMENULOCATION", url1);	        
		            	startActivity(intent1);	                		                
		            	
		                break;		                

	                case "SV":

		                // Locale.US keeps a dot as the decimal separator in %f, and %f prints six
		                // decimals; for example, a latitude of 51.5 becomes 51.500000.
		                String urlSV = String.format(Locale.US, "https://www.google.com/maps/embed/v1/streetview?location=%f,%f&key=%s",
						        appState.useLocation.getLatitude(), 
						        appState.useLocation.getLongitude(), 
						        "YOUR_GOOGLE_API_KEY");

		                Intent intentSV = new Intent(getApplicationContext(), WebActivity.class);
		                
		                intentSV.putExtra("com.cynoria.guru.LIST_LABEL","Street view");		                
		                intentSV.putExtra("com.cynoria.guru.NEXT_ACTION", "streetview");
		                intentSV.putExtra("com.cynoria.guru.NEXTMENULOCATION", urlSV);
		                
		        		startActivity(intentSV);  	                		                

	                	break;
	                	
	                case "MP":
		            	Intent intentMP = new Intent(getApplicationContext(), OnMapActivity.class);
		            	intentMP.putExtra("com.cynoria.guru.NEXT_ACTION", "LOCATIONMAP");
		            	// Coordinates are sent as strings here, whereas the crime and
		            	// points-of-interest branches put doubles, so the receiving activity must
		            	// read each with the matching type.
		            	intentMP.putExtra("user_latitude", Double.toString(appState.useLocation.getLatitude()));
		            	intentMP.putExtra("user_longitude", Double.toString(appState.useLocation.getLongitude()));
		            	intentMP.putExtra("com.cynoria.guru.FROM", "locality");
		            	intentMP.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
		            	startActivity(intentMP);		                					
	                	break;
	                	
	                case "CS":
		            	Intent intentCS = new Intent(getApplicationContext(), CrimeListActivity.class);

		            	// Use geocode area first if set 
		                		            		
		                if (appState.geoDetails.PostCode.found) {
			        		selectedArea = appState.geoDetails.PostCode;		        		
		                	intentCS.putExtra("com.cynoria.guru.AREA", selectedArea);
		                } else if (appState.geoDetails.Street.found) {
			        		selectedArea = appState.geoDetails.Street;		        		
		                	intentCS.putExtra("com.cynoria.guru.AREA", selectedArea);
		                } else if (appState.geoDetails.Route.found) {
			        		selectedArea = appState.geoDetails.Route;		        		
		                	intentCS.putExtra("com.cynoria.guru.AREA", selectedArea);
		                } else {
		                	return;
		                }
		                // The crimes are searched at the centre of the area.
		                intentCS.putExtra("com.cynoria.guru.LATITUDE", selectedArea.center.lat);
		                intentCS.putExtra("com.cynoria.guru.LONGITUDE", selectedArea.center.lng);
			              
		            	startActivity(intentCS);		                		                
		                break;
		                
	                case "PO":
		            	Intent intentPO = new Intent(getApplicationContext(), WikiActivity.class);
		            	intentPO.putExtra("com.cynoria.guru.LONGITUDE", appState.useLocation.getLongitude());
		            	intentPO.putExtra("com.cynoria.guru.LATITUDE", appState.useLocation.getLatitude());
		            	startActivity(intentPO);		                					
	                	break;
	                }
	            }
	        });
        }
	}
	
 	/**
 	 * Fills the summary text views and the action bar title from the shared geoDetails. It is
 	 * called only from onLookupFinished, after the police lookup, so the police line can show that
 	 * lookup's result.
 	 */
 	void populateViews() {
	    String locality = "";
				    
    	// Unlike the Place tap, this skips political when the country is United States, so there
    	// the fallback goes from locality straight to postal_town.
    	if (!appState.geoDetails.locality.equals("")) {
        	locality = appState.geoDetails.locality;	                		                		                		                		                		                
        } else if (!appState.geoDetails.political.equals("") && 
        		!appState.geoDetails.country.equals("United States")) {
        	locality = appState.geoDetails.political;	                		                		                		                		                		                
        } else if (!appState.geoDetails.postal_town.equals("")) {
        	locality = appState.geoDetails.postal_town;	                		                		                		                		                		                
        }
	    			    	
        TextView txtStreet = (TextView) findViewById(R.id.locality_street);
        TextView txtTown = (TextView) findViewById(R.id.locality_town);
        TextView txtAdmin3 = (TextView) findViewById(R.id.locality_admin3);
        TextView txtCountry = (TextView) findViewById(R.id.locality_country);
        TextView txtPoliceForce = (TextView) findViewById(R.id.locality_police);

        // Html.fromHtml parses each string as markup: the labels are bolded with <b>, and any
        // angle brackets inside address values are read as tags.
        txtStreet.setText(Html.fromHtml(appState.geoDetails.formatted_address));
        txtTown.setText(Html.fromHtml("<b>Place </b>" + locality));		    	

        // Shows level 2 and level 3 on two lines when both are non-empty, or whichever one is
        // non-empty, and falls back to level 1 when both are empty.
        if (!appState.geoDetails.administrative_area_level_3.equals("")) {
        	if (!appState.geoDetails.administrative_area_level_2.equals("")) {
        		txtAdmin3.setText(Html.fromHtml("<b>Administration </b>" + appState.geoDetails.administrative_area_level_2 + "<br>" + appState.geoDetails.administrative_area_level_3));                			    	
			} else {
        		txtAdmin3.setText(Html.fromHtml("<b>Administration </b>" + appState.geoDetails.administrative_area_level_3));                			    	
			}			    	
        } else {
        	if (!appState.geoDetails.administrative_area_level_2.equals("")) {
        		txtAdmin3.setText(Html.fromHtml("<b>Administration </b>" + appState.geoDetails.administrative_area_level_2));                			    	
        	} else {
        		txtAdmin3.setText(Html.fromHtml("<b>Administration </b>" + appState.geoDetails.administrative_area_level_1));                			    	
        	}
        }

        if (appState.geoDetails.administrative_area_level_1.equals("")) {
            txtCountry.setText(Html.fromHtml("<b>Country </b>" + appState.geoDetails.country));		    	
		} else {
            txtCountry.setText(Html.fromHtml("<b>Country </b>" + appState.geoDetails.country));		    	
	    }
        
        // Police force
        if (!appState.geoDetails.policeForce.equals("")) {
            txtPoliceForce.setText(Html.fromHtml("<b>Police force </b> " + appState.geoDetails.policeForce + ", " + appState.geoDetails.neighbourhood));                			    	            		
        }
		    	
		// The title uses the same fallback locality as the Place line, prefixed by two spaces.
		actionBar.setTitle("  " + locality );
        
   	}
 	
 	/*
 	 * Handles tap on top actionbar 
 	 */

 		@Override
 		public boolean onOptionsItemSelected(MenuItem item) {
 			switch (item.getItemId()) {
 			case android.R.id.home:
 				// The home button starts GridActivity with appState.homeMenu as its menu extra,
 				// instead of finishing this activity.
 				Intent intent = new Intent(getApplicationContext(), GridActivity.class);
 		        intent.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);
 				startActivity(intent);
 				return true;
 			default:
 				return super.onOptionsItemSelected(item);
 			}
 		}
 		    
 	    /**
 		 * Background Async Task to Load Police Force details
 		 * */
 		class LoadPoliceTask extends AsyncTask<String, String, String> {
 	     
 			/**
 			 * Before starting background thread Show Progress Dialog
 			 * */
 			@Override
 			protected void onPreExecute() {
 				super.onPreExecute();
 				// The dialog is built on the activity context, which a dialog window needs, rather
 				// than the application context used for the intents above.
 				progressDialog = new ProgressDialog(LocalityActivity.this);
 				progressDialog.setMessage("Loading local profile ...");
 				progressDialog.setIndeterminate(false);
 				progressDialog.setCancelable(false);
 				progressDialog.show();
 			}
 	 
 			/**
 			 * getting police force details in background thread
 			 * */
 			protected String doInBackground(String... params) {
 	 
			    // Runs off the UI thread. Only the UK regions listed here trigger a network
			    // lookup; for any other place the task returns at once and changes nothing.
			    if (appState.geoDetails.country.equals("United Kingdom")) {
			    	if (appState.geoDetails.administrative_area_level_1 != null) {
				    	if (appState.geoDetails.administrative_area_level_1.equals("England") ||
	        					appState.geoDetails.administrative_area_level_1.equals("Northern Ireland") ||
	        					appState.geoDetails.administrative_area_level_1.equals("Wales")) {
				    		GooglePlaces googlePlaces = new GooglePlaces();
				            PoliceApi.Locate locate = null;

						    // Any exception is printed and then ignored, leaving locate null, so
						    // the geo details keep whatever police values they already held.
						    try {
								locate = googlePlaces.locatePolice(
										appState.useLocation.getLatitude(), 
										appState.useLocation.getLongitude());
							} catch (Exception e) {
								e.printStackTrace();
							}
						    
			            	if (locate != null) {
			            		// These writes to shared state happen on the background thread and
			            		// are read by populateViews on the UI thread after onPostExecute.
			            		appState.geoDetails.policeForce = locate.force;
			            		appState.geoDetails.neighbourhood = locate.neighbourhood;
			            	}
	        			}
			    	}
			    }
			    
			    // The result is always null; onPostExecute passes it along, and it is not used.
			    return null;
 			}
 			/**
 			 * After completing background task Dismiss the progress dialog
 			 * and fill in the views.
 			 * **/
 			protected void onPostExecute(String file_url) {
 				onLookupFinished(file_url);
 			}
 			
 			/**
 			 * Called from onPostExecute on the UI thread; the dialog is dismissed before
 			 * populateViews is queued.
 			 */
 			protected void onLookupFinished(String file_url) {
	 	        // dismiss the dialog once done
 				progressDialog.dismiss();
               
 				runOnUiThread(new Runnable() {
 					@Override
 					public void run() {					
 						populateViews();
 					}
 					});
 			}
 		}

 /**
  * An inner, non-static class, so it can reach the activity's imageLoader field.
  */
 class DispatchAdapter extends SimpleAdapter {

 	public DispatchAdapter(Context context,
 			List<? extends Map<String, ?>> data, int resource, String[] from,
 			int[] to) {
 		super(context, data, resource, from, to);

 	}
 	

 	/**
 	 * Override the lib method for populate the images 
 	 * but if set images apply with Universal image loader
 	 */
 	@Override
 	public void setViewImage(ImageView v, String url) {
 		imageLoader.displayImage(url, v);
 	}
 	
 }

}
