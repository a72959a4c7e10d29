/*
 * Shows one offer or place in detail: its name, venue, address, distance, phone, validity, opening
 * times, descriptions and image, plus a map holding the user's point and the place. onCreate reads
 * the intent extras. With a list position it takes the details from the application's cache,
 * builds them from the list entry with loadPlace, or fetches them by reference with
 * PlaceDetailsTask. Without a position it fetches them from NextMenuLoc. Whichever way the details
 * arrive, showDetails fills the views and then calls updateMap, which adds the markers in
 * addMapMarkers. The buttons read state that showDetails sets: phoneNumber, websiteLink, latitude
 * and longitude. A horizontal fling steps to the next or previous list entry and opens that
 * entry's detail screen.
 */
package com.cynoria.guru;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonParseException;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class AdDetailActivity extends Activity implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

/**
 * Application-wide state shared with other activities; this class uses its details cache, image
 * cache, user location (useLocation), geoDetails, ad counter and homeMenu.
 */
protected MyGuruApplication appState;	
	
/**
 * Filled from intent extras in onCreate; a String extra that is absent leaves the field null, not
 * "".
 */
protected String types = "";
protected String keyword = "";
/**
 * Search radius; 25000 is also the default passed to getLongExtra when the extra is missing.
 */
protected long radius = 25000;
protected String textQuery = "";		
protected String Label = "";
protected String PlaceName = "";
protected String TypeFilter = "";
protected String Action = "";

/**
 * Location string handed to PlaceDetailsTask when the activity is opened without a list position.
 */
protected String NextMenuLoc = "";
/**
 * Received as an extra and only forwarded to MoreDetailActivity by the More button.
 */
protected String ImageLocation = "";

/**
 * Jackson mapper that turns asset JSON text into a PlaceDetails in PlaceDetailsTask.loadDetails.
 */
ObjectMapper jsonMapper = new ObjectMapper();

Button callButton;
Button routeButton;
Button websiteButton;
Button moreButton;

ImageView adImage;

/**
 * Recreated on every addMapMarkers call and read later by the global-layout listener that fits the
 * camera.
 */
LatLngBounds.Builder boundsBuilder;
/**
 * Coordinates of the shown place, set by showDetails and addMapMarkers; the route button uses them
 * as the destination.
 */
double latitude;
double longitude;
	
GoogleMap map;
/**
 * Entry list received as "near_places"; position indexes its results, and onFling walks it.
 */
PlacesList placesList;
/**
 * Details being shown; written by the cache lookup, loadPlace or the background task, then read by
 * showDetails and passed on in extras.
 */
PlaceDetails placeDetails;
/**
 * Shown in PlaceDetailsTask.onPreExecute and dismissed in showResult.
 */
ProgressDialog progressDialog;

GooglePlaces googlePlaces;
ActionBar actionBar;
/**
 * Photo index; showDetails resets it to 0, so only the first photo is used.
 */
int placeIndex = 0;
ConnectionDetector connectionDetector;

Boolean isOnline = false;

// Alert Dialog Manager
AlertDialogManager alertDialogManager = new AlertDialogManager();

/**
 * Distance in miles with two decimals, built by showDetails.
 */
String distanceText;

private GestureDetectorCompat gestureDetector;

/**
 * websiteUrl comes from result.url; websiteLink comes from result.website and is what the website
 * button opens.
 */
String websiteUrl = "";
String websiteLink = "";

int typeStringId;

/**
 * Count of types written so far; it decides when a ", " separator is needed.
 */
int typeCount = 0;

String typeName = "";

/**
 * Index into placesList.results, or -1 when no list entry was given; onFling moves it by one
 * before launching the neighbour.
 */
int position = -1;

/**
 * Number handed to the dialer: the international number when one is set, otherwise the formatted
 * number.
 */
String phoneNumber = "";

String placeName = "";
String address = "";
String phoneText = "";
String internationalPhone = "";

protected ImageLoader imageLoader = ImageLoader.getInstance();

