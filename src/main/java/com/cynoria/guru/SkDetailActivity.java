/*
 * Shows one concert event from a serialized list passed in the launching intent, picked by an
 * index extra, and lets a horizontal fling step to the next or previous event.
 * populateEventDetails fills the text views, reverse-geocodes the venue coordinates, enables or
 * disables buttons by whether their URIs are empty, and then calls setupMap, which marks the user
 * and the venue and fits the camera to both after layout. Touches go from dispatchTouchEvent
 * through onTouchEvent to a gesture detector, and only its onFling callback changes state.
 * eventPosition and event are always updated together, and destLatitude and destLongitude hold the
 * current venue for the route button.
 */
package com.cynoria.guru;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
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

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class SkDetailActivity extends Activity implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
	
	Button venueButton, streetButton, routeButton, websiteButton;
	ImageView songkickImage;

	protected DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	private GestureDetectorCompat gestureDetector;
	
	SKeventsList eventsList;
    SKeventsList.ResultsPage.Results.Event event;
	int eventCounter = 0;
	String label = "";
	/**
	 * Index into eventsList.resultsPage.results.event; -1 means the intent carried no position, so
	 * no event is loaded.
	 */
	int eventPosition = -1;
	/**
	 * Venue coordinates copied from the current event by populateEventDetails and addMapMarkers,
	 * then read when the route button is tapped.
	 */
	double destLatitude, destLongitude;
	
	/**
	 * Rebuilt for each displayed event in addMapMarkers and read later by the layout listener
	 * there.
	 */
	LatLngBounds.Builder boundsBuilder;
	ActionBar actionBar; 
	
	protected MyGuruApplication appState;
	private GoogleMap map;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sk_detail);
		appState = ((MyGuruApplication) getApplication());
		
		appState.incrementAdCount();
		
    	actionBar = getActionBar();
    	actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
    	// Instantiate the gesture detector with this activity
        // as context and GestureDetector.OnGestureListener
		gestureDetector = new GestureDetectorCompat(this,this);
        // Set this activity as the double tap listener.
        gestureDetector.setOnDoubleTapListener(this);
        
        venueButton = (Button) findViewById(R.id.btn_show_sk_venue);
    	streetButton = (Button) findViewById(R.id.btn_show_sk_street);
    	routeButton = (Button) findViewById(R.id.btn_show_sk_route);
    	websiteButton = (Button) findViewById(R.id.btn_show_sk_website);
    	songkickImage = (ImageView) findViewById(R.id.songkicker_image_detail);
        
        Intent intent = getIntent();
        // A missing extra yields -1, which skips loading any event below.
        eventPosition = intent.getIntExtra("com.cynoria.guru.SK_EVENT", -1);
        eventsList = (SKeventsList) intent.getSerializableExtra("music_events");
        
        // Only with a valid position is an event selected and the views filled; otherwise they
        // keep whatever the layout defines.
        if (eventPosition != -1)
        {
        	event = eventsList.resultsPage.results.event.get(eventPosition);
        	populateEventDetails();
        }
        
        songkickImage.setOnClickListener (new View.OnClickListener() 
 	   		{
		      public void onClick(View v) 
		      {
			      	Uri webpage = Uri.parse("https://www.songkick.com");
			
			
				    Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
				    // startActivity throws ActivityNotFoundException when no app handles the
				    // intent, so the handler list is checked first; with none, the tap does
				    // nothing.
				    boolean isIntentSafe = false;
			
				    PackageManager packageManager = getPackageManager();
				    List<ResolveInfo> activities = packageManager.queryIntentActivities(webIntent, 0);
				    										  
				    isIntentSafe = activities.size() > 0;
		      
				    if (isIntentSafe)
				    {
					    startActivity(webIntent);
				    }
		     }   	   
		    });
        
        
		
		venueButton.setOnClickListener (new View.OnClickListener() {
   	   		public void onClick(View v) {
   	   			// WebActivity gets the target URL under NEXTMENULOCATION, with NEXT_ACTION "url";
   	   			// the venue URI is read at click time, so it follows the event shown after any
   	   			// fling.
   	   			Intent next = new Intent(getApplicationContext(),WebActivity.class);
				next.putExtra("com.cynoria.guru.NEXTMENULOCATION", event.venue.uri);
				next.putExtra("com.cynoria.guru.PLACE_NAME", "none");
				next.putExtra("com.cynoria.guru.NEXT_ACTION", "url");
				next.putExtra("com.cynoria.guru.LIST_LABEL", "Songkick venue");
				SkDetailActivity.this.startActivity(next);
   	   			
   	   		}
   		});
		
		streetButton.setOnClickListener (new View.OnClickListener() {
   	   		public void onClick(View v) {
	   	   		// Locale.US forces '.' as the decimal point, and %f gives six decimals, e.g.
	   	   		// latitude 51.5 becomes "51.500000" in the cbll pair.
	   	   		String streetView = String.format(Locale.US, "http://maps.google.com/maps?q=&layer=c&cbll=%f,%f&cbp=11,0,0,0,0",event.location.lat,event.location.lng);
	   	   		Intent next = new Intent(getApplicationContext(),WebActivity.class);
				next.putExtra("com.cynoria.guru.NEXTMENULOCATION", streetView);
				next.putExtra("com.cynoria.guru.PLACE_NAME", "none");
				next.putExtra("com.cynoria.guru.NEXT_ACTION", "url");
				next.putExtra("com.cynoria.guru.LIST_LABEL", streetView);
				SkDetailActivity.this.startActivity(next);

   	   		}
   		});
		
		routeButton.setOnClickListener (new View.OnClickListener() {
			@SuppressLint("DefaultLocale")
			public void onClick(View v) {
	   	   		
				// '.' as decimal point in the URL
				String routeString = "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f";
				// The origin is the application's stored location and the destination is the last
				// venue set by populateEventDetails or addMapMarkers.
				routeString = String.format(Locale.US, routeString, appState.useLocation.getLatitude(),appState.useLocation.getLongitude(),destLatitude, destLongitude);
				Intent next = new Intent(getApplicationContext(),WebActivity.class);
				next.putExtra("com.cynoria.guru.LIST_LABEL", "Route");
				next.putExtra("com.cynoria.guru.NEXT_ACTION", "url");
				next.putExtra("com.cynoria.guru.NEXTMENULOCATION", routeString);
				SkDetailActivity.this.startActivity(next);

   	   		}
   		});
		
		websiteButton.setOnClickListener (new View.OnClickListener() {
   	   		public void onClick(View v) {
   	   			
				Intent next = new Intent(getApplicationContext(),WebActivity.class);
				next.putExtra("com.cynoria.guru.NEXTMENULOCATION", event.uri);
				next.putExtra("com.cynoria.guru.PLACE_NAME", "none");
				next.putExtra("com.cynoria.guru.NEXT_ACTION", "url");
				next.putExtra("com.cynoria.guru.LIST_LABEL", "Songkick event");
				SkDetailActivity.this.startActivity(next);
   	   			
   	   		}
   		});
		
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		boolean returnStatus = false;
	    // a fling to the left moves to the next event
	    boolean forward = !(velocityX > 0);
	    // All thresholds are in pixels or pixels per second, e.g. a fling 300 px across at 800
	    // px/s with 100 px of vertical drift passes all three checks.
	    if (Math.abs(event1.getY() - event2.getY()) > 200) {
	    	// don't respond if large vertical component
	        return false;
	    }
	    
	 // Check if the velocity of the movement surpasses 
	    // a predefined minimum velocity.
	    if (Math.abs(velocityX) < 500)
	    	// don't respond if speed too slow
	        return false;
	    // Check if the horizontal distance reaches the fling threshold.
	    if (Math.abs(event1.getX() - event2.getX()) < 250)
	    {
	    	// don't respond if motion too short
	        return false;
	    }
	    if (forward)
	    {
	    	// With 5 events the last index is 4, so a forward fling at 4 returns false and nothing
	    	// changes.
	    	if (eventPosition >= eventsList.resultsPage.results.event.size() - 1)
	    		return returnStatus;
	    	eventPosition++;
	    }
	    else
	    {
	    	if (eventPosition <= 0)
	    		return returnStatus;
	    	eventPosition--;
	    }
    	// The position has changed, so the matching event is fetched and every view and the map
    	// are refreshed.
    	returnStatus = true;
    	event = eventsList.resultsPage.results.event.get(eventPosition);
        populateEventDetails();
        return returnStatus;
    }
	
	// Passes touch events on to the gesture detector.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The superclass result is discarded; the detector's answer is what this method returns.
		super.onTouchEvent(event);
		// Return the status of the gesture detector.
		return this.gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Child views such as the buttons and map receive the event first, and then it is still
		// passed to the gesture detector, so flings register even when they start over a child.
		super.dispatchTouchEvent(event);
		// Re-direct the current motion event to the onTouchEvent()
		// of the current activity.
		return this.onTouchEvent(event);
	}
	
	/**
	 * These callbacks only log; the booleans they return become the detector's return value from
	 * onTouchEvent.
	 */
	@Override
	public boolean onDown(MotionEvent event) {
		Log.d("Gestures" , "onDown: " + event.toString());
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		Log.d("Gestures" , "onLongPress: " + event.toString());
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		Log.d("Gestures" , "onScroll: " + e1.toString()+e2.toString());
		return true;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		Log.d("Gestures" , "onShowPress: " + event.toString());
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		Log.d("Gestures" , "onSingleTapUp: " + event.toString());
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		Log.d("Gestures" , "onDoubleTap: " + event.toString());
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		Log.d("Gestures" , "onDoubleTapEvent: " + event.toString());
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		Log.d("Gestures" , "onSingleTapConfirmed: " + event.toString());
		return true;
	}
	
    /**
     * The map is fetched lazily and cached; clearing it removes the previous event's markers
     * before the new ones are added.
     */
    private void setupMap() {    
        if (map == null) {
            // Try to obtain the map from the MapFragment.
            map = ((MapFragment) getFragmentManager().findFragmentById(R.id.detailmap))
                    .getMap();
        }
        // When no map can be obtained, no markers are drawn and the camera is left as is.
        if (map != null) {
        	map.clear();
            addMapMarkers();
        }
    }
    
    private void addMapMarkers() {
       // A fresh builder per event keeps bounds from earlier events out of the camera fit.
       boundsBuilder = LatLngBounds.builder();
       destLatitude = event.location.lat;
       destLongitude = event.location.lng;
		LatLng destination = new LatLng(destLatitude, destLongitude);
		
		// The user's position comes from the application state and is one of the two points the
		// camera must show.
		LatLng position = new LatLng(appState.useLocation.getLatitude(), appState.useLocation.getLongitude());
		boundsBuilder = boundsBuilder.include(destination);
		boundsBuilder = boundsBuilder.include(position);
		
		LatLng latLng = new LatLng(destLatitude, destLongitude);
		
		// add user position
		map.addMarker(new MarkerOptions().position(new LatLng(appState.useLocation.getLatitude(), appState.useLocation.getLongitude()))
                    .title("You"));
		
    
       
        map.addMarker(new MarkerOptions()
        .position(latLng)
        .title(event.venue.displayName)
        .snippet(event.vicinity) 
		.icon(BitmapDescriptorFactory.
                fromResource(R.drawable.mark_blue))); 
        

		// If the fragment has no view yet, the method stops after adding markers, leaving
		// scrolling enabled and the camera unfitted.
		View detailView = getFragmentManager().findFragmentById(R.id.detailmap).getView();
    	final View over_view = detailView;
    	if (detailView == null)
    		return;
		// disable scrolling
        map.getUiSettings().setScrollGesturesEnabled(false);
  		
	   // newLatLngBounds needs the map to have a size, so the camera move waits for a global
	   // layout pass; the listener removes itself so it runs once per registration.
	   if (over_view.getViewTreeObserver().isAlive()) {
			over_view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// The field is read when layout happens, so it uses whichever builder was
					// created most recently.
					LatLngBounds bounds = boundsBuilder.build();
					
		        	over_view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				
					// 50 is the padding in pixels kept between the two markers and the map edges.
					map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
				}
	
			});
	   }
	}

	void populateEventDetails()
	{
  		String addressText = "";
  		String billing = "";
  	
  		destLatitude = event.location.lat;
  		destLongitude = event.location.lng;
  		// Without a geocoder, or when the lookup throws IOException, addressText stays empty.
  		if (Geocoder.isPresent())
  		{
  			Geocoder geoCoder = new Geocoder(SkDetailActivity.this, Locale.getDefault());
  			try {
  				List<Address> addresses = geoCoder.getFromLocation(destLatitude, destLongitude, 1);
  				if (addresses != null && addresses.size() > 0)
  				{
  					Address address = addresses.get(0);
  					if (address != null)
  					{
  						String addressOptionalSuffix = address.getAddressLine(0);
  						String addressPrefix = address.getAddressLine(1);
  						addressText = "";
  						if (addressOptionalSuffix != null)
  		  						addressText+=addressOptionalSuffix;
  						if (addressPrefix != null)
  						{
  							addressText+=", ";
  							addressText+=addressPrefix;
  						}
	  			    }
  				}
  			} catch (IOException e) {
  				e.printStackTrace();
  			}
  		}
  		
  		TextView SkDetailName = (TextView) findViewById(R.id.sk_detail_name);
  		TextView SkEventCounter = (TextView) findViewById(R.id.sk_detail_count);
  		TextView SkDetailLetter = (TextView) findViewById(R.id.sk_detail_letter);
  		TextView SkEventVenueName = (TextView) findViewById(R.id.sk_venue);
  		TextView SkEventAddress = (TextView) findViewById(R.id.sk_formatted_address);
  		TextView SkEventDistance = (TextView) findViewById(R.id.sk_detail_distance_type);
  		TextView SkEventPerform1 = (TextView) findViewById(R.id.sk_detail_line1);
  		TextView SkEventPerform2 = (TextView) findViewById(R.id.sk_detail_line2);
     
  		boolean firstLine = true;
  		// Builds HTML with one line per performance; firstLine stops a leading <br/> before the
  		// first entry.
  		for (SKeventsList.ResultsPage.Results.Event.Performance performance : event.performance)
  		{
  			if (!firstLine)
  				billing+="<br/>";
  			
  			billing+="<b>Billing: </b>"+performance.billing+"<b>   Artist: </b>"+performance.displayName; 
  			firstLine = false;
  		}
  		
  		// An empty URI disables the button so its handler never opens an empty page.
  		if (event.uri.equals(""))
		{
  			websiteButton.setClickable(false);
  			websiteButton.setEnabled(false);
		}
  		else
  		{
  			websiteButton.setClickable(true);
  			websiteButton.setEnabled(true);
  		}
  		
	  	if (event.venue.uri.equals(""))
		{
  			venueButton.setClickable(false);
  			venueButton.setEnabled(false);
		}
  		else
  		{
		    venueButton.setClickable(true);
  			venueButton.setEnabled(true);
  		}
  		
  		SkDetailName.setText(Html.fromHtml(event.displayName));
  		// The counter is 1-based, so index 0 shows "1".
  		SkEventCounter.setText(Html.fromHtml(Integer.toString(eventPosition+1)));
  		SkDetailLetter.setText(Html.fromHtml(event.letter));
  		SkEventVenueName.setText(Html.fromHtml(event.venue.displayName));
  		SkEventAddress.setText(Html.fromHtml(addressText));
  		SkEventDistance.setText(Html.fromHtml("Distance:"+event.Distance+"Type: "+event.type));
  		SkEventPerform1.setText(Html.fromHtml(billing));
  		
  		SkEventPerform2.setText(Html.fromHtml("<b>CONCERTS BY songkick.com</b>"));
      	
        actionBar.setTitle("  "+event.venue.displayName);
        // Runs last, after the text views are filled, and itself resets the venue coordinates and
        // markers for this event.
        setupMap();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	// Up navigation starts the grid screen with the home menu stored in the
	        	// application state.
	        	Intent next = new Intent(getApplicationContext(),GridActivity.class);
	    		next.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);
	    		startActivity(next);
	    		return true;
	    	default:
	    		return super.onOptionsItemSelected(item);
	    }
	} 
}
