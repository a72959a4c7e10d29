/*
 * Shows one place's details (name, address, phone, rating, opening times, types, distance, photo
 * and a two-marker map) either for an entry of a serialized places list chosen by position or,
 * when position is -1, for a place looked up by a menu location string. onCreate reads the intent
 * extras, picks a layout and then renders cached details from the application's details map,
 * builds details from the list entry when its reference is "NOREF", or starts LoadDetailsTask,
 * whose result handler renders and caches them. showDetails fills the shared fields phoneNumber,
 * websiteUrl, placeUrl, latitude and longitude, which the button listeners read when clicked.
 * Horizontal flings step position through the list and open the neighbouring entry in an activity
 * chosen by its action string.
 */
package com.cynoria.guru;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class DetailsActivity extends Activity implements
		GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
	
	/**
	 * Receives every touch through onTouchEvent; this activity is both its gesture listener and
	 * its double-tap listener, so the callbacks below get its results.
	 */
	private GestureDetectorCompat gestureDetector;
	/**
	 * Application object shared across screens; it supplies the user location, geocode details,
	 * preferences, details cache, image map, analytics tracker and interstitial used here.
	 */
	protected MyGuruApplication appState;

	ProgressDialog progressDialog;
	/**
	 * Deserialized from the "near_places" extra and passed on unchanged to every screen started
	 * from here, so the next screen can keep stepping through the same list.
	 */
	PlacesList placesList;
	GooglePlaces googlePlaces;
	ConnectionDetector connectionDetector;
	int photoCount = 0;
	int pendingCount = 0;

	Boolean connected = false;
	AlertDialogManager alertDialogManager = new AlertDialogManager();
	private GoogleMap map;
	/**
	 * The place being shown. It is taken from the cache, built from the list entry, or written by
	 * LoadDetailsTask on its background thread, then read by showDetails and by the click
	 * listeners at click time.
	 */
	PlaceDetails placeDetails;
	/**
	 * Set by showDetails only when the details carry a url; the Places button is disabled
	 * otherwise.
	 */
	String placeUrl = "";
	/**
	 * Set by showDetails from the website, or from the url when there is no website; the website
	 * button is disabled when neither exists.
	 */
	String websiteUrl = "";
	/**
	 * Place coordinates written by showDetails and addMapMarkers; the route button uses them as
	 * the destination.
	 */
	double latitude;
	double longitude;
	int stringResId;
	protected String Action;
	protected String ImageLocation = "";
	int typeCount = 0;
	String distanceText;
	String typeName = "";
	/**
	 * Index into placesList.results. -1 means there is no list entry, and every list lookup then
	 * falls back to nextMenuLocation, ImageLocation or fixed values.
	 */
	int position = -1;
	String extraText = "";
	String pendingText = "";
	String nextMenuLocation = "";
	/**
	 * Number handed to the dialler: the international form when present, else the display form.
	 * When it is null or empty, showDetails disables the call button.
	 */
	String phoneNumber = "";

	/**
	 * Collects the place and the user position so the camera can fit both once the map view has
	 * been laid out.
	 */
	LatLngBounds.Builder boundsBuilder;
	Place currentPlace;

	String placeName = "";
	String placeAddress = "";
	String displayPhone = "";
	String internationalPhone = "";
	ImageView detailImage;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	ActionBar actionBar;
	Button moreButton, callButton, routeButton, websiteButton, googlePlacesButton; 
	Drawable buttonBackground;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appState = ((MyGuruApplication) getApplication());
		
		// creating connection detector class instance
		connectionDetector = new ConnectionDetector(getApplicationContext());

		// get Internet status
		connected = connectionDetector.isConnectingToInternet();

		// check for Internet status
		if (connected==false) {
			// Internet Connection is not present
			Toast.makeText(getApplicationContext(), "Please connect to working Internet connection", Toast.LENGTH_LONG).show();
			// After the toast the screen is left, and none of the setup below runs.
			onBackPressed();
		}
		// everything ok so do below
		else {
			// Up navigation is enabled here; its press is handled in onOptionsItemSelected.
			actionBar = getActionBar();
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			// Events reach the detector through dispatchTouchEvent and onTouchEvent, not through a
			// view listener.
			gestureDetector = new GestureDetectorCompat(this,this);
			gestureDetector.setOnDoubleTapListener(this);
			
			Intent sender = getIntent();
			// get the results out of the intent
			position = sender.getIntExtra("com.cynoria.guru.POSITION", -1);
			// The list is read whenever position is not -1. Action is dereferenced just below, so
			// the intent must carry NEXT_ACTION.
			placesList = (PlacesList) sender.getSerializableExtra("near_places");
			Action = sender.getStringExtra("com.cynoria.guru.NEXT_ACTION");
			ImageLocation= sender.getStringExtra("com.cynoria.guru.IMAGE");
			nextMenuLocation = sender.getStringExtra("com.cynoria.guru.NEXTMENULOCATION");
			// Both layouts must hold every view id looked up here and in showDetails, because the
			// results of findViewById are used without null checks.
			if (Action.equals("googlepagedetail")) {
				setContentView(R.layout.activity_gurupage_details);
			}
			else {
				setContentView(R.layout.activity_detail);
			}
			detailImage = (ImageView)findViewById(R.id.detail_image);
			moreButton = (Button)findViewById(R.id.btn_show_more);
			callButton = (Button)findViewById(R.id.btn_show_call);
			routeButton = (Button)findViewById(R.id.btn_show_route);
			websiteButton = (Button)findViewById(R.id.btn_show_website);
			googlePlacesButton = (Button)findViewById(R.id.btn_googleplaces);
			buttonBackground = moreButton.getBackground();
			if (position!=-1) {
				// position must be a valid index into results here.
				currentPlace = placesList.results.get(position);			
				String reference = currentPlace.reference;
				// There are three sources: a cache hit by place id, a network fetch by reference,
				// or a local build for "NOREF" entries.
				if (!reference.equals("NOREF")) {
					HashMap<String, PlaceDetails> details = appState.getDetails();
					// The cache is keyed by place id and filled by handleResult, so a hit skips
					// both the request and the progress dialog.
					if (details.containsKey(currentPlace.id)) {
						// Any exception thrown while rendering cached details is only printed, and
						// the screen stays as inflated.
						try {
							placeDetails = details.get(currentPlace.id);				
							showDetails();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else {
						// loading place details from Google
						new LoadDetailsTask().execute(new String[]{reference});
					}
				}
				// No reference, so build the details from the list entry
				else {
					// Only fields that the list entry carries are copied. The phones are set to
					// null so that showDetails falls back to the entry's formatted_phone_number.
					// Geometry is built fresh because showDetails and addMapMarkers read
					// geometry.location.
					placeDetails = new PlaceDetails();
					placeDetails.result.name = currentPlace.name;
					placeDetails.result.vicinity = currentPlace.vicinity;
					placeDetails.result.formatted_address = currentPlace.formatted_address;
					placeDetails.result.formatted_phone_number = null;
					placeDetails.result.international_phone_number = null;
					placeDetails.result.reference = currentPlace.reference;
					placeDetails.result.id = currentPlace.id;
					placeDetails.result.types = currentPlace.types;
					placeDetails.result.geometry = new PlaceInDetails.Geometry();
					placeDetails.result.geometry.location = new PlaceInDetails.Location();
					placeDetails.result.geometry.location.lat = currentPlace.geometry.location.lat;
					placeDetails.result.geometry.location.lng = currentPlace.geometry.location.lng;
					showDetails();
				}
			}
			else {
				// With no list position, the next-menu-location string is passed to the task as
				// the reference for the details request.
				String menuLocation = nextMenuLocation;
				// loading details for the next menu location
				new LoadDetailsTask().execute(new String[]{menuLocation});
			}
			// Reads placeDetails at click time, so it sees whichever details were last loaded;
			// PhotoActivity opens only when those details list photos.
			detailImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (placeDetails.result.photos!=null) {
						Intent i = new Intent(
								getApplicationContext(),
								PhotoActivity.class);
						i.putExtra("place_details", placeDetails);
						i.putExtra("com.cynoria.guru.POSITION", position);
						startActivity(i);
					}
				}
			});
			
			// Forwards the current action, details, list, position and image to
			// MoreDetailActivity.
			moreButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// launch MoreDetails
					Intent i = new Intent(
							getApplicationContext(),
							com.cynoria.guru.MoreDetailActivity.class);
					i.putExtra("com.cynoria.guru.NEXT_ACTION", Action);
					i.putExtra("place_details", placeDetails);
					i.putExtra("near_places", placesList);
					i.putExtra("com.cynoria.guru.POSITION", position);
					i.putExtra("com.cynoria.guru.IMAGE",ImageLocation);
					startActivity(i);
				}
			});
			
			callButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// open the dialler with the phone number

					Uri number = Uri
							.parse("tel:" + phoneNumber);
					Intent dial = new Intent(
							Intent.ACTION_DIAL, number);

					// queryIntentActivities checks that some installed app handles the intent.
					// When none does, the click does nothing instead of throwing
					// ActivityNotFoundException.
					boolean isIntentSafe = getPackageManager()
							.queryIntentActivities(dial, 0)
							.size() > 0;
					if (isIntentSafe) {
						startActivity(dial);
					}

				}
			});
			
			routeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// show the route from the user's location to the place

					Uri routeMap = Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
							appState.useLocation.getLatitude(), appState.useLocation.getLongitude(), latitude, longitude));
 
					Intent displayRoute = new Intent(
							Intent.ACTION_VIEW, routeMap);

					boolean isIntentSafe = getPackageManager()
							.queryIntentActivities(displayRoute, 0)
							.size() > 0;
					if (isIntentSafe) {
						startActivity(displayRoute);
					}

				}
			});
			
			websiteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The website opens inside WebActivity with action "url", websiteUrl as both
					// location and label, and the literal place name "none".
					Intent i = new Intent(getApplicationContext(), WebActivity.class);
					i.putExtra("com.cynoria.guru.NEXTMENULOCATION", websiteUrl);
					i.putExtra("com.cynoria.guru.PLACE_NAME", "none");		
					i.putExtra("com.cynoria.guru.NEXT_ACTION", "url");
					i.putExtra("com.cynoria.guru.LIST_LABEL", websiteUrl);
					startActivity(i);
				}
			});
			
			googlePlacesButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// open the Google Places page for this place

					Uri googlePlaces = Uri
							.parse(placeUrl);
					Intent goGP = new Intent(
							Intent.ACTION_VIEW, googlePlaces);

					boolean isIntentSafe = getPackageManager()
							.queryIntentActivities(goGP, 0)
							.size() > 0;
					if (isIntentSafe) {
						startActivity(goGP);
					}

				}
			});
		}
	}
	
	/**
	 * On every resume, an interstitial is shown only when the application says one is due and it
	 * has finished loading. The counter is reset only after showing it, so a not-yet-loaded ad is
	 * tried again on the next resume.
	 */
	@Override
    protected void onResume() {
        super.onResume();
		// determine if an interstitial has to be shown and is ready
		if (appState.shouldShowAd()) {
			if (appState.interstitial!=null) {
			    if (appState.interstitial.isLoaded()) {
				    appState.interstitial.show(); 
				    appState.resetAdCount();
		 	    }
			}
		}
	}

	/**
	 * A fling counts only with vertical drift of at most 200 px, horizontal speed of at least 500
	 * px/s and horizontal travel of at least 250 px. Example: x moving from 800 to 400 (diff 400),
	 * velocityX -900 and 50 px of vertical drift passes, and the negative velocity makes it
	 * right-to-left, which opens position + 1.
	 */
	@Override
    public boolean onFling(MotionEvent event1, MotionEvent event2,
            float velocityX, float velocityY) {
        boolean result = false;
        final int SWIPE_MIN_DISTANCE = 250;
        final int SWIPE_MAX_OFF_PATH = 200;
        final int SWIPE_THRESHOLD_VELOCITY = 500;
        boolean fromRight= false;
        float diffAbs = Math.abs(event1.getY() - event2.getY());
        float diff = event1.getX() - event2.getX();

        // The direction comes from the sign of the velocity, not from diff.
        if (velocityX<0) {
        	fromRight = true;
        }

        if (diffAbs > SWIPE_MAX_OFF_PATH || Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY
        		|| Math.abs(diff) < SWIPE_MIN_DISTANCE)
        {
            return result;
        }  
        // right to left swipe
        else if(fromRight)
        {
        	// At the last index nothing is started and false is returned. position is changed on
        	// this instance before the next screen starts.
        	if (position < placesList.results.size()-1) {
        		position++;
        		// Routing by action: "magdetail" goes to AdvertActivity; the five guru, detail and
        		// none actions go to GuruDetailsActivity along with the entry's next menu
        		// location; any other action goes to a new DetailsActivity.
        		if (placesList.results.get(position).action.equals("magdetail")) {
        			Intent i = new Intent(
							getApplicationContext(),
							AdvertActivity.class);
					i.putExtra("com.cynoria.guru.NEXT_ACTION", placesList.results.get(position).action);
					i.putExtra("com.cynoria.guru.POSITION", position);
					i.putExtra("com.cynoria.guru.IMAGE",ImageLocation);
					i.putExtra("near_places", placesList);
					startActivity(i);
        		}
        		else { 
        			if (placesList.results.get(position).action.equals("gurupage") ||
        				placesList.results.get(position).action.equals("gurupagedetail") || 
        				placesList.results.get(position).action.equals("detail") || 
        				placesList.results.get(position).action.equals("gurudetail") ||
        				placesList.results.get(position).action.equals("none")) { 
        					
        				Intent i = new Intent(getApplicationContext(), GuruDetailsActivity.class);
        				i.putExtra("com.cynoria.guru.NEXT_ACTION", placesList.results.get(position).action);
        				i.putExtra("com.cynoria.guru.NEXTMENULOCATION",placesList.results.get(position).next_menu_location);
        				i.putExtra("com.cynoria.guru.POSITION", position);
        				i.putExtra("near_places", placesList);
        				// With CLEAR_TOP, an instance of the target already in the back stack has
        				// the activities above it finished and receives this intent, so repeated
        				// swipes don't keep stacking screens of that type.
        				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        			startActivity(i);
        			}
        			else
        			{
		   				Intent i = new Intent(getApplicationContext(), DetailsActivity.class);
		   				i.putExtra("com.cynoria.guru.NEXT_ACTION", placesList.results.get(position).action);
		   				i.putExtra("com.cynoria.guru.POSITION", position);
		   				i.putExtra("near_places", placesList);
		   				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   				startActivity(i);
        			}
        		}
                result = true;
            }
        }
        // from left to right
        else
        {
        	// The mirror of the branch above: at index 0 nothing happens, otherwise position - 1
        	// is opened with the same routing.
        	if (position >0) {
        		position--;
        		if (placesList.results.get(position).action.equals("magdetail")) {
        			Intent i = new Intent(
							getApplicationContext(),
							AdvertActivity.class);
					i.putExtra("com.cynoria.guru.NEXT_ACTION", placesList.results.get(position).action);
					i.putExtra("com.cynoria.guru.POSITION", position);
					i.putExtra("com.cynoria.guru.IMAGE",ImageLocation);
					i.putExtra("near_places", placesList);
					startActivity(i);
        		}
        		else { 
        			if (placesList.results.get(position).action.equals("gurupage") ||
        				placesList.results.get(position).action.equals("gurupagedetail") || 
        				placesList.results.get(position).action.equals("detail") || 
        				placesList.results.get(position).action.equals("gurudetail") ||
        				placesList.results.get(position).action.equals("none")) { 
        					
        				Intent i = new Intent(getApplicationContext(), GuruDetailsActivity.class);
        				i.putExtra("com.cynoria.guru.NEXT_ACTION", placesList.results.get(position).action);
        				i.putExtra("com.cynoria.guru.NEXTMENULOCATION",placesList.results.get(position).next_menu_location);
        				i.putExtra("com.cynoria.guru.POSITION", position);
        				i.putExtra("near_places", placesList);
        				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        			startActivity(i);
        			}
        			else
        			{
		   				Intent i = new Intent(getApplicationContext(), DetailsActivity.class);
		   				i.putExtra("com.cynoria.guru.NEXT_ACTION", placesList.results.get(position).action);
		   				i.putExtra("com.cynoria.guru.POSITION", position);
		   				i.putExtra("near_places", placesList);
		   				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   				startActivity(i);
        			}
        		}
                result = true;
             }
    	 }
        return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent mEvent) {
		super.onTouchEvent(mEvent);
		// The activity's own handling runs first, but only the gesture detector's verdict is
		// returned.
		return gestureDetector.onTouchEvent(mEvent);
	}
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each event goes to the view hierarchy first, so buttons still get their clicks, and is
        // then also fed to the gesture detector, so flings that start over child views are seen.
        // The value returned is the detector's, not the children's.
        super.dispatchTouchEvent(ev);
        //Pass the touch screen motion event down to those children
        return onTouchEvent(ev);
    }

	/**
	 * This callback and the seven below it only log under the "Gestures" tag; onFling is the only
	 * gesture callback that changes state.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		Log.d("Gestures","onDown: " + e.toString());
		return true;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
		Log.d("Gestures","onLongPress: " + e.toString());
		
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		 Log.d("Gestures", "onScroll: " + e1.toString()+e2.toString());
		return true;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
		Log.d("Gestures","onShowPress: " + e.toString());
		
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Log.d("Gestures","onSingleTapUp: " + e.toString());
		return true;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		Log.d("Gestures","onDoubleTap: " + e.toString());
		return true;
	}
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		Log.d("Gestures","onDoubleTapEvent: " + e.toString());
		return true;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		Log.d("Gestures","onSingleTapConfirmed: " + e.toString());
		return true;
	}

	/**
	 * The map is fetched from the "detailmap" fragment only once. getMap can return null when the
	 * map is not available, and then no markers are drawn. clear() stops repeated showDetails
	 * calls from stacking markers.
	 */
	private void setupMap(int iconId) {

		if (map == null) {
			map = ((MapFragment) getFragmentManager().findFragmentById(R.id.detailmap))
					.getMap(); 
		}
 
		if (map!=null) {
			map.clear();

			addMapMarkers(iconId);
		}

	}

	/**
	 * Adds one marker at the user's location or search point, titled with the geocoded address,
	 * and one at the place with the numbered icon. The camera fit waits for the first global
	 * layout because newLatLngBounds needs the map view's size.
	 */
	private void addMapMarkers(int iconId) {
		// Add the user position icon to the bounds so that the screen can be
		// scaled to allow all of the markers and numbers to appear

		boundsBuilder = LatLngBounds.builder();
		if (placeDetails.result != null) {
			latitude = placeDetails.result.geometry.location.lat;
			longitude = placeDetails.result.geometry.location.lng;
			LatLng latLng = new LatLng(latitude, longitude);
			// Calculate the bounds of the map so that the screen can be scaled
			// to allow all of the markers and numbers to appear

			LatLng userPosition = new LatLng(appState.useLocation.getLatitude(), appState.useLocation.getLongitude());
			
			// Both points go into the bounds, so the camera frames the user and the place
			// together.
			boundsBuilder = boundsBuilder.include(latLng);
			boundsBuilder = boundsBuilder.include(userPosition);

			LatLng position = new LatLng(latitude, longitude);

			map.addMarker(new MarkerOptions()
					.position(
							new LatLng(appState.useLocation.getLatitude(), appState.useLocation.getLongitude()))
					.title("Your location or search point")
					.snippet(appState.geoDetails.formatted_address));
			map.addMarker(new MarkerOptions()
					.position(position)
					.title(placeDetails.result.name)
					.snippet(placeDetails.result.formatted_address)
					.icon(BitmapDescriptorFactory
							.fromResource(iconId)));
 
		}

		// The map fragment's view serves only to wait for layout; if it is null or its observer is
		// no longer alive, the camera is left where it was.
		final View mapView = getFragmentManager().findFragmentById(R.id.detailmap).getView();
		if (mapView != null 
		        && mapView.getViewTreeObserver().isAlive()) { 
		    mapView.getViewTreeObserver().addOnGlobalLayoutListener(
		        new ViewTreeObserver.OnGlobalLayoutListener() {
		          @Override
		          public void onGlobalLayout() {
		          LatLngBounds bounds = boundsBuilder.build();
		          // The listener removes itself, so the camera moves once per call rather than on
		          // every later layout pass.
		          mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		          // 50 is the padding in pixels kept around the two markers.
		          map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
		        }
		      });
		    }
		
	}
		
	/**
	 * Renders placeDetails into the views and sets the fields the listeners read. It needs
	 * placeDetails.result with geometry set and appState.useLocation available, and it ends by
	 * drawing the map.
	 */
	void showDetails() {
		HashMap<String, String> listImages = appState.getListImages();
		ImageView detailImage = (ImageView) findViewById(R.id.detail_image);
		TextView detailName  = (TextView) findViewById(R.id.detail_name);
		TextView detailCount  = (TextView) findViewById(R.id.detail_count);
		TextView detailAddress = (TextView) findViewById(R.id.formatted_address);
		TextView detailOpennow = (TextView) findViewById(R.id.detail_opennow);
		TextView detailRating = (TextView) findViewById(R.id.detail_rating);
		TextView detailDistance  = (TextView) findViewById(R.id.detail_distance);
		TextView detailPhone  = (TextView) findViewById(R.id.phone);
		TextView detailType  = (TextView) findViewById(R.id.detail_types);
		TextView detailDays  = (TextView) findViewById(R.id.days);
		TextView detailOpening  = (TextView) findViewById(R.id.opening_times);
		TextView reviewPriceLevel  = (TextView) findViewById(R.id.review_summary);
		TextView shortDescription = (TextView) findViewById(R.id.short_description);
		TextView longDescription = (TextView) findViewById(R.id.guru_long_description);
		
		String typesString = "";	
		String openingTimeString = "";
		String daysOfTheWeek = "";
		String priceLevel = "";
		String reviewString = "";
		String longDescriptionString = "";
		String shortDescriptionString = "";

		String photoReference = "";
				
		// Social links and descriptions from the list entry override the details only where the
		// entry has them, so fetched values survive when the list holds none.
		if (position!=-1) {
			Place aPlace = placesList.results.get(position);
			if (aPlace!=null) {
				if (aPlace.twitter_link!=null) {
					placeDetails.result.twitter_link = aPlace.twitter_link;
				}
				if (aPlace.facebook_link!=null) {
					placeDetails.result.facebook_link = aPlace.facebook_link;
				}
				if (aPlace.foursquare_link!=null) {
					placeDetails.result.foursquare_link = aPlace.foursquare_link;
				}
				if (aPlace.menu_link!=null) {
					placeDetails.result.menu_link = aPlace.menu_link;
				}
				if (aPlace.email!=null) {
					placeDetails.result.email = aPlace.email;
				}
				if (aPlace.short_description!=null) {
					placeDetails.result.short_description = aPlace.short_description;
				}
				if (aPlace.long_description!=null) {
					placeDetails.result.long_description = aPlace.long_description;
				}			
			}
		}
		
		placeName = placeDetails.result.name;
		placeAddress = placeDetails.result.formatted_address;
		displayPhone = placeDetails.result.formatted_phone_number;
		internationalPhone = placeDetails.result.international_phone_number;
		// Without a phone number in the details, use the one from the list entry
		if (placeDetails.result.formatted_phone_number==null && position!=-1) {
			displayPhone = placesList.results.get(position).formatted_phone_number;
		}
		
		// Prefer the international number for dialling
		if (internationalPhone==null) {
			phoneNumber = displayPhone;
		}
		else {
			phoneNumber = internationalPhone;
		}

		// Placeholders are applied after phoneNumber is chosen, so they are shown but never
		// dialled.
		if (placeName==null) {
			placeName = "Not present";
		}
		if (placeAddress==null) {
			placeAddress = "Not present";
		}
		if (displayPhone==null) {
			displayPhone = "No Number";
		}
		
		// store a track for google analytics
		// Get tracker.
		Tracker t = ((MyGuruApplication) getApplication()).getTracker(
		    MyGuruApplication.TrackerName.APP_TRACKER);
		// Set screen name.
		// Where path is a String representing the screen name.
		t.setScreenName("a.Details." + placeName);
		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());
		// distanceBetween writes the distance in metres to results[0], and bearings to the next
		// slots when the array is long enough.
		float results[] = new float[10];

		// Get the image for the place
		photoCount = 0;
		
		// Default image: the list entry's photo URI, or the IMAGE extra when there is no position.
		if (position!=-1) {
			photoReference = placesList.results.get(position).photoUri;
		}
		// Without a list position, use the image passed in
		else {
			
			photoReference = ImageLocation;
		}
	
		// Ensure the image is added to the list of images so it can be pulled up later
		if (position!=-1 && (placesList.results.get(position).action.equals("googledetail")
				|| placesList.results.get(position).action.equals("googlepagedetail")
				|| placesList.results.get(position).action.equals("magdetail"))) {
			if (listImages.containsKey(placeDetails.result.id)) {
				listImages.remove(placeDetails.result.id);
				}
			
			listImages.put(placeDetails.result.id, placesList.results.get(position).photoUri);	

		}
		else if (placeDetails.result.photos != null) {
			// Only the first photo is used; the loop breaks after building a Places photo URL at a
			// maximum width of 300.
			Iterator iter = placeDetails.result.photos.iterator();
			while (iter.hasNext()) {
				PlaceInDetails.Photo photo = (PlaceInDetails.Photo) iter.next();
				String photoName = "https://maps.googleapis.com/maps/api/place/photo?maxwidth=300&photoreference=" + photo.photo_reference;
				photoReference = photoName;
				photoReference += "&sensor=true&key=YOUR_API_KEY";
				break;			
			}
			// We already have an image for this place, so remove the entry using 
			// the place id and add a new one with the updated image
			if (listImages.containsKey(placeDetails.result.id)) {
				listImages.remove(placeDetails.result.id);
			}
			
			listImages.put(placeDetails.result.id, photoReference);	
		}
		// If we already have details for this place, retrieve the image this 
		// user wants to use from our list of images using place id
		else if (listImages.containsKey(placeDetails.result.id)) {
			photoReference = listImages.get(placeDetails.result.id);
		}

		// Put a link to the Google Places details for this location
		if (placeDetails.result.url != null) {
			placeUrl = placeDetails.result.url;
			googlePlacesButton.setClickable(true);
			googlePlacesButton.setEnabled(true);
		}
		else {
			googlePlacesButton.setClickable(false);
			googlePlacesButton.setEnabled(false);
		}
		// Website address for this location if available
		if (placeDetails.result.website == null) {
			if (placeDetails.result.url!=null) {
				placeDetails.result.website = placeDetails.result.url;
			}
		}
		if (placeDetails.result.website != null) {
			websiteUrl = placeDetails.result.website;
			websiteButton.setClickable(true);
			websiteButton.setEnabled(true);
		}
		else {
			websiteButton.setClickable(false);
			websiteButton.setEnabled(false);
		}
		latitude = placeDetails.result.geometry.location.lat;
		longitude = placeDetails.result.geometry.location.lng;
		Location.distanceBetween(appState.useLocation.getLatitude(), appState.useLocation.getLongitude(), latitude, longitude, results);
		// distanceUnit 1 means miles: metres / 1000 / 1.61. Example: 3220 m gives 3.22 km, shown
		// as "2.00 miles"; any other unit shows "3.22 km".
		if (appState.preferences.distanceUnit == 1) {		
			distanceText = String
				.format("%.2f", (results[0] / 1000 / 1.61f)) + " miles";
		}
		else {
			distanceText = String
					.format("%.2f", (results[0] / 1000)) + " km";
		}

		String openNow = "";
		
		// Boolean.TRUE.equals treats a null open_now as not open, so closed and unknown both leave
		// the text empty.
		if (placeDetails.result.opening_hours != null
				&& Boolean.TRUE.equals(placeDetails.result.opening_hours.open_now)) {
			openNow = "Open";
		}
		// Describe the rating, or why there is none
		String ratingString = "";
		// A rating of 0 counts as unrated, and the wording then depends on whether reviews exist.
		// Example: 4.25 shows "Rated: 4.25".
		if (placeDetails.result.rating != 0) {
			ratingString = "Rated: "
					+ String.format("%2.2f",
							placeDetails.result.rating);
		} else if (placeDetails.result.reviews==null) {
			ratingString = "Not yet rated";
		}
		else {
			ratingString = "No rating";
		}
		// The call button is enabled only when there is a number to dial.
		if (phoneNumber==null || phoneNumber.equals("")) {
			displayPhone = "No Number";
			callButton.setClickable(false);
			callButton.setEnabled(false);
		}
		else {
			if (displayPhone == null) {
				displayPhone = "No number supplied";
			}
			// Only enable phone if phone number is available
			callButton.setClickable(true);
			callButton.setEnabled(true);
		}
		
		typeCount = 0;
		
		// Types are joined with ", ", skipping "establishment" and "point_of_interest". Each type
		// is looked up as a string resource of the same name, and a missing resource adds " " but
		// still counts. Example: ["cafe","establishment","food"] gives the cafe and food texts
		// joined by a comma, and typeCount ends at 2.
		if (placeDetails.result.types!=null) {
			typesString = "";
			Iterator iter = placeDetails.result.types.iterator();
			while (iter.hasNext()) {
				String type = (String) iter.next();

				// Ignore the establishment and point of interest types
				if (!type.equals("establishment") && !type.equals("point_of_interest")) {
					if (typeCount != 0) {
						typesString = typesString + ", ";
					}
					typeCount++;

					// Find the appropriate resource text for the type field

					stringResId = getResources().getIdentifier(type, "string", getPackageName());
					if (stringResId > 0) {
						typeName = getResources()
								.getString(stringResId);
					}
					else {
						typeName = " ";
					}
					typesString += typeName;
				}
			}
		}
		else {
			typesString = "Unclassified";
		}
		
	   	// Both opening-time views start hidden and are shown only when hours are available.
	   	detailDays.setVisibility(View.GONE);
	   	detailOpening.setVisibility(View.GONE);

		if (placeDetails.result.opening_hours!=null) {
			 if (placeDetails.result.opening_hours.weekday_text!=null) {
				 // The long description is made visible here, but the description step below may
				 // hide it again.
				 longDescription.setVisibility(View.VISIBLE);
				 detailOpening.setVisibility(View.VISIBLE);

				// The weekday lines, which name their own days, fill the opening-times view.
				Iterator iter = placeDetails.result.opening_hours.weekday_text.iterator();
				while (iter.hasNext()) {
					String text = (String) iter.next();
					openingTimeString += text + "<br/>";
				}
			}
			else if (placeDetails.result.opening_hours.periods!=null){
				// Periods are formatted by PlacesOpeningTimes. A null result shows "Closed" while
				// both views stay hidden; otherwise the day0 to day6 labels fill the days column
				// next to the formatted times, one line each.
				openingTimeString = PlacesOpeningTimes.Format(placeDetails.result.opening_hours);
				
				if (openingTimeString==null) {
					openingTimeString = "Closed";
				}
				else {
				   	detailDays.setVisibility(View.VISIBLE);
				   	detailOpening.setVisibility(View.VISIBLE);

				   	daysOfTheWeek = getResources().getString(R.string.day0) + "<br/>";
					daysOfTheWeek += getResources().getString(R.string.day1) + "<br/>"; 
					daysOfTheWeek += getResources().getString(R.string.day2) + "<br/>";
					daysOfTheWeek += getResources().getString(R.string.day3) + "<br/>";
					daysOfTheWeek += getResources().getString(R.string.day4) + "<br/>";
					daysOfTheWeek += getResources().getString(R.string.day5) + "<br/>";
					daysOfTheWeek += getResources().getString(R.string.day6) + "<br/>";
				}
			}
		}
											
		// The image loader fetches photoReference in the background and sets it on the view when
		// it arrives.
		imageLoader.displayImage(photoReference,
				detailImage);

		// price_level values 1 to 4 map to resource strings; 0 and any other value leave the price
		// blank. Example: rating 4.5, 120 reviews and level 2 give "Rated: 4.50 (120 reviews)" in
		// bold label form followed by the moderate text.
		if (placeDetails.result.rating != 0) {	
			reviewPriceLevel.setVisibility(View.VISIBLE);
			switch (placeDetails.result.price_level) {
			case 1:
				priceLevel = getResources().getString(R.string.inexpensive);
			break;
			case 2:
				priceLevel = getResources().getString(R.string.moderate);
			break;
			case 3:
				priceLevel = getResources().getString(R.string.expensive);
				break;
			case 4:
				priceLevel = getResources().getString(R.string.veryexpensive);
				break;

			// The price is undefined so leave the field blank
			case 0:
				priceLevel = "";
				break;
			default:
				priceLevel = "";
				break;
			}
			 reviewString = "<b>Rated: </b>"
					+ String.format("%2.2f (%d reviews)   ",
							placeDetails.result.rating, placeDetails.result.user_ratings_total) + priceLevel;
		}
		else {
			reviewPriceLevel.setVisibility(View.GONE);
		}
		
		// Descriptions appear only for googledetail and googlepagedetail entries. Each "^" becomes
		// an apostrophe and each "#" a pound sign, and each line ends with <br/>. Pattern.quote is
		// needed because "^" is a regex anchor. When the action matches but there is no text, the
		// view keeps its layout visibility.
		if (position!=-1 && (placesList.results.get(position).action.equals("googledetail")
			|| placesList.results.get(position).action.equals("googlepagedetail"))) {
			if (placeDetails.result.long_description!=null) {
				longDescription.setVisibility(View.VISIBLE);
				Iterator iter = placeDetails.result.long_description.iterator();
				while (iter.hasNext()) {
					String text = (String) iter.next();
					text = text.replaceAll(Pattern.quote("^"), "'");
					text = text.replaceAll("#", "\u00a3");
					longDescriptionString += text + "<br/>";
				}
				longDescription.setText(Html.fromHtml(longDescriptionString));
			}
		}
		else {
			longDescription.setVisibility(View.GONE);		
		}

		if (position!=-1 && (placesList.results.get(position).action.equals("googledetail")
			|| placesList.results.get(position).action.equals("googlepagedetail"))) {
			if (placeDetails.result.short_description!=null) {
				shortDescription.setVisibility(View.VISIBLE);
				shortDescriptionString = placeDetails.result.short_description;
				shortDescriptionString = shortDescriptionString.replaceAll(Pattern.quote("^"), "'");
				shortDescriptionString = shortDescriptionString.replaceAll("#", "\u00a3");

				
				shortDescription.setText(Html.fromHtml(shortDescriptionString));
			}
		}
		else {
			shortDescription.setVisibility(View.GONE);	
		}
		
		// Html.fromHtml renders the <b> and <br/> tags and any entities held in these strings.
		detailName.setText(Html.fromHtml(placeName));
		if (position!=-1) {
			// order is zero-based and is shown one-based, so order 0 displays "1".
			detailCount.setText(Integer.toString(placesList.results.get(position).order + 1));
		}
		else {
			detailCount.setText(Integer.toString(1));
		}
		detailAddress.setText(Html.fromHtml(placeAddress));
		detailOpennow.setText(Html.fromHtml(openNow));
		detailRating.setText(Html.fromHtml(ratingString));
		detailDistance.setText(Html.fromHtml(distanceText));
		detailPhone.setText(Html.fromHtml(displayPhone));
		detailDays.setText(Html.fromHtml(daysOfTheWeek));
		detailOpening.setText(Html.fromHtml(openingTimeString));
		detailType.setText(Html.fromHtml("<b>" + typesString + "</b>"));
		reviewPriceLevel.setText(Html.fromHtml(reviewString));
		// Sets the short description again; when the branch above did not run, this writes an
		// empty string.
		shortDescription.setText(Html.fromHtml(shortDescriptionString));

		actionBar.setTitle("  " + placeName);
		int mapNumber;
		if (position!=-1) {
			// MAP_NUMBERS_ID is indexed by order + 1 and LETTER_STRINGS by order + 26. Both arrays
			// must be long enough for the largest order in the list.
			mapNumber = Constants.MAP_NUMBERS_ID[ placesList.results.get(position).order + 1];
		}
		else {
			// Index 1 here, and 26 below, are the entries that order 0 would select.
			mapNumber = Constants.MAP_NUMBERS_ID[ 1];
		}
		// The icon, letter and order are stored on placeDetails, which is handed to
		// MoreDetailActivity and PhotoActivity in their intents.
		placeDetails.iconMap = mapNumber;
		String lettersId;
		if (position!=-1) {
			lettersId = Constants.LETTER_STRINGS[ placesList.results.get(position).order + 26];
		}
		else {
			lettersId = Constants.LETTER_STRINGS[ 26];

		}
		placeDetails.letterId = lettersId;
		if (position!=-1) {
			placeDetails.googlePlace = placesList.results.get(position).order;
		}
		else {
			placeDetails.googlePlace = 1;
		}
		// The map comes last, so latitude and longitude are already set from the details.
		setupMap(mapNumber);
	}

	/**
	 * Background Async Task to load the place details
	 * */
	class LoadDetailsTask extends AsyncTask {
		/**
		 * Reset on each result; when it stays false, the screen is left after the alert.
		 */
		boolean succeeded = false;

		protected Object doInBackground(Object[] args) {
			// The background step runs off the UI thread; onPostExecute then runs on the UI thread
			// with whatever it returned.
			return fetchDetails((String[]) args);
		}

		protected void onPostExecute(Object result) {
			handleResult((String) result);
		}

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog cannot be cancelled, so it blocks the screen until handleResult dismisses
			// it.
			progressDialog = new ProgressDialog(DetailsActivity.this);
			progressDialog.setMessage("Loading profile ...");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		/**
		 * getting the details for the place reference
		 * */
		protected String fetchDetails(String... args) {
			// This is either a place reference from the list or the next-menu-location string from
			// onCreate.
			String reference = args[0];

			// creating Places class object
			googlePlaces = new GooglePlaces();
			// Gets the details for the place corresponding to the reference,
			// which is passed in
			try {
				// Get Place information for a single place
				placeDetails = googlePlaces.getPlaceDetails(reference);
			} catch (Exception e) {
				// On failure placeDetails keeps its earlier value, which may be null, and
				// handleResult then shows the Internet error alert. The method returns null in
				// every case; its result is passed along but not used.
				e.printStackTrace();
			}
			return null;
		}

		protected void handleResult(String result) {
			// Dismisses the dialog first, then posts the checks below to run on the UI thread.
			progressDialog.dismiss();
			DetailsActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					succeeded = false;
					if (placeDetails != null) {
						String status = placeDetails.status;
						// check if response status is OK
						if (status.equals("OK")) {
							if (placeDetails.result != null) {
								// Use the place id as the id and reference
								placeDetails.result.id = placeDetails.result.place_id;
								placeDetails.result.reference = placeDetails.result.place_id;
								// successfully retrieved place details
								showDetails();
								appState.getDetails().put(
										placeDetails.result.id, placeDetails);
								succeeded = true;
							} else {
								// no results
								alertDialogManager.showAlertDialog(
										DetailsActivity.this,
										"Details Request",
										"Sorry no details found.",
										false);
							}
						} else if (status.equals("ZERO_RESULTS")) {
							// no result found
							alertDialogManager
									.showAlertDialog(
											DetailsActivity.this,
											"Details Request",
											"Sorry no details found.",
											false);
						} else {
							// Show any status other than ZERO_RESULTS
							alertDialogManager.showAlertDialog(
									DetailsActivity.this,
									"Details Request",
									status, false);
						}
					} else if (placeDetails == null) { 
						alertDialogManager.showAlertDialog(DetailsActivity.this,
								"Details Request",
								"Sorry Internet error occurred.", false);
						}
					// Any outcome other than a rendered, cached result leaves the screen.
					if (!succeeded) {
						// Lets exit and go back the earlier activity
						DetailsActivity.this.onBackPressed();
					}
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up opens GridActivity with the application's home menu rather than finishing this
			// screen; other items get the default handling.
			Intent home = new Intent(getApplicationContext(),
					com.cynoria.guru.GridActivity.class);
			home.putExtra("com.cynoria.guru.NEXT_MENU",appState.homeMenu);
			startActivity(home);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