@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set the view from a predefined XML
		setContentView(R.layout.activity_ad_detail);
		// The cast needs the manifest to name MyGuruApplication as the application class.
		appState = ((MyGuruApplication)this.getApplication());
		
		// Check if Internet is present
		connectionDetector = new ConnectionDetector(getApplicationContext());
		isOnline = connectionDetector.isConnectingToInternet();
		// When offline, a toast is shown and the activity backs out; none of the views below are
		// wired up.
		if(!isOnline){
			Toast.makeText(getApplicationContext(), "Please connect to working Internet connection", Toast.LENGTH_LONG).show();
			// Leaves the screen at once; the offline path skips all the view wiring below.
			onBackPressed();
		} else {			
			// Get the action bar
			actionBar = getActionBar();
			// Enabling Up / Back navigation 
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			
	        // Instantiate the gesture detector with this
	        // activity as the GestureDetector.OnGestureListener
	        gestureDetector = new GestureDetectorCompat(this,this);
	        // Set the gesture detector as the double tap
	        // listener.
	        gestureDetector.setOnDoubleTapListener(this);
	        		        			
			// Getting references to the buttons
	        moreButton = (Button) findViewById(R.id.btn_show_more);
			callButton = (Button) findViewById(R.id.btn_show_call);
			routeButton = (Button) findViewById(R.id.btn_show_route);
			websiteButton = (Button) findViewById(R.id.btn_show_website);
    
	        adImage = (ImageView) findViewById(R.id.ad_detail_image);

			// Getting intent data
			Intent i = getIntent();
			
	        // -1 marks the "no list entry" case, and later branches in showDetails and onFling
	        // test for it.
	        position = i.getIntExtra("com.cynoria.guru.POSITION", -1);
			Action = i.getStringExtra("com.cynoria.guru.NEXT_ACTION");
					
	        types = i.getStringExtra("com.cynoria.guru.TYPE");
			keyword = i.getStringExtra("com.cynoria.guru.KEYWORD");
			radius = i.getLongExtra("com.cynoria.guru.RADIUS", 25000);
			Label = i.getStringExtra("com.cynoria.guru.LIST_LABEL");
			PlaceName = i.getStringExtra("com.cynoria.guru.PLACE_NAME");
			TypeFilter = i.getStringExtra("com.cynoria.guru.TYPE_FILTER");
			ImageLocation = i.getStringExtra("com.cynoria.guru.IMAGE");
	        NextMenuLoc = i.getStringExtra("com.cynoria.guru.NEXTMENULOCATION");
			if (position != -1) {

				// The list must come along with any valid position, since every branch below
				// indexes into it.
				placesList = (PlacesList) i.getSerializableExtra("near_places");
				// The reference is used only for "adpagedetail", where the task treats it by
				// prefix as a server path, URL or asset file.
				String placeId = placesList.results.get(position).reference;
								
				// loading place details
				HashMap<String,PlaceDetails> details = appState.getDetails();
				// The cache is keyed by place id, so a place shown earlier is not rebuilt or
				// fetched again.
				if(details.containsKey(placesList.results.get(position).id)) {
					try {
						placeDetails = details.get(placesList.results.get(position).id);
						showDetails();
						
					} catch(Exception e) {
				    	e.printStackTrace();
				    }
				} else if(placesList.results.get(position).action.equals("adpage")) {
					// These actions carry their full data in the list entry, so loadPlace copies
					// it without network access.
					loadPlace();		
				} else if(placesList.results.get(position).action.equals("addetail")) {
					loadPlace();		
				} else if(placesList.results.get(position).action.equals("detail")) {
					loadPlace();		
				} else if(placesList.results.get(position).action.equals("gurupage")) {
					loadPlace();		
				} else if(placesList.results.get(position).action.equals("url")) {
						loadPlace();		
				} else if(placesList.results.get(position).action.equals("adpagedetail")) {
					// Only this action fetches remote details; the task shows a progress dialog
					// and calls showDetails when it finishes.
					new PlaceDetailsTask().execute(new String[]{placeId});
				} else if(placesList.results.get(position).action.equals("eventbrite")) {
					loadPlace();
				}
			} else {
				// Gives the More button and onFling a non-null list when no entry was passed.
				placesList = new PlacesList();
				// Details come from the menu location alone, such as a server path or asset file
				// name.
				new PlaceDetailsTask().execute(new String[]{NextMenuLoc});
			}

			// Click event for the ad image
			adImage.setOnClickListener(new View.OnClickListener() {
					
				// Runs on the UI thread; placeDetails stays null until a load path has filled it.
				@Override
				public void onClick(View arg0) {
		
					// The photo viewer opens only for places with photos, once placeDetails has
					// loaded.
					if (placeDetails != null && placeDetails.result.photos != null) {
						// launch the photo view
						// Starting new intent
						Intent in = new Intent(getApplicationContext(), GuruPhotoActivity.class);
							 
						// Sending place details to next activity
						in.putExtra("place_details",  placeDetails);
						in.putExtra("com.cynoria.guru.POSITION",  position);
							
						// starting new activity
						startActivity(in);
					}
					
				}
			});

			// Click event for more button
			moreButton.setOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View arg0) {
					// Starting new intent
					Intent in = new Intent(getApplicationContext(), MoreDetailActivity.class);
											
					// Passes the list and position along so the next screen can keep the same
					// context.
					in.putExtra("com.cynoria.guru.NEXT_ACTION", Action);
					in.putExtra("place_details", placeDetails);
					in.putExtra("near_places", placesList);
					in.putExtra("com.cynoria.guru.POSITION",  position);
					in.putExtra("com.cynoria.guru.IMAGE",  ImageLocation);
					// starting new activity
					startActivity(in);
					
				}
			});
			
			// Click event for call button
			callButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The "tel:" scheme with ACTION_DIAL opens the dialer with the number filled
					// in and does not place the call itself.
					Uri number = Uri.parse("tel:" + phoneNumber);
					Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
					Boolean isCall = true;
					PackageManager packageManager = getPackageManager();
				    // On a device with no app that handles ACTION_DIAL the list is empty and the
				    // click does nothing, so startActivity has no target that could fail.
				    List<ResolveInfo> activities = packageManager.queryIntentActivities(callIntent, 0);
				    isCall = activities.size() > 0;
				    if (isCall){
					    startActivity(callIntent);
				    }				    
				}
			});
			
			// Click event for route button
			routeButton.setOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View arg0) {

					// The first pair of %f takes the user's point, the second the place. %f writes
					// six decimals with a point, for example 51.5 becomes "51.500000".
					String source = "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f";
					// Locale.US makes the decimal separator a point whatever the device locale, so
					// the query stays valid.
					String urlChangeFormat = String.format(Locale.US, source,
							appState.useLocation.getLatitude(),
							appState.useLocation.getLongitude(),
							latitude,
							longitude);		    	
					
					// Starting new intent
					Intent in = new Intent(getApplicationContext(), WebActivity.class);
											
					// WebActivity gets the built route URL as its location, with action "url".
					in.putExtra("com.cynoria.guru.LIST_LABEL", "Route");
					in.putExtra("com.cynoria.guru.NEXT_ACTION", "url");
					in.putExtra("com.cynoria.guru.NEXTMENULOCATION", urlChangeFormat);
					// starting new activity
					startActivity(in);
					
				}
			});
			
			// Click event for website button
			websiteButton.setOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View arg0) {

					// websiteLink stays "" until showDetails finds a website, and without one the
					// button is disabled.
					String urlChangeFormat = websiteLink;
					// Starting new intent
					Intent in = new Intent(getApplicationContext(), WebActivity.class);
											
					in.putExtra("com.cynoria.guru.NEXTMENULOCATION", urlChangeFormat);
					in.putExtra("com.cynoria.guru.PLACE_NAME", "none");
					in.putExtra("com.cynoria.guru.NEXT_ACTION", "url");
					// The URL is also used as the label on the next screen.
					in.putExtra("com.cynoria.guru.LIST_LABEL", urlChangeFormat);
					// starting new activity
					startActivity(in);
					
				}
			});

		}
	}

    /**
     * A fling counts only when the finger moved at most 200 px vertically, at least 250 px
     * horizontally and at 500 px/s or faster sideways. For example dx = -300, dy = 40, vx = -800
     * passes the checks and moves to the next entry. A left fling (negative velocity) goes forward
     * and a right fling goes back. The method returns true only when a new activity was started,
     * and false at either end of the list.
     */
    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, 
            float velocityX, float velocityY) {
        Boolean isLeft = false;
        if(velocityX < 0) {
        	isLeft = true;
        }
    	if (Math.abs(event1.getY()-event2.getY())>200) {
    		return false;
    	} else if (Math.abs(velocityX)<500) {
    		return false;
    	} else if (Math.abs(event1.getX()-event2.getX())<250) {
    		return false;
    	} else if (isLeft == true) {
            
        	// At the last entry a left fling does nothing and falls through to return false.
        	if (position < (placesList.results.size()-1)) {
        		position++;	
                // These actions open GuruDetailsActivity with the entry's next_menu_location; all
                // other actions reopen this activity for the new position.
                if(placesList.results.get(position).action.equals("gurupage") ||
                		placesList.results.get(position).action.equals("detail") ||
                		placesList.results.get(position).action.equals("gurudetail") || 
                		placesList.results.get(position).action.equals("adpage") ||
                		placesList.results.get(position).action.equals("none")) {
    				Intent i = new Intent(getApplicationContext(), GuruDetailsActivity.class);
    				
    				i.putExtra("com.cynoria.guru.NEXT_ACTION", placesList.results.get(position).action);
    				i.putExtra("com.cynoria.guru.NEXTMENULOCATION", placesList.results.get(position).next_menu_location);
    				i.putExtra("com.cynoria.guru.POSITION", position);
    			    i.putExtra("near_places", placesList);
    				// Launching new activity
    				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				startActivity(i);	        					
        		}else {
    				// No NEXTMENULOCATION is sent, so the new instance takes the position branch
    				// of onCreate.
    				Intent i = new Intent(getApplicationContext(), AdDetailActivity.class);
    				
    				i.putExtra("com.cynoria.guru.NEXT_ACTION", placesList.results.get(position).action);
    				i.putExtra("com.cynoria.guru.POSITION", position);
    			    i.putExtra("near_places", placesList);
    				// Launching new activity
    				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				startActivity(i);	        					
        		}
                return true;
        	}	        	
            
        } else {
        	// At index 0 a right fling does nothing; position -1 also fails this test.
        	if (position >0) {
        		position--;	
                if(placesList.results.get(position).action.equals("gurupage") ||
                		placesList.results.get(position).action.equals("gurudetail") ||
                		placesList.results.get(position).action.equals("detail") || 
                		placesList.results.get(position).action.equals("adpage") ||
                		placesList.results.get(position).action.equals("none")) {
    				Intent i = new Intent(getApplicationContext(), GuruDetailsActivity.class);
    				
    				i.putExtra("com.cynoria.guru.NEXT_ACTION", placesList.results.get(position).action);
    				i.putExtra("com.cynoria.guru.NEXTMENULOCATION", placesList.results.get(position).next_menu_location);
    				i.putExtra("com.cynoria.guru.POSITION", position);
    			    i.putExtra("near_places", placesList);
    				// Launching new activity
    				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				startActivity(i);	        			
        		}else {
    				Intent i = new Intent(getApplicationContext(), AdDetailActivity.class);
    				
    				i.putExtra("com.cynoria.guru.NEXT_ACTION", placesList.results.get(position).action);
    				i.putExtra("com.cynoria.guru.POSITION", position);
    			    i.putExtra("near_places", placesList);
    				// Launching new activity
    				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				startActivity(i);	        			
        		}        		
                return true;
        	}
        }
		
        return false;
    }
	
	/**
	 * Every event goes through the gesture detector, and its answer is returned; super is called
	 * first for the default handling.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
        return this.gestureDetector.onTouchEvent(event);
    }
	
	/**
	 * Children such as the buttons and the map see the event first through super. The same event
	 * is then fed to onTouchEvent, so flings are detected over child views as well. The detector's
	 * result, not super's, is returned.
	 */
	@Override 
	public boolean dispatchTouchEvent(MotionEvent e) {   
		super.dispatchTouchEvent(e);
	    return this.onTouchEvent(e); 
    }

	@Override
    public boolean onDown(MotionEvent event) {
        // Returning true reports the down event as handled, which keeps the detector tracking the
        // gesture toward onFling.
        Log.d("Gestures","onDown: " + event.toString()); 
        return true;
    }

    /**
     * This callback and the ones below only log under the tag "Gestures"; none of them changes
     * state.
     */
    @Override
    public void onLongPress(MotionEvent event) {
        Log.d("Gestures", "onLongPress: " + event.toString()); 
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        Log.d("Gestures", "onScroll: " + e1.toString()+e2.toString());
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
        Log.d("Gestures", "onShowPress: " + event.toString()); 
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        Log.d("Gestures","onSingleTapUp: " + event.toString()); 
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        Log.d("Gestures", "onDoubleTap: " + event.toString()); 
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        Log.d("Gestures", "onDoubleTapEvent: " + event.toString()); 
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        Log.d("Gestures", "onSingleTapConfirmed: " + event.toString());
        return true;
    }
	
    /**
	 * function to update google map
	 */

	private void updateMap(int iconMap) {
		// check if map is created successfully or not
		if(map==null) {
			// The map is looked up from the detailmap fragment once and kept; when getMap returns
			// null, nothing is drawn.
			map = ((MapFragment) getFragmentManager()
					.findFragmentById(R.id.detailmap)).getMap();
		}
		if (map != null) {
			// Removes the markers of an earlier call before the new ones are added, for example
			// when showDetails runs again.
			map.clear();

			addMapMarkers(iconMap);
		}
	}

	/**
	 * Adds a marker for the user's point and one for the place, and collects both into the bounds.
	 * The camera fit waits for a global layout pass, because newLatLngBounds needs the map view to
	 * have its size. The user marker's snippet comes from appState.geoDetails.
	 */
	private void addMapMarkers(int iconMap) {

		// A fresh builder each call, so points from a previous place are not mixed into the new
		// bounds.
		boundsBuilder = LatLngBounds.builder();		

		// With no result, no points or markers are added here.
		if (placeDetails.result != null) {
			latitude = placeDetails.result.geometry.location.lat;
			longitude = placeDetails.result.geometry.location.lng;
			LatLng latLng = new LatLng(latitude , longitude);

			LatLng userPosition = new LatLng( 
					appState.useLocation.getLatitude(),
					appState.useLocation.getLongitude());

			// Both points are included, so the fitted view shows the user and the place together.
			boundsBuilder = boundsBuilder.include(latLng);
			
			boundsBuilder = boundsBuilder.include(userPosition);

			LatLng position = new LatLng(latitude , longitude);
			
			map.addMarker(new MarkerOptions().position(
					new LatLng( 
							appState.useLocation.getLatitude(),
							appState.useLocation.getLongitude()))
					.title("Your location or search point")
					.snippet(appState.geoDetails.formatted_address));
			// iconMap is a drawable resource id chosen in showDetails from the Constants tables.
			map.addMarker(new MarkerOptions().position(position)
					.title(placeDetails.result.name)
					.snippet(placeDetails.result.formatted_address)
					.icon(BitmapDescriptorFactory.fromResource(iconMap)));
		}		

		final View mapView = getFragmentManager()
				.findFragmentById(R.id.detailmap).getView();
		
    	// A dead observer cannot take listeners, so the camera is left where it is in that case.
    	if (mapView!=null && mapView.getViewTreeObserver().isAlive()) {
    	    mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
    	    	@Override
    	    	public void onGlobalLayout() { 
    	    		LatLngBounds bounds = boundsBuilder.build();
    	    		// Removing the listener makes the camera move only once, not on every later
    	    		// layout.
    	    		mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    	    		
    	    		// 50 is the padding in pixels kept between the bounds and the map edges.
    	    		map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
    	    	}
    	    });
    	}
    	
	}
	
	/**
	 * Builds a PlaceDetails from the list entry at position without network access, then caches it
	 * under its id and shows it. Missing venue name and venue id become "". A missing phone
	 * becomes "No Number" with an empty international number, and the address falls back to
	 * vicinity.
	 */
	void loadPlace() {
		
		placeDetails = new PlaceDetails();
		
		if (placeDetails != null) {
			// Set to "OK" to match the status value that showResult accepts for fetched details.
			placeDetails.status = "OK";
			Place place = placesList.results.get(position);
			if (place != null) {
				if (place.name != null) {
					placeDetails.result.name = place.name;
				}
				if (place.venue_name != null) {
					placeDetails.result.venue_name = place.venue_name;
				} else {
					placeDetails.result.venue_name = "";
				}
				if (place.venue_id != null) {
					placeDetails.result.venue_id = place.venue_id;
				} else {
					placeDetails.result.venue_id = "";
				}
				if (place.formatted_address != null) {
					placeDetails.result.formatted_address = place.formatted_address;
				} else if (place.vicinity != null) {
					placeDetails.result.formatted_address = place.vicinity;
				} 
				if (place.formatted_phone_number != null) {
					placeDetails.result.formatted_phone_number = place.formatted_phone_number;
					// The international number mirrors the formatted one, and showDetails prefers
					// the international number for dialing.
					placeDetails.result.international_phone_number = place.formatted_phone_number;
				} else {
					// With "" as the international number, showDetails sets phoneNumber to "",
					// disables the call button and shows "No Number".
					placeDetails.result.formatted_phone_number = "No Number";
					placeDetails.result.international_phone_number = "";
				}
				if (place.vicinity != null) {
					placeDetails.result.vicinity = place.vicinity;
				} 
				if (place.reference != null) {
					placeDetails.result.reference = place.reference;
				} 
				if (place.id != null) {
					placeDetails.result.id = place.id;
				} 
				if (place.types != null) {
					// Copied into a new list so the details do not share the entry's list.
					placeDetails.result.types = new ArrayList<String>();
					for(String type : place.types) {
						placeDetails.result.types.add(type);
					}
				} 
				if (place.short_description != null) {
					placeDetails.result.short_description = place.short_description;
				} 
				if (place.long_description != null) {
					placeDetails.result.long_description = place.long_description;
				} 
				if (place.opening_hours != null) {
					// Only weekday_text is copied, so showDetails uses the weekday-text branch for
					// these places.
					placeDetails.result.opening_hours = new PlaceInDetails.OpeningHours();
					placeDetails.result.opening_hours.weekday_text = place.opening_hours.weekday_text;
				} 
				if (place.photos != null) {
					placeDetails.result.photos = new ArrayList<PlaceInDetails.Photo>();
					for(Place.Photo photo : place.photos){
						  
						 PlaceInDetails.Photo p = new PlaceInDetails.Photo();
						 p.photo_reference = photo.photo_reference;
						 // Attributions are not carried over from list entries.
						 p.html_attributions = null;
						 p.height = photo.height;
						 p.width = photo.width;
						 placeDetails.result.photos.add(p);
					 }
				} 
				if (place.website != null) {
					placeDetails.result.website = place.website;
				} 
				if (place.url != null) {
					placeDetails.result.url = place.url;
				} 
				if (place.twitter_link != null) {
					placeDetails.result.twitter_link = place.twitter_link;
				} 
				if (place.facebook_link != null) {
					placeDetails.result.facebook_link = place.facebook_link;
				} 
				if (place.foursquare_link != null) {
					placeDetails.result.foursquare_link = place.foursquare_link;
				} 
				if (place.menu_link != null) {
					placeDetails.result.menu_link = place.menu_link;
				} 
				if (place.email != null) {
					placeDetails.result.email = place.email;
				} 
				if (place.date_from != null) {
					placeDetails.result.date_from = place.date_from;
				} 
				if (place.date_to != null) {
					placeDetails.result.date_to = place.date_to;
				} 
				if (place.days_valid != null) {
					placeDetails.result.days_valid = place.days_valid;
				} 
				// These four are copied even when null.
				placeDetails.result.categories = place.categories;
				placeDetails.result.validity = place.validity;
				placeDetails.result.rules = place.rules;
				placeDetails.result.format = place.format;				
				// Geometry is rebuilt from the entry, so the entry must carry geometry.location;
				// showDetails and addMapMarkers read it.
				placeDetails.result.geometry = new PlaceInDetails.Geometry();
				placeDetails.result.geometry.location = new PlaceInDetails.Location();
				placeDetails.result.geometry.location.lat = place.geometry.location.lat;
				placeDetails.result.geometry.location.lng = place.geometry.location.lng;
			}			
			// A later open of the same id takes the cache branch in onCreate.
			appState.getDetails().put(placeDetails.result.id, placeDetails);
			showDetails();		
		}
    }
	
	/**
	 * Fills every view from placeDetails. It picks the image, computes the distance, validity,
	 * phone, types, opening times and the row and venue letters. It then stores iconMap and
	 * letterId on placeDetails and redraws the map. It bumps the application's ad counter on every
	 * call.
	 */
	void showDetails() {
		// distanceBetween writes the distance in metres to index 0; the array needs at least one
		// slot.
		float [] distances = new float[10];
		Boolean isEvent = false;
		
		// Image cache keyed by place id; an entry there overrides the photo rules below.
		HashMap<String,String> listImages = appState.getListImages();
		
		// Eventbrite entries show categories as types and skip the date checks.
		if(position != -1 && placesList.results.get(position).action.equals("eventbrite")) {
			isEvent = true;
		}		
		ImageView image = (ImageView) findViewById(R.id.ad_detail_image);
		TextView txt = (TextView) findViewById(R.id.ad_offer_description);
		TextView txtvenue = (TextView) findViewById(R.id.venue_name);
		TextView txtrow = (TextView) findViewById(R.id.ad_detail_count);
		TextView txtvenuerow = (TextView) findViewById(R.id.venue_letter);
		TextView txtaddress = (TextView) findViewById(R.id.ad_formatted_address);
		TextView txtdistance = (TextView) findViewById(R.id.ad_detail_distance);
		TextView txtphone = (TextView) findViewById(R.id.ad_phone);
		TextView txttypes = (TextView) findViewById(R.id.ad_detail_types);
		TextView txtvalidity = (TextView) findViewById(R.id.ad_detail_validity);
		TextView txtvalid = (TextView) findViewById(R.id.ad_detail_valid_now);
        TextView txtvaliddays = (TextView) findViewById(R.id.ad_valid_days);
        TextView txtdays = (TextView) findViewById(R.id.ad_days);
		TextView txtopening = (TextView) findViewById(R.id.ad_opening_times);
		TextView txtrating = (TextView) findViewById(R.id.ad_detail_short_description);
		TextView txtdescription = (TextView) findViewById(R.id.ad_detail_long_description);

		String descriptionText = "";
		
		Date dateFrom = new Date();
		Date dateTo = new Date();
		Date today = new Date();
		
		// dateFormatDb reads stored dates in the yyyy/MM/dd pattern; dateFormatDisplay writes them
		// back as dd-MMM-yy.
		SimpleDateFormat dateFormatDb = new SimpleDateFormat("yyyy/MM/dd");
		SimpleDateFormat dateFormatDisplay = new SimpleDateFormat("dd-MMM-yy");
        
		appState.incrementAdCount();
		String placeTypes;
		String openingTimesText = "";
		String imageName = ""; 

		placeName = placeDetails.result.name;
		address = placeDetails.result.formatted_address;
		phoneText = placeDetails.result.formatted_phone_number;
		internationalPhone = placeDetails.result.international_phone_number;
    	String loadImages = null;
    	placeIndex = 0;
    	// imageKey is the place id, the same key the details cache uses.
    	String imageKey = placeDetails.result.id;
    	if(listImages.containsKey(imageKey)) {
    		imageName = listImages.get(imageKey);
    	} else {		
        	if (placeDetails.result.photos != null) {
        		// Only the first photo is used, because placeIndex was reset to 0, so photos must
        		// hold at least one entry when present. References starting "asset" or "http" are
        		// used as they are.
        		if(placeDetails.result.photos.get(placeIndex).photo_reference.startsWith("asset")) {
        			// Asset and http references go to the image loader unchanged.
        			loadImages = placeDetails.result.photos.get(placeIndex).photo_reference;
        			imageName = loadImages;
        		} else if(placeDetails.result.photos.get(placeIndex).photo_reference.startsWith("http")) {
        			loadImages = placeDetails.result.photos.get(placeIndex).photo_reference;
        			imageName = loadImages;
        		} else {
        			String url1 = getString(R.string.server_path);
      			 	String url2 = placeDetails.result.photos.get(placeIndex).photo_reference;
      			 	// This local shadows the connectivity field; here it only means the reference
      			 	// is a server path.
      			 	Boolean isOnline = url2.startsWith("/");
      			 	if (isOnline) {
      			 		// A reference starting with "/" is joined to the server path, for example
      			 		// server_path + "/img/a.png".
      			 		loadImages = url1 + url2;
      			 		imageName = loadImages;
            		} else {
            			// A bare name is read from the World folder in the assets.
            			loadImages = "assets://World/" + url2;
            			imageName = loadImages;
            		}
            	}
        	} else {
            	// Places without photos get the blank placeholder image.
            	loadImages = "assets://blank.png";

            	imageName = loadImages;
        	}
    	}
		if (placeDetails.result.url != null) {
			websiteUrl = placeDetails.result.url;
		}	
		// The website button is enabled only when the details hold a website.
		if (placeDetails.result.website != null) {
			websiteLink = placeDetails.result.website;
			websiteButton.setClickable(true);
			websiteButton.setEnabled(true);
		} else {
			websiteButton.setClickable(false);
			websiteButton.setEnabled(false);			
		}
		latitude = placeDetails.result.geometry.location.lat;
		longitude = placeDetails.result.geometry.location.lng;
		
	    // Distance runs from the user's point (appState.useLocation) to the place.
	    Location.distanceBetween(appState.useLocation.getLatitude(), appState.useLocation.getLongitude(),
	            latitude, longitude, distances);

	    // Metres to kilometres, then divided by 1.61 for miles; 8050 m gives 8.05 km and "5.00
	    // mi". String.format without a locale uses the device's decimal separator.
	    distanceText = String.format("%.2f", (distances[0]/1000)/1.61f) + " mi";
	    
	    String validityText = "";
	    String validDaysText = "";
	    String validNowText = "";
	    
	    
      // The non-short-circuit | evaluates all three tests, which have no side effects. Events, and
      // offers missing either date, show their validity and format text as given.
      if (isEvent | placeDetails.result.date_from == null | placeDetails.result.date_to == null) {
			validityText = placeDetails.result.validity;
			validDaysText = placeDetails.result.format;
	    } else {
	    	// The day names below are appended to this prefix.
	    	validDaysText = "Valid on ";
	  	  	try {
	  	  		// A parse failure lands in the catch below with validityText and validNowText left
	  	  		// empty.
	  	  		dateFrom = dateFormatDb.parse(placeDetails.result.date_from);
	  			dateTo = dateFormatDb.parse(placeDetails.result.date_to);
		    	validityText = "From " + dateFormatDisplay.format(dateFrom) + " to " +
		    			dateFormatDisplay.format(dateTo);
	  	    	// Parsed dates fall at midnight of their day and today carries the current time,
	  	    	// so the offer runs until midnight at the end of its last day.
	  	    	if (today.compareTo(dateFrom) < 0) {
	  	    		validNowText = String.format("This event has yet to start");
	  	    	} else if (today.compareTo(new Date(dateTo.getTime() + 24 * 60 * 60 * 1000L)) >= 0) {
	  	    		validNowText = String.format("This event has finished");
	  	    	} else {
	  	    		// valid today
	  	    		validNowText = String.format("This event is current");
	  	    	}
			} catch (ParseException e) {
				e.printStackTrace();
			}
	  	  	// Day codes run "0" for Sunday to "6" for Saturday; ["1","5"] gives "Valid on Mon Fri
	  	  	// ". Other numbers add nothing, and a non-numeric code throws NumberFormatException.
	  	  	if (placeDetails.result.days_valid != null) {
	  	  		for (String day : placeDetails.result.days_valid) {
	  	  			switch (Integer.parseInt(day)) {
	  		  			case 0:
	  	  					validDaysText += "Sun ";
	  	  					break;
	  		  			case 1:
	  	  					validDaysText += "Mon ";
	  	  					break;
	  		  			case 2:
	  	  					validDaysText += "Tue ";
	  	  					break;
	  		  			case 3:
	  	  					validDaysText += "Wed ";
	  	  					break;
	  		  			case 4:
	  	  					validDaysText += "Thu ";
	  	  					break;
	  		  			case 5:
	  	  					validDaysText += "Fri ";
	  	  					break;
	  		  			case 6:
	  	  					validDaysText += "Sat ";
	  	  					break;
	  	  			}
	  	  		}
	  	  	}
	    }
		 
		if (placeName == null) {
			placeName = "No name supplied";
		}
		// Pattern.quote is needed because replaceAll takes a regex and "^" is a regex anchor. "^"
		// becomes an apostrophe and "#" a pound sign, so "Joe^s #5 deal" shows as "Joe's £5 deal".
		placeName = placeName.replaceAll(Pattern.quote("^"),"'");	
		placeName = placeName.replaceAll(Pattern.quote("#"),"\u00A3");	
	
		if (address == null) {
			address = "No address supplied";
		}
		if (internationalPhone == null) {
			// No international number, so dial the formatted one.
			phoneNumber = phoneText;
		} else {
			phoneNumber = internationalPhone;
		}
		// The call button is disabled when there is nothing to dial.
		if (phoneNumber == null || phoneNumber.equals("")) {
			phoneText = "No Number";
			callButton.setClickable(false);
			callButton.setEnabled(false);			
		} else {
			if (phoneText == null) {
				phoneText = "No number supplied";
			}
			callButton.setClickable(true);
			callButton.setEnabled(true);			
		}
		
		// Reset so the separator logic starts fresh on every call.
		typeCount = 0;
		
		if (!isEvent) {
			if (placeDetails.result.types != null) {
				// Check for types and categorise appropriately				
				placeTypes = "";
				for(String type : placeDetails.result.types) {
					// Generic types are skipped and each other type is looked up as a string
					// resource of the same name. With resources for "cafe" and "food", the types
					// ["cafe", "establishment", "food"] give those two strings joined by ", ".
					if (type.equals("establishment") | type.equals("point_of_interest")) {
						continue;
					}
					if (typeCount != 0) {
						placeTypes += ", ";
					}
					typeCount++;
					typeStringId = getResources().getIdentifier(type, "string", getPackageName());
					if (typeStringId > 0) {
						typeName = getResources().getString(typeStringId);
					} else {
						// An unknown type adds a blank entry but still counts toward the
						// separator.
						typeName = " ";
					}
					placeTypes += typeName;
				}
			} else {
				placeTypes = "Unclassified";
			}
		} else {
			// Events show their categories text in place of mapped types.
			placeTypes = placeDetails.result.categories;
		}
		
		// Both start hidden and are shown only when opening data is present.
		txtdays.setVisibility(View.GONE);
		txtopening.setVisibility(View.GONE);

		if(placeDetails.result.opening_hours != null) {
			if (placeDetails.result.opening_hours.weekday_text != null) {
				// Weekday lines go into the description, one per line, ahead of any long
				// description; the opening-times view is shown but left with empty text.
				openingTimesText = "";
				txtdescription.setVisibility(View.VISIBLE);
				txtopening.setVisibility(View.VISIBLE);
				descriptionText = "";
				for(String openDetail : placeDetails.result.opening_hours.weekday_text) {
					descriptionText += openDetail + "<br/>";			
				}
			} else if (placeDetails.result.opening_hours.periods != null) {
				// For periods, the formatted times fill the opening view and the day names go into
				// the day list.
				openingTimesText = PlacesOpeningTimes.Format(placeDetails.result.opening_hours);
				if(openingTimesText != null) {
					txtdays.setVisibility(View.VISIBLE);
					txtopening.setVisibility(View.VISIBLE);
					validDaysText += getResources().getString(R.string.day0) + "<br/>";
					validDaysText += getResources().getString(R.string.day1) + "<br/>";
					validDaysText += getResources().getString(R.string.day2) + "<br/>";
					validDaysText += getResources().getString(R.string.day3) + "<br/>";
					validDaysText += getResources().getString(R.string.day4) + "<br/>";
					validDaysText += getResources().getString(R.string.day5) + "<br/>";
					validDaysText += getResources().getString(R.string.day6) + "<br/>";
				} else {
					// "Closed" is shown when Format returns null.
					openingTimesText = "Closed";
				}
			}
		}
		
		// imageName is always set by this point: from the cache, the photo, or the blank asset.
		imageLoader.displayImage(imageName, image);
		if (placeDetails.result.long_description != null) {
			// Populate the description
			txtdescription.setVisibility(View.VISIBLE);
			// Long description lines follow any opening-hours lines and get the same "^" and "#"
			// replacements.
			for (String text : placeDetails.result.long_description) {
				descriptionText += text.replaceAll(Pattern.quote("^"),"'")
						.replaceAll(Pattern.quote("#"),"\u00A3") + "<br/>";
			}
			txtdescription.setText(Html.fromHtml(descriptionText));
		} else if (descriptionText.isEmpty()) {
			txtdescription.setVisibility(View.GONE);
		}	
		
		String placeBrief = "";
		if (placeDetails.result.short_description != null) {
			txtrating.setVisibility(View.VISIBLE);
			placeBrief = placeDetails.result.short_description;
			placeBrief = placeBrief.replaceAll(Pattern.quote("^"),"'");
			placeBrief = placeBrief.replaceAll(Pattern.quote("#"),"\u00A3");
			txtrating.setText(Html.fromHtml(placeBrief));		
		} else {
			txtrating.setVisibility(View.GONE);
		}	

		txt.setText(Html.fromHtml(placeName));
		
		// The venue name wins over the type list when it is present and non-empty.
		if(placeDetails.result.venue_name != null && !placeDetails.result.venue_name.equals("")) {
			txtvenue.setText(placeDetails.result.venue_name);			
		} else {
			txtvenue.setText(placeTypes);			
		}
		String displayId;
		int rowId;
		int venueId;
		int iconMap;
		// Without a list entry the letters come from the details themselves. row_id indexes
		// LETTER_STRINGS; without it the row shows "1".
		if(position == -1) {
			placeDetails.googlePlace = 0;
			if(placeDetails.result.row_id != null) {
				// row_id and a non-empty venue_id must be numeric strings that index inside the
				// Constants tables; an empty venue_id counts as missing.
				rowId = Integer.parseInt(placeDetails.result.row_id);
				displayId = Constants.LETTER_STRINGS[rowId];
			} else {
				rowId = 1;
				displayId = Integer.toString(rowId);				
			}
			txtrow.setText(displayId);
			if(placeDetails.result.venue_id != null && !placeDetails.result.venue_id.equals("")) {
				venueId = Integer.parseInt(placeDetails.result.venue_id);
				txtvenuerow.setText(Constants.LETTER_STRINGS[venueId]);
				iconMap = Constants.MAP_LETTERS_ID[venueId];
			} else {
				venueId = 1;
				txtvenuerow.setText(displayId);
				// With no venue, the map icon is the numbered marker at index 1.
				iconMap = Constants.MAP_NUMBERS_ID[venueId];
			}
		} else {
			// With a list entry, the row letter is the entry's order offset by 26 in
			// LETTER_STRINGS; order 2 gives index 28.
			placeDetails.googlePlace = placesList.results.get(position).order;
			rowId = placesList.results.get(position).order+26;
			displayId = Constants.LETTER_STRINGS[rowId];
			txtrow.setText(displayId);
			if(placeDetails.result.venue_id != null && !placeDetails.result.venue_id.equals("")) {
				venueId = Integer.parseInt(placeDetails.result.venue_id);
				txtvenuerow.setText(Constants.LETTER_STRINGS[venueId]);
				iconMap = Constants.MAP_LETTERS_ID[venueId];
			} else {
				txtvenuerow.setText(displayId);
				// The numbered icon is one past the order; order 2 picks MAP_NUMBERS_ID[3].
				iconMap = Constants.MAP_NUMBERS_ID[placesList.results.get(position).order + 1];
			}
		}

		txtaddress.setText(Html.fromHtml(address));		
		txtdistance.setText(Html.fromHtml(distanceText));
		txtvalid.setText(Html.fromHtml(validNowText));		
		txtvalidity.setText(Html.fromHtml(validityText));
		txtvaliddays.setText(Html.fromHtml(validDaysText));		
		
		txtphone.setText(Html.fromHtml(phoneText));
		txtdays.setText(Html.fromHtml(" "));
		txtopening.setText(Html.fromHtml(openingTimesText));
		// Displaying all the details in the view

		txttypes.setText(Html.fromHtml("<b>" + placeTypes + "</b>"));
		txtrating.setText(Html.fromHtml(placeBrief));
		txtdescription.setText(Html.fromHtml(descriptionText));
				
		// Two leading spaces pad the title away from the Up arrow.
		actionBar.setTitle("  " + placeName);

		// Kept on placeDetails so screens that receive it later, through the image and More
		// buttons, can reuse the same icon and letter.
		placeDetails.iconMap = iconMap;
		placeDetails.letterId = displayId;

		// Runs last, so the markers use the iconMap chosen above and the coordinates set earlier.
		updateMap(iconMap);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        // The Up arrow opens GridActivity on the application's home menu rather than simply
	        // finishing this screen.
	        case android.R.id.home:
				// Starting new intent
				Intent in = new Intent(getApplicationContext(), GridActivity.class);
										
				in.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);
				
				// starting new activity
				startActivity(in);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Raw AsyncTask: doInBackground fills the placeDetails field off the UI thread, and
	 * onPostExecute hands over to showResult on the UI thread. A new task is created for every
	 * execute.
	 */
	class PlaceDetailsTask extends AsyncTask {
		
	    /**
	     * Collects the asset file's text; it starts empty for each task instance.
	     */
	    String assetText = "";

	    @Override
	    protected Object doInBackground(Object... arg0) {
	        // execute was given a String[], which serves as the Object[] argument itself, so this
	        // cast holds.
	        return loadDetails((String []) arg0);
	    }

		@Override
		protected void onPostExecute(Object result) {
			// The result is always null; the loaded details travel through the placeDetails field.
			showResult((String) result);
		}

		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();

			// A non-cancelable dialog keeps the screen blocked until showResult dismisses it.
			progressDialog = new ProgressDialog(AdDetailActivity.this);
			progressDialog.setMessage("Loading details of the offer ...");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
	    	}
		
		protected String loadDetails(String... args) {
			
			String path1 = getString(R.string.server_path);
			String path2;
			InputStream stream;
			String line = null;

			// The location passed in chooses the source: a leading "/" is a path on the server,
			// "http" a full URL, and anything else a file under World/ in the assets. Remote paths
			// get ".json" appended when missing. Example: "/offers/12" becomes server_path +
			// "/offers/12.json".
			String NextMenuLoc = args[0];
			// A leading "/" marks a server path.
			Boolean isOnline = NextMenuLoc.startsWith("/");
			if(isOnline) {
				path2 = path1 + NextMenuLoc;
				if(!path2.endsWith(".json")) {
					path2 = path2 + ".json";				
				}
			    // The fetch and parse go through guruPlaceDetails; on an exception placeDetails
			    // keeps its earlier value.
			    googlePlaces = new GooglePlaces();
			    try {		    
			        placeDetails = googlePlaces.guruPlaceDetails(path2);
			        	
			    } catch (Exception e) {
			    	e.printStackTrace();
			    }
			} else if(NextMenuLoc.startsWith("http")) {
				// A full URL is used as is apart from the ".json" suffix.
				path2 = NextMenuLoc;
				if(!path2.endsWith(".json")) {
					path2 = path2 + ".json";				
				}
			    googlePlaces = new GooglePlaces();
			    try {		    
			        placeDetails = googlePlaces.guruPlaceDetails(path2);
			        	
			    } catch (Exception e) {
			    	e.printStackTrace();
			    }
			} else {
				// Anything else is read from the World folder in the assets.
				path2 = "World/" + NextMenuLoc;
				// Open the asset file as the input stream
				try {
					
				    stream = getAssets().open(path2);
				    
				    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
	                // Lines are joined without separators, which JSON tolerates.
	                line = reader.readLine();
	                while (line != null) {
	                	assetText += line;
	                    line = reader.readLine();
	                }
	                reader.close();				    
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			    try {		
			        // Jackson's parse errors are IOExceptions, so they reach the IOException
			        // branch below.
			        placeDetails = jsonMapper.readValue(assetText, PlaceDetails.class);
			        	
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}	    	
			}
			// Always null; callers read placeDetails instead.
			return null;
		}
		
		/**
		 * Called from onPostExecute, so it already runs on the UI thread, and runOnUiThread then
		 * runs the Runnable right away.
		 */
		protected void showResult(String result) {
			// Dismiss the progress dialog after loading the details
			progressDialog.dismiss();
			// updating UI on the UI thread
			runOnUiThread(new Runnable() {
				// Picks the outcome by status: "OK" with a result shows and caches the details,
				// "ZERO_RESULTS" gets a fixed message, any other status is shown as is, and null
				// details get a generic error.
				public void run() {
					// Check for placeDetails status
					// Null means there is error in parsing data
					if (placeDetails != null) {
						String status = placeDetails.status;

						// Check for all possible status
						if(status.equals("OK")){
							if (placeDetails.result != null) {

								// Shown before caching, so the cache gets the object after
								// showDetails has set its iconMap and letterId.
								showDetails();		

								appState.getDetails().put(placeDetails.result.id, placeDetails);
							}
						} else if(status.equals("ZERO_RESULTS")){
							// Zero results found
							alertDialogManager.showAlertDialog(AdDetailActivity.this, "Advertisement",
									"Sorry no place found.",
									false);
						} 						
						else{
							// The raw status text from the response is used as the message.
							alertDialogManager.showAlertDialog(AdDetailActivity.this, "Advertisement",
									status ,
									false);
						}							
					}else{
						alertDialogManager.showAlertDialog(AdDetailActivity.this, "Advertisement",
								"Sorry error occurred.",
								false);
					}
				}
			});
	    }
	}		
}
