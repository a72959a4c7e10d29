/*
 * Shows one place's detail screen: name, photo, address, distance from the user, phone, types,
 * opening hours, descriptions, and a map with markers for the user and the place. onCreate reads
 * the place list and position from the intent. It gets a PlaceDetails from the application-wide
 * cache, by copying the list entry in buildDetailsFromPlace, or by loading JSON in DetailsLoadTask
 * from the server, an http URL or a bundled asset. The first two paths call showDetails directly;
 * the load path calls it only when the status is "OK". showDetails writes the placeDetails,
 * coordinate, phone and URL fields, which the button listeners later read. A horizontal fling
 * moves position through the list and starts the activity that the neighbouring entry's action
 * selects.
 */
package com.cynoria.guru;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.DeserializationFeature;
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
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Silences the lint warning for String.format calls made without a Locale, such as the distance
 * and rating text in showDetails, which therefore follow the device locale.
 */
@SuppressLint("DefaultLocale")
public class GuruDetailsActivity extends Activity 
        implements GestureDetector.OnDoubleTapListener,
                   GestureDetector.OnGestureListener{

	/**
	 * Set from the "near_places" extra when a position is given, otherwise an empty PlacesList; it
	 * is forwarded unchanged to the next screen on each fling.
	 */
	PlacesList placesList; 
    /**
     * Record being displayed, written by the cache lookup, buildDetailsFromPlace or the background
     * load; it stays null until one of them succeeds.
     */
    PlaceDetails placeDetails; 
    GooglePlaces googlePlaces;
	private GoogleMap map;
    /**
     * Holds the place and user positions gathered in addMarkers, read later by the layout listener
     * that fits the camera.
     */
    LatLngBounds.Builder boundsBuilder;
    /**
     * Destination of the route button; set from the place geometry in showDetails and again in
     * addMarkers.
     */
    double latitude;
    double longitude;
    String distanceText;
    Button routeButton;
    Button moreButton;
    Button callButton;
    Button websiteButton;
    ActionBar actionBar;
    int typeStringId;
    ImageView detailImage;
	ProgressDialog progressDialog;
    /**
     * Application object shared by all screens: it holds the details cache, image URL cache, user
     * location, preferences and interstitial ad.
     */
    protected MyGuruApplication appState;
    private GestureDetectorCompat gestureDetector;

    /* menu */
    
	protected String types="";  
	protected String keyword="";   
	/**
	 * Used only when the intent carries no RADIUS extra, because getLongExtra falls back to this
	 * same value.
	 */
	protected long radius=25000;
	protected String textQuery="";
	protected String Label = "";
	protected String PlaceName = "";
	protected String TypeFilter = "";
	protected String ImageLocation = "";
	/**
	 * Source that DetailsLoadTask loads from: a server path starting with "/", a URL starting with
	 * "http", or any other text read as an asset under World/.
	 */
	protected String NextMenuLoc = "";
	/**
	 * Selects the layout in onCreate and the image width in showDetails, and is forwarded to
	 * MoreDetailActivity.
	 */
	protected  String Action="";
    /**
     * Configured in onCreate, before any asset JSON is parsed.
     */
    ObjectMapper mapper = new ObjectMapper();
    int photoCount=0;
    ConnectionDetector connectionDetector;
    Boolean connected=false;
    AlertDialogManager alertDialogManager = new AlertDialogManager();
    String url ="";
    String websiteUrl ="";
    int typeCount=0;
    String typeName="";
    /**
     * A value of -1 means no list position was passed. The screen then loads from NextMenuLoc and
     * takes its counter and icon from row_id and venue_id.
     */
    int position =-1;
    /**
     * Number the call button dials; showDetails prefers the international number over the
     * formatted one.
     */
    String phoneNumber="";
    String placeTitle="";
    String address="";
    String formattedPhone="";
    String internationalPhone="";
	protected  ImageLoader imageLoader = ImageLoader.getInstance(); 
	/**
	 * Pixel width of the default display, measured in onCreate and applied to the image in the
	 * gurupage layouts.
	 */
	int screenWidth = 0;
    /**
     * When offline, onCreate shows only the alert: no layout, buttons, gesture detector or data
     * loading are set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets extra fields in asset JSON be skipped instead of failing the whole PlaceDetails
        // read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        appState = ((MyGuruApplication) getApplication());

		appState = ((MyGuruApplication) getApplication());


        // getSize gives the display size in pixels; only the width is kept.
        Display display = getWindowManager().getDefaultDisplay(); 
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x; 
		/* check for internet */

		// creating connection detector class instance
	 	connectionDetector = new ConnectionDetector(getApplicationContext());
		 connected = connectionDetector.isConnectingToInternet();

		if (!connected) {

			// Device is not connected to internet
 
              alertDialogManager.showAlertDialog(GuruDetailsActivity.this,
            		  "Internet Connection Error",
                      "Please connect to working Internet connection", false);
            
      		}
      		else 
      		{
       		/* set up actionbar*/
             
      		 actionBar = getActionBar();
      		 actionBar.setDisplayUseLogoEnabled(false);
      		 actionBar.setDisplayHomeAsUpEnabled(true);
      		 // The activity is both listeners, so onFling below receives the swipes that
      		 // dispatchTouchEvent feeds in.
      		 this.gestureDetector = new GestureDetectorCompat(this, this);
      		 // Set the gesture detector as the double tap
             // listener.
      		 gestureDetector.setOnDoubleTapListener((GestureDetector.OnDoubleTapListener) this);

              /* process intents */

       		  Intent intent = getIntent();
        	 // -1 is returned when the extra is absent, marking a launch without a list position.
        	 position = intent.getIntExtra("com.cynoria.guru.POSITION", -1);
        	 Action = intent.getStringExtra("com.cynoria.guru.NEXT_ACTION");
        	 types = intent.getStringExtra("com.cynoria.guru.TYPE");
        	 keyword = intent.getStringExtra("com.cynoria.guru.KEYWORD");
        	 radius = intent.getLongExtra("com.cynoria.guru.RADIUS",25000);
        	 Label = intent.getStringExtra("com.cynoria.guru.LIST_LABEL");
        	 PlaceName = intent.getStringExtra("com.cynoria.guru.PLACE_NAME");
        	 TypeFilter = intent.getStringExtra("com.cynoria.guru.TYPE_FILTER");
        	 NextMenuLoc = intent.getStringExtra("com.cynoria.guru.NEXTMENULOCATION");
        	 ImageLocation = intent.getStringExtra("com.cynoria.guru.IMAGE");
       	 
    		 
    		 // Any of the three gurupage actions selects the alternate layout. Both layouts must
    		 // define every view id looked up below and in showDetails, because those lookups are
    		 // not checked for null.
    		 if (!Action.equals("gurupageactivity") && !Action.equals("gurupage") && !Action.equals("gurupagedetail")) {setContentView(R.layout.activity_guru_details);}
 		     else {setContentView(R.layout.activity_gurupage_details);}	
      		/* find page controls */
       			
    	     moreButton = (Button) findViewById(R.id.btn_show_more);
    	     callButton = (Button) findViewById(R.id.btn_show_call);
    	     routeButton = (Button) findViewById(R.id.btn_show_route);
    	     websiteButton = (Button) findViewById(R.id.btn_show_website);
    	     detailImage = (ImageView) findViewById(R.id.detail_image);

    	     /* load data */
             if (position!= -1) 
     		{
            	 // position must be a valid index into results, since every later branch reads
            	 // results.get(position).
            	 placesList = (PlacesList) intent.getSerializableExtra("near_places");
     			 // Details are cached in the application object by place id. A place shown once,
     			 // for example reached again by a fling, is redisplayed without rebuilding or
     			 // reloading.
     			 HashMap<String,PlaceDetails> details =  appState.getDetails();
     			 if (details.containsKey(placesList.results.get(position).id)) 
     			 {
     				// Exceptions from showDetails are printed, not shown to the user, so the
     				// screen may be left partly filled.
     				try {
     					 placeDetails = details.get(placesList.results.get(position).id);
     					 showDetails();
     				} catch (Exception e) {
     					e.printStackTrace();
     				}
      			 } // end check
      			 else 
     			 {
     			    	// Five actions build the record from the list entry, and two load it from
     			    	// NextMenuLoc. Any other action loads nothing and leaves placeDetails
     			    	// null.
     			    	if (placesList.results.get(position).action.equals("magdetail"))
         	     		{
     				 	
         	     			buildDetailsFromPlace();
         	     		}
         	     		else if (placesList.results.get(position).action.equals("none"))
         	     		{
         	     			buildDetailsFromPlace();
         	     		}
         	     		else if (placesList.results.get(position).action.equals("gurupage"))
         	     		{
         	     			buildDetailsFromPlace();
         	     		}
         	     		else if (placesList.results.get(position).action.equals("url"))
         	     		{
         	     			buildDetailsFromPlace();
         	     		}
         	     		else if (placesList.results.get(position).action.equals("detail"))
         	     		{
         	     			buildDetailsFromPlace();
         	     		}
         	     		else if (placesList.results.get(position).action.equals("gurudetail"))
         	     		{
         	     			// The array holds NextMenuLoc, but loadDetails reads the NextMenuLoc
         	     			// field itself.
         	     			new DetailsLoadTask().execute(new String[]{NextMenuLoc});
         	     		} 
         	     		else if (placesList.results.get(position).action.equals("gurupagedetail"))
         	     		{
         	     			new DetailsLoadTask().execute(new String[]{NextMenuLoc});
         	     		} 
      				 
      			 } // end if there isn't already a detail record
     		} // end if position 
            
             else if (position== -1) 
      		{
             	// Gives the fling and the "more" button a non-null list to pass on when there is
             	// no list position.
             	placesList = new PlacesList () ; 
            	new DetailsLoadTask().execute(new String[]{NextMenuLoc});
            }// end if position not -1
        	
        	    // Opens the photo screen only once a record with photos is present, so clicks
        	    // during loading do nothing.
        	    detailImage.setOnClickListener(new View.OnClickListener() {          
          		        public void onClick(View v) 
         			    {
         		            if (placeDetails != null && placeDetails.result.photos != null) {
         		            	
            			    	Intent nextScreen = new Intent(getApplicationContext(), GuruPhotoActivity.class);
            			    	nextScreen.putExtra("place_details", placeDetails);
            			    	nextScreen.putExtra("com.cynoria.guru.POSITION",position);
           						startActivity(nextScreen);
         		            }
         			    }
         	       }); 	
             
             // Passes whatever placeDetails holds at click time, which may still be null while
             // DetailsLoadTask runs.
             moreButton.setOnClickListener(new View.OnClickListener() 
        	    {
	     		     @Override
	     		     public void onClick(View v) 
	     		     {
	     			    Intent nextScreen = new Intent(getApplicationContext(), MoreDetailActivity.class);
	     		        nextScreen.putExtra("com.cynoria.guru.NEXT_ACTION",Action);
	     		        nextScreen.putExtra("place_details", placeDetails);
	     		        nextScreen.putExtra("near_places", placesList);
	     		        nextScreen.putExtra("com.cynoria.guru.POSITION",position);
	     		        nextScreen.putExtra("com.cynoria.guru.IMAGE",ImageLocation);
						startActivity(nextScreen);
	     		        
	         		}
       	     });

            callButton.setOnClickListener(new View.OnClickListener() 
       	     {
       		     @Override
       		     public void onClick(View v) 
       		     {
    		        // ACTION_DIAL opens the dialer with the number filled in; it does not place
    		        // the call.
    		        Uri number = Uri.parse("tel:"+phoneNumber);
    		        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
    		        PackageManager packageManager = getPackageManager();
    		        // startActivity is reached only when some installed app handles the dial
    		        // intent, which avoids ActivityNotFoundException on devices without a dialer.
    		        List<ResolveInfo> activities = packageManager.queryIntentActivities(callIntent, 0);
    		        boolean isIntentSafe = activities.size() > 0;
                    if (isIntentSafe) {
					    startActivity(callIntent);
                    }
       	        }
             });
             
             routeButton.setOnClickListener(new View.OnClickListener() 
       	     {
       		     @Override
       		     public void onClick(View v) 
       		     {
    					
       		    	// Locale.US keeps the decimal separator a dot. For example, a user at
       		    	// 51.5,-0.12 and a place at 51.51,-0.13 give
       		    	// "saddr=51.500000,-0.120000&daddr=51.510000,-0.130000".
       		    	String url = String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f", 
       		    			                    appState.useLocation.getLatitude(),appState.useLocation.getLongitude(),latitude,longitude);
       		    	

    		    // call web activity

    		    	Intent nextScreen = new Intent(getApplicationContext(), WebActivity.class);
    		
       		    	nextScreen.putExtra("com.cynoria.guru.LIST_LABEL","Route");
       		    	nextScreen.putExtra("com.cynoria.guru.NEXT_ACTION","url");
       		    	nextScreen.putExtra("com.cynoria.guru.NEXTMENULOCATION",url);
       				startActivity(nextScreen);

       	        }
             });
             
            // Only useful once showDetails has set websiteUrl; otherwise showDetails leaves the
            // button disabled.
            websiteButton.setOnClickListener(new View.OnClickListener() 
            {
      		     @Override
      		     public void onClick(View v) 
      		     { 
                    Intent nextScreen = new Intent(getApplicationContext(), WebActivity.class);
    				nextScreen.putExtra("com.cynoria.guru.NEXTMENULOCATION",websiteUrl);
    				nextScreen.putExtra("com.cynoria.guru.PLACE_NAME","none");
					nextScreen.putExtra("com.cynoria.guru.NEXT_ACTION","url");
					nextScreen.putExtra("com.cynoria.guru.LIST_LABEL",websiteUrl);
    				startActivity(nextScreen);
    				
     				}
            });
      		}
    }
   
    @Override
    protected void onResume() {
      super.onResume();

      // The ad is shown only when the application reports it is due and the interstitial has
      // finished loading.
      boolean showit = appState.shouldShowAd();
      if (showit != false) {
    	  if(appState.interstitial != null && appState.interstitial.isLoaded()){
       	 appState.interstitial.show();
       	 // Resets the application's ad counter right after the ad is shown.
       	 appState.resetAdCount();
          }
      }
      
    }
    
    
 
    /**
     * Neither state override adds anything beyond the superclass, so fields such as position are
     * rebuilt from the intent on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

       super.onSaveInstanceState(savedInstanceState); // Always call the superclass so it can save the view hierarchy state
        
      }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

       super.onRestoreInstanceState(savedInstanceState);

     }
    
	/* handle gestures */

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

		// Worked example: a swipe with velocityX -800, horizontal travel 300 and vertical travel
		// 50 passes all three filters and, being leftward, advances to the next entry. A swipe
		// with vertical travel 250 is rejected at once.
		boolean result = false;
		boolean rightToLeft = false;
		// A negative X velocity means the finger moved leftward; this advances the position, and a
		// positive one goes back.
		if (velocityX <0) {rightToLeft = true;}
		
		/* handle horizontal flings and ignore vertical drag */
		if (Math.abs(event1.getY()-event2.getY()) > 200)
		{
			result = false;
		}
			
		/* ignore slow flings */
		else if (Math.abs(velocityX) < 500 )
		{
			result = false;
		}
		
		/* ignore short drag flings. Once the drag is over 250 pixels we allow it. */
		else if (Math.abs(event1.getX()-event2.getX()) < 250)
		{
			result = false;
		}	
	  	else if (rightToLeft == true) 
	  	{
	  		 // At the last index a leftward fling does nothing and returns false.
	  		 if (position <placesList.results.size()-1) {
	  		 position++;
	  		 
	  		      	// The target activity is chosen from the new entry's action and next_action.
	  		      	// The checks run in this order, and the first match wins.
	  		      	if (placesList.results.get(position).action.equals("magdetail"))
	  		 		{
	  					/* open Advert activity to collect Advert */

	  					Intent nextScreen = new Intent(getApplicationContext(), AdvertActivity.class);
	  	  				nextScreen.putExtra("com.cynoria.guru.NEXT_ACTION",placesList.results.get(position).action);
	  	  				nextScreen.putExtra("com.cynoria.guru.POSITION",position);
	  	  				nextScreen.putExtra("com.cynoria.guru.IMAGE",ImageLocation);
	  	  				nextScreen.putExtra("near_places",placesList);
	  					startActivity(nextScreen);
	  			    }
	  			    else if (placesList.results.get(position).next_action != null &&	  			    		
	  			    		placesList.results.get(position).next_action.equals("googledetail") || placesList.results.get(position).action.equals("googledetail"))
	  		 		{
	  	  				/* open details activity */

	  			    	Intent nextScreen = new Intent(getApplicationContext(), DetailsActivity.class);
	  	  				// Reached when next_action is "googledetail", or when action is
	  	  				// "googledetail" even if next_action is null, because && binds tighter
	  	  				// than ||.
	  	  				nextScreen.putExtra("com.cynoria.guru.NEXT_ACTION",placesList.results.get(position).action);
	  	  				nextScreen.putExtra("com.cynoria.guru.POSITION",position);
	  	  				nextScreen.putExtra("near_places",placesList);
	  	  				// With CLEAR_TOP, if an instance of the target is already in the task, the
	  	  				// activities above it are finished and that instance is brought to the
	  	  				// front.
	  	  				nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  					startActivity(nextScreen);
	  			    }
	  			    
	  			    else if (placesList.results.get(position).action.equals("adpage"))
	  		 		{
	  	  				/* open adpage activity to collect advert info */

	  					Intent nextScreen = new Intent(getApplicationContext(), AdDetailActivity.class);
	  	  				nextScreen.putExtra("com.cynoria.guru.NEXT_ACTION",placesList.results.get(position).action);
	  	  				nextScreen.putExtra("com.cynoria.guru.POSITION",position);
	  	  				nextScreen.putExtra("near_places",placesList);
	  	  				nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  					startActivity(nextScreen);
	  			    }
	  			    else 
	  		 		{
	  	  				/* open guru details activity to collect guru details */

	  					Intent nextScreen = new Intent(getApplicationContext(), GuruDetailsActivity.class);
	  	  				nextScreen.putExtra("com.cynoria.guru.NEXT_ACTION",placesList.results.get(position).action);
	  	  				// Only this branch forwards next_menu_location, which the new
	  	  				// GuruDetailsActivity needs for DetailsLoadTask when it has no cached
	  	  				// details.
	  	  				nextScreen.putExtra("com.cynoria.guru.NEXTMENULOCATION",placesList.results.get(position).next_menu_location);
	  	  				nextScreen.putExtra("com.cynoria.guru.POSITION",position);
	  	  				nextScreen.putExtra("near_places",placesList);
	  	  				nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  					startActivity(nextScreen);
	  			    }	
	  			    // Becomes true only after a new activity has been started.
	  			    result = true;
	  		 } // end increment position if position less than size of results
	  	 }
	  	else 
	  	{
	  		// At index 0 a rightward fling does nothing and returns false.
	  		if (position > 0) {
	  			position--;
	  		  			
	  		 // The same order of checks as the forward direction, applied to the previous entry.
	  		 if (placesList.results.get(position).action.equals("magdetail"))
		 		{
					/* open Advert activity */

			    	Intent nextScreen = new Intent(getApplicationContext(), AdvertActivity.class);
	  				nextScreen.putExtra("com.cynoria.guru.NEXT_ACTION",placesList.results.get(position).action);
	  				nextScreen.putExtra("com.cynoria.guru.POSITION",position);
	  				nextScreen.putExtra("com.cynoria.guru.IMAGE",ImageLocation);
	  				nextScreen.putExtra("near_places",placesList);
					startActivity(nextScreen);
			    }
	  			else if (placesList.results.get(position).next_action != null && placesList.results.get(position).next_action.equals("googledetail") || placesList.results.get(position).action.equals("googledetail"))
	  		 		{
	  		 				/* open details activity */

	  		 			Intent nextScreen = new Intent(getApplicationContext(), DetailsActivity.class);
	  		 				nextScreen.putExtra("com.cynoria.guru.NEXT_ACTION",placesList.results.get(position).action);
	  		 				nextScreen.putExtra("com.cynoria.guru.POSITION",position);
	  		 				nextScreen.putExtra("near_places",placesList);
	  		 				nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  		 				startActivity(nextScreen);
	  		 		}
	  			else if (placesList.results.get(position).action.equals("adpage"))
	  		 		{
	  		 				/* open adpage activity */

	  		 			Intent nextScreen = new Intent(getApplicationContext(), AdDetailActivity.class);
	  		 				nextScreen.putExtra("com.cynoria.guru.NEXT_ACTION",placesList.results.get(position).action);
	  		 				nextScreen.putExtra("com.cynoria.guru.POSITION",position);
	  		 				nextScreen.putExtra("near_places",placesList);
	  		 				nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  		 				startActivity(nextScreen);
	  		 		}
  			   	else 
  		 		{
  			   		// Starting this same class with CLEAR_TOP replaces any existing instance in
  			   		// the task with one for the new position.
  			   		Intent nextScreen = new Intent(getApplicationContext(), GuruDetailsActivity.class);
  	 				nextScreen.putExtra("com.cynoria.guru.NEXT_ACTION",placesList.results.get(position).action);
  	 				nextScreen.putExtra("com.cynoria.guru.NEXTMENULOCATION",placesList.results.get(position).next_menu_location);
  	 				nextScreen.putExtra("com.cynoria.guru.POSITION",position);
  	 				nextScreen.putExtra("near_places",placesList);
  	 				nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  					startActivity(nextScreen);
  			    }	
	  			result = true;
	  		 } // end if position greater than zero
	  	} // end rightToLeft
	  	// Returned through onTouchEvent and dispatchTouchEvent, so a handled fling reports the
	  	// touch as consumed.
	  	return result;
		
	}
	        
    @Override
    public boolean onTouchEvent(MotionEvent event) { 
        super.onTouchEvent(event);
        // Offline, onCreate sets up no gesture detector.
        return this.gestureDetector != null && this.gestureDetector.onTouchEvent(event);         
    }
    
    /**
     * super.dispatchTouchEvent delivers the event to the views first, so buttons keep working.
     * Every event is then also fed to the gesture detector, so flings are recognised even over
     * views that consume touches.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        return onTouchEvent(ev);
    }
    
    /**
     * The detector returns this value for the down event, which reaches dispatchTouchEvent's
     * result.
     */
    @Override
    public boolean onDown(MotionEvent event) { 
        Log.d("Gestures", "onDown: " + event.toString()); 
        return true;
    }


    /**
     * This and the callbacks below only log under the "Gestures" tag; the true returns just mark
     * the events as handled.
     */
    @Override
    public void onLongPress(MotionEvent event) {
        Log.d("Gestures", "onLongPress: " + event.toString()); 
    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Log.d("Gestures", "onScroll: " + e1.toString()+e2.toString());
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
        Log.d("Gestures", "onShowPress: " + event.toString());
    }
    

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        Log.d("Gestures", "onSingleTapUp: " + event.toString());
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
	 * The map is fetched from the fragment only once and then reused. If the fragment yields no
	 * map, no markers are drawn and the camera is not moved.
	 */
	private void setupMap(int iconId) { 
	    
        if (map == null) 
        	map = ((MapFragment) getFragmentManager()  
        .findFragmentById(R.id.detailmap)).getMap(); 
        if (map != null) 
        { 
   		// Clears markers left from an earlier call before the current ones are added.
   		map.clear();
 		addMarkers (iconId);		
       }   
    }
	private void addMarkers
	(int iconId) 
	{
        // A fresh builder on each call makes the bounds cover only the current place and the user.
        boundsBuilder = LatLngBounds.builder(); 		
		if (placeDetails.result != null) 
		{
        	latitude = placeDetails.result.geometry.location.lat;
            longitude = placeDetails.result.geometry.location.lng;
            LatLng latLng = new LatLng(latitude, longitude); 
            // The user point comes from appState.useLocation, which must already be set, as it
            // must for the distance in showDetails.
            LatLng userPosition = new LatLng(appState.useLocation.getLatitude(), appState.useLocation.getLongitude());
            boundsBuilder = boundsBuilder.include(latLng); 
            boundsBuilder = boundsBuilder.include(userPosition); 
            LatLng detailLoc = new LatLng(latitude, longitude);
            // The user marker uses the default icon. The place marker uses the icon chosen in
            // showDetails from venue_id or the list order.
            map.addMarker(new MarkerOptions() 
            .position(new LatLng(appState.useLocation.getLatitude(), appState.useLocation.getLongitude())) 
            .title("Your location or search point") 
            .snippet(appState.geoDetails.formatted_address)); 
            map.addMarker(new MarkerOptions() 
            .position(detailLoc) 
            .title(placeDetails.result.name) 
            .snippet(placeDetails.result.formatted_address)
            .icon(BitmapDescriptorFactory.fromResource(iconId)));
		}
	        final View mapView = getFragmentManager().findFragmentById(R.id.detailmap).getView();
	        if (mapView != null &&   
	                mapView.getViewTreeObserver().isAlive())
	        { 
	        	
	        // A camera update built from bounds with padding needs the map view to have a size, so
	        // the move waits for the next global layout.
	        mapView.getViewTreeObserver().addOnGlobalLayoutListener( 
	    			
	    			// NOTE - callback method of Constructor
	        	
	                new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
	
	    					// NOTE - callback method of setOnGlobalLayoutListener
	                        public void onGlobalLayout() { 
	                        // The listener removes itself, so the camera is fitted once per
	                        // addMarkers call with 50 pixels of padding.
	                        LatLngBounds bounds = boundsBuilder.build();
	                        mapView.getViewTreeObserver(). 
	                        removeOnGlobalLayoutListener(this);

	                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50)); 
	                        
	           }
	        }); 
	        }
		
				
	}

	/**
	 * Turns the list entry at position into a PlaceDetails with status "OK", so showDetails can
	 * treat it like a loaded record. Fields are written into placeDetails.result right after
	 * construction, so the code relies on the PlaceDetails constructor supplying result.
	 */
	void buildDetailsFromPlace()
	{
		// create a details block to hold these details
		placeDetails = new PlaceDetails();
		
		if (placeDetails != null)
		{
			placeDetails.status= "OK";
			Place place = placesList.results.get(position);
			if (place !=null)
			{
				// An absent venue_id becomes an empty string, which showDetails treats as "no
				// letter icon" and replaces with a numbered icon.
				if (place.venue_id != null) { placeDetails.result.venue_id = place.venue_id;} else { placeDetails.result.venue_id = new String ("");}
				if (place.website != null) { placeDetails.result.website = place.website;} 
				if (place.url != null) { placeDetails.result.url = place.url;} 
				if (place.twitter_link != null) { placeDetails.result.twitter_link = place.twitter_link;} 
				if (place.facebook_link != null) { placeDetails.result.facebook_link = place.facebook_link;} 
				if (place.foursquare_link != null) { placeDetails.result.foursquare_link = place.foursquare_link;} 
				if (place.menu_link != null) { placeDetails.result.menu_link = place.menu_link;} 
				if (place.email != null) { placeDetails.result.email = place.email;} 
				if (place.name != null) { placeDetails.result.name = place.name;} 
				// The address falls back to vicinity when no formatted address exists.
				if (place.formatted_address != null) {placeDetails.result.formatted_address = place.formatted_address;}
				else if (place.vicinity!=null) {placeDetails.result.formatted_address = place.vicinity;}
				// The one number fills both phone fields; with no number, both are empty strings
				// and showDetails disables the call button.
				if (place.formatted_phone_number != null) {placeDetails.result.formatted_phone_number  = place.formatted_phone_number;
				                                           placeDetails.result.international_phone_number  = place.formatted_phone_number;
				}
				else {placeDetails.result.formatted_phone_number  = "";
                        placeDetails.result.international_phone_number  = "";
				} 
				if (place.vicinity !=null) {placeDetails.result.vicinity  = place.vicinity ;} 
				if (place.reference !=null) {placeDetails.result.reference   = place.reference;} 
				if (place.id!=null) {placeDetails.result.id  = place.id;} 
				
				if (place.types != null)
				{
					// The types are copied into a new list rather than sharing the place's list.
					placeDetails.result.types = new ArrayList<String>();
					for (String type : place.types)
					{
						placeDetails.result.types.add(type);
					}
				}

				if (place.short_description!=null) {placeDetails.result.short_description = place.short_description ;} 
				if (place.long_description!=null) {placeDetails.result.long_description = place.long_description ;} 
				if (place.opening_hours != null)
				{
					// Only weekday_text is copied into the new opening-hours object.
					placeDetails.result.opening_hours = new PlaceInDetails.OpeningHours();
					placeDetails.result.opening_hours.weekday_text = place.opening_hours.weekday_text ;
				}
        	    if (place.photos != null) 
	       		 {
        	    	// Each photo keeps its reference and size; html_attributions is left null.
        	    	placeDetails.result.photos = new ArrayList<PlaceInDetails.Photo>();
	       		    for (Place.Photo photo : place.photos){
        			  PlaceInDetails.Photo ph = new PlaceInDetails.Photo();
        			  ph.photo_reference =  photo.photo_reference;
        			  ph.html_attributions = null;  /* need to add this */
        			  ph.height = photo.height;
        			  ph.width = photo.width;
        			  placeDetails.result.photos.add(ph);	   
	       		    }
	       		 }// end of photos (1)  			
        		else if (place.icon!=null) /* ensure there is at least the icon as a photo */
        		 {
	       		   // When there are no photos, the icon becomes a single 300x300 photo, so the
	       		   // image and the photo screen still have a source.
	       		   placeDetails.result.photos = new ArrayList<PlaceInDetails.Photo>();
       			   PlaceInDetails.Photo ph = new PlaceInDetails.Photo();
       			   ph.photo_reference =  place.icon;
       			   ph.html_attributions = null;  
       			   ph.height = 300;
       			   ph.width = 300;
       			   placeDetails.result.photos.add(ph);		   
        		 
        		 }// end of photos (2) 


 	     	    // The list entry must carry geometry, because showDetails and addMarkers read
 	     	    // these coordinates without checks.
 	     	    placeDetails.result.geometry = new PlaceInDetails.Geometry ();
 	     	    placeDetails.result.geometry.location  = new PlaceInDetails.Location ();
 			    placeDetails.result.geometry.location.lat =place.geometry.location.lat;
 	     	    placeDetails.result.geometry.location.lng =place.geometry.location.lng;
			}

		    /* add to map*/
       	     appState.getDetails().put(placeDetails.result.id, placeDetails);
 			 showDetails();        	     			
					
		}// end of !null placeDetails
		
	}
	
	/**
	 * Fills every view from placeDetails and finishes by drawing the map. placeDetails.result and
	 * its geometry must be non-null, and appState.useLocation must be set.
	 */
	void showDetails()
	{
	   // load images	   
   	   HashMap<String,String> listImages = appState.getListImages();
   	   ImageView imageView = (ImageView) findViewById(R.id.detail_image);
       TextView textViewName = (TextView) findViewById(R.id.detail_name);
       TextView textViewCount = (TextView) findViewById(R.id.detail_count);
       TextView textViewAddress = (TextView) findViewById(R.id.formatted_address);
       TextView textViewDistance = (TextView) findViewById(R.id.detail_distance);
       TextView textViewPhone = (TextView) findViewById(R.id.phone);
       TextView textViewTypes = (TextView) findViewById(R.id.detail_types);
       TextView textViewDays = (TextView) findViewById(R.id.days);
       TextView textViewTimes = (TextView) findViewById(R.id.opening_times);
       TextView textViewShortDescription = (TextView) findViewById(R.id.short_description);
       TextView textViewLongDescription = (TextView) findViewById(R.id.guru_long_description);
   
   	   
   	   String openingTimesText ="";
   	   String daysText ="";
   	   // weekday opening hours are shown ahead of the long description
   	   String longDesc="";

       // This text is replaced only when the rating is non-zero.
       String rating="No rated";
       String imageUrl ="";
       placeTitle = placeDetails.result.name;
       address = placeDetails.result.formatted_address;
       formattedPhone = placeDetails.result.formatted_phone_number;
       internationalPhone = placeDetails.result.international_phone_number;
       // distanceBetween also writes bearings into results[1] and results[2]; only results[0] is
       // read.
       float[] results = new float [10]; 
       String typesTitle ="";
       // The counter is reset so that repeated calls count the photos afresh.
       photoCount =0; 
       if (listImages.containsKey(placeDetails.result.id)) {
    	     
    	   	imageUrl = listImages.get(placeDetails.result.id);
    	   	
    	}
   	     else if (placeDetails.result.photos != null) 
   	      {
   	    	// add image to list
   	    	 // if it is an asset then use directly if not add server
   	    	 
	       		if (placeDetails.result.photos.get(0).photo_reference.startsWith("asset"))
	       		{
	       		    imageUrl = placeDetails.result.photos.get(0).photo_reference;   
	       		}
	       		else if (placeDetails.result.photos.get(0).photo_reference.startsWith("http:"))
	       		{
	       		    imageUrl = placeDetails.result.photos.get(0).photo_reference;   
	       		}
	       		else
	       		{
		            String serverPath = getString(R.string.server_path);
					String path = placeDetails.result.photos.get(0).photo_reference;
		       		// noPrefix is false when the path starts with "/", which selects the server
		       		// branch.
		       		boolean noPrefix= !path.startsWith("/");
    	        	if (noPrefix==false) // use prefix
    	        	{
    	        	   imageUrl = serverPath + path;
    	        	}
    	        	else
    	        	{
        	           imageUrl = "assets://World/"+path;
    	        	}  
	       		}
	       		// The chosen URL is stored; the blank fallback below is never stored.
	       		listImages.put(placeDetails.result.id, imageUrl);	 
       		} // end of photos
   	      else 
   	      {
   	    	 // Used when there is no cached URL and no photos.
   	    	 imageUrl = "assets://"+ "blank.png";  //or just make a hole and show static image

   	      }  
       // buttons
       
       if (placeDetails.result.url !=null) 
	   	{
	            	         url = placeDetails.result.url;
	   	 
		}
       if (placeDetails.result.website !=null) 
	   	{

  	         websiteUrl = placeDetails.result.website;
  	         // The website button is enabled only when the record has a website.
  	         websiteButton.setClickable(true);
  	         websiteButton.setEnabled(true);
  	
	        
	   	}
       else
       {
    	   websiteButton.setClickable(false);
    	   websiteButton.setEnabled(false);
       }

      
  	   // distance from users location and name of place
  	   
       latitude = placeDetails.result.geometry.location.lat;
       longitude = placeDetails.result.geometry.location.lng;
       Location.distanceBetween(appState.useLocation.getLatitude(),appState.useLocation.getLongitude(),latitude,longitude, results);  // results[0} holds distance in meters
       // Example: 3220 metres gives 3220/1000 = 3.22, shown as "3.22 km" or, divided by 1.61, as
       // "2.00 miles".
       if (appState.preferences.distanceUnit == 1) // miles
       {
       	// convert to miles
       
    	   Float d = results[0] /1000 /1.61f;
           distanceText = String.format("%.2f",d);
    	   distanceText += " miles";
       }
       else
       {
       	// convert to kilometers
       
    	   Float d = results[0]/1000 ;
           distanceText = String.format("%.2f",d); 
    	   distanceText += " km";
       }
 	   // A rating of 4.5 gives "Rated: 4.50"; a rating of 0 keeps "No rated".
 	   if (placeDetails.result.rating !=0) {rating = "Rated: "+ String.format("%2.2f",placeDetails.result.rating);} 
       if (placeTitle == null) {placeTitle = "No name supplied";}
       if (address == null ) {address = "No address supplied";}
   	   // The international number wins whenever it is non-null, even if empty. An empty
   	   // international number therefore disables the call button even when a formatted number
   	   // exists.
   	   if (internationalPhone==null)  {phoneNumber = formattedPhone;}
   	   else {phoneNumber = internationalPhone;}
 	   if (phoneNumber==null || phoneNumber.equals(""))  
 	   { formattedPhone = "No Number"; callButton.setClickable(false); callButton.setEnabled(false);}
 	   else
 	   {
        // The number is dialable here, but a missing display form still gets placeholder text.
        if (formattedPhone ==null ) 
      	   	   {formattedPhone = "No number supplied";}     
  	       callButton.setClickable(true);
  	       callButton.setEnabled(true); 
 	   }
       // Example: types ["cafe","establishment","food"] give the cafe string, ", ", then the food
       // string. A null list gives "Unclassified", while an empty list gives "".
       typeCount=0;
        if (placeDetails.result.types !=null)
         {
       	 for (String type : placeDetails.result.types)
      	 {
       		
       		 if (!type.equals("establishment")&&!type.equals("point_of_interest"))
       			 {
       		     if (typeCount != 0){typesTitle += ", ";}
       		     typeCount++;
                 // getIdentifier returns 0 when no string resource has that name, and the name is
                 // then shown as a single space.
                 typeStringId = getResources().getIdentifier(type, "string", getPackageName());
         	     if (typeStringId > 0) {typeName = getResources().getString(typeStringId);}
    	 	     else {typeName = " ";}
        		 typesTitle +=typeName;
    			 }
      	}
    }
    else  {typesTitle = "Unclassified";} 
	
	   // Both views start hidden; only the branches below make them visible.
	   textViewDays.setVisibility(View.GONE);
	   textViewTimes.setVisibility(View.GONE);
	  
	   if (placeDetails.result.opening_hours != null)
	   {
		    // Weekday text goes into longDesc and the times view is cleared. Periods are used only
		    // when weekday text is absent.
		    if (placeDetails.result.opening_hours.weekday_text != null)
		    {
		    	textViewLongDescription.setVisibility(View.VISIBLE);
		    	textViewTimes.setVisibility(View.VISIBLE); 
			    longDesc ="";
			    // weekday_text lines are collected into longDesc, ahead of any long_description.
			    for (String hours : placeDetails.result.opening_hours.weekday_text) 
			    {
			    	longDesc += hours + "<br/>"; 		    	 
			    }
			    openingTimesText = "";
			    daysText = "";
		    }
		    else if (placeDetails.result.opening_hours.periods != null)
		    {
	    	    // A null result from Format means closed; otherwise the days day0 to day6, one per
	    	    // line, sit beside the formatted times.
	    	    String times = PlacesOpeningTimes.Format(placeDetails.result.opening_hours);
	    	    if (times != null)
    	        {
			    	textViewDays.setVisibility(View.VISIBLE); 
			    	textViewTimes.setVisibility(View.VISIBLE);   
		    	    openingTimesText = times;
		    	    daysText = getResources().getString(R.string.day0)+"<br/>";
		    	    daysText += getResources().getString(R.string.day1)+"<br/>";
		    	    daysText += getResources().getString(R.string.day2)+"<br/>";
		    	    daysText += getResources().getString(R.string.day3)+"<br/>";
		    	    daysText += getResources().getString(R.string.day4)+"<br/>";
		    	    daysText += getResources().getString(R.string.day5)+"<br/>";
		    	    daysText += getResources().getString(R.string.day6)+"<br/>";
    	        }
	    	    else
	    	    {
	    	    	daysText = "";
				    openingTimesText = "Closed";
	    	    }
		    }
		    else
		    {
		    	daysText = "";
			    openingTimesText = "";
		    }
	   }
	   else
	   {
	    	daysText = "";
		    openingTimesText = "";
	   }
  	    

 	    /* apply images and text to fields */ 
	   if (Action.equals("gurupageactivity") || Action.equals("gurupage"))
       {
		   // Gurupage layouts stretch the image to the display width measured in onCreate.
		   ViewGroup.LayoutParams params = imageView.getLayoutParams();
           params.width = screenWidth;
       }

	 		
 	    
 	    // The image loads asynchronously into the view from the asset, server or http URL chosen
 	    // above.
 	    imageLoader.displayImage(imageUrl, imageView);
 		
        // count the photos
        if (placeDetails.result.photos !=null) {
	       	 
	       	 for (PlaceInDetails.Photo photo : placeDetails.result.photos) 
	       	 {
	       		 photoCount++;
	       	 }
	    }
         
        // long and short descriptions
        
        if (placeDetails.result.long_description != null) 
        {
        	// Each line is appended after any weekday hours and ended with a break. For example,
        	// "Fish ^n chips #5" is shown as "Fish 'n chips £5".
        	textViewLongDescription.setVisibility(View.VISIBLE);
        	for (String longDescLine : placeDetails.result.long_description) 
		    {
		    	 String s1 = longDescLine.replaceAll(Pattern.quote("^"), "\'");
		    	 String s = s1.replaceAll("#", "\u00A3");
		    	 longDesc += s + "<br/>"; 		    	 
		    }
			textViewLongDescription.setText(Html.fromHtml(longDesc));
        }
        else if (longDesc.isEmpty())
        {
        	// Hidden only when there is neither a long description nor weekday-hours text.
        	textViewLongDescription.setVisibility(View.GONE);
        }
        else
        {
        	textViewLongDescription.setText(Html.fromHtml(longDesc));
        }
        // short 
        
        if (placeDetails.result.short_description != null) 
        {
        	textViewShortDescription.setVisibility(View.VISIBLE);
       	   	// The same "^" and "#" substitutions as the long description.
       	   	String s1 = placeDetails.result.short_description.replaceAll(Pattern.quote("^"), "\'");
	    	String s = s1.replaceAll("#", "\u00A3");
			textViewShortDescription.setText(Html.fromHtml(s));
        }
        else
        {
        	textViewShortDescription.setVisibility(View.GONE);
        }
     
      	textViewName.setText(Html.fromHtml(placeTitle));
  	    String counter = "";
  	    int mapIcon;
      	// With no list position, row_id and venue_id must parse to ints within
      	// Constants.LETTER_STRINGS and Constants.MAP_LETTERS_ID. Without them the counter is "1"
      	// and the icon is MAP_NUMBERS_ID[1].
      	if (position == -1)
      		{
      		    // googlePlace is 0 without a list position and the entry's order otherwise.
      		    placeDetails.googlePlace = 0;
      		    if (placeDetails.result.row_id != null)
      		    {
                    // Example: row_id "2" shows LETTER_STRINGS[2].
                    counter  = Constants.LETTER_STRINGS[Integer.parseInt(placeDetails.result.row_id)];
                }
                else 
                {
                	counter  = Integer.toString(1);
                }
                textViewCount.setText(counter);
                if (placeDetails.result.venue_id != null && !placeDetails.result.venue_id.equals(""))
                {
                	mapIcon = Constants.MAP_LETTERS_ID[Integer.parseInt(placeDetails.result.venue_id)]; 
                }
                else 
                {
                	mapIcon = Constants.MAP_NUMBERS_ID[1];
                }
      		}
      	else 
       	    {
			    // order is zero-based. An order of 0 shows "1" and uses MAP_NUMBERS_ID[1].
			    String listNumber = String.format("%d",placesList.results.get(position).order+1);
      	        textViewCount.setText(listNumber);
			    counter = listNumber;
      	        if (placeDetails.result.venue_id != null && !placeDetails.result.venue_id.equals(""))
      	        {
      	        	mapIcon = Constants.MAP_LETTERS_ID[Integer.parseInt(placeDetails.result.venue_id)];
      	        }
      	        else 
      	        {
      	           mapIcon = Constants.MAP_NUMBERS_ID[placesList.results.get(position).order+1];
      	         }
      	    	placeDetails.googlePlace = placesList.results.get(position).order;
      	    }
	    
      	textViewAddress.setText(Html.fromHtml(address));
      	textViewDistance.setText(Html.fromHtml(distanceText));
      	textViewPhone.setText(Html.fromHtml(formattedPhone));
		textViewDays.setText(Html.fromHtml(daysText));
      	textViewTimes.setText(Html.fromHtml(openingTimesText));
      	textViewTypes.setText(Html.fromHtml("<b>"+typesTitle+"</b>"));
      	actionBar.setTitle("  " +placeTitle);
      	// The icon and counter are stored on the record, so they travel with it to the photo and
      	// more-detail screens and stay in the cache.
      	placeDetails.iconMap  = mapIcon;
   		placeDetails.letterId  = counter;
 	    // Runs last, after the geometry and the icon have been settled.
 	    setupMap(mapIcon);

	}
	 /**
	  * The home or up button starts the grid screen with the application's home menu rather than
	  * finishing this activity.
	  */
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	            case android.R.id.home:
	              	// This ID represents the Home or Up button.
	            		Intent nextScreen = new Intent(getApplicationContext(), GridActivity.class);
	            		
	        			// send user back to the menu screen

	        	        nextScreen.putExtra("com.cynoria.guru.NEXT_MENU",appState.homeMenu);
	        	        startActivity(nextScreen);
	                
	            	return true;
	            default:
	                return super.onOptionsItemSelected(item);
	        }
	    }
		/**
		 * Loads placeDetails off the UI thread, showing a progress dialog that cannot be
		 * cancelled. The outcome is passed through the placeDetails field, not through the task's
		 * result.
		 */
		class DetailsLoadTask extends AsyncTask {

		   @Override
		   protected Object doInBackground(Object[] params) {
			    // Runs on a background thread; the value returned here is what onPostExecute
			    // receives.
			    return loadDetails((String[])params);
		   }
		   
		   @Override
		   protected void onPostExecute(Object result) {
		      // Runs on the UI thread. result is always null because loadDetails returns null, so
		      // handleResult reads placeDetails instead.
		      handleResult((String)result);
		   }
		   
		   @Override
		   protected void onPreExecute() {
		      super.onPreExecute();

		      progressDialog = new ProgressDialog(GuruDetailsActivity.this);
		      progressDialog.setMessage ("Loading profile ...");
		      progressDialog.setIndeterminate(false);
		      progressDialog.setCancelable(false);
		      progressDialog.show();
		   }
		   
		   /**
		    * Collects the asset text; it starts empty because each load uses a new task instance.
		    */
		   String content ="";
		   
		   /**
		    * Picks the source from NextMenuLoc's prefix and leaves the parsed record in
		    * placeDetails. On any failure placeDetails keeps its previous value.
		    */
		   protected String loadDetails(String... args) {
			  String serverPath = getString(R.string.server_path);
		      
			  // Example: "/guru/cafes/12" becomes server_path + "/guru/cafes/12.json"; a value
			  // already ending in ".json" is left as it is.
			  if (NextMenuLoc.startsWith("/"))
	    	  {
		    
		     
				String url = serverPath + NextMenuLoc;
				if (!url.endsWith(".json")) 
				 {
					 url += ".json";
				 }
		        googlePlaces =  new GooglePlaces();
		        try {
		      		// Exceptions are only printed, so a failed fetch shows up in handleResult as a
		      		// null or unchanged placeDetails.
		      		placeDetails = googlePlaces.guruPlaceDetails(url);
	       	        
		        } catch (Exception e) {

		       	e.printStackTrace();
	 		       	
		        }	  
	    	  }
		      else if (NextMenuLoc.startsWith("http"))  // use http url passed in
		      {
				// An http value is used as it is, with ".json" appended when missing.
				String url = NextMenuLoc;
				
				if (!url.endsWith(".json")) 
				 {
					 url += ".json";
				 }
		        googlePlaces =  new GooglePlaces();
		        try {
		      		placeDetails = googlePlaces.guruPlaceDetails(url);
	       	        
		        } catch (Exception e) {

		       	e.printStackTrace();
	 		       	
		        }	  
	    	  
		      }
		      else
		      {
		    	// transform location to match assets location world/....
		    	  
	    		String path = "World/" + NextMenuLoc;

		    	  try {
		    		  
			            // Reads "World/" + NextMenuLoc from the app's assets and joins the lines
			            // without separators. If the asset is missing, content stays empty and the
			            // parse below fails.
			            BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(path)));
		
			            // do reading, usually loop until end of file reading  
			            String mLine = reader.readLine();
			            
			            while (mLine != null) {
			            	content += mLine;  //process line
		 			        mLine = reader.readLine();
			            }
				        reader.close();
				        
		    	    } catch (IOException e) {
			            //log the exception
		    	    	e.printStackTrace();
		    	    }
	    	  
	    	

				try {
							
	    		  // Uses the mapper configured in onCreate to ignore unknown properties.
	    		  placeDetails = mapper.readValue(content,PlaceDetails.class);
		          
		        }
		    	catch (JsonParseException e) {
		            e.printStackTrace();

		    	}
	    		catch (JsonMappingException e) 
		        {	
		            e.printStackTrace();
		    	}
		        catch (IOException e) {
		            e.printStackTrace();
		            
		        }
	    	  
		      }
	    	  
		       // Always null; the parsed record is delivered through the placeDetails field.
		       return null;
		   }
		   
		   protected void handleResult(String result) {
		      // The dialog is dismissed before any result or alert is shown.
		      progressDialog.dismiss();
		      // onPostExecute already runs on the UI thread, so runOnUiThread runs this Runnable
		      // at once.
		      GuruDetailsActivity.this.runOnUiThread(new Runnable() {
		      @Override
		         public void run() {
		            // now show the results
		            if (placeDetails != null) {
		               String status = placeDetails.status;      
		               // A loaded record must carry a non-null status, because it is compared here
		               // without a check.
		               if (status.equals("OK")){
			            		if (placeDetails.result != null) {
			            			// The record is shown first and then cached under its id, so a
			            			// later visit skips loading.
			            			showDetails();
			            			appState.getDetails().put(placeDetails.result.id, placeDetails);
			            	}
		               } else if (status.equals("ZERO_RESULTS")) {
		            	   alertDialogManager.showAlertDialog(GuruDetailsActivity.this, "Guru Detail Place",
		            			   "Sorry no place found.", false);

		               } else {
		            	   alertDialogManager.showAlertDialog(GuruDetailsActivity.this, "Guru Detail Place",
		            			   status, false);

		               }
		            } else {
		         	   // Reached when no record was ever loaded, for example when no asset exists
		         	   // and nothing was shown before.
		         	   alertDialogManager.showAlertDialog(GuruDetailsActivity.this, "Guru Detail Place",
		        			   "Sorry error occurred.", false);

		            }
		         }
		      });
		   }
		}

	
}
