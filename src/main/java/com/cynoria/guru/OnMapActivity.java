/*
 * Shows a Google map with a marker for the user's location or search point and markers for plot
 * points passed in the launching Intent, and opens a detail screen when a marker's info window is
 * tapped. onCreate reads the Intent extras, keeps the list named by NEXT_ACTION, and fills
 * boundsBuilder either from the application's geocoded area (LOCATIONMAP) or from the user point
 * and every plot point. ensureMap obtains the map once, adds the markers and, after the first
 * layout, fits the camera to those bounds. MarkerInfoAdapter draws each info window and, while
 * doing so, sets selectedPosition to the matching point's mapOrder, which onInfoWindowClick then
 * uses to find the item in whichever list was received.
 */
package com.cynoria.guru;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;
import java.util.Iterator;

/*
 * This shows how to place a marker on a map.
 */
public class OnMapActivity extends Activity implements
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMarkerDragListener {
	
	
    /**
     * Log tag for the ad listener messages.
     */
    private static final String TAG = OnMapActivity.class.getSimpleName();

    /**
     * Must be filled in onCreate before setUpMap runs, because the global-layout callback there
     * builds the camera bounds from it.
     */
    LatLngBounds.Builder boundsBuilder;
	/**
	 * Parsed from the user_latitude and user_longitude string extras; the first marker goes here,
	 * and onMarkerClick compares marker positions with this pair to decide whether to bounce.
	 */
	double userLatitude;
	double userLongitude;
	/**
	 * Scratch values overwritten for each plot point in the loops; afterwards they hold only the
	 * last point visited.
	 */
	double pointLatitude;
	double pointLongitude;
	/**
	 * Chooses which list extra is read and which screen an info-window tap opens; compared against
	 * LISTMAP, SKMAP, TRAINMAP, BUSMAP, WIKIMAP and LOCATIONMAP.
	 */
	String nextAction;
	/**
	 * Used in the tracker screen name and the action bar title; in LOCATIONMAP it is replaced by
	 * the chosen area's name.
	 */
	String listLabel;
	/**
	 * Names the source list for LISTMAP taps (googlelist, adlist, gurulist, maglist); for a tap on
	 * an unmatched marker, a non-null value opens LocalityActivity.
	 */
	String from;
	/**
	 * Read by fillInfoView only in its branch for markers whose category stays -1.
	 */
	String imageUrl;
	/**
	 * Null in LOCATIONMAP, in which case only the user marker is drawn.
	 */
	ListMap mapPlaces;
	/**
	 * Only the list matching nextAction is read from the Intent; the others stay null and guard
	 * their branches in onInfoWindowClick.
	 */
	PlacesList nearPlaces = null;
	SKeventsList musicEvents = null;
	TrainStationList trainStations = null;
	BusStopList busStops = null;
	GeoNames geoNames = null;
	private TextView dragStatusView;
	ActionBar actionBar;
	Button normalButton;
	Button hybridButton;
	Button satelliteButton;
	Button terrainButton;
	/**
	 * Snippet of the user marker; falls back to the application's formatted address when the
	 * Intent has none.
	 */
	String searchPoint;
	ConnectionDetector connectionDetector;
	Boolean connected = false;
	AlertDialogManager alertDialogManager = new AlertDialogManager();
	protected MyGuruApplication appState;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * -1 means no plot point matched; fillInfoView rewrites it on every window draw and
	 * onInfoWindowClick reads it, so a window must be drawn before its click is handled.
	 */
	int selectedPosition = -1;
	HashMap<String, String> listImages;

/**
 * Stays null until the MapFragment yields a map; setUpMap runs only when ensureMap sees it go from
 * null to non-null, so markers are added once.
 */
private GoogleMap map;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		appState = ((MyGuruApplication)this.getApplication());
		// Runs on every creation of this activity, including recreation after a configuration
		// change.
		appState.incrementAdCount();
		listImages = appState.getListImages();
		
        connectionDetector = new ConnectionDetector(getApplicationContext());

        // Must come before any findViewById call, which looks up views in this layout.
        setContentView(R.layout.activity_on_map);
        
        // Ads load only when flavour.showsAds() returns true; otherwise the ad view is removed.
        adView = (AdView) this.findViewById(R.id.adMapView);
        if (flavour.showsAds()){
            // Look up the AdView as a resource and load a request.
            adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            
            adView.setAdListener(new AdListener() {
            	  @Override
            	  public void onAdLoaded() {
            	    // Code to be executed when an ad finishes loading.
            		  Log.d(TAG, "Ad Loaded ");
            	  }

            	  @Override
            	  public void onAdFailedToLoad(int errorCode) {
            	    // Code to be executed when an ad request fails.
            	    Log.d(TAG, "Ad failed to load ");
            	  }

            	  @Override
            	  public void onAdOpened() {
            	    // Code to be executed when an ad opens an overlay that
            	    // covers the screen.
            	  }

            	  @Override
            	  public void onAdLeftApplication() {
            	    // Code to be executed when the user has left the app.
            	  }

            	  @Override
            	  public void onAdClosed() {
            	    // Code to be executed when when the user is about to return
            	    // to the app after tapping on an ad.
            	  }
            	});

            }
        else {
            	// Hide the advert
                adView.setVisibility(View.INVISIBLE);
                // GONE, unlike INVISIBLE, also frees the view's space in the layout.
                adView.setVisibility(View.GONE);
            }
        
        connected = connectionDetector.isConnectingToInternet();
        if (!connected) {
        	Toast.makeText(getApplicationContext(), "Please connect to working Internet connection", Toast.LENGTH_LONG).show();
        	// onBackPressed normally finishes the activity; the else branch keeps the rest of
        	// setup, including the map, from running.
        	onBackPressed();
        }
        else {
	        actionBar = getActionBar();
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
	        
			
	        normalButton = (Button)findViewById(R.id.btn_show_normal);
	        hybridButton = (Button)findViewById(R.id.btn_show_hybrid);
	        satelliteButton = (Button)findViewById(R.id.btn_show_satellite);
	        terrainButton = (Button)findViewById(R.id.btn_show_terrain);
			
			Intent i = getIntent();
	        // Receiving the Data
	        String userLatitude1 = i.getStringExtra("user_latitude");
			String userLongitude1 = i.getStringExtra("user_longitude");
			nextAction = i.getStringExtra("com.cynoria.guru.NEXT_ACTION");
			listLabel = i.getStringExtra("com.cynoria.guru.LIST_LABEL");
			from = i.getStringExtra("com.cynoria.guru.FROM");
			imageUrl = i.getStringExtra("com.cynoria.guru.IMAGE");
			searchPoint = i.getStringExtra("com.cynoria.guru.SEARCH_POINT");
			
			// Fallback when the Intent carries no search point.
			if(searchPoint == null) {   // try our applicationdata
				searchPoint = appState.geoDetails.formatted_address;
			}
			
			// Set tracker screen name
	        Tracker t = ((MyGuruApplication) this.getApplication()).getTracker(MyGuruApplication.TrackerName.APP_TRACKER);
			// Uses the label from the Intent, before LOCATIONMAP replaces it; for example a label
			// of Cafes gives the screen name a.Map.Cafes.
			t.setScreenName("a.Map." + listLabel);
			t.send(new HitBuilders.ScreenViewBuilder().build());
	        
	        // Both coordinate extras must be present and numeric: parseDouble throws on null or
	        // malformed text.
	        userLatitude = Double.parseDouble(userLatitude1);
	        userLongitude = Double.parseDouble(userLongitude1);
	        
	        // nextAction must be non-null, since equals is called on it; LOCATIONMAP reads none of
	        // these five lists.
	        if (nextAction.equals("LISTMAP")) {	
				nearPlaces = (PlacesList) i.getSerializableExtra("near_places");
			}
			else if (nextAction.equals("SKMAP")) {	
				musicEvents = (SKeventsList) i.getSerializableExtra("music_events");
			}
			else if (nextAction.equals("TRAINMAP")) {	
				trainStations = (TrainStationList) i.getSerializableExtra("station_places");
			}
			else if (nextAction.equals("BUSMAP")) {	
				busStops = (BusStopList) i.getSerializableExtra("bus_stops");
			}
			else if (nextAction.equals("WIKIMAP")) {	
				geoNames = (GeoNames) i.getSerializableExtra("geonames");
			}
			
			// Picks the finest area the geocoding found, in the order post code, locality,
			// political, postal town, admin level 3, 2, 1, then country, and uses its corners and
			// name.
			if (nextAction.equals("LOCATIONMAP")){ //  get user's location, if available
				mapPlaces = null;
				boundsBuilder = LatLngBounds.builder();
				LatLng point1; 
				LatLng point2;
				if(appState.geoDetails.PostCode.found) {
					point1 = new LatLng(appState.geoDetails.PostCode.bounds.northeast.lat,appState.geoDetails.PostCode.bounds.northeast.lng);
					point2 = new LatLng(appState.geoDetails.PostCode.bounds.southwest.lat,appState.geoDetails.PostCode.bounds.southwest.lng);
					listLabel = appState.geoDetails.postal_code;
				}
				else if (appState.geoDetails.Locality.found) {
					point1 = new LatLng(appState.geoDetails.Locality.bounds.northeast.lat,appState.geoDetails.Locality.bounds.northeast.lng);
					point2 = new LatLng(appState.geoDetails.Locality.bounds.southwest.lat,appState.geoDetails.Locality.bounds.southwest.lng);
					listLabel = appState.geoDetails.locality;
				}
				else if (appState.geoDetails.Political.found) {
						point1 = new LatLng(appState.geoDetails.Political.bounds.northeast.lat,appState.geoDetails.Political.bounds.northeast.lng);
						point2 = new LatLng(appState.geoDetails.Political.bounds.southwest.lat,appState.geoDetails.Political.bounds.southwest.lng);
						listLabel = appState.geoDetails.political;
				}
				else if (appState.geoDetails.PostalTown.found) {
					point1 = new LatLng(appState.geoDetails.PostalTown.bounds.northeast.lat,appState.geoDetails.PostalTown.bounds.northeast.lng);
					point2 = new LatLng(appState.geoDetails.PostalTown.bounds.southwest.lat,appState.geoDetails.PostalTown.bounds.southwest.lng);
					listLabel = appState.geoDetails.postal_town;
				}
				else if (appState.geoDetails.Admin3.found) {
					point1 = new LatLng(appState.geoDetails.Admin3.bounds.northeast.lat,appState.geoDetails.Admin3.bounds.northeast.lng);
					point2 = new LatLng(appState.geoDetails.Admin3.bounds.southwest.lat,appState.geoDetails.Admin3.bounds.southwest.lng);
					listLabel = appState.geoDetails.administrative_area_level_3;
				}	
				else if (appState.geoDetails.Admin2.found) {
					point1 = new LatLng(appState.geoDetails.Admin2.bounds.northeast.lat,appState.geoDetails.Admin2.bounds.northeast.lng);
					point2 = new LatLng(appState.geoDetails.Admin2.bounds.southwest.lat,appState.geoDetails.Admin2.bounds.southwest.lng);
					listLabel = appState.geoDetails.administrative_area_level_2;
				}	
				else if (appState.geoDetails.Admin1.found) {
					point1 = new LatLng(appState.geoDetails.Admin1.bounds.northeast.lat,appState.geoDetails.Admin1.bounds.northeast.lng);
					point2 = new LatLng(appState.geoDetails.Admin1.bounds.southwest.lat,appState.geoDetails.Admin1.bounds.southwest.lng);
					listLabel = appState.geoDetails.administrative_area_level_1;
				}
				else if (appState.geoDetails.Country.found) {
					point1 = new LatLng(appState.geoDetails.Country.bounds.northeast.lat,appState.geoDetails.Country.bounds.northeast.lng);
					point2 = new LatLng(appState.geoDetails.Country.bounds.southwest.lat,appState.geoDetails.Country.bounds.southwest.lng);
					listLabel = appState.geoDetails.country;
				}
				else { // use default boundary of 5
					// GetBounds takes longitude before latitude, with 5.0 as its third argument;
					// the label falls back to the locality text.
					GeocodingDetails.Area newArea = GeocodingDetails.GetBounds(appState.useLocation.getLongitude(), appState.useLocation.getLatitude(), 5.0);
					point1 = new LatLng(newArea.bounds.northeast.lat,newArea.bounds.northeast.lng);
					point2 = new LatLng(newArea.bounds.southwest.lat,newArea.bounds.southwest.lng);
					listLabel = appState.geoDetails.locality;
				}
				// The bounds use appState.useLocation, not the Intent coordinates that setUpMap
				// uses for the user marker.
				LatLng startPosition = new LatLng(appState.useLocation.getLatitude(), appState.useLocation.getLongitude());
				// Including both corners and the location widens the box to cover all three; for
				// example corners (51.6, 0.2) and (51.4, -0.2) with location (51.7, 0.0) give
				// northeast (51.7, 0.2) and southwest (51.4, -0.2).
				boundsBuilder = boundsBuilder.include(point1);
				boundsBuilder = boundsBuilder.include(startPosition);
				boundsBuilder = boundsBuilder.include(point2);
				
			}
			else {
				// map_places must be present. The user's marker is always shown, so the user's
				// point is in the bounds even when items is null.
				mapPlaces = (ListMap) i.getSerializableExtra("map_places");
				boundsBuilder = LatLngBounds.builder();
				LatLng startPosition = new LatLng(userLatitude, userLongitude);
				boundsBuilder = boundsBuilder.include(startPosition);
				if(mapPlaces.items != null) {

					// Each point stretches the box; for example user (10, 20) with points (12, 18)
					// and (9, 25) gives southwest (9, 18) and northeast (12, 25).
					Iterator<PlotPoint> iterator = mapPlaces.items.iterator();
					while (iterator.hasNext()) {
						PlotPoint point = iterator.next();
						pointLatitude = point.latitude;
						pointLongitude = point.longitude;
						LatLng startPosition1 = new LatLng(pointLatitude, pointLongitude);
						boundsBuilder = boundsBuilder.include(startPosition1);
					}
				}				
			}
        
		// In LOCATIONMAP this shows the area name chosen above rather than the Intent's label.
		actionBar.setTitle( "  " + listLabel);
        		
		// Also called from onResume; the second call does nothing once a map is held.
		ensureMap();
		
		// The four buttons each switch the shared map's display type.
		normalButton.setOnClickListener(new View.OnClickListener() {
    
			public void onClick(View view)
			{
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
			});

		hybridButton.setOnClickListener(new View.OnClickListener() {
    
			public void onClick(View view)
			{
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			}
			});

		satelliteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}
		});

		terrainButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			}
		});
        
    }

	}

    @Override
    protected void onResume() {
        super.onResume();
        // Retries obtaining the map if it was not ready during onCreate.
        ensureMap();
    }
    

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    boolean menuSelection = false;

	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	// Starts the grid screen with the application's home menu; this activity is not
	    	// finished, so it stays on the back stack.
	    	Intent i = new Intent(getApplicationContext(), GridActivity.class);
	    	i.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);
			startActivity(i);
			menuSelection = true;
	        break;
	    default:
	    	menuSelection = super.onOptionsItemSelected(item);
	    	break;
	    }
	    return menuSelection;
	}

	/**
	 * Stores each new Marker in its PlotPoint, because fillInfoView finds the tapped point by
	 * comparing the marker against these stored references; the user marker is not added here.
	 */
	private void addPlaceMarkers() {
		if(mapPlaces != null){
			if(mapPlaces.items != null) {
				Iterator<PlotPoint> iterator = mapPlaces.items.iterator();
				while (iterator.hasNext()) {
					PlotPoint point = iterator.next();
		        pointLatitude = point.latitude;
		        pointLongitude = point.longitude;
		        LatLng startPosition = new LatLng(pointLatitude, pointLongitude);
				point.marker = map.addMarker(new MarkerOptions()
                .position(startPosition)
                .title(point.title)
                .snippet(point.snippet)
                .icon(BitmapDescriptorFactory
                        .fromResource(point.iconResource)));
				}
			}
		}	
    }
	/**
     * Ensures that a map is instantiated.
     */
    private void ensureMap() {
        if (this.map == null) {
            this.map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
                    .getMap();

            // Check whether we were successful in obtaining the map.
            if (this.map != null) {
                setUpMap();
            }
        }
    }
    
    /**
     * Sets up the map with the starting marker, and camera position.
     */
    private void setUpMap() {

				LatLng startPosition = new LatLng(userLatitude, userLongitude);
				
        // Added before the plot markers; it has no PlotPoint, so fillInfoView leaves
        // selectedPosition at -1 for it.
        map.addMarker(new MarkerOptions()
                .position(startPosition)
                .title("Your location or search point")
                .snippet(searchPoint));

				addPlaceMarkers();

        MarkerInfoAdapter adapter = 
        	      new MarkerInfoAdapter();
        map.setInfoWindowAdapter(adapter);
        
        // Set listeners for marker events.  See the bottom of this class for their behavior.
        map.setOnMarkerClickListener(this);
        // This activity implements all three listener interfaces.
        map.setOnInfoWindowClickListener(this);
        map.setOnMarkerDragListener(this);
        
        final View mapView = getFragmentManager().findFragmentById(R.id.map).getView();
        // newLatLngBounds needs the map view to have a size, so the camera move waits for the
        // first layout pass.
        if (mapView != null && mapView.getViewTreeObserver().isAlive()) {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                	// The builder always holds at least the start point, so build has a point to
                	// work with.
                	LatLngBounds bounds = boundsBuilder.build();
                    // Removed at once so the camera is fitted only on the first layout, not on
                    // every later one.
                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    
                    // 50 is the padding in pixels kept between the bounds and the map edges.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                }
            });
        }
    }

    /**
     * Verifies that the map is ready.
     * 
     * @return true if ready, false otherwise.
     */
    private boolean isMapReady() {
        if (map == null) {
            Toast.makeText(this, R.string.map_not_ready, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    
    /**
     * Called when the Clear button is clicked.
     */
    public void onClearMap(View view) {
        if (!isMapReady()) {
            return;
        }
        // Removes every marker, the user marker included; the PlotPoints keep references to their
        // removed markers.
        map.clear();
    }

    /**
     * Called when the Reset button is clicked.
     */
    public void onResetMap(View view) {
        if (!isMapReady()) {
            return;
        }
        // Clear the map because we don't want duplicates of the markers.
        map.clear();
        // Re-adding replaces each PlotPoint's stored marker, so taps keep matching; only plot
        // markers come back.
        addPlaceMarkers();
    }
    
    /**
     * Called when the marker's info window is clicked.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
			
					
   			// The value left by the last fillInfoView call; -1 means the window belongs to the
   			// user marker or another unmatched marker.
   			if(selectedPosition != -1) 	{

    		if (nextAction.equals("LISTMAP")){
    			if(from != null && nearPlaces != null){
    				// Searches for the first Place whose order equals selectedPosition; for orders
    				// 3, 5, 7 and selectedPosition 5, i ends at 1. If none matches, i ends equal
    				// to the list size.
    				Iterator<Place> iterator = nearPlaces.results.iterator();
    				int i = 0;
			        while (iterator.hasNext()) {
			        	Place next = iterator.next();
			        	if(next.order == selectedPosition){
			        		break;
			        	}
			        	i++;
			        }
    		
    				// Google list items open DetailsActivity with the index and the whole list.
    				if(from.equals("googlelist")) {
				   		// List Google Place Point selected
				        Intent in = new Intent(getApplicationContext(), DetailsActivity.class);
				        in.putExtra("com.cynoria.guru.NEXT_ACTION", "googleactivity");
				        in.putExtra("com.cynoria.guru.POSITION", i);
				        in.putExtra("near_places", nearPlaces);
				        startActivity(in);
				    }
				    else if(from.equals("adlist") ) {
				   		// List Advert Place Point selected
				   		String venue_name =nearPlaces.results.get(i).venue_name;
				   		// Counts places sharing the selected venue name; for names A, B, A with i
				   		// at 0 the count is 2 and nothing opens. A null name leaves the count at
				   		// 0, so nothing opens either.
				   		int venueCount = 0;
				   		if (venue_name != null){
				   			Iterator<Place> iterator2 = nearPlaces.results.iterator();
				   			while (iterator2.hasNext()) {
				   				Place venue = iterator2.next();
				   				if(venue.venue_name != null) {
				   					if(venue.venue_name.equals(venue_name)){
				   						venueCount++;
				   					}
				   				}
				   			}
				   		}
				   		
				   		if(venueCount == 1){  // only allow for one reference for venue
				   		
						   	// An action of url opens WebActivity with the place's reference as the
						   	// address; any other action opens AdDetailActivity.
						   	if(nearPlaces.results.get(i).action.equals("url")) {
						   		// Place selected is an Advert Link
						        Intent in = new Intent(getApplicationContext(), WebActivity.class);
						        in.putExtra("com.cynoria.guru.NEXT_ACTION", nearPlaces.results.get(i).action);
						        in.putExtra("com.cynoria.guru.NEXTMENULOCATION", nearPlaces.results.get(i).reference);
						        in.putExtra("com.cynoria.guru.LIST_LABEL", nearPlaces.results.get(i).name);
						        in.putExtra("near_places", nearPlaces);
						        startActivity(in);
						   	}
						   	else {
						   	    Intent in = new Intent(getApplicationContext(), AdDetailActivity.class);
				                in.putExtra("com.cynoria.guru.NEXT_ACTION", nearPlaces.results.get(i).action);
				        		in.putExtra("com.cynoria.guru.NEXTMENULOCATION", nearPlaces.results.get(i).reference);
				                in.putExtra("com.cynoria.guru.POSITION", i);
					            in.putExtra("near_places", nearPlaces);
					            startActivity(in);
						   	}
				   		}
				    }
				    else if(from.equals("gurulist")) {
				   		// url opens WebActivity, googledetail opens DetailsActivity, and any other
				   		// action opens GuruDetailsActivity.
				   		if(nearPlaces.results.get(i).action.equals("url")) {
					   		// Place selected is an Advert Link
					        Intent in = new Intent(getApplicationContext(), WebActivity.class);
					        in.putExtra("com.cynoria.guru.NEXT_ACTION", nearPlaces.results.get(i).action);
					        in.putExtra("com.cynoria.guru.NEXTMENULOCATION", nearPlaces.results.get(i).reference);
					        in.putExtra("com.cynoria.guru.LIST_LABEL", nearPlaces.results.get(i).name);
					        in.putExtra("near_places", nearPlaces);
					        startActivity(in);
					   	}
					   	else {
					   		Intent in;
			                if (nearPlaces.results.get(i).action.equals("googledetail")){
			                	in = new Intent(getApplicationContext(), DetailsActivity.class);
			                }
			                else {
			                	in = new Intent(getApplicationContext(), GuruDetailsActivity.class);
			                }
			                in.putExtra("com.cynoria.guru.NEXT_ACTION", nearPlaces.results.get(i).action);
			                in.putExtra("com.cynoria.guru.NEXTMENULOCATION", nearPlaces.results.get(i).reference);
			                in.putExtra("com.cynoria.guru.POSITION", i);
				            in.putExtra("near_places", nearPlaces);
				            startActivity(in);
					   	}
				    }
				    else if(from.equals("maglist")) {
					   		// Magazine list items always open AdvertActivity, whatever their
					   		// action.
					   		Intent in = new Intent(getApplicationContext(), AdvertActivity.class);
					   		in.putExtra("com.cynoria.guru.NEXT_ACTION", nearPlaces.results.get(i).action);
					        in.putExtra("com.cynoria.guru.NEXTMENULOCATION", nearPlaces.results.get(i).reference);
					        in.putExtra("com.cynoria.guru.POSITION", i);
						    in.putExtra("near_places", nearPlaces);
					        startActivity(in);
				    }
				    
    			}
    		}
    		else if (nextAction.equals("SKMAP")) {
    			if(musicEvents != null) {
					Intent newSkDetailScreen = new Intent(getApplicationContext(), SkDetailActivity.class);
					// Finds the event whose googleOrder equals selectedPosition and passes its
					// index.
					Iterator<SKeventsList.ResultsPage.Results.Event> iterator_event = musicEvents.resultsPage.results.event.iterator();
				    int i = 0;
							
					while (iterator_event.hasNext()) {
						SKeventsList.ResultsPage.Results.Event eventItem = iterator_event.next();
						if (eventItem.googleOrder == selectedPosition){
							break;
						}
						i++;
					}
					newSkDetailScreen.putExtra("com.cynoria.guru.SK_EVENT", i);
					newSkDetailScreen.putExtra("music_events", musicEvents);
					startActivity(newSkDetailScreen);
    			}
			}
			
    		else if (nextAction.equals("TRAINMAP")) {
    			if(trainStations != null) {
					Intent newTrainDetailScreen = new Intent(getApplicationContext(), TrainsDetailsActivity.class);	
					// Passes the mapOrder value itself as the station index, without searching the
					// list.
					newTrainDetailScreen.putExtra("com.cynoria.guru.TRAIN_STATION", selectedPosition);
					newTrainDetailScreen.putExtra("station_places", trainStations);
					startActivity(newTrainDetailScreen);
    			}
			}
			
    		else if (nextAction.equals("BUSMAP")) {
    			if(busStops != null) {
					Intent newBusDetailScreen = new Intent(getApplicationContext(), BusDetailActivity.class);	
					// Also passes the mapOrder value directly, as the stop index.
					newBusDetailScreen.putExtra("com.cynoria.guru.BUS_STOP", selectedPosition);
					newBusDetailScreen.putExtra("bus_stops", busStops);
					startActivity(newBusDetailScreen);
    			}
			}
			
    		else if (nextAction.equals("WIKIMAP")) {
    			if(geoNames != null) {
					// Finds the entry whose index field equals selectedPosition.
					Iterator<GeoNames.Geonames> iterator_wiki = geoNames.geonames.iterator();
				    int j = 0;
							
					while (iterator_wiki.hasNext()) {
						GeoNames.Geonames wikiLocationItem = iterator_wiki.next();
						if (wikiLocationItem.index == selectedPosition){
							break;
						}
						j++;
					}
				String wikipediaURL = geoNames.geonames.get(j).wikipediaUrl;
				// Every occurrence of en.wiki gets a scheme and an m. prefix, so WebActivity
				// receives an absolute address.
				wikipediaURL = wikipediaURL.replace("en.wiki", "http://en.m.wiki");
	
				Intent in = new Intent(getApplicationContext(), WebActivity.class);
				in.putExtra("com.cynoria.guru.NEXTMENULOCATION", wikipediaURL);
				in.putExtra("com.cynoria.guru.PLACE_NAME", "none");
				in.putExtra("com.cynoria.guru.NEXT_ACTION", "url");
				in.putExtra("com.cynoria.guru.LIST_LABEL", wikipediaURL);
				startActivity(in);
    			}		
			}
    	}
    	else{
    		if (from != null) {
    			// A tap on the user marker's window opens the locality screen, but only when a
    			// source list was named.
    			Intent newLocalityScreen = new Intent(getApplicationContext(), LocalityActivity.class);
    			newLocalityScreen.putExtra("com.cynoria.guru.LIST_LABEL", appState.geoDetails.formatted_address);
				startActivity(newLocalityScreen);
    		}
    	}
    	
    }
    
    /**
     * Called when the marker is clicked.
     * Drops a small amount from the top of the marker.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        
     // This causes the marker to bounce into position when it is clicked.
        final Handler handler = new Handler();
        // LatLng equality compares exact coordinates, so only a marker at exactly the user's point
        // bounces, including a plot point placed there.
        if (marker.getPosition().equals(new LatLng(userLatitude, userLongitude)) )
        {
	        // The bounce lasts 1500 ms, measured from this start time.
	        final long start = SystemClock.uptimeMillis();
	        final long duration = 1500;
	
	        final Interpolator interpolator = new BounceInterpolator();
	
	        handler.post(new Runnable() {
	            @Override
	            public void run() {
	                long elapsed = SystemClock.uptimeMillis() - start;
	                // t runs from 0 at the start to 1 after 1500 ms; at t 0, v is 1 and the anchor
	                // is 3, drawing the marker two heights above its point, and as the
	                // interpolation reaches 1 the anchor settles at 1, its resting place.
	                float t = elapsed / (float) duration;
	                // Math.max stops v going negative once the interpolation passes 1, which also
	                // ends the repeats.
	                float v = Math.max(1 - interpolator.getInterpolation(t), 0);
	                marker.setAnchor(0.5f, 1 + 2 * v);
	
	                if (v > 0.0) {
	                    // Post again 16ms later.
	                    handler.postDelayed(this, 16);
	                }
	            }
	        });
	    }

        // We return false to indicate that we have not consumed the event and that we wish
        // for the default behavior to occur (which is for the camera to move such that the
        // marker is centered and for the marker's info window to open, if it has one).
        return false;
    }
    
    /**
     * Each drag callback writes its phase to dragStatusView; onMarkerDrag adds the marker's
     * current position.
     */
    @Override
    public void onMarkerDragStart(Marker marker) {
        dragStatusView.setText("onMarkerDragStart");
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        dragStatusView.setText("onMarkerDragEnd");
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        dragStatusView.setText("onMarkerDrag.  Current Position: " + marker.getPosition());
    }

    /**
     * An inner class, so it reads and writes the activity's selectedPosition, mapPlaces and
     * imageLoader.
     */
    class MarkerInfoAdapter implements
    GoogleMap.InfoWindowAdapter {
    	
    /**
     * Each view is inflated once without a parent and reused for every marker, so fillInfoView
     * must reset every field it shows.
     */
    private final View infoWindowView = OnMapActivity.this.getLayoutInflater()
    .inflate(R.layout.custom_info_window, null);

    private final View infoContentsView = OnMapActivity.this.getLayoutInflater()
    .inflate(R.layout.custom_info_contents, null);

    /**
     * Points at the badge of the view being filled; fillInfoView sets it before calling showBadge,
     * which draws into it.
     */
    ImageView badgeView;
    
    /**
     * Both callbacks fill their own view the same way and return it.
     */
    @Override      
    public View getInfoWindow(Marker marker) {   		   	
    	fillInfoView(marker, infoWindowView);  
    	
    	return infoWindowView;    
    }      
    
    @Override    
    public View getInfoContents(Marker marker) {   
    	fillInfoView(marker, infoContentsView);
    	
    	return infoContentsView;      		     
   }  

    /** Badge images loaded so far, by address. */
    private final HashMap<String, Bitmap> badges = new HashMap<String, Bitmap>();

    /** The loaded image, or the guru badge while the image loads; the shown window is then drawn again. */
    private void showBadge(final Marker marker, final String url) {
    	// On the first draw for an address the guru badge shows and a load starts; when it
    	// completes the bitmap is cached and the open window is redrawn, which calls back here and
    	// now finds the cached image.
    	if (!badges.containsKey(url)) {
    		imageLoader.loadImage(url, new SimpleImageLoadingListener() {
    			@Override
    			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    				badges.put(url, loadedImage);
    				// Only a window still open is reopened, so a closed window does not reappear
    				// when its image arrives.
    				if (marker.isInfoWindowShown()) {
    					marker.showInfoWindow();
    				}
    			}
    		});
    	}
    	// An image already in memory has arrived by now.
    	if (badges.containsKey(url)) {
    		badgeView.setImageBitmap(badges.get(url));
    	} else {
    		badgeView.setImageResource(R.drawable.guru);
    	}
    }

    private void fillInfoView(Marker marker, View destinationView) {
        int category = -1;
        
        String imageURL= null;

        // Reset on every draw, so an unmatched marker such as the user marker leaves it at -1.
        selectedPosition = -1;

    	badgeView = ((ImageView) destinationView
    	        .findViewById(R.id.badge));

    	String title = marker.getTitle();
    	TextView titleUi = ((TextView) destinationView
    	        .findViewById(R.id.title));
    	String snippet = marker.getSnippet();
    	TextView snippetUi = ((TextView) destinationView
    	        .findViewById(R.id.snippet));

        if (mapPlaces != null){
            if (mapPlaces.items != null) {
            	// Linear search for the PlotPoint whose stored marker equals the one being drawn.
            	Iterator<PlotPoint> iterator = mapPlaces.items.iterator();
        		while (iterator.hasNext()) {
        			PlotPoint point = iterator.next();
        			if (marker.equals(point.marker))
        			{
        				// A point whose mapOrder is -1 is treated the same as no match.
        				category = point.mapOrder;
        				selectedPosition = category;
        				imageURL = point.imageUrl;
        				break;
        			}
        		}
        	}
        }    		
    	// Both branches set title and snippet the same way and differ only in which image address
    	// they use.
    	if (category != -1 ) {
    		if (imageURL != null){

    			// Info windows are drawn as a static snapshot, so the point's own image is fetched
    			// off the main thread and the window drawn again once it has loaded.
    			if (!imageURL.equals("")){
    				showBadge(marker, imageURL);
    				
    			}
    			else    ((ImageView) destinationView
    	    		  	        .findViewById(R.id.badge)).setImageResource(R.drawable.guru);
    		}
    		else    ((ImageView) destinationView
    	  	        .findViewById(R.id.badge)).setImageResource(R.drawable.guru);
    		
    	  	// Null becomes empty text, so the reused view does not keep the previous marker's
    	  	// text.
    	  	if (title != null) {
    	  		titleUi.setText(title);    
    	  	} else {
    	  		titleUi.setText("");
    	  	}
    	  	if (snippet != null) {
    	  		snippetUi.setText(snippet);      

    	  	} else {
    	  		snippetUi.setText("");
    	  	}
    	}
    	else {
    		// Here imageURL is non-null only when a matched point had mapOrder -1; the activity's
    		// own imageUrl is then used.
    		if (imageURL != null){

    			if (imageUrl != null && !imageUrl.equals("")){
    				showBadge(marker, imageUrl);				
    			}
    			else    ((ImageView) destinationView
    	    		  	        .findViewById(R.id.badge)).setImageResource(R.drawable.guru);
    		}
    		else    ((ImageView) destinationView
    	  	        .findViewById(R.id.badge)).setImageResource(R.drawable.guru);
    		
    	  	if (title != null) {
    	  		titleUi.setText(title);    
    	  	} else {
    	  		titleUi.setText("");
    	  	}
    	  	if (snippet != null) {
    	  		snippetUi.setText(snippet);      

    	  	} else {
    	  		snippetUi.setText("");
    	  	}
    		
    	}
    }
    	  	
    }
    
    /**
     * Built and loaded only when ads are shown; otherwise adRequest stays null.
     */
    private AdView adView;
	private AdRequest adRequest;

}
